/*
 * Exercises the functional and logical builders: the fixture's functional model is checked first,
 * then split over components whose state machines, functions, ports and cuts follow from the
 * mission states allocated to them.
 */
package com.dralelia.mbse.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LayersTest {
    private val fn = droneFunctional()

    @Test
    fun `the functional builder traces self-messages and checks signals`() {
        val model = fn.model
        assertEquals(listOf("Go" to SignalKind.EXTERNAL, "Stop" to SignalKind.INTERNAL), model.signals.map { it.signal to it.kind })
        // fly is named by a lifecycle self-message, so it traces to it; idle has no such message
        // and traces to nothing.
        assertEquals("fly", model.functions.first { it.name == "fly" }.tracesTo)
        assertEquals(null, model.functions.first { it.name == "idle" }.tracesTo)
        assertEquals(listOf("Ready", "Flying"), model.mission.allStates().map { it.name })
        // With no lifecycle model the signal name cannot be resolved, so declaring Go throws.
        assertThrows<UnknownNameException> { FunctionalBuilder("Drone", null, Existing.NONE).signal("Go") }
        assertEquals(model, fn.toModelSet().functional)
    }

    @Test
    fun `the logical layer derives a component machine and its cuts`() {
        val lg = logical("Drone", fn.model) {
            val pilot = component("Pilot") { satisfies("R1") }
            allocate("Flying", pilot)
            // Stop leads from Flying back to Ready, which Pilot does not own; retargeting gives
            // Pilot the state Parked as its end.
            signals(pilot) { input("Go", "p_in"); retarget("Stop", "Parked") }
            allocate("Ready", "Keeper")
            component("Own", ownLogic = true) { stm { region { initial("On") } } }
        }
        val pilot = lg.model.components.first { it.name == "Pilot" }
        assertEquals(listOf("Flying", "Parked"), pilot.stm.allStates().map { it.name })
        assertEquals("Flying", pilot.stm.allStates().first().refines)
        assertEquals(listOf("Parked"), pilot.stm.allTransitions().map { it.to })
        assertEquals(listOf("fly"), pilot.functions.map { it.name })
        assertEquals(listOf("Go"), pilot.ports.single().inputs)
        val keeper = lg.model.components.first { it.name == "Keeper" }
        // Keeper's Go transition leads to Flying, owned by Pilot, and is left unresolved; its
        // target becomes LogicalTransitionPlan.PLACEHOLDER.
        assertEquals(listOf("Ready", LogicalTransitionPlan.PLACEHOLDER), keeper.stm.allStates().map { it.name })
        // idle calls fly in its reaction, so fly is needed too.
        assertEquals(listOf("idle", "fly"), keeper.functions.map { it.name })
        // The two cuts in order: Stop leaving Pilot, then Go leaving Keeper.
        assertEquals(listOf("retargeted to Parked", "unresolved"), lg.cuts.map { it.resolution })
        assertEquals(listOf("On"), lg.model.components.first { it.name == "Own" }.stm.allStates().map { it.name })
        // Allocating a state the mission does not have throws.
        assertThrows<UnknownNameException> { logical("Drone", fn.model) { allocate("Landed", "Pilot") } }
    }

    @Test
    fun `a removed cut drops the transition`() {
        // Keeping the whole region leaves both transitions inside it, so the null given for Stop
        // is never used and nothing is cut.
        val (stm, _, cuts) = LogicalTransitionPlan.transition(fn.model, listOf("main"), "All", mapOf("Stop" to null), emptyList())
        assertEquals(listOf("Go", "Stop"), stm.allTransitions().flatMap { it.on })
        assertTrue(cuts.isEmpty())
        // Keeping only Flying cuts Stop, and its null resolution removes the transition instead of
        // retargeting it.
        val (part, _, cut) = LogicalTransitionPlan.transition(fn.model, listOf("Flying"), "F", mapOf("Stop" to null), emptyList())
        assertTrue(part.allTransitions().isEmpty())
        assertEquals("removed", cut.single().resolution)
    }
}
