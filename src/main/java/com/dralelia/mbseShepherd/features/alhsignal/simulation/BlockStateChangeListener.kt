/*
 * Callback that BlockStateChangeNotifier invokes with the block's state monitor and the state just
 * entered, once per reported change.
 */
package com.dralelia.mbseShepherd.features.alhsignal.simulation

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.state.BlockStateMonitor

interface BlockStateChangeListener {
    fun onStateChanged(monitor: BlockStateMonitor, newState: State)
}
