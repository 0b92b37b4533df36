/*
 * Tests the mcp behavior operations. Each takes one JSON options object that refers to elements
 * either by {elementId} or by plain name. The first test chains the ids from the answers through a
 * full build: signals with a generalization, a state machine, an activity built from steps,
 * states, transitions with signal and time triggers and a guard, then nodes and flows. It ends by
 * checking the tree for each element kind. The second test sends wrong options, checks the exact
 * error texts, and checks that the refused calls leave the tree as it was.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.dralelia.mbseShepherd.HostSession
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BehaviorMcpTest : HostSession() {

    /**
     * Wraps an id as the {elementId} reference that the operations accept wherever an element is
     * expected.
     */
    private fun id(id: String) = mapOf("elementId" to id)

    /** Runs `mcp behavior <op>` with one options object. */
    private fun behavior(op: String, vararg options: Pair<String, Any>): String =
        cmd("mcp behavior $op '[${JSONObject(mapOf(*options))}]'")

    /**
     * With a key, reads the id of that nested object: addStateMachine answers with a region object
     * and addActivity with an activity object.
     */
    private fun idOf(answer: String, key: String? = null): String =
        JSONObject(answer).let { if (key == null) it else it.getJSONObject(key) }.getString("id")

    @Test
    fun `behavior operations build a state machine and an activity, each answering id, name and type`() {
        assertTrue("addClassifiedChoice" in behavior("describe"))
        val pkg = cmd("create Package Model P")
        val block = cmd("create Class $pkg Pump")
        behavior("addSignal", "owner" to id(pkg), "name" to "Go")
        // parent Go makes Done a specialization of Go, which appears as the Generalization in the
        // tree.
        val done = idOf(behavior("addSignal", "owner" to id(pkg), "name" to "Done", "parent" to "Go"))
        val region = idOf(behavior("addStateMachine", "owner" to id(block)), "region")
        // The steps become the activity's nodes in order: accept Go, then a send of Done named
        // tell.
        val activity = behavior("addActivity", "owner" to id(block), "name" to "Run",
            "steps" to listOf(mapOf("accept" to "Go"), mapOf("send" to "Done", "name" to "tell")))
        val run = idOf(activity, "activity")
        val initial = idOf(behavior("addPseudostate", "in" to id(region), "kind" to "initial"))
        // Here "in" names the block, not the region, and "do" refers to the activity Run by name.
        val idle = behavior("addState", "in" to id(block), "name" to "Idle", "do" to "Run")
        // The answer is compared as exact text, so the key order name, id, type is part of what is
        // checked.
        assertEquals("""{"name":"Idle","id":"${idOf(idle)}","type":"State"}""", idle)
        val busy = idOf(behavior("addState", "in" to id(region), "name" to "Busy"))
        behavior("addRegion", "state" to id(busy), "name" to "inner")
        behavior("addTransition", "from" to id(initial), "to" to idOf(idle))
        // "on" and "after" give the transition a signal trigger and a time trigger, and "guard"
        // adds the guard Constraint seen in the tree.
        val t = idOf(behavior("addTransition", "from" to id(idOf(idle)), "to" to id(busy), "on" to "Go",
            "after" to "5s", "guard" to "ready"))
        // Those two triggers plus Done, added by reference, make the count 3.
        assertEquals(3, JSONObject(behavior("addTrigger", "transition" to id(t), "signal" to id(done))).getInt("triggers"))
        // setAfter changes the existing time trigger; the second test shows it fails on a
        // transition without one.
        behavior("setAfter", "transition" to id(t), "after" to "10s")
        behavior("setBehavior", "target" to id(t), "kind" to "effect", "activity" to "Run")
        val merge = idOf(behavior("addNode", "activity" to id(run), "kind" to "merge", "name" to "m"))
        // final false leaves the sequence open, and its first node is then given a flow back into
        // the merge.
        val nodes = JSONObject(behavior("addSequence", "activity" to id(run), "after" to id(merge),
            "steps" to listOf(mapOf("opaque" to "work")), "final" to false)).getJSONArray("nodes")
        behavior("addFlow", "from" to nodes.getJSONObject(0).getString("id"), "to" to id(merge))
        // The classified choice answers with an accept event action; the tree later shows a
        // read-is-classified action for the case "is Go".
        assertEquals("Accept Event Action", JSONObject(behavior("addClassifiedChoice", "activity" to id(run),
            "signals" to listOf("Go"), "cases" to listOf(mapOf("is" to "Go", "send" to "Done")))).getString("type"))

        val tree = cmd("tree")
        for (shown in listOf("State Machine Pump", "State Idle", "State Busy", "Region inner", "Pseudostate initial",
            "Activity Run", "Send Signal Action tell", "Opaque Action", "Merge Node m", "Time Event", "Constraint",
            "Read Is Classified Object Action is Go", "Signal Event", "Generalization")) {
            assertTrue(shown in tree, "$shown missing in\n$tree")
        }
    }

    @Test
    fun `wrong options are refused and leave the model unchanged`() {
        val pkg = cmd("create Package Model P")
        val block = cmd("create Class $pkg Pump")
        val region = idOf(behavior("addStateMachine", "owner" to id(block)), "region")
        val before = cmd("tree")
        // The error lists every accepted pseudostate kind.
        assertEquals("error: Unknown pseudostate kind 'loop' (initial, choice, junction, fork, join, history, deepHistory, " +
            "entryPoint, exitPoint, terminate)", behavior("addPseudostate", "in" to id(region), "kind" to "loop"))
        assertEquals("error: addSignal requires name", behavior("addSignal", "owner" to id(pkg)))
        assertTrue(behavior("addState", "in" to id(pkg), "name" to "S").startsWith("error: Package cannot hold states"))
        // '[1]' passes a number where an options object is expected.
        assertTrue(cmd("mcp behavior addState '[1]'").startsWith("error: addState requires an options object"))
        assertTrue(behavior("fly").startsWith("error: Unknown behavior operation: fly (available: describe"))
        // None of the refused calls above changed the tree.
        assertEquals(before, cmd("tree"))
        behavior("addSignal", "owner" to id(pkg), "name" to "Go")
        behavior("addSignal", "owner" to id(block), "name" to "Go")
        val idle = idOf(behavior("addState", "in" to id(region), "name" to "Idle"))
        // Two signals named Go, one in P and one in Pump, make the name ambiguous, and the error
        // gives the count 2.
        assertEquals("error: Signal 'Go' ambiguous (2), pass {elementId}",
            behavior("addTransition", "from" to id(idle), "to" to id(idle), "on" to "Go"))
        // A transition made without "after" has no time trigger for setAfter to change.
        assertEquals("error: setAfter: this transition has no time trigger", behavior("setAfter",
            "transition" to idOf(behavior("addTransition", "from" to id(idle), "to" to id(idle))), "after" to "1s"))
    }
}
