package com.dralelia.mbse.core

/** One step of a scenario run. */
data class RunStep(
    val entered: List<String> = emptyList(),
    val states: Map<String, List<String>> = emptyMap(), // block -> leaves
    val signals: List<SignalEvent> = emptyList(),
)
