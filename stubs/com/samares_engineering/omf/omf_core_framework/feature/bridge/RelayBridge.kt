/* OMF replacement: the relay bridge. It talks to no outside server; the plug-in only shuts it down. */
package com.samares_engineering.omf.omf_core_framework.feature.bridge

object RelayBridge {
    fun shutdown() {}
}
