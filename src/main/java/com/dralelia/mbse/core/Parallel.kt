package com.dralelia.mbse.core

/** Concurrent branches of actions. */
data class Parallel(val branches: List<List<Action>>) : Action
