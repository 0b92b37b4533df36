/*
 * Checks the signal ports of one block part and appends a SignalFlowIssue to a caller-supplied
 * list for each finding: an untyped proxy port, a port that carries signals but has no connection,
 * a declared direction that the block's behavior does not honor, and a flow property without a
 * direction. When an inner block has no state machine of its own, the delegation helpers follow
 * connectors inward from a boundary port. They recurse through nested parts until they reach a
 * block that has a state machine, up to a fixed depth.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.dralelia.mbseShepherd.features.signalports.SignalOrigin
import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

object SignalFlowAnalyzer {

    /**
     * The ends of [block]'s connectors that continue from its boundary [port]: the (part, port) ends of
     * every connector that has [port] as one of its boundary ends.
     */
    private fun delegatedEnds(block: Class, port: Port): List<Endpoint> {
        // Parts are the non-port attributes whose type resolves to a block; endpointOf uses this
        // list to tell part ends apart from boundary ends.
        val parts = attributesOf(block).filter { it !is Port && StmSignalScanner.blockOf(it) != null }
        // Each connector that touches the port adds its own part ends. If several connectors reach
        // the same part, that end can appear more than once.
        return connectorsOf(block).flatMap { connector ->
            val ends = connector.end.map { endpointOf(it, block, parts) }
            // A connector reaches [port] onward when one of its ends IS that port (a boundary end);
            // then every part-end is an onward target.
            if (ends.none { it.isBoundary() && it.port == port }) emptyList()
            else ends.filter { it.part != null && it.port != null }
        }
    }

    /** Is [signal] (or a supertype of it) received by a block reached through the delegation from
     *  [port] — directly via that block's own STM, or nested through the blocks it is wired onward to? */
    private fun consumedThroughDelegation(block: Class, port: Port, signal: Signal, depth: Int): Boolean {
        // Past depth 4 the search stops and answers false, which bounds recursion through cyclic
        // or very deep wiring.
        if (depth > 4) return false
        for (end in delegatedEnds(block, port)) {
            // The `!!` cannot fail, because delegatedEnds returns only ends that have both a part
            // and a port; parts whose type is not a block are skipped.
            val inner = StmSignalScanner.blockOf(end.part!!) ?: continue
            // A block with its own state machine is decided by its scan alone and is not searched
            // further. Only a block without one is searched deeper, through the inner port of the
            // end.
            val scan = StmSignalScanner.scanBlock(inner)
            // A consumer reached directly through its own STM, or nested through the blocks it is wired
            // onward to?
            val consumes = if (scan.stateMachines.isNotEmpty()) scan.uses.any { use ->
                isOrSpecializes(signal, use.signal) && use.occurrences.any { it.origin != SignalOrigin.SEND }
            } else consumedThroughDelegation(inner, end.port!!, signal, depth + 1)
            // The first consumer found ends the search; any occurrence other than a send counts as
            // consumption.
            if (consumes) return true
        }
        return false
    }

    /** Is [signal] (or a subtype of it) sent on the delegated port by a block reached through a connector
     *  run onward from [port] — directly from the inner block's STM, or nested several levels deep? */
    private fun producedThroughDelegation(block: Class, port: Port, signal: Signal, depth: Int): Boolean {
        if (depth > 4) return false
        for (end in delegatedEnds(block, port)) {
            val inner = StmSignalScanner.blockOf(end.part!!) ?: continue
            val scan = StmSignalScanner.scanBlock(inner)
            // The subtype test runs in the opposite direction to consumption: here the used signal
            // must specialize the queried one. The send must also target exactly the inner port of
            // this connector end.
            val sends = if (scan.stateMachines.isNotEmpty()) scan.uses.any { use ->
                isOrSpecializes(use.signal, signal) && use.occurrences.any {
                    (it.action as? SendSignalAction)?.onPort == end.port
                }
            } else producedThroughDelegation(inner, end.port!!, signal, depth + 1)
            if (sends) return true
        }
        return false
    }

    // ── Ports ──────────────────────────────────────────────────────────────────

    private fun checkPorts(info: PartInfo, out: MutableList<SignalFlowIssue>) {
        for (port in info.ports) {
            // An untyped proxy port carries no signal.
            if (port.port.type == null && StmSignalScanner.isProxyPort(port.port)) {
                out += SignalFlowIssue(
                    Severity.WARNING, "PORT_UNTYPED",
                    "Port '${port.port.name}' of '${info.block.name}' is not typed: it carries no signal.",
                    listOf(port.port), info.part
                )
            }
            // The message prefers the declared direction of each signal and falls back to the
            // effective one.
            if (port.signals.isNotEmpty() && port.connectedTo.isEmpty()) {
                out += SignalFlowIssue(
                    Severity.WARNING, "PORT_UNCONNECTED",
                    "Port ${label(info.part)}.${port.port.name} carries ${
                        port.signals.joinToString { s ->
                            val dir = s.declared ?: s.effective
                            "${label(dir)} ${s.signal.name}"
                        }
                    } but is not connected in this context.",
                    listOf(port.port, info.part), info.part
                )
            }
            // Effective direction vs actual use.
            for (s in port.signals) {
                // Sent = a send of the signal (or a subtype of it) on this very port.
                val sentOnPort = info.sends.any {
                    // A send of the signal on a different port of the same block does not count as
                    // use of this port.
                    isOrSpecializes(it.signal, s.signal) && it.onPort == port.port
                }
                // Consumed by the STM, or received as the signal or a subtype of it.
                val consumed = info.consumes(s.signal) || info.receives.any { isOrSpecializes(it.signal, s.signal) }
                // An IN port is flagged when the signal is never consumed and an OUT port when it
                // is never sent here. An INOUT port is flagged only when both are missing, and a
                // null direction is never flagged.
                val mismatch = when (s.effective) {
                    SignalDirection.IN -> !consumed
                    SignalDirection.OUT -> !sentOnPort
                    SignalDirection.INOUT -> !sentOnPort && !consumed
                    null -> false
                }
                // Blocks without behavior are not flagged, since they would otherwise fail every
                // direction check.
                if (mismatch && info.hasBehavior) {
                    out += SignalFlowIssue(
                        Severity.INFO, "PORT_SIGNAL_UNUSED",
                        "Port ${label(info.part)}.${port.port.name} declares '${s.signal.name}' as '${label(s.effective)}' " +
                            "but the STM of '${info.block.name}' never ${if (s.effective == SignalDirection.IN) "consumes it." else "sends it on this port."}",
                        listOf(port.port), info.part, s.signal
                    )
                }
                // A flow property with no direction.
                if (s.declared == null) {
                    // This warning is independent of the mismatch check, so one signal can produce
                    // both issues.
                    out += SignalFlowIssue(
                        Severity.WARNING, "FLOW_NO_DIRECTION",
                        "FlowProperty '${s.signal.name}' of '${port.interfaceBlock?.name}' has no direction.",
                        listOfNotNull(port.interfaceBlock, port.port), info.part, s.signal
                    )
                }
            }
        }
    }

    /** Human label for a declared direction; tolerant of absence. */
    private fun label(direction: SignalDirection?): String = when (direction) {
        // A missing direction is shown as "?".
        SignalDirection.IN -> "in"; SignalDirection.OUT -> "out"; SignalDirection.INOUT -> "inout"; null -> "?"
    }
}
