/*
 * Writes log messages to the UI console, gated on the listener option; until configure runs, the
 * check always passes.
 */
package com.dralelia.mbseShepherd.features.alhsignal.simulation

import com.dralelia.mbseShepherd.features.alhsignal.options.AlhSignalOptionHelper
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger

object AlhSimulationUiLog {

    private var listenerEnabled: () -> Boolean = { true }

    fun configure(options: AlhSignalOptionHelper) {
        // Captures the helper itself, so later option changes apply to each info call.
        listenerEnabled = { options.isListenerEnabled }
    }

    fun info(message: String) {
        if (!listenerEnabled()) {
            return
        }
        OMFLogger.infoToUIConsole(message)
    }
}
