/*
 * Turns a finished scenario run into an interaction in the open project and draws it on a sequence
 * diagram, which it opens in the editor. generate() works in two undoable sessions, each wrapped
 * in McpListenerPause. The first session removes any interaction with the same name and then
 * creates the new interaction, its comment, one lifeline per Line, and the diagram. After the
 * diagram is opened, the second session draws the shapes, messages, state invariants and notes
 * through present(). The list of Line objects is built once, at construction, and is shared by
 * both stages: its lifeline field is filled in the first session and its shape field in the
 * second. Dotted part paths, "<root>" and "@environment" are resolved to lifelines, block types,
 * receivers, states and signals by the helpers further down.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.dralelia.mbseShepherd.features.signalports.SignalOrigin
import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.properties.BooleanProperty
import com.nomagic.magicdraw.properties.ColorProperty
import com.nomagic.magicdraw.properties.PropertyManager
import com.nomagic.magicdraw.uml.Finder
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.BehavioredClassifier
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.Interaction
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.Lifeline
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.Message
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.MessageSortEnum
import com.nomagic.uml2.ext.magicdraw.mdusecases.UseCase
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpListenerPause
import java.awt.Color as JColor
import java.awt.Point
import java.awt.Rectangle

/**
 * Writes a scenario run as a SysML sequence diagram: an `Interaction` with one lifeline
 * per driver and system, one message per step, the messages observed during the step,
 * and a state invariant for each checked state, coloured by verdict.
 *
 * A boîte noire draws the top-level systems only and, unless the system under test is
 * the root itself, no states; a boîte blanche draws every system and the states on the
 * lifelines they concern.
 *
 * The diagram is opened in the editor.
 */
class ScenarioSequenceDiagram(
    private val run: ScenarioRun,
    private val whiteBox: Boolean
) {

    /**
     * Supplies the title, drivers, systems, steps and declared use case that every later lookup
     * reads.
     */
    private val definition = run.definition
    /**
     * Construction fails with IllegalStateException when no project is open, before any model
     * element is created.
     */
    private val project = Application.getInstance().project
        ?: throw IllegalStateException("no project is open")
    /**
     * The block the scenario is played against; property chains, connector walks and type lookups
     * all start from it.
     */
    private val context = ScenarioPlayer.resolveContext(definition)
    /**
     * True when any system has the path "<root>", meaning the context block itself is under test.
     * It switches buildLines to two fixed lifelines and short-circuits lineFor, receiverOf and
     * internal.
     */
    private val alone = definition.systems.any { it.path == "<root>" }
    /**
     * ef creates the model elements; pem creates, places and reshapes their shapes on the diagram.
     */
    private val ef = project.elementsFactory
    private val pem = PresentationElementsManager.getInstance()

    /** The lifelines, in display order — left to right. */
    private val lines = buildLines()

    /** States are drawn in a boîte blanche, and when the system under test is the root
     *  itself. */
    private val showsStates = whiteBox || alone

    /**
     * Returns an ordered summary: interaction and diagram IDs, the name, the mode and the lifeline
     * count, followed by the counts from present(). The diagram must be opened between the two
     * sessions, because present() draws into its presentation element.
     */
    fun generate(): Map<String, Any> {
        // The mode is part of the name, so a boîte noire and a boîte blanche of the same scenario
        // live side by side. The name is also the key used below to find and remove earlier
        // copies.
        val name = "Scénario - ${definition.title} (" +
            if (whiteBox) "boîte blanche)" else "boîte noire)"

        // These are lateinit because they are assigned inside the lambda and read after it. If the
        // session throws, the exception leaves generate before either is read.
        lateinit var interaction: Interaction
        lateinit var diagram: Diagram

        McpListenerPause.run {
            val sm = SessionManager.getInstance()
            // Every model edit up to closeSession is one undoable unit. On any Throwable the
            // session is cancelled, so no half-built interaction stays behind, and the error is
            // rethrown.
            sm.createSession(project, "MCP:scenario:sequenceDiagram")
            try {
                // Regenerating a run replaces the interaction of the same name instead of stacking it.
                val uc = phaseUseCase()
                // The owner of the new interaction is the use case when it is a
                // BehavioredClassifier, otherwise the context.
                val home: BehavioredClassifier = uc ?: context
                // Both the context and the home are swept, so a copy left under the context by an
                // earlier run is removed even when a use case now owns the new one. distinct()
                // stops the context being swept twice when there is no use case.
                for (owner in listOf(context, home).distinct()) {
                    owner.ownedBehavior.filterIsInstance<Interaction>()
                        .filter { it.name == name }
                        .forEach { ModelElementsManager.getInstance().removeElement(it) }
                }
                interaction = ef.createInteractionInstance().apply {
                    setName(name)
                    setOwner(home)   // owned by the use case when there is one, else by the context
                }
                // The commentary of the run belongs with the interaction it produced.
                val note = ef.createCommentInstance().apply {
                    // The body is the objective, a newline, then the source file name (or a
                    // fallback phrase when there is no file) and the mode.
                    body = definition.objective + "\n" +
                        "(Généré depuis ${definition.file?.name ?: "le scénario"} ; " +
                        (if (whiteBox) "boîte blanche" else "boîte noire") + ".)"
                    annotatedElement += interaction
                }
                interaction.ownedComment.add(note)

                // The lifelines first.
                for (line in lines) {
                    // The Lifeline is stored on its Line, so present() can find it through the
                    // same object.
                    line.lifeline = ef.createLifelineInstance().apply {
                        setName(line.label)
                        setRepresents(line.represents)
                    }
                    interaction.lifeline.add(line.lifeline)
                    // Only a chain of two or more properties marks a nested part. A single
                    // property, or none, leaves a plain lifeline represented directly.
                    if (line.propertyPath.size > 1) nestedPath(line.lifeline, line.propertyPath)
                }

                // The diagram is owned by the interaction and created in the same session, so
                // cancelling the session also drops it.
                diagram = ModelElementsManager.getInstance()
                    .createDiagram(SYSML_SEQUENCE_DIAGRAM, interaction)
                diagram.name = name
                // The session closes only after every element above was created.
                sm.closeSession(project)
            } catch (t: Throwable) {
                // The session is cancelled only if it exists, so a failure in createSession itself
                // is rethrown unchanged.
                if (sm.isSessionCreated(project)) sm.cancelSession(project)
                throw t
            }
        }

        // The diagram's presentation element is needed for drawing; a null here ends generate with
        // an exception after the model was already saved.
        val view = project.getDiagram(diagram)
            ?: throw IllegalStateException("diagram not created")
        view.open()

        // Assigned inside the lambda. If present() throws, the exception propagates and this value
        // is never returned.
        var counts: Map<String, Int> = emptyMap()
        McpListenerPause.run {
            val sm = SessionManager.getInstance()
            sm.createSession(project, "MCP:scenario:sequenceDiagram:view")
            try {
                counts = present(interaction, view)
                sm.closeSession(project)
            } catch (t: Throwable) {
                if (sm.isSessionCreated(project)) sm.cancelSession(project)
                throw t
            }
        }

        // linkedMapOf keeps insertion order, and + counts appends messages, stateInvariants and
        // phases after the lifeline count.
        return linkedMapOf(
            "interaction" to interaction.getID(),
            "diagram" to diagram.getID(),
            "name" to name,
            "mode" to (if (whiteBox) "whitebox" else "blackbox"),
            "lifelines" to lines.size
        ) + counts
    }

    // --- layout -----------------------------------------------------------------

    /** Draws the interaction on the diagram and returns how much was drawn. */
    internal fun present(
        interaction: Interaction,
        view: DiagramPresentationElement
    ): Map<String, Int> {
        // A provisional height of 160 plus 150 per defined step, for example 760 for four steps.
        // The lifelines are stretched to the real bottom at the end.
        val height = 160 + definition.steps.size * 150

        // Lifeline i starts at LEFT + i * COLUMN, so the third one (i = 2) sits at x 460. A
        // 170-wide lifeline on a 210 column leaves a gap of 40.
        for ((i, line) in lines.withIndex()) {
            line.shape = pem.createShapeElement(line.lifeline, view)
            pem.reshapeShapeElement(
                line.shape,
                Rectangle(LEFT + i * COLUMN, TOP, LIFELINE_WIDTH, height)
            )
        }
        // Notes start 40 to the right of the rightmost lifeline; with three lifelines that edge is
        // 630, so notes sit at 670. maxOf needs at least one Line, and buildLines always yields
        // two in the root case.
        val notesX = lines.maxOf { it.shape.bounds.maxX.toInt() } + 40

        var messages = 0
        var invariants = 0
        // createSequenceMessage places each message after the previous one, at the given height.
        // The first message has no predecessor and uses 70; later steps use the height reserved by
        // the step before.
        var previous: Message? = null
        var previousHeight = 70
        // The lowest y reached so far; it sets the final length of every lifeline.
        var lastBottom = 110
        // Each phase paired with the y of its first message, which anchors its note.
        val phaseTops = mutableListOf<Pair<PhaseRun, Int>>()

        for (phase in run.phases) {
            for ((si, step) in phase.steps.withIndex()) {
                // The emitter is the lifeline of the step's into path, or the first lifeline when
                // that path resolves to none. Drivers come first in lines.
                val emitter = lineFor(step.definition.into) ?: lines.first()
                // When no receiver resolves, the message lands on the last lifeline.
                val receiver = receiverOf(step) ?: lines.last()

                // The signal is looked up using the receiver's path, so among same-named signals
                // the one the receiving block's machine uses wins.
                val message = message(interaction, step.definition.signal,
                    signalFor(step.definition.signal, receiver.path))
                val wire = pem.createSequenceMessage(
                    message, MessageSortEnum.ASYNCHSIGNAL,
                    emitter.shape, receiver.shape,
                    emitter === receiver, // a message from a lifeline to itself
                    0, previous, previousHeight
                )
                // A passed step inside a setup phase is drawn in the pending colour, since it
                // prepares rather than tests; a failed setup step stays in the fail colour.
                color(wire, fill = null, line = colorOf(
                    if (phase.definition.setup && step.status == RunStatus.PASS) RunStatus.PENDING
                    else step.status), text = null)
                previous = message
                messages++
                val messageY = wire.bounds.y
                // Only the first step of a phase records a top, so a phase with no steps gets no
                // note.
                if (si == 0) phaseTops += phase to messageY

                // The exchanges observed while the step was absorbed, drawn in the
                // pending colour: they are shown, not judged.
                var internalBottom = messageY
                // Each observed exchange is chained after the previous message with a fixed gap of
                // 34. internalBottom ends at the last one, or at the step's own message when there
                // were none.
                for ((fromLine, toLine, reaction) in internal(step)) {
                    // A signal without a name is labelled "?".
                    val spoken = reaction.name ?: "?"
                    val inner = message(interaction, spoken, reaction)
                    val echo = pem.createSequenceMessage(
                        inner, MessageSortEnum.ASYNCHSIGNAL,
                        fromLine.shape, toLine.shape,
                        fromLine === toLine, 0, previous, 34
                    )
                    color(echo, fill = null, line = ScenarioTheme.pending, text = null)
                    previous = inner
                    messages++
                    internalBottom = echo.bounds.y
                }

                // The states, on the lifelines they concern, stacked per lifeline under
                // the messages of the step.
                val perLine = HashMap<Line, Int>()
                // Outside the state lenses both lists are empty, so perLine stays empty and the
                // next gap drops back to 46.
                val checks = if (showsStates) step.checks else emptyList()
                val traversed = if (showsStates) step.violations else emptyList()
                for (check in checks) {
                    // A check whose path resolves to no lifeline is silently skipped and not
                    // counted.
                    val line = lineFor(check.path) ?: continue
                    // merge returns the new count for this lifeline, so the nth invariant on a
                    // lifeline sits at internalBottom + 18 + (n − 1) * 34. For example, the second
                    // one sits at internalBottom + 52.
                    val rank = perLine.merge(line, 1) { a, b -> a + b }!!
                    val invariant = stateInvariant(interaction, line, check)
                    // The shape is created as a child of the lifeline shape, centred on its
                    // horizontal middle.
                    val shape = pem.createShapeElement(
                        invariant, line.shape, true,
                        Point(line.shape.bounds.centerX.toInt(),
                            internalBottom + 18 + (rank - 1) * INVARIANT_STEP)
                    )
                    // An unjudged check is pending, or skipped when its step was skipped; colorOf
                    // draws both in the pending colour.
                    val paint = colorOf(checkStatus(check.ok, step.status))
                    // The fill is a lighter tint of the verdict colour. The text is coloured only
                    // when the check failed (ok == false).
                    color(shape, fill = ScenarioTheme.tint(paint, 0.45), line = paint,
                        text = if (check.ok == false) paint else null)
                    invariants++
                }
                // Violations: drawn in red, on the same lifeline.
                for (check in traversed) {
                    // As with checks, a violation whose path resolves to no lifeline is skipped.
                    val line = lineFor(check.path) ?: continue
                    // Violations share the perLine counter with the checks, so they stack below
                    // the checks on the same lifeline.
                    val rank = perLine.merge(line, 1) { a, b -> a + b }!!
                    val invariant = stateInvariant(interaction, line, check)
                    val shape = pem.createShapeElement(
                        invariant, line.shape, true,
                        Point(line.shape.bounds.centerX.toInt(),
                            internalBottom + 18 + (rank - 1) * INVARIANT_STEP)
                    )
                    color(shape, fill = ScenarioTheme.tint(ScenarioTheme.fail, 0.45), line = ScenarioTheme.fail,
                        text = ScenarioTheme.fail)
                    invariants++
                }
                // Reserves room below this step: 46 plus 34 per invariant on the busiest lifeline.
                // Two invariants give 114, and that becomes the gap before the next step's
                // message.
                previousHeight = 46 + (perLine.values.maxOrNull() ?: 0) * INVARIANT_STEP
                lastBottom = internalBottom + previousHeight
            }
        }

        // One note per phase, beside its first message.
        for ((i, marked) in phaseTops.withIndex()) {
            val (phase, y) = marked
            val name = ScenarioTheme.name(phase)
            val verdict = ScenarioTheme.label(phase).lowercase()
            // Adds one line per state reached during the phase, each prefixed by its [OK], [KO] or
            // [-] mark.
            val proof = phase.reached.joinToString("") {
                "\n${mark(it.ok)} atteint pendant la phase : ${definition.label(it.path)} · ${it.state}"
            }
            // Phase notes are numbered from 1 in run order. They sit 12 above their first message
            // but never above y 100, which keeps them under the title block at y 10 to 90.
            note(
                interaction, view,
                "${i + 1}. $name : $verdict (${phase.stepsPassed}/${phase.steps.size})\n" +
                    phase.definition.goal + proof,
                Rectangle(notesX, maxOf(y - 12, 100), 300, 90),
                ScenarioTheme.tint(ScenarioTheme.color(phase), 0.22)
            )
        }

        // The title block: what is being shown, and under what lens.
        val title = definition.title
        val stateOfRun = ScenarioTheme.label(run.status).lowercase()
        // The counts use only the measured steps: those that passed, over all of them.
        val legend = "$title : $stateOfRun " +
            "(${run.measuredSteps.count { it.status == RunStatus.PASS }}/${run.measuredSteps.size} étapes mesurées)\n" +
            (if (showsStates) "Légende : vert = état attendu atteint, rouge = non atteint ou état interdit, gris = non joué.\n"
            else "Boîte noire : échanges du système avec son environnement ; états internes : diagramme boîte blanche.\n") +
            "Message vert / rouge / gris = verdict de l'étape ; message gris clair = échange observé pendant l'étape."
        note(interaction, view, legend, Rectangle(notesX, 10, 300, 80),
            ScenarioTheme.tint(colorOf(run.status), 0.18))

        // Stretch every lifeline to the bottom of what was drawn.
        for (line in lines) {
            // Each lifeline keeps its x and now ends 60 below lastBottom: its height is lastBottom
            // + 60 − TOP.
            pem.reshapeShapeElement(
                line.shape,
                Rectangle(line.shape.bounds.x, TOP, LIFELINE_WIDTH, lastBottom + 60 - TOP)
            )
        }
        return mapOf(
            "messages" to messages,
            "stateInvariants" to invariants,
            "phases" to phaseTops.size
        )
    }

    // --- elements ---------------------------------------------------------------

    private fun message(interaction: Interaction, name: String, signal: Signal?): Message =
        ef.createMessageInstance().apply {
            // A null signal leaves the message without a signature; only its name shows the
            // signal.
            setName(name)
            setSignature(signal)
            // The message is added to the interaction here, so every caller gets one already
            // owned.
            interaction.message.add(this)
        }

    /** A state invariant on the lifeline of the check, named after the state. */
    private fun stateInvariant(interaction: Interaction, line: Line, check: Check): Element {
        // The invariant is a fragment of the interaction that covers exactly one lifeline: the one
        // the check resolved to.
        return ef.createStateInvariantInstance().apply {
            interaction.fragment.add(this)
            covered.add(line.lifeline)
            // EXPECT and REACHED checks point at the State element when one is found in the
            // lifeline's machine, else at its name as text. NEVER and ABSENT checks get a French
            // prefix in front of the name. Any other kind gets the bare name.
            setInvariant(ef.createConstraintInstance().apply {
                // The State itself is referenced where it can be found; else its text.
                setSpecification(
                    if (check.kind == CheckKind.EXPECT || check.kind == CheckKind.REACHED)
                        stateNamed(line.path, check.state)?.let {
                            ef.createElementValueInstance().apply { setElement(it) }
                        } ?: ef.createOpaqueExpressionInstance().apply {
                            getBody().add(check.state)
                        }
                    else ef.createOpaqueExpressionInstance().apply {
                        getBody().add(when (check.kind) {
                            CheckKind.NEVER -> "jamais ${check.state}"
                            CheckKind.ABSENT -> "pas dans ${check.state}"
                            else -> check.state
                        })
                    }
                )
            })
            // Named after the state, which is what the diagram shows on the lifeline.
            setName(check.state)
        }
    }

    private fun note(
        interaction: Interaction,
        view: DiagramPresentationElement,
        text: String,
        bounds: Rectangle,
        fill: JColor
    ) {
        // Notes are owned by the interaction, so they are removed along with it when the diagram
        // is regenerated.
        val comment = ef.createCommentInstance().apply { body = text }
        interaction.ownedComment.add(comment)
        // The shape is created at the top-left corner, then reshaped to the full width and height.
        // Only the fill is coloured.
        val shape = pem.createShapeElement(comment, view, true, bounds.location)
        pem.reshapeShapeElement(shape, bounds)
        color(shape, fill = fill, line = null, text = null)
    }

    /** Sets the fill, pen and text colours through the property manager, then through
     *  the element's own colour setters where it has them. */
    private fun color(element: PresentationElement, fill: JColor?, line: JColor?, text: JColor?) {
        // Only the colours that are given are set; a null leaves that colour as the element
        // already has it.
        val properties = PropertyManager()
        fill?.let {
            properties.addProperty(ColorProperty("FILL_COLOR", it))
            // USE_FILL_COLOR goes with every fill, so the fill is actually shown.
            properties.addProperty(BooleanProperty("USE_FILL_COLOR", true))
        }
        line?.let { properties.addProperty(ColorProperty("PEN_COLOR", it)) }
        text?.let { properties.addProperty(ColorProperty("TEXT_COLOR", it)) }
        try {
            // Any failure while applying the properties is swallowed.
            pem.setPresentationElementProperties(element, properties)
        } catch (e: Throwable) {
            // Ignored: the direct calls below still apply the colours.
        }
        // The fill and pen colours are then also applied through reflective setters. The text
        // colour goes only through the properties.
        fill?.let { invoke(element, "setFillColor", it) }
        line?.let { invoke(element, "setLineColor", it) }
    }

    private fun invoke(element: PresentationElement, method: String, color: JColor) {
        try {
            // Looks up a public method taking exactly java.awt.Color. A missing method or a failed
            // call is ignored.
            element.javaClass.getMethod(method, JColor::class.java).invoke(element, color)
        } catch (e: Throwable) {
            // The element has no such setter.
        }
    }

    /**
     * Every status other than PASS and FAIL, including PENDING and SKIPPED, uses the pending
     * colour.
     */
    private fun colorOf(status: RunStatus): JColor = when (status) {
        RunStatus.PASS -> ScenarioTheme.pass
        RunStatus.FAIL -> ScenarioTheme.fail
        else -> ScenarioTheme.pending
    }

    /**
     * A judged check follows its own result. An unjudged one (null) is SKIPPED when its step was
     * skipped, PENDING otherwise.
     */
    private fun checkStatus(ok: Boolean?, step: RunStatus): RunStatus = when (ok) {
        true -> RunStatus.PASS
        false -> RunStatus.FAIL
        null -> if (step == RunStatus.SKIPPED) RunStatus.SKIPPED else RunStatus.PENDING
    }

    /**
     * The textual mark used in the phase notes, one per reached state.
     */
    private fun mark(ok: Boolean?): String = when (ok) {
        true -> "[OK]"
        false -> "[KO]"
        null -> "[-]"
    }

    // --- the model behind the picture ----------------------------------------------

    /**
     * The lifelines: the drivers first, then the systems — each one in a boîte blanche,
     * their top-level parts in a boîte noire. A system at the root gets the environment
     * and itself.
     */
    private fun buildLines(): List<Line> {
        // The order of this list is the left-to-right order on the diagram and the index used for
        // placement.
        val result = mutableListOf<Line>()
        // In the root case there are exactly two lifelines, neither representing a property;
        // stateNamed maps "@environment" to the root block.
        if (alone) {
            result += Line("@environment", "Environnement", null, emptyList())
            result += Line("<root>", definition.label("<root>"), null, emptyList())
            return result
        }
        for (driver in definition.drivers) {
            // A driver whose path names no attribute of the context gets a lifeline that
            // represents nothing and has an empty chain.
            val property = context.ownedAttribute.find { it.name == driver.path }
            result += Line(driver.path, driver.label, property, listOfNotNull(property))
        }
        // In a boîte blanche each system is reached through its chain of properties.
        if (whiteBox) {
            for (system in definition.systems) {
                // The lifeline represents the last property found. On a broken path that is the
                // deepest ancestor that resolved.
                val chain = propertyChain(system.path)
                result += Line(system.path, system.label, chain.lastOrNull(), chain)
            }
        } else {
            // Only the first segment of each system path counts, with duplicates removed: "a.b"
            // and "a.c" give one lifeline "a", labelled with its type's name or, failing that,
            // "a".
            for (soi in definition.systems.map { it.path.substringBefore('.') }.distinct()) {
                val property = context.ownedAttribute.find { it.name == soi }
                result += Line(soi, property?.type?.name ?: soi, property, listOfNotNull(property))
            }
        }
        return result
    }

    /** The properties along a dotted path, from the context down; stops at the first
     *  name that is not found. */
    private fun propertyChain(path: String): List<Property> {
        // For "a.b.c" where b is missing, the result is [a].
        val result = mutableListOf<Property>()
        var owner: Class? = context
        for (name in path.split('.')) {
            val property = owner?.ownedAttribute?.find { it.name == name } ?: return result
            result += property
            // When a property's type is not a Class, owner becomes null and the next name ends the
            // walk.
            owner = property.type as? Class
        }
        return result
    }

    /**
     * Marks the lifeline as the nested part it stands for, with the NestedPropertyPath
     * stereotype when the project has it.
     */
    private fun nestedPath(lifeline: Lifeline, chain: List<Property>) {
        try {
            // A project without this stereotype leaves a plain lifeline. Any failure while
            // applying it is swallowed.
            val stereotype = StereotypesHelper.getStereotype(project, "NestedPropertyPath") ?: return
            StereotypesHelper.addStereotype(lifeline, stereotype)
            StereotypesHelper.setStereotypePropertyValue(
                lifeline, stereotype, "propertyPath", chain
            )
        } catch (e: Throwable) {
            // The lifeline simply stays a plain lifeline.
        }
    }

    /** The lifeline a path points at; unknown paths degrade to the nearest ancestor. */
    private fun lineFor(path: String?): Line? {
        // A null path means the first lifeline only in the root case; otherwise there is no
        // lifeline.
        if (path == null) return if (alone) lines.first() else null
        var candidate: String = path
        while (true) {
            // Walks up the dotted path: "a.b.c" tries "a.b.c", then "a.b", then "a", then gives
            // null.
            lines.find { it.path == candidate }?.let { return it }
            if ('.' !in candidate) return null
            candidate = candidate.substringBeforeLast('.')
        }
    }

    /** Where a driven message lands: among the blocks wired to the driver's ports, the
     *  first one that accepts the signal the step injects, else the first one wired. */
    private fun receiverOf(step: StepRun): Line? {
        // In the root case every driven message lands on the root lifeline, the last of the two.
        if (alone) return lines.last()
        // With no into path, or no block type there, the caller falls back to the last lifeline.
        val into = step.definition.into ?: return null
        val block = typeAt(into) ?: return null
        // Every port of the driver's block is followed through the connectors, and the reached
        // paths are deduplicated in discovery order.
        val targets = block.ownedPort.flatMap { receivers(into, it) }.distinct()
        // A target accepts the signal when its block's machine consumes it; see receives.
        val accepting = targets.filter { path ->
            typeAt(path)?.let { receives(it, step.definition.signal) } == true
        }
        // The first path, accepting or merely wired, that resolves to a lifeline wins.
        for (path in accepting.ifEmpty { targets }) {
            lineFor(path)?.let { return it }
        }
        return null
    }

    /**
     * The messages the system sent while it absorbed the step, between lifelines that
     * are both on the diagram; at most [MAX_INTERNAL] of them.
     */
    private fun internal(step: StepRun): List<Triple<Line, Line, Signal>> {
        // The root case draws no internal exchanges.
        if (alone) return emptyList()
        val driverPaths = definition.drivers.map { it.path }.toSet()
        val result = mutableListOf<Triple<Line, Line, Signal>>()
        for (sent in step.sent) {
            // Records without an action, a signal or a port are skipped.
            val action = sent.action ?: continue
            val signal = action.signal ?: continue
            val port = action.onPort ?: continue
            // The emitter is identified by the block that owns the sending port.
            val emitterType = port.owner as? Class
            // The driver's own emission is the message already drawn for the step.
            if (driverPaths.any { typeAt(it) == emitterType }) continue
            // Without an explicit path, the single system whose type is the emitting block is
            // used. Zero or several matches skip the record.
            val from = sent.path
                ?: definition.systems.map { it.path }.singleOrNull { typeAt(it) == emitterType }
                ?: continue
            val source = lineFor(from) ?: continue
            // Targets are resolved to lifelines through lineFor, so a deep part lands on its
            // nearest drawn ancestor; duplicates are dropped.
            val targets = receivers(from, port).mapNotNull { lineFor(it) }.distinct()
            for (target in targets) {
                // A lifeline sending to itself is drawn in a boîte blanche only.
                if (target === source && !whiteBox) continue
                val triple = Triple(source, target, signal)
                // Only consecutive repeats collapse: A→B, A→B, A→C, A→B gives A→B, A→C, A→B.
                if (result.lastOrNull() != triple) result += triple
            }
        }
        // At most MAX_INTERNAL exchanges are kept, the earliest ones.
        return result.take(MAX_INTERNAL)
    }

    /**
     * Where a message sent on a port reaches, following the connectors across the
     * hierarchy: up through the enclosing block's own ports and down into the parts
     * wired to them.
     */
    private fun receivers(path: String, port: Port): List<String> {
        // A LinkedHashSet keeps discovery order and drops repeated paths.
        val result = LinkedHashSet<String>()

        // Deliver the message to a port of the block type found at a path, following
        // the connectors that leave it toward the parts that are wired to it.
        fun deliver(target: String, role: Port, depth: Int) {
            // Inside the block at target, finds the connectors attached to the given port on the
            // block's own boundary (no partWithPort) and takes their other ends.
            val block = typeAt(target)
            val across = block?.ownedConnector?.flatMap { connector ->
                val ends = connector.end
                ends.filter { it.role == role && it.partWithPort == null }
                    .mapNotNull { mine -> ends.find { it !== mine } }
            }.orEmpty()
            val parts = across.filter { it.partWithPort != null }
            // With no inner part wired to that port, or once depth passes 6, the block at target
            // itself is the receiver.
            if (parts.isEmpty() || depth > 6) {
                result += target
                return
            }
            for (end in parts) {
                val part = end.partWithPort ?: continue
                // The path grows by the part's name: "a" with part "b" becomes "a.b".
                val next = "$target.${part.name}"
                val nextPort = end.role as? Port ?: continue
                deliver(next, nextPort, depth + 1)
            }
        }

        // Travel along the connectors leaving `source` through `role`.
        fun visit(source: String, role: Port, depth: Int) {
            // The walk upward is bounded by the same depth limit as deliver.
            if (depth > 6) return
            // "a.b.c" splits into owner "a.b" and part "c". A single name leaves the owner empty,
            // meaning the connectors are looked up on the context.
            val owner = source.substringBeforeLast('.', "")
            val partName = source.substringAfterLast('.')
            // An owner whose type cannot be resolved ends this branch with nothing found.
            val block: Class = if (owner.isEmpty()) context else typeAt(owner) ?: return
            for (connector in block.ownedConnector) {
                val ends = connector.end
                for (end in ends) {
                    // Only connector ends on the same port of the same part are followed.
                    if (end.role != role || end.partWithPort?.name != partName) continue
                    val other = ends.find { it !== end } ?: continue
                    val otherPart = other.partWithPort
                    val otherRole = other.role
                    when {
                        // The other end is a port on a sibling part, so the message enters that
                        // part through deliver, at the same depth.
                        otherPart != null && otherRole is Port -> deliver(
                            if (owner.isEmpty()) otherPart.name else "$owner.${otherPart.name}",
                            otherRole, depth
                        )
                        otherPart == null && otherRole is Port && owner.isNotEmpty() ->
                            // A connector to one of the container's own ports: the message
                            // rises to the block that owns it.
                            visit(owner, otherRole, depth + 1)
                        else -> (otherRole as? Property)?.takeIf { it !is Port }?.let {
                            // The other end is a plain part with no port, so that part's path is
                            // the receiver.
                            if (owner.isEmpty()) result += it.name
                            else result += "$owner.${it.name}"
                        }
                    }
                }
            }
        }
        // The search starts at the sending part and its port, at depth 0.
        visit(path, port, 0)
        return result.toList()
    }

    /**
     * "<root>" stands for the context block; every other path is resolved from the context by
     * ScenarioSystemsView.
     */
    private fun typeAt(path: String): Class? =
        if (path == "<root>") context else ScenarioSystemsView.typeAt(context, path)

    /** Does this block's behaviour consume the signal at all. */
    private fun receives(block: Class, signal: String): Boolean =
        StmSignalScanner.scanBlock(block).uses.any { use ->
            use.signal.name == signal && use.occurrences.any { it.origin != SignalOrigin.SEND }
        }

    /** The state named `name` in the state machine of the block at `path`, searched
     *  through nested regions. */
    private fun stateNamed(path: String, name: String): State? {
        // "@environment" is looked up on the root block, like "<root>".
        val block = typeAt(if (path == "@environment") "<root>" else path) ?: return null
        val machine = ScenarioSystemsView.stateMachine(block) ?: return null
        // Returns null when the block or its state machine cannot be found, so the caller falls
        // back to text.
        return stateNamedIn(name, machine.region)
    }

    /**
     * A depth-first search in region order. A state's nested regions are searched before its next
     * sibling, and the first match wins.
     */
    private fun stateNamedIn(name: String, regions: Collection<Region>): State? =
        regions.asSequence().flatMap { it.subvertex.asSequence() }.filterIsInstance<State>().firstNotNullOfOrNull { state ->
            if (state.name == name) state else stateNamedIn(name, state.region)
        }

    // --- where to put it ------------------------------------------------------------

    /**
     * The use case the run declares, by name; where several carry that name, the one
     * nested under the closest owner of the tested block.
     */
    private fun phaseUseCase(): UseCase? {
        // Returns null when the run declares no use case; the interaction then goes under the
        // context.
        val wanted = definition.useCase ?: return null
        // The search can also match by partial name, so the exact-name filter keeps only true
        // matches.
        val found = Finder.byNameAllRecursively()
            .find(project.primaryModel, arrayOf(UseCase::class.java), wanted)
            .filterIsInstance<UseCase>()
            .filter { it.name == wanted }
        // Prefer the candidate nested under the closest owner of the tested block.
        val home = generateSequence(context.owner) { it.owner }
        // The context's owners are tried from nearest to farthest. The first candidate that has
        // that owner among its ancestors is chosen.
        for (owner in home) {
            found.find { uc -> generateSequence<Element>(uc) { it.owner }.any { it == owner } }
                ?.let { return it }
        }
        // When none lies under an owner of the context, the first found is used, or null when none
        // exists.
        return found.firstOrNull()
    }

    /** A signal by name — and where there are several, the one the receiving block's
     *  state machine uses, else the one nested closest above the tested block. */
    private fun signalFor(name: String, receiverPath: String): Signal? {
        // As with use cases, the results are narrowed to signals whose name matches exactly.
        val them = Finder.byNameAllRecursively()
            .find(project.primaryModel, arrayOf(Signal::class.java), name)
            .filterIsInstance<Signal>()
            .filter { it.name == name }
        // Zero matches give null and one match gives that signal, so the lookups below run only
        // for ambiguous names.
        if (them.size <= 1) return them.firstOrNull()
        typeAt(receiverPath)?.let { block ->
            val received = StmSignalScanner.scanBlock(block).uses.map { it.signal }.toSet()
            them.firstOrNull { it in received }?.let { return it }
        }
        // Else prefer the one nested under the closest owner of the tested block.
        var owner = context.owner
        // Like phaseUseCase: the first signal nested under the nearest owner of the context wins.
        while (owner != null) {
            val from = owner
            them.find { sig -> generateSequence<Element>(sig) { it.owner }.any { it == from } }
                ?.let { return it }
            owner = owner.owner
        }
        // Reached only with two or more candidates, none of them preferred, so first() cannot fail
        // here.
        return them.first()
    }

    /**
     * Layout constants in diagram coordinates: the lifeline grid, the top margin, and the vertical
     * spacing of stacked invariants.
     */
    companion object {
        private const val SYSML_SEQUENCE_DIAGRAM = "SysML Sequence Diagram"
        private const val LEFT = 40
        private const val TOP = 30
        private const val COLUMN = 210
        private const val LIFELINE_WIDTH = 170
        private const val INVARIANT_STEP = 34
        /** The most exchanges drawn under one step. */
        private const val MAX_INTERNAL = 14
    }

    /**
     * One column of the diagram. path is how steps, checks and receivers find it, and label is the
     * lifeline's name.
     */
    private class Line(
        val path: String,
        val label: String,
        /** The property the lifeline represents. */
        val represents: Property?,
        /** Every property from the context to the block. */
        val propertyPath: List<Property>
    ) {
        /**
         * lifeline is set in generate's first session and shape in present(). Reading either
         * before it is set throws UninitializedPropertyAccessException.
         */
        lateinit var lifeline: Lifeline
        lateinit var shape: ShapeElement
    }
}
