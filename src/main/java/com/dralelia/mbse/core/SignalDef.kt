package com.dralelia.mbse.core

/**
 * A signal in the signal dictionary. With `general` set it belongs to
 * that general; without it, it has none.
 */
data class SignalDef(
    val name: String,
    val general: String? = null,
)
