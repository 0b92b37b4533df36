/*
 * Checks every non-stakeholder requirement: it must list a parent, and each parent id must exist
 * among the model's requirements.
 */
package com.dralelia.mbse.core

/** Every requirement comes from somewhere — unless it is a stakeholder's. */
internal val TraceDerivationRule: (ModelSet, RuleScope) -> Unit = { m, r ->
    val known = m.requirements!!.map { it.id }.toSet()
    m.requirements.filter { !it.stakeholder }.forEach { q ->

        if (q.derivedFrom.isEmpty())
            r.report("requirements::${q.id}", "system requirement derived from nothing")

        // Each unknown parent gives its own error, so two missing parents yield two reports.
        q.derivedFrom.filter { it !in known }.forEach {
            r.report("requirements::${q.id}", "derives from unknown '$it'",
                severity = Severity.ERROR)
        }
    }
}
