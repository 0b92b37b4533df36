/*
 * Hides the STM overview in the selected parts, from the browser tree, a diagram or the menu.
 * Every entry point goes through run, which passes the selection to StmOverviewActionSupport with
 * show set to false. Availability, the session, target resolution and console reporting all live
 * in that shared object, so this class only fixes the direction.
 */
package com.dralelia.mbseShepherd.features.stmoverview.actions

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction

@MDAction(actionName = "Hide STM Overview in Parts", category = "MBSE Shepherd")
@BrowserAction
@DiagramAction
@DeactivateListener
class HideStmOverviewAction : AUIAction() {

    /**
     * Enabled only when a project is open and the selection is either a single Internal Block
     * Diagram or made only of properties.
     */
    override fun checkAvailability(selectedElements: MutableList<out Element>): Boolean {
        return isProjectOpened() && StmOverviewActionSupport.isAvailable(selectedElements)
    }

    override fun executeBrowserAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun executeDiagramAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun executeMenuAction(selectedElements: MutableList<Element>) = run(selectedElements)

    /**
     * The generic trigger shares the same body as the browser, diagram and menu paths, so all four
     * behave alike.
     */
    override fun actionToPerform(selectedElements: MutableList<out Element>) = run(selectedElements)

    private fun run(selectedElements: MutableList<out Element>) =
        StmOverviewActionSupport.run(feature, selectedElements, show = false)
}
