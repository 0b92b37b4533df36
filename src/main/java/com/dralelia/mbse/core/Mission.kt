package com.dralelia.mbse.core

/** The Mission: its end state, objectives, MOEs and MOPs. */
data class Mission(val endState: String, val objectives: List<Objective>, val moes: List<Moe>, val mops: List<Mop>)
