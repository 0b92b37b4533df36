/*
 * Holds one scenario as immutable data: its kind, number, name and steps, plus optional
 * requirement links, context and parent, with a display title derived from these.
 */
package com.dralelia.mbse.core

/**
 * A scenario: a numbered, named sequence of steps of one [ScenarioKind].
 * [title] reads as "[KIND number] name", e.g. "[SD 1] name".
 */
data class Scenario(
    val kind: ScenarioKind,
    /** The number of the scenario, shown in its [title]. */
    val number: Int,
    val name: String,
    val steps: List<Step>,
    /** Requirements the scenario verifies. */
    val verifies: List<String> = emptyList(),
    /** Requirements the scenario measures. */
    val measures: List<String> = emptyList(),
    /** Optional structural context of the scenario. */
    val given: Given? = null,
    /** The scenario's parent, if any. */
    val under: String? = null,
) {
    /**
     * Rebuilt on every read from the enum constant's name, so ALT, 3 and "Timeout" give "[ALT 3]
     * Timeout".
     */
    val title: String get() = "[$kind $number] $name"
}
