package com.dralelia.mbse.core

/** Precondition of a scenario: the trace of [scenario] up to step [upTo]. */
data class Given(val scenario: String, val upTo: Int)
