/*
 * Provides one action that delegates selected state-machine transitions through
 * DelegateToExternalService, reachable from the browser, diagram and main menu, with all four
 * entry points going to run. run narrows the selection to distinct eligible transitions and
 * delegates them in one session. It then presents the results in a second session, lays out the
 * new shapes once per diagram, and logs every result. A null result from the delegation session
 * ends the run, while display and layout exceptions are only logged so the report still happens.
 */
package com.dralelia.mbseShepherd.features.logicaltransition.actions

import com.dralelia.mbseShepherd.features.logicaltransition.DelegateToExternalService
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.samares_engineering.omf.omf_core_framework.errormanagement2.OMFBarrierExecutor
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction
import com.samares_engineering.omf.omf_core_framework.utils.utils.diagrams.LayoutManager

@BrowserAction
@DiagramAction
@DeactivateListener
@MDAction(actionName = "Delegate to external systems", category = "MBSE Shepherd")
class DelegateToExternalAction : AUIAction() {

    /**
     * Availability uses the same filter as run, so the action is offered only when at least one
     * selected transition passes isEligible.
     */
    override fun checkAvailability(selectedElements: List<Element>): Boolean =
        isProjectOpened() && transitions(selectedElements).isNotEmpty()

    override fun executeBrowserAction(selectedElements: List<Element>) = run(selectedElements)

    override fun executeDiagramAction(selectedElements: List<Element>) = run(selectedElements)

    override fun executeMenuAction(selectedElements: List<Element>) = run(selectedElements)

    override fun actionToPerform(selectedElements: List<Element>) = run(selectedElements)

    /**
     * distinctBy on id keeps a transition listed twice in the selection from being delegated
     * twice.
     */
    private fun transitions(selectedElements: List<Element>): List<Transition> =
        selectedElements
            .filterIsInstance<Transition>()
            .filter { DelegateToExternalService.isEligible(it) }
            .distinctBy { it.id }

    private fun run(selectedElements: List<Element>) {
        val selected = transitions(selectedElements)
        // Returns before any session is opened when nothing qualifies.
        if (selected.isEmpty()) return

        // 1) Delegate each eligible transition; transitions yielding no result are skipped.
        val results = OMFBarrierExecutor.executeInSessionWithinBarrier(
            {
                selected.mapNotNull { transition ->
                    DelegateToExternalService.delegate(transition)
                }
            },
            "Delegate to external systems",
            feature
        ) ?: return

        // 2) Display the results, grouping the created shapes per diagram.
        val presentations = try {
            // Display runs in its own session after delegation, and its exceptions are caught
            // here, so a display failure still lets the console report below run.
            OMFBarrierExecutor.executeInSessionWithinBarrier(
                {
                    // Each result's presentation map is split into entries and regrouped by key,
                    // so shapes from several results meet under one diagram; for example, two
                    // results adding to diagram D give D mapped to [list1, list2].
                    results
                        .flatMap { DelegateToExternalService.present(it).entries }
                        .groupBy({ it.key }, { it.value })
                },
                "Delegate to external systems - display",
                feature
            )
        } catch (e: Exception) {
            OMFLogger.warnToSystemConsole("[Delegate to external] display failed: ${e.message}")
            // A null here skips the layout step entirely.
            null
        }

        // 2bis) Apply quickLayout once per diagram that received new shapes.
        presentations?.forEach { (diagramPe, pairs) ->
            try {
                // Merges the per-result lists so each diagram gets a single layout pass over all
                // its new shapes.
                val pairList = pairs.flatten()
                // Each diagram is laid out inside its own try, so one failing layout does not skip
                // the remaining diagrams.
                OMFBarrierExecutor.executeWithinBarrier(
                    { LayoutManager(diagramPe).applyQuickLayout(ArrayList(pairList)) },
                    feature,
                    true
                )
            } catch (e: Exception) {
                OMFLogger.warnToSystemConsole(
                    "[Delegate to external] layout failed: ${e.message}"
                )
            }
        }

        // 3) Report each delegation and its warnings to the system console.
        results.forEach { result ->
            OMFLogger.warnToSystemConsole(
                "[Delegate to external] ${result.signal.name} -> port '${result.port.name}'" +
                    if (result.warnings.isEmpty()) "" else " - warnings: ${result.warnings.joinToString(" ; ")}"
            )
        }
    }
}
