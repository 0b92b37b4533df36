/*
 * Reports the actors of a use case that appear as a lifeline in none of its scenarios.
 */
package com.dralelia.mbse.core

/** Signale les acteurs absents de tous les scénarios du use case, quand celui-ci en a. */
internal object UnusedActorCheck : (LifecycleModel, ModelSet, RuleScope) -> Unit {
    override fun invoke(lc: LifecycleModel, set: ModelSet, r: RuleScope) {
        lc.useCases.forEach { uc ->
            val used = uc.scenarios.flatMap { LifecycleRules.lifelines(it) }.toSet()
            // A use case with no scenarios reports nothing, so actors are only checked once some
            // scenario exists.
            uc.actors.filter { it !in used && uc.scenarios.isNotEmpty() }.forEach { actor ->
                r.report(LifecycleRules.where(uc), "actor '$actor' appears in no scenario")
            }
        }
    }
}
