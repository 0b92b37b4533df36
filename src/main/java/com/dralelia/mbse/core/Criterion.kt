/*
 * Weighted evaluation criterion: weight defaults to 1, and scores map each concept name to its
 * Score.
 */
package com.dralelia.mbse.core

data class Criterion(
    val name: String,
    val measure: String? = null,
    val qualitative: Boolean = false,
    val weight: Int = 1,
    /** Note donnée à chaque concept, clé = nom du Concept. */
    val scores: Map<String, Score> = emptyMap()
)
