/*
 * Exercises the signal-port actions on a model that is built through text commands. model() gives
 * block Ctl a state machine and a do activity that send and accept signals. Each test runs an
 * action through cmd, often inside console to capture its text. It then checks the ports,
 * interface blocks, flow property directions, On Port links, selection, drawn symbols and summary
 * text. flows reads directions back through SignalPortCreator's own lookups. Every test calls
 * model() first, and connected() builds on those ids.
 */
package com.dralelia.mbseShepherd.features.signalports

import com.dralelia.mbseShepherd.HostSession
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.host.HostUi
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.actions.mdcompleteactions.AcceptEventAction
import com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdinformationflows.InformationFlow
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

class SignalPortsTest : HostSession() {

    /**
     * Looks the id up in the open project. If the lookup gives null, the cast to the non-null
     * Element throws instead of returning null.
     */
    private fun element(id: String) = Application.getInstance().project.getElementByID(id) as Element

    /** The ports a block owns, by name. */
    private fun ports(block: String) = (element(block) as Class).ownedAttribute.filterIsInstance<Port>().associateBy { it.name }

    /** The flow properties of a port's interface block: name to direction. */
    private fun flows(port: Port) = SignalPortCreator.flowPropertiesBySignal(SignalPortCreator.interfaceBlockOf(port))
        .values.associate { it.name to SignalPortCreator.directionOf(it) }

    /**
     * Block Ctl (part ctl of Sys, shown on Sys's IBD): its state machine goes Idle -> Run on Start
     * and Run -> Idle on Tick; Run's do activity sends Done and Tick and accepts Start. Start and
     * Done leave the block (external); Tick is sent and captured inside it (internal).
     */
    private fun model(): MutableMap<String, String> {
        // Every created element's id goes into ids under a short key so tests can reach it later.
        // The package is the owner of the blocks, signals, events and the Work activity.
        val pkg = cmd("create Package Model P")
        val ids = mutableMapOf("pkg" to pkg)
        // Both classes become SysML blocks, keyed by their own names 'Ctl' and 'Sys'.
        for (name in listOf("Ctl", "Sys")) ids[name] = cmd("create Class $pkg $name").also { cmd("apply $it Block") }
        // ctl is a composite part of Sys typed by Ctl. The part-level actions in the tests are run
        // on this id.
        ids["ctl"] = cmd("create Property ${ids["Sys"]} ctl")
        cmd("set ${ids["ctl"]} type ${ids["Ctl"]}", "set ${ids["ctl"]} aggregation composite")
        // Each signal gets a SignalEvent keyed 'ev' plus its name, for example evStart for Start,
        // so triggers can point at it.
        for (signal in listOf("Start", "Done", "Tick")) {
            ids[signal] = cmd("create Signal $pkg $signal")
            ids["ev$signal"] = cmd("create SignalEvent $pkg")
            cmd("set ${ids["ev$signal"]} signal ${ids[signal]}")
        }
        val sm = cmd("create StateMachine ${ids["Ctl"]} Behaviour")
        val region = cmd("create Region $sm")
        // Only Idle's id is kept, because one test later hangs an entry activity on it.
        val idle = cmd("create State $region Idle").also { ids["idle"] = it }
        val run = cmd("create State $region Run")
        // Idle to Run fires on Start and Run to Idle on Tick, so the state machine itself accepts
        // both Start and Tick.
        for ((source, target, signal) in listOf(Triple(idle, run, "Start"), Triple(run, idle, "Tick"))) {
            val transition = cmd("create Transition $region")
            cmd("set $transition source $source", "set $transition target $target")
            // The inner cmd creates the trigger, and its returned id is used directly as the
            // subject of the set command.
            cmd("set ${cmd("create Trigger $transition")} event ${ids["ev$signal"]}")
        }
        // Work becomes Run's do activity, so its send and accept actions count as the block's
        // signal traffic.
        val work = cmd("create Activity $pkg Work")
        cmd("set $run doActivity $work")
        // sendDone and sendTick are stored so tests can read their onPort after an action links
        // them.
        for (signal in listOf("Done", "Tick")) {
            ids["send$signal"] = cmd("create SendSignalAction $work send$signal")
            cmd("set ${ids["send$signal"]} signal ${ids[signal]}")
        }
        // acceptStart accepts the Start signal through a trigger on evStart.
        ids["acceptStart"] = cmd("create AcceptEventAction $work acceptStart")
        cmd("set ${cmd("create Trigger ${ids["acceptStart"]}")} event ${ids["evStart"]}")
        // The IBD belongs to Sys. ctlView is the id of ctl's symbol on it, and the diagram is left
        // open for the actions that follow.
        ids["ibd"] = cmd("diagram ${ids["Sys"]} \"SysML Internal Block Diagram\" ibd")
        ids["ctlView"] = cmd("show ${ids["ctl"]} ${ids["ibd"]}")
        cmd("open ${ids["ibd"]}")
        return ids
    }

    @Test
    fun `create signal proxy ports from the dialog types them, links the sends, selects and draws them`() {
        val ids = model()
        // A reply of Create is queued before the action, which opens a dialog.
        cmd("reply Create")
        // The action itself answers 'done'. Its console text is kept in out and printed by later
        // asserts when they fail.
        val out = console { assertEquals("done", cmd("action \"Create Signal Proxy Ports\" ${ids["ctl"]}")) }
        val ports = ports(ids["Ctl"]!!)
        // Tick is both sent and accepted inside Ctl, so it is internal and gets no port. The port
        // names are the lowercased names of Start and Done.
        assertEquals(setOf("done", "start"), ports.keys, out)
        // Each port gets its own interface block, named IF_ plus the port name.
        assertEquals("IF_start", SignalPortCreator.interfaceBlockOf(ports["start"])?.name)
        // Start is only accepted, so its flow property is IN. Done is only sent, so it is OUT.
        assertEquals(mapOf("Start" to SignalDirection.IN), flows(ports["start"]!!))
        assertEquals(mapOf("Done" to SignalDirection.OUT), flows(ports["done"]!!))
        assertEquals(ports["done"], (element(ids["sendDone"]!!) as SendSignalAction).onPort)
        assertEquals(ports["start"], (element(ids["acceptStart"]!!) as AcceptEventAction).onPort)
        // Two ports with two interface blocks, and one On Port link each for sendDone and
        // acceptStart.
        assertTrue("2 port(s) created, 0 reused, 2 InterfaceBlock(s) created" in out && "2 On Port link(s)" in out, out)
        // The empty invokeAndWait returns only after events already queued on the Swing thread
        // have run, so the selection made by the action is in place.
        SwingUtilities.invokeAndWait {}
        assertEquals(ports.values.toSet(), HostUi.selectedElements().toSet())
        val symbols = cmd("symbols ${ids["ibd"]}")
        // Two PortView lines in the listing mean both new ports were drawn on the IBD.
        assertEquals(2, symbols.lines().count { "PortView of Port" in it }, symbols)
    }

    @Test
    fun `create all missing signal ports leaves internal signals and exposed ones alone`() {
        val ids = model()
        // No reply is queued here, and the action still creates both ports.
        val out = console { cmd("action \"Create All Missing Signal Ports\" ${ids["ctl"]}") }
        assertEquals(setOf("done", "start"), ports(ids["Ctl"]!!).keys, out)
        // The two missing signals are Start and Done. Tick is not counted.
        assertTrue("(2 missing signal(s)): 2 port(s) created" in out, out)
        // A second run creates nothing. It reports both external signals already exposed, and Tick
        // as the one internal signal.
        val again = console { cmd("action \"Create All Missing Signal Ports\" ${ids["ctl"]}") }
        assertTrue("all 2 external signal(s) are already exposed on ports (1 internal signal(s) left unported)" in again, again)
    }

    @Test
    fun `parts without a block, a state machine or signals get nothing`() {
        val ids = model()
        // The type is a Class without the Block stereotype, so the action is not even offered for
        // the part.
        val plain = cmd("create Class ${ids["pkg"]} Plain")
        val untyped = cmd("create Property ${ids["Sys"]} x")
        cmd("set $untyped type $plain", "set $untyped aggregation composite")
        assertEquals("not available", cmd("action \"Create All Missing Signal Ports\" $untyped"))
        // A block with no state machine is offered the action, but it only prints a message.
        val idle = cmd("create Class ${ids["pkg"]} Idle")
        cmd("apply $idle Block")
        val part = cmd("create Property ${ids["Sys"]} idle")
        cmd("set $part type $idle", "set $part aggregation composite")
        val out = console { cmd("action \"Create All Missing Signal Ports\" $part") }
        assertTrue("No StateMachine found under 'Idle'" in out, out)
        // A state machine with one empty region gets past that check. With no activity found, it
        // reports 0 functions.
        cmd("create Region ${cmd("create StateMachine $idle Quiet")}")
        val quiet = console { cmd("action \"Create All Missing Signal Ports\" $part") }
        assertTrue("No SendSignal / AcceptEvent action found in the 0 function(s) of 'Idle'" in quiet, quiet)
    }

    @Test
    fun `type port from stm signals builds its interface block from the checked signals`() {
        val ids = model()
        // A fresh proxy port io on Ctl, with no type yet.
        val port = cmd("create Port ${ids["Ctl"]} io")
        cmd("apply $port ProxyPort")
        cmd("reply Create")
        val out = console { cmd("action \"Type Port From STM Signals\" $port") }
        val io = element(port) as Port
        // Unlike Create Signal Proxy Ports, both external signals go onto the one interface block
        // of this port.
        assertEquals("IF_io", io.type?.name, out)
        assertEquals(mapOf("Done" to SignalDirection.OUT, "Start" to SignalDirection.IN), flows(io))
        assertEquals(io, (element(ids["sendDone"]!!) as SendSignalAction).onPort)
        // A port typed by a plain block is not re-typed.
        val typed = cmd("create Port ${ids["Ctl"]} typed")
        // Sys is a plain block, not an InterfaceBlock, so the action warns and leaves the type as
        // it is.
        cmd("apply $typed ProxyPort", "set $typed type ${ids["Sys"]}")
        cmd("reply Create")
        val warned = console { cmd("action \"Type Port From STM Signals\" $typed") }
        assertTrue("Port 'typed' is typed by 'Sys' (not an InterfaceBlock). It was not re-typed." in warned, warned)
        // ctl is a part, not a port, so this action is not offered for it.
        assertEquals("not available", cmd("action \"Type Port From STM Signals\" ${ids["ctl"]}"))
    }

    @Test
    fun `typing a port again widens the flow property of a signal that now goes both ways`() {
        val ids = model()
        val port = cmd("create Port ${ids["Ctl"]} io").also { cmd("apply $it ProxyPort") }
        // The first typing gives IF_io with Done OUT and Start IN.
        cmd("reply Create", "action \"Type Port From STM Signals\" $port")
        // An entry activity on Idle that accepts Done makes Done both sent and accepted.
        val listen = cmd("create Activity ${ids["pkg"]} Listen")
        cmd("set ${ids["idle"]} entry $listen")
        cmd("set ${cmd("create Trigger ${cmd("create AcceptEventAction $listen acceptDone")}")} event ${ids["evDone"]}")
        cmd("reply Create")
        val out = console { cmd("action \"Type Port From STM Signals\" $port") }
        // The second typing widens Done's existing flow property in place. Start counts as already
        // present and Done as widened, so nothing new is created.
        assertEquals(SignalDirection.INOUT, flows(element(port) as Port)["Done"], out)
        assertTrue("FlowProperty 'Done' (out) widened to inout on 'IF_io'" in out, out)
        assertTrue("0 FlowProperty(ies) created, 1 already present, 1 widened to inout, 1 On Port link(s)" in out, out)
    }

    /** Sys also holds peer: Peer, whose proxy port in is joined by connector c to ctl's port start. */
    private fun connected(ids: MutableMap<String, String>) {
        // Running the missing-ports action first makes ctl's port start exist. Its id is then
        // stored under 'start'.
        cmd("action \"Create All Missing Signal Ports\" ${ids["ctl"]}")
        ids["start"] = ports(ids["Ctl"]!!).getValue("start").id
        ids["Peer"] = cmd("create Class ${ids["pkg"]} Peer").also { cmd("apply $it Block") }
        ids["in"] = cmd("create Port ${ids["Peer"]} in").also { cmd("apply $it ProxyPort") }
        ids["peer"] = cmd("create Property ${ids["Sys"]} peer")
        cmd("set ${ids["peer"]} type ${ids["Peer"]}", "set ${ids["peer"]} aggregation composite")
        // peer is drawn on the IBD, and its port in is drawn on peer's symbol, so both connector
        // ends have symbols.
        val peerView = cmd("show ${ids["peer"]} ${ids["ibd"]}")
        cmd("show ${ids["in"]} $peerView")
        // Connector c is owned by Sys. Each end pairs a port as role with the part that holds it:
        // start on ctl, in on peer.
        ids["c"] = cmd("create Connector ${ids["Sys"]} c")
        for ((port, part) in listOf(ids["start"] to ids["ctl"], ids["in"] to ids["peer"])) {
            val end = cmd("create ConnectorEnd ${ids["c"]}")
            cmd("set $end role $port", "set $end partWithPort $part")
        }
    }

    @Test
    fun `propagate interface types and conjugates the opposite port, adds the item flow and draws the connector`() {
        val ids = model()
        connected(ids)
        // Run on start, the port that already has IF_start.
        val out = console { cmd("action \"Propagate Interface To Connected Port\" ${ids["start"]}") }
        val opposite = element(ids["in"]!!) as Port
        // The port across the connector takes the same interface block, conjugated.
        assertEquals("IF_start", opposite.type?.name, out)
        assertTrue(opposite.isConjugated)
        // single() also asserts that exactly one InformationFlow exists in the whole project.
        val flow = Application.getInstance().project.allElements().filterIsInstance<InformationFlow>().single()
        // The flow conveys the Start signal, has the opposite port as its source, and is owned by
        // the model package.
        assertEquals(listOf(element(ids["Start"]!!)), flow.conveyed.toList())
        assertEquals(listOf(opposite), flow.informationSource.toList())
        assertEquals(element(ids["pkg"]!!), flow.owner)
        assertTrue("1 port(s): 1 opposite port(s) typed, 0 already typed, 1 (re)conjugated, 1 ItemFlow(s) created" in out, out)
        assertTrue(cmd("symbols ${ids["ibd"]}").lines().any { "PathElement of Connector c" in it })
        // A second run reuses the flow and adds nothing.
        val again = console { cmd("action \"Propagate Interface To Connected Port\" ${ids["start"]}") }
        // Everything is counted as already typed or reused, so nothing is conjugated, created or
        // conveyed again.
        assertTrue("0 opposite port(s) typed, 1 already typed, 0 (re)conjugated, 0 ItemFlow(s) created, 1 reused, 0 conveyed" in again, again)
    }

    @Test
    fun `an opposite port typed by another interface is skipped, an unconnected port is not offered`() {
        val ids = model()
        connected(ids)
        val other = cmd("create Class ${ids["pkg"]} IF_other")
        // in now carries another interface block, so start's cannot be propagated to it.
        cmd("apply $other InterfaceBlock", "set ${ids["in"]} type $other")
        val out = console { cmd("action \"Propagate Interface To Connected Port\" ${ids["start"]}") }
        assertTrue("Opposite port 'in' is typed by 'IF_other' (not 'IF_start'). Connector skipped." in out, out)
        // done has no connector, so the action is not offered for it.
        assertEquals("not available", cmd("action \"Propagate Interface To Connected Port\" ${ports(ids["Ctl"]!!).getValue("done").id}"))
    }

    @Test
    fun `compact names renames the port after its signals and its interface after the port`() {
        val ids = model()
        cmd("action \"Create All Missing Signal Ports\" ${ids["ctl"]}")
        val port = ports(ids["Ctl"]!!).getValue("start")
        // Both names are spoiled by hand to check that the action derives them again.
        cmd("set ${port.id} name Start_Port", "set ${port.type!!.id} name Anything")
        val out = console { cmd("action \"Compact Port And Interface Names\" ${port.id}") }
        // The port goes back to start, from its Start signal, and the interface back to IF_ plus
        // the port name.
        assertEquals("start", port.name)
        assertEquals("IF_start", port.type?.name)
        assertTrue("1 port(s) renamed, 1 interface(s) renamed" in out && "port: Start_Port -> start" in out, out)
        // This port has no signals and its name has a space. The expected result turns 'The
        // Flightplan' into flight_plan.
        val plain = cmd("create Port ${ids["Ctl"]} \"The Flightplan\"")
        cmd("apply $plain ProxyPort")
        cmd("action \"Compact Port And Interface Names\" $plain")
        assertEquals("flight_plan", (element(plain) as Property).name)
    }

    @Test
    fun `compact names run again keeps the suffixes that siblings' names gave`() {
        val ids = model()
        cmd("action \"Create All Missing Signal Ports\" ${ids["ctl"]}")
        val port = ports(ids["Ctl"]!!).getValue("start")
        // The sibling property start takes the port's preferred name, and IF_start2 takes the
        // interface name that follows from it. The port is set to start2 by hand.
        cmd("create Property ${ids["Ctl"]} start", "create Property ${ids["Ctl"]} IF_start2", "set ${port.id} name start2")
        // The first run gives the interface IF_start22, because IF_start2 is taken. The second run
        // must keep start2 and IF_start22 rather than add another suffix.
        cmd("action \"Compact Port And Interface Names\" ${port.id}")
        val out = console { cmd("action \"Compact Port And Interface Names\" ${port.id}") }
        assertEquals("start2" to "IF_start22", port.name to port.type?.name, cmd("tree"))
        assertTrue("[Signal Ports] 1 unchanged" in out, out)
    }
}
