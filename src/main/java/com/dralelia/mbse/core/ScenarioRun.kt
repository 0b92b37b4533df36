package com.dralelia.mbse.core

/**
 * The result of running one scenario: its [verdict], the steps taken and the
 * coverage items. [refines] ties the run to what it refines, [verifies] lists
 * the requirements it covers.
 */
data class ScenarioRun(
    val id: String,
    val layer: Layer,
    val verdict: Verdict,
    val refines: String? = null,
    val verifies: List<String> = emptyList(),
    /** Requirements the run measures. */
    val measures: List<String> = emptyList(),
    val steps: List<RunStep> = emptyList(),
    val coverage: List<Coverage> = emptyList(),
)
