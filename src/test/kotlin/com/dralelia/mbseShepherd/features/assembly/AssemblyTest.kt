/*
 * Tests the mcp assembly operations and the Auto Connect action. model creates signals Cmd and
 * Ack, blocks Sys, Ctrl and Motor, and port c on Ctrl and port m on Motor, whose signal lists
 * mirror each other. A Ctrl part and a Motor part inside Sys therefore call for one connector.
 * Each operation takes its arguments as a JSON array and answers JSON or a line starting with
 * error. An element is named by a quoted block name or by an elementId object. The tests go from
 * plugging parts to wiring, drawing, routing and unplugging, then cover state machine and activity
 * diagrams, refused arguments, and Auto Connect's additions and removals.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.dralelia.mbseShepherd.HostSession
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AssemblyTest : HostSession() {

    /**
     * Wraps an id as an elementId object, the form an operation takes for a specific element.
     */
    private fun id(id: String) = JSONObject(mapOf("elementId" to id)).toString()

    /**
     * The arguments are joined raw, so each must already be valid JSON: a quoted name, a number,
     * an array or an object.
     */
    private fun assembly(op: String, vararg args: String): String = cmd("mcp assembly $op '[${args.joinToString(",")}]'")

    /** Sys holds nothing yet; Ctrl sends Cmd and receives Ack on port c, Motor the other way round on m. */
    private fun model(): MutableMap<String, String> {
        val pkg = cmd("create Package Model P")
        val ids = mutableMapOf("pkg" to pkg)
        for (name in listOf("Cmd", "Ack")) ids[name] = cmd("create Signal $pkg $name")
        for (name in listOf("Sys", "Ctrl", "Motor")) ids[name] = cmd("create Class $pkg $name").also { cmd("apply $it Block") }
        // After the block and the port name, addPort takes the package, then Ack as the received
        // and Cmd as the sent signals; its answer's id is the new port.
        ids["c"] = JSONObject(assembly("addPort", "\"Ctrl\"", "\"c\"", id(pkg), "[${id(ids["Ack"]!!)}]", "[${id(ids["Cmd"]!!)}]")).getString("id")
        ids["m"] = JSONObject(assembly("addPort", "\"Motor\"", "\"m\"", id(pkg), "[${id(ids["Cmd"]!!)}]", "[${id(ids["Ack"]!!)}]")).getString("id")
        return ids
    }

    @Test
    fun `assembly operations plug, wire, read, draw and unplug blocks`() {
        val ids = model()
        // plug accepts a block by name or by elementId and answers the new part's id.
        val ctrl = JSONObject(assembly("plug", "\"Sys\"", "\"Ctrl\"")).getString("part")
        val motor = JSONObject(assembly("plug", id(ids["Sys"]!!), id(ids["Motor"]!!))).getString("part")
        val read = JSONObject(assembly("read", "\"Sys\""))
        // Parts made by plug have no name: reports give them by their type.
        assertEquals(listOf("Sys: Ctrl.c - Motor.m"), read.getJSONArray("missing").toList(), read.toString())

        // The IBD shows both parts with their ports, so the new connector can be drawn on it.
        val ibd = cmd("diagram ${ids["Sys"]} \"SysML Internal Block Diagram\" ibd")
        // Each part is shown on the IBD first, and its port is then shown inside the symbol that
        // show answers.
        for ((part, port) in listOf(ctrl to ids["c"]!!, motor to ids["m"]!!)) cmd("show $port ${cmd("show $part $ibd")}")
        // With both parts and ports drawn, autoConnect on the IBD adds the one missing connector
        // for root Sys and gives no warning.
        val wired = JSONObject(assembly("autoConnect", id(ibd)))
        assertEquals(listOf("Sys"), wired.getJSONArray("roots").toList())
        assertEquals(listOf("Sys: Ctrl.c - Motor.m"), wired.getJSONArray("added").toList(), wired.toString())
        assertEquals(0, wired.getJSONArray("warnings").length(), wired.toString())
        // The connector's id is the first token of its tree line.
        val connector = cmd("tree").lines().first { "Connector" in it }.trim().substringBefore(' ')
        assertTrue("PathElement of Connector" in cmd("symbols $ibd"))
        assertEquals(0, JSONObject(assembly("read", "\"Sys\"")).getJSONArray("missing").length())
        // A second autoConnect, by block name, adds nothing, since the needed connector now
        // exists.
        assertEquals(0, JSONObject(assembly("autoConnect", "\"Sys\"")).getJSONArray("added").length())

        val placed = JSONObject(assembly("place", id(ibd), id(ctrl), """{"x":300,"y":200,"w":150,"h":90}"""))
        assertEquals("java.awt.Rectangle[x=300,y=200,width=150,height=90]", placed.getString("bounds"))
        // route and unshow answer the JSON null when they succeed.
        assertEquals("null", assembly("route", id(ibd), id(connector), """{"from":[1,2],"to":[3,4],"via":[[5,6]]}"""))
        assertEquals(4, JSONArray(assembly("shapes", id(ibd))).length())
        assertEquals("null", assembly("unshow", id(ibd), id(connector)))
        assertTrue("PathElement" !in cmd("symbols $ibd"))
        assembly("showConnector", id(ibd), id(connector))
        assertTrue("PathElement of Connector" in cmd("symbols $ibd"))
        // connect adds a second connector between the same part ports even though one already
        // joins them.
        val second = JSONObject(assembly("connect", "\"Sys\"", id(ctrl), id(ids["c"]!!), id(motor), id(ids["m"]!!)))
        assertEquals("Connector", second.getString("type"))
        assertEquals(2, cmd("tree").lines().count { it.endsWith(" Connector") })

        // Unplugging Motor removes its one part, and with it both connectors attached to it.
        assertEquals(1, JSONObject(assembly("unplug", "\"Sys\"", "\"Motor\"")).getInt("removed"))
        assertTrue("Connector" !in cmd("tree"))
        assembly("showPart", id(ibd), id(ctrl), """{"x":10}""")
        // The key "x": is rewritten as x= so that the part's new x of 10 can be found in the
        // shapes list.
        assertTrue("x=10" in JSONArray(assembly("shapes", id(ibd))).toString().replace("\"x\":", "x="))
    }

    @Test
    fun `state machine and activity diagrams are filled and transitions listed`() {
        val ids = model()
        val sm = cmd("create StateMachine ${ids["Ctrl"]} Life")
        val region = cmd("create Region $sm")
        val idle = cmd("create State $region Idle")
        val busy = cmd("create State $region Busy")
        val warm = cmd("create State ${cmd("create Region $busy")} Warm")
        val t = cmd("create Transition $region")
        cmd("set $t source $idle", "set $t target $busy")
        val event = cmd("create SignalEvent ${ids["pkg"]}")
        cmd("set $event signal ${ids["Cmd"]}", "set ${cmd("create Trigger $t")} event $event")
        val stm = cmd("diagram $sm \"SysML State Machine Diagram\" life")
        // Warm is passed before its parent Busy, yet it is drawn nested inside Busy, as the
        // symbols check shows.
        assertEquals("null", assembly("showOnStm", id(stm), "[${id(warm)},${id(idle)},${id(busy)},${id(t)}]"))
        // The nested state is drawn inside its parent, the transition as a path that can be routed.
        val symbols = cmd("symbols $stm")
        assertTrue(Regex("State Busy\n {4}#\\d+ ShapeElement of State Warm").containsMatchIn(symbols), symbols)
        assertEquals("null", assembly("route", id(stm), id(t), "{}"))
        val transitions = JSONArray(assembly("transitions", id(idle))).toList()
        // Each transition leaving Idle is reported with the names and ids of its source and target
        // and the signals of its triggers.
        assertEquals(listOf(mapOf("id" to t, "from" to "Idle", "fromId" to idle, "to" to "Busy", "toId" to busy, "on" to listOf("Cmd"))), transitions)

        val activity = cmd("create Activity ${ids["Ctrl"]} Run")
        cmd("create InitialNode $activity", "create ActivityFinalNode $activity")
        val ad = cmd("diagram $activity \"SysML Activity Diagram\" run")
        assertEquals("""{"activity":"Run","diagrams":1}""", assembly("showActivity", id(activity)))
        // Two symbols, for the initial and the final node, follow the first line of the listing.
        assertEquals(2, cmd("symbols $ad").lines().size - 1)
    }

    @Test
    fun `wrong arguments are refused`() {
        val ids = model()
        val ibd = cmd("diagram ${ids["Sys"]} \"SysML Internal Block Diagram\" ibd")
        assertEquals("error: No block named 'Nope' in the project", assembly("read", "\"Nope\""))
        assertEquals("error: read: argument 1 must be {elementId} or a block name", assembly("read", "1"))
        assertEquals("error: place requires {x,y,w,h}", assembly("place", id(ibd), "\"Sys\""))
        assertEquals("error: Unknown assembly operation: weld", assembly("weld"))
        assertEquals("error: Select an internal block diagram, a block or a part.", assembly("autoConnect", id(ids["pkg"]!!)))
    }

    @Test
    fun `Auto Connect on an IBD adds the connectors the ports call for and removes the stale one`() {
        val ids = model()
        val ctrl = JSONObject(assembly("plug", "\"Sys\"", "\"Ctrl\"")).getString("part")
        // Two Ctrl parts and one Motor part give two Ctrl-Motor connectors to add. The connector
        // that joins the two Ctrl ports c is the one removed.
        val spare = JSONObject(assembly("plug", "\"Sys\"", "\"Ctrl\"")).getString("part")
        assembly("plug", "\"Sys\"", "\"Motor\"")
        assembly("connect", "\"Sys\"", id(ctrl), id(ids["c"]!!), id(spare), id(ids["c"]!!))
        val ibd = cmd("diagram ${ids["Sys"]} \"SysML Internal Block Diagram\" ibd")
        assertEquals("not available", cmd("action \"Auto Connect\" ${ids["pkg"]}"))
        val out = console { assertEquals("done", cmd("action \"Auto Connect\" $ibd")) }
        assertTrue("[Auto Connect] 2 connector(s) added, 1 removed." in out, out)
        assertEquals(2, cmd("tree").lines().count { it.endsWith(" Connector") })
        // The fresh IBD gets the parts with their ports, and each added connector as a path.
        val symbols = cmd("symbols $ibd")
        // Three ports are drawn: c on each Ctrl part and m on the Motor part.
        assertEquals(3, symbols.lines().count { "PortView" in it }, symbols)
        assertEquals(2, symbols.lines().count { "PathElement of Connector" in it }, symbols)
    }

    @Test
    fun `Auto Connect with several elements selected wires the active IBD`() {
        val ids = model()
        assembly("plug", "\"Sys\"", "\"Ctrl\"")
        assembly("plug", "\"Sys\"", "\"Motor\"")
        val ibd = cmd("diagram ${ids["Sys"]} \"SysML Internal Block Diagram\" ibd")
        // With the IBD among several selected elements, the action still wires the IBD and adds
        // the single Ctrl-Motor connector.
        val out = console { assertEquals("done", cmd("action \"Auto Connect\" $ibd ${ids["pkg"]} ${ids["Cmd"]}")) }
        assertTrue("[Auto Connect] 1 connector(s) added, 0 removed." in out, out)
    }
}
