/*
 * Accumulates violations for one rule; each report is tagged with that rule and defaults to its
 * severity.
 */
package com.dralelia.mbse.core

/** A scope that collects violations for one rule. */
class RuleScope(private val rule: String, private val severity: Severity) {
    val found = ArrayList<Violation>()
    fun report(where: String, message: String, hint: String? = null, severity: Severity = this.severity) {
        found.add(Violation(rule, severity, where, message, hint))
    }
}
