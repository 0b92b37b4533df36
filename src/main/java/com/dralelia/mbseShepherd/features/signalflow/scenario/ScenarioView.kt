/*
 * Shows one scenario file as a Swing panel and drives its play-through. The definition is loaded
 * from the file and wrapped in a run; `build()` wires the run's listener and lays out the header,
 * the step list and the four side tabs. Each run event goes through `schedule()`, which coalesces
 * events into one `refresh()` on the event-dispatch thread. `refresh()` then updates the buttons
 * and gauges and re-renders the HTML panes only when their cache keys change. Playing, choosing a
 * context and exporting all read `definition` and `run`, which `play()` and `chooseContext()`
 * replace together before rebuilding.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.utils.ElementAction
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridLayout
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.event.HyperlinkEvent
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * The panel for one scenario: a header (objective, phases, KPIs), the step list on the
 * left and a tabbed side on the right — step detail, states, coverage, report.
 *
 * All dynamic content is HTML rendered in [JEditorPane]s. One run is one [ScenarioRun]
 * that this panel listens to; a re-run replaces the run and rebuilds.
 */
class ScenarioView(val file: File) : JPanel(BorderLayout()) {

  /**
   * Read from the file at construction; `play()` and `chooseContext()` reload it so edits to the
   * file are picked up.
   */
  var definition = ScenarioDefinition.load(file)
    private set
  /**
   * Replaced only together with a rebuild, because `build()` is what attaches the listener and
   * binds the list, chips and states view to the new run.
   */
  var run = ScenarioRun(definition)
    private set

  private val steps = StepList()
  /**
   * A click on a phase chip scrolls the step list to that phase.
   */
  private val chips = PhaseChips { steps.reveal(it) }
  /**
   * The pill gets the run through a lambda, so it keeps reading the current run after `run` is
   * replaced.
   */
  private val verdict = StatusPill { run }
  private val objective = JLabel()
  private val kpiSteps = Kpi("Étapes mesurées")
  private val kpiStates = Kpi("États couverts")
  private val kpiTransitions = Kpi("Transitions parcourues")
  private val kpiTime = Kpi("Durée")
  private val playButton = FlatButton(Glyph.PLAY, "Jouer", "Rejouer le scénario depuis le début", primary = true) { primaryAction() }
  /**
   * Shown only while the run is paused; `refresh()` toggles its visibility.
   */
  private val stepButton = FlatButton(Glyph.STEP, null, "Pas à pas : jouer l'étape suivante puis rester en pause") { ScenarioPlayer.step() }
  private val stopButton = FlatButton(Glyph.STOP, null, "Arrêter le jeu") { ScenarioPlayer.stop() }
  private val exportButton = FlatButton(Glyph.EXPORT, "Exporter", "Compte rendu, résultat, image, diagramme de séquence") { exportMenu(it) }
  private val contextButton = FlatButton(
    null, "Contexte…", "Choisir le bloc simulé si le scénario ne le retrouve pas (nom, id)",
  ) { chooseContext() }

  private val detail = html()
  /**
   * Assigned in `build()`, which `init` calls before any refresh can read it; recreated for each
   * new run.
   */
  private lateinit var systems: ScenarioSystemsView
  private val coveragePane = html()
  private val report = html()
  private val sides = JTabbedPane()

  /**
   * Set in `schedule()` by whichever thread fires the run listener and cleared on the
   * event-dispatch thread; volatile so both threads see the same flag.
   */
  @Volatile
  private var pending = false
  /**
   * Cleared by a mouse press on the list and set again by `play()`; while set, `refresh()` scrolls
   * to the running step.
   */
  private var followRunning = true
  /**
   * The last computed coverage, or null when its computation threw; the coverage links and the
   * report's state lookup both read it.
   */
  private var coverage: ScenarioCoverage? = null
  /**
   * Cache keys for the coverage, report and detail panes. `build()` resets them to empty, and a
   * computed key always contains a dash, so the next refresh re-renders all three.
   */
  private var coverageKey = ""
  private var reportKey = ""
  private var detailKey = ""

  /** The tab title: the scenario title. */
  internal val shortTitle: String get() = definition.title

  init {
    background = ScenarioTheme.background
    // Skips the intermediate events of a drag; `force` re-renders even when the key is unchanged,
    // so every new selection redraws the detail.
    steps.addListSelectionListener { if (!it.valueIsAdjusting) refreshDetail(force = true) }
    // A click stops following the running step; a click on the setup group row folds or unfolds it.
    steps.addMouseListener(object : MouseAdapter() {
      override fun mousePressed(e: MouseEvent) {
        followRunning = false
        // `locationToIndex` returns the nearest row even for a click below the last row, so the
        // cell-bounds test keeps such clicks from toggling the setup group.
        val row = steps.locationToIndex(e.point)
        if (row >= 0 && steps.model.getElementAt(row) is StepList.Row.SetupGroup
          && steps.getCellBounds(row, row).contains(e.point)
        ) steps.toggleSetup()
      }
    })
    coveragePane.addHyperlinkListener { event ->
      if (event.eventType != HyperlinkEvent.EventType.ACTIVATED) return@addHyperlinkListener
      // Links have the form "action:index". For example "copy:3" gives action "copy" and index 3;
      // a missing or non-numeric index gives null.
      val (action, i) = event.description.split(':').let { it[0] to it.getOrNull(1)?.toIntOrNull() }
      // Ignores the link when the index is null or out of range, or when no coverage was computed.
      val branch = i?.let { coverage?.branches?.getOrNull(it) } ?: return@addHyperlinkListener
      if (action == "copy") {
        // `coverage` is non-null here because `branch` was just read from it.
        Toolkit.getDefaultToolkit().systemClipboard
          .setContents(StringSelection(coverage!!.focusSnippet(branch)), null)
        JOptionPane.showMessageDialog(this,
          "Scénario ciblé copié : à coller dans le générateur Python (archspec.focus).",
          "Branche à jouer", JOptionPane.INFORMATION_MESSAGE)
      }
      else if (action == "select") ElementAction(branch.transition).selectInBrowser()
    }
    // The only link in the detail pane is the "coverage" anchor written by `overviewHtml()`; index
    // 2 is the Couverture tab in `build()`'s tab order.
    detail.addHyperlinkListener { event ->
      if (event.eventType == HyperlinkEvent.EventType.ACTIVATED
        && event.description == "coverage"
      ) sides.selectedIndex = 2
    }
    build()
  }

  /**
   * Reloads the scenario file and plays it from the start; a run in flight is returned as is.
   * With the CST engine, a context that cannot be resolved is asked for first, and nothing is
   * played if none is picked.
   */
  fun play(): ScenarioRun {
    // Pressing play during a run does not restart it; the caller gets the live run back.
    if (run.status == RunStatus.RUNNING) return run
    val loaded = ScenarioDefinition.load(file)
    // The context check runs only on the event-dispatch thread and only for the CST engine. If
    // resolution throws, the user is asked to pick a block; if they pick none, the previous run is
    // returned and nothing plays.
    if (SwingUtilities.isEventDispatchThread() && ScenarioEngines.forActiveProject() == CstScenarioEngine) {
      val placed = runCatching { ScenarioPlayer.resolveContext(loaded) }
      if (placed.isFailure && ScenarioContext.pick(loaded, placed.exceptionOrNull()?.message) == null) return run
    }
    definition = loaded
    // The new run gets its listener in `build()` before it is handed to the player, so its first
    // events already reach `schedule()`.
    run = ScenarioRun(definition)
    build()
    followRunning = true
    ScenarioPlayer.play(run)
    return run
  }

  /**
   * Generates the sequence diagram of the run. [whiteBox] unset: white box unless the
   * scenario simulates its root system alone.
   */
  fun sequenceDiagram(whiteBox: Boolean?): Map<String, Any?> {
    // A scenario counts as black box when one of its systems has the path "<root>". With
    // `whiteBox` null, such a scenario yields a black-box diagram and any other a white-box one.
    val blackBox = definition.systems.any { it.path == "<root>" }
    return ScenarioSequenceDiagram(run, whiteBox = whiteBox ?: !blackBox).generate()
  }

  /** The report of the last play, rendered as Markdown. */
  internal fun markdown(): String = reportOf().markdown()

  /** Brings one tab to the front: systems, states, coverage or report. */
  fun showSide(side: String?) {
    // These indexes follow the `addTab` order in `build()`: 0 Détail, 1 États, 2 Couverture, 3
    // Compte rendu. "systems" and "states" share tab 1, and null or any unknown name falls back to
    // the detail tab.
    sides.selectedIndex = when (side) {
      "coverage" -> 2
      "report" -> 3
      "systems", "states" -> 1
      else -> 0
    }
  }

  /** A one-line account of the run. */
  internal fun summaryLine(): String = when {
    // Besides labelling the run, this line is part of every view's coverage key, so progress in
    // one open scenario changes the key of the others.
    run.status == RunStatus.RUNNING -> "en cours · ${run.steps.count { it.status.done }}/${run.steps.size} étapes"
    run.status == RunStatus.PENDING -> "non joué · ${run.measuredSteps.size} étapes mesurées"
    else -> "${run.measuredSteps.count { it.status == RunStatus.PASS }}/${run.measuredSteps.size} étapes · " +
      seconds(run.durationMs)
  }

  /** The tab comes into sight: refresh the panel. */
  internal fun shown() = refresh()

  /**
   * The report receives a lookup from a system path to its states in the current coverage. The
   * lookup yields an empty list when coverage is null or the path is not covered.
   */
  private fun reportOf() = ScenarioReport(run) { path ->
    coverage?.systems?.firstOrNull { it.system.path == path }?.states.orEmpty()
  }

  /**
   * Rebuilds the whole panel for the current `run`; called at construction and after each new run.
   */
  private fun build() {
    removeAll()
    // Attaches this view's coalescing refresh to the new run.
    run.listener = { schedule() }
    systems = ScenarioSystemsView(run)
    steps.bind(run)
    chips.bind(run)
    // Resetting the keys forces `refresh()` to render coverage, report and detail for the new run
    // even if its status and done count match the old one.
    coverageKey = ""
    reportKey = ""
    detailKey = ""

    // A blank objective shows a hint to add an "objective" entry to the scenario.
    objective.text = definition.objective.ifBlank { "Pas d'objectif décrit : ajoutez \"objective\" au scénario." }
    // The full text as tooltip.
    objective.toolTipText = "<html><body style='width:420px'>" +
      ScenarioSystemsView.esc(definition.objective) + "</body></html>"

    add(header(), BorderLayout.NORTH)

    // Tabs are re-added in a fixed order; `showSide()` and the two link listeners rely on these
    // indexes.
    sides.removeAll()
    sides.addTab("Détail", scroll(detail))
    sides.addTab("États", systems)
    sides.addTab("Couverture", scroll(coveragePane))
    sides.addTab("Compte rendu", scroll(report))

    val stepsPane = JScrollPane(steps).apply {
      border = BorderFactory.createMatteBorder(1, 0, 0, 0, ScenarioTheme.line)
      verticalScrollBar.unitIncrement = 16
    }
    val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, stepsPane, sides).apply {
      setResizeWeight(0.5)
      dividerSize = 4
      border = BorderFactory.createEmptyBorder()
    }
    add(split, BorderLayout.CENTER)
    // A proportional divider location only takes effect once the split pane has a size, hence the
    // deferral until after layout.
    SwingUtilities.invokeLater { split.setDividerLocation(0.5) }
    revalidate()
    refresh()
  }

  private fun header(): JComponent {
    // With a use case, the title reads "«Phase» <use case> · <title>"; otherwise it is the plain
    // title.
    val title = definition.useCase?.let { "«Phase» $it · ${definition.title}" } ?: definition.title
    val name = JLabel(title).apply {
      font = font.deriveFont(Font.BOLD, font.size2D + 5f)
      foreground = ScenarioTheme.foreground
    }
    objective.foreground = ScenarioTheme.muted
    // What is simulated: the CUT alone, or the simulation context around it.
    val context = JLabel(
      if (definition.aloneInContext)
        "<html><b>CUT</b> (simulé seul) : ${ScenarioSystemsView.esc(definition.cut)}</html>"
      else
        "<html><b>Contexte de simulation</b> : ${ScenarioSystemsView.esc(definition.simulationContext)}" +
          " &nbsp;·&nbsp; <b>CUT</b> : ${ScenarioSystemsView.esc(definition.cut)}</html>",
    ).apply {
      foreground = ScenarioTheme.foreground
      toolTipText = "<html><body style='width:380px'>Contexte de simulation : bloc simulé, avec ses pilotes (opérateur, météo…)." +
        "<br>CUT (component under test) : le composant dont les états sont mesurés.</body></html>"
    }
    // Right-aligned controls: the verdict pill, the three play buttons, then context and export.
    val controls = JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply {
      isOpaque = false
      add(verdict)
      add(Box.createHorizontalStrut(10))
      add(playButton)
      add(stepButton)
      add(stopButton)
      add(Box.createHorizontalStrut(6))
      add(contextButton)
      add(exportButton)
    }
    val titleRow = JPanel(BorderLayout(16, 0)).apply {
      isOpaque = false
      add(JPanel(BorderLayout(0, 2)).apply {
        isOpaque = false
        add(name, BorderLayout.NORTH)
        add(JPanel(BorderLayout(0, 2)).apply { isOpaque = false; add(context, BorderLayout.NORTH); add(objective, BorderLayout.CENTER) },
          BorderLayout.CENTER)
      }, BorderLayout.CENTER)
      add(controls, BorderLayout.EAST)
    }
    // The four KPIs share one row in equal columns.
    val kpis = JPanel(GridLayout(1, 4, 8, 0)).apply {
      isOpaque = false
      add(kpiSteps)
      add(kpiStates)
      add(kpiTransitions)
      add(kpiTime)
    }
    return JPanel(BorderLayout(0, 10)).apply {
      background = ScenarioTheme.background
      border = BorderFactory.createEmptyBorder(12, 16, 10, 16)
      add(titleRow, BorderLayout.NORTH)
      add(kpis, BorderLayout.CENTER)
      add(chips, BorderLayout.SOUTH)
    }
  }

  /**
   * Asks for the simulated block, with the resolution error if any, and reloads the scenario
   * once one is picked or the context resolves.
   */
  private fun chooseContext() {
    // The context cannot be changed during a run.
    if (run.status == RunStatus.RUNNING) return
    // Resolution is tried first so that the picker can show its error message.
    val failure = runCatching { ScenarioPlayer.resolveContext(definition) }.exceptionOrNull()
    // `pick` is always called, with the failure message or null. The method stops only when
    // resolution failed and nothing was picked; otherwise the file is reloaded and a new run is
    // built.
    if (ScenarioContext.pick(definition, failure?.message) == null && failure != null) return
    definition = ScenarioDefinition.load(file)
    run = ScenarioRun(definition)
    build()
  }

  /** The one button of the play group: it follows the state of the run. */
  private fun primaryAction() {
    when {
      // While running, the button toggles pause and resume; in any other state it starts a fresh
      // play.
      run.status == RunStatus.RUNNING && ScenarioPlayer.paused -> ScenarioPlayer.resume()
      run.status == RunStatus.RUNNING -> ScenarioPlayer.pause()
      else -> play()
    }
  }

  /** Coalesces the burst of steps into one refresh per event-dispatch pass. */
  private fun schedule() {
    // Only the first event since the last refresh posts a task; later events return here until
    // that task runs.
    if (pending) return
    pending = true
    SwingUtilities.invokeLater {
      // Cleared before refreshing, so an event raised during the refresh schedules one more pass.
      pending = false
      refresh()
    }
  }

  private fun refresh() {
    // The three button states are: running, which shows the PAUSE glyph and "Pause"; paused, which
    // shows PLAY and "Reprendre"; and stopped, which shows PLAY with "Jouer" if never played and
    // "Rejouer" otherwise.
    val running = run.status == RunStatus.RUNNING
    val paused = running && ScenarioPlayer.paused
    playButton.set(
      when { running && !paused -> Glyph.PAUSE; paused -> Glyph.PLAY; else -> Glyph.PLAY },
      when {
        paused -> "Reprendre"
        running -> "Pause"
        run.status == RunStatus.PENDING -> "Jouer"
        else -> "Rejouer"
      },
    )
    // Step-by-step is offered only while paused, and stop only while a run is in flight.
    stepButton.isVisible = paused
    stopButton.isEnabled = running

    val measured = run.measuredSteps
    val passed = measured.count { it.status == RunStatus.PASS }
    val failed = measured.count { it.status == RunStatus.FAIL }
    // Steps outside the measured set are preamble steps. Example: 7 steps with 5 measured, 3
    // passed and 1 failed show "3 / 5", "1 en échec", a fill of 0.6 and the failure colour. The "+
    // 2 préalables" note shows only when nothing failed.
    val setup = run.steps.size - measured.size
    kpiSteps.set(
      "$passed / ${measured.size}",
      when {
        failed > 0 -> "$failed en échec"
        setup > 0 -> "+ $setup préalables non mesurées"
        else -> "aucun préalable"
      },
      if (measured.isEmpty()) null else passed.toDouble() / measured.size,
      when {
        failed > 0 -> ScenarioTheme.fail
        // The pass colour needs every measured step passed and at least one of them; an empty
        // measured set stays in the running colour with no fill.
        passed == measured.size && measured.isNotEmpty() -> ScenarioTheme.pass
        else -> ScenarioTheme.running
      },
    )
    // While running, the time is measured live from `startedAt`; otherwise it is the stored
    // duration. A non-positive value shows a dash.
    val elapsed = if (running) System.currentTimeMillis() - run.startedAt else run.durationMs
    kpiTime.set(
      if (elapsed > 0) seconds(elapsed) else "—",
      run.message ?: if (running) "en cours" else if (run.status.done) "dernier jeu" else "non joué",
      null,
      ScenarioTheme.accent,
    )

    // Changes whenever the status changes or another step finishes, which is when coverage and the
    // report can differ.
    val key = "${run.status}-${run.steps.count { it.status.done }}"
    // The coverage also depends on the other open scenarios.
    val suiteKey = key + ScenarioPanel.tabs().joinToString("") { it.summaryLine() }
    if (suiteKey != coverageKey) {
      coverageKey = suiteKey
      // Coverage is computed from this run plus the runs of all open tabs. On failure it is logged
      // and set to null, and the KPIs and pane keep their previous text.
      coverage = runCatching { ScenarioCoverage(run, ScenarioPanel.tabs().map { it.run }) }
        .onFailure { OMFLogger.warn("Scenario coverage: ${it.message}") }
        .getOrNull()?.also { c ->
          val suite = c.runs.size > 1
          kpiStates.set(
            "${c.statesReached} / ${c.statesTotal}",
            "${percent(c.statesReached, c.statesTotal)} ${if (suite) "· suite ${c.suiteStatesReached}/${c.statesTotal}" else "des états des STM"}",
            fraction(c.statesReached, c.statesTotal),
            ScenarioTheme.accent,
          )
          // Branches with an `afterStep` are those that a targeted scenario can reach.
          val playable = c.branches.count { it.afterStep != null }
          kpiTransitions.set(
            "${c.transitionsTraversed} / ${c.transitionsTotal}",
            "${if (suite) "suite ${c.suiteTransitionsTraversed}/${c.transitionsTotal} · " else ""}${if (playable > 0) "$playable branches à jouer" else "aucune branche jouable"}",
            fraction(c.transitionsTraversed, c.transitionsTotal),
            ScenarioTheme.accent,
          )
          coveragePane.text = coverageHtml(c)
          // Moves the caret to the start so the new page is shown from its top.
          coveragePane.caretPosition = 0
        }
      // The states view is refreshed whenever coverage is recomputed.
      systems.show(selectedStep())
    }
    // The report depends only on this run, so it uses the key without the other tabs' summaries.
    if (key != reportKey) {
      reportKey = key
      report.text = reportOf().html()
      report.caretPosition = 0
    }

    verdict.repaint()
    chips.repaint()
    steps.repaint()
    // Keep the running step in view unless the list was clicked.
    if (followRunning) run.steps.firstOrNull { it.status == RunStatus.RUNNING }?.let(steps::follow)
    // Not forced, so the detail pane is re-rendered only when its own key changed.
    refreshDetail(force = false)
    // Notifies the enclosing panel after every refresh.
    ScenarioPanel.changed()
  }

  /** The step of the selected row, if any. */
  private fun selectedStep(): StepRun? = (steps.selectedValue as? StepList.Row.Step)?.step

  /**
   * `force` is true for selection changes and false for run-driven refreshes.
   */
  private fun refreshDetail(force: Boolean) {
    val selection = steps.selectedValue
    // Match on the row *and* its status: a step selected while RUNNING must refresh once
    // it has a result.
    val key = "${System.identityHashCode(selection)}-${run.status}-${run.steps.count { it.status.done }}" +
      "-${(selection as? StepList.Row.Step)?.step?.status}"
    // The key joins the identity of the selected row, the run status, the done count and the
    // selected step's status.
    if (!force && key == detailKey) return
    detailKey = key
    // Each row kind has its own page; with no selection the scenario overview is shown.
    detail.text = when (selection) {
      is StepList.Row.Step -> stepHtml(selection.step)
      is StepList.Row.Phase -> phaseHtml(selection.phase)
      is StepList.Row.SetupGroup -> setupHtml(selection.phases)
      null -> overviewHtml()
    }
    detail.caretPosition = 0
    // The states tab follows the step selection.
    systems.show(selectedStep())
  }

  // ----- Detail tab
  //
  // Colours are written as hex, read from ScenarioTheme.

  private val mutedHex get() = ScenarioTheme.hex(ScenarioTheme.muted)

  /**
   * Uses the platform label font family, so the HTML matches the rest of the Swing UI.
   */
  private fun page(body: String) =
    "<html><body style='font-family:${UIManager.getFont("Label.font").family}; margin:10px 14px'>$body</body></html>"

  /**
   * Three-valued mark: true gives a green tick, false a red cross, and null, meaning not yet
   * decided, a muted circle.
   */
  private fun mark(ok: Boolean?): String = when (ok) {
    true -> "<font color='${ScenarioTheme.hex(ScenarioTheme.pass)}'><b>✓</b></font>"
    false -> "<font color='${ScenarioTheme.hex(ScenarioTheme.fail)}'><b>✗</b></font>"
    null -> "<font color='$mutedHex'>○</font>"
  }

  /**
   * Any status other than PASS or FAIL, such as pending or running, is drawn as the neutral
   * circle.
   */
  private fun status(status: RunStatus): String =
    mark(if (status == RunStatus.PASS) true else if (status == RunStatus.FAIL) false else null)

  /**
   * Every model text goes through this before being put into HTML.
   */
  private fun esc(text: String) = ScenarioSystemsView.esc(text)

  /**
   * The run message, when set, is shown in the failure colour above the hint; the hint's
   * "coverage" anchor is handled by the detail pane's link listener.
   */
  private fun overviewHtml(): String {
    val body = buildString {
      append("<b>Objectif</b><br>${esc(definition.objective.ifBlank { definition.title })}<br><br>")
      run.message?.let { append("<font color='${ScenarioTheme.hex(ScenarioTheme.fail)}'><b>${esc(it)}</b></font><br><br>") }
      append("<font color='$mutedHex'>Sélectionner une étape du déroulé pour voir les états attendus et observés, ")
      append("les transitions franchies et les signaux émis. L'onglet <a href='coverage'>Couverture</a> liste les branches ")
      append("non jouées et donne le scénario ciblé pour les jouer.</font>")
    }
    return page(body)
  }

  /**
   * Renders one step in this order: a header with mark, index, signal, target and duration, then
   * the note and error, the expected checks, the states entered, the signals sent and the final
   * snapshot.
   */
  private fun stepHtml(step: StepRun) = page(buildString {
    val s = step.definition
    append("<table width='100%' cellpadding='0' cellspacing='0'><tr><td>${status(step.status)} <b>Étape ${step.index} · ${esc(s.signal)}</b>")
    // A step with no target is sent to the simulated system as a whole.
    append(" <font color='$mutedHex'>→ ${esc(s.into?.let { definition.label(it) } ?: "système simulé")}</font></td>")
    append("<td align='right'><font color='$mutedHex'>${if (step.durationMs > 0) seconds(step.durationMs) else ""}</font></td></tr></table>")
    if (s.note.isNotBlank()) append("<p><i><font color='$mutedHex'>${esc(s.note)}</font></i></p>")
    step.error?.let { append("<p><font color='${ScenarioTheme.hex(ScenarioTheme.fail)}'><b>${esc(it)}</b></font></p>") }

    // Checks and violations are listed together and grouped by system path; `groupBy` keeps the
    // order in which paths first appear.
    val checks = step.checks + step.violations
    if (checks.isNotEmpty()) {
      append("<p><b>Attendu</b></p><table cellpadding='2' cellspacing='0'>")
      for ((path, rows) in checks.groupBy { it.path }) {
        append("<tr><td valign='top' nowrap><font color='$mutedHex'>${esc(definition.label(path))}</font>&nbsp;&nbsp;</td><td>")
        // ABSENT checks get the prefix "pas " and NEVER checks "jamais ". Spaces become
        // non-breaking so each check stays on one line.
        append(rows.joinToString("&nbsp;&nbsp; ") { check ->
          "${mark(check.ok)}&nbsp;<font color='$mutedHex'>${when (check.kind) {
            CheckKind.ABSENT -> "pas "
            CheckKind.NEVER -> "jamais "
            else -> ""
          }.replace(" ", "&nbsp;")}</font><b>${esc(check.state).replace(" ", "&nbsp;")}</b>"
        })
        // The observed states are shown only under a path with a failed check; a path missing from
        // the snapshot shows a dash.
        if (rows.any { it.ok == false }) {
          val observed = step.snapshot[path].orEmpty().joinToString(", ").ifBlank { "—" }
          append("<br><font color='${ScenarioTheme.hex(ScenarioTheme.fail)}'>observé : ${esc(observed)}</font>")
        }
        append("</td></tr>")
      }
      append("</table>")
    }

    if (step.entered.isNotEmpty()) {
      append("<p><b>États entrés pendant l'étape</b> <font color='$mutedHex'>· dans l'ordre</font></p>")
      for ((path, through) in step.entered)
        append("${esc(definition.label(path))} : <font color='$mutedHex'>${esc(through.joinToString(", "))}</font><br>")
    }

    if (step.sent.isNotEmpty()) {
      append("<p><b>Signaux émis</b></p>")
      for (sent in step.sent)
        // An unknown sender path or a blank signal shows "?", and the port is appended in
        // parentheses when known.
        append("${esc(sent.path?.let(definition::label) ?: "?")} : <font color='$mutedHex'>${esc(sent.signal.ifBlank { "?" } + (sent.port?.let { " (via $it)" } ?: ""))}</font><br>")
    }

    if (step.snapshot.isNotEmpty()) {
      append("<p><b>États actifs après l'étape</b></p>")
      for ((path, active) in step.snapshot)
        append("${esc(definition.label(path))} : <font color='$mutedHex'>${esc(active.joinToString(", "))}</font><br>")
    }
  })

  /** The page of a phase row: its goal, the states to reach and its steps. */
  private fun phaseHtml(phase: PhaseRun) = page(buildString {
    // Shows the phase mark, name and lower-cased kind label, then its goal.
    append("${status(phase.status)} <b>${esc(ScenarioTheme.name(phase))}</b> <font color='$mutedHex'>· ${ScenarioTheme.label(phase).lowercase()}</font>")
    append("<p><i><font color='$mutedHex'>${esc(phase.definition.goal)}</font></i></p>")
    if (phase.reached.isNotEmpty()) {
      // These checks are order-free: each state must be reached at some point during the phase.
      append("<p><b>Atteints pendant la phase, dans n'importe quel ordre</b></p>")
      for (check in phase.reached)
        append("${mark(check.ok)} ${esc(definition.label(check.path))} · <b>${esc(check.state)}</b><br>")
    }
    append("<p><b>Étapes</b></p>")
    for (step in phase.steps)
      append("${status(step.status)} ${step.index}. ${esc(step.definition.signal)}<br>")
  })

  /** The page of the setup group: each preamble phase with its steps. */
  private fun setupHtml(phases: List<PhaseRun>) = page(buildString {
    // Lists every preamble phase with its steps indented beneath it.
    append("<b>Préalables</b> <font color='$mutedHex'>· joués pour amener le système dans l'état voulu, non mesurés</font>")
    append("<p><font color='$mutedHex'>Un préalable non atteint arrête le scénario avant la partie mesurée. Cliquer la ligne ")
    append("pour déplier ses étapes.</font></p>")
    for (phase in phases) {
      append("<p>${status(phase.status)} <b>${esc(phase.definition.name)}</b><br>")
      for (step in phase.steps)
        append("&nbsp;&nbsp;&nbsp;${status(step.status)} ${step.index}. ${esc(step.definition.signal)}<br>")
      append("</p>")
    }
  })

  // ----- Coverage tab

  private fun coverageHtml(c: ScenarioCoverage) = page(buildString {
    // With more than one run, each system shows the suite figures next to this scenario's figures.
    val suite = c.runs.size > 1
    append("<b>Couverture des STM</b>")
    append("<br><font color='$mutedHex'>${if (suite) "ce scénario, puis la suite : les ${c.runs.size} scénarios joués sur le même bloc"
      else "pendant le dernier jeu (ouvrir d'autres scénarios du même bloc pour la couverture de la suite)"}</font>")
    for (s in c.systems) {
      append("<p><b>${esc(s.system.label)}</b></p><table cellpadding='2' cellspacing='0'>")
      // The suite counts are passed only in suite mode, so a single run draws one band and no
      // suite counter.
      append(coverageRow("états", s.statesReached, s.states.size, s.suiteStatesReached.takeIf { suite }))
      append(coverageRow("transitions", s.traversed.size, s.transitions.size, s.suiteTraversed.size.takeIf { suite }))
      append("</table>")
      if (s.neverReached.isNotEmpty())
        append("<font color='$mutedHex'>jamais atteints${if (suite) " par la suite" else ""} : ${esc(s.neverReached.joinToString(", "))}</font>")
    }

    // Branches are split by whether a step after which they can be played exists; the playable
    // ones are grouped by kind in the enum's declared order, and empty groups are skipped.
    val reachable = c.branches.filter { it.afterStep != null }
    val unreachable = c.branches.filter { it.afterStep == null }
    append("<p style='margin-top:14px'><b>Branches à jouer (${reachable.size})</b><br>")
    append("<font color='$mutedHex'>transitions qu'aucun scénario n'a franchies, depuis un état atteint ; « copier » donne le scénario ciblé (préalables jusqu'à la source, puis le signal)</font></p>")
    if (reachable.isEmpty())
      append("<p><font color='$mutedHex'>Aucune : toutes les transitions jouables ont été franchies.</font></p>")
    for (kind in ScenarioCoverage.Kind.values()) {
      val group = reachable.filter { it.kind == kind }
      if (group.isEmpty()) continue
      // Dysfunctional branches are headed in the failure colour, all other kinds in the accent
      // colour.
      append("<p><font color='${ScenarioTheme.hex(if (kind == ScenarioCoverage.Kind.DYSFUNCTIONAL) ScenarioTheme.fail else ScenarioTheme.accent)}'><b>${kind.label} (${group.size})</b></font></p>")
      append("<table cellpadding='3' cellspacing='0' width='100%'>")
      for (b in group) append(branchRow(c, b))
      append("</table>")
    }
    if (unreachable.isNotEmpty()) {
      append("<p><b>Hors de portée (${unreachable.size})</b> <font color='$mutedHex'>· source jamais active entre deux étapes : état transitoire, ou chemin à écrire</font></p>")
      append("<table cellpadding='3' cellspacing='0' width='100%'>")
      for (b in unreachable) append(branchRow(c, b))
      append("</table>")
    }
  })

  /** One branch of the coverage report: where it leaves, where it leads, how it is played. */
  private fun branchRow(c: ScenarioCoverage, b: ScenarioCoverage.Branch): String {
    // This index is what the "copy:" and "select:" links carry back to the coverage listener,
    // which looks the branch up again in `coverage.branches`.
    val i = c.branches.indexOf(b)
    // When the branch was found in another open scenario, that scenario's title is named; the
    // comparison is by identity with the current run.
    val from = if (b.from != null && b.from !== run) " de « ${esc(b.from.definition.title)} »" else ""
    // There are three cases: playable after a given step, a source that is only ever transient,
    // and a source never reached.
    val where = if (b.afterStep != null)
      "après l'étape ${b.afterStep.index}$from (${esc(b.after?.definition?.name ?: "")})"
    else if (b.sourceTransient) "source transitoire : traversée mais jamais active entre deux étapes"
    else "source jamais atteinte"
    // Only playable branches get a "copy" link; every branch can be shown in the model.
    val cell = (if (b.afterStep != null) "<a href='copy:$i'>copier</a> · " else "") +
      "<a href='select:$i'>voir</a>"
    // The system label prefixes the row only when coverage spans several systems.
    return "<tr><td valign='top'>${if (c.systems.size > 1) "${esc(definition.label(b.path))} : " else ""}" +
      "${esc(b.source)} <font color='$mutedHex'>—${esc(b.signal ?: "complétion")}→</font> <b>${esc(b.target)}</b>" +
      "<br><font color='$mutedHex'>$where</font></td>" +
      "<td align='right' valign='top' width='90'>$cell</td></tr>"
  }

  /**
   * One coverage line, the gauge plus its numbers. With a suite, a second, lighter band
   * shows what the whole suite reaches, and a suite counter follows.
   */
  private fun coverageRow(label: String, reached: Int, total: Int, suite: Int?) =
    "<tr><td>${bar(reached, total, suite)}</td><td nowrap>&nbsp;&nbsp;<b>$reached/$total</b> " +
      "$label<font color='$mutedHex'>${suite?.let { " &nbsp;· suite $it/$total" }.orEmpty()}</font></td></tr>"

  /**
   * Draws a 150 px gauge as a table. Example: value 3, suite 5 and total 10 give 45 px accent, 30
   * px tinted and 75 px track. Coercing `covered` to at least `analysed` keeps the middle band
   * from going negative, and zero-width bands are dropped.
   */
  private fun bar(value: Int, total: Int, suite: Int? = null): String {
    if (suite != null && total > 0) {
      val width = 150
      val analysed = (width * value / total).coerceIn(0, width)
      val covered = (width * suite / total).coerceIn(analysed, width)
      val bands = listOf(
        analysed to ScenarioTheme.accent,
        (covered - analysed) to ScenarioTheme.tint(ScenarioTheme.accent, 0.4),
        (width - covered) to ScenarioTheme.line,
      )
      return "<table cellpadding='0' cellspacing='0'><tr>" +
        bands.filter { it.first > 0 }.joinToString("") { "<td bgcolor='${ScenarioTheme.hex(it.second)}' width='${it.first}' height='6'></td>" } +
        "</tr></table>"
    }
    val width = 150
    // Without suite figures, or with a total of zero, only one band is drawn. A zero total draws
    // an empty track, and integer division rounds down, so 1 of 3 fills 50 px.
    val filled = if (total == 0) 0 else (width * value / total).coerceIn(0, width)
    val accent = ScenarioTheme.hex(ScenarioTheme.accent)
    val rest = ScenarioTheme.hex(ScenarioTheme.line)
    return "<table cellpadding='0' cellspacing='0'><tr>" +
      (if (filled > 0) "<td bgcolor='$accent' width='$filled' height='6'></td>" else "") +
      (if (filled < width) "<td bgcolor='$rest' width='${width - filled}' height='6'></td>" else "") +
      "</tr></table>"
  }

  // ----- Exports

  /** The export menu, anchored on the button. */
  private fun exportMenu(anchor: JComponent) {
    // Uses the same "<root>" test as `sequenceDiagram()`: when the root system is simulated, only
    // the black-box entry is offered.
    val blackBox = definition.systems.any { it.path == "<root>" }
    val menu = JPopupMenu()
    menu.add(item("Copier le compte rendu (Markdown)") {
      Toolkit.getDefaultToolkit().systemClipboard
        .setContents(StringSelection(markdown()), null)
    })
    menu.add(item("Enregistrer le compte rendu… (.md)") {
      save("md", "Compte rendu Markdown") { it.writeText(markdown()) }
    })
    menu.add(item("Enregistrer le résultat… (.json)") {
      save("json", "Résultat JSON") { it.writeText(reportOf().json()) }
    })
    menu.add(item("Image du panneau… (.png)") {
      // Paints the panel at its current width and height into an RGB image; the graphics context
      // is released even if painting throws.
      save("png", "Image PNG") { out ->
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        try {
          paint(graphics)
        } finally {
          graphics.dispose()
        }
        ImageIO.write(image, "png", out)
      }
    })
    menu.addSeparator()
    if (!blackBox) menu.add(item("Diagramme de séquence — boîte blanche") { sequence(true) })
    menu.add(item("Diagramme de séquence — boîte noire") { sequence(false) })
    // The menu opens just below the button.
    menu.show(anchor, 0, anchor.height)
  }

  /** A menu entry whose failure is reported in a dialog titled with the entry. */
  private fun item(label: String, action: () -> Unit): JMenuItem = JMenuItem(label).apply {
    addActionListener {
      // Any failure of the action is caught and shown in an error dialog titled with the entry's
      // label, using the cause's message when there is one.
      runCatching(action).onFailure {
        JOptionPane.showMessageDialog(
          this@ScenarioView, (it.cause ?: it).message, label,
          JOptionPane.ERROR_MESSAGE,
        )
      }
    }
  }

  private fun sequence(whiteBox: Boolean) {
    // The number of messages is read from the "messages" entry of the result map.
    val result = sequenceDiagram(whiteBox)
    JOptionPane.showMessageDialog(
      this, "Diagramme de séquence créé sous le bloc simulé (${result["messages"]} messages).",
      "Diagramme de séquence", JOptionPane.INFORMATION_MESSAGE,
    )
  }

  private fun save(extension: String, description: String, write: (File) -> Unit) {
    // Builds the default name from the scenario name with ".json" and then ".scenario" stripped.
    // Example: "a.scenario.json" becomes "a", so the proposed file is "a.result.md" in the
    // scenario's folder.
    val veryFile = file.name.removeSuffix(".json").removeSuffix(".scenario")
    val target = JFileChooser(file.parentFile).apply {
      fileFilter = FileNameExtensionFilter(description, extension)
      selectedFile = File(file.parentFile, "$veryFile.result.$extension")
    }
    // Cancelling the dialog writes nothing.
    if (target.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return
    // Appends the extension when the typed name lacks it, so "out" becomes "out.md".
    val out = target.selectedFile.let { if (it.name.endsWith(".$extension")) it else File(it.path + ".$extension") }
    write(out)
  }

  // ----- Widgets

  private fun html() = JEditorPane("text/html", "").apply {
    isEditable = false
    // Honouring display properties makes the HTML use the component font set on the next line.
    putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
    font = UIManager.getFont("Label.font")
    background = ScenarioTheme.card
  }

  /**
   * Borderless scrolling with a 16 px wheel step, the same as the step list.
   */
  private fun scroll(v: JComponent) = JScrollPane(v).apply {
    border = BorderFactory.createEmptyBorder()
    verticalScrollBar.unitIncrement = 16
  }

  /**
   * Integer percentage rounded down, so 2 of 3 gives "66 %"; a zero total gives a dash.
   */
  private fun percent(reached: Int, total: Int) =
    if (total == 0) "—" else "${100 * reached / total} %"

  /**
   * Returns null for a zero total, so no fill ratio is computed from a division by zero.
   */
  private fun fraction(reached: Int, total: Int) =
    if (total == 0) null else reached.toDouble() / total
}
