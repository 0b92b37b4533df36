/*
 * Immutable value linking a signal name, required step names and one result step.
 */
package com.dralelia.mbseShepherd.features.pasturesentinel

data class PastureTransition(
    val signal: String,
    val requiredSteps: Set<String>,
    val resultStep: String
)
