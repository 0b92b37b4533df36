/*
 * Walks the measure-linked criteria of each trade-off and reports every candidate with no score,
 * or with a score whose evidence is missing or has a blank method.
 */
package com.dralelia.mbse.core

/**
 * Every candidate of a trade-off must have a score on each criterion tied to a measure, and every
 * such score must name the method of its evidence.
 */
internal val candidateEvidenceRule: (ModelSet, RuleScope) -> Unit = { m, r ->
    for (t in m.logical!!.tradeOffs) {
        for (criterion in t.criteria.filter { c -> c.measure != null }) {
            for (c in t.candidates) {
                val score = criterion.scores[c]
                val where = "tradeoff::${t.name}::${criterion.name}"
                // Only the first matching branch runs, so a missing score gets one report and
                // never an evidence report.
                when {
                    score == null -> r.report(where, "no score for '$c'")
                    score.evidence == null || score.evidence.method.isBlank() ->
                        r.report(where, "score of '$c' has no evidence")
                }
            }
        }
    }
}
