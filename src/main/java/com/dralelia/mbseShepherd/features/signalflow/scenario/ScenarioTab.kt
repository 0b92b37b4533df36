/*
 * A Swing panel that shows one scenario file and its live run. The definition is loaded from the
 * file and paired with a fresh run. build assembles the header, the step timeline and the side
 * tabs around that run. The run's listener goes through schedule, which funnels bursts of updates
 * into single refresh calls on the event thread. refresh redraws the stats, follows the running
 * step and rebuilds the report only when its inputs change. play reloads the file and rebuilds
 * everything before it starts the new run.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import java.util.Locale
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * One scenario file: a header (title, objective, verdict, stats, play/stop and
 * sequence-diagram buttons, phase strip), a step timeline, and a side panel with
 * the report and the systems view.
 */
class ScenarioTab(val file: File) : JPanel(BorderLayout()) {

    /**
     * Replaced only by play, always together with run, so the two stay matched.
     */
    var definition: ScenarioDefinition = ScenarioDefinition.load(file)
        private set
    var run: ScenarioRun = ScenarioRun(definition)
        private set

    /**
     * Assigned by every build call; init runs build, so these are set before any other method can
     * use them.
     */
    private lateinit var timeline: ScenarioTimeline
    private lateinit var sides: JTabbedPane
    private lateinit var systems: ScenarioSystemsView
    private lateinit var strip: PhaseStrip
    private lateinit var verdict: VerdictPill
    private lateinit var stats: JLabel
    /**
     * Created once and kept across rebuilds. The client property makes the HTML text use the font
     * set here.
     */
    private val report = JEditorPane("text/html", "").apply {
        isEditable = false
        putClientProperty("JEditorPane.honorDisplayProperties", true)
        font = UIManager.getFont("Label.font")
    }
    /**
     * Volatile because the run listener and the event thread both read and write this flag.
     */
    @Volatile private var pending = false
    /**
     * Starts empty; a real key always contains '-', so the first refresh always renders the
     * report.
     */
    private var reportKey = ""
    /**
     * True until the user presses on the timeline or picks a phase in the strip; play sets it back
     * to true.
     */
    private var followRunning = true
    private var systemStates: Map<String, List<String>> = emptyMap()

    init { build() }

    /**
     * Reloads the file and plays it on a fresh run, rebuilding the UI. While a run is
     * in progress, that run is returned unchanged.
     */
    fun play(): ScenarioRun {
        // A second press while running is a no-op and returns the current run.
        if (run.status == RunStatus.RUNNING) return run
        // The load, the new run and build must all happen before the player starts. That way the
        // listener and views are wired to the new run before its first update.
        definition = ScenarioDefinition.load(file)
        run = ScenarioRun(definition)
        build()
        ScenarioWindow.retitle(this)
        followRunning = true
        ScenarioPlayer.play(run)
        return run
    }

    /**
     * The scenario's sequence diagram for the current run. `whiteBox` draws one
     * lifeline per part; `null` picks black box when a system is the root, white box
     * otherwise.
     */
    fun sequenceDiagram(whiteBox: Boolean?): Map<String, Any> {
        // Example: if any system path is "<root>", a null whiteBox becomes false and the diagram
        // is black box.
        val blackBox = definition.systems.any { it.path == "<root>" }
        return ScenarioSequenceDiagram(run, whiteBox ?: !blackBox).generate()
    }

    /** Selects the side tab: "systems" for the systems view, anything else for the report. */
    internal fun showSide(side: String?) {
        // Index 0 is the report and 1 the systems view, matching the addTab order in build.
        sides.selectedIndex = if (side == "systems") 1 else 0
    }

    /** Copies the report as markdown to the clipboard. */
    internal fun copyMarkdown() {
        val sel = Toolkit.getDefaultToolkit().systemClipboard
        sel.setContents(StringSelection(markdown()), null)
    }

    /** The current report as markdown. */
    internal fun markdown(): String = reportOf().markdown()

    /**
     * State names come from systemStates; a path missing there yields an empty list.
     */
    private fun reportOf(): ScenarioReport =
        ScenarioReport(run) { systemStates[it] ?: emptyList() }

    // ─── Build ───────────────────────────────────────────────────────────

    private fun build() {
        // build runs again on every play, so the old header and split are removed first.
        removeAll()
        background = ScenarioTheme.background

        // The listener is installed on the current run; the previous run keeps whatever it had.
        run.listener = { schedule() }
        timeline = ScenarioTimeline(run)
        systems = ScenarioSystemsView(run)
        // State names per system path, for the report; an unresolvable context leaves them empty.
        val context = runCatching { ScenarioPlayer.resolveContext(definition) }.getOrNull()
        systemStates = definition.systems.associate { s ->
            val sm = context?.let { ScenarioSystemsView.typeAt(it, s.path)?.let(ScenarioSystemsView::stateMachine) }
            s.path to (sm?.let { allStates(it.region) } ?: emptyList())
        }
        // timeline.indexOf may return a negative index, which select ignores.
        strip = PhaseStrip(run) { select(timeline.indexOf(it)) }
        verdict = VerdictPill { run.status }
        stats = JLabel().apply { foreground = ScenarioTheme.muted }

        // Events fired while the selection is still adjusting are skipped. A phase row shows its
        // last step with a non-empty snapshot, or nothing if there is none.
        timeline.addListSelectionListener { e ->
            if (e.valueIsAdjusting) return@addListSelectionListener
            when (timeline.selectedValue) {
                is TimelineRow.Step, is TimelineRow.Phase -> systems.show(selectedStep())
                else -> {}
            }
        }
        // Any press on the timeline stops auto-following, so the user's choice is not overwritten
        // by the running step.
        timeline.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) { followRunning = false }
        })

        add(header(), BorderLayout.NORTH)

        sides = JTabbedPane().apply {
            // showSide relies on this tab order.
            addTab("Compte rendu", JScrollPane(report).apply { border = BorderFactory.createEmptyBorder() })
            addTab("Systèmes", systems)
        }
        val timelineScroll = JScrollPane(timeline).apply {
            border = BorderFactory.createMatteBorder(1, 0, 0, 1, ScenarioTheme.line)
            verticalScrollBar.unitIncrement = 16
        }
        val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, timelineScroll, sides).apply {
            // resizeWeight sends 58% of any extra width to the timeline.
            resizeWeight = 0.58; dividerSize = 6; border = BorderFactory.createEmptyBorder()
        }
        add(split, BorderLayout.CENTER)
        // Apply the split once the tab is laid out.
        SwingUtilities.invokeLater { split.setDividerLocation(0.58) }

        // Components were replaced, so layout is redone; refresh then fills stats, selection and
        // report for the new run.
        revalidate()
        refresh()
    }

    private fun header(): JComponent {
        val title = JLabel(definition.title).apply {
            font = font.deriveFont(Font.BOLD, font.size2D + 7f)
            foreground = ScenarioTheme.foreground
        }
        // A blank objective shows a hint instead of an empty area.
        val purpose = JTextArea(
            definition.objective.ifBlank { "Pas d'objectif décrit : ajoutez \"objective\" au scénario." }
        ).apply {
            lineWrap = true; wrapStyleWord = true; isEditable = false; isOpaque = false
            foreground = ScenarioTheme.muted
            font = UIManager.getFont("Label.font").let { it.deriveFont(it.size2D + 1f) }
            border = BorderFactory.createEmptyBorder(4, 0, 0, 0)
        }
        val leftBlock = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(title, BorderLayout.NORTH)
            add(purpose, BorderLayout.CENTER)
        }

        val playBtn = JButton("▶  Jouer").apply {
            font = font.deriveFont(Font.BOLD)
            addActionListener { play() }
        }
        val stopBtn = JButton("Arrêter").apply {
            addActionListener { ScenarioPlayer.stop() }
        }
        val sequenceBtn = JButton("Diagramme de séquence ▾").apply {
            toolTipText = "Génère le diagramme de séquence du scénario, coloré avec le dernier jeu"
            addActionListener {
                val menu = JPopupMenu()
                val bbOnly = definition.systems.any { it.path == "<root>" }  // single part → black box only
                listOf(
                    "Boîte blanche (une lifeline par part)" to true,
                    "Boîte noire (le système en une lifeline)" to false,
                ).filter { !(bbOnly && it.second) }.forEach { (label, wb) ->
                    menu.add(JMenuItem(label).also { item ->
                        item.addActionListener {
                            // Errors are shown in a dialog, using the wrapped cause's message when
                            // there is one.
                            runCatching { sequenceDiagram(wb) }
                                .onFailure { e ->
                                    val cause = e.cause ?: e
                                    JOptionPane.showMessageDialog(this@ScenarioTab, cause.message,
                                        "Diagramme de séquence", JOptionPane.ERROR_MESSAGE)
                                }
                        }
                    })
                }
                // Inside apply, `this` is the button, so the menu opens just below it.
                menu.show(this, 0, this.height)
            }
        }
        // The right column stacks verdict, stats and buttons, each row right-aligned.
        val rightBlock = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply { isOpaque = false; add(verdict) })
            add(Box.createVerticalStrut(6))
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply { isOpaque = false; add(stats) })
            add(Box.createVerticalStrut(8))
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
                isOpaque = false; add(sequenceBtn); add(stopBtn); add(playBtn)
            })
        }

        val top = JPanel(BorderLayout(24, 0)).apply {
            isOpaque = false
            add(leftBlock, BorderLayout.CENTER)
            add(rightBlock, BorderLayout.EAST)
        }
        return JPanel(BorderLayout(0, 12)).apply {
            background = ScenarioTheme.background
            border = BorderFactory.createEmptyBorder(14, 18, 12, 18)
            add(top, BorderLayout.CENTER)
            add(strip, BorderLayout.SOUTH)
        }
    }

    // ─── Live updates ────────────────────────────────────────────────────

    private fun schedule() {
        // At most one refresh is queued at a time; further updates before it runs are dropped.
        if (pending) return; pending = true
        // The flag is cleared before refresh, so an update arriving during refresh queues another
        // pass.
        SwingUtilities.invokeLater { pending = false; refresh() }
    }

    /**
     * A step row gives the systems view its step, a phase row its last step with a non-empty
     * snapshot; any other row gives null.
     */
    private fun selectedStep(): StepRun? = when (val row = timeline.selectedValue) {
        is TimelineRow.Step -> row.step
        is TimelineRow.Phase -> row.phase.steps.lastOrNull { it.snapshot.isNotEmpty() }
        else -> null
    }

    private fun refresh() {
        // This count goes into the report key, so each finished step re-renders the report.
        val finished = run.steps.count { it.status.done }
        val passed = run.measuredSteps.count { it.status == RunStatus.PASS }
        // Steps outside measuredSteps count as setup. Example: 10 steps with 8 measured gives "(+
        // 2 …)".
        val total = run.measuredSteps.size; val setup = run.steps.size - total
        stats.text = buildString {
            append("$passed/$total étapes réussies · ${run.measuredPhases.size} phases")
            if (setup > 0) append(" (+ $setup étapes préalables non mesurées)")
            // While running, the time is the elapsed wall-clock time. Example: 12 400 ms prints "
            // · 12 s" with French formatting, and 0 ms prints nothing.
            val ms = if (run.status == RunStatus.RUNNING) System.currentTimeMillis() - run.startedAt
                     else run.durationMs
            if (ms > 0) append(" · %.0f s".format(Locale.FRANCE, ms / 1000.0))
        }
        verdict.repaint(); strip.repaint(); timeline.refresh()

        // Follow the running step; align the systems panel with the current selection.
        val running = run.steps.firstOrNull { it.status == RunStatus.RUNNING }
        // Only the first running step is followed, and only while followRunning holds.
        if (running != null && followRunning) {
            val idx = timeline.indexOf(running)
            timeline.selectedIndex = idx
            timeline.ensureIndexIsVisible(idx)
        }
        systems.show(selectedStep())

        // The report is rebuilt only when status, finished count or message changes; caret 0
        // scrolls it back to the top.
        val key = "${run.status}-${finished}-${run.message}"
        if (key != reportKey) {
            reportKey = key
            report.text = reportOf().html()
            report.caretPosition = 0
        }
        ScenarioWindow.retitle(this)
    }

    /**
     * Negative indexes, such as a phase not found in the timeline, are ignored.
     */
    private fun select(rowIndex: Int) {
        if (rowIndex < 0) return
        followRunning = false
        timeline.selectedIndex = rowIndex
        timeline.ensureIndexIsVisible(rowIndex)
    }

    /**
     * Depth first through nested regions: each state's name comes before those of its sub-states,
     * and a null name becomes "".
     */
    private fun allStates(regions: Collection<Region>): List<String> = regions.flatMap { r ->
        r.subvertex.filterIsInstance<State>().flatMap { s ->
            listOf(s.name ?: "") + allStates(s.region)
        }
    }

}
