package com.dralelia.mbse.core

/** Rapport de coupe : la vue technologique résultante (OUTPUT). */
data class CutView(
    val component: String,
    val from: String,
    val on: List<String>,
    val functionalTarget: String,
    val resolution: String
)
