/*
 * Offers a right-click action on a single part and hands it to
 * SignalPortsActionSupport.runCreateAllMissingFromPart, which does all the port creation. The
 * class itself only decides when the action is available and forwards every invocation path to
 * that one call.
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
 * Right-click action on a part/property: creates all missing signal proxy ports for the part.
 */
@BrowserAction
@DiagramAction
@DeactivateListener
@MDAction(actionName = "Create All Missing Signal Ports", category = "MBSE Shepherd")
class CreateAllMissingSignalPortsAction : AUIAction() {

    /**
     * The action requires exactly one selected element that SignalPortsConfig.isEligiblePart
     * accepts; a multi-selection hides the action rather than processing only its first part.
     */
    override fun checkAvailability(selectedElements: MutableList<out Element>): Boolean =
        isProjectOpened() &&
            selectedElements.size == 1 &&
            SignalPortsConfig.isEligiblePart(selectedElements[0])

    override fun executeBrowserAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun executeDiagramAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun executeMenuAction(selectedElements: MutableList<Element>) = run(selectedElements)

    /**
     * All four entry points share run, so browser, diagram, menu and generic invocations behave
     * identically.
     */
    override fun actionToPerform(selectedElements: MutableList<out Element>) = run(selectedElements)

    private fun run(selectedElements: MutableList<out Element>) {
        // The availability check does not itself prove the element is a Property, so a
        // non-Property selection ends here quietly instead of failing on a cast.
        val part = selectedElements.firstOrNull() as? Property ?: return
        SignalPortsActionSupport.runCreateAllMissingFromPart(feature, part)
    }
}
