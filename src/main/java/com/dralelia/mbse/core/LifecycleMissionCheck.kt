/*
 * Checks that the lifecycle's mission exists, then checks its end state, its objectives and
 * whether each objective is measured.
 */
package com.dralelia.mbse.core

/** A mission has an end state and objectives, and every objective is measured by a MOE. */
internal object LifecycleMissionCheck : (LifecycleModel, ModelSet, RuleScope) -> Unit {
    override fun invoke(lc: LifecycleModel, models: ModelSet, r: RuleScope) {
        // With no mission, this single report stands for every later check, and the method returns
        // early.
        val mission = lc.mission ?: run {
            r.report("mission", "no mission: end state, objectives and MOE are missing", "mission(endState = \"…\") { … }")
            return
        }
        if (mission.endState.isBlank()) r.report("mission", "no end state")
        if (mission.objectives.isEmpty()) r.report("mission", "no objective")
        // An objective counts as measured when some MOE's objective equals its id; for example,
        // objectives O1 and O2 with one MOE on O1 report only O2.
        mission.objectives.filter { o -> mission.moes.none { it.objective == o.id } }.forEach {
            r.report("mission::${it.id}", "objective ${it.id} has no MOE")
        }
    }
}
