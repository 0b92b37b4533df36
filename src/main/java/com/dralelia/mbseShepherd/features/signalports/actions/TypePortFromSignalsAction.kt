/*
 * Exposes the port-typing workflow as a MagicDraw action in the browser, on diagrams and in the
 * menu. checkAvailability enables it only when a project is open and exactly one element is
 * selected, and that element must be a proxy port with an owning Block. Every execute entry point
 * funnels into run, which passes the first element and the action's feature to
 * SignalPortsActionSupport.runFromPort.
 */
package com.dralelia.mbseShepherd.features.signalports.actions

import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction

/**
 * "Type Port From STM Signals": available on a single selected ProxyPort that has an owning
 * Block, both in the Model Browser and on a diagram. Opens the signal-selection dialog and
 * types the port from the chosen signals.
 */
@DeactivateListener
@DiagramAction
@BrowserAction
@MDAction(actionName = "Type Port From STM Signals", category = "MBSE Shepherd")
class TypePortFromSignalsAction : AUIAction() {
    override fun checkAvailability(selectedElements: List<Element>): Boolean {
        // Rejects an empty or multiple selection, or a closed project, before any model
        // inspection.
        if (!isProjectOpened() || selectedElements.size != 1) return false
        val element = selectedElements[0]
        // Because && short-circuits, the cast to Port only runs on an element that isProxyPort
        // accepted.
        return StmSignalScanner.isProxyPort(element) &&
            StmSignalScanner.blockOf(element as Port) != null
    }

    override fun executeBrowserAction(selectedElements: List<Element>) = run(selectedElements)
    override fun executeDiagramAction(selectedElements: List<Element>) = run(selectedElements)
    override fun executeMenuAction(selectedElements: List<Element>) = run(selectedElements)
    /**
     * actionToPerform receives nullable elements, which is why run takes List<Element?>.
     */
    override fun actionToPerform(selectedElements: List<Element?>) = run(selectedElements)

    private fun run(selectedElements: List<Element?>) {
        // The safe cast and elvis return make run do nothing on an empty list, a null first
        // element or a non-Port.
        val port = selectedElements.firstOrNull() as? Port ?: return
        SignalPortsActionSupport.runFromPort(feature = feature, port = port)
    }
}
