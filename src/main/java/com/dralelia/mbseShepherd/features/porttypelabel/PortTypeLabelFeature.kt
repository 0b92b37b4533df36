/*
 * Registers one UI action, ShowPortTypeOnlyAction, under the feature name "Port Type Label", so
 * the action only exists while this feature is loaded.
 */
package com.dralelia.mbseShepherd.features.porttypelabel

import com.dralelia.mbseShepherd.features.porttypelabel.actions.ShowPortTypeOnlyAction
import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.UIAction

class PortTypeLabelFeature : SimpleFeature("Port Type Label") {
  override fun initFeatureActions(): List<UIAction> = listOf(ShowPortTypeOnlyAction())
}
