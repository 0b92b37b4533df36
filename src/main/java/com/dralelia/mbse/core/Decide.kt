package com.dralelia.mbse.core

/** A choice of one branch, taken on a guard. */
data class Decide(val on: String, val branches: List<Branch>) : Action
