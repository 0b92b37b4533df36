/*
 * Plays scenario JSON files against the Lamp model through the scenario panel, the classic window
 * and the MCP scenario category. Before all tests, the companion points user.home at a temporary
 * directory and writes there a memory file that names a recalled scenario, so the panel reopens
 * that tab. After all tests, it restores user.home and deletes the directory. The tests post
 * clicks with invokeLater and then poll with until, which evaluates a condition on the event
 * thread every 100 ms for up to 60 s. File choosers and message dialogs are found among the
 * showing windows and answered on the event thread. Runs are asynchronous, so awaitDone polls "mcp
 * scenario status" until the answer reports done. All tests share one home directory, so tabs
 * opened in one test stay open in later ones.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.dralelia.mbseShepherd.HostSession
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

/**
 * The scenario panel, its classic window and the MCP category `scenario`, played against the block Lamp:
 * its state machine starts in Dark, goes to Lit on On and back to Dark on Off.
 */
class ScenarioTest : HostSession() {

    companion object {
        /**
         * Created when the class loads, before any test runs.
         */
        private val home: File = Files.createTempDirectory("scenario-home").toFile()
        /**
         * Read at class load, before home() changes the property, so restoreHome can put back the
         * real value.
         */
        private val oldHome: String = System.getProperty("user.home")
        /** A tab open at the previous start, listed in the panel's memory file. */
        private val recalled = File(home, "recalled.scenario.json")

        @JvmStatic
        @BeforeAll
        fun home() {
            // Must be set before the panel first looks under the home directory for its memory
            // file.
            System.setProperty("user.home", home.path)
            recalled.writeText(lamp("Recalled"))
            File(home, ".mbseShepherd").mkdirs()
            // The memory file holds the path of the recalled scenario, which the first test then
            // expects to see as an open tab.
            File(home, ".mbseShepherd/scenario-panel.txt").writeText(recalled.path)
        }

        @JvmStatic
        @AfterAll
        fun restoreHome() {
            System.setProperty("user.home", oldHome)
            home.deleteRecursively()
        }

        /** On then Lit passes; Off then Dark passes; Off again then Lit fails (the lamp stays Dark). */
        fun lamp(title: String, context: String = "Lamp") = """{"title": "$title", "objective": "The lamp lights and goes dark",
            "context": "$context", "settle": 0.1, "timeout": 0.5, "systems": [{"path": "<root>", "label": "Lamp"}],
            "phases": [
              {"name": "Allumage", "goal": "light", "steps": [{"signal": "On", "expect": {"<root>": "Lit"}}], "reached": {"<root>": ["Lit"]}},
              {"name": "Extinction", "goal": "dark", "steps": [{"signal": "Off", "expect": {"<root>": "Dark"}},
                                                               {"signal": "Off", "expect": {"<root>": "Lit"}}]}]}"""
    }

    /** Scenario files stay for the whole class: the panel keeps its tabs from one test to the next. */
    private val dir = home

    /**
     * Returns the canonical file, so that comparisons with tab files (also canonical, as
     * recalled.canonicalFile shows) match.
     */
    private fun write(name: String, text: String) = File(dir, name).apply { writeText(text) }.canonicalFile

    /**
     * Uses qualified names such as P::Lamp::LampSM::r; Villa holds a composite lamp part so the
     * white-box diagram has a part to show.
     */
    private fun model() {
        val r = "P::Lamp::LampSM::r"
        cmd("create Package Model P", "create Class P Lamp", "apply P::Lamp Block", "create Class P Villa", "apply P::Villa Block",
            "create Property P::Villa lamp", "set P::Villa::lamp type P::Lamp", "set P::Villa::lamp aggregation composite",
            "create StateMachine P::Lamp LampSM", "set P::Lamp classifierBehavior P::Lamp::LampSM",
            "create Region P::Lamp::LampSM r", "create Pseudostate $r init", "set $r::init kind initial",
            "create State $r Dark", "create State $r Lit", "create Transition $r t0", "set $r::t0 source $r::init", "set $r::t0 target $r::Dark")
        // Each pass adds a signal, its event, a transition and a trigger; for example, On makes
        // tOn from Dark to Lit, triggered by trOn on evOn.
        for ((signal, from, to) in listOf(Triple("On", "Dark", "Lit"), Triple("Off", "Lit", "Dark"))) {
            cmd("create Signal P $signal", "create SignalEvent P ev$signal", "set P::ev$signal signal P::$signal",
                "create Transition $r t$signal", "set $r::t$signal source $r::$from", "set $r::t$signal target $r::$to",
                "create Trigger $r::t$signal tr$signal", "set $r::t$signal::tr$signal event P::ev$signal")
        }
    }

    /**
     * The deadline is checked only after a false result, so a condition that turns true in the
     * last poll still passes; otherwise the assertion fails with "timed out".
     */
    private fun until(seconds: Int = 60, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!edt(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out")
            Thread.sleep(100)
        }
    }

    /**
     * invokeAndWait blocks the calling thread until the block has run, so this must not be called
     * from the event thread itself.
     */
    private fun <T> edt(block: () -> T): T {
        var result: T? = null
        SwingUtilities.invokeAndWait { result = block() }
        // The unchecked cast lets a null result through when T is a nullable type.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Includes the component itself, followed by all of its descendants, depth-first.
     */
    private fun Component.all(): List<Component> =
        listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

    private fun visible() = Window.getWindows().filter { it.isShowing }

    /**
     * The panel is recognised as the first showing dialog with a JSplitPane directly in its
     * content pane.
     */
    private fun panelDialog() = visible().filterIsInstance<JDialog>().first { d -> d.contentPane.components.any { it is JSplitPane } }

    /** The flat button of this tool tip. */
    private fun Component.flat(tip: String) = all().filterIsInstance<FlatButton>().first { it.toolTipText == tip }

    /**
     * Takes the first button with this exact text and throws if there is none.
     */
    private fun Component.button(text: String) = all().filterIsInstance<AbstractButton>().first { it.text == text }

    /** Presses [click] on the Swing thread, then picks [files] in the file chooser that opens. */
    private fun choose(vararg files: File, click: () -> Unit) {
        // Clicked with invokeLater, because a modal chooser would block the test thread if the
        // click went through invokeAndWait.
        SwingUtilities.invokeLater(click)
        var chooser: JFileChooser? = null
        until { chooser = visible().flatMap { it.all() }.filterIsInstance<JFileChooser>().firstOrNull(); chooser != null }
        edt {
            // Both the multiple and the single selection are set before approving, for callers
            // that read either one.
            chooser!!.selectedFiles = arrayOf(*files)
            chooser!!.selectedFile = files.first()
            chooser!!.approveSelection()
        }
    }

    /** Presses OK in the message that a sequence diagram was made. */
    private fun closeInfo() {
        var info: JDialog? = null
        // The message is modal, which is why callers post the click that opens it with invokeLater
        // and wait for it here.
        until { info = visible().filterIsInstance<JDialog>().firstOrNull { it.title == "Diagramme de séquence" }; info != null }
        edt { info!!.button("OK").doClick() }
    }

    /**
     * The file path is sent as the single element of a JSON array inside single quotes.
     */
    private fun status(file: File) = JSONObject(cmd("mcp scenario status '[\"${file.path}\"]'"))

    private fun awaitDone(file: File): JSONObject {
        var answer = JSONObject()
        until { answer = status(file); answer.getBoolean("done") }
        return answer
    }

    /**
     * Turns each phase into its status paired with the statuses of its steps; the lamp scenario
     * gives [PASS to [PASS], FAIL to [PASS, FAIL]].
     */
    private fun verdicts(answer: JSONObject) = answer.getJSONArray("phases").map { phase ->
        phase as JSONObject
        phase.getString("status") to phase.getJSONArray("steps").map { (it as JSONObject).getString("status") }
    }

    @Test
    fun `the panel opens, recalls its tabs, opens files, plays one and all, pauses, steps and stops`() {
        model()
        val first = write("first.scenario.json", lamp("First"))
        val second = write("second.scenario.json", lamp("Second"))
        val broken = write("broken.scenario.json", "{ not json")
        // Opening the panel is expected to restore the tab named in the memory file that home()
        // wrote.
        assertEquals("done", cmd("action \"Simulation Scenarios\""))
        until { ScenarioPanel.tabs().any { it.file == recalled.canonicalFile } }
        // The tabs other tests left are closed, so that "play all" plays only this test's scenarios.
        edt { ScenarioPanel.tabs().filter { it.file != recalled.canonicalFile }.forEach(ScenarioPanel::close) }
        val panel = edt { panelDialog() }
        // Both files are picked in one chooser, so a single click opens two tabs.
        choose(first, second) { panel.flat("Ouvrir un scénario…").doClick() }
        until { ScenarioPanel.tabs().map { it.file }.containsAll(listOf(first, second)) }

        // A file that is not JSON must raise an error dialog, whose message begins with the file
        // name, instead of opening a tab.
        choose(broken) { panel.flat("Ouvrir un scénario…").doClick() }
        var error: JDialog? = null
        until { error = visible().filterIsInstance<JDialog>().firstOrNull { it.title == "Scénario illisible" }; error != null }
        val message = edt { error!!.contentPane.all().filterIsInstance<JOptionPane>().single().message.toString() }
        assertTrue(message.startsWith("broken.scenario.json : "), message)
        edt { error!!.button("OK").doClick() }

        val view = ScenarioPanel.tabFor(first)!!
        edt { view.flat("Rejouer le scénario depuis le début").doClick() }
        val answer = awaitDone(first)
        // Phase 1 passes; in phase 2 the first Off passes and the second fails, because the lamp
        // stays Dark.
        assertEquals(listOf("PASS" to listOf("PASS"), "FAIL" to listOf("PASS", "FAIL")), verdicts(answer))
        until { view.all().filterIsInstance<Kpi>().first().toolTipText == "Étapes mesurées : 2 / 3 — 1 en échec" }
        edt {
            assertEquals(5, view.all().filterIsInstance<StepList>().single().model.size)
            val sides = view.all().filterIsInstance<JTabbedPane>().single()
            assertEquals(listOf("Détail", "États", "Couverture", "Compte rendu"), (0 until sides.tabCount).map { sides.getTitleAt(it) })
            // showSide("report") must select the fourth side tab, index 3.
            view.showSide("report")
            assertEquals(3, sides.selectedIndex)
        }

        // Play all, then pause the running scenario, step once, resume and stop.
        val slow = write("slow.scenario.json", lamp("Slow").replace("\"settle\": 0.1", "\"settle\": 1.5"))
        // A settle time raised from 0.1 to 1.5 makes each step slow enough to pause, step and stop
        // while it is still running.
        val slowView = edt { ScenarioPanel.open(slow) }
        edt { panel.flat("Jouer tous les scénarios, l'un après l'autre").doClick() }
        until { slowView.run.status == RunStatus.RUNNING && slowView.run.steps[0].status == RunStatus.RUNNING }
        // The replay button of a running scenario acts as pause, as the next assertion checks.
        edt { slowView.flat("Rejouer le scénario depuis le début").doClick() }
        assertTrue(ScenarioPlayer.paused)
        until { slowView.run.steps[0].status.done }
        // Two seconds after the first step finishes, the second must still be pending, which shows
        // that the pause holds.
        Thread.sleep(2000)
        assertEquals(RunStatus.PENDING, slowView.run.steps[1].status)
        edt { slowView.flat("Pas à pas : jouer l'étape suivante puis rester en pause").doClick() }
        until { slowView.run.steps[1].status.done }
        // Pressed again while paused, the same button resumes play.
        edt { slowView.flat("Rejouer le scénario depuis le début").doClick() }
        assertTrue(!ScenarioPlayer.paused)
        edt { slowView.flat("Arrêter le jeu").doClick() }
        until { slowView.run.status.done }
        // A stop counts as a failure with a message rather than as a pass.
        assertEquals(RunStatus.FAIL to "Arrêté par l'utilisateur", slowView.run.status to slowView.run.message)
        // Every other tab was played too, one after the other.
        until { ScenarioPanel.tabs().all { it.run.status.done } }
    }

    @Test
    fun `the panel exports the report, the result, its image and sequence diagrams`() {
        model()
        val lampFile = write("export.scenario.json", lamp("Export"))
        // The run is started through MCP, and the panel is then expected to hold a tab for the
        // file.
        cmd("mcp scenario run '[\"${lampFile.path}\"]'")
        awaitDone(lampFile)
        val view = ScenarioPanel.tabFor(lampFile)!!
        // The export menu is opened anew for each entry, because choosing an item closes it.
        fun export(entry: String): JMenuItem {
            edt { view.flat("Compte rendu, résultat, image, diagramme de séquence").doClick() }
            var item: JMenuItem? = null
            until { item = visible().flatMap { it.all() }.filterIsInstance<JMenuItem>().firstOrNull { it.text == entry }; item != null }
            return item!!
        }
        export("Copier le compte rendu (Markdown)").let { item -> edt { item.doClick() } }
        // The report starts with the scenario title as a heading, "# Export".
        until { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor).toString().startsWith("# Export") }
        val md = File(dir, "out.md")
        export("Enregistrer le compte rendu… (.md)").let { item -> choose(md) { item.doClick() } }
        until { md.isFile }
        // Phase 2, Extinction, shows 1 of its 2 steps passing.
        assertTrue(md.readText().contains("| 2 | Extinction | dark | 1/2 |"), md.readText())
        val json = File(dir, "out.json")
        export("Enregistrer le résultat… (.json)").let { item -> choose(json) { item.doClick() } }
        until { json.isFile }
        assertEquals("FAIL", JSONObject(json.readText()).getString("status"))
        val png = File(dir, "out.png")
        export("Image du panneau… (.png)").let { item -> choose(png) { item.doClick() } }
        until { png.isFile && png.length() > 0 }
        // The saved image must be as wide as the tab view.
        assertEquals(view.width, ImageIO.read(png).width)

        // The root system alone offers the black box only; a part of Villa offers both.
        export("Diagramme de séquence — boîte noire").let { item -> SwingUtilities.invokeLater { item.doClick() } }
        // The diagram entry was posted with invokeLater, because the info message it opens is
        // modal.
        closeInfo()
        assertTrue(cmd("tree").contains("Interaction Scénario - Export (boîte noire)"))
        // The root system alone must not offer the white-box entry.
        assertTrue(visible().flatMap { it.all() }.filterIsInstance<JMenuItem>().none { it.text.endsWith("boîte blanche") })
        // A scenario that plays the lamp part inside Villa, with flat steps and no phases.
        val house = write("house.scenario.json", """{"title": "Villa", "context": "Villa",
            "systems": [{"path": "lamp", "label": "Lamp", "type": "Lamp"}], "steps": [{"signal": "On", "expect": {"lamp": "Lit"}}]}""")
        val houseView = edt { ScenarioPanel.open(house) }
        edt { houseView.flat("Compte rendu, résultat, image, diagramme de séquence").doClick() }
        var white: JMenuItem? = null
        until { white = visible().flatMap { it.all() }.filterIsInstance<JMenuItem>().firstOrNull { it.text.endsWith("boîte blanche") }; white != null }
        // Posted with invokeLater, because the info message that follows is modal.
        SwingUtilities.invokeLater { white!!.doClick() }
        closeInfo()
        assertTrue(cmd("tree").contains("Interaction Scénario - Villa (boîte blanche)"))
    }

    @Test
    fun `Contexte picks the simulated block when the scenario names none in the model`() {
        model()
        val file = write("heater.scenario.json", lamp("Heater", context = "Heater"))
        // The run's own answer is dropped; only the final status is kept, and it fails because
        // Heater is not in the model.
        val failed = JSONObject(cmd("mcp scenario run '[\"${file.path}\"]'")).let { awaitDone(file) }
        assertEquals("bloc 'Heater' introuvable dans le projet (bouton « Contexte… » pour le choisir)", failed.getString("message"))
        val view = ScenarioPanel.tabFor(file)!!
        // The reply is given before the click that opens the block picker, and the picker is
        // expected to take it as its answer.
        cmd("reply \"Utiliser ce bloc\"")
        SwingUtilities.invokeLater { view.flat("Choisir le bloc simulé si le scénario ne le retrouve pas (nom, id)").doClick() }
        // Picking "Lamp" binds it to this tab's definition; the replay then gives the lamp
        // verdicts.
        until { ScenarioContext.chosen(view.definition)?.name == "Lamp" }
        edt { view.flat("Rejouer le scénario depuis le début").doClick() }
        assertEquals(listOf("PASS" to listOf("PASS"), "FAIL" to listOf("PASS", "FAIL")), verdicts(awaitDone(file)))
    }

    @Test
    fun `a play cancelled in the block picker keeps the definition of the shown run`() {
        model()
        val file = write("cancelled.scenario.json", lamp("Before", context = "Heater"))
        val view = edt { ScenarioPanel.open(file) }
        until { view.isShowing }
        // The file changes on disk after the tab has opened, so a reload would bring the title
        // "After".
        file.writeText(lamp("After", context = "Heater"))
        cmd("reply \"Annuler\"")
        var done = false
        // play() runs on the event thread because it may open the picker; done is written there,
        // and until also reads it there.
        SwingUtilities.invokeLater { view.play(); done = true }
        until { done }
        // Cancelling the picker must keep the earlier definition instead of the reloaded one.
        assertEquals("Before", view.definition.title)
    }

    @Test
    fun `the states view shows the states at or before the chosen step`() {
        // No model or player is needed: the run is built straight from the parsed lamp definition.
        val run = ScenarioRun(ScenarioDefinition.parse(JSONObject(lamp("States")).toMap(), null))
        run.initial = mapOf("<root>" to listOf("Dark"))
        run.steps[0].snapshot = mapOf("<root>" to listOf("Lit"))
        run.steps[2].snapshot = mapOf("<root>" to listOf("Dark"))
        // Step index 1 (the first Off) has no snapshot of its own, so the view falls back to index
        // 0, which reads as step 1, On.
        val caption = edt { ScenarioSystemsView(run).apply { show(run.steps[1]) }.all().filterIsInstance<JLabel>().first().text }
        assertEquals("États après l'étape 1 · On", caption)
    }

    @Test
    fun `the classic window opens files, plays them all and copies the report`() {
        model()
        val file = write("classic.scenario.json", lamp("Classic"))
        assertEquals("done", cmd("action \"Simulation Scenarios (classic)\""))
        // The classic window is the showing dialog with a JTabbedPane directly in its content
        // pane.
        val window = edt { visible().filterIsInstance<JDialog>().single { d -> d.contentPane.components.any { it is JTabbedPane } } }
        choose(file) { window.button("Ouvrir un scénario…").doClick() }
        until { ScenarioWindow.tabs().any { it.file == file } }
        val tab = ScenarioWindow.tabFor(file)!!
        edt { window.button("Tout jouer").doClick() }
        until { tab.run.status.done }
        // The classic window lists the three steps flat, without phase verdicts.
        assertEquals(listOf(RunStatus.PASS, RunStatus.PASS, RunStatus.FAIL), tab.run.steps.map { it.status })
        edt { window.button("Copier le compte rendu").doClick() }
        assertTrue(Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor).toString().startsWith("# Classic"))
    }

    @Test
    fun `the MCP category runs a scenario and reads back its verdicts, report, coverage, image and diagram`() {
        model()
        val file = write("mcp.scenario.json", lamp("Mcp"))
        assertEquals("Mcp", JSONObject(cmd("mcp scenario open '[\"${file.path}\"]'")).getString("title"))
        assertTrue(cmd("mcp scenario show").contains(file.path))
        cmd("mcp scenario run '[\"${file.path}\"]'")
        val answer = awaitDone(file)
        assertEquals("FAIL", answer.getString("status"))
        assertEquals(listOf("PASS" to listOf("PASS"), "FAIL" to listOf("PASS", "FAIL")), verdicts(answer))
        assertEquals(2, answer.getInt("stepsPassed"))
        // Phase 1, Allumage, shows 1 of 1 steps passing.
        assertTrue(cmd("mcp scenario report '[\"${file.path}\"]'").contains("| 1 | Allumage | light | 1/1 |"))
        val coverage = JSONObject(cmd("mcp scenario coverage '[\"${file.path}\"]'"))
        // Both states of the machine, Dark and Lit, are expected to be reached.
        assertEquals("{\"total\":2,\"reached\":2}", coverage.getJSONObject("states").toString())
        val png = File(dir, "panel.png")
        // The third argument is expected to pick the coverage view for the image.
        cmd("mcp scenario snapshot '[\"${file.path}\", \"${png.path}\", \"coverage\"]'")
        assertTrue(ImageIO.read(png).width > 0)
        val diagram = JSONObject(cmd("mcp scenario sequenceDiagram '[\"${file.path}\", {\"mode\": \"whitebox\"}]'"))
        // The white-box diagram holds three messages and three state invariants.
        assertEquals(listOf("whitebox", 3, 3), listOf(diagram.getString("mode"), diagram.getInt("messages"), diagram.getInt("stateInvariants")))
        assertEquals("{\"classic\":true}", cmd("mcp scenario classic"))

        // Pause, step, resume and stop reach the player.
        val slow = write("slow-mcp.scenario.json", lamp("Slow").replace("\"settle\": 0.1", "\"settle\": 1.5"))
        cmd("mcp scenario run '[\"${slow.path}\"]'")
        // Waits until the player has a current run, so the pause below reaches a running scenario.
        until { status(slow).getString("status") == "RUNNING" && ScenarioPlayer.current != null }
        assertEquals("{\"paused\":true}", cmd("mcp scenario pause"))
        assertEquals("{\"stepping\":true}", cmd("mcp scenario step"))
        assertEquals("{\"paused\":false}", cmd("mcp scenario resume"))
        assertEquals("{\"stopping\":true}", cmd("mcp scenario stop"))
        // The stop gives the same message as a stop from the panel.
        assertEquals("Arrêté par l'utilisateur", awaitDone(slow).getString("message"))
    }

    @Test
    fun `a snapshot as the first call of a start shows the tab recalled from the last one`() {
        // A separate home directory, so this start reads only its own memory file.
        val fresh = Files.createTempDirectory("scenario-fresh").toFile()
        File(fresh, ".mbseShepherd").mkdirs()
        File(fresh, ".mbseShepherd/scenario-panel.txt").writeText(recalled.path)
        val png = File(fresh, "first.png")
        // The empty first argument names no scenario, so the image must come from the tab recalled
        // at this start.
        val out = runMain(fresh, "mcp scenario snapshot '[\"\", \"${png.path}\"]'\nquit\n", headless = false)
        assertTrue(png.isFile, out)
        fresh.deleteRecursively()
    }

    @Test
    fun `MCP errors name what is missing`() {
        model()
        val broken = write("unreadable.scenario.json", "{ not json")
        assertEquals("error: run requires the scenario file path", cmd("mcp scenario run"))
        assertTrue(cmd("mcp scenario open '[\"${broken.path}\"]'").startsWith("error: "))
        // A relative path that does not exist yields an error ending with the file-open failure
        // text.
        assertTrue(cmd("mcp scenario open '[\"missing.json\"]'").endsWith("missing.json (No such file or directory)"))
        assertEquals("error: Unknown scenario operation: fly", cmd("mcp scenario fly"))
        // A snapshot given only one argument names both arguments it needs.
        assertEquals("error: snapshot requires (scenario path or \"\", output .png path)", cmd("mcp scenario snapshot '[\"\"]'"))
    }
}
