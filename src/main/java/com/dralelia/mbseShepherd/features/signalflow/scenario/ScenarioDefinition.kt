/*
 * Builds an in-memory scenario model from a JSON map, covering the title, timing defaults,
 * systems, drivers, phases and forbidden states. The companion's parse normalises the map: it
 * turns a flat step list into one phase, turns scalar state values into lists, and adds any paths
 * cited by steps or phases as systems. Phases, systems and drivers are stored once, while derived
 * views such as steps, measuredSteps and cut are recomputed on every access.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.io.File
import org.json.JSONObject

class ScenarioDefinition(
    val file: File?,
    val title: String,
    val objective: String,
    val context: String?,
    val contextId: String?,
    /** Default settle delay for the steps. */
    val settle: Double,
    /** Default timeout for the steps. */
    val timeout: Double,
    /** The declared systems plus those only cited by steps or phases. */
    val systems: List<SystemDefinition>,
    val drivers: List<SystemDefinition>,
    val phases: List<PhaseDefinition>,
    /** Per-path states that must never be observed. */
    val never: Map<String, List<String>>,
    val useCase: String? = null,
    /** The script's explicit cut, if any; see [cut]. */
    private val declaredCut: String? = null
) {
    /** Every step, in order, across all phases. */
    val steps: List<StepDefinition> get() = phases.flatMap { it.steps }

    /** The steps of the non-setup phases. */
    val measuredSteps: List<StepDefinition> get() =
        phases.filter { !it.setup }.flatMap { it.steps }

    /** The declared simulation context, or "?" when there is none. */
    val simulationContext: String get() = context ?: "?"

    /** The cut: the declared one, else the simulation context when the root
        is among the systems, else the distinct system types. */
    val cut: String get() {
        // The declared cut always wins, even when the root is among the systems.
        declaredCut?.let { return it }
        // For example, systems [<root>, a:Pump] with context "Plant" give cut "Plant", while
        // systems [a:Pump, b:Pump, c:Valve] give "Pump, Valve".
        if (systems.any { it.path == ROOT }) return simulationContext
        return systems.mapNotNull { it.type }.distinct().joinToString(", ").ifBlank { "?" }
    }

    /**
     * This holds only when no drivers are declared and the cut resolves to the context string, for
     * instance when the root is a system and no cut is declared.
     */
    val aloneInContext: Boolean get() = drivers.isEmpty() && cut == simulationContext

    /** A path's declared label, or the path itself. */
    fun label(path: String): String =
        (systems + drivers).firstOrNull { it.path == path }?.label ?: path

    companion object {
        /** Reserved path denoting the cut itself. */
        const val ROOT = "<root>"

        /**
         * The whole file is read into memory, and toMap turns nested JSON objects and arrays into
         * maps and lists, so parse can cast them.
         */
        fun load(file: File): ScenarioDefinition =
            parse(JSONObject(file.readText()).toMap(), file)

        fun parse(root: Map<String, Any?>, file: File?): ScenarioDefinition {
            // A flat "steps" list loads as a single phase.
            val phases = (root["phases"] as? List<*>)?.mapIndexed { index, raw ->
                val obj = raw as Map<*, *>
                // Phase names that are missing fall back to a 1-based number, so the third unnamed
                // phase becomes "Phase 3". Setup is true only for a literal boolean true.
                PhaseDefinition(
                    name = obj["name"]?.toString() ?: "Phase ${index + 1}",
                    goal = obj["goal"]?.toString().orEmpty(),
                    steps = (obj["steps"] as? List<*> ?: emptyList<Any>())
                        .map { s -> step(s as Map<*, *>) },
                    reached = states(obj["reached"]),
                    setup = obj["setup"] == true
                )
            } ?: listOf(
                PhaseDefinition(
                    name = "Scénario",
                    goal = "",
                    steps = (root["steps"] as? List<*> ?: emptyList<Any>())
                        .map { s -> step(s as Map<*, *>) },
                    reached = emptyMap()
                )
            )

            // Paths named by steps or phases but not declared are added as systems.
            val declared = systems(root["systems"])
            // Expected, absent and reached paths are collected without duplicates, and only
            // undeclared ones are kept. An undeclared path "b" becomes a system labelled "b" with
            // no type, while the root gets a fixed label. Because these systems have no type, they
            // add nothing to the type-based cut.
            val cited = (phases.flatMap { it.steps }.flatMap { it.expect.keys + it.absent.keys }
                + phases.flatMap { it.reached.keys })
                .distinct()
                .filter { path -> declared.none { it.path == path } }
                .map { SystemDefinition(path = it,
                    label = if (it == ROOT) "Système" else it, type = null) }

            // The title falls back to the file name with ".json" and then ".scenario" stripped, so
            // "demo.scenario.json" gives "demo". The context falls back to the "simulate" key, and
            // non-numeric settle and timeout values give 2.0 and 10.0.
            return ScenarioDefinition(
                file = file,
                title = root["title"]?.toString() ?: file?.name?.removeSuffix(".json")
                    ?.removeSuffix(".scenario") ?: "scenario",
                objective = root["objective"]?.toString().orEmpty(),
                context = (root["context"] ?: root["simulate"])?.toString(),
                contextId = root["contextId"]?.toString(),
                settle = (root["settle"] as? Number)?.toDouble() ?: 2.0,
                timeout = (root["timeout"] as? Number)?.toDouble() ?: 10.0,
                systems = declared + cited,
                drivers = systems(root["drivers"]),
                phases = phases,
                never = states(root["never"]),
                useCase = root["useCase"]?.toString()?.takeIf { it.isNotBlank() },
                declaredCut = root["cut"]?.toString()?.takeIf { it.isNotBlank() }
            )
        }

        /**
         * Step-level settle and timeout stay null when they are absent or not numbers, which
         * leaves the scenario-wide defaults to apply.
         */
        private fun step(raw: Map<*, *>) = StepDefinition(
            signal = raw["signal"].toString(),
            // A blank or root target means no explicit target.
            into = raw["into"]?.toString()?.takeIf { it.isNotBlank() && it != ROOT },
            note = raw["note"]?.toString().orEmpty(),
            expect = states(raw["expect"]),
            absent = states(raw["absent"]),
            settle = (raw["settle"] as? Number)?.toDouble(),
            timeout = (raw["timeout"] as? Number)?.toDouble()
        )

        /**
         * A missing or non-list value yields an empty list, and a missing label reuses the path.
         */
        private fun systems(raw: Any?): List<SystemDefinition> =
            (raw as? List<*> ?: emptyList<Any>()).map { item ->
                val obj = item as Map<*, *>
                val path = obj["path"].toString()
                SystemDefinition(path, obj["label"]?.toString() ?: path,
                    obj["type"]?.toString())
            }

        /**
         * Scalar values are wrapped in a one-element list, so {"a": "ON"} gives a→["ON"], while
         * list values have each element stringified. A missing or non-map value yields an empty
         * map.
         */
        private fun states(raw: Any?): Map<String, List<String>> =
            (raw as? Map<*, *> ?: emptyMap<Any, Any>()).entries.associate { (key, value) ->
                key.toString() to when (value) {
                    is List<*> -> value.map { it.toString() }
                    else -> listOf(value.toString())
                }
            }
    }
}
