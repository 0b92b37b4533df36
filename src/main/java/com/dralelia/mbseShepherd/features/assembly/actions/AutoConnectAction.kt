/*
 * Exposes an automatic connection command from the browser, diagrams and the menu, enabled only
 * when its target passes AssemblyService.isTarget. Every entry point goes through run, which finds
 * the target inside a barrier, hands it to AssemblyService.autoConnect and reads counts from the
 * returned report map. The target is the single selected element, or the project's active diagram
 * when there is no selection or several elements are selected.
 */
package com.dralelia.mbseShepherd.features.assembly.actions

import com.dralelia.mbseShepherd.features.assembly.AssemblyService
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.samares_engineering.omf.omf_core_framework.errormanagement2.OMFBarrierExecutor
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils

@BrowserAction
@DiagramAction
@MDAction(
    actionName = "Auto Connect",
    category = "MBSE Shepherd"
)
class AutoConnectAction : AUIAction() {

    /** Enabled when the action target (single selected element or active diagram) is accepted by [AssemblyService.isTarget]. */
    override fun checkAvailability(selectedElements: List<Element>): Boolean {
        if (!isProjectOpened()) return false
        // singleOrNull gives null for zero or several selected elements, so in both cases the
        // active diagram is tested instead.
        val target = selectedElements.singleOrNull() ?: OMFUtils.getProject()?.activeDiagram?.diagram ?: return false
        return AssemblyService.isTarget(target)
    }

    override fun executeBrowserAction(selectedElements: List<Element>) = run(selectedElements)
    override fun executeDiagramAction(selectedElements: List<Element>) = run(selectedElements)
    override fun executeMenuAction(selectedElements: List<Element>) = run(selectedElements)
    override fun actionToPerform(selectedElements: List<Element>) = run(selectedElements)

    private fun run(selectedElements: List<Element>) {
        // A null from the block, such as no open project or no target, ends run without logging
        // anything.
        val report = OMFBarrierExecutor.executeWithinBarrier<Map<String, Any?>>({
            val project = OMFUtils.getProject() ?: return@executeWithinBarrier null
            val target = selectedElements.singleOrNull()
                ?: project.activeDiagram?.diagram
                ?: return@executeWithinBarrier null
            AssemblyService.autoConnect(project, target)
        }, feature) ?: return

        // Missing keys or values that are not lists count as 0, so a report with three "added"
        // items and no "removed" key logs "3 connector(s) added, 0 removed."
        val added = (report["added"] as? List<*>)?.size ?: 0
        val removed = (report["removed"] as? List<*>)?.size ?: 0
        OMFLogger.infoToUIConsole("[Auto Connect] $added connector(s) added, $removed removed.")
    }
}
