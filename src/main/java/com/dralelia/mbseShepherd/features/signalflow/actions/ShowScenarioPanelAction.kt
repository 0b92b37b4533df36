/*
 * Menu-only action that opens ScenarioPanel. Its structure matches the classic window action: the
 * project check is the only gate. Both entry points call the same show method.
 */
package com.dralelia.mbseShepherd.features.signalflow.actions

import com.dralelia.mbseShepherd.features.signalflow.scenario.ScenarioPanel
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MenuAction

/**
 * Opens the Simulation Scenarios panel ([ScenarioPanel]). Available whenever a project is open.
 */
@MenuAction
@MDAction(actionName = "Simulation Scenarios", category = "MBSE Shepherd")
class ShowScenarioPanelAction : AUIAction() {

    /**
     * The selection plays no part in availability.
     */
    override fun checkAvailability(selectedElements: List<Element>): Boolean = isProjectOpened()

    /**
     * Keep this and actionToPerform in step, since either may be the path that runs.
     */
    override fun executeMenuAction(selectedElements: MutableList<Element>) = ScenarioPanel.show()

    override fun actionToPerform(selectedElements: List<Element>) = ScenarioPanel.show()
}
