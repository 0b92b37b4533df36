/*
 * Shows the STM overview in the selected parts, from the browser tree, a diagram or the menu.
 * Every entry point goes through run, which passes the selection to StmOverviewActionSupport with
 * show set to true. This mirrors the hide action, and that shared object handles availability, the
 * session, target resolution and reporting.
 */
package com.dralelia.mbseShepherd.features.stmoverview.actions

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction

@MDAction(actionName = "Show STM Overview in Parts", category = "MBSE Shepherd")
@BrowserAction
@DiagramAction
@DeactivateListener
class ShowStmOverviewAction : AUIAction() {

    /**
     * The enabling rule is the same as for hiding: an open project plus a lone IBD or a selection
     * made only of properties.
     */
    override fun checkAvailability(selectedElements: MutableList<out Element>): Boolean {
        return isProjectOpened() && StmOverviewActionSupport.isAvailable(selectedElements)
    }

    override fun executeBrowserAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun executeDiagramAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun executeMenuAction(selectedElements: MutableList<Element>) = run(selectedElements)

    override fun actionToPerform(selectedElements: MutableList<out Element>) = run(selectedElements)

    /**
     * The only behavioural difference from the hide action is the show flag passed here.
     */
    private fun run(selectedElements: MutableList<out Element>) =
        StmOverviewActionSupport.run(feature, selectedElements, show = true)
}
