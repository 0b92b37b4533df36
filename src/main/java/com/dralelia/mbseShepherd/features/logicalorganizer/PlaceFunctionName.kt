/*
 * Maps a state machine State to its display text through LogicalOrganizer.nameOf, as a
 * one-argument function value.
 */
package com.dralelia.mbseShepherd.features.logicalorganizer

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State

private object PlaceFunctionName : (State) -> CharSequence {
    override fun invoke(it: State): CharSequence {
        return LogicalOrganizer.nameOf(it)
    }
}
