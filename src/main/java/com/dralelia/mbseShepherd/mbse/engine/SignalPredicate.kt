/*
 * Tests whether a value is a Signal; null and every other type give false.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

private object SignalPredicate : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is Signal
}
