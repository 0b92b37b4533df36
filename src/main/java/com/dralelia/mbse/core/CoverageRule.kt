package com.dralelia.mbse.core

/**
 * Chaque condition d'une exigence doit être couverte : traitée par un
 * scénario, ou déclarée par un cas d'utilisation.
 */
val CoverageRule: (LifecycleModel, ModelSet, RuleScope) -> Unit = { lc, m, r ->
    val covered = lc.useCases
        .flatMap { uc -> uc.scenarios.mapNotNull { it.under } + uc.conditions }
        .toSet()
    m.requirements!!
        .flatMap { req -> req.conditions.map { req to it } }
        .filterNot { (_, c) -> c in covered }
        .forEach { (req, c) ->
            r.report(
                "requirements::${req.id}", "condition '$c' is covered by no scenario",
                hint = "scenario(ALT, \"…\", under = \"$c\") "
                    + "or useCase(…, conditions = listOf(\"$c\"))"
            )
        }
}
