/*
 * Offers a right-click action on one selected part and passes that part to
 * SignalPortsActionSupport.runFromPart, which carries out the port creation. This class only gates
 * availability and routes the browser, diagram, menu and generic invocations to that single call.
 */
package com.dralelia.mbseShepherd.features.signalports.actions

import com.dralelia.mbseShepherd.features.signalports.SignalPortsConfig
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction

/**
 * Right-click action on a part/property: creates signal proxy ports for the part.
 */
@BrowserAction
@DiagramAction
@DeactivateListener
@MDAction(actionName = "Create Signal Proxy Ports", category = "MBSE Shepherd")
class CreateSignalPortsFromPartAction : AUIAction() {

    /**
     * The action is available only for a single selected element that
     * SignalPortsConfig.isEligiblePart accepts; selecting several parts hides it.
     */
    override fun checkAvailability(selectedElements: MutableList<out Element>): Boolean =
        isProjectOpened() &&
            selectedElements.size == 1 &&
            SignalPortsConfig.isEligiblePart(selectedElements[0])

    override fun executeBrowserAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun executeDiagramAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun executeMenuAction(selectedElements: MutableList<Element>) = run(selectedElements)

    /**
     * Every override delegates to run, so each invocation path applies the same guard before any
     * work is done.
     */
    override fun actionToPerform(selectedElements: MutableList<out Element>) = run(selectedElements)

    private fun run(selectedElements: MutableList<out Element>) {
        // The safe cast returns without doing anything when the first element is not a Property,
        // since eligibility alone does not establish that type.
        val part = selectedElements.firstOrNull() as? Property ?: return
        SignalPortsActionSupport.runFromPart(feature, part)
    }
}
