/*
 * Pairs a signal with its declared and effective direction on a port; both may be null.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

data class PortSignal(
    val signal: Signal,
    val declared: SignalDirection?,
    val effective: SignalDirection?,
)
