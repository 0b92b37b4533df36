package com.dralelia.mbseShepherd.features.signalports

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

/** A selected signal, with the direction to apply to the port. */
data class SelectedSignal(
    val signal: Signal,
    val direction: SignalDirection,
    /** Explicit port name; empty if none was given. */
    val portName: String = ""
)
