/*
 * Matches only Signal instances, so filtering with it drops nulls and every other element type.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

private object SignalPredicateSecond : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is Signal
}
