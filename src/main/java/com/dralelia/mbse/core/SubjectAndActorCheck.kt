/*
 * Checks each use case of the lifecycle model. It reports one finding when the subject differs
 * from the SoI, and another when the use case lists no actor.
 */
package com.dralelia.mbse.core

/**
 * Le sujet du use case doit être le SoI, et le use case doit avoir au moins un acteur.
 */
internal object SubjectAndActorCheck : (LifecycleModel, ModelSet, RuleScope) -> Unit {
    override fun invoke(lc: LifecycleModel, set: ModelSet, r: RuleScope) {
        lc.useCases.forEach { uc ->
            if (uc.subject != lc.soi) {
                r.report(LifecycleRules.where(uc), "subject is '${uc.subject}', not the SoI '${lc.soi}'")
            }
            // A use case with both problems gets two separate reports.
            if (uc.actors.isEmpty()) {
                r.report(LifecycleRules.where(uc), "no actor")
            }
        }
    }
}
