package com.dralelia.mbse.core

/** One branch: the guard expression it holds for, and the actions it executes. */
data class Branch(val on: String, val actions: List<Action>)
