/*
 * Builds a text key for a run from its status and duration.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

// Signature d'un run : son `status` suivi de sa `durationMs`.
internal object SuiteKeyBuilder : (ScenarioView) -> CharSequence {
    /**
     * Status and duration are joined with no separator after a leading bar, so a status S with
     * duration 120 gives |S120.
     */
    override operator fun invoke(it: ScenarioView) = "|${it.run.status}${it.run.durationMs}"
}
