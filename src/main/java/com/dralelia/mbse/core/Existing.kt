/*
 * Holds the names a model declares, grouped by kind; every set defaults to empty.
 */
package com.dralelia.mbse.core

/** What a model *declares* to exist. */
data class Existing(
    val signals: Set<String> = emptySet(),
    val participants: Set<String> = emptySet(),
    val requirements: Set<String> = emptySet(),
    val functions: Set<String> = emptySet(),
    val states: Set<String> = emptySet(),
) {
    companion object {
        /**
         * Shared instance with all five sets empty.
         */
        val NONE = Existing()
    }
}
