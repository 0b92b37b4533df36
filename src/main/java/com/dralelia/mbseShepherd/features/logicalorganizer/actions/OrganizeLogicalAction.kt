/*
 * Adds a "Logical Organizer" entry to the browser and diagram menus that hands the current
 * selection to LogicalOrganizer. The framework checks availability first and then runs
 * actionToPerform with the same selection. Whether and how each element is reorganized is left
 * entirely to LogicalOrganizer.
 */
package com.dralelia.mbseShepherd.features.logicalorganizer.actions

import com.dralelia.mbseShepherd.features.logicalorganizer.LogicalOrganizer
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction

/**
 * Browser/diagram action that runs the logical organizer on the selected elements.
 * "Logical Organizer" under the "MBSE Shepherd" category.
 */
@BrowserAction
@DiagramAction
@DeactivateListener
@MDAction(actionName = "Logical Organizer", category = "MBSE Shepherd")
class OrganizeLogicalAction : AUIAction() {

    /**
     * One organizable element is enough, so a mixed selection still enables the action. Nothing is
     * offered when no project is open.
     */
    override fun checkAvailability(selectedElements: List<Element>): Boolean =
        isProjectOpened() && selectedElements.isNotEmpty() && selectedElements.any { LogicalOrganizer.isOrganizable(it) }

    override fun actionToPerform(selectedElements: List<Element>) {
        // The whole selection is passed on, non-organizable elements included, so any filtering
        // happens inside organize.
        LogicalOrganizer.organize(selectedElements)
    }
}
