/*
 * Accepts only UML Signal instances; null and any other type yield false.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

internal object ApplySignalFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is Signal
}
