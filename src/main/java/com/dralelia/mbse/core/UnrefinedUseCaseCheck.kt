/*
 * Reports each use case whose refines list is empty.
 */
package com.dralelia.mbse.core

/** Signale les use cases qui ne raffinent aucune exigence. */
internal object UnrefinedUseCaseCheck : (LifecycleModel, ModelSet, RuleScope) -> Unit {
    override fun invoke(lc: LifecycleModel, set: ModelSet, r: RuleScope) {
        // Only emptiness is checked here: refined ids are not matched against the requirements.
        lc.useCases.filter { it.refines.isEmpty() }.forEach { uc ->
            r.report(
                LifecycleRules.where(uc),
                "refines no requirement",
                "a requirement is missing, or the use case is not needed",
            )
        }
    }
}
