/*
 * Tests the ALH simulation log that the plug-in prints to the console: signals sent and accepted,
 * transitions, block states and activated actions. Each test builds the SOI block with soiModel
 * and drives it through run, which sends Start SOI and then FlightPlan, terminates, and captures
 * all that was printed. Two environment options, addressed by their display labels, switch the log
 * on and filter it by signal name.
 */
package com.dralelia.mbseShepherd.features

import com.dralelia.mbseShepherd.HostSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AlhSignalTest : HostSession() {
    /**
     * Each label is kept in quotes so the host's option command takes it as one argument.
     */
    private val enabled = "\"Log simulation states and signals (ALH / CST)\""
    private val filter = "\"Signal name filter (empty = all signals)\""

    /** Runs the SOI block through Start SOI and FlightPlan; gives what the run logged. */
    private fun run(block: String): String = console {
        cmd("simulate $block", "signal \"Start SOI\"", "signal FlightPlan", "terminate")
    }

    @Test
    fun `a run logs signals sent and accepted, transitions and block states with the default options`() {
        assertEquals("true", cmd("option $enabled"))
        assertEquals("", cmd("option $filter"))
        val out = run(soiModel()["block"]!!)
        val block = "block=Class SOI - Pasture Sentinel System"
        for (line in listOf(
            "[ALH] execution started", "[ALH] State $block current=[Off]",
            "[ALH] Signal \"Start SOI\" source=Signal Start SOI execution=",
            "[ALH] Signal \"FlightPlan\" source=Transition ", "[ALH] State $block current=[Configured]",
            "[ALH] Signal \"Ready for mission\" source=Send Signal Action ",
            "[ALH] State $block current=[Ready for Mission]", "[ALH] execution terminated",
        )) assertTrue(line in out, "$line missing in\n$out")
        // Three matches fit the model's three signal-triggered transitions: Start SOI, FlightPlan
        // and Ready for mission.
        assertEquals(3, Regex("""context=TransitionSignalEvent""").findAll(out).count(), out)
    }

    @Test
    fun `each run logs its activated actions from number 1, with the behaviour of a call`() {
        val ids = soiModel()
        val fill = cmd("create Activity ${ids["block"]} Fill")
        cmd("set ${cmd("create CallBehaviorAction ${ids["entry"]} \"call fill\"")} behavior $fill")
        // The first run is discarded. The second must still number its actions from #1, so the
        // counter starts again each run, and it lists only the send action and the call.
        run(ids["block"]!!)
        val out = run(ids["block"]!!)
        assertTrue(Regex("""\[ALH] Action #1 name=Send Signal Action type=\S+\R""").containsMatchIn(out), out)
        assertTrue(Regex("""\[ALH] Action #2 name=Call Behavior Action call fill type=\S+ behavior=Fill\R""").containsMatchIn(out), out)
        assertFalse("Action #3" in out, out)
    }

    @Test
    fun `the name filter keeps one signal and the switch silences the log`() {
        val block = soiModel()["block"]!!
        // The padded value still keeps FlightPlan, so blanks around the filter are ignored, and
        // state lines such as Unconfigured are logged whatever the filter.
        cmd("option $filter \" FlightPlan \"")
        val filtered = run(block)
        assertTrue("[ALH] Signal \"FlightPlan\"" in filtered, filtered)
        assertFalse("Start SOI" in filtered || "Ready for mission" in filtered, filtered)
        assertTrue("current=[Unconfigured]" in filtered, filtered)
        cmd("option $enabled false")
        assertFalse("[ALH]" in run(block))
    }

    @Test
    fun `elements inside the hot activity loop are not logged`() {
        // Naming the entry activity Send Predator location puts it in the hot loop. Its Send
        // Signal Action is then not logged, and Ready for mission appears only with the transition
        // as its source.
        val out = run(soiModel(entryName = "Send Predator location")["block"]!!)
        assertFalse("source=Send Signal Action" in out, out)
        assertTrue("[ALH] Signal \"Ready for mission\" source=Transition " in out, out)
    }
}
