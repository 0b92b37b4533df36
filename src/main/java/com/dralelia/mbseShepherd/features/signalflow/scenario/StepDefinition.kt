package com.dralelia.mbseShepherd.features.signalflow.scenario

/** One step as the file states it, before anything runs. */
class StepDefinition(
    val signal: String,
    val into: String?,
    val note: String,
    val expect: Map<String, List<String>>,
    val absent: Map<String, List<String>>,
    val settle: Double?,
    val timeout: Double?,
)
