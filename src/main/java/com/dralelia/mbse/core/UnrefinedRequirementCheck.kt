/*
 * Reports every capability or exchange requirement whose id appears in no use case's refines list,
 * locating each finding by requirement id.
 */
package com.dralelia.mbse.core

/** Signale les exigences capacité/échange qu'aucun use case ne raffine. */
internal object UnrefinedRequirementCheck : (LifecycleModel, ModelSet, RuleScope) -> Unit {
    override fun invoke(lc: LifecycleModel, m: ModelSet, r: RuleScope) {
        val refined = lc.useCases.flatMap { it.refines }.toSet()
        // The requirements sub-model must be present, since the !! throws otherwise; other
        // requirement kinds are never reported.
        m.requirements!!.filter { it.kind == ReqKind.CAPABILITY || it.kind == ReqKind.EXCHANGE }
            .filter { it.id !in refined }
            .forEach { req ->
                r.report(
                    "requirements::${req.id}",
                    "${req.id} is refined by no use case",
                    "a use case is missing, or the requirement is out of scope",
                )
            }
    }
}
