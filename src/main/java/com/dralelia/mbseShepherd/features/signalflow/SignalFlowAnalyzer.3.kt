/*
 * Checks how each signal send of a part uses its On Port and turns the valid paths into signal
 * routes. For every send, the routing method either records issues and stops, or records issues
 * and still builds one route per connector end opposite the sending port. The caller owns the
 * routes and issues lists, and this code only appends to them. The part lookup map and the
 * boundary port list are passed through unchanged to route().
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property

object SignalFlowAnalyzer {

    /**
     * Checks every signal send of a part against its On Port, reports the problems found and
     * routes the signal to each endpoint connected opposite the sending port.
     */
    private fun routeSends(
        info: PartInfo,
        byPart: Map<Property, PartInfo>,
        boundaryPorts: List<PortInfo>,
        connectors: List<ConnectorInfo>,
        routes: MutableList<SignalRoute>,
        issues: MutableList<SignalFlowIssue>
    ) {
        // Decides the no-port case: a send without a port counts as acceptable only when its
        // signal is in this set.
        val internal = internalSignals(info)
        for (send in info.sends) {
            // Blank parts are dropped before joining, so state "Idle" with an empty activity gives
            // "send 'X' (Idle)".
            val where = "send '${send.actionName}' (${listOf(send.state, send.activity)
                .filter { it.isNotBlank() }.joinToString(" / ")})"
            val port = send.onPort
            if (port == null) {
                // No port : only acceptable if the signal never leaves the instance.
                val outPorts = info.ports.filter {
                    it.declares(send.signal) &&
                        canSend(it.effectiveOf(send.signal)) &&
                        it.connectedTo.isNotEmpty()
                }
                // An INFO is raised only when the signal is internal and some outgoing port
                // exists. An internal signal with no such port raises nothing.
                if (send.signal in internal && outPorts.isNotEmpty()) {
                    issues.add(SignalFlowIssue(
                        Severity.INFO, "SEND_SELF_ONLY",
                        "Part '${info.part.label()}': $where of '${send.signal.name}' has no On Port, " +
                            "so it only reaches '${info.block.name}' itself, although port(s) " +
                            "${outPorts.joinToString{ it.port.label() }} declare it out towards " +
                            "${outPorts.flatMap { it.connectedTo }.joinToString { it.toString() }}.",
                        listOf(send.action, outPorts.first().port), info.part, send.signal))
                }
                // This case is exclusive with the INFO above, since the two checks test opposite
                // results of the internal membership test.
                if (send.signal !in internal) {
                    issues.add(SignalFlowIssue(
                        Severity.WARNING, "SEND_NO_PORT",
                        "Part '${info.part.label()}': $where of '${send.signal.name}' has no On Port " +
                            "and the signal is not consumed inside the block: it never leaves " +
                            "'${info.block.name}'.",
                        listOf(send.action, info.part), info.part, send.signal))
                }
                // A send with no port is never routed.
                continue
            }
            // A null result means the port is not among this part's ports, so the send is reported
            // as foreign and skipped.
            val portInfo = info.portInfo(port)
            if (portInfo == null) {
                // Port not owned by the instance : a port belonging to another part cannot be
                // used by this one.
                issues.add(SignalFlowIssue(
                    Severity.ERROR, "SEND_FOREIGN_PORT",
                    "Part '${info.part.label()}': $where of '${send.signal.name}' targets port " +
                        "'${port.name}' (owned by '${(port.owner as? Classifier)?.name}'), " +
                        "not a port of '${info.block.name}'.",
                    listOf(send.action, port), info.part, send.signal))
                continue
            }
            // The else-if reports at most one error per send: a missing declaration is reported
            // before the direction is checked.
            if (!portInfo.declares(send.signal)) {
                issues.add(SignalFlowIssue(
                    Severity.ERROR, "SEND_PORT_UNDECLARED",
                    "Part '${info.part.label()}': $where sends '${send.signal.name}' on port " +
                        "'${port.name}' whose type ${portInfo.interfaceBlock?.name?.let { "'$it'" } ?: "(none)"} has no FlowProperty for it.",
                    listOf(send.action, port), info.part, send.signal))
            } else if (!canSend(portInfo.effectiveOf(send.signal))) {
                issues.add(SignalFlowIssue(
                    Severity.ERROR, "SEND_PORT_WRONG_DIRECTION",
                    "Part '${info.part.label()}': $where sends '${send.signal.name}' on port " +
                        "'${port.name}' where it is '${portInfo.effectiveOf(send.signal).label()}'" +
                        (if (port.isConjugated) " (conjugated)" else "") + ".",
                    listOf(send.action, port), info.part, send.signal))
            }
            // The signal only arrives somewhere if the port is connected.
            val from = Endpoint(info.part, port)
            // Pairs each connector touching the sending endpoint with each of its other ends. A
            // three-ended connector gives two pairs, and two connectors give pairs from both.
            val opposites = connectors.filter { from in it.ends }.flatMap { c ->
                c.ends.filter { it != from }.map { c.connector to it }
            }
            // An empty list only raises a warning. The loop below then adds no route.
            if (opposites.isEmpty()) {
                issues.add(SignalFlowIssue(
                    Severity.WARNING, "SEND_PORT_UNCONNECTED",
                    "Part '${info.part.label()}': '${send.signal.name}' is sent on port " +
                        "'${port.name}', which is not connected in '${(info.part.owner as? Classifier)?.name}': " +
                        "the signal is lost.",
                    listOf(port, send.action), info.part, send.signal))
            }
            // Routes are built even after an undeclared-signal or wrong-direction error, because
            // those branches do not continue.
            for ((connector, to) in opposites) {
                routes.add(route(send.signal, from, to, connector, byPart, boundaryPorts, issues))
            }
        }
    }

}
