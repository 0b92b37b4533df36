/*
 * Pairs each scenario with its use case, reports scenarios with an empty verifies list, then
 * reports simulation requirements whose id appears in no scenario's verifies.
 */
package com.dralelia.mbse.core

/**
 * Every scenario verifies some requirement, and every `simulation` requirement is verified by
 * at least one scenario.
 */
internal object LifecycleVerifiesCheck : (LifecycleModel, ModelSet, RuleScope) -> Unit {
    override fun invoke(lc: LifecycleModel, models: ModelSet, r: RuleScope) {
        // The use case stays alongside each scenario so that reports can be located.
        val all = lc.useCases.flatMap { uc -> uc.scenarios.map { uc to it } }
        all.filter { it.second.verifies.isEmpty() }.forEach { (uc, s) ->
            r.report(LifecycleRules.where(uc, s), "verifies no requirement")
        }
        val verified = all.flatMap { (_, s) -> s.verifies }.toSet()
        // models.requirements must be non-null here; otherwise the !! operator throws
        // NullPointerException.
        models.requirements!!.filter { it.verification == Method.SIMULATION && it.id !in verified }.forEach {
            r.report("requirements::${it.id}", "${it.id} (simulation) is verified by no scenario")
        }
    }
}
