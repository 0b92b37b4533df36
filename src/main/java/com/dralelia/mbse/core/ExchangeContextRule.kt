/*
 * Reports each exchange endpoint other than lc.soi that is the actor of no use case, once per name
 * whichever direction it exchanges in, since both sides are sets.
 */
package com.dralelia.mbse.core

val ExchangeContextRule: (LifecycleModel, ModelSet, RuleScope) -> Unit = { lc, _, r ->
    // Les partenaires d'échange du système, dans les deux sens.
    val connected = lc.exchanges.flatMap { listOf(it.from, it.to) }
        .filterNot { it == lc.soi }.toSet()
    val actors = lc.useCases.flatMap { it.actors }.toSet()

    // Tout partenaire d'échange doit être acteur d'au moins un cas d'utilisation.
    for (partner in connected - actors)
        r.report("context::$partner", "'$partner' exchanges with the system but is the actor of no use case")
}
