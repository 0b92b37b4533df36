/*
 * Type test for a UML Signal; null and any non-signal value give false.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

internal object SignalFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is Signal
}
