/*
 * Reports each failed requirement with the verification entries not marked as passing and the
 * measures that missed their target.
 */
package com.dralelia.mbse.core

/** Reports failed requirements with the verification cases and measures that did not pass. */
internal val failedRequirementRule: (ModelSet, RuleScope) -> Unit = { m, r ->
    for (s in Trace.status(m).filter { it.status == ReqStatus.FAILED }) {
        val cases = s.verifiedBy.filterNot { it.contains("PASS") }.joinToString()
        val measures = s.mops.filter { it.met == false }.joinToString { it.summary }
        // Trim removes the trailing space when neither list has entries.
        r.report(
            "requirements::${s.id}", "failed: $cases $measures".trim(),
        )
    }
}
