/*
 * Accepts only states named exactly "off-TO RENAME" that have no incoming transitions.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State

internal object IsUnusedOffState : (State) -> Boolean {
    override fun invoke(state: State) = state.name == "off-TO RENAME" && state.incoming.isEmpty()
}
