/*
 * Takes the selected ports, pushes their interfaces across connectors to the connected ports
 * through PortInterfacePropagator.propagateAll in one barrier session, and logs a summary plus any
 * warnings. A null barrier result becomes a result with only a warning. When the result lists item
 * flows, a second, separate session redisplays those flows with their connectors on the active
 * diagram, using the connectors and itemFlows carried in the propagation result.
 */
package com.dralelia.mbseShepherd.features.signalports.actions

import com.dralelia.mbseShepherd.features.signalports.PortInterfacePropagator
import com.dralelia.mbseShepherd.features.signalports.PropagationResult
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.samares_engineering.omf.omf_core_framework.errormanagement2.OMFBarrierExecutor
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction
import com.samares_engineering.omf.omf_public_features.reverseitemflow.RealizedItemFlowDiagramDisplay

/**
 * Propagates the interface(s) of one or several ports across their
 * connector(s) to the connected port(s).
 */
@BrowserAction
@DiagramAction
@DeactivateListener
@MDAction(actionName = "Propagate Interface To Connected Port", category = "MBSE Shepherd")
class PropagatePortInterfaceAction : AUIAction() {

    /**
     * Unlike the compact-name action, every selected element must pass isPropagatable, so one
     * unsuitable element hides the action; the emptiness test is needed because all() is true on
     * an empty list.
     */
    override fun checkAvailability(selectedElements: MutableList<out Element>): Boolean =
        isProjectOpened() && selectedElements.isNotEmpty() && selectedElements.all { PortInterfacePropagator.isPropagatable(it) }

    override fun executeBrowserAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun executeDiagramAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun executeMenuAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun actionToPerform(selectedElements: MutableList<out Element>) = run(selectedElements)

    private fun run(selectedElements: MutableList<out Element>) {
        // Only Port instances reach propagateAll; the empty return guards the case where no
        // element of the selection is a Port.
        val ports = selectedElements.filterIsInstance<Port>()
        if (ports.isEmpty()) return

        // The names are not deduplicated here, so two selected ports both named sig label the
        // session "sig, sig"; blank text falls back to a count, e.g. "2 port(s)".
        val label = ports.mapNotNull { it.name }.joinToString(", ").ifBlank { "${ports.size} port(s)" }
        // Propagation for all ports runs as one session; a null return is reported as cancelled or
        // failed and leaves itemFlows empty, which skips the display step.
        val result = OMFBarrierExecutor.executeInSessionWithinBarrier(
            { PortInterfacePropagator.propagateAll(ports) },
            "Signal Ports: propagate interface of $label",
            feature
        ) ?: PropagationResult(warnings = listOf("Propagation was cancelled or failed."))

        // The count shown is the number of selected ports, not the number of connected ports the
        // propagation may have changed.
        OMFLogger.infoToUIConsole("[Signal Ports] ${ports.size} port(s): ${result.summary()}.")
        result.warnings.forEach { OMFLogger.warnToUIConsole("[Signal Ports] $it") }

        // Display the item flows of the affected connectors on the active diagram.
        if (result.itemFlows.isNotEmpty()) {
            // Redisplay runs in its own session only after the propagation session has returned,
            // and its return value is ignored.
            OMFBarrierExecutor.executeInSessionWithinBarrier(
                { RealizedItemFlowDiagramDisplay.redisplayOnActiveDiagram(result.connectors, result.itemFlows) },
                "Signal Ports: display item flows",
                feature
            )
        }
    }
}
