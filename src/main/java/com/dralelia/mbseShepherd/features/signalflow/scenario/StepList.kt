/*
 * Shows a scenario run as a single-selection list that is rebuilt from a ScenarioRun: an optional
 * collapsed row for the setup phases, then each measured phase followed by its steps. bind stores
 * the run and calls rebuild, and toggleSetup also rebuilds; follow and reveal only move the
 * selection and scroll. Rows only wrap the live PhaseRun and StepRun objects, so statuses, check
 * counts and durations are read again each time a cell is painted. One inner renderer component
 * serves every cell: getListCellRendererComponent stores the row and its selection flag, and
 * paintComponent draws from them.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel

/**
 * Le déroulé mesuré : une ligne par épreuve, suivie de ses étapes. Les préalables sont repliés dans
 * une seule ligne (« Préalables › … · n étapes, non mesurées ») que [toggleSetup] déplie.
 *
 * Une ligne d'étape dit, dans l'ordre : son n°, ce qu'elle envoie, depuis où, le nombre de
 * vérifications réussies sur le total, puis le temps.
 */
class StepList : JList<StepList.Row>() {

    /**
     * Stays null until bind is called; rebuild does nothing and the step source label falls back
     * while it is null.
     */
    private var run: ScenarioRun? = null

    /**
     * Read by rebuild to decide whether setup steps get rows, and by the chevron to pick its
     * direction.
     */
    private var setupOpen = false

    /**
     * Held as a DefaultListModel rather than through model so rebuild can clear it and append
     * rows.
     */
    private val rows = DefaultListModel<Row>()

    init {
        model = rows
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        cellRenderer = Renderer()
        background = ScenarioTheme.card
    }

    /** Fixe le scénario à dérouler. Les préalables partent repliés à chaque scénario. */
    fun bind(run: ScenarioRun) {
        this.run = run
        // Reset before rebuild so the first build of every new run leaves setup steps out.
        setupOpen = false
        rebuild()
    }

    /** Déplie et replie les préalables en gardant la ligne sélectionnée. */
    fun toggleSetup() {
        // Captured before rebuild, which makes new Row objects. Step and phase rows are found again
        // through their StepRun or PhaseRun. A captured group row is a different object afterwards,
        // so selectRow falls back to row 0, which is the setup group whenever setup phases exist.
        val keep = selectedValue
        setupOpen = !setupOpen
        rebuild()
        selectRow(keep)
    }

    /**
     * On suit l'exécution : on sélectionne l'étape qui tourne et on la fait défiler en vue. Si elle est
     * repliée dans les préalables, c'est la ligne des préalables qui est sélectionnée.
     */
    fun follow(step: StepRun) {
        // A step with no row, such as a setup step while the group is collapsed, falls back to the
        // setup group row. If there is no group either, the selection is left as it is.
        val row = indexOfStep(step).takeIf { it >= 0 }
            ?: (0 until rows.size()).firstOrNull { rows.get(it) is Row.SetupGroup } ?: return
        // Assigning only on change avoids firing a selection event when the running step is
        // already selected.
        if (selectedIndex != row) selectedIndex = row
        // ensureIndexIsVisible only scrolls when the list sits inside a scroll pane.
        ensureIndexIsVisible(row)
    }

    /** Sélectionne et fait défiler jusqu'à la ligne d'une épreuve, ou celle des préalables si la cible est une liste. */
    fun reveal(target: Any) {
        // Phases are matched by identity with the PhaseRun. Any List target picks the setup group
        // without comparing its contents.
        val row = (0 until model.size).firstOrNull { i ->
            val entry = model.getElementAt(i)
            (entry is Row.Phase && entry.phase === target) ||
                (entry is Row.SetupGroup && target is List<*>)
        } ?: return
        selectedIndex = row
        ensureIndexIsVisible(row)
    }

    private fun selectRow(row: Row?) {
        val index = (0 until model.size).firstOrNull { i ->
            val entry = model.getElementAt(i)
            // Identity comes first. Step and phase rows also match by the wrapped StepRun or
            // PhaseRun, since rebuild replaces every Row object.
            entry === row || (entry is Row.Step && row is Row.Step && entry.step === row.step) ||
                (entry is Row.Phase && row is Row.Phase && entry.phase === row.phase)
        }
        // A null row or a row that cannot be found selects index 0.
        selectedIndex = index ?: 0
    }

    /**
     * Returns -1 when the step has no row, following the JList convention for "no index".
     */
    private fun indexOfStep(step: StepRun): Int =
        (0 until rows.size()).firstOrNull { (rows.get(it) as? Row.Step)?.step === step } ?: -1

    private fun rebuild() {
        val run = run ?: return
        rows.clear()

        // Setup phases come from run.phases by their definition flag, and measured ones come from
        // run.measuredPhases. With 2 setup and 3 measured phases, the measured ones are numbered 1
        // to 3, not 3 to 5.
        val setup = run.phases.filter { it.definition.setup }
        if (setup.isNotEmpty()) {
            rows.addElement(Row.SetupGroup(setup))
            // Setup steps get rows only when expanded, flagged setup = true so the renderer mutes
            // them.
            if (setupOpen) setup.forEach { phase -> phase.steps.forEach { rows.addElement(Row.Step(it, true)) } }
        }
        run.measuredPhases.forEachIndexed { i, phase ->
            rows.addElement(Row.Phase(phase, i + 1))
            phase.steps.forEach { rows.addElement(Row.Step(it, false)) }
        }
    }

    // ---------- Lignes ----------

    /** Ce qu'une ligne représente. Trois formes : un groupe replié, une épreuve, une étape. */
    sealed class Row {
        class SetupGroup(val phases: List<PhaseRun>) : Row()
        class Phase(val phase: PhaseRun, val number: Int) : Row()
        /**
         * setup marks steps shown inside the expanded setup group.
         */
        class Step(val step: StepRun, val setup: Boolean) : Row()
    }

    /* ---------- Rendu ---------- */

    private inner class Renderer : JComponent(), ListCellRenderer<Row> {

        private var row: Row? = null
        private var selected = false

        override fun getListCellRendererComponent(
            list: JList<out Row>, value: Row?, index: Int, isSelected: Boolean, cellHasFocus: Boolean,
        ): Component {
            row = value
            selected = isSelected
            font = list.font
            // Only the height varies: 28 px for steps and 36 px for group and phase rows. The
            // small width keeps cells from widening the list's preferred size.
            preferredSize = Dimension(
                10,
                when (value) {
                    is Row.Step -> 28
                    else -> 36
                },
            )
            // The same component is returned for every cell and reconfigured each time.
            return this
        }

        override fun paintComponent(g: Graphics) {
            val row = row ?: return
            // Works on a copy so font, color and stroke changes do not leak into the list's
            // Graphics; the copy is disposed at the end.
            val g2 = ScenarioTheme.antialias(g.create())

            // Selection wins over the running tint, which wins over the row-type background.
            g2.color = when {
                selected -> ScenarioTheme.tint(ScenarioTheme.accent, 0.14)
                row is Row.Step && row.step.status == RunStatus.RUNNING -> ScenarioTheme.tint(ScenarioTheme.running, 0.08)
                row !is Row.Step -> ScenarioTheme.background
                else -> ScenarioTheme.card
            }
            g2.fillRect(0, 0, width, height)
            g2.color = ScenarioTheme.line
            g2.drawLine(0, height - 1, width, height - 1)

            // Vertically centres a text line. With h = 36, ascent 12 and descent 3, the baseline
            // is (36 + 12 − 3) / 2 = 22.
            val baseline = { h: Int -> (h + g2.fontMetrics.ascent - g2.fontMetrics.descent) / 2 }

            when (row) {
                is Row.SetupGroup -> paintSetup(g2, row, baseline)
                is Row.Phase -> paintPhase(g2, row, baseline)
                is Row.Step -> paintStep(g2, row, baseline)
            }
            g2.dispose()
        }

        private fun paintSetup(g2: Graphics2D, row: Row.SetupGroup, baseline: (Int) -> Int) {
            val phases = row.phases
            // Any FAIL wins, then any RUNNING, then all PASS, otherwise PENDING. A group always
            // holds at least one phase, because rebuild adds it only for a non-empty list.
            val status = when {
                phases.any { it.status == RunStatus.FAIL } -> RunStatus.FAIL
                phases.any { it.status == RunStatus.RUNNING } -> RunStatus.RUNNING
                phases.all { it.status == RunStatus.PASS } -> RunStatus.PASS
                else -> RunStatus.PENDING
            }
            chevron(g2, 12, height / 2, setupOpen)
            ScenarioTheme.paintStatus(g2, status, 28, (height - 15) / 2, 15)

            g2.font = font.deriveFont(Font.BOLD)
            g2.color = ScenarioTheme.muted
            g2.drawString("Préalables", 52, baseline(height))

            // The summary starts 10 px after the bold label, measured while the bold font is still
            // set.
            val x = 52 + g2.fontMetrics.stringWidth("Préalables") + 10
            g2.font = font.deriveFont(Font.PLAIN)
            val etapes = phases.sumOf { it.steps.size }
            val resume = "${phases.joinToString(" › ") { it.definition.name }} · ${etapes} étapes, non mesurées"
            // The last 140 px are left for the right-aligned verdict.
            g2.drawString(ellipsize(resume, g2.fontMetrics, width - x - 140), x, baseline(height))

            val verdict = when (status) {
                RunStatus.PASS -> "atteints"
                RunStatus.FAIL -> "NON ATTEINT"
                RunStatus.RUNNING -> "en cours"
                else -> ""
            }
            right(g2, verdict, if (status == RunStatus.FAIL) ScenarioTheme.fail else ScenarioTheme.muted, baseline(height))
        }

        private fun paintPhase(g2: Graphics2D, row: Row.Phase, baseline: (Int) -> Int) {
            ScenarioTheme.paintStatus(g2, row.phase.status, 12, (height - 16) / 2, 16)

            g2.font = font.deriveFont(Font.BOLD, font.size2D + 1f)
            g2.color = ScenarioTheme.foreground
            val name = "${row.number}. ${row.phase.definition.name}"
            g2.drawString(name, 38, baseline(height))

            // The goal starts 12 px after the name; 70 px are kept at the right for the
            // passed/total count.
            val x = 38 + g2.fontMetrics.stringWidth(name) + 12
            g2.font = font.deriveFont(Font.ITALIC)
            g2.color = ScenarioTheme.muted
            g2.drawString(ellipsize(row.phase.definition.goal, g2.fontMetrics, width - x - 70), x, baseline(height))

            g2.font = font.deriveFont(Font.BOLD)
            right(g2, "${row.phase.stepsPassed}/${row.phase.steps.size}", ScenarioTheme.color(row.phase.status), baseline(height))
        }

        private fun paintStep(g2: Graphics2D, row: Row.Step, baseline: (Int) -> Int) {
            val step = row.step
            val indent = 38

            ScenarioTheme.paintStatus(g2, if (row.setup && step.status == RunStatus.PASS) RunStatus.PASS else step.status, indent, (height - 14) / 2, 14)

            // N° d'étape.
            g2.font = font.deriveFont(Font.PLAIN, font.size2D - 1f)
            g2.color = ScenarioTheme.muted
            // The step number is drawn at x = 60 and the signal at x = 84.
            var x = indent + 22
            g2.drawString(step.index.toString(), x, baseline(height))
            x += 24

            // Le signal envoyé, en gras hors préalables.
            g2.font = font.deriveFont(if (row.setup) Font.PLAIN else Font.BOLD)
            g2.color = if (row.setup) ScenarioTheme.muted else ScenarioTheme.foreground
            // 200 px are left for the source, the verdict and the time.
            val signal = ellipsize(step.definition.signal, g2.fontMetrics, width - x - 200)
            g2.drawString(signal, x, baseline(height))
            x += g2.fontMetrics.stringWidth(signal) + 8

            // D'où il part, sous le libellé que lui donne le scénario.
            g2.font = font.deriveFont(Font.PLAIN, font.size2D - 1f)
            g2.color = ScenarioTheme.muted
            // into is shown under the label the scenario definition gives it, or raw when there is
            // no run or no label; a step without into gets an empty source.
            val source = step.definition.into?.let { run?.definition?.label(it) ?: it }?.let { "depuis $it" } ?: ""
            // The width is clamped to zero because a long signal can push x past width − 130.
            g2.drawString(ellipsize(source, g2.fontMetrics, (width - x - 130).coerceAtLeast(0)), x, baseline(height))

            // Tant que l'étape n'est ni finie ni en cours, on affiche le nombre d'attendus, sans verdict.
            val passed = step.checks.count { it.ok == true }
            val total = step.checks.size
            // With 3 checks and 2 ok, a running or finished step shows "2/3", and a step not yet
            // started shows "3 attendus".
            val verdict = if (step.status.done || step.status == RunStatus.RUNNING) "$passed/$total" else "$total attendus"
            // A zero duration leaves the time column blank.
            val tail = if (step.durationMs > 0) seconds(step.durationMs) else ""

            g2.font = font.deriveFont(Font.PLAIN, font.size2D - 1f)
            // Largeur fixe réservée à la colonne du temps.
            val timeWidth = g2.fontMetrics.stringWidth("00 s")
            g2.drawString(tail, width - 12 - g2.fontMetrics.stringWidth(tail), baseline(height))

            g2.font = font.deriveFont(Font.BOLD, font.size2D - 1f)
            g2.color = when {
                step.status == RunStatus.FAIL -> ScenarioTheme.fail
                // Passed setup steps keep the muted color; only measured steps turn to the pass
                // color.
                step.status == RunStatus.PASS && !row.setup -> ScenarioTheme.pass
                else -> ScenarioTheme.muted
            }
            // The verdict ends 24 px plus the time column width from the right edge; the time
            // itself ends 12 px from it.
            g2.drawString(verdict, width - 24 - timeWidth - g2.fontMetrics.stringWidth(verdict), baseline(height))
        }

        private fun right(g2: Graphics2D, text: String, color: Color, y: Int) {
            g2.color = color
            // Right-aligns the text 12 px from the cell's right edge.
            g2.drawString(text, width - 12 - g2.fontMetrics.stringWidth(text), y)
        }

        private fun chevron(g2: Graphics2D, x: Int, cy: Int, open: Boolean) {
            g2.color = ScenarioTheme.muted
            g2.stroke = BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            // Open draws a downward V centred on x; closed draws a right-pointing arrowhead.
            if (open) { g2.drawLine(x - 4, cy - 2, x, cy + 2); g2.drawLine(x, cy + 2, x + 4, cy - 2) }
            else { g2.drawLine(x - 2, cy - 4, x + 2, cy); g2.drawLine(x + 2, cy, x - 2, cy + 4) }
        }
    }
}
