/*
 * Checks requirement tracing on the drone sample models. Trace.status ranks each requirement by
 * the highest tier of evidence it reaches, ReportMarkdown.render turns a Validator report into
 * markdown, and Trace.impact walks the trace graph down or up from one node. Every variant is made
 * with copy from the shared lifecycle set lc, so lc itself never changes between assertions.
 */
package com.dralelia.mbse.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TraceReportTest {
    private val lc = droneLifecycle().toModelSet()

    /**
     * Turns the status list into an id-to-status map so a whole expectation fits one assertEquals;
     * if an id appeared twice, associate would keep only its last entry.
     */
    private fun status(m: ModelSet) = Trace.status(m).associate { it.id to it.status }

    @Test
    fun `requirement status takes the highest tier reached`() {
        assertEquals(mapOf("R1" to ReqStatus.DESIGNED, "R2" to ReqStatus.VERIFIED), status(lc))
        val fn = droneFunctional().toModelSet(lc)
        assertEquals(mapOf("R1" to ReqStatus.DESIGNED, "R2" to ReqStatus.ALLOCATED), status(fn))
        val reach = RunStep(entered = listOf("Flying"))
        // A passing FN run that enters state Flying lifts R1 from designed to met; the same reach
        // with a STALLED verdict gives failed instead.
        assertEquals(ReqStatus.MET, status(fn.copy(runs = listOf(run("f1", Layer.FN, Verdict.PASS, reach))))["R1"])
        assertEquals(ReqStatus.FAILED, status(fn.copy(runs = listOf(run("f1", Layer.FN, Verdict.STALLED, reach))))["R1"])
        // With no use cases left, R1 loses its refinement and drops back to open.
        val unrefined = lc.copy(lifecycle = lc.lifecycle!!.copy(useCases = emptyList()))
        assertEquals(ReqStatus.OPEN, status(unrefined)["R1"])
        assertEquals("verification by test", Trace.status(lc).last().note)
    }

    @Test
    fun `a report renders as markdown`() {
        val noPhases = lc.copy(lifecycle = lc.lifecycle!!.copy(phases = emptyList()),
            runs = listOf(run("f|1", Layer.FN, Verdict.PASS, RunStep(entered = listOf("Flying")))))
        val md = ReportMarkdown.render(Validator.validate(noPhases, "gate:fn", scope = "drone"))
        assertTrue(md.startsWith("# Validation — FAIL\n\nProfile `gate:fn`, scope `drone`. 8 error(s)"), md)
        assertTrue("| LC-01 | phases | phase Plan is neither treated nor declared not treated | phases { notTreated(PLAN, because = \"…\") } |" in md)
        // The run name f|1 appears as f\|1, escaped so its pipe cannot split the markdown table
        // cell.
        assertTrue("| R1 | met | Fly |  | f\\|1 (fn PASS) | P1(fn)=yes |" in md, md)
        assertTrue("| P1 | fn | yes | yes | yes | f\\|1 |  |" in md)
        assertTrue("- needs coverage: FN-13\n- needs plugin: FN-08P, FN-99P\n" in md)
    }

    @Test
    fun `the trace graph links measures down to functions`() {
        val fn = droneFunctional().toModelSet(lc)
        assertEquals(listOf("mop:P1", "req:R1", "uc:Fly", "function:fly", "scenario:Fly::[SD 1] Nominal"), Trace.impact(fn, "moe:E1", up = false))
        assertEquals(listOf("req:R1", "state:Flying", "scenario:Fly::[SD 1] Nominal", "mop:P1", "uc:Fly", "moe:E1", "req:R2"), Trace.impact(fn, "function:fly", up = true))
    }
}
