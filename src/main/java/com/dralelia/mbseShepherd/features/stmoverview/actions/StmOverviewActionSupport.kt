/*
 * Decides when the show and hide STM overview actions are offered and performs their shared work.
 * run opens a named session through the barrier executor, turns the selection into PartTarget
 * values via resolveTargets, and then calls StmOverviewService.show or hide. Afterwards it prints
 * the result summary and one warning per part left without a diagram.
 */
package com.dralelia.mbseShepherd.features.stmoverview.actions

import com.dralelia.mbseShepherd.features.stmoverview.PartTarget
import com.dralelia.mbseShepherd.features.stmoverview.StmOverviewService
import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.samares_engineering.omf.omf_core_framework.errormanagement2.OMFBarrierExecutor
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.OMFFeature
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils

/**
 * Shared availability / targets / session logic of the show and hide STM overview actions.
 * Availability accepts a single Internal Block Diagram, or a selection made only of Parts.
 */
object StmOverviewActionSupport {

    fun isAvailable(selectedElements: List<Element>): Boolean {
        if (selectedElements.isEmpty()) return false

        // A lone diagram counts only if its presentation in the current project is an IBD. With no
        // project open, the answer is false.
        if (selectedElements.size == 1 && selectedElements[0] is Diagram) {
            val diagram = (selectedElements[0] as Diagram)
            val project = OMFUtils.getProject() ?: return false
            val diagramPresentation = project.getDiagram(diagram)
            return StmOverviewService.isInternalBlockDiagram(diagramPresentation)
        }
        // Otherwise every element must be a Property, so two properties selected together with a
        // block are rejected.
        return selectedElements.all { it is Property }
    }

    fun run(feature: OMFFeature?, selectedElements: MutableList<out Element>, show: Boolean) {
        val label = if (show) "Show" else "Hide"
        // When the block returns null, because there is no project or no usable target, the whole
        // expression is null and run returns without printing a summary.
        val result = OMFBarrierExecutor.executeInSessionWithinBarrier({
            val project = OMFUtils.getProject() ?: return@executeInSessionWithinBarrier null
            val targets = resolveTargets(selectedElements, project) ?: return@executeInSessionWithinBarrier null
            if (show) StmOverviewService.show(targets, project) else StmOverviewService.hide(targets, project)
        }, "Logical Architecture STM Display: $label", feature) ?: return

        OMFLogger.infoToUIConsole("[STM Overview] ${result.summary()}")
        for (missing in result.withoutDiagram) {
            OMFLogger.warnToUIConsole("[STM Overview] No STM diagram found for part '$missing': skipped.")
        }
    }
    /**
     * Returns null when the selection cannot be used, after warning why. A diagram that shows no
     * parts still yields an empty list, so the service is then called with nothing to do.
     */
    private fun resolveTargets(selectedElements: MutableList<out Element>, project: Project): List<PartTarget>? {
        val selection = selectedElements.singleOrNull()

        if (selection is Diagram) {
            val activeDiagram = StmOverviewService.ibdPresentation(project, selection) ?: run {
                OMFLogger.warnToUIConsole(
                    "[STM Overview] '${selection.name}' is not a SysML Internal Block Diagram."
                )
                return null
            }
            val targets = StmOverviewService.partTargetsOf(activeDiagram)
            if (targets.isEmpty()) OMFLogger.warnToUIConsole("[STM Overview] No part displayed in '${selection.name}'.")
            return targets
        }
        val selectedProperties = selectedElements.filterIsInstance<Property>()

        // Here the IBD that is checked is the active diagram, not a selected one. Parts not
        // displayed there are skipped with a warning, so selecting two parts with only one shown
        // yields a single target.
        if (selectedProperties.isNotEmpty() && selectedProperties.size == selectedElements.size) {
            val activeDiagram = project.activeDiagram

            if (!StmOverviewService.isInternalBlockDiagram(activeDiagram)) {
                OMFLogger.warnToUIConsole(
                    "[STM Overview] Open the Logical IBD displaying the selected part(s) first."
                )
                return null
            }
            return selectedProperties.mapNotNull { property  ->
                StmOverviewService.partTargetOf(activeDiagram!!, property ).also {
                    if (it == null) OMFLogger.warnToUIConsole(
                        "[STM Overview] Part '${property.name}' is not displayed in the active IBD: skipped."
                    )
                }
            }
        }
        return null
    }
}
