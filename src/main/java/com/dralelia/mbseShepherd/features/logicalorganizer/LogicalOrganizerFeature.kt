/*
 * Declares a SimpleFeature named Logical Organizer whose only UI action is an
 * OrganizeLogicalAction, built afresh each time initFeatureActions is called.
 */
package com.dralelia.mbseShepherd.features.logicalorganizer

import com.dralelia.mbseShepherd.features.logicalorganizer.actions.OrganizeLogicalAction
import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.UIAction

class LogicalOrganizerFeature : SimpleFeature("Logical Organizer") {
    override fun initFeatureActions(): List<UIAction> {
        return listOf(
            OrganizeLogicalAction()
        )
    }
}
