/*
 * Cross-checks phases and use cases both ways: a treated phase with no use case is reported under
 * the phase, a use case in a phase declared untreated under the use case.
 */
package com.dralelia.mbse.core

val PhaseTreatedRule: (LifecycleModel, ModelSet, RuleScope) -> Unit = { lc, _, r ->
    // Une phase traitée sans cas d'utilisation — on l'a déclarée pour rien.
    for (p in lc.phases.filter { it.treated })
        if (lc.useCases.none { it.phase == p.phase })
            r.report("phases::${p.phase.label}",
                "treated phase ${p.phase.label} has no use case")

    for (uc in lc.useCases)
        if (lc.phases.any { it.phase == uc.phase && !it.treated })
            r.report(LifecycleRules.where(uc), "use case in phase ${uc.phase.label}, declared not treated")
}
