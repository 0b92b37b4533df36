/*
 * Immutable tally of one signal port creation run: counters for ports, InterfaceBlocks,
 * FlowProperties, inout widenings and On Port links, plus the created Port elements and warnings.
 * summary gives a one-line report, and createdPortsListing gives one line per created port.
 */
package com.dralelia.mbseShepherd.features.signalports

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

/** Counters, created ports and warnings collected during signal port creation. */
data class SignalCreationResult(
    val createdPorts: Int = 0,
    val reusedPorts: Int = 0,
    val createdInterfaceBlocks: Int = 0,
    val createdFlowProperties: Int = 0,
    val reusedFlowProperties: Int = 0,
    val widenedToInOut: Int = 0,
    val warnings: List<String> = emptyList(),
    /** The ports that were created. */
    val createdPortElements: List<Port> = emptyList(),
    /** Number of `On Port` links that were set. */
    val onPortsSet: Int = 0
) {
    /**
     * Counters appear in a fixed order, with onPortsSet printed last. The warnings suffix is added
     * only when the warnings list is non-empty.
     */
    fun summary(): String {
        val sb = StringBuilder()
        sb.append("$createdPorts port(s) created, $reusedPorts reused")
        sb.append(", $createdInterfaceBlocks InterfaceBlock(s) created")
        sb.append(", $createdFlowProperties FlowProperty(ies) created, $reusedFlowProperties already present")
        sb.append(", $widenedToInOut widened to inout")
        sb.append(", $onPortsSet On Port link(s)")
        if (warnings.isNotEmpty()) sb.append(" - warnings: ").append(warnings.joinToString(" ; "))
        return sb.toString()
    }

    /** One line per created port: "  - portName (on ownerName)"; null when no port was created. */
    fun createdPortsListing(): String? {
        // An empty list yields null, not an empty string.
        if (createdPortElements.isEmpty()) return null
        // as? turns a null or unnamed owner into "?" instead of throwing, so a port "p1" on block
        // "B" gives "  - p1 (on B)".
        return createdPortElements.joinToString("\n") { port ->
            val owner = port.owner as? NamedElement
            "  - ${port.name} (on ${owner?.name ?: "?"})"
        }
    }
}
