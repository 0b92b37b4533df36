/*
 * Exercises Validator profiles, waivers, rule aliases and the rule catalogue on the drone sample
 * models. A profile string such as layer:lc, gate:fn, delivery, trace or rules:<ids> picks the
 * rules to run. The report then carries the verdict, the findings, the skipped rules with their
 * reason, the waived findings and the counts. lc holds only the lifecycle layer, while fn adds the
 * functional layer on top of it, so the same profile can pass on one set and fail or stay
 * incomplete on the other.
 */
package com.dralelia.mbse.core

import com.dralelia.mbse.core.ValidationVerdict.FAIL
import com.dralelia.mbse.core.ValidationVerdict.INCOMPLETE
import com.dralelia.mbse.core.ValidationVerdict.PASS
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ValidatorTest {
    private val lc = droneLifecycle().toModelSet()
    private val fn = droneFunctional().toModelSet(lc)

    private fun found(r: ValidationReport) = r.findings.map { "${it.rule} ${it.where}: ${it.message}" }

    @Test
    fun `each profile gives its verdict`() {
        assertEquals(PASS, Validator.validate(lc, "layer:lc").verdict)
        assertEquals(20, Validator.validate(lc, "layer:lc").rulesRun.size)
        assertEquals(PASS, Validator.validate(lc, "layer:req").verdict)
        val gate = Validator.validate(lc, "gate:fn")
        // On lc alone the functional gate cannot run its FN rules, so they are skipped with the
        // reason needs fn, and the verdict is incomplete rather than pass.
        assertEquals(INCOMPLETE, gate.verdict)
        assertTrue(Skipped("FN-01", "needs fn") in gate.skipped)
        val delivery = Validator.validate(fn, "delivery", scope = "all")
        assertEquals(FAIL, delivery.verdict)
        // The delivery profile runs the whole catalogue, so its rules count equals the catalogue
        // size.
        assertEquals(Validator.catalogue.size, delivery.counts["rules"])
        assertTrue("TR-14 requirements::R2: status allocated" in found(delivery))
        assertTrue("TR-02" in Validator.validate(fn, "trace").rulesRun)
        val noPhases = lc.copy(lifecycle = lc.lifecycle!!.copy(phases = emptyList()))
        // A profile with blanks around it is still accepted, as this call shows.
        val lc01 = Validator.validate(noPhases, " rules:LC-01 ")
        assertEquals(FAIL, lc01.verdict)
        assertEquals(7, lc01.counts["error"])
        // Each malformed profile fails in rulesFor with IllegalArgumentException: an unknown
        // keyword, an unknown layer, a gate on the req layer and an unknown rule id.
        for (bad in listOf("nope", "layer:xx", "gate:req", "rules:XX-1"))
            assertThrows<IllegalArgumentException>(bad) { Validator.rulesFor(bad) }
    }

    @Test
    fun `waivers hide findings and are audited`() {
        // Only the TR-09 waiver hides a finding. The other three hide nothing: one has an empty
        // approver, one names the target Nowhere, and one repeats LC-07 on Fly. Instead they yield
        // the audit findings W-01 to W-03, which make the verdict fail.
        val m = fn.copy(waivers = listOf(
            Waiver("TR-09", "idle", "kept for the next release", "lead"),
            Waiver("LC-07", "Fly", "ok", ""),
            Waiver("LC-07", "Nowhere", "ok", "lead"),
            Waiver("LC-07", "Fly", "ok", "lead"),
        ))
        val r = Validator.validate(m, "gate:fn")
        assertEquals(listOf("TR-09"), r.waived.map { it.first.rule })
        assertEquals(listOf("W-01", "W-02", "W-03"), r.findings.map { it.rule })
        assertEquals(FAIL, r.verdict)
    }

    @Test
    fun `an alias reports under its own id and takes waivers on its target`() {
        val lc2 = droneLifecycle {
            phase(Phase.EXECUTE) {
                useCase("Land", "Drone", listOf("Operator")) { scenario(ScenarioKind.SD, "Down") { self("Drone", "land") } }
            }
        }
        // Land's SD has a self-message land with no matching function, which TR-02 reports under
        // its own id. A waiver filed under FN-04 on land then hides that finding, so FN-04 is the
        // rule TR-02 stands in for.
        val m = droneFunctional(lc2.model).toModelSet(lc2.toModelSet())
        assertEquals(listOf("TR-02 functions::land: self-message 'land' has no function"), found(Validator.validate(m, "rules:TR-02")))
        val r = Validator.validate(m.copy(waivers = listOf(Waiver("FN-04", "land", "later", "lead"))), "rules:TR-02")
        assertEquals(1, r.counts["waived"])
        assertEquals(PASS, r.verdict)
    }

    @Test
    fun `the catalogue table lists each rule with its layer and implementer`() {
        // Each row is a map with the keys id, layer, severity, statement, needs and implementedBy;
        // the LC layer alone gives twenty rows.
        val rows = Validator.catalogueTable(Layer.LC)
        assertEquals(20, rows.size)
        assertEquals(mapOf("id" to "LC-06", "layer" to "lc", "severity" to "error",
            "statement" to "Every capability or exchange requirement is refined by at least one use case",
            "needs" to "lc, req", "implementedBy" to "omf-mbse-core"), rows[5])
        // A rule with no core implementation, such as LG-99P, is listed with implementedBy plugin.
        assertTrue(Validator.catalogueTable().filter { it["id"] == "LG-99P" }.single()["implementedBy"] == "plugin")
        assertEquals(setOf("trace"), Validator.catalogueTable(Layer.TRACE).map { it["layer"] }.toSet())
    }
}
