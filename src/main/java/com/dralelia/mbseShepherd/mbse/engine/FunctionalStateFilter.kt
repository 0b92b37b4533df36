/*
 * Type test for a UML State; null or any other element returns false.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State

internal object FunctionalStateFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is State
}
