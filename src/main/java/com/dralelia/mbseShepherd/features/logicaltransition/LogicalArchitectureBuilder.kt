/*
 * Builds a SysML logical architecture under a package from a nested spec map, inside one modeling
 * session, then presents and lays out the diagrams it created in later sessions and returns a
 * summary map. `build` sets the order of passes: it removes earlier content when `replace` is set,
 * then creates the sub-packages, functions, blocks and contexts, ports, block functions, state
 * machines, allocations, context structure and phases. Each pass looks up elements that earlier
 * passes stored by name in a per-build `Ctx`. `Ctx` also collects the warnings, traces and pending
 * diagrams that the presentation phase and the summary read. Spec errors throw
 * `IllegalArgumentException` during the build, while a failure to present one diagram only adds a
 * warning.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.sysml.util.SysMLProfile
import com.nomagic.magicdraw.uml.Finder
import com.nomagic.uml2.ext.jmi.helpers.ElementImageHelper
import com.nomagic.uml2.ext.jmi.helpers.ModelHelper
import com.nomagic.uml2.ext.jmi.helpers.ModelHelperInternal
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.CallBehaviorAction
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.ControlFlow
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.AggregationKindEnum
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Trigger
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex
import com.nomagic.uml2.impl.ElementsFactory
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory
import com.samares_engineering.omf.omf_core_framework.utils.factory.SysMLDiagramFactory
import com.samares_engineering.omf.omf_core_framework.utils.utils.diagrams.DiagramPresenter
import java.io.File
import java.util.Locale

/**
 * Builds a logical architecture package from a spec (see [describeSpec]): signals, functions
 * (activities), blocks with ports, state machines, contexts with parts and connectors and
 * phases, then presents the created diagrams.
 */
object LogicalArchitectureBuilder {

    /**
     * Name looked up for the Use Case stereotype of phases; when no stereotype has this name,
     * `phaseStereotype` creates one under it in a new profile.
     */
    private const val PHASE_STEREOTYPE = "Phase"

    /**
     * Documentation text only: `build` reads keys straight from the map and never parses or checks
     * them against this string.
     */
    fun describeSpec(): String =
        "{owner:{elementId}, name, replace?:bool, inPlace?:bool, reuseSignals?:bool (default true), " +
            "reuseScope?:[{elementId}], reuseFunctions?:[existing activity names, must not send], traceFunctions?:bool, stateStereotype?, " +
            "functions:[{name, trace?:name|{elementId}, steps:[{call:name}|{accept:signal}|{opaque:name}]}], " +
            "blocks:[{name, stereotypes?:[..], doc?, ports:[{name, in:[signal], out:[signal]}], " +
            "functions?:[{name, trace?, steps:[{call}|{send:signal, port}|{accept}]}], " +
            "stm?:{initial, states:[State], transitions:[T]} }], " +
            "State={name, do?, cloneDo?:{elementId}, entry?, exit?, doc?, " +
            "initial?, states?, transitions?, regions?:[{initial, states, transitions}]}, " +
            "T={from, to, on?:signal|[signals] (none = completion), via?:port (the trigger only takes a signal " +
            "arriving by this port), effect?:function, delegate?:port (send <trigger>_ext on this port, the signal specializing the trigger)}, " +
            "phases?:[{name, doc?, scenario?:file}] (Use Cases stereotyped Phase in 'Phases', " +
            "subject = block phaseSubject?), " +
            "contexts:[{name, stereotypes?, image?, doc?, ports?, parts:[{name, type}], " +
            "connectors:[[\"part.port\"|\"port\", \"part.port\"]], ibd?:bool}]}"

    /**
     * Returns the summary map from `summary`: the package, blocks, counts, traces, allocations,
     * presented diagram names and warnings. It throws before any element is created when the
     * owner, name or existing-content rules fail.
     */
    fun build(spec: Map<*, *>, project: Project): Map<String, Any?> {
        // `element` accepts an Element, an `{elementId}` map or a bare id string. Anything that
        // does not resolve to a Package throws.
        val owner = element(spec["owner"], project) as? Package
            ?: throw IllegalArgumentException("spec.owner must be {elementId} of a Package")
        // Only the Boolean `true` enables these flags; a String "true" compares unequal and leaves
        // them off.
        val inPlace = spec["inPlace"] == true
        // A name may be omitted only in place, where the root is the owner itself and the owner's
        // name is used.
        val name = str(spec, "name") ?: (if (inPlace) owner.name
            else throw IllegalArgumentException("spec.name is required"))
        val replace = spec["replace"] == true

        // Scope entries that fail to resolve are dropped silently. An empty result makes
        // `inReuseScope` fall back to "anywhere outside the owner package".
        val reuseScopes = ((spec["reuseScope"] as? List<*>) ?: emptyList<Any>())
            .mapNotNull { element(it, project) }

        // In place, everything packaged directly under the owner counts as earlier content.
        // Otherwise only child packages with the same name count, e.g. owner holding "LA" and
        // "Other" with name "LA" gives [LA].
        val previous = if (inPlace) owner.packagedElement.toList()
            else owner.ownedElement.filterIsInstance<Package>().filter { it.name == name }
        if (previous.isNotEmpty()) {
            // Throwing here happens before any session is opened, so the model is left untouched.
            if (!replace) {
                throw IllegalArgumentException(if (inPlace)
                    "Package '${owner.name}' is not empty (pass replace:true to rebuild it)"
                else "Package '$name' already exists under '${owner.name}' (pass replace:true)")
            }
            // Removal runs in a separate session, before the build session below starts creating
            // elements.
            SessionManager.getInstance().callInsideSession(project, "MCP:logical:removePrevious") {
                for (element in previous) ModelElementsManager.getInstance().removeElement(element)
            }
        }

        // The lambda returns the `Ctx` itself (through `also`), so the presentation phase below
        // works on the state recorded during the build.
        val ctx = SessionManager.getInstance().callInsideSession(project, "MCP:logical:buildArchitecture") {
            val root = if (inPlace) owner else SysMLFactory.getInstance().createPackage(name, owner)
            // `reuseSignals` and `traceFunctions` default to true: only a literal `false` turns
            // them off.
            Ctx(project, root, owner, reuseSignals = spec["reuseSignals"] != false).apply {
                this.reuseScopes = reuseScopes
                reuseFunctionNames = strings(spec, "reuseFunctions").toSet()
                traceFunctions = spec["traceFunctions"] != false
                stateStereotype = str(spec, "stateStereotype")
            }.also { ctx ->
                ctx.signalsPkg = ctx.factory.createPackage("Signals", root)
                // These packages, with Signals above, fill the `lateinit` fields that every later
                // pass writes into. Reading a field before this point would throw
                // `UninitializedPropertyAccessException`.
                ctx.interfacesPkg = ctx.factory.createPackage("Interfaces", root)
                ctx.functionsPkg = ctx.factory.createPackage("Functions", root)
                ctx.componentsPkg = ctx.factory.createPackage("Components", root)
                ctx.contextsPkg = ctx.factory.createPackage("Contexts", root)

                // Top-level functions, in order: callees must be declared before their callers.
                for (f in maps(spec, "functions")) createFunction(ctx, f, block = null)

                val blockSpecs = maps(spec, "blocks")
                val contextSpecs = maps(spec, "contexts")
                // Every block and context exists before ports and parts reference them.
                for (b in blockSpecs) createBlock(ctx, b, ctx.componentsPkg)
                // Contexts are stored in the same `ctx.blocks` map as blocks, so a context can be
                // a part type and a phase subject, and names must be unique across both.
                for (c in contextSpecs) createBlock(ctx, c, ctx.contextsPkg)
                for (b in blockSpecs + contextSpecs) createPorts(ctx, b)

                // Block functions come after all ports because a `send` step with a `port` looks
                // the port up on its block by model name.
                for (b in blockSpecs) {
                    val block = ctx.blocks.getValue(str(b, "name")!!)
                    for (f in maps(b, "functions")) createFunction(ctx, f, block)
                }
                // State machines after every function declaration.
                for (b in blockSpecs) {
                    // Blocks without `stm` get no state machine. `allocateFunctions` skips them
                    // because their `classifierBehavior` stays unset.
                    val stm = b["stm"] as? Map<*, *> ?: continue
                    createStateMachine(ctx, ctx.blocks.getValue(str(b, "name")!!), stm)
                }
                // All refines exist at this point: allocate what each block's state machine runs.
                if (ctx.traceFunctions) allocateFunctions(ctx, blockSpecs)
                // Parts are typed by blocks or contexts and connector ends resolve ports by model
                // name, so structure must wait for every block and port.
                for (c in contextSpecs) createStructure(ctx, c)
                // Phases reference block subjects by name: blocks must exist (pass above).
                createPhases(ctx, maps(spec, "phases"), str(spec, "phaseSubject"))

                // Region of every vertex, checked again after presentation and layout.
                for (node in ctx.stmDiagrams.flatMap { it.second }.distinct()) {
                    // Records the region each vertex sits in right after creation.
                    // `restoreContainers` compares against this map after present and after
                    // layout.
                    ctx.expectedContainer[node] = node.container
                        ?: error("builder bug: vertex '${node.name}' has no region")
                }
                // Internal Block Diagrams for the contexts, unless `ibd` is false.
                for (c in contextSpecs.filter { it["ibd"] != false }) {
                    val context = ctx.blocks.getValue(str(c, "name")!!)
                    // The IBD is owned by the context, which lets the presentation code below cast
                    // `ibd.owner` back to that Class.
                    ctx.ibds.add(SysMLDiagramFactory.create("SysML Internal Block Diagram", context, context.name))
                }
            }
        }

        // Collects the names of diagrams that were displayed or laid out without throwing; it
        // becomes the summary's `diagrams` entry.
        val presented = mutableListOf<String>()
        // Presentation is skipped only when `presentDiagrams` is the literal `false`.
        if (spec["presentDiagrams"] != false) {
            for (ibd in ctx.ibds) {
                // Each diagram has its own try block, so one failure becomes a warning and the
                // remaining diagrams are still presented.
                try {
                    SessionManager.getInstance().callInsideSession(project, "MCP:logical:present") {
                        DiagramPresenter.display(ibd)
                    }
                    // Connectors are drawn once the diagram is displayed; those left out become warnings.
                    val missing = SessionManager.getInstance().callInsideSession(project, "MCP:logical:connectors") {
                        // Safe cast by construction: every IBD in `ctx.ibds` was created with its
                        // context as owner.
                        val context = ibd.owner as Class
                        ArchitectureDiagramPresenter.presentConnectors(ibd, context)
                    }
                    // Each item returned by `presentConnectors` becomes a warning prefixed with
                    // the IBD name.
                    missing.forEach { ctx.warnings += "IBD '${ibd.name}': $it" }
                    DiagramPresenter.layout(ibd)
                    presented += ibd.name
                } catch (e: Throwable) {
                    ctx.warnings += "IBD '${ibd.name}' display failed: ${e.message}"
                }
            }
            // Activity diagrams are created only now, one session each, for every activity queued
            // during the build: declared functions with steps or reactions, do/entry/exit/effect
            // wrappers and delegate effects.
            for (f in ctx.activityDiagrams) {
                try {
                    val diagram = SessionManager.getInstance().callInsideSession(project, "MCP:logical:activityDiagram") {
                        ModelElementsManager.getInstance().createDiagram("SysML Activity Diagram", f).also {
                            it.name = f.name
                            ArchitectureDiagramPresenter.presentActivity(it, f)
                        }
                    }
                    DiagramPresenter.layout(diagram)
                    presented += diagram.name
                } catch (e: Throwable) {
                    ctx.warnings += "activity diagram '${f.name}' failed: ${e.message}"
                }
            }
            // Diagrams of `cloneDo` clones already exist inside the cloned activities, so they are
            // only laid out.
            for (diagram in ctx.clonedDiagrams) {
                try {
                    DiagramPresenter.layout(diagram)
                    presented += diagram.name
                } catch (e: Throwable) {
                    ctx.warnings += "cloned activity diagram '${diagram.name}' layout failed: ${e.message}"
                }
            }
            // Each triple holds a machine's diagram, the vertices to show and the transitions to
            // connect, all recorded by `createStateMachine`.
            for ((diagram, stateShapes, transitionsToConnect) in ctx.stmDiagrams) {
                try {
                    // The `finally` puts vertices back in their regions even when presenting
                    // throws, before the outer catch turns the error into a warning.
                    try {
                        SessionManager.getInstance().callInsideSession(project, "MCP:logical:present") {
                            LogicalTransitionStmDiagramDisplay.present(diagram, stateShapes, transitionsToConnect)
                        }
                    } finally {
                        restoreContainers(ctx, project, "present '${diagram.name}'")
                    }
                    DiagramPresenter.layout(diagram)
                    // Layout can move vertices again, so containers are checked a second time and
                    // a separate warning names this step.
                    restoreContainers(ctx, project, "layout '${diagram.name}'")
                    presented += diagram.name
                } catch (e: Throwable) {
                    ctx.warnings += "STM diagram '${diagram.name}' display failed: ${e.message}"
                }
            }
        }
        return summary(ctx, presented)
    }

    /** Moves any vertex that left its region back into it, between two operations. */
    private fun restoreContainers(ctx: Ctx, project: Project, step: String) {
        // Keeps only vertices whose current owner differs from the recorded region. For example, 2
        // of 5 moved gives a single session that re-adds those 2, plus one warning "present 'X'
        // moved 2 vertex(es)…".
        val moved = ctx.expectedContainer.filter { (node, region) -> node.container != region }
        if (moved.isEmpty()) return
        SessionManager.getInstance().callInsideSession(project, "MCP:logical:restoreOwners") {
            // The `contains` check stops a vertex already listed in the region from being added
            // twice.
            for ((node, region) in moved) if (!region.subvertex.contains(node)) region.subvertex.add(node)
        }
        ctx.warnings += "$step moved ${moved.size} vertex(es) out of their region, restored: " +
            moved.keys.joinToString { it.name }
    }

    /**
     * `linkedMapOf` keeps the keys in this order in the returned result. `functions` counts
     * declared, leaf and reused activities, but not wrappers or clones.
     */
    private fun summary(ctx: Ctx, presented: List<String>) = linkedMapOf(
        "package" to info(ctx.root),
        "blocks" to ctx.blocks.values.map { info(it) },
        "functions" to ctx.functions.size,
        "signals" to linkedMapOf("reused" to ctx.reusedSignals, "created" to ctx.createdSignals),
        "traces" to ctx.traces,
        "allocations" to ctx.allocations,
        "reusedFunctions" to ctx.reusedFunctions,
        "phases" to ctx.phases,
        "diagrams" to presented,
        "warnings" to ctx.warnings
    )

    // ---- signals ----

    private fun signal(ctx: Ctx, name: String): Signal = ctx.signals.getOrPut(name) {
        // `getOrPut` decides reuse or creation once per name, so each name enters `reusedSignals`
        // or `createdSignals` only once and every port, send and trigger shares one Signal. A
        // reused signal must match the name exactly, lie outside the built root and be inside the
        // reuse scope.
        val reused = if (ctx.reuseSignals) byName(ctx, name, Signal::class.java)
            .filterIsInstance<Signal>().firstOrNull { it.name == name && !isInside(it, ctx.root) && ctx.inReuseScope(it) }
        else null
        if (reused != null) {
            ctx.reusedSignals += name
            reused
        } else {
            ctx.createdSignals += name
            // Signals are created in the Signals package only when reuse is off or no candidate
            // qualifies.
            ctx.factory.createSignal(ctx.signalsPkg).apply { this.name = name }
        }
    }

    // ---- functions (activities) ----

    private fun createFunction(ctx: Ctx, spec: Map<*, *>, block: Class?): Activity {
        // The function is registered before its body is built, so a `call` step naming the
        // function itself resolves to this same activity.
        val name = str(spec, "name") ?: throw IllegalArgumentException("function without name")
        // A call to an undeclared name creates a leaf function under that name, so declaring the
        // same name afterwards fails here with a duplicate.
        if (name in ctx.functions) throw IllegalArgumentException("function '$name' declared twice, or called before its declaration (declare callees first)")

        val activity = ctx.factory.createActivity(ctx.functionsPkg).also { it.name = name }
        ctx.functions[name] = activity
        val initial = ctx.ef.createInitialNodeInstance().apply { this.activity = activity }
        // `last` is the final step node, or the initial node itself when there are no steps.
        val last = createFunctionChain(ctx, activity, name, block, initial, maps(spec, "steps"))
        val reactions = maps(spec, "reactions")
        // Without reactions the chain ends in an activity final node. With reactions no final node
        // is made and each reaction loops back to its merge.
        if (reactions.isEmpty()) {
            val end = ctx.ef.createActivityFinalNodeInstance().apply { this.activity = activity }
            createFunctionFlow(ctx, activity, last, end)
        } else {
            // Each reaction waits on its own merge, accepts its signal, runs its steps and
            // loops back to the merge; several reactions start from a fork.
            val entry = if (reactions.size > 1) {
                ctx.ef.createForkNodeInstance().apply { this.activity = activity }
                    .also { createFunctionFlow(ctx, activity, last, it) }
            } else last
            for (reaction in reactions) {
                val on = str(reaction, "on") ?: throw IllegalArgumentException("function '$name': reaction without 'on'")
                val merge = ctx.ef.createMergeNodeInstance().apply { this.activity = activity; this.name = "wait $on" }
                createFunctionFlow(ctx, activity, entry, merge)
                val accept = stepNode(ctx, activity, name, mapOf("accept" to on), block)
                createFunctionFlow(ctx, activity, merge, accept)
                val tail = createFunctionChain(ctx, activity, name, block, accept, maps(reaction, "steps"))
                // Closing the loop into the merge lets the reaction accept its signal again after
                // its steps run.
                createFunctionFlow(ctx, activity, tail, merge)
            }
        }
        // A declared function with neither steps nor reactions gets no activity diagram, though
        // its initial and final nodes exist.
        if (reactions.isNotEmpty() || maps(spec, "steps").isNotEmpty()) ctx.activityDiagrams.add(activity)
        // Without an explicit `trace`, the function's own name is searched for a same-named
        // activity to refine.
        traceTo(ctx, activity, spec["trace"] ?: name)
        return activity
    }

    /** One step of a function body; leaf functions called by name are auto-created and traced. */
    private fun stepNode(ctx: Ctx, activity: Activity, name: String, step: Map<*, *>, block: Class?): ActivityNode =
        when {
            // Keys are checked in the order call, send, accept, opaque, so a step holding both
            // `send` and `accept` becomes a send action.
            step["call"] != null -> {
                val callee = str(step, "call")!!
                ctx.ef.createCallBehaviorActionInstance().apply {
                    // Resolution order: an activity already known by this name, then an allowed
                    // `reuseFunctions` entry, then a new empty leaf.
                    behavior = ctx.functions[callee] ?: existingFunction(ctx, callee) ?: leafFunction(ctx, callee)
                    this.name = callee
                }
            }
            step["send"] != null -> {
                val signalName = str(step, "send")!!
                ctx.ef.createSendSignalActionInstance().apply {
                    signal = signal(ctx, signalName)
                    // With `port` given, the port must exist on the function's block under its
                    // model name. For a top-level function (`block` null) the lookup never finds
                    // one, and the step throws.
                    this.name = "send $signalName"
                    // `port` names a port of the block owning the function.
                    str(step, "port")?.let { portName ->
                        onPort = block?.ownedAttribute?.filterIsInstance<Port>()
                            ?.firstOrNull { it.name == portModelName(block?.name, portName) }
                            ?: throw IllegalArgumentException("function '$name': port '$portName' not found on '${block?.name}'")
                    }
                }
            }
            step["accept"] != null -> ctx.ef.createAcceptEventActionInstance().apply {
                val signalName = str(step, "accept")!!
                this.name = "accept $signalName"
                // Each accept action gets its own trigger and its own new SignalEvent; events are
                // never shared.
                trigger.add(signalTrigger(ctx, signal(ctx, signalName)))
            }
            step["opaque"] != null -> ctx.ef.createOpaqueActionInstance().apply { this.name = str(step, "opaque") }
            else -> throw IllegalArgumentException("function '$name': unknown step $step")
        }.apply { this.activity = activity }

    /** Function called by name but never declared: `initial -> final`, traced like any function. */
    private fun leafFunction(ctx: Ctx, name: String): Activity = ctx.functions.getOrPut(name) {
        // Through `getOrPut`, later calls with the same name return this leaf instead of creating
        // another.
        val activity = ctx.factory.createActivity(ctx.functionsPkg).also { it.name = name }
        val initial = ctx.ef.createInitialNodeInstance().apply { this.activity = activity }
        val final = ctx.ef.createActivityFinalNodeInstance().apply { this.activity = activity }
        // The leaf is exactly initial -> final with one control flow and no diagram queued.
        ctx.ef.createControlFlowInstance().apply { this.activity = activity; source = initial; target = final }
        traceTo(ctx, activity, name)
        activity
    }

    /** Trigger on a new SignalEvent owned by the Signals package. */
    private fun signalTrigger(ctx: Ctx, signal: Signal): Trigger {
        // A new event is made per trigger and is owned by the Signals package, not by the trigger
        // or action that uses it.
        val event = ctx.ef.createSignalEventInstance().apply { this.signal = signal; owner = ctx.signalsPkg }
        return ctx.ef.createTriggerInstance().apply { this.event = event }
    }

    /** Reuse of an existing activity, only for names explicitly listed in `reuseFunctions`. */
    private fun existingFunction(ctx: Ctx, name: String): Activity? {
        // Names not listed return null, so callers fall through to creating a leaf function.
        if (name !in ctx.reuseFunctionNames) return null
        // A listed name with no qualifying activity throws instead of falling back to a leaf.
        // Qualifying means same name, outside the built root and inside the reuse scope.
        val reused = byName(ctx, name, Activity::class.java).filterIsInstance<Activity>()
            .firstOrNull { it.name == name && !isInside(it, ctx.root) && ctx.inReuseScope(it) }
            ?: throw IllegalArgumentException("reuseFunctions: no existing activity '$name' in the reuse scope")
        // The rule excludes any reused activity that contains a send action, including one reached
        // through nested call actions.
        if (existingFunctionSends(reused, mutableSetOf())) {
            throw IllegalArgumentException("reuseFunctions: '$name' sends signals (directly or through a call), write a new function instead")
        }
        // Caching the reused activity under its name means later calls skip both the search and
        // the send check.
        ctx.functions[name] = reused
        ctx.reusedFunctions += name
        return reused
    }

    /** True when the activity sends a signal, directly or through the activities it calls. */
    private fun existingFunctionSends(behavior: Activity, seen: MutableSet<Activity>): Boolean {
        // `seen` breaks call cycles: if A calls B and B calls A, the second visit of A returns
        // false instead of recursing forever.
        if (!seen.add(behavior)) return false
        // Walks owned elements depth-first, follows call actions into their Activities, and stops
        // at nested Behaviors.
        fun visit(element: Element): Boolean = element.ownedElement.any { child ->
            child is SendSignalAction ||
                (((child as? CallBehaviorAction)?.behavior as? Activity)?.let { existingFunctionSends(it, seen) } ?: false) ||
                // Nested behaviors are not searched.
                (child !is Behavior && visit(child))
        }
        return visit(behavior)
    }

    /** Refines the activity to `target`: an element reference, or a same-named activity outside the built package. */
    private fun traceTo(ctx: Ctx, activity: Activity, target: Any?) {
        // With tracing off, no Refine is made and `ctx.refined` gets no entry for this activity.
        if (!ctx.traceFunctions) return
        // A map or Element target is resolved by id. A String target is searched by name among
        // activities outside the root and in the reuse scope, excluding the activity itself.
        val refined: NamedElement? = when (target) {
            is Map<*, *>, is Element -> element(target, ctx.project) as? NamedElement
            is String -> {
                // Prefer a candidate already targeted by a Trace/Refine/Allocate link, else one
                // that is not itself the source of such a link.
                val candidates = byName(ctx, target, Activity::class.java)
                    .filterIsInstance<Activity>()
                    .filter { it.name == target && it != activity && !isInside(it, ctx.root) && ctx.inReuseScope(it) }
                // Example: if candidate X1 is the target of a Refine and X2 is not, X1 wins. If no
                // candidate is a target, the first one that is not the source of a
                // Trace/Refine/Allocate link is used; if all are sources, the result is null.
                candidates.firstOrNull { c ->
                    c.get_directedRelationshipOfTarget().any { rel ->
                        StereotypesHelper.getStereotypes(rel).any { it.name in LINK_STEREOTYPES }
                    }
                } ?: candidates.firstOrNull { c ->
                    c.get_directedRelationshipOfSource().none { rel ->
                        StereotypesHelper.getStereotypes(rel).any { it.name in LINK_STEREOTYPES }
                    }
                }
            }
            else -> null
        }
        // No match means no link and no warning.
        if (refined == null) return
        // The built activity is the client and the refined element the supplier; the link is owned
        // by the Functions package.
        val abstraction = ctx.ef.createAbstractionInstance().apply {
            owner = ctx.functionsPkg
            client.add(activity)
            supplier.add(refined)
        }
        val stereotype = SysMLProfile.getInstance(activity).refine
        if (stereotype != null) StereotypesHelper.addStereotype(abstraction, stereotype)
        else ctx.warnings += "SysML Refine stereotype not found: '${activity.name}' linked by a plain Abstraction"
        // `allocateFunctions` reads this map to find which elements to allocate to each block.
        ctx.refined[activity] = refined
        ctx.traces += "${activity.name} refines ${refined.qualifiedName}"
    }

    /**
     * Relationship stereotypes that count as existing links when `traceTo` picks a candidate by
     * name.
     */
    private val LINK_STEREOTYPES = setOf("Trace", "Refine", "Allocate")

    /**
     * Allocates to each block the elements refined by the activities its state machine runs
     * (do/entry/exit and transition effects, followed through call actions).
     */
    private fun allocateFunctions(ctx: Ctx, blockSpecs: List<Map<*, *>>) {
        // A missing Allocate stereotype leaves each link a plain Abstraction and adds one warning
        // per link.
        val allocate = SysMLProfile.getInstance(ctx.root).allocate
        // `lazy` creates the Allocations package only when the first link is made, so a build with
        // no allocations has none.
        val pkg by lazy { ctx.factory.createPackage("Allocations", ctx.root) }
        for (b in blockSpecs) {
            val block = ctx.blocks.getValue(str(b, "name")!!)
            // Only blocks given a state machine by `createStateMachine` have an Activity-typed
            // classifier behavior to walk.
            val stm = block.classifierBehavior as? StateMachine ?: continue
            val behaviors = linkedSetOf<Activity>()
            // The linked set stops revisits and keeps discovery order. For example, a do wrapper W
            // that calls F, which calls G, yields {W, F, G}.
            fun reach(activity: Activity?) {
                if (activity == null || !behaviors.add(activity)) return
                activity.node.filterIsInstance<CallBehaviorAction>().forEach { reach(it.behavior as? Activity) }
            }
            fun visit(regions: Collection<Region>) {
                for (region in regions) {
                    for (state in region.subvertex.filterIsInstance<State>()) {
                        // Wrappers have no entry in `ctx.refined`, so only the functions they call
                        // lead to allocations.
                        listOf(state.doActivity, state.entry, state.exit).forEach { reach(it as? Activity) }
                        visit(state.region)
                    }
                    for (t in region.transition) reach(t.effect as? Activity)
                }
            }
            visit(stm.region)
            // `distinct` means two activities refining the same element give one allocation per
            // block.
            val functionals = behaviors.mapNotNull { ctx.refined[it] }.distinct()
            for (functional in functionals) {
                val link = ctx.ef.createAbstractionInstance().apply {
                    owner = pkg
                    client.add(functional)
                    supplier.add(block)
                }
                if (allocate != null) StereotypesHelper.addStereotype(link, allocate)
                else ctx.warnings += "SysML Allocate stereotype not found: plain Abstraction for '${functional.name}'"
                ctx.allocations += "${functional.name} -> ${block.name}"
            }
        }
    }

    // ---- phases (mission Use Cases) ----

    /**
     * Mission phases as Use Cases stereotyped «Phase» in a 'Phases' package, optionally with a
     * block as subject; `doc` and `scenario` go to the Use Case's comment.
     */
    private fun createPhases(ctx: Ctx, phases: List<Map<*, *>>, subjectName: String?) {
        // With no phases, neither the Phases package nor the stereotype is created.
        if (phases.isEmpty()) return
        val pkg = ctx.factory.createPackage("Phases", ctx.root)
        val stereotype = phaseStereotype(ctx)
        // The subject can be a block or a context, since both live in `ctx.blocks`. An unknown
        // name only warns, and the phases get no subject.
        val subject = subjectName?.let { ctx.blocks[it] }
        if (subjectName != null && subject == null) {
            ctx.warnings += "phaseSubject '$subjectName' is not a block of the spec"
        }
        for (p in phases) {
            val name = str(p, "name") ?: throw IllegalArgumentException("phase without name")
            val useCase = ctx.ef.createUseCaseInstance().apply {
                this.name = name
                owner = pkg
                if (stereotype != null) StereotypesHelper.addStereotype(this, stereotype)
                if (subject != null) this.subject.add(subject)
            }
            val scenario = str(p, "scenario")
            val doc = str(p, "doc")
            // `doc` and `scenario` are joined with a newline, each optional. When both are absent,
            // no comment is set.
            val text = listOfNotNull(doc, scenario?.let { "Scénario : $it" }).joinToString("\n")
            if (text.isNotBlank()) ModelHelper.setComment(useCase, text)
            ctx.phases += name
        }
    }

    /**
     * An existing stereotype found by name wins. Otherwise a "Mission Phases" profile is created
     * under the root with a stereotype extending UseCase, and any failure becomes a warning with a
     * null result.
     */
    private fun phaseStereotype(ctx: Ctx): Stereotype? {
        LogicalTransitionService.findStereotypeByName(PHASE_STEREOTYPE)?.let { return it }
        return runCatching {
            val profile = ctx.ef.createProfileInstance().apply {
                name = "Mission Phases"
                owner = ctx.root
            }
            val useCaseClass = StereotypesHelper.getMetaClassByName(ctx.project, "UseCase")
                ?: error("UseCase metaclass not found")
            StereotypesHelper.createStereotype(profile, PHASE_STEREOTYPE, listOf(useCaseClass))
        }.onFailure { ctx.warnings += "stereotype '$PHASE_STEREOTYPE' not available, phases left unstereotyped: ${it.message}" }
            .getOrNull()
    }

    // ---- blocks ----

    private fun createBlock(ctx: Ctx, spec: Map<*, *>, owner: Package) {
        // Blocks and contexts share one name map, so a context named like a block is rejected as a
        // duplicate.
        val name = str(spec, "name") ?: throw IllegalArgumentException("block without name")
        if (name in ctx.blocks) throw IllegalArgumentException("block '$name' declared twice")
        val block = ctx.factory.createBlock(owner).apply { this.name = name }
        // Unknown stereotype names only add a warning; the block is still created.
        for (stereotypeName in strings(spec, "stereotypes")) {
            LogicalTransitionService.findStereotypeByName(stereotypeName)?.let { StereotypesHelper.addStereotype(block, it) }
                ?: ctx.warnings.add("stereotype '$stereotypeName' not found (block '$name')")
        }
        str(spec, "doc")?.let { ModelHelper.setComment(block, it) }
        // `image` is read for any entry built here; the spec text lists it only on contexts.
        str(spec, "image")?.let { applyImage(ctx, block, it) }
        ctx.blocks[name] = block
    }

    /** Sets the image file at `path` as the block's custom image. */
    private fun applyImage(ctx: Ctx, block: Class, path: String) {
        val file = File(path)
        // A path that is not an existing file adds a warning and leaves the block without an
        // image.
        if (!file.isFile) {
            ctx.warnings += "image '$path' not found (block '${block.name}')"
            return
        }
        val image = ModelHelperInternal.createImage(ctx.project.elementsFactory, listOf(file))
        ElementImageHelper.setCustomImageInformation(block, image)
    }

    /** Model name of a spec port: `P_<block>_<port>`. */
    private fun portModelName(blockName: String?, specName: String) = "P_${blockName}_$specName"

    // ---- ports ----

    private fun createPorts(ctx: Ctx, spec: Map<*, *>) {
        // Each spec port becomes a proxy port named by `portModelName`, e.g. block "Pump" with
        // port "in" gives "P_Pump_in", typed by its own interface block "IF_Pump_in" in the
        // Interfaces package.
        val block = ctx.blocks.getValue(str(spec, "name")!!)
        for (portSpec in maps(spec, "ports")) {
            val portName = str(portSpec, "name") ?: throw IllegalArgumentException("port without name on '${block.name}'")
            val port = ctx.factory.createProxyPort(block).apply {
                name = portModelName(block.name, portName)
            }
            val interfaceBlock = ctx.factory.createInterfaceBlock(ctx.interfacesPkg).apply {
                name = "IF_${block.name}_$portName"
            }
            port.type = interfaceBlock
            // `in` signals become IN flow properties and `out` signals OUT flow properties on that
            // interface block.
            createPortsFlows(portSpec, ctx, interfaceBlock, "in", SysMLProfile.FlowDirectionKindEnum.IN)
            createPortsFlows(portSpec, ctx, interfaceBlock, "out", SysMLProfile.FlowDirectionKindEnum.OUT)
        }
    }

    // ---- contexts (parts and connectors) ----

    private fun createStructure(ctx: Ctx, spec: Map<*, *>) {
        // Part types must be blocks or contexts of this spec; external types are rejected.
        val context = ctx.blocks.getValue(str(spec, "name")!!)
        val parts = mutableMapOf<String, Property>()
        for (partSpec in maps(spec, "parts")) {
            val partName = str(partSpec, "name")!!
            val type = str(partSpec, "type")?.let { ctx.blocks[it] }
                ?: throw IllegalArgumentException("context '${context.name}': unknown part type '${str(partSpec, "type")}'")
            val part = ctx.factory.createPartProperty(context, type).also { property ->
                // Only parts typed by a context get the spec name; connector ends look parts
                // up by the spec name.
                if (type.owner == ctx.contextsPkg) property.name = partName
                // Parts are composite, so the context owns instances of its part types.
                property.aggregation = AggregationKindEnum.COMPOSITE
            }
            // Parts are keyed by spec name even when the model property stays unnamed, so
            // connector ends always resolve.
            parts[partName] = part
        }
        for (raw in (spec["connectors"] as? List<*>) ?: emptyList<Any>()) {
            // Every element of a connector entry is turned into a string and resolved as one end,
            // in spec order.
            val ends = (raw as? List<*>)?.map { it.toString() } ?: throw IllegalArgumentException("connector must be [\"a.port\", \"b.port\"], got $raw")
            // The ends are attached through `set_connectorOfEnd` and then the end list is reset to
            // exactly these ends in spec order.
            val connector = ctx.factory.createConnector(context)
            val created = ends.map { end ->
                val (part, port) = resolveEnd(context, parts, end)
                ctx.ef.createConnectorEndInstance().apply {
                    role = port
                    if (part != null) partWithPort = part
                    set_connectorOfEnd(connector)
                }
            }
            connector.end.clear()
            connector.end.addAll(created)
        }
    }

    /** "part.port" for part-to-part connectors, bare "port" for a context's own boundary. */
    private fun resolveEnd(context: Class, parts: Map<String, Property>, end: String): Pair<Property?, Port> {
        // "pump.in" resolves part "pump", typed by Pump, to port "P_Pump_in". A bare "ext"
        // resolves to the context's own port "P_<context>_ext".
        val dot = end.indexOf('.')
        if (dot < 0) {
            val boundary = context.ownedAttribute.filterIsInstance<Port>()
                .firstOrNull { it.name == portModelName(context.name, end) }
                ?: throw IllegalArgumentException("'${context.name}': boundary port '$end' not found")
            return null to boundary
        }
        val partName = end.substring(0, dot)
        val part = parts[partName] ?: throw IllegalArgumentException("'${context.name}': part '$partName' not found")
        // Part types come from `ctx.blocks`, which holds only Classes, so this cast follows from
        // `createStructure`.
        val type = part.type as Class
        val portName = end.substring(dot + 1)
        val port = type.ownedAttribute.filterIsInstance<Port>()
            .firstOrNull { it.name == portModelName(type.name, portName) }
            ?: throw IllegalArgumentException("'${type.name}': port '$portName' not found")
        return part to port
    }

    // ---- behaviors (state machines) ----

    private fun createStateMachine(ctx: Ctx, block: Class, spec: Map<*, *>) {
        // The machine takes the block's name, is owned by the block and becomes its classifier
        // behavior, which `allocateFunctions` relies on. The `states` map is shared across all
        // regions and nesting levels, so state names must be unique in the whole machine.
        val machine = ctx.ef.createStateMachineInstance().apply {
            name = block.name
            owner = block
            block.classifierBehavior = this
        }
        val states = mutableMapOf<String, State>()
        val stateShapes = mutableListOf<Vertex>()
        val pendingTransitions = mutableListOf<Pair<Region, Map<*, *>>>()
        // The first region is reused if the new machine already has one; otherwise one is created.
        val region = machine.region.firstOrNull() ?: ctx.ef.createRegionInstance().also { machine.region.add(it) }
        // Top-level regions: an orthogonal (concurrent) machine declares several regions
        // sharing the top level; without `regions` the spec fills the single region.
        val topSpecs = maps(spec, "regions")
        if (topSpecs.isEmpty()) {
            fillRegion(ctx, block, region, spec,
                states, stateShapes, pendingTransitions)
        } else topSpecs.forEachIndexed { i, regionSpec ->
            val r = if (i == 0) region
                else ctx.ef.createRegionInstance().also { machine.region.add(it) }
            // Regions are named only when there are several, defaulting to "region 1", "region 2"
            // and so on.
            if (topSpecs.size > 1) r.name = str(regionSpec, "name") ?: "region ${i + 1}"
            fillRegion(ctx, block, r, regionSpec, states, stateShapes, pendingTransitions)
        }
        // Transitions are created only after every region is filled, so a transition can target a
        // state declared later or in another region. Each transition goes in the region where it
        // was listed.
        val transitionsToConnect = pendingTransitions.map { (region, tSpec) ->
            createTransition(ctx, block, region, tSpec, states)
        }
        // STM diagram presented after the build, with its vertices and transitions.
        val diagram = ModelElementsManager.getInstance()
            .createDiagram("SysML State Machine Diagram", machine)
        // The diagram is created in the build session but presented only after it, together with
        // its recorded vertices and transitions.
        diagram.name = machine.name
        ctx.stmDiagrams.add(Triple(diagram, stateShapes, transitionsToConnect))
    }

    /** Initial pseudostate + states + transitions of one region; nested regions recurse. */
    private fun fillRegion(ctx: Ctx, block: Class, region: Region, spec: Map<*, *>,
                           states: MutableMap<String, State>, stateShapes: MutableList<Vertex>,
                           pendingTransitions: MutableList<Pair<Region, Map<*, *>>>) {
        // States are created first so the initial target exists. The initial transition is queued
        // as a spec using the internal `fromVertex` key, which only `createTransition` reads.
        for (stateSpec in maps(spec, "states")) {
            createState(ctx, block, region, stateSpec, states, stateShapes, pendingTransitions)
        }
        str(spec, "initial")?.let { initialName ->
            val initial = SysMLFactory.getInstance().createInitialPseudostate(region)
            // The initial pseudostate and its target are added to `stateShapes` again here; the
            // target was already added in `createState`.
            stateShapes.add(initial)
            val target = states[initialName]
                ?: throw IllegalArgumentException("'${block.name}': initial state '$initialName' not found")
            stateShapes.add(target)
            pendingTransitions.add(region to mapOf("fromVertex" to initial, "to" to initialName))
        }
        for (tSpec in maps(spec, "transitions")) pendingTransitions.add(region to tSpec)
    }

    /**
     * Adds the state to the region before filling its sub-regions, so nested states always sit
     * under an owned parent.
     */
    private fun createState(ctx: Ctx, block: Class, region: Region, spec: Map<*, *>,
                            states: MutableMap<String, State>, stateShapes: MutableList<Vertex>,
                            pendingTransitions: MutableList<Pair<Region, Map<*, *>>>) {
        val name = str(spec, "name") ?: throw IllegalArgumentException("'${block.name}': state without name")
        if (name in states) throw IllegalArgumentException("'${block.name}': state '$name' declared twice")
        val state = ctx.ef.createStateInstance().apply { this.name = name }
        region.subvertex.add(state)
        states[name] = state
        stateShapes.add(state)
        // Optional stereotype applied to every state.
        ctx.stateStereotype?.let { st ->
            LogicalTransitionService.findStereotypeByName(st)?.let { StereotypesHelper.addStereotype(state, it) }
        }
        str(spec, "doc")?.let { ModelHelper.setComment(state, it) }
        // `cloneDo` wins over `do`: the referenced activity is cloned with its callees.
        val cloned: Activity? = spec["cloneDo"]?.let { ref ->
            val origin = element(ref, ctx.project) as? Activity
                ?: throw IllegalArgumentException("state '${state.name}': cloneDo must be {elementId} of an Activity")
            // Clones and their traces are recorded in `ctx.refined`, so a cloned do-activity takes
            // part in allocation through its calls.
            clonedBehavior(ctx, origin, state)
        }
        if (cloned != null) state.doActivity = cloned
        else str(spec, "do")?.let { state.doActivity = wrapper(ctx, it) }
        str(spec, "entry")?.let { state.entry = wrapper(ctx, it) }
        str(spec, "exit")?.let { state.exit = wrapper(ctx, it) }
        // Sub-regions of a composite (or orthogonal) state, from `regions`, or a single
        // inline region through `states`/`transitions` directly.
        val subSpecs: List<Map<*, *>> = maps(spec, "regions").ifEmpty {
            // Example: {name:"Run", states:[…], initial:"A"} is reused as its own single region
            // spec, so `initial` and `transitions` are read from the state entry.
            if (spec["states"] != null) listOf(spec) else emptyList()
        }
        subSpecs.forEachIndexed { i, subSpec ->
            val sub = state.region.elementAtOrNull(i) ?: ctx.ef.createRegionInstance().also { state.region.add(it) }
            // As with top-level regions, names are set only when there are several sub-regions.
            if (subSpecs.size > 1) sub.name = str(subSpec, "name") ?: "region ${i + 1}"
            fillRegion(ctx, block, sub, subSpec, states, stateShapes, pendingTransitions)
        }
    }

    /** Transition of the block's machine, with its triggers, effect and delegation. */
    private fun createTransition(ctx: Ctx, block: Class, region: Region, spec: Map<*, *>,
                                 states: Map<String, State>): Transition {
        // `fromVertex` is set only for initial transitions; other sources are looked up by name
        // anywhere in the machine.
        val source = (spec["fromVertex"] as? Vertex)
            ?: str(spec, "from")?.let { states[it] }
            ?: throw IllegalArgumentException("'${block.name}': transition source '${str(spec, "from")}' not found")
        val target = str(spec, "to")?.let { states[it] }
            ?: throw IllegalArgumentException("'${block.name}': transition target '${str(spec, "to")}' not found")
        val transition = SysMLFactory.getInstance().createTransition(region, source, target)
        // One trigger per listed signal.
        for (signalName in triggers(spec)) {
            // `triggers` gives on:["A","B"] -> ["A","B"], on:"A" -> ["A"] and no `on` -> none,
            // which leaves a completion transition without triggers.
            val trigger = signalTrigger(ctx, signal(ctx, signalName))
            // `via` = the port of the block the signal must arrive by.
            str(spec, "via")?.let { portName ->
                val port = block.ownedAttribute.filterIsInstance<Port>()
                    .firstOrNull { it.name == portModelName(block.name, portName) }
                    ?: throw IllegalArgumentException("'${block.name}': via port '$portName' not found")
                // The `via` port is added to every trigger of this transition.
                trigger.port.add(port)
            }
            transition.trigger += trigger
        }
        // Optional effect: a function run by the transition.
        str(spec, "effect")?.let { transition.effect = wrapper(ctx, it) }
        // `delegate`: the trigger is forwarded through this port; the generated effect gets a diagram.
        str(spec, "delegate")?.let { delegateName ->
            val port = block.ownedAttribute.filterIsInstance<Port>()
                .firstOrNull { it.name == portModelName(block.name, delegateName) }
                ?: throw IllegalArgumentException("'${block.name}': delegate port '$delegateName' not found")
            // The effect of the object returned by `DelegateToExternalService.delegate` gets an
            // activity diagram. A null result, or a null effect, throws.
            val effect = DelegateToExternalService.delegate(transition, port)?.effect
                ?: throw IllegalArgumentException("'${block.name}': transition delegated to '$delegateName' has no signal trigger")
            ctx.activityDiagrams.add(effect)
        }
        return transition
    }

    /** One trigger per listed signal (`on` string or array). */
    private fun triggers(spec: Map<*, *>): List<String> =
        (spec["on"] as? List<*>)?.map { it.toString() } ?: listOfNotNull(str(spec, "on"))

    /**
     * Clones the activity and the activities it calls into the Functions package; each clone
     * refines its original and the diagrams of the clones are laid out later.
     */
    private fun clonedBehavior(ctx: Ctx, original: Activity, state: State): Activity {
        // The closure maps originals to clones; `getValue` below requires the original itself to
        // be a key.
        val closure = LogicalTransitionService.cloneActivityClosure(original, ctx.functionsPkg)
        // Diagrams already owned by the clones are queued for layout only, not re-created.
        for (d in closure.values.flatMap { it.ownedElement.filterIsInstance<Diagram>() }) ctx.clonedDiagrams.add(d)
        for ((orig, clone) in closure) {
            ctx.refined[clone] = orig
            // Clone traces go to the summary and `ctx.refined`; no Refine link is created here.
            ctx.traces += "${clone.name} refines ${orig.qualifiedName}"
        }
        return closure.getValue(original)
    }

    /**
     * Wraps a function into a new Activity `initial -> call -> final`, used as a state's
     * do/entry/exit or a transition's effect.
     */
    private fun wrapper(ctx: Ctx, functionName: String): Activity {
        // The called function is resolved like a `call` step. The wrapper is not stored in
        // `ctx.functions` and gets its owner from the state or transition it is assigned to.
        val called = ctx.functions[functionName] ?: existingFunction(ctx, functionName) ?: leafFunction(ctx, functionName)
        val wrapper = ctx.ef.createActivityInstance().apply { this.name = functionName }
        val initial = ctx.ef.createInitialNodeInstance()
        val call = ctx.ef.createCallBehaviorActionInstance().apply { behavior = called; this.name = functionName }
        val final = ctx.ef.createActivityFinalNodeInstance()
        // Nodes and flows are wired into the wrapper explicitly, giving the three-node chain
        // initial -> call -> final.
        listOf<ActivityNode>(initial, call, final).forEach { it.activity = wrapper }
        listOf<Pair<ActivityNode, ActivityNode>>(initial to call, call to final).forEach { (src, tgt) ->
            ctx.ef.createControlFlowInstance().apply { activity = wrapper; source = src; target = tgt }
        }
        ctx.activityDiagrams.add(wrapper)
        return wrapper
    }

    // ---- util ----

    private fun byName(ctx: Ctx, name: String, type: java.lang.Class<out Element>) =
        Finder.byNameAllRecursively().find(ctx.project.primaryModel, arrayOf(type), name)

    /**
     * An unknown id or an unsupported value type gives null; callers then throw or skip.
     */
    private fun element(value: Any?, project: Project): Element? = when (value) {
        is Element -> value
        is Map<*, *> -> (value["elementId"] as? String)?.let { project.getElementByID(it) as? Element }
        is String -> project.getElementByID(value) as? Element
        else -> null
    }

    private fun isInside(element: Element, root: Element): Boolean = isInsideOf(element, root)

    /**
     * The root itself counts as inside. The loop ends at an element with no owner.
     */
    private fun isInsideOf(element: Element, root: Element): Boolean {
        var current: Element? = element
        while (current != null) {
            if (current == root) return true
            current = current.owner
        }
        return false
    }

    /**
     * Non-string values go through `toString`, so 3 becomes "3", and blank strings become null,
     * e.g. "  " -> null.
     */
    private fun str(map: Map<*, *>, key: String) = (map[key]?.toString())?.takeIf { it.isNotBlank() }

    /**
     * A missing or non-list value gives an empty list.
     */
    private fun strings(map: Map<*, *>, key: String) =
        ((map[key] as? List<*>) ?: emptyList<Any?>()).map { it.toString() }

    /**
     * Entries that are not maps are dropped silently.
     */
    private fun maps(map: Map<*, *>, key: String) =
        ((map[key] as? List<*>) ?: emptyList<Any?>()).filterIsInstance<Map<*, *>>()

    private fun info(element: Element) = linkedMapOf(
        "id" to element.id,
        "name" to (element as? NamedElement)?.name,
        "type" to element.humanType
    )

    /**
     * Each listed signal becomes a flow property whose name is normalised. For example, "Start
     * Cmd!" lowercases to "start cmd!", the regex gives "start_cmd_", and trimming gives
     * "start_cmd". Any non-ASCII letter is also replaced.
     */
    private fun createPortsFlows(
        portSpec: Map<*, *>,
        ctx: Ctx,
        interfaceBlock: Class,
        key: String,
        direction: SysMLProfile.FlowDirectionKindEnum
    ) {
        for (signalName in strings(portSpec, key)) {
            val flow = ctx.factory.createFlowProperty(interfaceBlock).also { flowProperty ->
                flowProperty.name = signalName.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "_").trim('_')
                // `signal` applies the same reuse rules, so ports and actions share one Signal per
                // name.
                flowProperty.type = signal(ctx, signalName)
            }
            com.samares_engineering.omf.omf_core_framework.utils.profile.Profile._getSysml().flowProperty()
                .setDirection(flow, direction)
        }
    }

    /**
     * Control flow from `from` to `to` inside the given activity; every edge of a built function
     * body goes through this helper.
     */
    private fun createFunctionFlow(ctx: Ctx, activity: Activity, from: ActivityNode, to: ActivityNode): ControlFlow =
        ctx.ef.createControlFlowInstance().apply { this.activity = activity; source = from; target = to }

    /**
     * Folds steps into a chain and returns the last node. For example, [call A, send B] wires
     * initial -> A -> "send B" and returns the send node; empty steps return `start`.
     */
    private fun createFunctionChain(ctx: Ctx, activity: Activity, name: String, block: Class?, start: ActivityNode, steps: List<Map<*, *>>): ActivityNode =
        steps.fold(start) { previous, step ->
            stepNode(ctx, activity, name, step, block).also { createFunctionFlow(ctx, activity, previous, it) }
        }

    /** Per-build state. */
    internal class Ctx(val project: Project, val root: Package, val owner: Package, val reuseSignals: Boolean) {
        /**
         * Set at the start of the build session, before any pass that creates elements.
         */
        lateinit var signalsPkg: Package
        lateinit var interfacesPkg: Package
        lateinit var functionsPkg: Package
        lateinit var componentsPkg: Package
        lateinit var contextsPkg: Package
        /**
         * `ef` is the lower-level element factory behind `factory`, used for nodes, triggers,
         * events and links.
         */
        val factory: SysMLFactory = SysMLFactory.getInstance()
        val ef: ElementsFactory = factory.magicDrawFactory
        /**
         * Memo for `signal`: one Signal per spec name for the whole build.
         */
        val signals = mutableMapOf<String, Signal>()
        val reusedSignals = mutableListOf<String>()
        val createdSignals = mutableListOf<String>()
        /**
         * Holds declared, leaf and reused activities by name; wrappers and clones are not stored
         * here.
         */
        val functions = mutableMapOf<String, Activity>()
        val blocks = mutableMapOf<String, Class>()
        val traces = mutableListOf<String>()
        /** Built activity -> element it refines. */
        val refined = mutableMapOf<Activity, NamedElement>()
        /**
         * Entries of the form "function -> block", one per allocation link.
         */
        val allocations = mutableListOf<String>()
        val reusedFunctions = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        val phases = mutableListOf<String>()  // mission Use Cases stereotyped Phase
        /** STM diagram per block with a state machine, with its vertices and transitions to present. */
        val stmDiagrams = mutableListOf<Triple<Diagram, List<Vertex>, List<Transition>>>()
        /** Region each vertex must stay in; presentation or layout may move vertices out. */
        val expectedContainer = mutableMapOf<Vertex, Region>()
        /** Internal Block Diagrams created for the contexts. */
        val ibds = mutableListOf<Diagram>()
        /** Activities that get a SysML activity diagram. */
        val activityDiagrams = mutableListOf<Activity>()
        /**
         * Stereotype name applied to every created state when found.
         */
        var stateStereotype: String? = null
        /** Elements under these roots may be reused by name; empty = anywhere outside the owner package. */
        var reuseScopes: List<Element> = emptyList()
        /** Names of pre-existing activities callable as leaf functions. */
        var reuseFunctionNames: Set<String> = emptySet()
        /** When false, no Refine or Allocate links are created. */
        var traceFunctions: Boolean = true
        /** Diagrams owned by the activities cloned through `cloneDo`. */
        val clonedDiagrams = mutableListOf<Diagram>()
        /** True when the element lies under a reuse scope, or outside the owner when no scope is given. */
        fun inReuseScope(element: Element): Boolean =
            if (reuseScopes.isEmpty()) !LogicalArchitectureBuilder.isInside(element, owner)
            else reuseScopes.any { LogicalArchitectureBuilder.isInside(element, it) }
    }
}
