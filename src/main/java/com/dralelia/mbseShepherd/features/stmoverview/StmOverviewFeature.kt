/*
 * Supplies the show and hide actions as this feature's UI actions; all display work is done by
 * those two action classes.
 */
package com.dralelia.mbseShepherd.features.stmoverview

import com.dralelia.mbseShepherd.features.stmoverview.actions.HideStmOverviewAction
import com.dralelia.mbseShepherd.features.stmoverview.actions.ShowStmOverviewAction
import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.UIAction

/**
 * Vue d'ensemble des STM par part dans l'architecture logique : actions pour l'afficher et la masquer.
 */
class StmOverviewFeature : SimpleFeature("Logical Architecture STM Display") {

    /**
     * Each call builds new action instances, listed show first and hide second.
     */
    override fun initFeatureActions(): List<UIAction> = listOf(
        ShowStmOverviewAction(),
        HideStmOverviewAction(),
    )
}
