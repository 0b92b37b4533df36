/*
 * Runs signal-flow checks and appends SignalFlowIssue records to a list the caller supplies,
 * returning nothing. checkBoundaryPorts compares each boundary port against the computed routes
 * and declared inputs. checkConnector checks one connector's port declarations, directions and
 * realizing ItemFlows. It uses portInfoOf to resolve each end, either through the owning part's
 * PartInfo or through the boundary port list. The object keeps no fields, so the checks share only
 * the issues list and can run in any order.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.samares_engineering.omf.omf_core_framework.utils.profile.Profile

// Checks boundary ports, connectors and their item flows for signal declaration and direction problems.
object SignalFlowAnalyzer {

    /**
     * Reports INFO issues only. It adds one issue for each boundary port that carries signals but
     * is connected to nothing. For a connected port, it adds one issue for each declared signal
     * that no route delivers to the port and no input declares for it.
     */
    private fun checkBoundaryPorts(
        boundaryPorts: List<PortInfo>,
        routes: List<SignalRoute>,
        inputs: List<SignalInput>,
        issues: MutableList<SignalFlowIssue>
    ) {
        for (port in boundaryPorts) {
            if (port.signals.isNotEmpty() && port.connectedTo.isEmpty()) {
                issues.add(
                    SignalFlowIssue(
                        severity = Severity.INFO,
                        ruleId = "BOUNDARY_PORT_UNCONNECTED",
                        message = "Boundary port '${port.port.name}' carries ${port.signals.joinToString { it.signal.name }} but is connected to no part.",
                        elements = listOf(port.port)
                    )
                )
            } else {
                for (portSignal in port.signals) {
                    // A route covers the declaration when it ends at this port and isOrSpecializes
                    // holds between the route's signal and the port's signal, so the match need
                    // not be exact.
                    val routed = routes.any {
                        it.to.port == port.port && isOrSpecializes(it.signal, portSignal.signal)
                    }
                    // Inputs, unlike routes, must name exactly the declared signal on exactly this
                    // boundary port.
                    val declaredAsInput = inputs.any {
                        it.boundary == port.port && it.signal == portSignal.signal
                    }
                    if (!routed && !declaredAsInput && port.connectedTo.isNotEmpty()) {
                        issues.add(
                            SignalFlowIssue(
                                severity = Severity.INFO,
                                ruleId = "BOUNDARY_SIGNAL_UNUSED",
                                message = "Boundary port '${port.port.name}' declares '${portSignal.signal.name}' ('${portSignal.effective.label()}') but no inner part ${if (portSignal.effective.canReceive()) "receives it" else "sends it there"}.",
                                elements = listOf(port.port),
                                part = null,
                                signal = portSignal.signal
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Connectors with other than two ends are skipped. If an end has no port, the connector gets
     * one WARNING and no further checks. If an end's PortInfo cannot be resolved, the checks stop
     * without any issue.
     */
    private fun checkConnector(
        info: ConnectorInfo,
        byPart: Map<Property, PartInfo>,
        boundaryPorts: List<PortInfo>,
        routes: List<SignalRoute>,
        issues: MutableList<SignalFlowIssue>
    ) {
        val connector = info.connector
        if (info.ends.size != 2) {
            return
        }
        val endA = info.ends[0]
        val endB = info.ends[1]
        if (endA.port == null || endB.port == null) {
            // Uses the first end that names a part, so the issue is tied to a part when either end
            // has one, and to null otherwise.
            val subject = info.ends.firstNotNullOfOrNull { it.part }
            issues.add(
                SignalFlowIssue(
                    severity = Severity.WARNING,
                    ruleId = "CONNECTOR_NO_PORT",
                    message = "Connector '${SignalFlowAnalyzer.connectorLabel(connector)}' (${info.ends.joinToString(" - ") { it.label() }}) is attached to a part without port: signals cannot be routed through it.",
                    elements = listOf(connector),
                    part = subject
                )
            )
            return
        }
        val portA = portInfoOf(endA, byPart, boundaryPorts) ?: return
        val portB = portInfoOf(endB, byPart, boundaryPorts) ?: return
        // A connector that touches a boundary port is treated as delegation, where a signal must
        // keep the same direction on both ends. Between two inner parts the directions must differ
        // instead. For example, OUT on a boundary port and OUT on a part's port conform for
        // delegation, but OUT on both ends between two parts is an ERROR.
        val isDelegation = endA.isBoundary || endB.isBoundary
        val subject = endA.part ?: endB.part
        // Takes the union of both ends' signals without duplicates, so each signal is checked once
        // on this connector.
        val signals = (portA.signals.map { it.signal } + portB.signals.map { it.signal }).distinct()
        for (signal in signals) {
            val onA = portA.carries(signal)
            val onB = portB.carries(signal)
            if (!onA || !onB) {
                // Names the end that lacks the signal: when A carries it, the gap is on B.
                val missing = if (onA) endB else endA
                issues.add(
                    SignalFlowIssue(
                        severity = Severity.WARNING,
                        ruleId = "CONNECTOR_SIGNAL_ONE_SIDED",
                        message = "Connector ${endA.label()} - ${endB.label()}: '${signal.name}' is declared on one end only (missing on ${missing.label()}).",
                        elements = listOfNotNull(connector, missing.port),
                        part = subject,
                        signal = signal
                    )
                )
            } else {
                val dirA = portA.effectiveOf(signal)
                val dirB = portB.effectiveOf(signal)
                // Directions are compared only when both ends report one and neither is INOUT, so
                // an INOUT end is never flagged.
                if (dirA != null && dirB != null && dirA != SignalDirection.INOUT && dirB != SignalDirection.INOUT) {
                    val conforms = if (isDelegation) dirA == dirB else dirA != dirB
                    if (!conforms) {
                        val message = if (isDelegation) {
                            "Delegation connector ${endA.label()} - ${endB.label()}: '${signal.name}' is '${dirA.label()}' on one end and '${dirB.label()}' on the other (same direction expected)."
                        } else {
                            "Connector ${endA.label()} - ${endB.label()}: '${signal.name}' is '${dirA.label()}' on both ends (one end must be conjugated, or the FlowProperty directions are wrong)."
                        }
                        issues.add(
                            SignalFlowIssue(
                                severity = Severity.ERROR,
                                ruleId = "CONNECTOR_DIRECTION",
                                message = message,
                                elements = listOfNotNull(connector, endA.port, endB.port),
                                part = subject,
                                signal = signal
                            )
                        )
                    }
                }
            }
        }
        // ItemFlows are treated as documentation only. A routed signal with no conveying ItemFlow
        // gives INFO, while a conveyed Signal not declared on both port types gives a WARNING.
        val realizers = connector.get_informationFlowOfRealizingConnector()
        val itemFlows = realizers
            .filter { Profile._getSysml().itemFlow().`is`(it) }
        val conveyed = itemFlows.flatMap { it.conveyed }.toSet()
        val routedOnConnector = routes.filter { it.connector == connector }.map { it.signal }.distinct()
        // Uses plain set membership with no specialization check, unlike the boundary-port route
        // matching.
        val uncovered = routedOnConnector.filter { it !in conveyed }
        for (signal in uncovered) {
            issues.add(
                SignalFlowIssue(
                    severity = Severity.INFO,
                    ruleId = "ITEMFLOW_MISSING",
                    message = "Connector ${endA.label()} - ${endB.label()} routes '${signal.name}' without an ItemFlow conveying it (documentation only).",
                    elements = listOf(connector),
                    part = subject,
                    signal = signal
                )
            )
        }
        // Conveyed items that are not Signals are left out of the declaration check.
        val conveyedSignals = conveyed.mapNotNull { it as? Signal }
        for (signal in conveyedSignals.filter { !(portA.declares(it) && portB.declares(it)) }) {
            issues.add(
                SignalFlowIssue(
                    severity = Severity.WARNING,
                    ruleId = "ITEMFLOW_UNDECLARED",
                    message = "ItemFlow on connector ${endA.label()} - ${endB.label()} conveys '${signal.name}' which is not declared on both port types.",
                    elements = listOf(connector),
                    part = subject,
                    signal = signal
                )
            )
        }
    }

    /**
     * Port information for one end of a connector, or null when the end has no port
     * or its port is not known.
     */
    private fun portInfoOf(endpoint: Endpoint, byPart: Map<Property, PartInfo>, boundaryPorts: List<PortInfo>): PortInfo? {
        val port = endpoint.port ?: return null
        val part = endpoint.part
        // An end with no part is looked up among the boundary ports. Otherwise the part's PartInfo
        // resolves the port, and an unknown part or port gives null.
        return if (part == null) {
            boundaryPorts.find { it.port == port }
        } else {
            byPart[part]?.portInfo(port)
        }
    }
}
