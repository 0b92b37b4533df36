/*
 * Menu-only action that opens the classic ScenarioWindow. It ignores the selection entirely, so
 * the open project is the only gate. Both the menu entry point and the generic action entry point
 * lead to the same show call.
 */
package com.dralelia.mbseShepherd.features.signalflow.actions

import com.dralelia.mbseShepherd.features.signalflow.scenario.ScenarioWindow
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MenuAction

/**
 * Opens the Simulation Scenarios window in its classic version ([ScenarioWindow]), next to
 * [ShowScenarioPanelAction]. Available whenever a project is open.
 */
@MenuAction
@MDAction(actionName = "Simulation Scenarios (classic)", category = "MBSE Shepherd")
class ShowClassicScenarioPanelAction : AUIAction() {

    /**
     * Any selection, including an empty one, leaves this enabled while a project is open.
     */
    override fun checkAvailability(selectedElements: List<Element>): Boolean = isProjectOpened()

    /**
     * Both entry points behave identically, so a change here must be mirrored in actionToPerform.
     */
    override fun executeMenuAction(selectedElements: MutableList<Element>) = ScenarioWindow.show()

    override fun actionToPerform(selectedElements: List<Element>) = ScenarioWindow.show()
}
