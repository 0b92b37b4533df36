package com.dralelia.mbse.core

/** Resume a run of [scenario] from step [from]. */
data class Resume(val scenario: String, val from: Int) : Step
