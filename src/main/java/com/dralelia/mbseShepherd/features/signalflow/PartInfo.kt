/*
 * Holds what was gathered about one part for signal-flow analysis; the helpers are linear searches
 * over its lists.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.SignalScan
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

/** A part with its block, scan result, ports, sent and received signals and states. */
data class PartInfo(
    val part: Property,
    val block: Class,
    val scan: SignalScan,
    val ports: List<PortInfo>,
    val sends: List<SendInfo>,
    val receives: List<ReceiveInfo>,
    val states: List<String>,
) {
    /**
     * Only the scan's state machines decide this; an empty list means no behaviour.
     */
    val hasBehavior: Boolean get() = scan.stateMachines.isNotEmpty()
    fun consumes(signal: Signal): Boolean = receives.any { it.signal == signal }
    /**
     * Returns the first entry whose port equals the given one, or null when absent.
     */
    fun portInfo(port: Port): PortInfo? = ports.firstOrNull { it.port == port }
}
