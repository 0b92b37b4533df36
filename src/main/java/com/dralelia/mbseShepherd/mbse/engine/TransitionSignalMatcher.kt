/*
 * Accepts a transition if any trigger resolves to a signal named exactly as the decision's signal;
 * unresolvable triggers never match.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.SignalDecision
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition

internal class TransitionSignalMatcher(private val decision: SignalDecision) : (Transition) -> Boolean {
    override fun invoke(t: Transition) = t.trigger.any { Reader.signalOf(it)?.name == decision.signal }
}
