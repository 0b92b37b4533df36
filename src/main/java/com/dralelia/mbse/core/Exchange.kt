package com.dralelia.mbse.core

/**
 * One occurrence of a signal exchanged between two participants, optionally
 * [through] a given element.
 */
data class Exchange(
    val signal: String,
    val from: String,
    val to: String,
    val through: String? = null,
)
