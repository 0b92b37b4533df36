package com.dralelia.mbse.core

/**
 * A [signal] from the input queue may be accepted in the current state.
 */
data class Accept(val signal: String) : Action
