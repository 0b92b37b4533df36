/*
 * Offers cascade deletion from the browser, diagrams and the menu for a non-empty selection whose
 * elements are all supported by CascadeDeletePlanner. run first builds the plan outside any
 * session. It stops with a warning when planning throws or the plan is empty. It then asks for
 * confirmation in a modal dialog, and only after OK does it execute the plan in a session through
 * the barrier. Finally it logs the totals and each failure.
 */
package com.dralelia.mbseShepherd.features.cascadedelete.actions

import com.dralelia.mbseShepherd.features.cascadedelete.CascadeDeletePlanner
import com.dralelia.mbseShepherd.features.cascadedelete.CascadePlan
import com.dralelia.mbseShepherd.features.cascadedelete.CascadeResult
import com.nomagic.magicdraw.ui.dialogs.MDDialogParentProvider
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.samares_engineering.omf.omf_core_framework.errormanagement2.OMFBarrierExecutor
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction

import javax.swing.JOptionPane
import javax.swing.JTextArea

@BrowserAction
@DiagramAction
@DeactivateListener
@MDAction(
    actionName = "Cascade Delete",
    category = "MBSE Shepherd"
)
class CascadeDeleteAction : AUIAction() {

    /** Pure predicate: project open + each item of the selection of a supported type. */
    override fun checkAvailability(selectedElements: List<Element>): Boolean =
        isProjectOpened()
                && selectedElements.isNotEmpty()
                && selectedElements.all { CascadeDeletePlanner.isSupported(it) }

    override fun executeBrowserAction(selectedElements: List<Element>) = run(selectedElements)
    override fun executeDiagramAction(selectedElements: List<Element>) = run(selectedElements)
    override fun executeMenuAction(selectedElements: List<Element>) = run(selectedElements)
    override fun actionToPerform(selectedElements: List<Element>) = run(selectedElements)

    private fun run(selectedElements: List<Element>) {
        // Any exception from planning becomes a console warning, and run returns before any dialog
        // or session.
        val plan = runCatching { CascadeDeletePlanner.plan(selectedElements) }.getOrElse { error ->
            OMFLogger.warnToUIConsole("[Cascade Delete] Analysis failed: ${error.message}")
            return
        }
        if (plan.isEmpty) {
            OMFLogger.warnToUIConsole("[Cascade Delete] Nothing to delete.")
            return
        }
        // Confirmation is asked before the session is opened.
        if (!confirm(plan)) return

        // The session name carries the selection size, for example "Cascade Delete: 3 element(s)".
        // A null result ends run without a summary.
        val report = OMFBarrierExecutor.executeInSessionWithinBarrier<CascadeResult>(
            { plan.execute() },
            "Cascade Delete: ${selectedElements.size} element(s)",
            feature,
            true
        ) ?: return

        // The first number counts roots actually removed, while plan.all.size is the planned
        // total. This gives, for example, "2 element(s) removed (15 with their content), 1 kept."
        OMFLogger.infoToUIConsole(
            "[Cascade Delete] ${report.removed} element(s) removed " +
                    "(${plan.all.size} with their content), ${plan.kept.size} kept."
        )
        // Elements whose removal failed, with the error message.
        report.failures.forEach { OMFLogger.warnToUIConsole("[Cascade Delete] Not removed: $it") }
    }

    /** Modal summary: what will disappear, what is kept and the reason. */
    private fun confirm(plan: CascadePlan): Boolean {
        // Labels are sorted so the listing does not depend on selection order. The "Kept" section
        // appears only when some element is kept.
        val text = buildString {
            appendLine("Deleted (${plan.all.size} elements with their content):")
            plan.topLevel
                .map { CascadeDeletePlanner.labelOf(it) }
                .sorted()
                .forEach { appendLine("  - $it") }
            if (plan.kept.isNotEmpty()) {
                appendLine()
                appendLine("Kept:")
                plan.kept
                    .map { "${CascadeDeletePlanner.labelOf(it.element)}: ${it.reason}" }
                    .sorted()
                    .forEach { appendLine("  - $it") }
            }
        }
        // The text area is read-only, and the caret is set to 0 so a long list opens scrolled to
        // its top.
        val area = JTextArea(text, 22, 70).apply {
            isEditable = false
            caretPosition = 0
        }
        // The preferred size fixes the dialog's size whatever the length of the text.
        val scroll = javax.swing.JScrollPane(area).apply {
            preferredSize = java.awt.Dimension(720, 420)
        }
        // The parent comes from the application's dialog provider, so the confirmation is modal
        // over its window.
        val owner = MDDialogParentProvider.getProvider().dialogOwner
        val choice = JOptionPane.showConfirmDialog(
            owner, scroll, "Cascade Delete",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE
        )
        // Cancel or closing the dialog gives a value other than OK_OPTION, so nothing is deleted.
        return choice == JOptionPane.OK_OPTION
    }
}
