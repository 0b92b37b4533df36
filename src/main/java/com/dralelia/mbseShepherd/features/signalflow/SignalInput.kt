package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

/**
 * A [signal] entering through the [boundary] port and reaching [to] over [connector].
 */
data class SignalInput(
    val signal: Signal,
    val boundary: Port,
    val to: Endpoint,
    val connector: Connector,
)
