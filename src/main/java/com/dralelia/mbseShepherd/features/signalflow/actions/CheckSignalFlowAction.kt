/*
 * Runs the Signal Flow analysis on one selected element and reports the result. The browser,
 * diagram, menu and generic entry points all call run. run performs the analysis inside
 * OMFBarrierExecutor under this feature. Only when that yields a report does it log per-severity
 * counts to the UI console and then open the report dialog.
 */
package com.dralelia.mbseShepherd.features.signalflow.actions

import com.dralelia.mbseShepherd.features.signalflow.Severity
import com.dralelia.mbseShepherd.features.signalflow.SignalFlowReport
import com.dralelia.mbseShepherd.features.signalflow.SignalFlowReportDialog
import com.dralelia.mbseShepherd.features.signalflow.SignalFlowTarget
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.samares_engineering.omf.omf_core_framework.errormanagement2.OMFBarrierExecutor
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils

/**
 * MD action and right-click options: run the Signal Flow analysis on a single selected target element,
 * and display its findings in a dialog. Registered on the model browser and diagram action sets.
 */
@BrowserAction
@DiagramAction
@MDAction(actionName = "Check Signal Flow", category = "MBSE Shepherd")
class CheckSignalFlowAction : AUIAction() {

    /**
     * The action is enabled only with exactly one selected element that SignalFlowTarget accepts.
     * Selecting two valid targets disables it.
     */
    override fun checkAvailability(selectedElements: List<Element>): Boolean =
        isProjectOpened() && selectedElements.size == 1 && SignalFlowTarget.isTarget(selectedElements[0])

    override fun executeBrowserAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun executeDiagramAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun executeMenuAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun actionToPerform(selectedElements: List<Element>) = run(selectedElements)

    private fun run(selectedElements: List<Element>) {
        // If the barrier yields null, the elvis below returns early, so nothing is logged and no
        // dialog opens.
        val report = OMFBarrierExecutor.executeWithinBarrier<SignalFlowReport>(
            {
                // With no open project the lambda yields null, which leads to that early return.
                val project = OMFUtils.getProject() ?: return@executeWithinBarrier null
                // firstOrNull hands resolve the single selected element, which becomes the
                // analysis target.
                SignalFlowTarget.resolve(selectedElements.firstOrNull(), project).analyze(project)
            },
            feature
        ) ?: return

        // Each severity is counted separately, giving for example "[Signal Flow] Ctx: 2 error(s),
        // 0 warning(s), 1 info(s)." when the context is named Ctx.
        OMFLogger.infoToUIConsole(
            "[Signal Flow] ${report.context.name}: ${report.count(Severity.ERROR)} error(s), " +
                    "${report.count(Severity.WARNING)} warning(s), ${report.count(Severity.INFO)} info(s)."
        )
        SignalFlowReportDialog.show(report)
    }
}
