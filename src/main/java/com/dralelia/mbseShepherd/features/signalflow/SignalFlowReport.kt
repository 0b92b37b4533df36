/*
 * Holds the outcome of a signal-flow check for one context class: its parts, boundary ports,
 * connectors, routes, inputs, the context's own sends and the issues found, plus derived totals.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

/**
 * As a data class it gets value equality and copy; diagram and focus are nullable, so a report can
 * exist without either.
 */
data class SignalFlowReport(
    val context: Class,
    val diagram: Diagram?,
    val focus: Property?,
    val parts: List<PartInfo>,
    val boundaryPorts: List<PortInfo>,
    val connectors: List<ConnectorInfo>,
    val routes: List<SignalRoute>,
    val inputs: List<SignalInput>,
    val contextSends: List<SendInfo>,
    val issues: List<SignalFlowIssue>,
) {
    /**
     * Scans the whole issue list on each call and returns zero when no issue has that severity or
     * the list is empty.
     */
    fun count(severity: Severity) = issues.count { it.severity == severity }

    // All signals sent or received by the parts or sent by the context, without duplicates, sorted by name
    val signals: List<Signal>
        get() =
            (parts.flatMap { p -> p.sends.map { it.signal } + p.receives.map { it.signal } } +
                contextSends.map { it.signal })
                .distinct()
                .sortedBy { it.name ?: "" }
}
