/*
 * Converts scenario runs to and from JSON; writing wraps them under a runs key.
 */
package com.dralelia.mbse.core

/** Read/write scenario runs as JSON. */
object Runs {
    fun parse(text: String): List<ScenarioRun> {
        val v = Json.parse(text)
        // Accepts a bare array or that wrapper; anything else parses to no runs.
        val arr: List<Any?> = when (v) { is Map<*, *> -> v["runs"] as? List<Any?> ?: emptyList(); is List<*> -> v; else -> emptyList() }
        return arr.map { Codec.decode(it, ScenarioRun::class) as ScenarioRun }
    }
    fun write(runs: List<ScenarioRun>): String = Json.write(mapOf("runs" to Codec.encode(runs)))
}
