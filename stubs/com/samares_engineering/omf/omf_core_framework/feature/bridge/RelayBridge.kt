/*
 * OMF replacement: the relay bridge. It talks to no outside server: no room is ever opened, so there is
 * no room URL or pairing code, publications are dropped and no inbound signal arrives.
 */
package com.samares_engineering.omf.omf_core_framework.feature.bridge

object RelayBridge {
    private var inboundSignalHandler: ((String) -> Unit)? = null
    private var stateSource: (() -> Pair<String, String>)? = null

    /** No room: the pairing code of a room is never known. */
    val pairingCode: String? = null

    fun publishSignal(signal: String, id: String, timeMillis: Long) {}

    fun publishState(status: String, step: String) {}

    fun setInboundSignalHandler(handler: ((String) -> Unit)?) {
        inboundSignalHandler = handler
    }

    fun setStateSource(source: (() -> Pair<String, String>)?) {
        stateSource = source
    }

    /** No room is opened on any server. */
    fun roomUrl(): String? = null

    fun shutdown() {
        inboundSignalHandler = null
        stateSource = null
    }
}
