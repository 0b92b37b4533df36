/*
 * Finds which signals a SysML block's state machines send and receive, and sorts each signal into
 * internal or external use. scanBlock first gathers the block's state machines, then the
 * activities tied to their states and transitions. It walks each activity, and every activity it
 * calls, recording send and accept nodes as occurrences. It then adds the signal triggers of every
 * transition and groups all occurrences by signal. The last part reads the signals already carried
 * by the block's proxy ports, through SignalPortCreator, so the result can be compared with what
 * the model already exposes.
 */
package com.dralelia.mbseShepherd.features.signalports

import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.CallBehaviorAction
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.actions.mdcompleteactions.AcceptEventAction
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.BehavioredClassifier
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.samares_engineering.omf.omf_core_framework.utils.profile.Profile

/**
 * Scans a block's state machines and their functions for signal activity: send signal nodes,
 * accept event nodes and trigger's signals declared on transitions.
 *
 * Function -> State relation:
 * - an activity referenced from a state's entry / exit / do slots is a function of that state;
 * - a transition effect activity is a function of the machine;
 * - activities owned by a state, or owned (at any depth, without crossing into nested state
 *   machines) by the machine, are functions too;
 * - activities called through call behavior actions are scanned with their caller.
 *
 * A signal that is both sent and captured inside the block, and never sent through a port,
 * is internal.
 */
object StmSignalScanner {

    /**
     * Scans the type of [part], when it is a block.
     * Returns `null` when the part type is missing or not a block.
     */
    fun scanPart(part: Property): SignalScan? =
        blockOf(part)?.let { scanBlock(it) }

    /**
     * Scans the owner class of [port].
     * Returns `null` when the port owner is not a class.
     */
    fun scanPort(port: Port): SignalScan? =
        blockOf(port)?.let { scanBlock(it) }

    /**
     * Only a Class type that carries the SysML Block stereotype, or one derived from it, is
     * returned. Any other part type gives null.
     */
    fun blockOf(part: Property): Class? {
        val type = part.type as? Class ?: return null
        return if (StereotypesHelper.hasStereotypeOrDerived(type, Profile._getSysml().block().stereotype)) type else null
    }

    /**
     * Unlike the part overload, this one makes no stereotype check, so scanPort scans any class
     * that owns the port.
     */
    fun blockOf(port: Port): Class? =
        port.owner as? Class

    /** True when [element] is already a proxy port. */
    fun isProxyPort(element: com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element): Boolean =
        element is Port && Profile._getSysml().proxyPort().`is`(element)

    // region block level scan

    /**
     * Scans one block: the state machines of the block, the signals of their functions and
     * of their transition triggers, grouped into one use per signal.
     */
    fun scanBlock(block: Class): SignalScan {
        // The machines keep the order in which stateMachinesOf found them, and that order also
        // sets the order of the functions.
        val machines = stateMachinesOf(block)
        // functions
        val functions = machines.flatMap { functionsOf(it) }.distinct()

        // activity signals
        val occurrences = ArrayList<SignalOccurrence>()
        // One scanned set is shared by all functions, so each activity is walked once. An activity
        // reached from several functions has its signals recorded only once, under the state name
        // of the first function that reached it.
        val scanned = HashSet<Activity>()
        // The state name is found once for each top-level function. Activities it calls through
        // call behavior actions reuse that name.
        functions.forEach { activity -> scanActivity(activity, stateNameOf(activity, machines), occurrences, scanned) }

        // transition triggers
        machines.forEach { collectTransitionSignals(it, occurrences) }

        // one use per distinct signal
        val bySignal = LinkedHashMap<Signal, MutableList<SignalOccurrence>>()
        // Each group is created together with its first occurrence, so no signal ever has an empty
        // list.
        occurrences.forEach { bySignal.getOrPut(it.signal) { mutableListOf() }.add(it) }
        val uses = bySignal
            .map { (signal, signalOccurrences) ->
                val sent = signalOccurrences.any { it.origin == SignalOrigin.SEND }
                // Activities are compared by name, so two different activities with the same name
                // count as one relay.
                val relayActivities = signalOccurrences.filter { it.origin == SignalOrigin.SEND }
                    .map { it.activityName }
                    .toSet()
                // a send redirected to a port leaves the block
                val sendsLeaveBlock = signalOccurrences.any {
                    // A send whose onPort is set leaves the block. Such a send alone makes the
                    // signal external, whatever else receives it.
                    it.origin == SignalOrigin.SEND && (it.action as? SendSignalAction)?.onPort != null
                }
                // received by a transition, or accepted by an activity that does not send it itself
                val captured = !sendsLeaveBlock && signalOccurrences.any {
                    // For example, if activity F both accepts and sends S, F is only a relay and
                    // does not capture S. A transition triggered by S always captures it.
                    it.origin == SignalOrigin.TRANSITION ||
                        (it.origin == SignalOrigin.ACCEPT && it.activityName !in relayActivities)
                }
                // reduce is safe here because every group holds at least one occurrence.
                val direction = signalOccurrences.map { it.direction }.reduce { acc, next -> acc.mergedWith(next) }
                // Example: S is sent by activity A with no port and triggers a transition, so it
                // is INTERNAL. If A sends S on a port, or S is only ever accepted, it is EXTERNAL.
                val scope = if (sent && captured) SignalScope.INTERNAL else SignalScope.EXTERNAL
                SignalUse(signal, direction, signalOccurrences, scope)
            }
            .sortedBy { it.signal.name ?: "" }
        // Uses are sorted by signal name, and unnamed signals sort first as "".
        return SignalScan(block, machines, functions, uses)
    }

    /** Adds an IN occurrence for each signal triggering a transition of [machine]. */
    private fun collectTransitionSignals(machine: StateMachine, occurrences: MutableList<SignalOccurrence>) {
        // States are collected depth-first, including the substates in the regions of composite
        // states.
        val states = ArrayList<State>()
        fun collectStates(region: Region) {
            region.subvertex.filterIsInstance<State>().forEach { state ->
                states.add(state)
                state.region.forEach { collectStates(it) }
            }
        }
        machine.region.forEach { collectStates(it) }
        // The top-level regions plus every state's regions, so transitions at any nesting depth
        // are covered.
        val regions = machine.region + states.flatMap { it.region }
        regions.flatMap { it.transition }.forEach { transition ->
            val sourceName = transition.source?.name ?: ""
            // A pseudostate source or target still gives its name through NamedElement.
            val targetName = transition.target?.name ?: ""
            // An unnamed transition from Idle to Run is labelled "Idle -> Run". If the target has
            // no name, the label is just "Idle".
            val transitionLabel = transition.name?.takeIf { it.isNotBlank() }
                ?: listOf(sourceName, targetName)
                    .filter { it.isNotBlank() }
                    .joinToString(" -> ")
            // distinct keeps a transition with two triggers on the same signal down to one
            // occurrence. The function column always reads "transition".
            transition.trigger.mapNotNull { (it.event as? SignalEvent)?.signal }
                .distinct()
                .forEach { signal ->
                    occurrences.add(
                        SignalOccurrence(
                            signal,
                            SignalDirection.IN,
                            sourceName,
                            "transition",
                            transitionLabel,
                            SignalOrigin.TRANSITION,
                            transition,
                        )
                    )
                }
        }
    }

    // endregion

    // region state machine and functions

    /** State machines of the block: its classifier behavior and those owned outside other behaviors. */
    fun stateMachinesOf(block: Class): List<StateMachine> {
        // The set drops the classifier behavior when the walk below finds it again, and it keeps
        // the classifier behavior first.
        val machines = LinkedHashSet<StateMachine>()
        (block as? BehavioredClassifier)?.classifierBehavior?.let {
            if (it is StateMachine) machines.add(it)
        }
        // The walk goes down through owned elements that are not behaviors, such as nested
        // packages. It stops at every behavior, so a state machine owned by an activity or by
        // another state machine is never collected.
        fun visit(element: Element) {
            element.ownedElement.forEach { child ->
                when (child) {
                    is StateMachine -> machines.add(child)
                    is Behavior -> Unit // other behaviors are not traversed
                    else -> visit(child)
                }
            }
        }
        visit(block)
        return machines.toList()
    }

    /**
     * Functions (activities) related to the states and transitions of [stateMachine], kept when
     * they match the configured function filter.
     */
    fun functionsOf(stateMachine: StateMachine): List<Activity> {
        // The set keeps each activity once, even when it is, for example, both a state's entry and
        // owned by that state.
        val functions = LinkedHashSet<Activity>()
        fun add(behavior: Behavior?) {
            // Null slots, non-activity behaviors and activities rejected by matchesFunction are
            // all left out at this single point.
            if (behavior is Activity && SignalPortsConfig.matchesFunction(behavior)) {
                functions.add(behavior)
            }
        }
        val states = ArrayList<State>()
        fun collectStates(region: Region) {
            region.subvertex.filterIsInstance<State>().forEach { state ->
                states.add(state)
                state.region.forEach { collectStates(it) }
            }
        }
        stateMachine.region.forEach { collectStates(it) }
        states.forEach { state ->
            add(state.entry)
            add(state.exit)
            add(state.doActivity)
            // Only activities owned directly by the state are added here. Deeper ones are reached
            // by collectContained.
            state.ownedElement.filterIsInstance<Activity>().forEach { add(it) }
        }
        val regions = stateMachine.region + states.flatMap { it.region }
        // Transition effects are taken from every region, nested ones included.
        regions.flatMap { it.transition }.forEach { add(it.effect) }

        // activities owned (at depth) by the state machine, without traversing into nested
        // state machines
        fun collectContained(element: Element) {
            // This also reaches activities owned by states, which the set ignores as duplicates.
            // It does not go inside an Activity, but it does go inside other behaviors.
            element.ownedElement.forEach { child ->
                when (child) {
                    is Activity -> add(child)
                    is StateMachine -> Unit
                    else -> collectContained(child)
                }
            }
        }
        collectContained(stateMachine)

        return functions.toList()
    }

    /**
     * Name of the closest state or state machine owning [activity]; otherwise of the state whose
     * entry/exit/do is [activity], or of the machine having a transition with [activity] as
     * effect. Empty when none is found.
     */
    private fun stateNameOf(activity: Activity, machines: List<StateMachine>): String {
        // Ownership is checked first, so an activity owned by state Idle but used as a transition
        // effect is named "Idle".
        var current: Element? = activity.owner
        while (current != null) {
            when (current) {
                is State -> return current.name ?: "State"
                is StateMachine -> return current.name ?: "StateMachine"
                else -> Unit
            }
            current = current.owner
        }
        machines.forEach { machine ->
            val states = ArrayList<State>()
            fun collect(region: Region) {
                region.subvertex.filterIsInstance<State>().forEach { state ->
                    states.add(state)
                    state.region.forEach { collect(it) }
                }
            }
            machine.region.forEach { collect(it) }
            // When several states reference the activity, the first one in depth-first order wins.
            states.firstOrNull {
                it.entry == activity || it.exit == activity || it.doActivity == activity
            }?.let { return it.name ?: "State" }
            val regions = machine.region + states.flatMap { it.region }
            if (regions.flatMap { it.transition }.any { it.effect == activity }) {
                return machine.name ?: "StateMachine"
            }
        }
        // Reached only when neither ownership nor any entry, exit, do or effect reference ties the
        // activity to a machine.
        return ""
    }

    // endregion

    // region activity traversal

    private fun scanActivity(
        activity: Activity,
        stateName: String,
        occurrences: MutableList<SignalOccurrence>,
        scanned: MutableSet<Activity>,
    ) {
        // add returns false for an activity already seen, which stops endless recursion when call
        // behavior actions form a cycle.
        if (!scanned.add(activity)) return
        val called = ArrayList<Activity>()
        // The visit goes through all owned elements, so actions inside structured nodes are found
        // too.
        fun visit(element: Element) {
            when (element) {
                is SendSignalAction -> element.signal?.let {
                    occurrences.add(
                        SignalOccurrence(
                            it,
                            SignalDirection.OUT,
                            stateName,
                            activity.name ?: "",
                            label(element),
                            SignalOrigin.SEND,
                            element,
                        )
                    )
                }
                is AcceptEventAction -> element.trigger.mapNotNull { (it.event as? SignalEvent)?.signal }
                    .distinct()
                    .forEach {
                        occurrences.add(
                            SignalOccurrence(
                                it,
                                SignalDirection.IN,
                                stateName,
                                activity.name ?: "",
                                label(element),
                                SignalOrigin.ACCEPT,
                                element,
                            )
                        )
                    }
                is CallBehaviorAction -> (element.behavior as? Activity)?.let { called.add(it) }
                else -> Unit
            }
            // Children are visited even after a match, so nodes nested under an action are not
            // missed.
            element.ownedElement.forEach { visit(it) }
        }
        activity.ownedElement.forEach { visit(it) }
        // Called activities are scanned only after the whole body has been walked. They are
        // scanned whether or not matchesFunction accepts them.
        called.forEach { scanActivity(it, stateName, occurrences, scanned) }
    }

    /**
     * Blank or missing names fall back to the element's humanType.
     */
    private fun label(element: Element): String =
        (element as? NamedElement)?.name?.takeIf { it.isNotBlank() } ?: element.humanType

    // endregion

    // region already modeled

    /**
     * Signals already exposed by [block] through proxy ports, mapped to the port name and the
     * flow direction. Only the first modeled occurrence is kept for each signal.
     */
    fun alreadyExposedBySignal(block: Class): Map<Signal, String> {
        // A linked map keeps the ports' order, and putIfAbsent keeps the first port found for each
        // signal.
        val result = linkedMapOf<Signal, String>()
        // Only ports owned directly by the block and passing isProxyPort are read, so inherited
        // ports are left out.
        block.ownedElement.filterIsInstance<Port>().filter { isProxyPort(it) }.forEach { port ->
            val flowProperties = SignalPortCreator.flowPropertiesBySignal(SignalPortCreator.interfaceBlockOf(port))
            flowProperties.forEach { (signal, fp) ->
                result.putIfAbsent(signal, "${port.name} (${directionLabel(SignalPortCreator.directionOf(fp))})")
            }
        }
        return result
    }

    /**
     * Signals carried by the interface block of [port], mapped to the flow direction label.
     */
    fun alreadyOnPort(port: Port): Map<Signal, String> {
        val flowProperties = SignalPortCreator.flowPropertiesBySignal(SignalPortCreator.interfaceBlockOf(port))
        // The keys are the same signals. Directions that directionOf cannot tell become "?"
        // through directionLabel.
        return flowProperties.mapValues { (_, fp) -> directionLabel(SignalPortCreator.directionOf(fp)) }
    }

    /** Label of a flow direction, "?" when unknown. */
    fun directionLabel(direction: SignalDirection?): String = when (direction) {
        SignalDirection.IN -> "in"
        SignalDirection.OUT -> "out"
        SignalDirection.INOUT -> "inout"
        null -> "?"
    }

    // endregion
}
