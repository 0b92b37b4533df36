/*
 * Checks each MOP of the lifecycle's mission against requirements, MOEs and scenarios, reporting
 * every gap under its mission path; without a mission nothing is checked.
 */
package com.dralelia.mbse.core

/**
 * Les mesures de performance.
 *
 * Une MOP est, comme une MOE, un ancrage de preuve : elle dit quoi mesurer et
 * doit pouvoir s'évaluer — par simulation si la méthode l'exige.
 */
val MissionMopRule: (LifecycleModel, ModelSet, RuleScope) -> Unit = { lc, m, r ->
    val mission = lc.mission
    if (mission != null) {
        // Mesurés par au moins un scénario — le lien vu depuis le comportement.
        val measured = lc.useCases.flatMap { uc -> uc.scenarios.flatMap { it.measures } }.toSet()
        // A null requirement set gives null here, which skips the existence check below instead of
        // reporting every reference as missing.
        val reqIds = m.requirements?.map { it.id }?.toSet()

        for (p in mission.mops) {
            if (p.requirement == null)
                r.report("mission::${p.id}", "no requirement fixes ${p.id}")
            else if (reqIds != null && p.requirement !in reqIds)
                r.report("mission::${p.id}", "requirement ${p.requirement} does not exist",
                    severity = Severity.ERROR)

            // Une MOP sans MOE pilotée est signalée comme une MOE inconnue.
            if (p.drives.isEmpty() || p.drives.any { d -> mission.moes.none { it.id == d } })
                // An empty drives list is reported too, its message showing [].
                r.report("mission::${p.id}", "drives an unknown MOE: ${p.drives}",
                    severity = Severity.ERROR)

            // Only simulation MOPs need a measuring scenario and a measure; the two checks are
            // independent, so one MOP can get both reports.
            if (p.evaluatedBy == Method.SIMULATION && p.id !in measured)
                r.report("mission::${p.id}", "simulation MOP measured by no scenario")

            if (p.evaluatedBy == Method.SIMULATION && p.measure == null)
                r.report("mission::${p.id}", "simulation MOP without a measure",
                    hint = "measure = reached(…) / never(…) / before(…) / count(…)")
        }
    }
}
