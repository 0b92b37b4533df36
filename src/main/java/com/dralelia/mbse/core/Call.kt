package com.dralelia.mbse.core

/** A DSL function call. */
data class Call(val function: String) : Action
