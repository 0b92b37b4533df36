/*
 * Works out where each signal goes across the connectors of a context block. route follows one
 * signal from its sending end to the far end of a connector and gives one outcome: not delivered
 * for lack of a port, leaving through a boundary port, not analysed, port mismatch, ignored, or
 * consumed. While doing so it adds warnings or info items to a list that the caller owns.
 * boundaryInputs lists the signals that enter from boundary ports into direct parts, and
 * internalSignals collects the signals that never leave a part. All three depend on the byPart
 * map, keyed by part property, and on PortInfo lookups.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.SignalScope
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector

object SignalFlowAnalyzer {

    /**
     * Starting from an end emitting [signal]: follow the connector and describe what
     * happens on the other end — consumed, boundary output, ignored or port mismatch.
     */
    private fun route(
        signal: Signal,
        from: Endpoint,
        to: Endpoint,
        connector: Connector,
        byPart: Map<Property, PartInfo>,
        boundaryPorts: List<PortInfo>,
        issues: MutableList<SignalFlowIssue>,
    ): SignalRoute {
        // A connector end that has no port still yields a route, so callers see the connector, but
        // its status is PORT_MISMATCH with no consumers.
        if (to.port == null) {
            issues += SignalFlowIssue(
                Severity.WARNING, "ROUTE_NO_PORT",
                "'${signal.name}' from ${from.label()} goes through connector " +
                    "'${connectorLabel(connector)}' attached to part '${to.part?.let { it.label() }}' " +
                    "without port: it is not delivered.",
                listOf(connector), from.part, signal,
            )
            return SignalRoute(signal, from, to, connector, RouteStatus.PORT_MISMATCH, emptyList())
        }

        if (to.isBoundary) {
            // The boundary port is matched by port identity. If no match is found, compatible is
            // false and the message reports the signal as not declared.
            val boundary = boundaryPorts.firstOrNull { it.port == to.port }
            // The boundary port must allow sending the signal with its effective direction,
            // because the signal is leaving the context.
            val compatible = boundary != null && canSend(boundary.effectiveOf(signal))
            if (!compatible) {
                issues += SignalFlowIssue(
                    Severity.WARNING, "ROUTE_BOUNDARY_MISMATCH",
                    "'${signal.name}' from ${from.label()} leaves through boundary port " +
                        "'${to.port.name}' which does " +
                        (if (boundary != null && boundary.declares(signal))
                            "declare it as '${label(boundary.effectiveOf(signal))}' (out expected)."
                        else "not declare it."),
                    listOf(to.port, connector), from.part, signal,
                )
            }
            return SignalRoute(
                signal, from, to, connector,
                if (compatible) RouteStatus.EXTERNAL_OUTPUT else RouteStatus.PORT_MISMATCH,
                emptyList(),
            )
        }

        // Internal destination: which part, which port.
        val receiver = to.part?.let { byPart[it] }
        // A part that is missing from byPart, such as a nested part or an unresolved end, gets
        // only an INFO item instead of a warning, but its route is still marked PORT_MISMATCH.
        if (receiver == null) {
            // Unresolved end or a part which is not a direct part of the context:
            // delivery is not analysed.
            issues += SignalFlowIssue(
                Severity.INFO, "ROUTE_NOT_ANALYSED",
                "'${signal.name}' from ${from.label()} goes to ${to.label()}, which is not a direct part of the context " +
                    "(nested or unresolved end): delivery not analysed.",
                listOf(connector), from.part, signal,
            )
            return SignalRoute(signal, from, to, connector, RouteStatus.PORT_MISMATCH, emptyList())
        }

        val portInfo = receiver.portInfo(to.port)
        // A mismatch here is reported but does not return early. The same route can therefore also
        // raise SIGNAL_NOT_CONSUMED below.
        if (portInfo == null || !portInfo.declares(signal) ||
            !canReceive(portInfo.effectiveOf(signal))
        ) {
            issues += SignalFlowIssue(
                Severity.WARNING, "ROUTE_PORT_MISMATCH",
                "'${signal.name}' from ${from.label()} reaches ${to.label()} where it is " +
                    (if (portInfo != null && portInfo.declares(signal))
                        "'${label(portInfo.effectiveOf(signal))}' (in expected)."
                    else "not declared."),
                listOf(to.port, connector), receiver.part, signal,
            )
        }

        // Consumed by a matching reception of the receiver, otherwise, for a part without
        // behaviour, through delegation via its ports.
        val consumers = receiver.receives.filter { isOrSpecializes(signal, it.signal) }
        // Because && short-circuits, delegation is checked only when no reception matches and the
        // receiving block has no behaviour. The search starts at depth 0.
        val delegatedConsumption = consumers.isEmpty() && !receiver.hasBehavior &&
            consumedThroughDelegation(receiver.block, to.port, signal, 0)
        if (consumers.isEmpty() && !delegatedConsumption) {
            issues += SignalFlowIssue(
                Severity.WARNING, "SIGNAL_NOT_CONSUMED",
                "'${signal.name}' sent by ${from.label()} reaches ${to.label()}, but no transition or " +
                    "accept of '${receiver.block.name}' uses it: the signal is ignored in simulation.",
                listOf(receiver.part, to.port, connector), receiver.part, signal,
            )
        }

        // The port check is repeated to pick the status. If the port declares the signal as
        // receivable and nothing consumes it, the status is NOT_CONSUMED. If the port fails the
        // check, the status is PORT_MISMATCH even when consumers were found, and those consumers
        // are still returned.
        val status = if (portInfo != null && portInfo.declares(signal) &&
            canReceive(portInfo.effectiveOf(signal))
        ) {
            if (consumers.isEmpty() && !delegatedConsumption) RouteStatus.NOT_CONSUMED
            else RouteStatus.CONSUMED
        } else {
            RouteStatus.PORT_MISMATCH
        }
        return SignalRoute(signal, from, to, connector, status, consumers)
    }

    /**
     * Signals entering through the boundary ports: each boundary port connected through
     * a connector to a part port, for the signals both ports can receive.
     */
    private fun boundaryInputs(
        boundaryPorts: List<PortInfo>,
        byPart: Map<Property, PartInfo>,
    ): List<SignalInput> = boundaryPorts.flatMap { boundary ->
        boundary.connectedTo.flatMap { endpoint ->
            val port = endpoint.port ?: return@flatMap emptyList()
            val receiver = endpoint.part?.let { byPart[it] }
            val portInfo = receiver?.portInfo(port)
                ?: return@flatMap emptyList()
            // The connector is the first one attached to any end of the boundary port that also
            // has an end whose role is the part port. If there is no such connector, this endpoint
            // adds no inputs.
            val connector = boundary.port.end.mapNotNull { it._connectorOfEnd }
                .firstOrNull { c -> c.end.any { it.role == port } }
                ?: return@flatMap emptyList()
            // A signal is kept only if it passes canReceive on both the part port and the boundary
            // port. For example, a signal that the boundary declares with a direction failing
            // canReceive is dropped.
            portInfo.signals
                .filter { canReceive(it.effective) && canReceive(boundary.effectiveOf(it.signal)) }
                .map { SignalInput(it.signal, boundary.port, endpoint, connector) }
        }
    }

    /**
     * Signals which stay inside a part: either used with the internal scope, or sent
     * without a port and received by the part itself.
     */
    private fun internalSignals(info: PartInfo): Set<Signal> {
        // Sends that have no target port count as sends to the part itself.
        val selfSendTargets = info.sends.filter { it.onPort == null }
            .map { it.signal }
            .toSet()
        val fromMarks = info.scan.uses
            .filter { it.scope == SignalScope.INTERNAL }
            .map { it.signal }
            .toSet()
        // This matches on exact signal equality, so a reception of a more general signal does not
        // pick up a port-less send of a more specific one. Signals found both here and in the
        // marks appear only once, because the result is a set.
        val reloops = info.receives
            .map { it.signal }
            .filter { it in selfSendTargets }
        return fromMarks + reloops
    }
}
