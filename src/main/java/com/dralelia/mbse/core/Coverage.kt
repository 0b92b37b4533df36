/*
 * Coverage tally for one state machine: total, covered count, and missing names.
 */
package com.dralelia.mbse.core

data class Coverage(
    val stateMachine: String,
    val total: Int = 0,
    val covered: Int = 0,
    val missing: List<String> = emptyList()
)
