/*
 * Tests the part2-predator exercise, run through the mcp exercise command, on a small
 * operational-context model that model() builds. Each test builds the model with cmd, then runs
 * setup, apply or check. It reads the JSON answer's created, replaced, removed, warnings and
 * exchanges entries. It also compares the tree and the diagram symbols before and after, to show
 * which operations change the model and which must not. Apply must be repeatable: a second run
 * reports empty lists and leaves tree and symbols as they were. A model without the station part
 * makes apply fail and roll back.
 */
package com.dralelia.mbseShepherd.features.exercise

import com.dralelia.mbseShepherd.HostSession
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PredatorExchangesTest : HostSession() {
    /**
     * Qualified names are quoted because the element names contain spaces. The context's internal
     * block diagram has the same name as the block and sits inside it.
     */
    private val ctx = "\"P::Operational Context\""
    private val diagram = "\"P::Operational Context::Operational Context\""

    /**
     * The seminar's model before part 2: the context block with the drone and the parts of the bear, the
     * station and the shepherd (no sheep), the signals, an old Bear.light port typed IF_Light and a
     * direct connector from the drone's predator alert port to the shepherd; the drone on the context diagram.
     */
    private fun model(withStation: Boolean = true) {
        // The packages come first because the blocks, signals and interface below are created
        // inside them by qualified name.
        cmd("create Package Model P", "create Package P \"D - Physical Interfaces\"", "create Package P \"Predator Management\"")
        // Each block is created as a class and then gets the Block stereotype. Sheep gets a block
        // but no part, and setup is expected to create that part.
        for (block in listOf("Operational Context", "SOI - Pasture Sentinel", "Sheep", "Bear", "Ground Station", "Shepherd Operator")) {
            cmd("create Class P \"$block\"", "apply \"P::$block\" Block")
        }
        for (signal in listOf("Sheep Signature", "Bear Signature", "Predator entering safe perimiter", "Light burst", "Sound burst")) {
            cmd("create Signal \"P::Predator Management\" \"$signal\"")
        }
        val parts = mapOf("soi" to "SOI - Pasture Sentinel", "bear" to "Bear", "station" to "Ground Station", "shepherd" to "Shepherd Operator")
        for ((part, type) in parts) {
            // withStation = false leaves out the Ground Station part, which is the missing part in
            // the rollback test.
            if (part == "station" && !withStation) continue
            cmd("create Property $ctx $part", "set \"P::Operational Context::$part\" type \"P::$type\"")
        }
        // The alert port is left untyped, so apply reports its new type as replaced "(was null)".
        val alert = cmd("create Port \"P::SOI - Pasture Sentinel\" \"predator alert\"")
        val oldIface = cmd("create Class \"P::D - Physical Interfaces\" IF_Light")
        // The Bear.light port typed IF_Light is the obsolete pair: setup keeps it and apply
        // removes it.
        cmd("create Port P::Bear light", "set P::Bear::light type $oldIface")
        // The direct connector joins soi's predator alert port to the shepherd part itself, with
        // no port on that end. The first apply reports it as rerouted through the base station.
        val direct = cmd("create Connector $ctx direct")
        val from = cmd("create ConnectorEnd $direct")
        cmd("set $from role $alert", "set $from partWithPort \"P::Operational Context::soi\"")
        cmd("set ${cmd("create ConnectorEnd $direct")} role \"P::Operational Context::shepherd\"")
        // Only the soi part is shown on the new diagram, so the sheep symbol and the connector
        // paths counted later are drawn by the exercise.
        cmd("diagram $ctx \"SysML Internal Block Diagram\" \"Operational Context\"", "show \"P::Operational Context::soi\" $diagram")
    }

    /**
     * The exercise id is passed as a one-element JSON array; the refusal test passes another id.
     */
    private fun mcp(op: String, id: String = "part2-predator") = cmd("mcp exercise $op [\"$id\"]")

    private fun json(op: String) = JSONObject(mcp(op))

    /**
     * Turns a JSON array of the answer into strings, so whole lists can be compared with
     * assertEquals in order.
     */
    private fun list(answer: JSONObject, key: String) = answer.getJSONArray(key).map { it.toString() }

    @Test
    fun `setup builds the sheep infrared exchange with the missing sheep part, uncoloured`() {
        model()
        val answer = json("setup")
        assertEquals(
            listOf(
                "part sheep : Sheep in Operational Context", "interface block IF_Infrared_Light",
                "flow property in sheep_signature : Sheep Signature in IF_Infrared_Light",
                "port SOI - Pasture Sentinel.infrared light : IF_Infrared_Light", "port Sheep.infrared light : ~IF_Infrared_Light",
                "connector soi.infrared light - sheep.infrared light", "symbol of sheep on the diagram"
            ),
            list(answer, "created")
        )
        // The obsolete leftovers stay for the students.
        assertTrue(list(answer, "removed").isEmpty() && list(answer, "replaced").isEmpty(), answer.toString())
        // Setup draws the new sheep part and its connector but sets no pen colour; the colouring
        // is checked only after apply.
        val symbols = cmd("symbols $diagram")
        assertTrue("PartView of Property sheep" in symbols && "PathElement of Connector" in symbols, symbols)
        assertFalse("PEN_COLOR" in symbols, symbols)
    }

    @Test
    fun `apply builds the five exchanges, removes the obsolete ones and colours them, and a second apply keeps all`() {
        model()
        mcp("setup")
        val first = json("apply")
        // The first apply removes the old port first and then its interface.
        assertEquals(listOf("port Bear.light : IF_Light", "interface IF_Light"), list(first, "removed"))
        assertEquals(
            listOf(
                "connector soi.predator alert - shepherd (now through the base station)",
                "port SOI - Pasture Sentinel.predator alert : IF_Predator_Alert (was null)"
            ),
            list(first, "replaced")
        )
        assertTrue("signal Predator Position in Predator Management" in list(first, "created"))
        assertTrue("port Bear.light : ~IF_Light_Burst" in list(first, "created"))
        // There is one colour per exchange, in exchange order. The expected list gives the second
        // and third exchanges one shared colour, and the fourth and fifth another.
        assertEquals(listOf("#c62828", "#1f62c4", "#1f62c4", "#c46a00", "#c46a00"),
            first.getJSONArray("exchanges").map { (it as JSONObject).getString("color") })
        val symbols = cmd("symbols $diagram")
        // Six connector paths but only five with a pen colour, so exactly one drawn connector
        // stays uncoloured.
        assertEquals(6, Regex("PathElement of Connector").findAll(symbols).count(), symbols)
        assertEquals(5, Regex("PathElement of Connector \\{PEN_COLOR").findAll(symbols).count(), symbols)
        val tree = cmd("tree")
        // The trailing newline makes the check match IF_Light only as a whole tree line, so
        // IF_Light_Burst does not count as the old interface.
        assertFalse("IF_Light\n" in tree || "Connector direct" in tree, tree)

        // The second apply is the repeatability check: all four lists are empty, and the tree and
        // symbols match the first result exactly.
        val second = json("apply")
        for (key in listOf("created", "replaced", "removed", "warnings")) assertTrue(list(second, key).isEmpty(), "$key: $second")
        assertEquals(tree, cmd("tree"))
        assertEquals(symbols, cmd("symbols $diagram"))
    }

    @Test
    fun `check reads which exchanges are complete without changing the model`() {
        model()
        mcp("setup")
        val tree = cmd("tree")
        // Check must only read: the tree taken before it is compared with the tree after it.
        val before = json("check")
        assertEquals(tree, cmd("tree"))
        assertFalse(before.getBoolean("complete"))
        // Index 1 is the alert exchange. After setup, the drone's port and the station part exist,
        // but the station's port and the connector do not yet.
        val alert = before.getJSONArray("exchanges").getJSONObject(1)
        assertEquals("Alerts, from the drone to the base station", alert.getString("exchange"))
        // alert::getBoolean reads each flag by name, so the expected list follows the order of the
        // key list.
        assertEquals(listOf(true, true, false, false), listOf("fromPort", "otherPart", "otherPort", "connected").map(alert::getBoolean))
        mcp("apply")
        assertTrue(json("check").getBoolean("complete"))
    }

    @Test
    fun `apply with a missing part fails and undoes the cleanup already done`() {
        model(withStation = false)
        val tree = cmd("tree")
        // Apply stops on the missing station part after some cleanup has been done, and the
        // unchanged tree shows that this cleanup was undone.
        assertEquals("error: No part typed 'Ground Station' in 'Operational Context'", mcp("apply"))
        assertEquals(tree, cmd("tree"))
    }

    @Test
    fun `unknown exercise, unknown operation and no open project are refused`() {
        model()
        assertEquals("error: Unknown exercise 'part3' (known: part2-predator)", mcp("apply", "part3"))
        assertEquals("error: Unknown exercise operation: undo", mcp("undo"))
        assertEquals("ok", cmd("close"))
        // Even with the unknown id part3, the answer is the no-project error, so the open-project
        // check comes before the exercise lookup.
        assertEquals("error: No project is open in Cameo", mcp("check", "part3"))
    }
}
