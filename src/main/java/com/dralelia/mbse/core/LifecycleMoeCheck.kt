/*
 * Applies three independent checks to each MOE of the mission, so one MOE can yield up to three
 * reports under mission::id.
 */
package com.dralelia.mbse.core

/** A MOE has a definition, a unit and a target, refers to an existing objective and is driven by some MOP. */
internal object LifecycleMoeCheck : (LifecycleModel, ModelSet, RuleScope) -> Unit {
    override fun invoke(lc: LifecycleModel, models: ModelSet, r: RuleScope) {
        // With no mission, this check returns silently; LifecycleMissionCheck reports that case.
        val mission = lc.mission ?: return
        mission.moes.forEach { e ->
            if (e.definition.isBlank() || e.unit.isBlank() || e.target.isBlank()) {
                r.report("mission::${e.id}", "definition, unit or target missing")
            }
            if (mission.objectives.none { it.id == e.objective }) {
                r.report("mission::${e.id}", "objective '${e.objective}' does not exist")
            }
            // A MOE counts as driven when its id appears in the drives collection of at least one
            // MOP.
            if (mission.mops.none { e.id in it.drives }) {
                r.report("mission::${e.id}", "no MOP drives ${e.id}")
            }
        }
    }
}
