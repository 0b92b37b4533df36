/*
 * Predicate accepting only items that are UML states; null and every other type give false.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State

/** Garde les items qui sont des états. */
private object StateFilter : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean = item is State
}
