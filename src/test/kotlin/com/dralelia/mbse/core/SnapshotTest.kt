/*
 * Checks that a snapshot of the model set, a run list and tagged sealed values survive a trip
 * through JSON, and that foreign or newer snapshots are refused with a clear message.
 */
package com.dralelia.mbse.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SnapshotTest {
    private val fn = droneFunctional()
    /**
     * A model set with all three layers, a waiver, a trade-off and a plugin finding, so the round
     * trip covers each of them.
     */
    private val models = logical("Drone", fn.model) {
        val p = component("Pilot") { port("p", inputs = listOf("Go")); satisfies("R1") }
        allocate("Flying", p)
        context("Sys") { part("Pilot", "pilot"); connect("pilot.p", "env.p"); boundary(listOf("Go_ext")) }
        tradeoff("Motor", listOf("A", "B")) {
            criterion("mass", measure = "P1") { score("A", 3, Evidence("analysis", "12.5")) }
            unaffected("E1", because = "no effect")
            choose("A", "lighter")
        }
        waive("LG-14", "Pilot", "derived", "lead")
    }.toModelSet(fn.toModelSet(droneLifecycle().toModelSet()))
        .copy(pluginFindings = listOf(PluginFinding("ROUTE_X", Severity.ERROR, "no route", elementId = "id-1")))

    @Test
    fun `a snapshot round trips through its json`() {
        val runs = listOf(run("f1", Layer.FN, Verdict.PASS, RunStep(listOf("Flying"), mapOf("Pilot" to listOf("Flying")), listOf(SignalEvent("Go", "received", 5L)))))
        // Runs are left out of the snapshot and supplied again to toModelSet, as the equality
        // against models.copy(runs = runs) shows.
        val snap = Snapshot.parse(Snapshot.of(models, project = "drone", exportedAt = "today").toJson())
        assertEquals("drone", snap.project)
        assertEquals(models.copy(runs = runs), snap.toModelSet(runs))
        assertEquals(runs, Runs.parse(Runs.write(runs)))
        // Runs.parse also reads the codec's encoding once it has been written through Json.
        assertEquals(runs, Runs.parse(Json.write(Codec.encode(runs))))
        // A bare number, which is no list of runs, gives an empty list rather than an error.
        assertEquals(emptyList<ScenarioRun>(), Runs.parse("42"))
    }

    @Test
    fun `a snapshot of another format or a newer version is refused`() {
        assertEquals("a snapshot is a JSON object", assertThrows<IllegalArgumentException> { Snapshot.parse("[]") }.message)
        assertEquals("not an mbse-snapshot (format = null)", assertThrows<IllegalArgumentException> { Snapshot.parse("{}") }.message)
        // A version above 1 is refused, with both numbers in the message.
        assertEquals("snapshot version 2 is newer than this reader (1)",
            assertThrows<IllegalArgumentException> { Snapshot.parse("""{"format":"mbse-snapshot","version":2}""") }.message)
    }

    @Test
    fun `the codec tags sealed subtypes and restores them`() {
        // Each sealed value becomes a map with its class name under @type and its fields beside
        // it, with nested values tagged the same way.
        val encoded = Codec.encode(Before(Sent("Go"), Entered("Flying")))
        assertEquals(mapOf("@type" to "Before", "first" to mapOf("@type" to "Sent", "signal" to "Go"),
            "then" to mapOf("@type" to "Entered", "state" to "Flying")), encoded)
        assertEquals(Before(Sent("Go"), Entered("Flying")), Codec.decode<Measure>(Json.parse(Json.write(encoded))))
        // An unknown @type, or no @type at all, throws.
        assertThrows<IllegalArgumentException> { Codec.decode<Measure>(mapOf("@type" to "Later")) }
        assertThrows<IllegalArgumentException> { Codec.decode<Measure>(mapOf("state" to "X")) }
        // Null, whole numbers, strings, booleans and null map values come back unchanged.
        assertEquals(listOf(null, 1, "x", true, mapOf("a" to null)), Json.parse(Json.write(listOf(null, 1, "x", true, mapOf("a" to null)))))
        assertEquals("\"a\\\"b\"", Json.write("a\"b"))
    }
}
