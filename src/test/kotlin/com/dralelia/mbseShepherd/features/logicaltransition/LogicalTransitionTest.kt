/*
 * Tests the logical transition features. These are the Logical Transition action, which clones a
 * state and its functions into a chosen block, Delegate to external systems and Set send On Port.
 * They also include the mcp logical operations that allocate states, delegate, annotate, split a
 * reaction and build a whole architecture from a spec. model() builds a functional block Func with
 * a small state machine, a block Logic to receive clones, and a context Sys that shows a part of
 * Func on its IBD. Dialogs are answered with reply before the action runs. Results are read from
 * the tree through under(), from diagram symbols and from the project API.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.dralelia.mbseShepherd.HostSession
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.hyperlinks.HyperlinkUtils
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LogicalTransitionTest : HostSession() {

    /**
     * Gives the {elementId} reference as JSON text, ready to be spliced into argument arrays.
     */
    private fun id(id: String) = JSONObject(mapOf("elementId" to id)).toString()

    /**
     * The arguments are joined with commas into one JSON array, so each one must already be valid
     * JSON: a quoted string, an object or an array.
     */
    private fun mcp(category: String, op: String, vararg args: String) = cmd("mcp $category $op '[${args.joinToString(",")}]'")

    /** The JSON object of an answer, failing with the answer's text when it is an error. */
    private fun json(answer: String) = JSONObject(answer.also { assertTrue(it.startsWith("{"), it) })

    private fun element(id: String) = Application.getInstance().project.getElementByID(id) as Element

    /** The lines of the tree below the first line containing [header], deeper than it. */
    private fun under(header: String): String {
        // The header must appear in the tree: otherwise indexOfFirst gives -1 and the indexing
        // fails.
        val lines = cmd("tree").lines()
        val start = lines.indexOfFirst { header in it }
        // Depth is the number of leading spaces on the header line.
        val indent = lines[start].takeWhile { it == ' ' }.length
        // Everything after the header that is indented deeper belongs to it, and the first line at
        // the same or lesser depth ends the block. For a header at 2 spaces, lines at 4 are kept
        // until the next line at 2.
        return lines.drop(start + 1).takeWhile { it.takeWhile { c -> c == ' ' }.length > indent }.joinToString("\n")
    }

    /**
     * Func's state machine: initial -> Off -Go-> On; the entry Start of On calls Compute, which stands
     * in the package. Logic is the target block; Sys holds a part of Func shown on its IBD.
     */
    private fun model(): MutableMap<String, String> {
        val pkg = cmd("create Package Model P")
        val ids = mutableMapOf("pkg" to pkg)
        // Each block gets Block; allocateStates later refuses a target without it.
        for (name in listOf("Func", "Logic", "Sys")) ids[name] = cmd("create Class $pkg $name").also { cmd("apply $it Block") }
        ids["Go"] = cmd("create Signal $pkg Go")
        // The signal event is what lets Go serve as the transition's trigger.
        val event = cmd("create SignalEvent $pkg")
        cmd("set $event signal ${ids["Go"]}")
        val sm = cmd("create StateMachine ${ids["Func"]} FSM")
        // FSM becomes Func's classifier behavior as well as an owned behavior.
        cmd("set ${ids["Func"]} classifierBehavior $sm")
        val region = cmd("create Region $sm")
        val initial = cmd("create Pseudostate $region")
        cmd("set $initial kind initial")
        for (state in listOf("Off", "On")) ids[state] = cmd("create State $region $state")
        ids["Compute"] = cmd("create Activity $pkg Compute")
        cmd("create OpaqueAction ${ids["Compute"]} work")
        ids["Start"] = cmd("create Activity $pkg Start")
        cmd("set ${cmd("create CallBehaviorAction ${ids["Start"]} call")} behavior ${ids["Compute"]}")
        cmd("set ${ids["On"]} entry ${ids["Start"]}")
        // ids["t"] is overwritten on each pass, so it ends as the Off -> On transition, which is
        // the one given the Go trigger.
        for ((from, to) in listOf(initial to ids["Off"], ids["Off"] to ids["On"])) {
            ids["t"] = cmd("create Transition $region")
            cmd("set ${ids["t"]} source $from", "set ${ids["t"]} target $to")
        }
        // The trigger is added after the loop, so only Off -> On is triggered by Go.
        cmd("set ${cmd("create Trigger ${ids["t"]}")} event $event")
        val part = cmd("create Property ${ids["Sys"]} f")
        cmd("set $part type ${ids["Func"]}")
        // Part f of Func is shown on the IBD of Sys, which is where the delegated port is later
        // expected to appear.
        ids["ibd"] = cmd("diagram ${ids["Sys"]} \"SysML Internal Block Diagram\" ibd")
        cmd("show $part ${ids["ibd"]}")
        return ids
    }

    @Test
    fun `Logical Transition clones the state into the chosen block with its functions, traces and diagram`() {
        val ids = model()
        // The block choice is answered before the action asks for it.
        cmd("reply P::Logic")
        val out = console { assertEquals("done", cmd("action \"Logical Transition\" ${ids["On"]}")) }
        assertTrue("[Logical Transition] State 'On' cloned under 'Logic'" in out, out)
        val logic = under("Class Logic")
        // The clone brings along On's incoming transition, so its source Off appears as a state
        // with the expected placeholder name, together with the trigger.
        for (shown in listOf("State Machine Logic", "State On", "State off-TO RENAME", "Trigger", "Diagram Logic")) {
            assertTrue(shown in logic, "$shown missing in\n$logic")
        }
        val functions = under("Package Logical Functions")
        // Compute, called from On's entry, is filed in a Logical Functions package together with a
        // «Refine» relation.
        assertTrue("Activity Compute" in functions && "«Refine»" in functions, functions)
        assertTrue("«Allocate»" in under("Package Allocations"))
        val machine = (element(ids["Logic"]!!) as Class).ownedBehavior.single()
        // Logic is the only element with a hyperlink to the new state machine.
        assertEquals(listOf(element(ids["Logic"]!!)), HyperlinkUtils.getAllHyperlinksToElement(machine).keys.toList())
        // The diagram is found among the machine's owned elements by its human type.
        val diagram = machine.ownedElement.single { it.humanType == "Diagram" }.id
        assertTrue("ShapeElement of State On" in cmd("symbols $diagram"), cmd("symbols $diagram"))

        // A second run finds the clone and changes nothing.
        val before = cmd("tree")
        cmd("reply P::Logic")
        // The repeat run is recognized by the refining state, and the tree stays the same.
        assertTrue("already holds a state refining 'On'" in console { cmd("action \"Logical Transition\" ${ids["On"]}") })
        assertEquals(before, cmd("tree"))
    }

    @Test
    fun `a self-transition is cloned and drawn as a path, and a transition alone is shown`() {
        val ids = model()
        // The region that owns On, where the self-transition is added.
        val region = element(ids["On"]!!).owner!!
        val self = cmd("create Transition ${region.id}")
        cmd("set $self source ${ids["On"]}", "set $self target ${ids["On"]}", "set $self name again")
        cmd("reply P::Logic")
        assertEquals("done", cmd("action \"Logical Transition\" ${ids["On"]}"))
        val machine = (element(ids["Logic"]!!) as Class).ownedBehavior.single()
        val diagram = machine.ownedElement.single { it.humanType == "Diagram" }.id
        assertTrue("PathElement of Transition again" in cmd("symbols $diagram"), cmd("symbols $diagram"))

        // A state machine diagram is made for FSM. The states are shown first and the transition
        // alone afterwards, and that transition is then drawn as a path.
        val stm = cmd("diagram ${region.owner!!.id} \"SysML State Machine Diagram\" fsm")
        mcp("assembly", "showOnStm", id(stm), "[${id(ids["Off"]!!)},${id(ids["On"]!!)}]")
        mcp("assembly", "showOnStm", id(stm), "[${id(ids["t"]!!)}]")
        assertTrue("PathElement of Transition" in cmd("symbols $stm"), cmd("symbols $stm"))
    }

    @Test
    fun `cancelling the target choice or selecting no state changes nothing`() {
        val ids = model()
        val before = cmd("tree")
        // Cancel answers the block choice, so nothing is cloned.
        cmd("reply Cancel")
        assertTrue("Target selection canceled" in console { cmd("action \"Logical Transition\" ${ids["On"]}") })
        // Func is a block, not a state, so the action is not offered.
        assertEquals("not available", cmd("action \"Logical Transition\" ${ids["Func"]}"))
        assertEquals(before, cmd("tree"))
    }

    @Test
    fun `Delegate to external systems sends the _ext signal on a new port from the effect and shows the port`() {
        val ids = model()
        // Delegation applies to a transition, not a state.
        assertEquals("not available", cmd("action \"Delegate to external systems\" ${ids["On"]}"))
        val out = console { assertEquals("done", cmd("action \"Delegate to external systems\" ${ids["t"]}")) }
        assertTrue("[Delegate to external] Go_ext -> port" in out, out)
        val tree = cmd("tree")
        // Go_ext is created with a Generalization under it.
        assertTrue("Signal Go_ext" in tree && "Generalization" in under("Signal Go_ext"), tree)
        assertTrue("«ProxyPort»" in under("Class Func"))
        assertTrue("Send Signal Action" in under("Class Func"))
        // The new port is drawn on the IBD of Sys, where part f of Func is shown.
        assertTrue("PortView" in cmd("symbols ${ids["ibd"]}"), cmd("symbols ${ids["ibd"]}"))
    }

    @Test
    fun `Set send On Port takes the only sending port of the state machine's block, and asks when several fit`() {
        val ids = model()
        val activity = ids["Start"]!!
        val send = cmd("create SendSignalAction $activity tell")
        cmd("set $send signal ${ids["Go"]}")
        // OK answers the message saying Func has no fitting port.
        cmd("reply OK")
        assertTrue("'Func' has no port able to send 'Go'" in console { cmd("action \"Set send On Port\" $send") })
        // The last array names Go, which makes out1 a port able to send Go; the empty array before
        // it adds nothing.
        val first = JSONObject(mcp("assembly", "addPort", "\"Func\"", "\"out1\"", id(ids["pkg"]!!), "[]", "[${id(ids["Go"]!!)}]")).getString("id")
        val out = console { assertEquals("done", cmd("action \"Set send On Port\" $send")) }
        assertTrue("[Send On Port] 'tell' -> port" in out, out)
        // onPort is read through the API to confirm that the action set it to out1.
        assertEquals(element(first), (element(send) as SendSignalAction).onPort)

        val other = cmd("create SendSignalAction $activity again")
        cmd("set $other signal ${ids["Go"]}")
        // With out2 also able to send Go, several ports fit. After the reply OK, the assertion
        // shows out1 was kept.
        mcp("assembly", "addPort", "\"Func\"", "\"out2\"", id(ids["pkg"]!!), "[]", "[${id(ids["Go"]!!)}]")
        cmd("reply OK")
        cmd("action \"Set send On Port\" $other")
        assertEquals(element(first), (element(other) as SendSignalAction).onPort)
    }

    @Test
    fun `MCP logical allocates states, delegates, annotates and splits a reaction`() {
        val ids = model()
        assertTrue("contexts:[{name" in mcp("logical", "describeSpec"))
        // Takes a list of states and the target block, and answers with each cloned state.
        val allocated = json(mcp("logical", "allocateStates", "[${id(ids["On"]!!)}]", id(ids["Logic"]!!)))
        assertEquals("On", allocated.getJSONArray("allocated").getJSONObject(0).getJSONObject("clonedState").getString("name"))
        // A second allocation of On to Logic, here given as a single id instead of a list, is
        // refused as already existing.
        assertTrue("already exists" in mcp("logical", "allocateStates", id(ids["On"]!!), id(ids["Logic"]!!)))
        val plain = cmd("create Class ${ids["pkg"]} Plain")
        assertEquals("error: 'Plain' is not a Block / Logical Component accepted by Logical Transition",
            mcp("logical", "allocateStates", id(ids["On"]!!), id(plain)))
        // The error includes the element's text form.
        assertEquals("error: Not a State: ${element(ids["Func"]!!)}", mcp("logical", "allocateStates", "[${id(ids["Func"]!!)}]", id(ids["Logic"]!!)))

        val delegated = mcp("logical", "delegateToExternal", "[${id(ids["t"]!!)}]")
        // Delegation answers with a JSON array holding an entry for the new signal Go_ext.
        assertTrue(delegated.startsWith("[{") && "\"name\":\"Go_ext\"" in delegated, delegated)

        // The note is tagged #1, attached to Sys, shown on the ibd and filled with the given
        // colour.
        val note = json(mcp("logical", "annotate", """{"owner":${id(ids["pkg"]!!)},"body":"see #1","annotated":[${id(ids["Sys"]!!)}],"diagrams":[${id(ids["ibd"]!!)}],"fill":"#FFCC00","tag":"#1"}"""))
        // The diagrams come back by name.
        assertEquals(listOf("ibd"), note.getJSONArray("diagrams").toList())
        mcp("logical", "annotate", """{"owner":${id(ids["pkg"]!!)},"body":"see #1 again","tag":"#1"}""")
        // Exactly one Comment remains under P, so the second annotate with tag #1 updated the
        // first note rather than adding another.
        assertEquals(1, under("Package P").lines().count { it.trim().endsWith(" Comment") })
        // A package id given as a diagram is refused.
        assertEquals("error: not a diagram: ${ids["pkg"]}", mcp("logical", "annotate", """{"owner":"${ids["pkg"]}","body":"x","diagrams":["${ids["pkg"]}"]}"""))

        // React: initial -> wait -> accept Go -> send A -> wait, split into one loop per new signal.
        val signals = listOf("A", "B").map { cmd("create Signal ${ids["pkg"]} $it") }
        // A local helper that also fails on error answers through json.
        fun behavior(op: String, options: String) = json(mcp("behavior", op, options))
        val react = behavior("addActivity", """{"owner":${id(ids["Func"]!!)},"name":"React"}""").getJSONObject("activity").getString("id")
        val initial = behavior("addNode", """{"activity":"$react","kind":"initial"}""").getString("id")
        val wait = behavior("addNode", """{"activity":"$react","kind":"merge","name":"wait"}""").getString("id")
        behavior("addFlow", """{"from":"$initial","to":"$wait"}""")
        // Node 0 is accept Go and node 1 is send A. The flow from the send back to wait closes the
        // loop.
        val steps = behavior("addSequence", """{"activity":"$react","after":"$wait","steps":[{"accept":"Go"},{"send":"A"}],"final":false}""").getJSONArray("nodes")
        behavior("addFlow", """{"from":"${steps.getJSONObject(1).getString("id")}","to":"$wait"}""")
        cmd("diagram $react \"SysML Activity Diagram\" react")
        // Splits the reaction on Go into one loop per new signal A and B. Each created entry
        // starts with its signal's name.
        val split = json(mcp("logical", "splitReaction", id(react), id(ids["Go"]!!), "[${signals.joinToString(",") { id(it) }}]"))
        assertEquals(listOf("A", "B"), split.getJSONArray("created").toList().map { it.toString().substringBefore(' ') })
        val reaction = under("Activity React")
        assertTrue("Merge Node wait A" in reaction && "Accept Event Action accept B" in reaction, reaction)
        // No merge node is left named plain wait; each loop's merge carries its signal's name.
        assertTrue(reaction.lines().none { it.endsWith("Merge Node wait") }, reaction)
        // After the split no accept of Go is left, so a second split is refused.
        assertEquals("error: 'React' has no accept of 'Go'", mcp("logical", "splitReaction", id(react), id(ids["Go"]!!), "[${id(signals[0])}]"))
    }

    @Test
    fun `MCP logical builds a whole architecture from a spec`() {
        val pkg = cmd("create Package Model P")
        // All whitespace is stripped before sending, which works here only because no name in the
        // spec contains a space.
        val spec = """{"owner":${id(pkg)},"name":"LA","functions":[{"name":"Work","steps":[{"opaque":"doit"}]}],
            "blocks":[{"name":"Ctl","ports":[{"name":"p","in":["Go"],"out":["Ack"]}],
              "stm":{"initial":"Idle","states":[{"name":"Idle"},{"name":"Run","do":"Work"}],"transitions":[{"from":"Idle","to":"Run","on":"Go"}]}},
              {"name":"Env","ports":[{"name":"q","in":["Ack"],"out":["Go"]}]}],
            "contexts":[{"name":"Sys","parts":[{"name":"c","type":"Ctl"},{"name":"e","type":"Env"}],"connectors":[["c.p","e.q"]]}]}"""
            .replace(Regex("\\s+"), "")
        val summary = json(mcp("logical", "buildArchitecture", spec))
        // Go and Ack appear only in ports and transitions, and are expected to be created in the
        // order they first appear in the spec.
        assertEquals(listOf("Go", "Ack"), summary.getJSONObject("signals").getJSONArray("created").toList())
        // The context Sys is reported in blocks, after the declared Ctl and Env.
        assertEquals(listOf("Ctl", "Env", "Sys"), summary.getJSONArray("blocks").map { (it as JSONObject).getString("name") })
        assertTrue("Sys" in summary.getJSONArray("diagrams").toList() && summary.getJSONArray("warnings").isEmpty, summary.toString())
        val la = under("Package LA")
        for (shown in listOf("Package Signals", "«InterfaceBlock»", "«ProxyPort»", "State Machine Ctl", "State Run",
            "Activity Work", "Connector", "Diagram Sys")) assertTrue(shown in la, "$shown missing in\n$la")
        // Building again under the same owner is refused unless replace:true is passed.
        assertEquals("error: Package 'LA' already exists under 'P' (pass replace:true)", mcp("logical", "buildArchitecture", spec))
        // A bare number in place of the spec object is refused.
        assertTrue(mcp("logical", "buildArchitecture", "1").startsWith("error: buildArchitecture requires the spec object"))
    }
}
