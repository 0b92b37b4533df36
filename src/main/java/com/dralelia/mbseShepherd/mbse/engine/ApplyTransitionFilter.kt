/*
 * Accepts only UML Transition instances; null and every other value, including states, yield
 * false.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition

internal object ApplyTransitionFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is Transition
}
