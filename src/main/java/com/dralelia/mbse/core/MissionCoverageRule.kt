/*
 * Checks every trade-off against the mission's effectiveness and performance measures, reporting
 * measures it neither scores nor exempts, and exemptions without a reason; without a mission
 * nothing is checked.
 */
package com.dralelia.mbse.core

/**
 * Every measure of the mission must be a criterion of each trade-off or declared unaffected by it,
 * and a declaration of being unaffected must give a reason.
 */
internal val missionCoverageRule: (ModelSet, RuleScope) -> Unit = { m, r ->
    val mission = m.lifecycle!!.mission
    if (mission != null) {
        val measures = mission.moes.map { it.id } + mission.mops.map { it.id }
        for (t in m.logical!!.tradeOffs) {
            val mentioned = t.criteria.mapNotNull { it.measure }.toSet() + t.unaffected.keys
            // Example: with measures M1 and M2, a criterion on M1 and nothing for M2, only M2 is
            // reported.
            for (measure in measures - mentioned) {
                r.report(
                    "tradeoff::${t.name}",
                    "$measure is neither a criterion nor declared unaffected",
                    """criterion(…, measure = "$measure") or unaffected("$measure", because = …)""",
                )
            }
            // An exemption covers its measure even with a blank reason, so the blank reason is
            // reported here on its own.
            for ((measure, why) in t.unaffected) {
                if (why.isBlank()) r.report("tradeoff::${t.name}", "$measure declared unaffected without a reason")
            }
        }
    }
}
