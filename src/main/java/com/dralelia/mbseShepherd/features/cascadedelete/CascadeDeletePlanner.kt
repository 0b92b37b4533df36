/*
 * Works out, without deleting anything itself, what a cascade delete would remove from a SysML
 * model, and returns it as a CascadePlan of top-level deletions, every affected element, and kept
 * elements with reasons. plan runs a fixed pipeline. Supported selections are reduced to roots,
 * and forcedBy expands the roots into what must go. candidatesOf then follows references to
 * activities, signals and interface blocks. settle pulls candidates still in use back out of
 * doomed, and addConsequences adds what would dangle. The working sets come from newSet, so
 * membership is by reference.
 */
package com.dralelia.mbseShepherd.features.cascadedelete

import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.CallBehaviorAction
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.actions.mdcompleteactions.AcceptEventAction
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode
import com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdinformationflows.InformationFlow
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.TypedElement
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Trigger
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Pseudostate
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.samares_engineering.omf.omf_core_framework.utils.profile.Profile

import java.util.Collections
import java.util.IdentityHashMap

/**
 * Decides what to delete for a cascade delete.
 *
 * The selected roots and everything they force go unconditionally. Signals,
 * activities and interface blocks they refer to are candidates: they go only if
 * nothing left in the model still uses them. Relationships, events and calls that
 * would dangle afterwards are added as consequences.
 */
object CascadeDeletePlanner {

    // Editable ports, states, transitions, activities and SysML blocks can start a cascade.
    fun isSupported(element: Element): Boolean = when (element) {
        is Port -> element.isEditable()
        is State, is Transition -> element.isEditable()
        // A state machine is never an entry.
        is StateMachine -> false
        // An activity is an entry when it is selected itself.
        is Activity -> element.isEditable()
        is Class -> element.isEditable() && isBlock(element)
        else -> false
    }

    // A block that is not an interface block.
    private fun isBlock(element: Class): Boolean =
        !Profile._getSysml().interfaceBlock().`is`(element) &&
            StereotypesHelper.hasStereotypeOrDerived(element, Profile._getSysml().block().stereotype)

    /**
     * A null or non-Class type is never an interface block, so callers can pass an element's type
     * unchecked.
     */
    private fun isInterfaceBlock(type: Element?): Boolean =
        type is Class && Profile._getSysml().interfaceBlock().`is`(type)

    internal fun plan(selected: List<Element>): CascadePlan {
        // Unsupported selections are dropped silently; an empty result flows through every step
        // and yields a plan with three empty lists.
        val selection = selected.filter { isSupported(it) }
        // An element inside another selected element is taken with it, not as a root.
        val roots = selection.filter { root -> selection.none { it !== root && isInside(root, setOf(it)) } }
        val forced = forcedBy(roots)
        val candidates = candidatesOf(forced)
        // doomed starts as forced plus all candidates, so settle can treat every candidate as gone
        // while it decides.
        val doomed = newSet().also {
            it.addAll(forced)
            it.addAll(candidates)
        }
        // Settled before the consequences are added to doomed.
        val kept = settle(candidates, doomed)
        // Mutates doomed in place; all must be computed afterwards so consequences and their owned
        // elements are included.
        addConsequences(doomed)
        val all = withDescendants(doomed)
        // Only the elements without an owner in the plan are listed at the top.
        val deleted = doomed.filter { element -> generateSequence(element.owner) { it.owner }.none { it in all } }
        return CascadePlan(deleted, all, kept)
    }

    // What is gone unconditionally with the roots.
    private fun forcedBy(roots: List<Element>): MutableSet<Element> {
        // Each pass below reads forced as earlier passes left it. For example, the connector pass
        // sees properties added by the association pass, so the passes must keep this order.
        val forced = newSet()
        fun take(element: Element) {
            forced.add(element)
            // Taking an element always takes its whole ownership subtree, so forced stays closed
            // under ownership.
            forced.addAll(descendants(element))
        }
        // A root is cut whole, and the properties typed by a root block go with it.
        for (root in roots) {
            take(root)
            // An Activity is a Class in the UML metamodel, and isSupported accepts activities, so
            // they are excluded here explicitly.
            if (root is Class && root !is Activity) {
                // Port is a kind of Property, so ports typed by the root block are taken too.
                root.get_typedElementOfType().filterIsInstance<Property>().forEach(::take)
            }
        }
        // The transitions into and out of a forced state go with it.
        forced.filterIsInstance<State>().forEach { state ->
            (state.incoming + state.outgoing).forEach(::take)
        }

        // A pseudostate at either end of a forced transition goes when all of its
        // transitions are forced.
        forced.filterIsInstance<Transition>().toList().forEach { transition ->
            listOfNotNull(transition.source, transition.target).filterIsInstance<Pseudostate>()
                .filter { node -> (node.incoming + node.outgoing).all { it in forced } }
                .forEach(::take)
        }

        // The association of a forced property goes with all of its member ends.
        forced.filterIsInstance<Property>().mapNotNull { end -> end.association }.toList().forEach { association ->
            take(association)
            // memberEnd includes ends owned elsewhere, so the opposite end owned by another block
            // is also forced.
            association.memberEnd.forEach(::take)
        }
        // Connectors attached to a forced property go with it.
        forced.filterIsInstance<Property>().toList().forEach { part ->
            (part.end + part.get_connectorEndOfPartWithPort()).mapNotNull { it.get_connectorOfEnd() }.forEach(::take)
        }
        // Information flows realized only by forced connectors go as well.
        forced.filterIsInstance<Connector>().toList().forEach { connector ->
            connector.get_informationFlowOfRealizingConnector()
                .filter { flow -> flow.realizingConnector.all { it in forced } }
                .forEach(::take)
        }
        return forced
    }

    // Activities, signals and interface blocks reached from the forced elements, and
    // from the candidates found on the way, that lie outside the forced elements.
    private fun candidatesOf(forced: Set<Element>): LinkedHashSet<Element> {
        val candidates = LinkedHashSet<Element>()
        // The queue is seeded with every forced element; their descendants are already in forced.
        val queue = ArrayDeque(forced)
        fun consider(element: Element?) {
            // Skips null, anything owned by a forced element, and candidates already found, which
            // also ends cycles between activities that call each other.
            if (element == null || isInside(element, forced) || !candidates.add(element)) return
            // Enqueuing the candidate and its descendants lets references inside it reach further.
            // Example: a forced state's doActivity A is a candidate, a call action in A calls B,
            // so B becomes a candidate.
            queue.add(element)
            // Its children are examined as well.
            queue.addAll(descendants(element))
        }
        while (queue.isNotEmpty()) {
            val element = queue.removeFirst()
            when (element) {
                is State -> listOf(element.entry, element.exit, element.doActivity).forEach { consider(it as? Activity) }
                is Transition -> consider(element.effect as? Activity)
                is Trigger -> consider((element.event as? SignalEvent)?.signal)
                is SendSignalAction -> consider(element.signal)
                is AcceptEventAction -> element.trigger.forEach { consider((it.event as? SignalEvent)?.signal) }
                is CallBehaviorAction -> consider(element.behavior as? Activity)
                is InformationFlow -> element.conveyed.filterIsInstance<Signal>().forEach { consider(it) }
            }
            // Runs for every dequeued element whatever its kind, so pins, properties and ports
            // typed by a signal or interface block are covered.
            if (element is TypedElement) {
                val type = element.type
                if (type is Signal || isInterfaceBlock(type)) consider(type)
            }
        }
        return candidates
    }

    // Keeps the candidates that are read-only or still used outside doomed; a kept
    // candidate leaves both the candidates and doomed.
    private fun settle(candidates: MutableSet<Element>, doomed: MutableSet<Element>): List<KeptElement> {
        val kept = arrayListOf<KeptElement>()
        fun keep(element: Element, reason: String) {
            candidates.remove(element)
            doomed.remove(element)
            kept.add(KeptElement(element, reason))
        }
        // Read-only candidates are kept first; once out of doomed, anything they use counts as an
        // outside user in the loop below.
        candidates.filterNot { it.isEditable() }.forEach { keep(it, "read-only") }
        // The first user, outside doomed, of the element or of an activity, signal or
        // class inside it.
        fun usedBy(element: Element) =
            (listOf(element) + descendants(element).filter { it is Activity || it is Signal || it is Class })
                .flatMap { users(it) }
                .firstOrNull { !isInside(it, doomed) }
        // Repeated while anything is kept: a kept element is no longer doomed and can
        // keep another candidate in turn.
        var changed = true
        // Ends because every pass that sets changed removes one candidate, so there are at most
        // one more pass than there are candidates.
        while (changed) {
            changed = false
            // Iterates a copy because keep removes from candidates during the pass.
            for (element in candidates.toList()) {
                // Result depends on order within a pass. Example: signal S is sent only from
                // activity A, and A is the doActivity of a surviving state. Pass one skips S,
                // because its user is inside doomed A, then keeps A. Pass two keeps S.
                val user = usedBy(element) ?: continue
                // Only the first outside user found is recorded in the reason.
                keep(element, "used by " + whereIs(user))
                changed = true
            }
        }
        return kept
    }

    // Adds what would be left dangling once the doomed elements are gone.
    private fun addConsequences(doomed: MutableSet<Element>) {
        // Computed once, so relationships, events and calls added during this loop are not
        // themselves scanned for further consequences.
        val all = withDescendants(doomed)
        for (element in all.toList()) {
            (element.get_directedRelationshipOfSource() + element.get_directedRelationshipOfTarget())
                .filter { !isInside(it, all) }
                .forEach(doomed::add)
            // An event goes when every trigger on it goes.
            if (element is Trigger) {
                // The event is added only if every trigger referring to it lies inside all.
                element.event?.takeIf { event -> event.get_triggerOfEvent().all { isInside(it, all) } }
                    ?.let(doomed::add)
            }
            // Every signal event of a doomed signal is added; their triggers are handled through
            // users in settle, not here.
            if (element is Signal) doomed.addAll(element.get_signalEventOfSignal())
            // A call to a doomed activity goes with the flows into and out of its nodes.
            if (element is Activity) {
                // The action's descendants include its pins, so flows attached to the pins are
                // added along with the action's own flows.
                element.get_callBehaviorActionOfBehavior().filter { !isInside(it, all) }.forEach { action ->
                    doomed.add(action)
                    (listOf(action) + descendants(action)).filterIsInstance<ActivityNode>().forEach { node ->
                        doomed.addAll(node.incoming)
                        doomed.addAll(node.outgoing)
                    }
                }
            }
        }
    }

    // The elements that refer to the given one.
    private fun users(element: Element): List<Element> = when (element) {
        is Signal -> element.get_sendSignalActionOfSignal() + element.get_broadcastSignalActionOfSignal() +
            element.get_typedElementOfType() +
            element.get_receptionOfSignal() + element.get_generalizationOfGeneral() +
            element.get_informationFlowOfConveyed() + element.get_messageOfSignature() +
            element.get_signalEventOfSignal().flatMap { it.get_triggerOfEvent() }
        is Activity -> listOfNotNull(
            element.get_stateOfDoActivity(),
            element.get_stateOfEntry(),
            element.get_stateOfExit(),
            element.get_transitionOfEffect(),
            element.get_behavioredClassifierOfClassifierBehavior()
        ) +
            element.get_callBehaviorActionOfBehavior() +
            element.get_decisionNodeOfDecisionInput() +
            element.get_objectFlowOfTransformation() +
            element.get_objectFlowOfSelection() +
            element.get_behaviorExecutionSpecificationOfBehavior()
        is Class -> element.get_typedElementOfType() + element.get_generalizationOfGeneral()
        else -> emptyList()
    }

    // The elements together with everything they own, directly or not.
    private fun withDescendants(elements: Collection<Element>): MutableSet<Element> =
        newSet().apply { elements.forEach { add(it); addAll(descendants(it)) } }

    /**
     * Depth-first, pre-order, excluding the element itself; recursion depth equals ownership
     * depth.
     */
    private fun descendants(element: Element): List<Element> {
        val result = arrayListOf<Element>()
        fun visit(current: Element) {
            for (owned in current.ownedElement) {
                result.add(owned)
                visit(owned)
            }
        }
        visit(element)
        return result
    }

    // True when the element or one of its owners is in the set.
    private fun isInside(element: Element, set: Set<Element>): Boolean =
        generateSequence(element) { it.owner }.any { it in set }

    /**
     * Backed by an IdentityHashMap, so contains compares references, not equals, and iteration
     * order is unspecified.
     */
    private fun newSet(): MutableSet<Element> = Collections.newSetFromMap<Element>(IdentityHashMap())

    // The label of the element, followed by that of its nearest enclosing activity,
    // state machine or class.
    private fun whereIs(element: Element): String {
        // Starts at the owner, so a class is never reported as its own container.
        val container = generateSequence(element.owner) { it.owner }.firstOrNull { it is Activity || it is StateMachine || it is Class }
        // With no enclosing activity, state machine or class, only the element's own label is
        // returned.
        val where = if (container != null) " in ${labelOf(container)}" else ""
        return labelOf(element) + where
    }

    // The human type and the name of the element, "<unnamed>" when it has no name.
    fun labelOf(element: Element): String =
        element.humanType + " " + ((element as? NamedElement)?.name?.takeIf { it.isNotBlank() } ?: "<unnamed>")

}
