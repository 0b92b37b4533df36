/*
 * For each scenario of each use case, reports every lifeline that is neither one of that use
 * case's actors nor the SoI.
 */
package com.dralelia.mbse.core

/** Signale les lignes de vie d'un scénario qui ne sont ni un acteur du use case ni le SoI. */
internal object UnlistedActorCheck : (LifecycleModel, ModelSet, RuleScope) -> Unit {
    override fun invoke(lc: LifecycleModel, set: ModelSet, r: RuleScope) {
        lc.useCases.forEach { uc ->
            val allowed = uc.actors.toSet() + lc.soi
            uc.scenarios.forEach { s ->
                (LifecycleRules.lifelines(s) - allowed).forEach { x ->
                    r.report(
                        LifecycleRules.where(uc, s),
                        "'$x' is not an actor of ${uc.name}",
                        "add it to the actors of the use case, or remove it from the scenario",
                    )
                }
            }
        }
    }
}
