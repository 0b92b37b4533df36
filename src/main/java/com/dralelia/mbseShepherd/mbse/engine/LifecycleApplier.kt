/*
 * Rebuilds a lifecycle package from a LifecycleModel and a requirement list. It first removes any
 * package already at the target path, then rebuilds in one session: requirements, signals, context
 * blocks with ports and connectors, use cases with one interaction per scenario, and mission
 * measures. Sequence diagrams are drawn afterwards, one interaction at a time, each in its own
 * sessions. expand flattens a scenario's given/resume references into a plain step list, which is
 * used both to build lifelines and to draw messages. plan only reports the operations and changes
 * nothing; apply returns what was done plus collected warnings.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.LifecycleModel
import com.dralelia.mbse.core.Message
import com.dralelia.mbse.core.Requirement
import com.dralelia.mbse.core.Resume
import com.dralelia.mbse.core.Scenario
import com.dralelia.mbse.core.SelfAction
import com.dralelia.mbse.core.Step
import com.dralelia.mbse.core.UseCase
import com.dralelia.mbseShepherd.features.logicaltransition.LogicalTransitionService
import com.dralelia.mbseShepherd.features.signalports.PortInterfacePropagator
import com.dralelia.mbseShepherd.features.signalports.SelectedSignal
import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.dralelia.mbseShepherd.features.signalports.SignalPortCreator
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.jmi.helpers.ModelHelper
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.AggregationKindEnum
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Comment
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.Interaction
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.MessageSortEnum
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpListenerPause
import java.awt.Rectangle

/**
 * Exécute le plan du cycle de vie :
 *
 *  - **supprime et régénère** le package cible (`ModelElementsManager`
 *    sous session, puis reconstruction complète dans une 2ᵉ session) ;
 *  - les diagrammes de séquence (`createDiagram` +
 *    `createSequenceMessage`) sont dessinés ensuite, dans leurs propres
 *    sessions.
 *
 * v0 : **rebuild** complet, sans préservation de l'édition manuelle.
 * Les avertissements des ports d'interface sont remontés dans `warnings`.
 */
class LifecycleApplier(private val project: Project, private val into: String) {

    /**
     * Element factory used for the raw UML instances (comments, abstractions, associations,
     * interactions, messages); SysMLFactory below builds the SysML-flavoured ones.
     */
    private val ef = project.elementsFactory
    private val factory = SysMLFactory.getInstance()
    private val pem = PresentationElementsManager.getInstance()

    private fun stereotype(name: String): Stereotype? = LogicalTransitionService.findStereotypeByName(name)

    /**
     * Walks the "::"-separated path from the primary model, reusing a child package with the exact
     * segment name or creating one; e.g. "A:: B" trims to A then B, and empty segments are
     * skipped. Fails with "no model" when the project has no primary model.
     */
    private fun ensurePath(path: String): Package {
        var cur: Package = project.primaryModel ?: error("no model")
        for (seg in path.split("::").map { it.trim() }.filter { it.isNotEmpty() }) {
            cur = (cur.ownedElement.filterIsInstance<Package>().firstOrNull { it.name == seg }
                ?: factory.createPackage(seg, cur))
        }
        return cur
    }

    private fun pkg(owner: Package, name: String) = factory.createPackage(name, owner)

    /**
     * The comment is both owned by and annotates the same element, so it is shown attached to it.
     */
    private fun comment(owner: Element, text: String): Comment {
        val c = ef.createCommentInstance()
        c.body = text
        c.owner = owner
        c.annotatedElement.add(owner)
        return c
    }

    /**
     * The Abstraction is created and linked even when the stereotype is missing; only then is a
     * warning added instead of the stereotype.
     */
    private fun dependency(stereotypeName: String, client: NamedElement, supplier: NamedElement, owner: Package, warnings: MutableList<String>) {
        val d = ef.createAbstractionInstance()
        d.owner = owner
        d.client.add(client)
        d.supplier.add(supplier)
        val st = stereotype(stereotypeName)
        if (st != null) StereotypesHelper.addStereotype(d, st) else warnings.add("stereotype '$stereotypeName' not found")
    }

    /** Conducteur aplati d’un cas : `given`/`resume` s’inlinent. */
    fun expand(uc: UseCase, s: Scenario): List<Step> {
        // Referenced scenarios match by title or by name, first match wins; an unknown reference
        // contributes no steps.
        fun find(title: String): Scenario? = uc.scenarios.firstOrNull { it.title == title || it.name == title }

        // The given scenario is itself expanded, so nested given/resume chains flatten too; upTo =
        // 2 keeps only its first two flattened steps as a prefix.
        val prefix = s.given?.let { g -> find(g.scenario)?.let { expand(uc, it).take(g.upTo) } } ?: emptyList()
        val body = s.steps.flatMap { step ->
            if (step is Resume) {
                // from is 1-based: from = 3 drops the first two steps of the expanded scenario and
                // resumes at its third.
                find(step.scenario)?.let { expand(uc, it).drop(step.from - 1) } ?: emptyList()
            } else listOf(step)
        }
        return prefix + body
    }

    /** Plan texte : rebuild complet annoncé. */
    fun plan(lc: LifecycleModel, requirements: List<Requirement>): List<PlanOp> {
        val ops = mutableListOf<PlanOp>()
        // REBUILD when something already exists at the target path, CREATE when nothing does;
        // either way the whole package is regenerated.
        ops.add(PlanOp(if (Reader.byPath(project, into) == null) "CREATE" else "REBUILD", "Package", into, "v0 rebuilds the lifecycle package"))
        ops.add(PlanOp("CREATE", "Requirements", "$into::Requirements", "${requirements.size} requirement(s)"))
        ops.add(PlanOp("CREATE", "Participants", "$into::Context", "${lc.participants.size} block(s), ${lc.exchanges.size} exchange(s)"))
        lc.useCases.forEach { uc ->
            ops.add(PlanOp("CREATE", "Use case", "$into::Use Cases::${uc.phase.packageName}::${uc.name}", "${uc.scenarios.size} scenario(s)"))
        }
        lc.mission?.let { ops.add(PlanOp("CREATE", "Mission", "$into::Mission", "${it.moes.size} MOE, ${it.mops.size} MOP")) }
        return ops
    }

    fun apply(lc: LifecycleModel, requirements: List<Requirement>): Map<String, Any> {
        val warnings = mutableListOf<String>()
        val done = mutableListOf<PlanOp>()
        val sequences = mutableListOf<Pair<Interaction, List<Step>>>()
        val lifelineOrder = HashMap<Interaction, List<String>>()
        // Assigned inside the rebuild session and read later when drawing sequences, after that
        // session has ended.
        lateinit var blocks: Map<String, Class>

        // Every model change below, removal, rebuild and drawing, runs inside this block.
        McpListenerPause.run {
            // ---- Tx A : suppression du package existant -------
            Reader.byPath(project, into)?.let { old ->
                SessionManager.getInstance().callInsideSession(project, "MCP:arch:lifecycle:remove") {
                    // Removal happens first and separately, because ensurePath reuses an existing
                    // package by name; without it the rebuild would add a second set of children
                    // to the old package.
                    ModelElementsManager.getInstance().removeElement(old)
                }
            }

            // ---- Tx B : reconstruction dans un seul callInsideSession ---------
            SessionManager.getInstance().callInsideSession(project, "MCP:arch:lifecycle") {
                // After the removal above, this normally creates the last path segment fresh.
                val root = ensurePath(into)

                // requirements
                val reqPkg = pkg(root, "Requirements")
                val reqStereotype = stereotype("Requirement")
                // One class per requirement, named by its id; reqs is keyed by id, so with
                // duplicate ids only the last element is reachable for Refine/Verify links,
                // although all are created.
                val reqs = requirements.associate { r ->
                    val el = factory.createClass(reqPkg)
                    el.name = r.id
                    if (reqStereotype != null) {
                        StereotypesHelper.addStereotype(el, reqStereotype)
                        StereotypesHelper.setStereotypePropertyValue(el, reqStereotype, "Id", r.id)
                        StereotypesHelper.setStereotypePropertyValue(el, reqStereotype, "Text", r.text)
                    } else warnings.add("stereotype 'Requirement' not found")
                    val kind = r.kind.name.lowercase()
                    val ver = r.verification.name.lowercase()
                    val src = r.source?.let { "; source=$it" } ?: ""
                    // Example documentation: "kind=functional; verification=test; source=X;
                    // conditions=a, b", where source and conditions appear only when present.
                    ModelHelper.setComment(el, "kind=$kind; verification=$ver$src" +
                        (if (r.conditions.isNotEmpty()) "; conditions=${r.conditions.joinToString()}" else ""))
                    r.id to el
                }
                done.add(PlanOp("CREATE", "Requirements", "$into::Requirements", "${reqs.size}"))

                // signaux (réutiliser ceux du modèle)
                val sigPkg = pkg(root, "Signals")
                val signals = LinkedHashMap<String, Signal>()
                lc.signals.forEach { sd ->
                    val existing = Reader.all(project).filterIsInstance<Signal>().firstOrNull { it.name == sd.name && !isInside(it, root) }
                    signals[sd.name] = existing ?: factory.createSignal(sigPkg).also { it.name = sd.name }
                }
                // héritage de signaux
                lc.signals.filter { it.general != null }.forEach { sd ->
                    val sup = signals[sd.general] ?: return@forEach
                    // getValue cannot fail here because every entry of lc.signals was put into the
                    // map above.
                    val sub = signals.getValue(sd.name)
                    // Reused signals may already carry this generalization; the identity check
                    // avoids adding it twice.
                    if (sub.general.none { it === sup }) {
                        val g = ef.createGeneralizationInstance()
                        g.specific = sub; g.general = sup
                    }
                }

                // blocs de contexte
                val ctxPkg = pkg(root, "Context")
                // Keyed by participant name; exchanges, use case subjects, actors and lifeline
                // types all look blocks up by that name.
                blocks = lc.participants.associate { p ->
                    val b = factory.createBlock(ctxPkg)
                    b.name = p.name
                    ModelHelper.setComment(b, "participant: ${p.kind.name.lowercase()}")
                    p.name to b
                }
                val soiBlock = factory.createBlock(ctxPkg).also { it.name = "${lc.soi} Context" }
                // The SoI context block owns one composite part per participant; exchanges uses
                // these parts as connector ends.
                val parts = blocks.mapValues { (_, b) ->
                    val part = factory.createPartProperty(soiBlock, b)
                    part.aggregation = AggregationKindEnum.COMPOSITE
                    part
                }

                // échanges → ports signal-spécifiques + connecteurs
                exchanges(lc, signals, blocks, parts, soiBlock, warnings)
                done.add(PlanOp("CREATE", "Context", "$into::Context::${soiBlock.name}", "${parts.size} parts, ${lc.exchanges.size} exchanges"))

                // use cases
                val ucRoot = pkg(root, "Use Cases")
                // The note lists every phase, treated or not, in phase order.
                comment(ucRoot, "Lifecycle phases\n" + lc.phases.sortedBy { it.phase }.joinToString("\n") { p ->
                    "${p.phase.packageName}: ${if (p.treated) "treated" else "not treated"}"
                })
                // Only treated phases get a shared package up front.
                val phasePkgs = lc.phases.filter { it.treated }.sortedBy { it.phase }
                    .associate { it.phase to pkg(ucRoot, it.phase.packageName) }.toMutableMap()
                val testCase = stereotype("TestCase")
                lc.useCases.forEach { uc ->
                    val home = phasePkgs.getOrPut(uc.phase) { pkg(ucRoot, uc.phase.packageName) }
                    val elUc = ef.createUseCaseInstance().also { it.name = uc.name; it.owner = home }
                    if (uc.objective.isNotBlank()) ModelHelper.setComment(elUc, uc.objective)
                    blocks[uc.subject]?.let { elUc.subject.add(it) }
                        ?: warnings.add("${uc.name}: subject '${uc.subject}' is not a participant")
                    // An unknown actor only yields a warning; return@forEach skips to the next
                    // actor, not the next use case.
                    uc.actors.forEach { name ->
                        val b = blocks[name] ?: run {
                            warnings.add("${uc.name}: actor '$name' is not a participant")
                            return@forEach
                        }
                        // Actor link is an association owned by the phase package, with two owned
                        // ends: one typed by the actor block, one by the use case.
                        val assoc = ef.createAssociationInstance()
                        assoc.owner = home
                        val endBlock = ef.createPropertyInstance(); endBlock.type = b; assoc.ownedEnd.add(endBlock)
                        val endUc = ef.createPropertyInstance(); endUc.type = elUc; assoc.ownedEnd.add(endUc)
                    }
                    uc.refines.forEach { rid ->
                        reqs[rid]?.let { dependency("Refine", elUc, it, home, warnings) }
                            ?: warnings.add("${uc.name}: unknown requirement $rid")
                    }
                    if (uc.absent.isNotEmpty()) {
                        comment(elUc, "Absent scenarios\n" + uc.absent.entries.joinToString("\n") { (id, reason) -> "$id: $reason" })
                    }
                    uc.scenarios.forEach { sc ->
                        val steps = expand(uc, sc)
                        val interaction = ef.createInteractionInstance().also {
                            it.name = sc.title
                            it.owner = elUc
                        }
                        // TestCase is applied only when the scenario verifies at least one
                        // requirement.
                        if (testCase != null && sc.verifies.isNotEmpty()) StereotypesHelper.addStereotype(interaction, testCase)

                        // lifelines et ordre gauche→droite
                        val lifelineNames = (listOf(lc.soi) + steps.flatMap {
                            when (it) {
                                is Message -> listOf(it.from, it.to)
                                is SelfAction -> listOf(it.on)
                                else -> emptyList()
                            }
                        }).distinct()
                        lifelineNames.forEach { nm ->
                            val p = ef.createPropertyInstance().also { it.name = nm; it.type = blocks[nm] }
                            interaction.ownedAttribute.add(p)
                            val l = ef.createLifelineInstance().also { it.name = nm; it.represents = p }
                            interaction.lifeline.add(l)
                        }
                        // Order is kept because drawing happens after this session and must place
                        // lifelines left to right in the same order.
                        lifelineOrder[interaction] = lifelineNames

                        // contraintes du cas branchées sur l'interaction
                        sc.verifies.forEach { rid -> reqs[rid]?.let { dependency("Verify", interaction, it, home, warnings) } }
                        val notes = listOfNotNull(sc.under?.let { "under: $it" }, sc.measures.takeIf { it.isNotEmpty() }?.let { "measures: ${it.joinToString()}" })
                        if (notes.isNotEmpty()) comment(interaction, notes.joinToString("\n"))

                        // Interactions are queued here and drawn only after the rebuild session
                        // completes.
                        sequences.add(interaction to steps)
                    }
                    done.add(PlanOp("CREATE", "Use case", "${home.name}::${uc.name}", "${uc.scenarios.size} scenario(s)"))
                }

                // mission
                lc.mission?.let { m ->
                    val mp = factory.createBlock(pkg(root, "Mission"))
                    mp.name = "${lc.soi} Mission Measures"
                    comment(mp, "End state: ${m.endState}\n" + m.objectives.joinToString("\n") { o -> "- $o" })
                    val moeSt = stereotype("moe")
                    val mopSt = stereotype("mop")
                    m.moes.forEach { moe ->
                        val p = factory.createValueProperty(mp); p.name = moe.id
                        if (moeSt != null) StereotypesHelper.addStereotype(p, moeSt)
                        ModelHelper.setComment(p, "${moe.definition}\nunit=${moe.unit}; target=${moe.target}; objective=${moe.objective}; method=${moe.evaluatedBy.name.lowercase()}")
                    }
                    m.mops.forEach { mop ->
                        val p = factory.createValueProperty(mp); p.name = mop.id
                        if (mopSt != null) StereotypesHelper.addStereotype(p, mopSt)
                        ModelHelper.setComment(p, "${mop.definition}\nunit=${mop.unit}; target=${mop.target}; drives=${mop.drives.joinToString()}; method=${mop.evaluatedBy.name.lowercase()}${mop.measure?.let { "; measure=$it" } ?: ""}")
                        // The Refine from a MOP is owned by the Mission package that holds the
                        // measures block.
                        mop.requirement?.let { rid -> reqs[rid]?.let { dependency("Refine", p, it, mp.owner as Package, warnings) } }
                    }
                    // The warning covers only the moe stereotype; a missing mop stereotype leaves
                    // MOPs unstereotyped silently.
                    if (moeSt == null) warnings.add("stereotype 'moe' not found (MagicGrid profile not used): MOE are plain value properties")
                    done.add(PlanOp("CREATE", "Mission", "$into::Mission", "${m.moes.size} MOE, ${m.mops.size} MOP"))
                }
            }

            // ---- diagrammes de séquence : un échec devient un avertissement --------
            sequences.forEach { (interaction, steps) ->
                runCatching { drawSequence(interaction, lifelineOrder.getValue(interaction), steps, blocks) }
                    .onFailure { warnings.add("sequence diagram of ${interaction.name}: ${it.message}") }
            }
        }

        // sequenceDiagrams counts the interactions queued for drawing, including any whose drawing
        // failed.
        return linkedMapOf(
            "done" to done.map { it.toMap() },
            "sequenceDiagrams" to sequences.size,
            "warnings" to warnings
        )
    }

    /**
     * Walks the owner chain by identity; true when root is the element itself or one of its
     * owners.
     */
    private fun isInside(e: Element, root: Element): Boolean {
        var cur: Element? = e
        while (cur != null) { if (cur === root) return true; cur = cur.owner }
        return false
    }

    private fun exchanges(
        lc: LifecycleModel, signals: Map<String, Signal>, blocks: Map<String, Class>,
        parts: Map<String, Property>,
        soiBlock: Class, warnings: MutableList<String>
    ) {
        // regrouper par paire (from to) : un port sortant par émetteur/destinataire
        lc.exchanges.groupBy { it.from to it.to }.forEach { (pair, pairExchanges) ->
            val (emitter, receiver) = pair
            // Exchanges are grouped by (from, to), so all signals between one pair share a single
            // output port and a single connector.
            val emitterBlock = blocks[emitter] ?: run {
                warnings.add("exchange from unknown '$emitter'")
                return@forEach
            }
            val receiverBlock = blocks[receiver] ?: run {
                warnings.add("exchange to unknown '$receiver'")
                return@forEach
            }
            // Port names drop spaces: from "Ground Station" to "Drone" gives "p_Drone_out" on
            // Ground Station and "p_GroundStation_in" on Drone.
            val portName = "p_${receiver.replace(" ", "")}_out"
            // Exchanges whose signal is not in the signal map are dropped from the port's
            // selection.
            val selection = pairExchanges.mapNotNull { e ->
                signals[e.signal]?.let { SelectedSignal(it, SignalDirection.OUT, portName) }
            }
            val result = SignalPortCreator.createPortsOnBlock(emitterBlock, selection)
            warnings.addAll(result.warnings)
            // The created port is found again by name; if none exists, the pair gets no proxy port
            // or connector.
            val port = emitterBlock.ownedElement.filterIsInstance<Port>().firstOrNull { it.name == portName }
                ?: return@forEach
            // port proxy en entrée sur le récepteur + connecteur (réutilise le port existant si présent)
            val inPortName = "p_${emitter.replace(" ", "")}_in"
            // An input proxy port with this name already on the receiver is reused, so one
            // receiver keeps a single port per emitter.
            val proxy = receiverBlock.ownedElement.filterIsInstance<Port>().firstOrNull { it.name == inPortName }
                ?: factory.createProxyPort(receiverBlock).also { it.name = inPortName }
            val connector = factory.createConnector(soiBlock)
            // Ends carry the part of each block in the SoI context, so the connector links parts,
            // not the bare blocks; parts holds both names since both blocks were found above.
            val fromEnd = ef.createConnectorEndInstance().also { it.role = port; it.partWithPort = parts.getValue(emitter); it.set_connectorOfEnd(connector) }
            val toEnd = ef.createConnectorEndInstance().also { it.role = proxy; it.partWithPort = parts.getValue(receiver); it.set_connectorOfEnd(connector) }
            // The end list is reset so the connector holds exactly these two ends, emitter first.
            connector.end.clear(); connector.end.addAll(listOf(fromEnd, toEnd))
            // The output port's interface is propagated from the port, and any warnings are kept.
            warnings.addAll(PortInterfacePropagator.propagate(port).warnings)
        }
    }

    /** Dessine le diagramme de séquence : lifelines de gauche à droite dans l'ordre donné, messages dans l'ordre des étapes. */
    private fun drawSequence(interaction: Interaction, lifelines: List<String>, steps: List<Step>, blocks: Map<String, Class>) {
        lateinit var diagram: Diagram
        // The diagram is created in its own session before its view is opened; shapes are then
        // added in a second session.
        SessionManager.getInstance().callInsideSession(project, "MCP:arch:sequence") {
            diagram = ModelElementsManager.getInstance().createDiagram("SysML Sequence Diagram", interaction)
            diagram.name = interaction.name
        }
        // Without a diagram view the method returns and the diagram stays empty.
        val view = project.getDiagram(diagram) ?: return
        view.open()
        SessionManager.getInstance().callInsideSession(project, "MCP:arch:sequence:view") {
            val shapes = lifelines.mapIndexed { i, name ->
                val l = interaction.lifeline.first { it.name == name }
                val shape = pem.createShapeElement(l, view)
                // Lifelines are spaced 220 apart and 180 wide, with height growing 60 per step; 3
                // lifelines and 5 steps give x = 40, 260, 480 and height 440.
                pem.reshapeShapeElement(shape, Rectangle(40 + i * 220, 30, 180, 140 + steps.size * 60))
                name to shape
            }.toMap()
            var previous: com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.Message? = null
            // A Message is named after its signal and typed by it; a SelfAction is named after its
            // function, has no signature and runs from a lifeline to itself; other steps draw
            // nothing.
            steps.forEach { step ->
                val (from, to, name, signalName) = when (step) {
                    is Message -> listOf(step.from, step.to, step.signal, step.signal)
                    is SelfAction -> listOf(step.on, step.on, step.function, null)
                    else -> return@forEach
                }
                val msg = ef.createMessageInstance()
                msg.name = name
                // The signature is the first signal of that name found in the whole project, which
                // is the reused or newly created one when names are unique.
                msg.signature = signalName?.let { sn -> Reader.all(project).filterIsInstance<Signal>().firstOrNull { it.name == sn } }
                interaction.message.add(msg)
                // from and to always name lifelines built from the same steps, so the shape lookup
                // finds them; passing the previous message places each message after it, in step
                // order.
                pem.createSequenceMessage(msg, MessageSortEnum.ASYNCHSIGNAL, shapes.getValue(from!!), shapes.getValue(to!!), from == to, 0, previous, 40)
                previous = msg
            }
        }
    }
}
