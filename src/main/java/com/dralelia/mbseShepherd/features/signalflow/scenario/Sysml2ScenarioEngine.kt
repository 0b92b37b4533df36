/*
 * Runs a scenario against the SysML v2 simulation by calling Sysml2Simulation and reading back
 * what the simulated parts did. start resolves the root part, and prepare stores it in pending and
 * terminates a simulation that is already initialized. awaitStarted then waits for the page to
 * reload, runs pending, and waits until the simulation is ready and idle. After that, send injects
 * signals, and activations and sends read the journal from a cursor. The two volatile fields pass
 * state from prepare to awaitStarted, so prepare must be called first, and the edt helper runs the
 * calls that need the event thread.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.dassault_systemes.modeler.foundation.model.ModelElement
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import com.samares_engineering.omf.omf_core_framework.feature.mcp.Sysml2Runtime
import com.samares_engineering.omf.omf_core_framework.feature.mcp.Sysml2Simulation
import javax.swing.SwingUtilities

/**
 * Drives a scenario with the SysML v2 simulation through [Sysml2Simulation].
 *
 * Matching is by `runtimePath`, the instance path the simulation reports (`doors.dcu` …);
 * [activations] and [sends] carry the part that acted.
 */
object Sysml2ScenarioEngine : ScenarioEngine {

    override val name = "SysML v2 simulation"

    /**
     * Fails with IllegalStateException when no project is open, so every entry point below fails
     * the same way.
     */
    private fun project() = checkNotNull(Application.getInstance().project) { "no project is open" }

    /** The context being simulated. */
    @Volatile private var pending: ModelElement? = null

    /** The simulation was already initialized and is reloaded before it runs again. */
    @Volatile private var reloading = false

    /** Resolves the scenario's root and prepares the simulation for it. */
    override fun start(definition: ScenarioDefinition): String {
        val root = context(project(), definition)
        return prepare(root)
    }

    /**
     * The non-blocking half of [start]: records the context and terminates a simulation that is
     * already initialized, so that [awaitStarted] waits for its reload.
     *
     * @return the resolved root's name.
     */
    fun prepare(context: ModelElement): String {
        val p = project()
        pending = context
        // If the status call throws, the simulation counts as not initialized, and no reload wait
        // is scheduled.
        reloading =
            runCatching { Sysml2Simulation.status(p)["phase"] == "initialized" }.getOrDefault(false)
        if (reloading) Sysml2Simulation.terminate(p)
        // A root without a name gives an empty string instead of null.
        return Sysml2Runtime.name(context).orEmpty()
    }

    /**
     * Resolves the scenario's root among SysML v2 part usages.
     *
     * `contextId` wins when it resolves; otherwise the part usage named `context`, preferring one
     * owned by a package.
     */
    fun context(project: Project, definition: ScenarioDefinition): ModelElement {
        // contextId is tried first, but a path that finds nothing falls through to the lookup by
        // name.
        definition.contextId?.let { path ->
            Sysml2Runtime.find(project, path)?.let { return it }
        }
        val name = definition.context ?: error(
            "the scenario names no part to simulate (\"context\")"
        )
        val parts = Sysml2Runtime.walk(project)
            .filter { Sysml2Runtime.metaclass(it) == "PartUsage" && Sysml2Runtime.name(it) == name }
            .toList()
        // For example, if two part usages are named "car" and only the second is owned by a
        // Package, the second is returned; if neither is, the first in walk order is returned.
        return parts.firstOrNull { part ->
            (Sysml2Runtime.feature(part, "owner") as? ModelElement)?.let(Sysml2Runtime::metaclass) == "Package"
        } ?: parts.firstOrNull() ?: error(
            "no part usage '$name' in the SysML v2 project (logical/buildArchitecture builds it)"
        )
    }

    /**
     * Waits for the reload of a simulation that was already initialized, then runs the context and
     * waits until the simulation is ready.
     */
    override fun awaitStarted(definition: ScenarioDefinition) = awaitStarted()

    fun awaitStarted() {
        val p = project()
        if (reloading) {
            // The reload is polled every 200 ms for up to 20 s.
            val reload = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < reload) {
                // Only an exact true counts as reloaded; a failed eval is treated as not yet
                // reloaded.
                val fresh = runCatching {
                    edt {
                        Sysml2Simulation.eval(
                            p,
                            "typeof window.__omf === 'undefined' && typeof reloadAndRun === 'function'"
                        )
                    }
                }.getOrNull()
                // If the 20 s run out, the loop ends without an error and the run goes ahead
                // anyway.
                if (fresh == true) break
                Thread.sleep(200)
            }
            // Cleared so that a later awaitStarted without a new prepare does not wait again.
            reloading = false
        }
        val context = checkNotNull(pending) { "no SysML v2 context to simulate" }
        edt { Sysml2Simulation.run(context) }
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            // Status is polled every 300 ms, and a failed poll counts as not ready; the 60 s
            // deadline is checked only after a poll that was not ready.
            if (runCatching { edt { Sysml2Simulation.status(p)["ready"] } }.getOrNull() == true) {
                // One step is taken and the method waits until it settles, so the run starts from
                // a quiet state.
                edt { Sysml2Simulation.step(p, 1) }
                awaitIdle(p)
                return
            }
            if (System.currentTimeMillis() > deadline) {
                error("the SysML v2 simulation does not initialize (see its Console)")
            }
            Thread.sleep(300)
        }
    }

    /** Resolves the `runtimePath` of a scenario path among the parts the simulation reports. */
    override fun runtimePath(definition: ScenarioDefinition, path: String): String? {
        // The root and an empty path both map to the empty runtime path.
        if (path == "<root>" || path.isEmpty()) return ""
        val paths = Sysml2Simulation.parts(project()).mapNotNull { it["path"]?.toString() }
        paths.firstOrNull { it == path }?.let { return it }
        // Otherwise a part whose path ends with the given one, or shares its last segment.
        return paths.firstOrNull {
            // For example, "dcu" matches "doors.dcu" through the suffix test, and "x.dcu" matches
            // it through the shared last segment "dcu"; the first match in reported order wins,
            // and null means no match.
            it.endsWith(".$path") || it.substringAfterLast('.') == path.substringAfterLast('.')
        }
    }

    override fun objectKey(runtimePath: String): String = runtimePath

    override fun send(signal: String, into: String?) {
        val p = project()
        // A null target is sent as an empty string, and two steps follow so that the injected
        // signal is processed.
        Sysml2Simulation.inject(p, signal, into.orEmpty())
        Sysml2Simulation.step(p, 2)
    }

    // Waits until the simulation is idle; no simulated time is reported.
    override fun settle(definition: ScenarioDefinition, step: StepDefinition?): Double {
        awaitIdle(project())
        return 0.0
    }

    override fun states(runtimePaths: List<String>): Map<String, List<String>> {
        val active = Sysml2Simulation.activeStates(project())
        // Every requested path becomes a key, and a path with no active states maps to an empty
        // list.
        return runtimePaths.associateWith { active[it].orEmpty() }
    }

    override fun cursor(): Int = edt { Sysml2Simulation.cursor(project()) }

    /**
     * Each "enter" entry becomes one pair per state, so part doors.dcu with states [Idle, Open]
     * gives two pairs.
     */
    override fun activations(cursor: Int): List<Pair<String, String>> =
        edt { Sysml2Simulation.journal(project(), cursor) }
            .filter { it["kind"] == "enter" }
            .flatMap { entry ->
                val qn = entry["part"]?.toString().orEmpty()
                (entry["states"] as? List<*>).orEmpty().map { qn to it.toString() }
            }

    /**
     * A missing signal becomes an empty string, while a missing part or port stays null.
     */
    override fun sends(cursor: Int): List<SentSignal> =
        edt { Sysml2Simulation.journal(project(), cursor) }
            .filter { it["kind"] == "send" }
            .map { SentSignal(it["part"]?.toString(), it["signal"]?.toString().orEmpty(), it["port"]?.toString(), null) }

    override fun stop() {
        // Failures are ignored, so stop can be called even when no simulation is running.
        runCatching { Sysml2Simulation.terminate(project()) }
    }

    /** Waits up to 30 s for the simulation to finish its step, failing on a runaway cascade. */
    private fun awaitIdle(project: com.nomagic.magicdraw.core.Project) {
        // The loop polls every 50 ms until busy is no longer true or 30 s have passed; runaway is
        // checked before the timeout.
        val deadline = System.currentTimeMillis() + 30_000
        var status = edt { Sysml2Simulation.status(project) }
        while (status["busy"] == true && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            status = edt { Sysml2Simulation.status(project) }
        }
        status["runaway"]?.let {
            error("cascade sans fin dans la simulation SysML v2, coupée : $it (des réactions se répondent ?)")
        }
        if (status["busy"] == true) error("la simulation SysML v2 n'a pas fini son pas en 30 s")
    }

    /** Runs [block] on the EDT and rethrows its failure to the caller. */
    private fun <T> edt(block: () -> T): T {
        // invokeAndWait cannot be called from the event thread itself, so the block runs directly
        // there.
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        // runCatching catches the block's failure on the event thread, and getOrThrow rethrows it
        // on the calling thread.
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }
}
