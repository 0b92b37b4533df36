/*
 * Decides which port a send-signal action should send on, and can then set it. resolve calls
 * ownerBlock, which goes from the action to its activity and then through blockOf to the class
 * that owns a state machine. It then calls candidates to filter that class's ports by signal and
 * effective direction, and returns one of four Outcome variants. resolve never writes to the
 * model; apply is a separate call, so the caller decides what to do with each outcome. The object
 * keeps no state, and blockOf's visited set is created anew for each ownerBlock call.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.dralelia.mbseShepherd.features.signalports.SignalPortCreator
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine

/**
 * Fills a `SendSignalAction`'s `onPort`: the port of the owning block that carries the sent
 * signal, on a facing compatible with sending it.
 *
 * The resolution is by structure, not by name: the sent signal → the flow property typed by
 * that signal in the port's interface block → the direction of that property, reversed when
 * the port is conjugated. If several ports send the signal, [resolve] reports an
 * [Outcome.Conflict] instead of picking one.
 *
 * The owning block is found from the containing activity, through the state machine that
 * uses it.
 */
object SendOnPortService {

  /** Criteria for applying to the element: a `SendSignalAction` carrying a signal. */
  fun isEligible(element: Element): Boolean =
    element is SendSignalAction && element.signal != null

  /**
   * The block owning [send]'s state machine, or null when it cannot be found. Resolution:
   * containing activity (the action's own, else the first `Activity` among its owners) →
   * the block found by [blockOf].
   */
  fun ownerBlock(send: SendSignalAction): Class? {
    // The action's own activity is tried first, and the owner chain only when that is null; each
    // lookup gets a fresh visited set.
    val activity = send.activity ?: owningActivity(send) ?: return null
    return blockOf(activity, HashSet())
  }

  /**
   * The search starts at the element's owner, not the element itself, and gives null once the
   * chain runs out without meeting an Activity.
   */
  private fun owningActivity(element: Element): Activity? {
    var current: Element? = element.owner
    while (current != null) {
      if (current is Activity) return current
      current = current.owner
    }
    return null
  }

  /**
   * The `Class` directly owning the state machine reached from [element]: either a state
   * machine in the owner chain of [element], or one reached through whatever uses [element]
   * when it is a behavior.
   */
  private fun blockOf(element: Element, visited: MutableSet<Element>): Class? {
    // add returns false for an element already seen, which stops the recursion through behaviors
    // that use one another in a cycle; the set is shared across all branches, so an element
    // reached twice is explored only once.
    if (!visited.add(element)) return null
    var current: Element? = element
    while (current != null) {
      // Only the nearest state machine counts: if its direct owner is not a Class, the result is
      // null and no further owner is checked.
      if (current is StateMachine) return current.owner as? Class
      current = current.owner
    }
    // No state machine in the owner chain: if the element is a behavior, follow what USES it
    // (do activity/entry/exit of a state, effect of a transition, activity containing a call
    // behavior action calling it). The visited set cuts the cycles.
    val behavior = element as? Behavior ?: return null
    val users = buildList<Element> {
      addAll(listOfNotNull(behavior.get_stateOfDoActivity()))
      addAll(listOfNotNull(behavior.get_stateOfEntry()))
      addAll(listOfNotNull(behavior.get_stateOfExit()))
      addAll(listOfNotNull(behavior.get_transitionOfEffect()))
      // For a call behavior action, the user followed is the activity containing the action, so
      // the search continues from that activity's owner chain.
      behavior.get_callBehaviorActionOfBehavior().forEach { action ->
        owningActivity(action as Element)?.let { add(it) }
      }
    }
    // Users are tried in the order built above (do activity, entry, exit, effect, calling
    // activities), and the first one that leads to a block wins.
    for (user in users) blockOf(user, visited)?.let { return it }
    return null
  }

  /**
   * Ports of [block] able to send [send]'s signal: the port's interface block has a flow
   * property typed by the signal, with a leaving flow once the port's facing is taken into
   * account (a conjugated port reverses the flow).
   */
  fun candidates(block: Class, send: SendSignalAction): List<Port> {
    val signal = send.signal ?: return emptyList()
    return block.ownedElement.filterIsInstance<Port>().filter { port ->
      val flows = SignalPortCreator.flowPropertiesBySignal(SignalPortCreator.interfaceBlockOf(port))
      // A port is dropped when its interface block has no flow property typed by the signal, or
      // when that property gives no direction.
      val direction = flows[signal]?.let(SignalPortCreator::directionOf) ?: return@filter false
      // For example, a conjugated port whose flow property is IN gives OUT and is kept, while an
      // unconjugated IN port is dropped; INOUT is kept either way.
      val effective = if (port.isConjugated) direction.invert() else direction
      effective == SignalDirection.OUT || effective == SignalDirection.INOUT
    }
  }

  private fun SignalDirection.invert(): SignalDirection = when (this) {
    SignalDirection.IN -> SignalDirection.OUT
    SignalDirection.OUT -> SignalDirection.IN
    SignalDirection.INOUT -> SignalDirection.INOUT
  }

  sealed class Outcome {
    /** Exactly one sending port: set it. */
    data class Set(val port: Port) : Outcome()
    /** `onPort` already points at a sending port: nothing to do. */
    data class AlreadySet(val port: Port) : Outcome()
    /** Several sending ports: the choice is not made here. */
    data class Conflict(val candidates: List<Port>) : Outcome()
    /** No owning block found, or no sending port exposes the signal. */
    data class None(val reason: String) : Outcome()
  }

  fun resolve(send: SendSignalAction): Outcome {
    val block = ownerBlock(send)
      ?: return Outcome.None("'${send.name}' is not allocated to a state machine owned by a block.")
    val candidates = candidates(block, send)
    val current = send.onPort
    return when {
      candidates.isEmpty() -> Outcome.None(
        "'${block.name}' has no port able to send '${send.signal?.name}' (FlowProperty typed " +
          "by it, out/inout).")
      // AlreadySet is checked before the count, so a current onPort that is among several
      // candidates is kept rather than reported as a Conflict; an onPort outside the candidates is
      // treated as unset, e.g. candidates [A, B] with onPort C gives Conflict([A, B]).
      current != null && candidates.contains(current) -> Outcome.AlreadySet(current)
      candidates.size == 1 -> Outcome.Set(candidates.first())
      else -> Outcome.Conflict(candidates)
    }
  }

  /** Sets [port] as [send]'s `onPort`. */
  fun apply(send: SendSignalAction, port: Port) {
    // The port is written as given, with no check against candidates.
    send.onPort = port
  }
}
