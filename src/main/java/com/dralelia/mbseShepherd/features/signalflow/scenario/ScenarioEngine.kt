package com.dralelia.mbseShepherd.features.signalflow.scenario

/**
 * The execution backend of the scenario runner: everything engine-specific
 * behind one seam. Selection is by the active project's kernel via
 * [ScenarioEngines].
 */
interface ScenarioEngine {
    /** Display name of the engine. */
    val name: String

    /** Begin a run of [definition]; returns a status note. */
    fun start(definition: ScenarioDefinition): String

    /**
     * Block until the engine is ready to execute.
     * Default: ready immediately (nothing to wait for).
     */
    fun awaitStarted(definition: ScenarioDefinition) {}

    /** Resolve an authored target path to the runtime path, or null. */
    fun runtimePath(definition: ScenarioDefinition, path: String): String?

    /** Latent-layer key for a runtime path. */
    fun objectKey(runtimePath: String): String

    /** Dispatch a signal — into a named accessor, or broadcast (`into == null`). */
    fun send(signal: String, into: String?)

    /**
     * Seconds to let the system settle after a step.
     *
     * Precedence (most specific wins): the step's own [StepDefinition.settle]
     * override, else the document-level [ScenarioDefinition.settle] default.
     */
    fun settle(definition: ScenarioDefinition, step: StepDefinition?): Double =
        step?.settle ?: definition.settle

    /** Current states of [runtimePaths] — state-tree path to state shorthand. */
    fun states(runtimePaths: List<String>): Map<String, List<String>>

    /** Progress cursor, for ordering sends/activations inside a step. */
    fun cursor(): Int

    /** Activations since [cursor]: (computeMethod, runtimePathOrClip). */
    fun activations(cursor: Int): List<Pair<String, String>>

    /** Signal sends since [cursor]. */
    fun sends(cursor: Int): List<SentSignal>

    /** Stop the backend. */
    fun stop()
}
