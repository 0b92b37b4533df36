/*
 * Gives a state's name, or an empty string when it has none.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State

private object StateName : (State) -> String {
    override fun invoke(it: State): String = it.name ?: ""
}
