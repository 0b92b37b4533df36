/*
 * Sets the On Port of selected SendSignalAction elements. The selection is filtered to eligible,
 * distinct sends, and each one is resolved by SendOnPortService; when several ports fit, the
 * modeler picks one in a Swing choice dialog. All resolved pairs are collected first and then
 * applied together in one OMFBarrierExecutor block, so no model change is made while dialogs are
 * open. Every set port and every unresolved reason is then written to the system console, and an
 * information dialog appears only when nothing was set.
 */
package com.dralelia.mbseShepherd.features.logicaltransition.actions

import com.dralelia.mbseShepherd.features.logicaltransition.SendOnPortService
import com.nomagic.magicdraw.core.Application
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.samares_engineering.omf.omf_core_framework.errormanagement2.OMFBarrierExecutor
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction

import javax.swing.JOptionPane

/**
 * Shepherd action (menu / browser / diagram): set the `On Port` of one or several
 * selected `SendSignalAction`s in a single session.
 *
 * Eligibility and resolution live in [SendOnPortService]; conflicts are asked to the modeler
 * and unresolved sends are reported (console + dialog).
 */
@MDAction(actionName = "Set send On Port", category = "MBSE Shepherd")
@BrowserAction
@DiagramAction
@DeactivateListener
class SetSendOnPortAction : AUIAction() {

    /**
     * The action is offered only when a project is open and at least one selected element is an
     * eligible send. In a mixed selection the ineligible elements are ignored.
     */
    override fun checkAvailability(selectedElements: List<Element>): Boolean =
        isProjectOpened() && sends(selectedElements).isNotEmpty()

    /**
     * All four entry points share run, so browser, diagram and menu invocations behave the same
     * way.
     */
    override fun executeBrowserAction(selectedElements: List<Element>) = run(selectedElements)
    override fun executeDiagramAction(selectedElements: List<Element>) = run(selectedElements)
    override fun executeMenuAction(selectedElements: List<Element>) = run(selectedElements)
    override fun actionToPerform(selectedElements: List<Element>) = run(selectedElements)

    /** The eligible sends among the selection, without duplicates. */
    private fun sends(selectedElements: List<Element>): List<SendSignalAction> =
        selectedElements
            .filter(SendOnPortService::isEligible)
            .filterIsInstance<SendSignalAction>()
            .distinctBy { it.id }

    private fun run(selectedElements: List<Element>) {
        val sends = sends(selectedElements)
        // When nothing eligible is selected there is no dialog, no session and no log output.
        if (sends.isEmpty()) {
            return
        }

        // Every send is resolved before any write happens. toSet holds the pairs to apply and
        // messages holds the reasons for sends left untouched; an AlreadySet send goes into
        // neither list.
        val toSet = ArrayList<Pair<SendSignalAction, Port>>()
        val messages = ArrayList<String>()
        for (send in sends) {
            when (val outcome = SendOnPortService.resolve(send)) {
                is SendOnPortService.Outcome.Set -> toSet.add(send to outcome.port)
                is SendOnPortService.Outcome.AlreadySet -> Unit // no-op
                is SendOnPortService.Outcome.None -> messages.add(outcome.reason)
                is SendOnPortService.Outcome.Conflict -> {
                    // A cancelled choice leaves the send unchanged and adds no message, so it is
                    // neither logged nor reported.
                    val chosen = ask(send, outcome.candidates)
                    if (chosen != null) {
                        toSet.add(send to chosen)
                    }
                }
            }
        }

        if (toSet.isNotEmpty()) {
            // The session is opened only when there is something to apply. All pairs are then
            // applied in one block, in selection order.
            OMFBarrierExecutor.executeInSessionWithinBarrier({
                toSet.forEach { (send, port) -> SendOnPortService.apply(send, port) }
            }, "Set send On Port", feature)
        }

        // Report every set port and every reason a send could not be resolved.
        for ((send, port) in toSet) {
            OMFLogger.warnToSystemConsole("[Send On Port] '${send.name}' -> port '${port.name}'")
        }
        for (message in messages) {
            OMFLogger.warnToSystemConsole("[Send On Port] $message")
        }
        // The dialog appears only when no port was set; if at least one was set, the reasons go to
        // the console only. Example: with two sends, one Set and one None, the console gets two
        // lines and no dialog is shown.
        if (toSet.isEmpty() && messages.isNotEmpty()) {
            JOptionPane.showMessageDialog(
                Application.getInstance().mainFrame,
                messages.joinToString("\n"),
                "Set send On Port",
                JOptionPane.INFORMATION_MESSAGE
            )
        }
    }

    /** Asks the modeler to choose among several sending ports; null when cancelled. */
    private fun ask(send: SendSignalAction, candidates: List<Port>): Port? {
        // Each label is "name : typeName", with "?" for an untyped port. The labels keep candidate
        // order, so the index of the chosen label maps back to its port.
        val items = candidates.map { "${it.name} : ${it.type?.name ?: "?"}" }.toTypedArray()
        // showInputDialog returns the selected label or null on cancel, and the safe cast turns a
        // null into a null result.
        val chosen = JOptionPane.showInputDialog(
            Application.getInstance().mainFrame,
            "Several ports can send '${send.signal?.name}' for '${send.name}'.\nChoose the On Port:",
            "Set send On Port",
            JOptionPane.QUESTION_MESSAGE,
            null,
            items,
            items.first()
        ) as? String ?: return null
        return candidates[items.indexOf(chosen)]
    }
}
