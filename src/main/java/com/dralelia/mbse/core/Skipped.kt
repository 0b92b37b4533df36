package com.dralelia.mbse.core

/**
 * A rule that did not run, and the reason why.
 */
data class Skipped(
    val rule: String,
    val reason: String,
)
