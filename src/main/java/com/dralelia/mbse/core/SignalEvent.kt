package com.dralelia.mbse.core

/**
 * A signal that traveled during a test run: its name, its kind, an
 * optional time and the optional endpoints it went from and to.
 */
data class SignalEvent(
    val signal: String,
    val kind: String,
    val t: Long? = null,
    val from: String? = null,
    val to: String? = null,
)
