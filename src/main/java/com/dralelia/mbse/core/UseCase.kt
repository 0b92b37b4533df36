package com.dralelia.mbse.core

/** A use case with its [subject], [actors], [objective] and scenarios. */
data class UseCase(
    val name: String,
    val phase: Phase,
    val subject: String,
    val actors: List<String>,
    val refines: List<String>,
    val objective: String = "",
    val scenarios: List<Scenario> = emptyList(),
    val absent: Map<ScenarioKind, String> = emptyMap(),
    val conditions: List<String> = emptyList(),
)
