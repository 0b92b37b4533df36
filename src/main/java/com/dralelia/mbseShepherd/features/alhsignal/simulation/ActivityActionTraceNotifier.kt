/*
 * Keeps a process-wide, duplicate-free list of action trace listeners and forwards each visit to
 * them in registration order.
 */
package com.dralelia.mbseShepherd.features.alhsignal.simulation

import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.trace.ActivityActionVisit

object ActivityActionTraceNotifier {

    private val listeners = ArrayList<ActivityActionTraceListener>()

    fun addListener(listener: ActivityActionTraceListener) {
        synchronized(this) {
            // Duplicates are judged by equals, so adding the same listener twice keeps one entry.
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    fun removeListener(listener: ActivityActionTraceListener) {
        synchronized(this) {
            listeners.remove(listener)
        }
    }

    fun notifyActionActivated(visit: ActivityActionVisit) {
        // Calling listeners on a copy lets a callback add or remove listeners without disturbing
        // this loop.
        val snapshot = synchronized(this) { listeners.toList() }
        for (listener in snapshot) {
            listener.onActionActivated(visit)
        }
    }
}
