package com.dralelia.mbse.core

/** An integer score with optional supporting evidence. */
data class Score(val value: Int, val evidence: Evidence? = null)
