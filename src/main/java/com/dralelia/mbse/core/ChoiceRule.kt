/*
 * Reports trade-offs with no valid chosen candidate and those with a blank rationale.
 */
package com.dralelia.mbse.core

/** Each trade-off must choose one of its candidates and give a rationale. */
internal val choiceRule: (ModelSet, RuleScope) -> Unit = { m, r ->
    for (t in m.logical!!.tradeOffs) {
        val where = "tradeoff::${t.name}"
        // A choice that is not in the candidate list counts as no choice.
        if (t.choice == null || t.choice !in t.candidates) {
            r.report(where, "no chosen candidate among ${t.candidates}")
        }
        if (t.rationale.isBlank()) r.report(where, "no rationale")
    }
}
