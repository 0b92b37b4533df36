/*
 * Exposes logical-layer model operations to an MCP client by name: call routes a trimmed,
 * lowercased operation name to an architecture builder, a delegation service, a state-allocation
 * service, a diagram-note helper or an activity splitter. Arguments arrive as an untyped array
 * whose items are checked and cast by position before any model change. Model changes run inside a
 * SessionManager session, most also inside McpListenerPause, and diagram presentation runs in its
 * own later session followed by a layout outside it. Results come back as insertion-ordered maps
 * whose elements are summarised by info as id, name and type.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryProvider
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpListenerPause
import com.samares_engineering.omf.omf_core_framework.feature.mcp.Sysml2Runtime
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils
import com.samares_engineering.omf.omf_core_framework.utils.utils.diagrams.DiagramPresenter

object LogicalTransitionMcpProvider : McpCategoryProvider {

    override val category = "logical"

    /**
     * Text handed to the client that documents the argument shapes call and its helpers check, so
     * a change to accepted arguments or behaviour needs a matching change here.
     */
    override val description =
        "Write operations on the logical layer. " +
        "allocateStates(states, target): states = {elementId} of a State or a list, target = {elementId} of a Block / Logical Component. " +
        "Logical Transition without dialog: each state (with its sub-states) is cloned into the target's state machine (created if missing), its functions are deep-cloned in 'Logical Functions' with a refine to the original and allocated to the target block, each cloned state gets a refine to its functional state, signal-triggered transitions leaving the state are recreated towards the clone of the neighbour found through that refine link (never by name), else towards an 'off-TO RENAME' placeholder (created only if needed, rewired when the neighbour is transitioned later). The source is never modified. A state already refined by a state of the target is skipped. Then the target STM diagram is presented and laid out. Undo: undo/undo. " +
        "delegateToExternal(transitions): {elementId} of a signal-triggered Transition or a list, same as the 'Delegate to external systems' action. " +
        "buildArchitecture(spec): builds a whole logical architecture (signals, functions traced to the mission, blocks, ports/InterfaceBlocks, state machines, parts, connectors, IBD/STM diagrams) in a new package; describeSpec() gives the format. " +
        "On a SysML v2 project the same spec becomes SysML v2 text the SysML v2 simulation runs (parts inline, composite states flattened as 'Parent / Child', regions as exhibit states, a cloneDo needs \"outcomes\": {trigger: signal sent to its block})."

    /**
     * Names offered to the client; call matches them after trim and lowercase, so "
     * AllocateStates" and "allocatestates" reach the same branch.
     */
    override fun list() = listOf("allocateStates", "delegateToExternal", "buildArchitecture", "describeSpec", "annotate", "splitReaction")

    override fun call(name: String, args: Array<Any?>): Any? = when (name.trim().lowercase()) {
        "describespec" -> LogicalArchitectureBuilder.describeSpec()
        "buildarchitecture" -> {
            // Only the first argument is read; a missing or non-map value throws, with the spec
            // format in the message.
            val spec = args.firstOrNull() as? Map<*, *>
                ?: throw IllegalArgumentException("buildArchitecture requires the spec object: ${LogicalArchitectureBuilder.describeSpec()}")
            val project = OMFUtils.getProject() ?: throw IllegalStateException("No project is open")
            // A SysML v2 project takes the SysML v2 builder; a v1 project runs the
            // MagicDraw builder with the MCP listeners paused.
            if (Sysml2Runtime.isSysml2Project(project)) {
                Sysml2ArchitectureBuilder.build(spec, project)
            } else {
                McpListenerPause.run { LogicalArchitectureBuilder.build(spec, project) }
            }
        }
        // Model mutations run with the MCP listeners paused.
        "delegatetoexternal" -> McpListenerPause.run { delegateToExternal(args) }
        "allocatestates" -> McpListenerPause.run { allocateStates(args) }
        "annotate" -> DiagramNotes.annotate(args.firstOrNull() as? Map<*, *>
            ?: throw IllegalArgumentException("annotate requires an options object"))

        // Mutation runs in an explicit session; the activity's diagrams are then
        // re-presented and laid out.
        "splitreaction" -> splitReaction(args)

        else -> throw IllegalArgumentException("Unknown logical operation: $name (available: allocateStates)")
    }

    /**
     * Positional contract: 0 is the Activity, 1 the Signal being replaced, 2 a List of replacement
     * Signals; a single Signal in slot 2 fails because only List is accepted.
     */
    @Suppress("UNCHECKED_CAST")
    private fun splitReaction(args: Array<Any?>): Map<String, Any?> {
        val project = OMFUtils.getProject() ?: throw IllegalStateException("No project is open")
        val activity = args.getOrNull(0) as? Activity
            ?: throw IllegalArgumentException("splitReaction requires {elementId} of an Activity first")
        val old = args.getOrNull(1) as? Signal
            ?: throw IllegalArgumentException("splitReaction requires {elementId} of the Signal to replace second")
        // Any entry that is not a Signal, null included, throws with that entry in the message
        // before anything is changed.
        val newSignals = (args.getOrNull(2) as? List<*>)
            ?.map { it as? Signal ?: throw IllegalArgumentException("Not a Signal: $it") }
            ?: throw IllegalArgumentException("splitReaction requires a list of {elementId} Signals third")

        // The split runs as one session, and its return value is passed through unchanged as
        // "created".
        val created = SessionManager.getInstance().callInsideSession(project, "MCP:logical:splitReaction") {
            ActivityReactionSplitter.split(activity, old, newSignals)
        }
        // Present each of the activity's diagrams inside a session, then lay it out.
        val diagrams = activity.ownedElement.filterIsInstance<Diagram>()
        for (d in diagrams) {
            SessionManager.getInstance().callInsideSession(project, "MCP:logical:splitReactionPresent") {
                ArchitectureDiagramPresenter.presentActivity(d, activity)
            }
            // Layout runs after the presentation session has returned, once per diagram.
            DiagramPresenter.layout(d)
        }
        return linkedMapOf(
            "activity" to activity.info(),
            "created" to created,
            "diagrams" to diagrams.map { it.info() },
        )
    }

    /**
     * "Delegate to external systems" without the dialog. Resolves the transitions,
     * runs DelegateToExternalService.delegate per transition inside a session and
     * returns what was created.
     */
    @Suppress("UNCHECKED_CAST")
    fun delegateToExternal(args: Array<Any?>): List<Map<String, Any?>> {
        val project = OMFUtils.getProject() ?: throw IllegalStateException("No project is open")
        // A single Transition is wrapped into a list; an empty list opens a session that does
        // nothing and returns an empty list.
        val transitions = when (val a = args.getOrNull(0)) {
            is Transition -> listOf(a)
            is List<*> -> a.map { it as? Transition ?: throw IllegalArgumentException("Not a Transition: $it") }
            else -> throw IllegalArgumentException("delegateToExternal requires {elementId} of a Transition (or a list)")
        }
        val results = SessionManager.getInstance().callInsideSession(project, "MCP:logical:delegateToExternal") {
            // Transitions for which delegate returns null are dropped, leaving no entry in the
            // output.
            transitions.mapNotNull { DelegateToExternalService.delegate(it) }
        } as List<DelegateToExternalService.Result>

        return results.map { r ->
            linkedMapOf(
                "signal" to r.signal.info(),
                "port" to r.port.info(),
                "warnings" to r.warnings,
            )
        }
    }

    /**
     * Logical Transition without dialog. The first argument is a single State or a
     * list of States (sub-states of another selected state are dropped); the second
     * is the target Block. Each state is transitioned to the target inside a session,
     * then the target STM diagram is presented and laid out.
     */
    @Suppress("UNCHECKED_CAST")
    fun allocateStates(args: Array<Any?>): Map<String, Any?> {
        val project = OMFUtils.getProject() ?: throw IllegalStateException("No project is open")
        // After removing duplicates, any state owned at any depth by another selected state is
        // dropped, so its parent's clone carries it: selecting A, a sub-state B of A, and C leaves
        // A and C.
        val states = when (val a = args.getOrNull(0)) {
            is State -> listOf(a)
            is List<*> -> a.map { it as? State ?: throw IllegalArgumentException("Not a State: $it") }
            else -> throw IllegalArgumentException("allocateStates requires {elementId} of a State (or a list) as first argument")
        }.distinct().let { all ->
            all.filter { state -> all.none { it !== state && state.isAncestor(it) } }
        }
        // The target is checked only after the states parse, so a bad first argument is reported
        // first.
        val target = args.getOrNull(1) as? Class
            ?: throw IllegalArgumentException("allocateStates requires {elementId} of the target Block as second argument")
        // Rejected before any session opens, so a wrong target leaves the model untouched.
        if (!LogicalTransitionService.isSelectableTargetBlock(target)) {
            throw IllegalArgumentException("'${target.name}' is not a Block / Logical Component accepted by Logical Transition")
        }

        val skipped = mutableListOf<String>()
        // All states are transitioned in one session; a null result means the state was skipped
        // and its name (empty if unnamed) goes to skipped.
        val results = SessionManager.getInstance().callInsideSession(project, "MCP:logical:allocateStates") {
            states.mapNotNull { state ->
                val result = LogicalTransitionService.transitionToLogical(state, target)
                if (result == null) skipped += state.name.orEmpty()
                result
            }
        } as List<LogicalTransitionService.Result>

        // Present + layout the target STM diagram; diagram trouble is
        // reported as a warning, never a failure.
        val warnings = mutableListOf<String>()
        // Presentation uses the first result's diagram, with the vertices and transitions of every
        // result merged and deduplicated by id; when no state was transitioned this step is
        // skipped. An exception here becomes a warning, and the allocation session has already
        // completed, so its changes stay.
        results.firstOrNull()?.let { first ->
            try {
                SessionManager.getInstance().callInsideSession(project, "MCP:logical:present") {
                    LogicalTransitionStmDiagramDisplay.present(
                        first.diagram,
                        results.flatMap { it.clonedVertices }.distinctBy { it.id },
                        results.flatMap { it.clonedTransitions }.distinctBy { it.id },
                    )
                }
                DiagramPresenter.layout(first.diagram)
            } catch (e: Exception) {
                warnings += "STM diagram display/layout failed: ${e.message}"
            }
        }

        return linkedMapOf(
            "target" to target.info(),
            "allocated" to results.map { r ->
                linkedMapOf<String, Any?>(
                    "sourceState" to r.sourceState.info(),
                    "clonedState" to r.clonedState.info(),
                    "targetStateMachine" to r.targetStateMachine.info(),
                    "functions" to r.clonedFunctions.map { (source, clone) ->
                        "${source.name} -> ${clone.name} (${clone.id})"
                    },
                    "vertices" to r.clonedVertices.size,
                    "transitions" to r.clonedTransitions.size,
                    "diagram" to r.diagram.info(),
                    "diagramCreated" to r.diagramCreated,
                )
            },
            "skipped" to skipped.map { "state '$it' already exists in '${target.name}'" },
            "warnings" to warnings,
        )
    }

    /**
     * Walks the owner chain upward from this element's owner and returns true when other is met at
     * any depth; since the walk starts at the owner, an element is never its own ancestor.
     */
    private fun Element.isAncestor(other: Element): Boolean {
        var owner: Element? = owner
        while (owner != null) {
            // Identity comparison, so only the very same model object counts as an owner match.
            if (owner === other) return true
            owner = owner.owner
        }
        return false
    }

    /**
     * Summary map used throughout the results; name is null for elements that are not
     * NamedElements, and type comes from humanType.
     */
    private fun Element.info(): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "name" to (this as? NamedElement)?.name,
        "type" to humanType,
    )
}
