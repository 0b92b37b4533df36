/*
 * Summarises one port: its interface block, per-signal directions and connected endpoints.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

/**
 * interfaceBlock is nullable, so callers must handle ports without one.
 */
data class PortInfo(
    val port: Port,
    val interfaceBlock: Class?,
    val signals: List<PortSignal>,
    val connectedTo: List<Endpoint>,
) {
    /**
     * Tries an exact match first, then the same test as declares, then the reverse test that
     * carries adds; the first hit's effective direction is returned, or null when nothing matches.
     */
    fun effectiveOf(signal: Signal): SignalDirection? =
        (signals.firstOrNull { it.signal == signal }
            ?: signals.firstOrNull { isOrSpecializes(signal, it.signal) }
            ?: signals.firstOrNull { isOrSpecializes(it.signal, signal) })?.effective

    /** True when the requested signal is, or specialises, a signal declared on this port. */
    fun declares(signal: Signal): Boolean = signals.any { isOrSpecializes(signal, it.signal) }

    /** True when this port declares the requested signal, or declares a specialisation of it. */
    fun carries(signal: Signal): Boolean = declares(signal) ||
        signals.any { isOrSpecializes(it.signal, signal) }
}
