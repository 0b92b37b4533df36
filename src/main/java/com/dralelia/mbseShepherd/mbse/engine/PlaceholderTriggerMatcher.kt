/*
 * Accepts a transition only if its target is a named element called "off-TO RENAME" and some
 * trigger resolves to a signal with the given name; both must hold.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition

internal class PlaceholderTriggerMatcher(private val trigger: String) : (Transition) -> Boolean {
    override fun invoke(t: Transition) =
        t.target?.name == "off-TO RENAME" && t.trigger.any { Reader.signalOf(it)?.name == trigger }
}
