/*
 * Checks read a model set and return every violation found, possibly none.
 */
package com.dralelia.mbse.core

/** A check over the model set. */
interface Rule {
    val id: String
    val layer: Layer
    val severity: Severity
    val statement: String
    val needs: Set<Input>
    fun check(m: ModelSet): List<Violation>
}
