/*
 * Registers a feature named "Layer Stereotypes" whose only UI action is a new
 * ApplyLayerStereotypesAction, built when the framework initializes the feature's actions.
 */
package com.dralelia.mbseShepherd.features.layerstereotypes

import com.dralelia.mbseShepherd.features.layerstereotypes.actions.ApplyLayerStereotypesAction
import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.UIAction

class LayerStereotypesFeature : SimpleFeature("Layer Stereotypes") {
    override fun initFeatureActions(): List<UIAction> = listOf(ApplyLayerStereotypesAction())
}
