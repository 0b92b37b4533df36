/*
 * Filters and logs captured simulation signals: eventMatches decides from the feature's options
 * whether a signal is handled, and process formats it into one info line.
 */
package com.dralelia.mbseShepherd.features.alhsignal.actions

import com.dralelia.mbseShepherd.features.alhsignal.AlhSignalFeature
import com.dralelia.mbseShepherd.features.alhsignal.simulation.AlhSimulationUiLog
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.ASimulationSignalAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.SimulationSignalEvent

class LogCapturedSignalAction : ASimulationSignalAction() {

    override fun eventMatches(event: SimulationSignalEvent): Boolean {
        // Throws ClassCastException if this action belongs to a feature other than
        // AlhSignalFeature.
        val feature = getFeature() as AlhSignalFeature
        val options = feature.alhSignalOptionHelper
        if (!options.isListenerEnabled) {
            return false
        }
        val filter = options.signalNameFilter
        if (filter.isBlank()) {
            return true
        }
        // Only the filter is trimmed and the match is exact and case-sensitive: filter " Start "
        // accepts signal "Start" but not "start".
        return filter.trim() == event.signalName
    }

    override fun process(event: SimulationSignalEvent) {
        val sourceName = event.sourceElement?.humanName ?: "unknown"
        val executionId = event.executionId.orElse("n/a")
        // A missing execution id prints "n/a"; a missing or empty context drops the context part.
        val context = event.contextDescription.orElse("")
        AlhSimulationUiLog.info(
            "[ALH] Signal \"${event.signalName}\" source=$sourceName execution=$executionId" +
                if (context.isEmpty()) "" else " context=$context"
        )
    }
}
