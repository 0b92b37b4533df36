/*
 * Gates log messages on the listener option; until configure runs, the check always passes.
 */
package com.dralelia.mbseShepherd.features.alhsignal.simulation

import com.dralelia.mbseShepherd.features.alhsignal.options.AlhSignalOptionHelper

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
        // Messages are not written anywhere.
    }
}
