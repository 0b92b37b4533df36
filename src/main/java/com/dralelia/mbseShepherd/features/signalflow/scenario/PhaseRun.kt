/*
 * Holds the live state of one phase. `status` is volatile so a write from another thread is
 * visible to readers. `reached` expands each path into one `REACHED` check per expected state.
 * `stepsPassed` is recounted on every read.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

/** Une phase en cours d'exécution ; [reached] contient un Check REACHED par couple (élément, état attendu). */
class PhaseRun(val definition: PhaseDefinition, val steps: List<StepRun>) {
    @Volatile var status: RunStatus = RunStatus.PENDING
    val reached: List<Check> = definition.reached.flatMap { (path, states) ->
        states.map { Check(CheckKind.REACHED, path, it) }
    }
    val stepsPassed: Int get() = steps.count { it.status == RunStatus.PASS }
}
