/*
 * Holds the changing state of one scenario execution: a PhaseRun per defined phase with numbered
 * StepRun children, plus status, timing, the initial snapshot, visited states and the global never
 * checks. Scalar fields are volatile so writes from one thread are seen by readers on others,
 * while visited is guarded by synchronizing on the map itself. After changing fields, callers
 * invoke changed() to notify the single listener. toMap flattens everything into insertion-ordered
 * maps and counts setup-phase steps apart from measured ones.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

/** State of one execution of a [ScenarioDefinition]. */
class ScenarioRun(val definition: ScenarioDefinition) {

    // Steps are numbered from 1 across all phases.
    val phases: List<PhaseRun> = run {
        // The counter is shared across every phase's lambda and pre-incremented, so phases with 2
        // and 3 steps get indices 1–2 and 3–5.
        var i = 0
        definition.phases.map { ph -> PhaseRun(ph, ph.steps.map { StepRun(it, ++i) }) }
    }

    /**
     * Starts as PENDING.
     */
    @Volatile var status: RunStatus = RunStatus.PENDING
    @Volatile var message: String? = null
    @Volatile var startedAt: Long = 0L
    /** How long the scenario took, in milliseconds. */
    @Volatile var durationMs: Long = 0L
    /** The initial state snapshot: `path -> [states]`. */
    @Volatile var initial: Map<String, List<String>> = emptyMap()
    /** `path -> every state observed so far`. */
    val visited: LinkedHashMap<String, LinkedHashSet<String>> = LinkedHashMap()
    /**
     * Builds one NEVER check per path and state pair, so a path listing two states yields two
     * checks.
     */
    val never: List<Check> = definition.never.flatMap { (p, sts) -> sts.map { Check(CheckKind.NEVER, p, it) } }

    /**
     * Recomputed on each access into a new list, and includes setup-phase steps.
     */
    val steps: List<StepRun> get() = phases.flatMap { it.steps }

    /** Steps from measured phases only, i.e. a setup phase is excluded. */
    val measuredSteps: List<StepRun> get() = phases.filter { !it.definition.setup }.flatMap { it.steps }
    /**
     * Recomputed on every read.
     */
    val measuredPhases: List<PhaseRun> get() = phases.filter { !it.definition.setup }

    /** Invoked by [changed]. */
    @Volatile var listener: (() -> Unit)? = null

    /**
     * Does nothing when no listener is set, and runs the listener on the calling thread.
     */
    fun changed() { listener?.invoke() }

    /** Every state of machine [path] seen so far, as a copy taken under the [visited] lock. */
    fun visitedStates(path: String): Set<String> = synchronized(visited) { visited[path]?.toSet().orEmpty() }

    /** A plain map snapshot of the run. */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "title" to definition.title,
        "file" to definition.file?.absolutePath,
        "simulationContext" to definition.simulationContext,
        "cut" to definition.cut,
        "useCase" to definition.useCase,
        "status" to status.name,
        "message" to message,
        "durationMs" to durationMs,
        // Measured steps only; setup-phase steps are counted separately.
        "stepsPassed" to measuredSteps.count { it.status == RunStatus.PASS },
        "steps" to measuredSteps.size,
        "setupSteps" to (steps.size - measuredSteps.size),
        // Global `never` checks.
        "never" to never.map(::checkMap),
        "phases" to phases.map { p ->
            linkedMapOf(
                "name" to p.definition.name,
                "setup" to p.definition.setup,
                "status" to p.status.name,
                // Per-phase `reached` checks.
                "reached" to p.reached.map(::checkMap),
                "steps" to p.steps.map { st ->
                    linkedMapOf(
                        "index" to st.index,
                        "signal" to st.definition.signal,
                        "into" to (st.definition.into ?: "<root>"),
                        "status" to st.status.name,
                        "durationMs" to st.durationMs,
                        "error" to st.error,
                        "checks" to (st.checks + st.violations).map(::checkMap),
                        "states" to st.snapshot,
                        "entered" to st.entered,
                    )
                },
            )
        },
    )

    /**
     * Shared by the never, reached, step check and violation lists, so all checks serialize with
     * the same four keys.
     */
    private fun checkMap(c: Check) = linkedMapOf("kind" to c.kind.name, "path" to c.path, "state" to c.state, "ok" to c.ok)
}
