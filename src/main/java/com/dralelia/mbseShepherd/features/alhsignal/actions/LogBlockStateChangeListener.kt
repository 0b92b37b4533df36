/*
 * Logs the set of states a block is in whenever BlockStateChangeNotifier reports a change, gated
 * by the same listener option as the other listeners here.
 */
package com.dralelia.mbseShepherd.features.alhsignal.actions

import com.dralelia.mbseShepherd.features.alhsignal.options.AlhSignalOptionHelper
import com.dralelia.mbseShepherd.features.alhsignal.simulation.AlhSimulationUiLog
import com.dralelia.mbseShepherd.features.alhsignal.simulation.BlockStateChangeListener
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.state.BlockStateMonitor

class LogBlockStateChangeListener(private val options: AlhSignalOptionHelper) : BlockStateChangeListener {

    override fun onStateChanged(monitor: BlockStateMonitor, newState: State) {
        if (!options.isListenerEnabled) {
            return
        }
        val blockName = monitor.contextBlock.humanName
        // Lists every current state from the monitor, not only newState; unnamed states are
        // dropped, and no states gives "current=[]".
        val current = monitor.currentStates.mapNotNull { it.name }.joinToString(", ")
        AlhSimulationUiLog.info("[ALH] State block=$blockName current=[$current]")
    }
}
