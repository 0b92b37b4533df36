/*
 * Checks the lifecycle DSL: the fixture becomes a model set with requirements, scenarios and
 * mission, an unknown name fails with close suggestions, and scenarios are titled by kind with a
 * number counted per kind.
 */
package com.dralelia.mbse.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LifecycleDslTest {
    @Test
    fun `a lifecycle description becomes a model set`() {
        val m = droneLifecycle().toModelSet()
        val lc = m.lifecycle!!
        assertEquals("Drone", lc.soi)
        assertEquals(listOf("R1", "R2"), m.requirements!!.map { it.id })
        // R1 is a stakeholder requirement; R2, derived from R1, is not.
        assertEquals(listOf(true, false), m.requirements!!.map { it.stakeholder })
        // Scenarios are looked up by use case name, two colons, then their numbered title.
        val (uc, s) = lc.scenario("Fly::[SD 1] Nominal")!!
        assertEquals("Fly", uc.name)
        assertEquals(listOf("R1", "R2"), s.verifies)
        assertEquals(listOf("P1"), s.measures)
        assertEquals(listOf("E1"), lc.mission!!.mops.single().drives)
        assertTrue(lc.phases.single { it.phase == Phase.EXECUTE }.treated)
        // The set of known names holds scenario keys as well as the function fly taken from the
        // self-message.
        assertTrue("Fly::[SD 1] Nominal" in m.names() && "fly" in m.names())
    }

    @Test
    fun `an unknown name fails with its closest suggestions`() {
        val e = assertThrows<UnknownNameException> {
            // Operatr is not among the known participants; the message names the near match
            // Operator.
            lifecycle(Existing(participants = setOf("Operator", "Pilot"))) { soi("Drone"); actor("Operatr") }
        }
        assertEquals("not found: participant 'Operatr' (closest: 'Operator')", e.message)
        // A lifecycle with no SoI declared rejects a new actor.
        assertThrows<IllegalStateException> { lifecycle { newActor("A") } }
    }

    @Test
    fun `scenarios are numbered per kind and carry their given`() {
        val lc = droneLifecycle {
            phase(Phase.EXECUTE) {
                useCase("Land", "Drone", listOf("Operator"), conditions = listOf("wind")) {
                    scenario(ScenarioKind.ALT, "A", under = "wind") { given("Fly::[SD 1] Nominal", 2) }
                    // The second ALT scenario is numbered 2 and resumes A at step 1.
                    scenario(ScenarioKind.ALT, "B") { resume("A", 1) }
                }
            }
        }.model
        val land = lc.useCases.last()
        assertEquals(listOf("[ALT 1] A", "[ALT 2] B"), land.scenarios.map { it.title })
        assertEquals(Given("Fly::[SD 1] Nominal", 2), land.scenarios[0].given)
        assertEquals("wind", land.scenarios[0].under)
        assertEquals(listOf("wind"), land.conditions)
    }
}
