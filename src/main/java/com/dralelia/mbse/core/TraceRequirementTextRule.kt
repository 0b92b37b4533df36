/*
 * Reports requirements with blank text, or whose text lacks ' shall ' or ' doit ' (case ignored,
 * spaces required) as a warning, then reports each duplicated id.
 */
package com.dralelia.mbse.core

/** A requirement has a text, is a "shall" statement, and its id is used once. */
internal val TraceRequirementTextRule: (ModelSet, RuleScope) -> Unit = { m, r ->
    m.requirements!!.forEach { q ->
        if (q.text.isBlank()) r.report("requirements::${q.id}", "no text")
        else if (!q.text.contains(" shall ", ignoreCase = true) &&
                 !q.text.contains(" doit ", ignoreCase = true)) {
            r.report("requirements::${q.id}",
                "the text is not a 'shall' statement", severity = Severity.WARNING)
        }
    }
    m.requirements.groupBy { it.id }.filterValues { it.size > 1 }.keys.forEach {
        // Three requirements sharing id R1 still give a single report.
        r.report("requirements::$it", "id used twice")
    }
}
