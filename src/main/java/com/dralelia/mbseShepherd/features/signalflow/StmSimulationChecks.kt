/*
 * Checks a block's state machines and activities for problems that affect simulation, and returns
 * them as a list of SignalFlowIssue tied to the given part. check is the only entry point: it
 * first looks at how the block is wired to its machines, then runs the per-machine checks and the
 * per-activity action checks. Those checks all append to one shared mutable list. Per-machine
 * checks flatten the machine into all its regions, nested ones included, and reuse that list for
 * initial-pseudostate rules, signal triggers and a fixed-point reachability search.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.SignalScan
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.actions.mdcompleteactions.AcceptEventAction
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Pseudostate
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.PseudostateKindEnum
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex

/**
 * Contrôles de simulation des state machines et des activités d'un bloc : câblage en
 * classifier behavior, structure des régions, triggers et actions sans signal.
 */
object StmSimulationChecks {

    /**
     * Checks run in a fixed order: block wiring first, then every machine, then every activity in
     * scan.functions. A block with no machines returns an empty list, so its activities are not
     * checked either.
     */
    fun check(part: Property, scan: SignalScan): List<SignalFlowIssue> {
        val issues = mutableListOf<SignalFlowIssue>()
        val block = scan.block

        // Sans state machine, rien à vérifier.
        if (scan.stateMachines.isEmpty()) return issues

        // Seul le classifier behavior du bloc est exécuté lors de la simulation du contexte.
        val classifierBehavior = block.classifierBehavior
        // This also holds when the block has no classifier behavior: the message then says "empty".
        // Only the first machine is named in the message.
        if (classifierBehavior !is StateMachine) {
            issues += SignalFlowIssue(
                Severity.WARNING, "STM_NOT_CLASSIFIER_BEHAVIOR",
                "Block '${block.name}' owns state machine '${scan.stateMachines.first().name}' " +
                    "but its Classifier Behavior is ${classifierBehavior?.name?.let { "'$it'" } ?: "empty"}: " +
                    "the part '${label(part)}' will not run it when the context is simulated.",
                listOf(block, scan.stateMachines.first()), part,
            )
        }
        // This is informational only. Every machine is still checked below, not just the one that
        // runs.
        if (scan.stateMachines.size > 1) issues += SignalFlowIssue(
            Severity.INFO, "STM_MULTIPLE",
            "Block '${block.name}' has ${scan.stateMachines.size} state machines " +
                "(${scan.stateMachines.joinToString { "'${it.name}'" }}); only the Classifier Behavior runs.",
            listOf(block) + scan.stateMachines, part,
        )

        // Each machine and each activity appends to the same list, so issues come out grouped by
        // machine, then by activity.
        scan.stateMachines.forEach { checkMachine(part, it, issues) }
        scan.functions.forEach { checkSignalLessActions(part, it, issues) }
        return issues
    }

    /**
     * Flattens all regions once, top-level and nested. Transitions and reachability are then
     * worked out over the whole machine, not one region at a time.
     */
    private fun checkMachine(part: Property, machine: StateMachine, issues: MutableList<SignalFlowIssue>) {
        val regions = buildList { machine.region.forEach { collectRegions(this, it) } }

        regions.forEach { region ->
            val state = region.state
            // A top-level region has no owning state, so the message falls back to the machine's
            // name.
            val owner = state?.name?.let { "state '$it'" } ?: "state machine '${machine.name}'"
            val initials = region.subvertex.filterIsInstance<Pseudostate>()
                .filter { it.kind == PseudostateKindEnum.INITIAL }
            // A region with no State subvertex is never reported for a missing initial, even if it
            // holds pseudostates.
            val hasStates = region.subvertex.any { it is State }

            // Région sans pseudostate initial : erreur au niveau de la machine,
            // avertissement dans un état composite.
            if (initials.isEmpty() && hasStates) issues += SignalFlowIssue(
                if (region.state == null) Severity.ERROR else Severity.WARNING, "REGION_NO_INITIAL",
                "Region '${region.name.orEmpty()}' of $owner has no initial pseudostate: it does not " +
                    "start in simulation${if (region.state == null) "." else " unless a transition targets one of its states directly."}",
                listOf(region), part,
            )

            // Transitions are searched across every region of the machine, so a transition leaving
            // this initial is found wherever it is owned.
            initials.forEach { initial ->
                // Transition initiale portant un trigger ou une guard : interdit par UML.
                transitionsOf(regions)
                    .filter { it.source == initial && (it.trigger.isNotEmpty() || it.guard != null) }
                    .forEach { tr ->
                        issues += SignalFlowIssue(
                            Severity.ERROR, "INITIAL_WITH_TRIGGER",
                            "Initial transition of $owner ${describe(tr)} has a " +
                                "${if (tr.trigger.isNotEmpty()) "trigger" else "guard"}: UML forbids it, " +
                                "so the STM does not wait there as intended.",
                            listOf(tr), part,
                            hint = "Add a waiting state (e.g. 'Idle') as initial target and move the " +
                                "trigger to its outgoing transition.",
                        )
                    }

                // Le pseudostate initial doit avoir exactement une transition sortante.
                val outgoing = transitionsOf(regions).count { it.source == initial }
                // Counts every outgoing transition, including ones already reported for a trigger
                // or guard. For example, two transitions leaving one initial give "2 outgoing
                // transition(s)" as an ERROR, and zero gives the same code with 0.
                if (outgoing != 1) issues += SignalFlowIssue(
                    Severity.ERROR, "INITIAL_OUTGOING",
                    "Initial pseudostate of $owner has $outgoing outgoing transition(s) " +
                        "(exactly 1 expected).",
                    listOf(initial), part,
                )
            }
        }

        // Trigger de signal sans signal.
        transitionsOf(regions).forEach { tr ->
            tr.trigger.forEach { trigger ->
                val event = trigger.event
                // Only SignalEvent triggers with a null signal are reported. Other event kinds are
                // ignored.
                if (event is SignalEvent && event.signal == null) issues += SignalFlowIssue(
                    Severity.ERROR, "TRIGGER_NO_SIGNAL",
                    "Transition ${describe(tr)} has a signal trigger without signal.",
                    listOf(tr), part,
                )
            }
        }

        // États jamais atteints depuis un pseudostate initial.
        val reachable = reachableVertices(machine, regions, transitions = transitionsOf(regions))
        // The reachable set also holds pseudostates, but only State instances are checked and
        // reported here.
        regions.flatMap { it.subvertex }.filterIsInstance<State>().forEach { state ->
            if (state !in reachable)
                issues += SignalFlowIssue(
                    Severity.WARNING, "STATE_UNREACHABLE",
                    "State '${state.name}' of '${machine.name}' is never entered " +
                        "(no path from an initial pseudostate).",
                    listOf(state), part,
                )
        }
    }

    /**
     * Sommets atteignables d'une machine depuis les pseudostates initiaux de ses régions : suit
     * les transitions, entre dans les régions des états composites atteints et remonte vers
     * l'état englobant. Itère jusqu'au point fixe.
     */
    private fun reachableVertices(
        machine: StateMachine,
        regions: List<Region>,
        transitions: List<Transition>,
    ): Set<Vertex> {
        // Starts from the initials of the top-level regions only. Initials of nested regions are
        // added once their owning state is reached.
        val reachable = mutableSetOf<Vertex>()
        reachable += initialsOf(machine.region)
        var changed = true
        // The loop repeats until a full pass adds nothing. The set only grows and the vertices are
        // finite, so it always ends. For example, with I→A and composite A holding I2→B, pass 1
        // adds A and then I2, and pass 2 adds B.
        while (changed) {
            changed = false
            for (tr in transitions) {
                val target = tr.target
                if (tr.source in reachable && target != null && reachable.add(target)) changed = true
            }
            // Iterates over a copy, because the loop body adds to the set it walks.
            for (v in reachable.toList()) {
                if (v is State && reachable.addAll(initialsOf(v.region))) changed = true
                // Walks up through the owning region's state, or through a pseudostate's own state
                // (a connection point). So a transition straight into a nested state also marks
                // its enclosing composite as reached.
                val parentState = v.container?.state ?: (v as? Pseudostate)?.state
                if (parentState != null && reachable.add(parentState)) changed = true
            }
        }
        return reachable
    }

    /**
     * Depth-first pre-order: a region comes before the regions of the states it contains.
     */
    private fun collectRegions(out: MutableList<Region>, region: Region) {
        out += region
        region.subvertex.filterIsInstance<State>()
            .forEach { state -> state.region.forEach { collectRegions(out, it) } }
    }

    /**
     * Shared by the region checks and the reachability seed. Only INITIAL pseudostates count, not
     * other kinds.
     */
    private fun initialsOf(regions: Collection<Region>): List<Pseudostate> =
        regions.flatMap { it.subvertex }.filterIsInstance<Pseudostate>()
            .filter { it.kind == PseudostateKindEnum.INITIAL }

    private fun transitionsOf(regions: Collection<Region>): List<Transition> =
        regions.flatMap { it.transition }

    /**
     * Builds a label for messages. A blank name counts as no name, and an endpoint with no name
     * shows as "?". For example, name "go" from A to B gives "'go' (A -> B)", and with no name it
     * gives "'A -> B'".
     */
    private fun describe(transition: Transition): String {
        val name = transition.name?.takeIf { it.isNotBlank() }
        val route = "${transition.source?.name ?: "?"} -> " +
            "${transition.target?.name ?: "?"}"
        return if (name != null) "'$name' ($route)" else "'$route'"
    }

    /**
     * Actions Send Signal sans signal et Accept Event avec un trigger de signal sans signal,
     * recherchées récursivement dans les éléments possédés par l'activité.
     */
    private fun checkSignalLessActions(part: Property, activity: Activity, issues: MutableList<SignalFlowIssue>) {
        // Checks each element, then always descends into its owned elements, so actions nested
        // under any owner are reached, including inside a matched action.
        fun visit(element: Element) {
            when (element) {
                is SendSignalAction -> if (element.signal == null) issues += SignalFlowIssue(
                    Severity.ERROR, "SEND_NO_SIGNAL",
                    "Send Signal Action '${element.name.orEmpty()}' in '${activity.name}' has no signal.",
                    listOf(element), part,
                )
                is AcceptEventAction -> element.trigger.forEach { trigger ->
                    val event = trigger.event
                    // As with transitions, only SignalEvent triggers with a null signal are
                    // reported.
                    if (event is SignalEvent && event.signal == null) issues += SignalFlowIssue(
                        Severity.ERROR, "ACCEPT_NO_SIGNAL",
                        "Accept Event Action '${element.name.orEmpty()}' in '${activity.name}' " +
                            "has a signal trigger without signal.",
                        listOf(element), part,
                    )
                }
                else -> {}
            }
            element.ownedElement.forEach(::visit)
        }
        // Starts at the activity's owned elements, so the activity itself is never matched.
        activity.ownedElement.forEach(::visit)
    }
}
