/*
 * Applies a logical architecture description to the open project, either as a preview (plan) or as
 * real edits (apply), working under a package path given as `into` and against a mission block
 * named by `soi`. Both entry points resolve the same lookups: the target package, existing
 * components, and mission states in the SoI state machine. apply makes all model edits inside one
 * session wrapped in McpListenerPause.run, in a fixed order: blocks, allocations, initial
 * transitions, cuts, ports, satisfy links, then contexts. Diagram presentation and auto-connection
 * happen afterwards, outside that session, using lists filled inside it.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.LifecycleModel
import com.dralelia.mbse.core.LogicalDescription
import com.dralelia.mbse.core.SignalResult
import com.dralelia.mbseShepherd.features.assembly.AssemblyService
import com.dralelia.mbseShepherd.features.logicaltransition.DelegateToExternalService
import com.dralelia.mbseShepherd.features.logicaltransition.LogicalTransitionService
import com.dralelia.mbseShepherd.features.logicaltransition.LogicalTransitionStmDiagramDisplay
import com.dralelia.mbseShepherd.features.signalports.SelectedSignal
import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.dralelia.mbseShepherd.features.signalports.SignalPortCreator
import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.AggregationKindEnum
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Pseudostate
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.PseudostateKindEnum
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpListenerPause
import com.samares_engineering.omf.omf_core_framework.utils.utils.diagrams.DiagramPresenter

/**
 * Phase `arch` — applies a [LogicalDescription] as a batch: logical package,
 * «Logical Component» blocks, cloned STMs with «refine», port creation
 * (including delegation via `_ext` on the port), intra-block resolution of
 * boundary cuts and context assemblies with automatic connectors.
 */
class LogicalApplier(
    private val project: Project,
    private val into: String,
    private val soi: String,
    private val lifecycle: LifecycleModel? = null,
) {

    /**
     * Scans every project element for the first Class named `soi` that owns a state machine. It
     * throws IllegalArgumentException when there is none, so a missing SoI aborts plan or apply
     * instead of becoming an ERROR operation.
     */
    private fun missionBlock(): Class =
        Reader.all(project).filterIsInstance<Class>()
            .firstOrNull { it.name == soi && Reader.stateMachine(it) != null }
            ?: throw IllegalArgumentException("no functional SoI block '$soi' with a state machine")

    /**
     * Searches all descendants of the SoI state machine, so nested states match too. When several
     * states share the name, the first one wins; null means no such state.
     */
    private fun functionalState(name: String): State? =
        Reader.stateMachine(missionBlock())
            ?.let { Reader.descendants(it).filterIsInstance<State>() }
            ?.firstOrNull { it.name == name }

    /**
     * Walks `into` segment by segment, starting at the primary model. Segments are split on "::",
     * trimmed, and empty ones dropped, so "Logical:: Arch::" becomes ["Logical", "Arch"]. With
     * create=false it returns null at the first missing segment; with create=true it creates each
     * missing package under its parent. An `into` with no segments yields the primary model
     * itself.
     */
    private fun intoPackage(create: Boolean): Package? {
        // With no primary model there is nothing to walk, so the result is null even when create
        // is true.
        var current: Package = project.primaryModel ?: return null
        for (segment in into.split("::").map { it.trim() }.filter { it.isNotEmpty() }) {
            current = current.ownedElement.filterIsInstance<Package>()
                .firstOrNull { it.name == segment }
                ?: if (create) SysMLFactory.getInstance().createPackage(segment, current)
                else return null
        }
        return current
    }

    /**
     * The lookup is scoped to the `into` package, so a block with the same name elsewhere does not
     * count. When the package does not exist yet, the result is null and callers treat the
     * component as new.
     */
    private fun component(name: String): Class? =
        intoPackage(false)?.let { Reader.blockNamed(project, name, it) }

    /** Is there a state in the STM of [block] already «refine»-ing [functional]? */
    private fun refinedBy(block: Class, functional: State): Boolean =
        Reader.stateMachine(block)?.let { Reader.descendants(it).filterIsInstance<State>() }
            ?.any { Reader.refinesOf(it) == functional.name } == true

    /**
     * Takes the first Signal in the whole project with the exact name, or throws. Inside apply,
     * that throw escapes the session callback.
     */
    private fun signal(name: String): Signal =
        Reader.all(project).filterIsInstance<Signal>().firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("no signal '$name' in the project")

    /**
     * Returns every transition in the block's state machine that enters the "off-TO RENAME"
     * placeholder with a trigger whose signal has the given name, or an empty list when the block
     * has no state machine. The result is collected into a list so callers can remove or retarget
     * those transitions while iterating over it.
     */
    private fun placeholderTransitions(block: Class, trigger: String): List<Transition> {
        val stm = Reader.stateMachine(block) ?: return emptyList()
        return Reader.descendants(stm).filterIsInstance<Transition>()
            .filter(PlaceholderTriggerMatcher(trigger))
            .toList()
    }

    /**
     * Preview without a model change — the dry-run.
     */
    fun plan(d: LogicalDescription): List<PlanOp> {
        // Operations are appended in the same order apply would perform them: package, then per
        // component its block, allocations and ports, then cuts, then contexts.
        val ops = mutableListOf<PlanOp>()
        // Only a missing package is reported; an existing one produces no KEEP entry.
        if (intoPackage(false) == null) ops += PlanOp("CREATE", "Package", into)
        for (c in d.model.components) {
            val block = component(c.name)
            ops += PlanOp(if (block == null) "CREATE" else "KEEP", "Logical Component", "$into::${c.name}")
            for (a in d.model.allocations.filter { it.component == c.name }) {
                // This runs even for components that do not exist yet, because the mission state
                // lives in the SoI block, not in the component.
                val state = functionalState(a.source)
                ops += when {
                    state == null -> PlanOp("ERROR", "Allocation", a.source,
                        "no mission state '${a.source}' in '$soi'")
                    // A component that does not exist yet never counts as refined, so its
                    // allocations always show as TRANSITION.
                    block != null && refinedBy(block, state) -> PlanOp("KEEP", "Allocation",
                        "${c.name} ← ${a.source}", "already transitioned")
                    else -> PlanOp("TRANSITION", "Allocation", "${c.name} ← ${a.source}",
                        "clone states and functions with «refine»")
                }
            }
            for (p in c.ports) {
                // When the block is missing, `port` is null and the port is reported as CREATE.
                val port = block?.ownedElement?.filterIsInstance<Port>()?.firstOrNull { it.name == p.name }
                // Collects the names of signals already carried by the port, read from the flow
                // properties of the port's interface block.
                val carried = port?.let {
                    SignalPortCreator.flowPropertiesBySignal(SignalPortCreator.interfaceBlockOf(it))
                        .keys.mapNotNull { s -> s.name }.toSet()
                }
                val op = when {
                    port == null -> "CREATE"
                    // Only signal names are compared, not direction. With inputs [a], outputs [b]
                    // and carried {a, b, c} the port is KEEP; with carried {a} it is UPDATE.
                    carried != null && carried.containsAll(p.inputs + p.outputs) -> "KEEP"
                    else -> "UPDATE"
                }
                ops += PlanOp(op, "Port", "${c.name}::${p.name}", "in ${p.inputs} out ${p.outputs}")
            }
        }
        // Cuts are listed whether or not their component exists. "unresolved" shows as CUT, and
        // every other resolution shows as RESOLVE with its text.
        for (cut in d.cuts) {
            ops += PlanOp(
                if (cut.resolution == "unresolved") "CUT" else "RESOLVE",
                "Cut", "${cut.component}::${cut.from} --${cut.on.joinToString()}-->",
                cut.resolution,
            )
        }
        for (ctx in d.model.contexts) {
            val existing = component(ctx.name)
            // Lists the type names of the context's owned attributes, or an empty list when the
            // context block is missing.
            val parts = existing?.ownedAttribute?.mapNotNull { it.type?.name } ?: emptyList()
            val op = when {
                existing == null -> "CREATE"
                // Compares type names only, with no count. A context needing two parts of type X
                // is KEEP as soon as one X-typed attribute exists.
                parts.containsAll(ctx.parts.map { it.type }) -> "KEEP"
                else -> "UPDATE"
            }
            ops += PlanOp(op, "Context", "$into::${ctx.name}",
                "parts ${ctx.parts.map { it.type }}" + if (ctx.autoConnect) ", auto connect" else "")
        }
        return ops
    }

    /**
     * Applies the batch and returns the operations done, the auto-connect
     * results per context and the collected warnings.
     */
    fun apply(d: LogicalDescription): Map<String, Any?> {
        // Accumulators for apply's result. `done` and `warnings` are returned; `diagrams` and
        // `contexts` are filled inside the session and used only after it closes.
        val done = mutableListOf<PlanOp>()
        val warnings = mutableListOf<String>()
        val diagrams = mutableListOf<LogicalTransitionService.Result>()
        val contexts = mutableListOf<Class>()

        // Every model edit happens in this single named session. Any exception thrown inside it,
        // for example from signal() or getValue, leaves the callback and reaches apply's caller.
        McpListenerPause.run {
            SessionManager.getInstance().callInsideSession(project, "MCP:arch:apply") {
                // Creates any missing package segments, so every block created below lands under
                // the full `into` path.
                val pkg = intoPackage(true)!!
                val stereotype = LogicalTransitionService.findStereotypeByName("Logical Component")
                // A missing stereotype is not fatal: blocks are still created, just without the
                // stereotype, and a warning explains why.
                if (stereotype == null)
                    warnings += "stereotype 'Logical Component' not found: components are plain blocks"

                // 1. blocks + STM transition
                val blocks = LinkedHashMap<String, Class>()
                // An existing block is reused as is, with no operation recorded and no stereotype
                // added. Only new blocks get a name, the stereotype and a CREATE entry.
                for (c in d.model.components) {
                    val block = component(c.name) ?: SysMLFactory.getInstance().createBlock(pkg).also { b ->
                        b.name = c.name
                        if (stereotype != null) StereotypesHelper.addStereotype(b, stereotype)
                        done += PlanOp("CREATE", "Logical Component", "$into::${c.name}")
                    }
                    // Later steps read this map with getValue, which throws NoSuchElementException
                    // for a component name not declared in the batch's components.
                    blocks[c.name] = block
                }
                for (a in d.model.allocations) {
                    val block = blocks.getValue(a.component)
                    val state = functionalState(a.source)
                    // A missing mission state is a warning here, whereas plan reports it as ERROR;
                    // the other allocations still proceed.
                    if (state == null) { warnings += "no mission state '${a.source}'"; continue }
                    // Re-applying the same batch is idempotent for allocations: a state that
                    // already carries a matching «refine» is left alone.
                    if (refinedBy(block, state)) {
                        done += PlanOp("KEEP", "Allocation", "${a.component} ← ${a.source}")
                        continue
                    }
                    // A non-null result is kept so its cloned diagram can be presented after the
                    // session.
                    LogicalTransitionService.transitionToLogical(state, block)?.let(diagrams::add)
                    done += PlanOp("TRANSITION", "Allocation", "${a.component} ← ${a.source}")
                }

                // 2. initial transition: the DSL names the destination state; if
                //    the cloned STM has none, we create it ourselves
                for (c in d.model.components.filter { cc -> d.model.allocations.any { it.component == cc.name } }) {
                    // Only the first region of the description's state machine is used, and a
                    // blank or missing initial-state name skips the component.
                    val wanted = c.stm.regions.firstOrNull()?.initial?.takeIf { it.isNotBlank() } ?: continue
                    val stm = Reader.stateMachine(blocks.getValue(c.name)) ?: continue
                    // Only the first region of the cloned state machine is examined.
                    val region = stm.region?.firstOrNull() ?: continue
                    val hasInitial = region.subvertex.filterIsInstance<Pseudostate>()
                        .any { it.kind == PseudostateKindEnum.INITIAL }
                    val target = region.subvertex.filterIsInstance<State>()
                        .firstOrNull { it.name == wanted }
                    // An initial pseudostate is added only when the region has none and the named
                    // state is a direct subvertex of that region. Otherwise the component is
                    // skipped without a warning.
                    if (!hasInitial && target != null) {
                        val initial = SysMLFactory.getInstance().createInitialPseudostate(region)
                        SysMLFactory.getInstance().createTransition(region, initial, target)
                        done += PlanOp("CREATE", "Initial", "${c.name}::$wanted")
                    }
                }

                // 3. cuts: intra-block resolution + orphan cleanup
                for (cut in d.cuts.filter { it.resolution != "unresolved" }) {
                    // After the transitions of each cut are handled, the block's state machine is
                    // swept for states with no incoming and no outgoing transitions, and for
                    // placeholders that nothing enters. Every such state is removed with the
                    // transitions leaving it, including states that were already isolated before
                    // this cut.
                    val block = blocks.getValue(cut.component)
                    for (trigger in cut.on) for (t in placeholderTransitions(block, trigger)) {
                        // "removed" deletes the whole placeholder transition.
                        if (cut.resolution == "removed") {
                            ModelElementsManager.getInstance().removeElement(t)
                        } else {
                            // Any resolution other than "removed" is treated as a retarget.
                            // removePrefix leaves the text unchanged when the prefix is missing,
                            // so "retargeted to Idle" gives "Idle", but any other text is also
                            // taken as a state name.
                            val target = cut.resolution.removePrefix("retargeted to ")
                            val region = t.container ?: continue
                            // The target state is looked up among direct subvertices of the
                            // transition's own region; if absent, a new state with that name is
                            // created in that region.
                            val state = region.subvertex.filterIsInstance<State>()
                                .firstOrNull { it.name == target }
                                ?: project.elementsFactory.createStateInstance().also {
                                    it.name = target; it.container = region
                                }
                            t.target = state
                        }
                        // One RESOLVE entry is recorded per affected transition, so a trigger that
                        // matches no transition records nothing.
                        done += PlanOp("RESOLVE", "Cut", "${cut.component}::${cut.from} --$trigger-->",
                            cut.resolution)
                    }
                    // states whose transitions have all disappeared, placeholders nothing enters → removed
                    Reader.stateMachine(block)?.let { stm ->
                        Reader.descendants(stm).filterIsInstance<State>()
                            .filter { IsUnusedOffState(it) || it.incoming.isEmpty() && it.outgoing.isEmpty() }.toList()
                            .forEach { (it.outgoing + it).forEach(ModelElementsManager.getInstance()::removeElement) }
                    }
                }

                // 4. signals: input ports grouped by component
                val inputRows = d.model.signalTable
                    .filter { it.result == SignalResult.INPUT && it.port != null }
                // Rows are grouped so each component gets one signal scan and one port-creation
                // call covering all of its input rows.
                for ((cname, rows) in inputRows.groupBy { it.component }) {
                    val block = blocks.getValue(cname)
                    val scan = StmSignalScanner.scanBlock(block)
                    val selections = rows.map {
                        // signal() throws when the name is not in the project, which aborts the
                        // whole session. Rows are pre-filtered to a non-null port, so the !!
                        // holds.
                        SelectedSignal(signal(it.signal), SignalDirection.IN, it.port!!)
                    }
                    // The scanned signal uses of the block's state machine are passed along with
                    // the selections; the port creator's warnings are merged into the result.
                    val r = SignalPortCreator.createPortsOnBlock(block, selections, scan.uses)
                    warnings += r.warnings
                    // A PORT entry is recorded for every row, whatever warnings the creator
                    // returned.
                    rows.forEach { done += PlanOp("PORT", "Input", "$cname::${it.port}", it.signal) }
                }
                // output ports grouped by component
                val outputRows = d.model.signalTable
                    .filter { it.result == SignalResult.OUTPUT && it.port != null }
                // Same flow as the input ports, with direction OUT.
                for ((cname, rows) in outputRows.groupBy { it.component }) {
                    val block = blocks.getValue(cname)
                    val scan = StmSignalScanner.scanBlock(block)
                    val selections = rows.map {
                        SelectedSignal(signal(it.signal), SignalDirection.OUT, it.port!!)
                    }
                    val r = SignalPortCreator.createPortsOnBlock(block, selections, scan.uses)
                    warnings += r.warnings
                    rows.forEach { done += PlanOp("PORT", "Output", "$cname::${it.port}", it.signal) }
                }
                // delegation via _ext.
                for (row in d.model.signalTable
                    .filter { it.result == SignalResult.OUTPUT_EXT && it.port != null }) {
                    val block = blocks.getValue(row.component)
                    // Gathers every transition in the block's state machine triggered by the row's
                    // signal; a block without a state machine yields an empty list.
                    val stmTransitions = Reader.stateMachine(block)
                        ?.let {
                            Reader.descendants(it).filterIsInstance<Transition>()
                                .filter { t -> t.trigger.any { tr -> (tr.event as? SignalEvent)?.signal?.name == row.signal } }
                                .toList()
                        }.orEmpty()
                    // With no matching transition only a warning is added, but the DELEGATE entry
                    // below is still recorded.
                    if (stmTransitions.isEmpty())
                        warnings += "${row.component}: no transition on '${row.signal}' to delegate"
                    for (t in stmTransitions) delegateOnPort(block, t, row.port!!, warnings)
                    done += PlanOp("DELEGATE", "Output", "${row.component}::${row.port}", "${row.signal}_ext")
                }

                // 5. traceability
                for (c in d.model.components) for (id in c.satisfies) {
                    // A requirement is resolved by id. A missing one adds a warning; otherwise a
                    // Satisfy link from the component block is created, owned by the target
                    // package.
                    val req = Links.requirement(project, id)
                    if (req == null) warnings += "satisfy: no requirement $id"
                    else Links.link(project, "Satisfy", blocks.getValue(c.name), req, pkg, warnings)
                }

                // 6. contexts: parts (+ boundary ports when a lifecycle accompanies the batch)
                for (ctx in d.model.contexts) {
                    // Context blocks are looked up in the `into` package or created there, without
                    // the Logical Component stereotype.
                    val block = component(ctx.name) ?: SysMLFactory.getInstance().createBlock(pkg).also {
                        it.name = ctx.name
                        done += PlanOp("CREATE", "Context", "$into::${ctx.name}")
                    }
                    for (part in ctx.parts) {
                        // A block from this batch is preferred; otherwise the type is looked up by
                        // name across the project.
                        val type = blocks[part.type] ?: Reader.blockNamed(project, part.type)
                        if (type == null) {
                            warnings += "context ${ctx.name}: no block '${part.type}'"; continue
                        }
                        // A part is added only when no attribute is already typed by this block,
                        // so two parts of the same type in one context collapse into one.
                        if (block.ownedAttribute.none { it.type == type }) {
                            val p = SysMLFactory.getInstance().createPartProperty(block, type)
                            // A blank part name keeps whatever name the factory gave.
                            if (part.name.isNotBlank()) p.name = part.name
                            // Parts are composite so the context owns its components.
                            p.aggregation = AggregationKindEnum.COMPOSITE
                            done += PlanOp("CREATE", "Part", "${ctx.name}::${part.type}")
                        }
                    }
                    // boundary readings: one port per partner per direction
                    lifecycle?.let { lc ->
                        if (ctx.boundary.isNotEmpty()) {
                            // outgoing signals use the `_ext` variant when a component declares it as output
                            val componentOutputs = d.model.components
                                .flatMap { it.ports }.flatMap { it.outputs }.toSet()
                            // Keeps lifecycle exchanges where the SoI is sender or receiver and
                            // whose signal is listed in the context's boundary.
                            val selections = lc.exchanges
                                .filter { (it.to == lc.soi || it.from == lc.soi) && it.signal in ctx.boundary }
                                .mapNotNull { e ->
                                    val incoming = e.to == lc.soi
                                    // Spaces are removed from the partner name. Partner "Ground
                                    // Station" receiving gives port "p_GroundStation_in"; sending
                                    // gives "p_GroundStation_out".
                                    val partner = (if (incoming) e.from else e.to).replace(" ", "")
                                    // An outgoing signal "Cmd" becomes "Cmd_ext" when any
                                    // component port lists "Cmd_ext" among its outputs; incoming
                                    // signals keep their plain name.
                                    val name = if (!incoming && e.signal + "_ext" in componentOutputs)
                                        e.signal + "_ext" else e.signal
                                    val signal = Reader.all(project).filterIsInstance<Signal>()
                                        .firstOrNull { it.name == name }
                                    // A signal missing from the project adds a warning and is
                                    // dropped from the selections.
                                    if (signal == null) { warnings += "boundary: no signal '$name'"; null }
                                    else SelectedSignal(signal,
                                        if (incoming) SignalDirection.IN else SignalDirection.OUT,
                                        "p_${partner}_${if (incoming) "in" else "out"}")
                                }
                            // Unlike the component ports, no scanned signal uses are passed here.
                            val r = SignalPortCreator.createPortsOnBlock(block, selections)
                            warnings += r.warnings
                            // One summary entry per context, for example 3 signals spread over 2
                            // distinct port names.
                            done += PlanOp("PORT", "Boundary", ctx.name,
                                "${selections.size} signal(s) on ${selections.map { it.portName }.distinct().size} port(s)")
                        }
                    }
                    // Only contexts asking for auto-connect are queued for the connector pass
                    // after the session.
                    if (ctx.autoConnect) contexts += block
                }
            }
        }

        // STM diagrams outside the session: the display re-opens one
        for (r in diagrams) runCatching {
            // Each diagram is presented in its own short session. Failures are caught per diagram
            // and turned into warnings, so one broken diagram does not stop the others.
            SessionManager.getInstance().callInsideSession(project, "MCP:arch:present") {
                LogicalTransitionStmDiagramDisplay.present(r.diagram, r.clonedVertices, r.clonedTransitions)
            }
            // layout outside the session
            DiagramPresenter.layout(r.diagram)
        }.onFailure { warnings += "STM diagram of ${r.targetStateMachine.name}: ${it.message}" }

        // connectors: one call per context
        val connected = contexts.associate { ctx ->
            ctx.name to runCatching { AssemblyService.autoConnect(project, ctx) }
                .getOrElse { mapOf("error" to it.message) }
        }

        // A linked map keeps the keys in the order done, autoConnect, warnings. Connector results
        // map each context name to the service result, or to an "error" entry when it threw.
        return linkedMapOf("done" to done.map { it.toMap() }, "autoConnect" to connected, "warnings" to warnings)
    }

    /**
     * Delegates [t] to an external output on [portName]: a port created by the
     * service gets the DSL name, an existing port is typed with the signal.
     */
    private fun delegateOnPort(block: Class, t: Transition, portName: String, warnings: MutableList<String>) {
        // Looks for a port with the DSL name among the block's owned elements.
        val existing = block.ownedElement.filterIsInstance<Port>().firstOrNull { it.name == portName }
        // A null result from the delegation service adds a warning and leaves the block unchanged.
        val r = DelegateToExternalService.delegate(t, existing) ?: run {
            warnings += "could not delegate '${t.name}'"
            return
        }
        warnings += r.warnings
        // A port created by the service is renamed to the DSL name when it differs.
        if (existing == null) {
            if (r.port.name != portName) r.port.name = portName
        } else {
            // An existing port is typed with the signal the service returned, as an OUT selection
            // under the same port name.
            SignalPortCreator.typeExistingPort(
                existing, listOf(SelectedSignal(r.signal, SignalDirection.OUT, portName)))
        }
    }
}
