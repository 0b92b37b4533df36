/*
 * Walks every scenario of every use case and reports two kinds of step that break the SoI rule,
 * each located by use case and scenario.
 */
package com.dralelia.mbse.core

/**
 * A scenario's self-messages act on the SoI, and the SoI sends no plain message to itself:
 * that is written as a self-message naming a function.
 */
internal object LifecycleSelfMessages : (LifecycleModel, ModelSet, RuleScope) -> Unit {
    override fun invoke(lc: LifecycleModel, models: ModelSet, r: RuleScope) {
        lc.useCases.forEach { uc ->
            uc.scenarios.forEach { s ->
                s.steps.filterIsInstance<SelfAction>().filter { it.on != lc.soi }.forEach {
                    r.report(LifecycleRules.where(uc, s), "self-message on '${it.on}', which is not the SoI")
                }
                // Only a message whose sender and receiver both equal the SoI is reported; a
                // message with just one end on the SoI passes.
                s.steps.filterIsInstance<Message>().filter { it.from == lc.soi && it.to == lc.soi }.forEach { _ ->
                    r.report(LifecycleRules.where(uc, s), "message from the SoI to itself: write it as a self-message naming a function")
                }
            }
        }
    }
}
