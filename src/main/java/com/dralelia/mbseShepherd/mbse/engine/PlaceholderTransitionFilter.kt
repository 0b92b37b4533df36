/*
 * Accepts any UML Transition instance without checking its target or triggers; null yields false.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition

internal object PlaceholderTransitionFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean {
        return it is Transition
    }
}
