/*
 * Implements SignalPublisher by forwarding every signal and every status and step update unchanged
 * to the matching RelayBridge call.
 */
package com.dralelia.mbseShepherd.features.pasturesentinel

import com.samares_engineering.omf.omf_core_framework.feature.bridge.RelayBridge

/** Publication via [RelayBridge]. */
object RelayPublisher : SignalPublisher {
    override fun publishSignal(signal: String, id: String, timeMillis: Long) =
        RelayBridge.publishSignal(signal, id, timeMillis)

    override fun publishState(status: String, step: String) =
        RelayBridge.publishState(status, step)
}
