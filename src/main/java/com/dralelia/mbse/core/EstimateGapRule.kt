/*
 * For the chosen candidate of each trade-off, compares the evidence value on each measure-linked
 * criterion with the value measured in LG runs and reports large deviations.
 */
package com.dralelia.mbse.core

import kotlin.math.abs

/**
 * Compares the estimated score of the chosen candidate with the value measured in the LG runs and
 * reports a relative gap above 20 %. With a zero estimate the gap is the absolute measured value.
 */
internal val estimateGapRule: (ModelSet, RuleScope) -> Unit = { m, r ->
    val mission = m.lifecycle!!.mission
    if (mission != null) {
        // Only LG-layer runs are evaluated, and the results are keyed by mop to match the measure
        // each criterion names.
        val measured = Evaluator.evaluate(mission, m.runs!!.filter { it.layer == Layer.LG })
            .associateBy { it.mop }
        for (t in m.logical!!.tradeOffs) {
            val chosen = t.choice ?: continue
            for (criterion in t.criteria.filter { c -> c.measure != null }) {
                // A missing score, missing evidence or non-numeric value skips the criterion
                // without a report.
                val estimate = criterion.scores[chosen]?.evidence?.value?.toDoubleOrNull() ?: continue
                val observed = measured[criterion.measure]?.value?.toDoubleOrNull() ?: continue
                // Example: estimate 10 and observed 13 give 0.3, reported as 30 % apart; estimate
                // 0 and observed 0.5 give 0.5.
                val gap = if (estimate == 0.0) abs(observed) else abs(observed - estimate) / abs(estimate)
                if (gap > 0.2) {
                    r.report(
                        "tradeoff::${t.name}::${criterion.name}",
                        "estimate $estimate, measured $observed (${(gap * 100).toInt()} % apart)",
                        "reopen the trade-off",
                    )
                }
            }
        }
    }
}
