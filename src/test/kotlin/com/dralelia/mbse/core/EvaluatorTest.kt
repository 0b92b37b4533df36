/*
 * Checks Evaluator on mission measures: each MOP is evaluated per layer against scenario runs, a
 * run that declares the measure is picked over a passing one, and targets are compared by the
 * operator written in them.
 */
package com.dralelia.mbse.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EvaluatorTest {
    private fun mop(id: String, target: String, measure: Measure?, by: Method = Method.SIMULATION) =
        Mop(id, "", "", target, listOf("E1"), null, by, measure)

    /**
     * Two steps shared by the runs: Go received at t = 1000 while Ready is entered, then Done sent
     * at t = 3500 while Drone::Flying is entered.
     */
    private val steps = arrayOf(
        RunStep(entered = listOf("Ready"), signals = listOf(SignalEvent("Go", "received", t = 1000))),
        RunStep(entered = listOf("Drone::Flying"), signals = listOf(SignalEvent("Done", "sent", t = 3500))),
    )

    @Test
    fun `mission measures are evaluated on the runs of each layer`() {
        val mission = Mission("done", emptyList(), emptyList(), listOf(
            mop("reach", "yes", reached("Flying", withinSteps = 1)),
            mop("never", "0", never("Flying", unlessReceived = "Go")),
            mop("count", ">=1", count(sent("Done"))),
            mop("time", "< 3", duration(received("Go"), sent("Done"))),
            mop("order", "yes", before(entered("Ready"), sent("Done"))),
            mop("none", "yes", null),
            mop("bench", "yes", reached("Flying"), Method.TEST),
        ))
        val r = Evaluator.evaluate(mission, listOf(run("f1", Layer.FN, Verdict.PASS, *steps), run("l1", Layer.LG, Verdict.PASS, *steps)))
        val fn = r.filter { it.layer == "fn" }.associateBy { it.mop }
        // Seven MOPs on two layers are expected to give twelve results, six per layer; bench is
        // the only MOP evaluated by TEST.
        assertEquals(12, r.size)
        // Flying is entered only in the second step, so reaching it within one step is expected to
        // fail in f1.
        assertEquals(listOf("no", "fails in f1"), listOf(fn.getValue("reach").value, fn.getValue("reach").note))
        assertEquals(false, fn.getValue("reach").met)
        // time is (3500 − 1000) / 1000 = 2.50, which meets < 3; Ready is entered before Done is
        // sent, so order is yes.
        assertEquals(listOf("0", "1", "2.50", "yes"), listOf("never", "count", "time", "order").map { fn.getValue(it).value })
        assertTrue(listOf("never", "count", "time", "order").all { fn.getValue(it).met == true })
        assertEquals("max of 1 runs, mean 2.50", fn.getValue("time").note)
        assertEquals("no measure declared", fn.getValue("none").note)
    }

    @Test
    fun `runs that declare the measure win over passing runs`() {
        val m = mop("reach", "yes", reached("Flying"))
        val declared = run("a", Layer.FN, Verdict.FAIL).copy(measures = listOf("reach"))
        assertEquals(listOf("a"), Evaluator.evaluate(m, listOf(declared, run("b", Layer.FN, Verdict.PASS, *steps))).runs)
        assertEquals("no run", Evaluator.evaluate(m, listOf(run("c", Layer.FN, Verdict.FAIL))).note)
        // RunStep gives times only to signal events, so a duration starting from entered(Ready)
        // has no simulated time to measure.
        assertEquals("no simulated time in the runs (MEAS-03)",
            Evaluator.evaluate(mop("t", "<1", duration(entered("Ready"), sent("Done"))), listOf(run("d", Layer.FN, Verdict.PASS, *steps))).note)
    }

    @Test
    fun `targets compare by their operator`() {
        // Spaces inside the operator and a comma as decimal separator are accepted; ±5 bounds the
        // absolute value, a bare number means equality, and text with no number gives null.
        assertEquals(true, Evaluator.compare(3.0, "> = 2,5"))
        assertEquals(false, Evaluator.compare(3.0, "≤2"))
        assertEquals(true, Evaluator.compare(-4.0, "±5"))
        assertEquals(true, Evaluator.compare(5.0, "5"))
        assertNull(Evaluator.compare(5.0, "fast"))
    }
}
