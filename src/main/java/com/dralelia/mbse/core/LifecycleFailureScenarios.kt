/*
 * Reports each RD-kind scenario that verifies nothing, located by its use case and scenario, and
 * passes a proposal as a third argument.
 */
package com.dralelia.mbse.core

/**
 * A dysfunctional scenario verifies some requirement; when it verifies nothing, a failure
 * requirement is missing.
 */
internal object LifecycleFailureScenarios : (LifecycleModel, ModelSet, RuleScope) -> Unit {
    override fun invoke(lc: LifecycleModel, models: ModelSet, r: RuleScope) {
        lc.useCases.forEach { uc ->
            uc.scenarios.filter { it.kind == ScenarioKind.RD && it.verifies.isEmpty() }.forEach { s ->
                r.report(
                    LifecycleRules.where(uc, s),
                    "dysfunctional scenario linked to no requirement",
                    "a failure requirement is missing: propose it",
                )
            }
        }
    }
}
