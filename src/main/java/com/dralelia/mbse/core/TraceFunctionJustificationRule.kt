/*
 * Reports each service function that neither traces to something nor appears as the satisfying
 * function of any satisfy link; other function kinds are never checked.
 */
package com.dralelia.mbse.core

/** Every service function must be justified by something above it. */
internal val TraceFunctionJustificationRule: (ModelSet, RuleScope) -> Unit = { m, r ->
    val satisfied = m.functional!!.satisfies.map { it.by }.toSet()
    m.functional.functions
        .filter { it.kind == FunctionKind.SERVICE }
        .filter { it.tracesTo == null && it.name !in satisfied }
        .forEach {
            r.report("functions::${it.name}", "justified by nothing above",
                hint = "tracesTo = the self-message, satisfy(…), or kind = TECHNICAL")
        }
}
