/*
 * Reports each use-case actor that no participant name matches, once per occurrence, suggesting
 * how to declare it.
 */
package com.dralelia.mbse.core

val ActorParticipantRule: (LifecycleModel, ModelSet, RuleScope) -> Unit = { lc, _, r ->
    val known = lc.participants.map { it.name }.toSet()
    for (uc in lc.useCases)
        for (actor in uc.actors.filterNot(known::contains))
            r.report(LifecycleRules.where(uc), "actor '$actor' is not a participant of the context",
                "newActor(\"$actor\") or newExternal(\"$actor\")")
}
