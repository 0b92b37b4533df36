/*
 * Accepts only UML State instances; null and any other type yield false.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State

internal object ApplyStateFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is State
}
