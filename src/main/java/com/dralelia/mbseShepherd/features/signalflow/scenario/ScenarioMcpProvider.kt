/*
 * Exposes the scenario panel and player as named operations for a tool-call interface. `call`
 * takes the first argument as the scenario path and dispatches on the operation name. Most
 * operations return small ordered maps or the Markdown report. `run` starts playback and returns a
 * progress summary straight away, so callers poll `status` until `done` is true. At that point
 * `status` returns the full run map. Bad or missing arguments and absent tabs raise exceptions
 * instead of returning error values.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryProvider
import java.io.File

object ScenarioMcpProvider : McpCategoryProvider {
    override val category = "scenario"
    override val description = "Simulation scenario panel. run(absolute path of a *.scenario.json) opens its tab in MagicDraw and plays it in the background (returns at once); poll status(path?) until done:true, which carries the full result (phases, steps, checks expected/observed, states entered). open(path) shows it without playing, show(), stop(), report(path?) = Markdown report, pause() / resume() / step() (one step while paused), coverage(path?) = states / transitions covered by the last run and the untraversed branches with the focus scenario to play them, snapshot(path, out.png, side?: detail|states|coverage|report) = PNG of the panel, classic() = previous panel, sequenceDiagram(path, {mode?: whitebox|blackbox}) = Interaction + sequence diagram of the scenario owned by the simulated block, colored with the last run (writes the model; default whitebox for a logical architecture). Scenario format: phases [{name, goal, steps:[{signal, into?, note?, expect, absent?}], reached?, setup?:true (precondition: played, not measured)}], objective, context (block simulated), systems [{path, label}], never."

    /**
     * These names use camelCase such as `sequenceDiagram`, while `call` lowercases the name before
     * matching, so each branch label must be the lowercase form.
     */
    override fun list(): List<String> =
        listOf("run", "status", "open", "show", "stop", "pause", "resume", "step",
            "coverage", "report", "snapshot", "sequenceDiagram", "classic")

    override fun call(name: String, args: Array<Any>): Any? {
        // A missing, null or blank first argument gives a null path. `tabFor(null)` is then used
        // for status, report, coverage and snapshot, and passing "" is how snapshot skips the
        // path.
        val path = args.firstOrNull()?.toString()?.takeIf { it.isNotBlank() }?.let(::File)
        // Trimming and lowercasing lets " Run " or "sequenceDiagram" reach their branches.
        return when (name.trim().lowercase()) {
            "run" -> {
                // `requireNotNull` throws IllegalArgumentException with this message when no path
                // was given.
                val file = requireNotNull(path) { "run requires the scenario file path" }
                summary(ScenarioPanel.open(file).play())
            }
            "status" -> {
                val run = ScenarioPanel.tabFor(path)?.run ?: error("no scenario tab open")
                // A finished run returns its full map with `done` forced to true. Otherwise it
                // returns the same compact summary that `run` gives.
                if (run.status.done) run.toMap() + ("done" to true) else summary(run)
            }
            "open" -> summary(ScenarioPanel.open(requireNotNull(path) { "open requires the scenario file path" }).run)
            "show" -> { ScenarioPanel.show(); linkedMapOf("tabs" to ScenarioPanel.tabs().map { it.file.path }) }
            "stop" -> { ScenarioPlayer.stop(); linkedMapOf("stopping" to true) }
            "pause" -> { ScenarioPlayer.pause(); linkedMapOf("paused" to ScenarioPlayer.paused) }
            "resume" -> { ScenarioPlayer.resume(); linkedMapOf("paused" to false) }
            "step" -> { ScenarioPlayer.step(); linkedMapOf("stepping" to true) }
            "report" -> ScenarioPanel.tabFor(path)?.markdown() ?: error("no scenario tab open")
            "snapshot" -> linkedMapOf(
                "written" to ScenarioPanel.snapshot(
                    path, requireNotNull(args.getOrNull(1)?.toString()?.takeIf { it.isNotBlank() }?.let(::File)) {
                        "snapshot requires (scenario path or \"\", output .png path)"
                    }, args.getOrNull(2)?.toString()
                ).absolutePath
            )
            "classic" -> { ScenarioWindow.show(); linkedMapOf("classic" to true) }
            "coverage" -> {
                // Coverage is computed fresh from the tab's current run on every call.
                val run = ScenarioPanel.tabFor(path)?.run ?: error("no scenario open")
                val coverage = ScenarioCoverage(run)
                linkedMapOf(
                    "states" to linkedMapOf("reached" to coverage.statesReached, "total" to coverage.statesTotal),
                    "transitions" to linkedMapOf("traversed" to coverage.transitionsTraversed, "total" to coverage.transitionsTotal),
                    "neverReached" to coverage.systems.associate { it.system.path to it.neverReached },
                    "branches" to coverage.branches.map { b ->
                        linkedMapOf(
                            "path" to b.path, "from" to b.source, "to" to b.target,
                            "signal" to b.signal, "kind" to b.kind.name,
                            "afterStep" to b.afterStep?.index, "afterPhase" to b.after?.definition?.name,
                            "focus" to b.afterStep?.let { coverage.focusSnippet(b) },
                        )
                    },
                )
            }
            "sequencediagram" -> {
                // An open tab for the path is reused, and a new one is opened only if none exists.
                // If there is no path and no tab, the call fails.
                val view = ScenarioPanel.tabFor(path) ?: path?.let(ScenarioPanel::open)
                    ?: throw IllegalArgumentException("sequenceDiagram requires the scenario file path")
                // The options map is the second argument. A missing map or missing mode key gives
                // a null mode.
                val mode = (args.getOrNull(1) as? Map<*, *>)?.get("mode")?.toString()
                // A mode of "whitebox" in any case gives true, any other value such as "blackbox"
                // gives false, and null passes null so the view picks the default.
                view.sequenceDiagram(whiteBox = mode?.equals("whitebox", ignoreCase = true))
            }
            else -> throw IllegalArgumentException("Unknown scenario operation: $name")
        }
    }

    /**
     * The progress counters come from two step lists. For example, 10 steps with 8 measured report
     * `setupSteps` = 2, and `stepsPassed` counts passes among the 8 measured only.
     */
    private fun summary(run: ScenarioRun): Map<String, Any?> {
        // The current step is the first step still RUNNING, or null when none is.
        val current = run.steps.firstOrNull { it.status == RunStatus.RUNNING }
        return linkedMapOf(
            "title" to run.definition.title,
            "status" to run.status.name,
            "done" to run.status.done,
            "stepsDone" to run.steps.count { it.status.done },
            "steps" to run.steps.size,
            "stepsPassed" to run.measuredSteps.count { it.status == RunStatus.PASS },
            "measuredSteps" to run.measuredSteps.size,
            "setupSteps" to run.steps.size - run.measuredSteps.size,
            "current" to current?.let { "${it.index}. ${it.definition.signal}" },
            "message" to run.message,
        )
    }
}
