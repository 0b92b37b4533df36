/*
 * Registers the "Cascade Delete" feature, which contributes CascadeDeleteAction as its only UI
 * action.
 */
package com.dralelia.mbseShepherd.features.cascadedelete

import com.dralelia.mbseShepherd.features.cascadedelete.actions.CascadeDeleteAction
import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.UIAction

/** Feature registering the Cascade Delete action. */
class CascadeDeleteFeature : SimpleFeature("Cascade Delete") {

    override fun initFeatureActions(): List<UIAction> = listOf(
        CascadeDeleteAction()
    )
}
