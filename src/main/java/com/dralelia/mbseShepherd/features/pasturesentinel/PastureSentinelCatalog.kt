/*
 * Holds the Pasture Sentinel state table as a list of signal rules. It answers whether a signal
 * name is known at all, whether it is accepted in a given step, and which step it leads to.
 * publishStep separately reduces the set of active fUML state names to one step by a fixed
 * priority. All data is fixed when the object loads and is only read afterwards.
 */
package com.dralelia.mbseShepherd.features.pasturesentinel

/** Pasture Sentinel step catalog and transition rules. */
object PastureSentinelCatalog {

    const val SOI_BLOCK_NAME = "SOI - Pasture Sentinel"

    // Accepted names of the SOI block.
    val SOI_BLOCK_NAMES = listOf(
        "SOI - Pasture Sentinel System",
        "SOI - Pasture Sentinel"
    )

    const val INITIAL_STEP = "Off"
    const val CRASHED_STEP = "Crashed"

    // Highest wins when multiple fUML states are active.
    val publishedStepPriority: List<String> = listOf(
        "Crashed",
        "Predator counteraction",
        "Predator tracking",
        "Patrolling",
        "Going to Safe Area",
        "Ready for Mission",
        "Configured",
        "Unconfigured",
        INITIAL_STEP
    )

    /**
     * Each rule names one signal, the steps it may fire from and the step it leads to; "Crashed
     * Detected" fires from four steps, and "FlightPlan Check Failed" loops back to "Unconfigured".
     */
    private val transitions: List<PastureTransition> = listOf(
        PastureTransition("Start SOI", setOf(INITIAL_STEP), "Unconfigured"),
        PastureTransition("FlightPlan", setOf("Unconfigured"), "Configured"),
        PastureTransition("FlightPlan Check Failed", setOf("Unconfigured"), "Unconfigured"),
        PastureTransition("Ready for mission", setOf("Configured"), "Ready for Mission"),
        PastureTransition("Start Sheep Guard Mission", setOf("Ready for Mission"), "Going to Safe Area"),
        PastureTransition("Start Patrolling", setOf("Going to Safe Area"), "Patrolling"),
        PastureTransition("Predator Detected inside tracking perimeter", setOf("Patrolling"), "Predator tracking"),
        PastureTransition("Predator entering safe perimiter", setOf("Predator tracking"), "Predator counteraction"),
        PastureTransition("Predator leaving safe perimiter", setOf("Predator counteraction"), "Predator tracking"),
        PastureTransition("Predator leaving tracking perimiter", setOf("Predator tracking"), "Patrolling"),
        PastureTransition(
            "Crashed Detected",
            setOf("Going to Safe Area", "Patrolling", "Predator tracking", "Predator counteraction"),
            CRASHED_STEP
        )
    )

    fun isKnownSignal(signal: String): Boolean = transitions.any { it.signal == signal }

    fun allows(signal: String, step: String): Boolean =
        transitions.any { it.signal == signal && step in it.requiredSteps }

    /**
     * Takes the first rule that matches both signal and step, so "Crashed Detected" in
     * "Patrolling" gives "Crashed"; null means the signal is rejected in that step.
     */
    fun resultStep(signal: String, step: String): String? =
        transitions.firstOrNull { it.signal == signal && step in it.requiredSteps }?.resultStep

    /** Maps the active fUML state names to one published step. */
    fun publishStep(activeStateNames: Collection<String>): String {
        // With "Patrolling" and "Predator tracking" both active, "Predator tracking" comes first
        // in the list and wins; an empty or unmatched set falls through to "Off".
        for (candidate in publishedStepPriority) {
            if (candidate in activeStateNames) {
                return candidate
            }
        }
        return INITIAL_STEP
    }
}
