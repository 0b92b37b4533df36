/*
 * Accepts only UML State instances; null and every other type return false.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State

internal object RefinedByStateFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is State
}
