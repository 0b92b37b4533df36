/*
 * Tests the Cascade Delete action through host commands. model builds blocks A, B and Ctx with
 * parts, a port-to-port connector, and a state machine on A whose transition is triggered by
 * signal Go. Each test queues the answer to the confirmation dialog with reply before invoking the
 * action. It then reads the tree to see which elements went and which stayed. The action is
 * offered on a block, a state and a transition, but not on a state machine or a package.
 */
package com.dralelia.mbseShepherd.features

import com.dralelia.mbseShepherd.HostSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CascadeDeleteTest : HostSession() {

    /** Ctx owns parts a: A and b: B joined on their ports; A's state machine is triggered by signal Go. */
    private fun model(): Map<String, String> {
        val pkg = cmd("create Package Model P")
        val ids = mutableMapOf("pkg" to pkg)
        // Each block gets the Block stereotype right after creation, and its id is kept under the
        // block name.
        for (name in listOf("A", "B", "Ctx")) ids[name] = cmd("create Class $pkg $name").also { cmd("apply $it Block") }
        ids["pa"] = cmd("create Port ${ids["A"]} pa")
        ids["pb"] = cmd("create Port ${ids["B"]} pb")
        for (part in listOf("a", "b")) {
            ids[part] = cmd("create Property ${ids["Ctx"]} $part")
            // Part names are the lowercase of their types, so a is typed A and b is typed B, both
            // composite.
            cmd("set ${ids[part]} type ${ids[part.uppercase()]}", "set ${ids[part]} aggregation composite")
        }
        ids["c"] = cmd("create Connector ${ids["Ctx"]} c")
        for (part in listOf("a", "b")) {
            val end = cmd("create ConnectorEnd ${ids["c"]}")
            // Each end points at a port, pa or pb, through the part holding it, so connector c
            // joins a.pa to b.pb.
            cmd("set $end role ${ids["p$part"]}", "set $end partWithPort ${ids[part]}")
        }
        ids["Go"] = cmd("create Signal $pkg Go")
        ids["event"] = cmd("create SignalEvent $pkg")
        cmd("set ${ids["event"]} signal ${ids["Go"]}")
        ids["sm"] = cmd("create StateMachine ${ids["A"]} Behaviour")
        val region = cmd("create Region ${ids["sm"]}")
        val initial = cmd("create Pseudostate $region")
        cmd("set $initial kind initial")
        ids["s1"] = cmd("create State $region Idle")
        ids["s2"] = cmd("create State $region Busy")
        val first = cmd("create Transition $region")
        cmd("set $first source $initial", "set $first target ${ids["s1"]}")
        ids["t"] = cmd("create Transition $region")
        cmd("set ${ids["t"]} source ${ids["s1"]}", "set ${ids["t"]} target ${ids["s2"]}")
        val trigger = cmd("create Trigger ${ids["t"]}")
        cmd("set $trigger event ${ids["event"]}")
        return ids
    }

    @Test
    fun `confirmed cascade deletes the block, its parts, connectors, behaviour and unused signal`() {
        val ids = model()
        cmd("reply OK")
        // Deleting A also removes part a, connector c and A's state machine. It removes Go and its
        // event too, since nothing else uses them. B, port pb, part b and Ctx stay.
        val out = console { assertEquals("done", cmd("action \"Cascade Delete\" ${ids["A"]}")) }
        val tree = cmd("tree")
        for (gone in listOf("Class A", "Property a", "Connector c", "State Machine Behaviour", "Signal Go", "Signal Event")) {
            assertFalse(gone in tree, "$gone still in\n$tree")
        }
        for (kept in listOf("Class B", "Port pb", "Property b", "Class Ctx")) assertTrue(kept in tree, "$kept missing")
        assertTrue(Regex("""\[Cascade Delete] \d+ element\(s\) removed \(\d+ with their content\), 0 kept\.""").containsMatchIn(out), out)
    }

    @Test
    fun `cancelling the dialog changes nothing`() {
        val ids = model()
        val before = cmd("tree")
        cmd("reply Cancel")
        cmd("action \"Cascade Delete\" ${ids["s1"]}")
        // With Cancel queued, the tree before and after must be identical.
        assertEquals(before, cmd("tree"))
    }

    @Test
    fun `a signal still sent elsewhere is kept, with its user`() {
        val ids = model()
        val activity = cmd("create Activity ${ids["B"]} Emit")
        val send = cmd("create SendSignalAction $activity send")
        cmd("set $send signal ${ids["Go"]}")
        cmd("reply OK")
        // Go is also sent by B's Emit activity, so deleting transition t keeps the signal and its
        // user, and the summary reports 1 kept.
        val out = console { cmd("action \"Cascade Delete\" ${ids["t"]}") }
        val tree = cmd("tree")
        assertTrue("Signal Go" in tree)
        assertFalse("Transition" in tree.lines().filter { ids["t"]!! in it }.joinToString())
        assertTrue("State Idle" in tree && "State Busy" in tree)
        assertTrue(", 1 kept." in out, out)
    }

    @Test
    fun `deleting a state takes its transitions and the initial pseudostate left without any`() {
        val ids = model()
        cmd("reply OK")
        // Removing Idle removes both transitions touching it, and the initial pseudostate, left
        // with no transition, goes too.
        cmd("action \"Cascade Delete\" ${ids["s1"]}")
        val tree = cmd("tree")
        assertFalse("State Idle" in tree)
        assertFalse("Pseudostate" in tree)
        assertFalse("Transition" in tree)
        assertTrue("State Busy" in tree)
    }

    @Test
    fun `unsupported selections are not offered`() {
        val ids = model()
        assertEquals("not available", cmd("action \"Cascade Delete\" ${ids["sm"]}"))
        assertEquals("not available", cmd("action \"Cascade Delete\" ${ids["pkg"]}"))
    }
}
