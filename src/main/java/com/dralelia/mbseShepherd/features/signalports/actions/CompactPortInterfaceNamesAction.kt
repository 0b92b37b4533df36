/*
 * Every entry point funnels into one private run that keeps only the proxy ports from the
 * selection, renames them and their interfaces to compact names in a single barrier session, and
 * reports the outcome to the UI console. The renaming itself is done by
 * SignalPortCreator.applyCompactNames. If the barrier returns null, a result holding only a
 * warning is used instead, so the logging steps always have something to print.
 */
package com.dralelia.mbseShepherd.features.signalports.actions

import com.dralelia.mbseShepherd.features.signalports.CompactRenameResult
import com.dralelia.mbseShepherd.features.signalports.SignalPortCreator
import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.samares_engineering.omf.omf_core_framework.errormanagement2.OMFBarrierExecutor
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction

/**
 * Renames the selected proxy port(s) and their interface(s) to compact names.
 */
@BrowserAction
@DiagramAction
@DeactivateListener
@MDAction(actionName = "Compact Port And Interface Names", category = "MBSE Shepherd")
class CompactPortInterfaceNamesAction : AUIAction() {

    /**
     * The action is offered when at least one selected element is a proxy port according to
     * StmSignalScanner; non-port elements in the selection do not hide it, and run drops them
     * later.
     */
    override fun checkAvailability(selectedElements: MutableList<out Element>): Boolean =
        isProjectOpened() && selectedElements.any { StmSignalScanner.isProxyPort(it) }

    override fun executeBrowserAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun executeDiagramAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun executeMenuAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun actionToPerform(selectedElements: MutableList<out Element>) = run(selectedElements)

    private fun run(selectedElements: MutableList<out Element>) {
        // filterIsInstance gives applyCompactNames a list typed as Port, and the proxy check is
        // repeated because a mixed selection can pass availability.
        val ports = selectedElements.filterIsInstance<Port>().filter { StmSignalScanner.isProxyPort(it) }
        if (ports.isEmpty()) return

        // The label only names the session: distinct non-null names, so two ports named sig and
        // one named cmd give "sig, cmd"; if the joined text is blank, e.g. every name null, it
        // becomes "3 port(s)".
        val label = ports.mapNotNull { it.name }.distinct().joinToString(", ").ifBlank { "${ports.size} port(s)" }
        // All renames happen in one session inside the barrier; a null return is treated as
        // cancelled or failed and yields a result with no renames.
        val result = OMFBarrierExecutor.executeInSessionWithinBarrier(
            { SignalPortCreator.applyCompactNames(ports) },
            "Signal Ports: compact names of $label",
            feature
        ) ?: CompactRenameResult(warnings = listOf("Rename was cancelled or failed."))

        OMFLogger.infoToUIConsole("[Signal Ports] ${result.summary()}")
        // Each pair is destructured as old to new name; port renames print before interface
        // renames, and warnings print last through the warning channel.
        result.renames.forEach { (old, new) -> OMFLogger.infoToUIConsole("  - port: $old -> $new") }
        result.interfaceRenames.forEach { (old, new) -> OMFLogger.infoToUIConsole("  - interface: $old -> $new") }
        result.warnings.forEach { OMFLogger.warnToUIConsole("[Signal Ports] $it") }
    }
}
