/*
 * Gives the state that encloses this state's region, or null when there is none.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State

private object ContainerState : (State) -> State? {
    override fun invoke(it: State): State? = it.container?.state
}
