/*
 * Exposes one action that reconciles layer stereotypes from a single selected package.
 * checkAvailability enables it only with an open project, exactly one selected element, that
 * element a Package, and a layer found for it or an ancestor by
 * LayerStereotypesConfig.layerOfOrAncestor. Every execute entry point delegates to run, which
 * calls LayerStereotypeReconciler.reconcile inside the session barrier of OMFBarrierExecutor.
 */
package com.dralelia.mbseShepherd.features.layerstereotypes.actions

import com.dralelia.mbseShepherd.features.layerstereotypes.LayerStereotypeReconciler
import com.dralelia.mbseShepherd.features.layerstereotypes.LayerStereotypesConfig
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.samares_engineering.omf.omf_core_framework.errormanagement2.OMFBarrierExecutor
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction

/**
 * Right-click a layer package (or a package under one) and the layer stereotypes are
 * reconciled from that package. See [LayerStereotypeReconciler] / [LayerStereotypesConfig].
 */
@MDAction(
    actionName = "Apply Layer Stereotypes",
    category = "MBSE Shepherd",
)
@BrowserAction
@DiagramAction
@DeactivateListener
class ApplyLayerStereotypesAction : AUIAction(){
    override fun checkAvailability(selectedElements: MutableList<out Element>): Boolean {
        // An empty selection or a multi-selection disables the action outright, even if each
        // selected element would qualify alone.
        if (!isProjectOpened() || selectedElements.size != 1) return false
        // A non-Package element, even one sitting inside a layer, disables the action before any
        // layer lookup.
        val selected = selectedElements[0] as? Package ?: return false
        // Enabled whenever the selection is a layer package or sits under one.
        return LayerStereotypesConfig.layerOfOrAncestor(selected) != null
    }

    override fun executeBrowserAction(selectedElements: MutableList<Element>) = run(selectedElements)
    override fun executeDiagramAction(selectedElements: MutableList<Element>) = run(selectedElements)
    override fun executeMenuAction(selectedElements: MutableList<Element>) = run(selectedElements)
    override fun actionToPerform(selectedElements: MutableList<out Element>) = run(selectedElements)

    private fun run(selectedElements: MutableList<out Element>) {
        // Extra selected elements are ignored, and an empty list or a non-Package first element
        // makes run return without opening a session.
        val root = selectedElements.firstOrNull() as? Package ?: return
        // The reconcile call is wrapped in a lambda so it runs inside the barrier, with the action
        // name and the feature passed along.
        OMFBarrierExecutor.executeInSessionWithinBarrier({ LayerStereotypeReconciler.reconcile(root) }, "Apply Layer Stereotypes", feature)
    }
}
