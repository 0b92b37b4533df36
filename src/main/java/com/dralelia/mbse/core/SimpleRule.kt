/*
 * Wraps a lambda as a Rule: each call to check builds its own scope, runs the body once against
 * the model and returns whatever the body reported.
 */
package com.dralelia.mbse.core

/**
 * A rule whose check is a plain `body`: the body inspects the model and
 * reports what it finds to a [RuleScope], which carries this rule's id
 * and severity. The findings collected in the scope are the result.
 */
class SimpleRule(
    override val id: String,
    override val layer: Layer,
    override val severity: Severity,
    override val statement: String,
    override val needs: Set<Input>,
    private val body: (ModelSet, RuleScope) -> Unit,
) : Rule {
    override fun check(m: ModelSet): List<Violation> {
        // Built anew on every call, so no scope is shared between checks.
        val scope = RuleScope(id, severity)
        body(m, scope)
        return scope.found
    }
}
