/*
 * Turns States selected in the browser, a diagram or the menu into logical transitions on a Block
 * that the user picks. The selection is filtered by the configured source-state rule, and States
 * nested under other selected States are pruned. Each remaining State goes to
 * LogicalTransitionService in one session. The cloned vertices and transitions from all results
 * are then shown on the first result's diagram in a second session, and the diagram is laid out
 * afterwards. A failure in the display or layout step is only logged, so the clones made in the
 * first session stay in the model.
 */
package com.dralelia.mbseShepherd.features.logicaltransition.actions

import com.dralelia.mbseShepherd.features.logicaltransition.LogicalTransitionConfig
import com.dralelia.mbseShepherd.features.logicaltransition.LogicalTransitionService
import com.dralelia.mbseShepherd.features.logicaltransition.LogicalTransitionStmDiagramDisplay
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.samares_engineering.omf.omf_core_framework.errormanagement2.OMFBarrierExecutor
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction
import com.samares_engineering.omf.omf_core_framework.ui.elementselector.ElementSelector
import com.samares_engineering.omf.omf_core_framework.ui.elementselector.exception.DialogCanceledByUser
import com.samares_engineering.omf.omf_core_framework.utils.utils.diagrams.DiagramPresenter
import java.util.function.Predicate

/**
 * Entry point of the "Logical Transition" feature.
 *
 * Works on **States** only.
 *
 * ## Flow
 * 1. Collect selected States matching the configured source-state rule.
 * 2. Open a modal ElementSelector asking for the target
 *    Block / Logical Component.
 * 3. Let [LogicalTransitionService] transition each source
 *    State onto the target Block, inside a single session.
 * 4. Display the cloned vertices and transitions on the resulting
 *    STM diagram and lay it out.
 */
@MDAction(
    actionName = "Logical Transition",
    category   = "MBSE Shepherd"
)
@BrowserAction
@DiagramAction
@DeactivateListener
class LogicalTransitionAction : AUIAction() {

    override fun checkAvailability(selectedElements: List<Element>): Boolean {
        // Availability runs the same filtering as execution, so the action is offered only when at
        // least one State would actually be processed.
        if (!isProjectOpened() || selectedElements.isEmpty()) return false
        return sourceStatesFromSelection(selectedElements).isNotEmpty()
    }

    /**
     * All four entry points share one routine, so the behaviour does not depend on how the action
     * was invoked.
     */
    override fun executeBrowserAction(selectedElements: MutableList<Element>) = runLogicalTransition(selectedElements)
    override fun executeDiagramAction(selectedElements: MutableList<Element>) = runLogicalTransition(selectedElements)
    override fun executeMenuAction   (selectedElements: MutableList<Element>) = runLogicalTransition(selectedElements)
    override fun actionToPerform     (selectedElements: List<Element>) = runLogicalTransition(selectedElements)

    /**
     * Returns the matching source State set for the selection.
     * States nested inside another selected matching State are dropped.
     */
    internal fun sourceStatesFromSelection(selectedElements: List<Element>): List<State> {
        // distinctBy on id drops a State that appears twice in the selection.
        val states = selectedElements
            .filterIsInstance<State>()
            .filter { LogicalTransitionConfig.matchesSourceState(it) }
            .distinctBy { it.id }

        // With zero or one State there is nothing to prune, so the pairwise ancestor scan, which
        // is quadratic in the number of States, is skipped.
        if (states.size <= 1) return states

        // For example, selecting a composite State S together with its substate S1 keeps only S,
        // because S is found on S1's owner chain.
        return states.filter { candidate ->
            states.none { other ->
                other !== candidate && isStrictAncestor(other, candidate)
            }
        }
    }

    private fun isStrictAncestor(ancestor: State, descendant: State): Boolean {
        // The walk starts at the owner rather than at the descendant itself, so a State is never
        // its own strict ancestor; it ends at the root, whose owner is null.
        var current: Element? = descendant.owner
        while (current != null) {
            if (current === ancestor) return true
            current = current.owner
        }
        return false
    }

    private fun runLogicalTransition(selectedElements: List<Element>) {
        val sourceStates = sourceStatesFromSelection(selectedElements)
        if (sourceStates.isEmpty()) return

        // The predicate limits the dialog to elements the service accepts, and the safe cast turns
        // any non-Class choice into null.
        val targetBlock = try {
            ElementSelector.promptUserToSelectElement(
                "Logical Transition: select target Block / Logical Component",
                Predicate { element ->
                    LogicalTransitionService.isSelectableTargetBlock(element)
                }
            ).orElse(null) as? Class
        } catch (e: DialogCanceledByUser) {
            // Cancelling is logged rather than rethrown, and nothing has been modified at this
            // point.
            OMFLogger.warnToSystemConsole(
                "[Logical Transition] Target selection canceled, nothing cloned."
            )
            return
        }
        // A null target, whether nothing was chosen or the choice was not a Class, ends the action
        // silently.
        if (targetBlock == null) return

        applyToTarget(sourceStates, targetBlock)
    }

    internal fun applyToTarget(
        sourceStates: List<State>,
        targetBlock: Class
    ): List<LogicalTransitionService.Result> {
        val results = OMFBarrierExecutor.executeInSessionWithinBarrier(
            {
                // mapNotNull drops States for which the service produced no result, and a null
                // return from the executor yields an empty list with no display step.
                sourceStates.mapNotNull { source ->
                    LogicalTransitionService.transitionToLogical(source, targetBlock)
                }
            },
            "Logical Transition",
            feature
        ) ?: return emptyList()

        if (results.isEmpty()) return results

        // Every result's elements are drawn on the diagram of the first result only.
        val diagram = results.first().diagram
        // Vertices without an owner are skipped so they are not presented, and distinctBy on id
        // removes vertices shared between results.
        val newVertices = results
            .flatMap { it.clonedVertices }
            .filter { it.owner != null }
            .distinctBy { it.id }

        val newTransitions = results
            .flatMap { it.clonedTransitions }
            .filter { it.owner != null }
            .distinctBy { it.id }

        try {
            OMFBarrierExecutor.executeInSessionWithinBarrier(
                {
                    LogicalTransitionStmDiagramDisplay.present(
                        diagram, newVertices, newTransitions
                    )
                },
                "Logical Transition - display STM diagram",
                feature
            )
            // Layout runs in a barrier without opening a session, after the display session has
            // finished.
            OMFBarrierExecutor.executeWithinBarrier(
                { DiagramPresenter.layout(diagram) },
                feature,
                true
            )
        } catch (e: Exception) {
            // The exception is swallowed here, so the results are still returned even though the
            // diagram may be incomplete.
            OMFLogger.warnToSystemConsole(
                "[Logical Transition] STM diagram display/layout failed: ${e.message}"
            )
        }
        // runLogicalTransition ignores this list; it is returned for other callers of
        // applyToTarget.
        return results
    }
}
