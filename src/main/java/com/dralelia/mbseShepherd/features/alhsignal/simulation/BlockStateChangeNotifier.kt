/*
 * Holds a process-wide list of block state listeners, ignoring duplicate registrations, and relays
 * each reported state change to all of them in registration order.
 */
package com.dralelia.mbseShepherd.features.alhsignal.simulation

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.state.BlockStateMonitor

object BlockStateChangeNotifier {

    private val listeners = ArrayList<BlockStateChangeListener>()

    fun addListener(listener: BlockStateChangeListener) {
        synchronized(this) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    fun removeListener(listener: BlockStateChangeListener) {
        synchronized(this) {
            listeners.remove(listener)
        }
    }

    fun notifyStateChanged(monitor: BlockStateMonitor, newState: State) {
        // Iterating a copy lets callbacks add or remove listeners, and the lock is not held while
        // listener code runs.
        val snapshot = synchronized(this) { listeners.toList() }
        for (listener in snapshot) {
            listener.onStateChanged(monitor, newState)
        }
    }
}
