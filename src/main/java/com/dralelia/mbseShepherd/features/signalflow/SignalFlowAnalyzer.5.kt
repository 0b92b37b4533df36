/*
 * Checks how signals move inside a context and reports problems as SignalFlowIssue entries.
 * checkContextSends follows each send of a context activity: a send on a boundary port becomes
 * routes along every connector touching that port, and a send on a part's port is checked against
 * what that part consumes. checkDeliveries then asks whether each signal a part waits for has any
 * source. Both methods add to a shared issues list, and checkDeliveries reads the routes that
 * checkContextSends appends, so routes must be complete before deliveries are checked.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property

object SignalFlowAnalyzer {

    private fun checkContextSends(
        sends: List<SendInfo>,
        boundaryPorts: List<PortInfo>,
        byPart: Map<Property, PartInfo>,
        connectors: List<ConnectorInfo>,
        routes: MutableList<SignalRoute>,
        issues: MutableList<SignalFlowIssue>,
    ) {
        for (send in sends) {
            val port = send.onPort
            if (port == null) {
                issues += SignalFlowIssue(
                    severity = Severity.INFO,
                    code = "CONTEXT_SEND_NO_PORT",
                    message = "Context activity '${send.activity}': send '${send.actionName}' of " +
                        "'${send.signal.name}' has no On Port: delivery depends on its target pin.",
                    elements = listOf(send.action),
                    part = null,
                    signal = send.signal,
                )
                continue
            }
            // A port of the context itself is matched first, so that port is never also treated as
            // a part's port.
            val boundary = boundaryPorts.firstOrNull { it.port == port }
            if (boundary != null) {
                // The null part marks the context level as this end. Each connector end other than
                // this one gets a route, and route() may add its own issues while building it.
                val from = Endpoint(null, port)
                val connected = connectors.filter { from in it.ends }
                for (external in connected) {
                    for (to in external.ends.filter { it != from }) {
                        routes += route(send.signal, from, to, external.connector, byPart, boundaryPorts, issues)
                    }
                }
                continue
            }
            // Otherwise every part whose block has this port is a target, so one send can reach
            // several parts typed by the same block.
            val targets = byPart.values.filter { it.portInfo(port) != null }
            // With no target, the loop below does nothing and this warning is the only result.
            if (targets.isEmpty()) {
                issues += SignalFlowIssue(
                    severity = Severity.WARNING,
                    code = "CONTEXT_SEND_FOREIGN_PORT",
                    message = "Context activity '${send.activity}': send of '${send.signal.name}' targets " +
                        "port '${port.name}' which belongs to no part of the context.",
                    elements = listOf(send.action, port),
                    part = null,
                    signal = send.signal,
                )
            }
            for (target in targets) {
                // A target that receives the signal but never uses it still gets the signal, so
                // this is a warning and no route is built.
                if (!target.consumes(send.signal)) {
                    issues += SignalFlowIssue(
                        severity = Severity.WARNING,
                        code = "SIGNAL_NOT_CONSUMED",
                        message = "Context activity '${send.activity}' injects '${send.signal.name}' into " +
                            "${label(target.part)}.${port.name}, but no transition or accept of '${target.block.name}' " +
                            "uses it.",
                        elements = listOf(send.action, target.part),
                        part = target.part,
                        signal = send.signal,
                    )
                }
            }
        }
    }

    // --- A received signal is delivered ---------------------------------------------------

    private fun checkDeliveries(
        info: PartInfo,
        byPart: Map<Property, PartInfo>,
        routes: List<SignalRoute>,
        inputs: List<SignalInput>,
        contextSends: List<SendInfo>,
        issues: MutableList<SignalFlowIssue>,
    ) {
        val internalSignals = internalSignals(info)
        // Grouping by signal gives one issue per awaited signal, listing every place that waits
        // for it.
        for ((signal, occurrences) in info.receives.groupBy { it.signal }) {
            if (signal in internalSignals) continue
            // A route counts only if its status is CONSUMED and it carries the awaited signal or a
            // specialization of it.
            val fromRoutes = routes.any {
                it.to.part == info.part && isOrSpecializes(it.signal, signal) &&
                    it.status == RouteStatus.CONSUMED
            }
            // The arguments are in the opposite order here: the awaited signal must equal or
            // specialize the input's signal.
            val fromInputs = inputs.any { it.to.part == info.part && isOrSpecializes(signal, it.signal) }
            // A context send without an On Port never counts; otherwise its port must belong to
            // this part.
            val fromContext = contextSends.any { isOrSpecializes(it.signal, signal) && it.onPort?.let(info::portInfo) != null }
            // A connected producer part without behaviour may still relay the signal through its internal parts.
            val fromDelegation = info.ports.any { port ->
                port.declares(signal) && canReceive(port.effectiveOf(signal)) &&
                    port.connectedTo.any { end ->
                        val producer = end.part?.let(byPart::get)
                        // Only producers without behaviour are searched, starting at depth 0
                        // through their internal parts.
                        producer != null && end.port != null && !producer.hasBehavior &&
                            producedThroughDelegation(producer.block, end.port, signal, 0)
                    }
            }
            // Any one source is enough for the signal to count as delivered.
            val delivered = fromRoutes || fromInputs || fromContext || fromDelegation
            if (!delivered) {
                val inputPorts = info.ports.filter { it.declares(signal) && canReceive(it.effectiveOf(signal)) }
                // The first matching case gives the reason. For example, two in ports that are
                // both unconnected give the "not connected" text. The code below tests the same
                // conditions in the same order, so the code and the message always agree.
                val reason = when {
                    inputPorts.isEmpty() ->
                        "no port of '${info.block.name}' declares it as in/inout"
                    inputPorts.all { it.connectedTo.isEmpty() } ->
                        "its input port(s) ${inputPorts.joinToString { "'${it.name}'" }} are not connected"
                    else ->
                        "no part connected to ${inputPorts.joinToString { "'${it.port.name}'" }} sends it " +
                            "and no boundary port brings it"
                }
                issues += SignalFlowIssue(
                    severity = Severity.WARNING,
                    code = if (inputPorts.isEmpty()) "SIGNAL_NO_INPUT_PORT"
                    else if (inputPorts.all { it.connectedTo.isEmpty() }) "SIGNAL_INPUT_UNCONNECTED" else "SIGNAL_NEVER_SENT",
                    message = "Part '${label(info.part)}' waits for '${signal.name}' " +
                        "(${occurrences.joinToString { it.where() }}) but $reason: it never fires in simulation.",
                    elements = occurrences.mapNotNull { it.element } +
                        listOfNotNull(inputPorts.firstOrNull()?.port, info.part),
                    part = info.part,
                    signal = signal,
                )
            }
        }
    }
}
