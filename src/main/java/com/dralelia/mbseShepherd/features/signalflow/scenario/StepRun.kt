/*
 * Holds the mutable run-time state of one scenario step: its index, status, duration, error,
 * snapshots and sent signals, plus a check list built once from the definition's expected and
 * absent states.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

/** Run-time twin of a [StepDefinition] with mutable status + timeline data. */
class StepRun(val definition: StepDefinition, val index: Int) {
    @Volatile var status: RunStatus = RunStatus.PENDING
    @Volatile var durationMs: Long = 0L
    @Volatile var error: String? = null

    // One check per expected state, followed by one check per state that must be absent.
    val checks: List<Check> =
        definition.expect.flatMap { (path, states) -> states.map { Check(CheckKind.EXPECT, path, it) } } +
        definition.absent.flatMap { (path, states) -> states.map { Check(CheckKind.ABSENT, path, it) } }

    val violations = ArrayList<Check>()
    @Volatile var snapshot: Map<String, List<String>> = emptyMap()
    @Volatile var entered: Map<String, List<String>> = emptyMap()
    @Volatile var sent: List<SentSignal> = emptyList()
}
