package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector

/**
 * A [signal] carried from [from] to [to] over [connector], with its [status] and the receivers
 * that consume it.
 */
data class SignalRoute(
    val signal: Signal,
    val from: Endpoint,
    val to: Endpoint,
    val connector: Connector,
    val status: RouteStatus,
    val consumedBy: List<ReceiveInfo>,
)
