/*
 * Builds a small SysML model through host commands and checks the signal-flow features against it:
 * the "Check Signal Flow" action with its report dialog, and the MCP analysis, simtest and
 * validation operations. Every test starts with model(), which returns a map from short keys to
 * the ids of the created elements. The tests then put those ids into command strings and compare
 * the JSON or text answers. The dialog test reads and drives Swing components inside
 * invokeAndWait, so every widget access runs on the event thread.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.HostSession
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.host.HostUi
import com.nomagic.magicdraw.sysml.util.SysMLProfile.FlowDirectionKindEnum
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.samares_engineering.omf.omf_core_framework.utils.profile.Profile
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.SwingUtilities

class SignalFlowTest : HostSession() {

    /**
     * Looks up an element that a create command made, so SysML API calls can act on it; an unknown
     * id yields null, and the cast then throws instead of returning null.
     */
    private fun element(id: String) = Application.getInstance().project.getElementByID(id) as Element

    /**
     * Ctx holds parts a: A and b: B, joined by connector c from a.out to b.in (conjugated), both typed by
     * IF_link (flow properties Go and Ping, out). A's state machine enters Idle, whose entry sends Go and
     * Ping on out and Done on its unconnected port extra; B's state machine (its classifier behaviour)
     * waits in Wait and goes to Got on Go, so Ping is never consumed.
     */
    private fun model(): Map<String, String> {
        // The answer of each create command is treated as the new element's id and is passed as
        // the owner of later creates.
        val pkg = cmd("create Package Model P")
        val ids = mutableMapOf("pkg" to pkg)
        // also returns the created id unchanged, so the Block stereotype is applied without losing
        // the value stored under "A", "B" or "Ctx".
        for (name in listOf("A", "B", "Ctx")) ids[name] = cmd("create Class $pkg $name").also { cmd("apply $it Block") }
        for (signal in listOf("Go", "Ping", "Done")) {
            ids[signal] = cmd("create Signal $pkg $signal")
            // Each signal gets an event keyed "ev" plus its name, for example "evGo"; the trigger
            // on B's transition later refers to that key.
            ids["ev$signal"] = cmd("create SignalEvent $pkg")
            cmd("set ${ids["ev$signal"]} signal ${ids[signal]}")
        }
        for ((block, signals) in listOf("IF_link" to listOf("Go", "Ping"), "IF_done" to listOf("Done"))) {
            ids[block] = cmd("create Class $pkg $block").also { cmd("apply $it InterfaceBlock") }
            for (signal in signals) {
                // Flow properties are named after the lowercased signal, so IF_link holds go and
                // ping, and IF_done holds done.
                val flow = cmd("create Property ${ids[block]} ${signal.lowercase()}")
                cmd("set $flow type ${ids[signal]}", "apply $flow FlowProperty")
                // The direction is set after the FlowProperty stereotype is applied on the line
                // above; every flow property here is OUT.
                Profile._getSysml().flowProperty().setDirection(element(flow) as Property, FlowDirectionKindEnum.OUT)
            }
        }
        // Ports are stored under their own names ("out", "extra", "in"). These names share the map
        // with every other key, so they must not clash with them.
        for ((owner, port, type) in listOf(Triple("A", "out", "IF_link"), Triple("A", "extra", "IF_done"), Triple("B", "in", "IF_link"))) {
            ids[port] = cmd("create Port ${ids[owner]} $port")
            cmd("set ${ids[port]} type ${ids[type]}")
        }
        // Conjugating B's port turns IF_link's OUT flow properties into inputs on that side, which
        // lets the a.out to b.in connector carry Go and Ping.
        cmd("set ${ids["in"]} conjugated true")
        ids["smA"] = cmd("create StateMachine ${ids["A"]} BehaviourA")
        val idle = state(ids["smA"]!!, "Idle")
        val emit = cmd("create Activity $pkg Emit")
        cmd("set $idle entry $emit")
        // Done goes out on extra, which no connector reaches; the analysis test expects this to
        // raise PORT_UNCONNECTED and SEND_PORT_UNCONNECTED.
        for ((signal, port) in listOf("Go" to "out", "Ping" to "out", "Done" to "extra")) {
            val send = cmd("create SendSignalAction $emit send$signal")
            cmd("set $send signal ${ids[signal]}", "set $send onPort ${ids[port]}")
        }
        ids["smB"] = cmd("create StateMachine ${ids["B"]} BehaviourB")
        // Only B's machine is set as classifier behaviour; A's machine is owned by A but not set.
        cmd("set ${ids["B"]} classifierBehavior ${ids["smB"]}")
        val wait = state(ids["smB"]!!, "Wait")
        // state() returns only the state id, so the region that receives Got and the second
        // transition is found as the owner of Wait.
        val got = cmd("create State ${element(wait).owner!!.id} Got")
        val transition = cmd("create Transition ${element(wait).owner!!.id}")
        cmd("set $transition source $wait", "set $transition target $got")
        // The inner cmd creates the trigger under the transition, and its returned id is used at
        // once to bind the trigger to evGo.
        cmd("set ${cmd("create Trigger $transition")} event ${ids["evGo"]}")
        for (part in listOf("a", "b")) {
            ids[part] = cmd("create Property ${ids["Ctx"]} $part")
            // part.uppercase() maps "a" to the key "A" and "b" to "B", so each part is typed by
            // its matching block.
            cmd("set ${ids[part]} type ${ids[part.uppercase()]}", "set ${ids[part]} aggregation composite")
        }
        ids["c"] = cmd("create Connector ${ids["Ctx"]} c")
        for ((part, port) in listOf("a" to "out", "b" to "in")) {
            val end = cmd("create ConnectorEnd ${ids["c"]}")
            // partWithPort ties each connector end to the part that holds the port, giving the
            // ends a.out and b.in.
            cmd("set $end role ${ids[port]}", "set $end partWithPort ${ids[part]}")
        }
        return ids
    }

    /** A region of [machine] whose initial pseudostate leads to a state named [name]; gives the state. */
    private fun state(machine: String, name: String): String {
        // A new region is made on every call, so each call adds a separate region with its own
        // initial pseudostate.
        val region = cmd("create Region $machine")
        val initial = cmd("create Pseudostate $region")
        cmd("set $initial kind initial")
        val state = cmd("create State $region $name")
        val first = cmd("create Transition $region")
        cmd("set $first source $initial", "set $first target $state")
        return state
    }

    /**
     * Gathers the "code" of every object in the answer's "issues" array into a set; repeated codes
     * collapse, and an answer without that array throws.
     */
    private fun codes(answer: String) = JSONObject(answer).getJSONArray("issues").map { (it as JSONObject).getString("code") }.toSet()

    /**
     * Depth-first, with each parent before its children; the receiver itself is not in the list.
     */
    private fun Container.all(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.all() ?: emptyList()) }

    private inline fun <reified T> Container.find(): List<T> = all().filterIsInstance<T>()

    @Test
    fun `check signal flow logs the counts and opens the report dialog`() {
        val ids = model()
        // console captures what the action prints while the block runs, and the action must answer
        // "done".
        val out = console { assertEquals("done", cmd("action \"Check Signal Flow\" ${ids["Ctx"]}")) }
        // The three counts are read from the log line, for example "Ctx: 2 error(s), 1 warning(s),
        // 3 info(s)."
        val counts = Regex("""\[Signal Flow] Ctx: (\d+) error\(s\), (\d+) warning\(s\), (\d+) info\(s\)\.""").find(out)
        assertTrue(counts != null, out)
        val (errors, warnings, infos) = counts!!.destructured.toList().map { it.toInt() }
        SwingUtilities.invokeAndWait {
            // last picks the most recently opened visible dialog with this title, in case an
            // earlier one is still open.
            val dialog = Window.getWindows().filterIsInstance<JDialog>().last { it.isVisible && it.title == "Signal Flow Check - Ctx" }
            val tabs = dialog.contentPane.find<JTabbedPane>().single()
            // The Issues tab title shows the sum of all three counts, for example "Issues (6)" for
            // 2, 1 and 3.
            assertEquals(listOf("Issues (${errors + warnings + infos})", "Explain"), (0 until tabs.tabCount).map { tabs.getTitleAt(it) })
            val markdown = dialog.contentPane.find<JTextArea>().single().text
            assertTrue(markdown.startsWith("# Architecture digest - Ctx"), markdown)
            val table = dialog.contentPane.find<JTable>().single()
            dialog.contentPane.find<JComboBox<*>>().single().selectedItem = "warning"
            // With "warning" selected, the table keeps errors and warnings and hides infos; 2
            // errors, 1 warning and 3 infos give 3 rows.
            assertEquals(errors + warnings, table.rowCount)
            // Column 1 holds the issue code.
            val row = (0 until table.rowCount).first { table.getValueAt(it, 1) == "PORT_UNCONNECTED" }
            val cell = table.getCellRect(row, 1, true)
            // A synthetic double click (click count 2) at the cell's centre is passed straight to
            // each listener rather than through the event queue.
            table.mouseListeners.forEach {
                it.mouseClicked(MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.centerX.toInt(), cell.centerY.toInt(), 2, false))
            }
            // Opening the PORT_UNCONNECTED row is expected to select the port extra together with
            // the part a that holds it.
            assertEquals(setOf(ids["extra"], ids["a"]), HostUi.selectedElements().map { it.id }.toSet())
            dialog.contentPane.find<JButton>().single { it.text == "Copy Markdown" }.doClick()
            assertEquals(markdown, Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor))
            // Disposing the dialog stops a later test from finding it among the windows.
            dialog.dispose()
        }
    }

    @Test
    fun `analysis finds the unconnected port and the signal nobody receives`() {
        val ids = model()
        val ctx = """[{"elementId": "${ids["Ctx"]}"}]"""
        val check = cmd("mcp analysis signalFlowCheck '$ctx'")
        assertTrue(codes(check).containsAll(setOf("PORT_UNCONNECTED", "SEND_PORT_UNCONNECTED", "SIGNAL_NOT_CONSUMED")), check)
        // Scoped to part b, the check must not report the unconnected port, which belongs to A.
        assertTrue("PORT_UNCONNECTED" !in codes(cmd("mcp analysis signalFlowCheck '[{\"elementId\": \"${ids["b"]}\"}]'")))
        // A lowercase code in the filter still has to match the uppercase issue code, and
        // minSeverity warning together with the codes list leaves only SIGNAL_NOT_CONSUMED.
        val warnings = cmd("""mcp analysis signalFlowCheck '[{"elementId": "${ids["Ctx"]}"}, {"minSeverity": "warning", "codes": ["signal_not_consumed"]}]'""")
        assertEquals(setOf("SIGNAL_NOT_CONSUMED"), codes(warnings))
        val report = JSONObject(cmd("mcp analysis signalFlowReport '$ctx'"))
        assertEquals(2, report.getJSONArray("parts").length())
        assertTrue(JSONObject(cmd("mcp analysis signalFlowExplain '$ctx'")).getString("text").contains("Ping"))
        // The signal is given as "go", so the lookup is expected to find Go despite the case.
        val trace = JSONObject(cmd("""mcp analysis traceSignal '["go", {"elementId": "${ids["Ctx"]}"}]'"""))
        assertEquals("a", trace.getJSONArray("senders").getJSONObject(0).getString("part"))
        val digest = JSONObject(cmd("""mcp analysis behaviorDigest '[{"elementId": "${ids["smB"]}"}]'""")).getString("text")
        assertTrue("Wait" in digest && "Got" in digest, digest)
        assertTrue(JSONObject(cmd("mcp analysis issueCodes")).has("PORT_UNCONNECTED"))
    }

    @Test
    fun `analysis error paths`() {
        val ids = model()
        assertTrue(cmd("mcp analysis nothing").startsWith("error: Unknown analysis operation"))
        assertTrue(cmd("""mcp analysis traceSignal '["Nope", {"elementId": "${ids["Ctx"]}"}]'""").startsWith("error: Signal 'Nope' is not used in 'Ctx'"))
        assertTrue(cmd("""mcp analysis signalFlowCheck '[{"elementId": "${ids["Ctx"]}"}, {"minSeverity": "loud"}]'""").startsWith("error: minSeverity must be"))
        // A port id is accepted as scope and still gives an issues answer.
        assertTrue(cmd("""mcp analysis signalFlowCheck '[{"elementId": "${ids["in"]}"}]'""").let { "issues" in it })
        assertTrue(cmd("""mcp analysis signalFlowCheck '[{"elementId": "${ids["pkg"]}"}]'""").contains("is not an IBD, a Block or a part."))
        assertTrue(cmd("mcp analysis behaviorDigest").startsWith("error: behaviorDigest requires"))
    }

    @Test
    fun `simtest runs the block's state machine on a sent signal`() {
        val ids = model()
        // Sending before start must fail, because no execution exists yet.
        assertTrue(cmd("mcp simtest send '[\"Go\"]'").startsWith("error: no execution"))
        val started = JSONObject(cmd("""mcp simtest start '[{"elementId": "${ids["B"]}"}]'"""))
        assertEquals("B", started.getString("started"))
        // States are grouped under the "<root>" key; B starts in Wait.
        assertEquals(listOf("Wait"), JSONObject(cmd("mcp simtest states")).getJSONObject("states").getJSONArray("<root>").toList())
        // next is a trace position; the later trace with since = next returns only events recorded
        // after the send.
        val next = JSONObject(cmd("mcp simtest trace")).getInt("next")
        val sent = JSONObject(cmd("mcp simtest send '[\"Go\"]'"))
        assertEquals("by element", sent.getString("mode"))
        assertEquals("error: no signal Nope", cmd("mcp simtest send '[\"Nope\"]'"))
        assertEquals(listOf("Got"), JSONObject(cmd("mcp simtest states")).getJSONObject("states").getJSONArray("<root>").toList())
        val trace = JSONObject(cmd("mcp simtest trace '[{\"since\": $next, \"methods\": [\"objectStateActivated\"]}]'"))
        val events = trace.getJSONArray("events").map { (it as JSONObject).getJSONArray("args").getString(1) }
        assertEquals(listOf("State 'Got'"), events)
        // After Go, every group of active states holds only Got.
        assertEquals(listOf(listOf("Got")), trace.getJSONObject("activeStates").toMap().values.toList())
        assertTrue(JSONArray(cmd("mcp simtest alhMethods")).any { "sendSignal(Signal, Object)" in it.toString() })
        assertTrue(JSONObject(cmd("mcp simtest objectMethods")).getString("describe").startsWith("obj<B>"))
        // Stopping is expected to answer exactly {"stopped":true}, after which the trace reports
        // running as false.
        assertEquals("{\"stopped\":true}", cmd("mcp simtest stop"))
        assertEquals(false, JSONObject(cmd("mcp simtest trace")).getBoolean("running"))
        assertTrue(cmd("mcp simtest start").startsWith("error: start requires {elementId}"))
    }

    @Test
    fun `validation runs a suite on the model and keeps its results active`() {
        val ids = model()
        assertTrue("UML Correctness" in JSONArray(cmd("mcp validation suites")).toList())
        // A property with no type, which the UML Correctness suite is expected to flag.
        val untyped = cmd("create Property ${ids["Ctx"]} loose")
        // The lowercase suite name still has to find "UML Correctness".
        val run = JSONObject(cmd("""mcp validation run '[{"suite": "uml correctness", "scope": {"elementId": "${ids["Ctx"]}"}}]'"""))
        val results = run.getJSONArray("results").map { it as JSONObject }
        // The untyped property is the only result in scope, and it is reported as a warning under
        // the Typed Property rule.
        assertEquals(listOf(untyped), results.map { it.getJSONObject("element").getString("id") })
        assertEquals("warning", results.single().getString("severity"))
        assertEquals("Typed Property", results.single().getString("rule"))
        assertEquals(1, JSONArray(cmd("mcp validation active")).length())
        // With minSeverity error and no scope, the warning is filtered out, leaving no results.
        assertEquals(0, JSONObject(cmd("""mcp validation run '[{"suite": "UML Correctness", "minSeverity": "error"}]'""")).getJSONArray("results").length())
        assertTrue(cmd("""mcp validation run '[{"suite": "Nope"}]'""").startsWith("error: Unknown validation suite 'Nope'"))
        assertTrue(cmd("mcp validation run").startsWith("error: run requires {suite: name}"))
    }
}
