/*
 * Shows a scenario run as a Swing list of full-width cards whose height follows their wrapped
 * text. The phases of the run are flattened once into rows, each phase header followed by its
 * steps, and one shared renderer draws whichever row it was last handed. The renderer's layout
 * code runs twice per row: first with no Graphics to measure the height, then with one to paint.
 * Both passes therefore go through the same steps and agree. A resize listener and refresh() make
 * the list measure its cells again without rebuilding the rows.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.util.Locale

import javax.swing.AbstractListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JViewport
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.UIManager

/**
 * Fil du scénario.
 *
 * Des cartes pleine largeur : chaque étape porte sa propre ligne
 * (intitulé, verdict, motif) et elle grandit quand le texte le demande.
 * Une phase entière tient dans la même largeur que ses étapes, dont elle
 * prolonge le rail.
 */
class ScenarioTimeline(private val run: ScenarioRun) : JList<TimelineRow>() {

    /**
     * Built once from run.phases and numbered from 1. For example, phases of 2 and 1 steps give
     * [Phase 1, step, step, Phase 2, step]. Later calls only redraw these same row objects.
     */
    private val rows = run.phases.flatMapIndexed { p, phase ->
        listOf(TimelineRow.Phase(phase, p + 1)) + phase.steps.map(TimelineRow::Step)
    }

    /**
     * Exposes the fixed rows list; changed() reports the whole range so every cell is measured
     * again.
     */
    private val rowModel = object : AbstractListModel<TimelineRow>() {
        override fun getSize() = rows.size
        override fun getElementAt(i: Int) = rows[i]
        fun changed() = fireContentsChanged(this, 0, rows.size - 1)
    }

    init {
        model = rowModel
        cellRenderer = Renderer()
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        background = ScenarioTheme.card

        // Setting fixedCellHeight to a different value and back forces the list UI to drop its
        // cached cell sizes. Setting -1 alone would not fire a change, because the value would
        // stay the same.
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                // Les cellules se mesurent à la largeur courante.
                fixedCellHeight = 10
                fixedCellHeight = -1
            }
        })
    }

    /** Relit [run] sans perdre la sélection ni le défilement. */
    fun refresh() {
        // The row count never changes, so firing a content change keeps selection and scroll
        // position while heights are recomputed.
        rowModel.changed()
        repaint()
    }

    /** Follows the viewport width down to the 420 px floor used by the renderer. */
    override fun getScrollableTracksViewportWidth() =
        (parent as? JViewport)?.let { it.width >= 420 } ?: super.getScrollableTracksViewportWidth()

    /**
     * Matches by identity (===), not equality, and returns -1 when the step or phase is not in the
     * list.
     */
    fun indexOf(step: StepRun) = rows.indexOfFirst { it is TimelineRow.Step && it.step === step }
    fun indexOf(phase: PhaseRun) = rows.indexOfFirst { it is TimelineRow.Phase && it.phase === phase }

    /** Puce d'un attendu ou d'une interdiction. */
    private class Chip(val text: String, val detail: String, val status: RunStatus, val struck: Boolean)

    /** Une puce placée dans la grille d'un fil. */
    private class Placed(val chip: Chip, val x: Int, val y: Int, val width: Int)

    companion object {
        /** Largeur de la gouttière (rail, puce et le filet de la phase). */
        private const val GUTTER = 44

        /** Position du rail, dans la gouttière. */
        private const val LINE_X = 24

        /** Hauteur d'une puce d'attendu ou d'interdiction. */
        private const val CHIP_HEIGHT = 22

        /** Marge intérieure horizontale d'une puce. */
        private const val CHIP_PAD = 9

        /** Coupe un texte en lignes qui tiennent dans [width] pixels. */
        fun wrap(text: String, fm: FontMetrics, width: Int): List<String> {
            // Blank text yields no lines. Each '\n' starts a new paragraph, and words are added
            // while the line still fits. With a width that holds "aa bb" but not "aa bb cc", the
            // result is ["aa bb", "cc"]. A word wider than the limit stays whole on its own line,
            // because a break only happens when the line already has text.
            if (text.isBlank()) return emptyList()
            val lines = mutableListOf<String>()
            for (paragraph in text.split('\n')) {
                var line = StringBuilder()
                for (word in paragraph.split(' ')) {
                    val next = if (line.isEmpty()) word else "$line $word"
                    if (fm.stringWidth(next) > width && line.isNotEmpty()) {
                        lines += line.toString()
                        line = StringBuilder(word)
                    } else {
                        line = StringBuilder(next)
                    }
                }
                if (line.isNotEmpty()) lines += line.toString()
            }
            return lines
        }
    }

    /**
     * One component serves every cell: getListCellRendererComponent stores row, selection and
     * index, and the following paint reads them, so the two must be called in that order.
     */
    private inner class Renderer : JComponent(), ListCellRenderer<TimelineRow> {
        private var row: TimelineRow? = null
        private var selected = false
        private var index = 0

        /**
         * Every font derives from the look-and-feel label font, falling back to Dialog 12 when
         * none is set.
         */
        private val base = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 12)
        private val title = base.deriveFont(Font.BOLD, base.size2D + 2f)
        private val bold = base.deriveFont(Font.BOLD, base.size2D + 1f)
        private val plain = base.deriveFont(Font.PLAIN, base.size2D + 1f)
        private val italic = base.deriveFont(Font.ITALIC, base.size2D)
        private val small = base.deriveFont(Font.PLAIN, base.size2D - 0.5f)

        override fun getListCellRendererComponent(
            list: JList<out TimelineRow>, value: TimelineRow, index: Int, isSelected: Boolean, cellHasFocus: Boolean,
        ): Component {
            row = value
            selected = isSelected
            this.index = index
            // The 420 floor keeps text widths positive before the list has been laid out with a
            // real width. For a phase, 420 − 60 − 150 leaves 210 px of text.
            val width = maxOf(list.width, 420)
            // Passing null Graphics only measures; the returned height becomes the cell's
            // preferred height.
            preferredSize = Dimension(width, layout(width, null))
            return this
        }

        override fun paintComponent(g: Graphics) {
            // Works on a copy of the Graphics so font, colour and stroke changes do not leak into
            // the list, and disposes it afterwards.
            val g2 = ScenarioTheme.antialias(g.create())
            g2.color = ScenarioTheme.card
            g2.fillRect(0, 0, width, height)
            if (selected) {
                g2.color = ScenarioTheme.tint(ScenarioTheme.accent, 0.1)
                g2.fillRoundRect(GUTTER - 6, 2, width - GUTTER, height - 4, 12, 12)
            }
            layout(width, g2)
            g2.dispose()
        }

        /** Pose la ligne, dessine si [g] est donné, et rend sa hauteur. */
        private fun layout(width: Int, g: Graphics2D?): Int {
            // A renderer that has not received a row yet measures as 0 high and draws nothing.
            return when (val current = row) {
                is TimelineRow.Phase -> phase(current, width, g)
                is TimelineRow.Step -> step(current.step, width, g)
                null -> 0
            }
        }

        private fun phase(row: TimelineRow.Phase, width: Int, g: Graphics2D?): Int {
            val phase = row.phase
            val status = phase.status
            val color = ScenarioTheme.color(phase)
            // The first phase sits closer to the top; later phases keep more space from the step
            // card above.
            val top = if (row.number == 1) 10 else 18

            val textX = GUTTER + 16
            // Keeps 150 px on the right free for the progress pill drawn at width − 16.
            val textWidth = width - textX - 150

            val goalLines = wrap(phase.definition.goal, metrics(italic), textWidth)
            // Ce qui doit être atteint pendant la phase, dans n'importe quel ordre.
            val chips = phase.reached.map { chip(it, it.ok, unknown = RunStatus.PENDING) }

            var y = top + 8
            val titleHeight = metrics(title).height

            // Chips start below the title, the goal lines and a caption line; the extra 28 px
            // leaves room for that caption.
            val lines = if (chips.isEmpty()) emptyList()
            else placeChips(chips, textX, y + titleHeight + goalLines.size * metrics(italic).height + 28, width - textX - 14)
            // The card ends 12 px below the lowest chip, or below the goal text when there are no
            // chips.
            val bottom = (lines.maxOfOrNull { it.y + CHIP_HEIGHT }
                ?: (y + titleHeight + goalLines.size * metrics(italic).height)) + 12

            if (g != null) {
                // Le fil part de loin pour se raccorder au rail des étapes : une phase se
                // reconnaît à son filet, pas à une rupture du trait.
                connector(g, from = if (row.number == 1) top + 20 else 0, to = bottom + 6)

                g.color = ScenarioTheme.tint(color, if (status == RunStatus.PENDING) 0.06 else 0.1)
                g.fillRoundRect(GUTTER - 4, top, width - GUTTER - 6, bottom - top, 14, 14)
                // Le filet latéral, large : c'est lui qui dit « phase » à l'œil, avant de lire le mot.
                g.color = ScenarioTheme.tint(color, 0.85)
                g.fillRoundRect(GUTTER - 4, top, 5, bottom - top, 5, 5)

                // The 26 px badge is centred on the rail. It is hollow while the phase is pending
                // and filled with a white number otherwise.
                val d = 26
                val cx = LINE_X - d / 2
                val cy = top + 8
                g.color = if (status == RunStatus.PENDING) ScenarioTheme.card else color
                g.fillOval(cx, cy, d, d)
                g.color = color
                g.stroke = BasicStroke(2f)
                g.drawOval(cx, cy, d, d)
                g.font = bold
                g.color = if (status == RunStatus.PENDING) color else Color.WHITE
                val n = row.number.toString()
                // Adding (d + ascent − descent) / 2 to the badge top centres the glyphs vertically
                // inside the circle.
                g.drawString(n, cx + (d - g.fontMetrics.stringWidth(n)) / 2, cy + (d + g.fontMetrics.ascent - g.fontMetrics.descent) / 2)

                g.font = title
                g.color = ScenarioTheme.foreground
                val name = ScenarioTheme.name(phase)
                g.drawString(name, textX, y + metrics(title).ascent)

                // Shows passed and total steps, such as "2/5 · label", right-aligned against the
                // card's right margin.
                pill(g, "${phase.stepsPassed}/${phase.steps.size} · ${ScenarioTheme.label(phase)}", color, width - 16, y)
                y += titleHeight + 2

                g.font = italic
                g.color = ScenarioTheme.muted
                for (line in goalLines) {
                    g.drawString(line, textX, y + metrics(italic).ascent)
                    y += metrics(italic).height
                }
                if (lines.isNotEmpty()) {
                    g.font = small
                    g.color = ScenarioTheme.muted
                    g.drawString("Atteints pendant la phase, dans n'importe quel ordre :", textX, y + 6 + metrics(small).ascent)
                }
                paintChips(g, lines)
            }
            // Matches the end of the connector, so the rail runs to the bottom edge of the cell.
            return bottom + 6
        }

        private fun step(step: StepRun, width: Int, g: Graphics2D?): Int {
            val definition = step.definition
            val textX = GUTTER + 16
            val textWidth = width - textX - 16
            var y = 10
            val head = metrics(bold)

            val note = wrap(definition.note, metrics(italic), textWidth)
            // Checks with no result show as running while the step runs and as pending otherwise.
            // Violations always become failed chips marked "(interdit)".
            val chips = step.checks.map { chip(it, it.ok, if (step.status == RunStatus.RUNNING) RunStatus.RUNNING else RunStatus.PENDING) } +
                step.violations.map { Chip(run.definition.label(it.path), "${it.state} (interdit)", RunStatus.FAIL, false) }
            // Only repeated neighbouring states are collapsed, so entries [A, A, B, A] read "A → B
            // → A". At most 8 attributes are listed, and each one is wrapped to the text width.
            val effects = step.entered.filterValues { it.isNotEmpty() }.map { (attr, states) ->
                val s = states.fold(emptyList<String>()) { acc, v -> if (acc.lastOrNull() == v) acc else acc + v }
                "↳ ${run.definition.label(attr)} : ${s.joinToString(" → ")}"
            }.take(8).flatMap { wrap(it, metrics(small), textWidth) }
            val warning = wrap(step.error.orEmpty(), metrics(small), textWidth)

            if (g != null) {
                // The last row stops its rail just below the status icon. Other rows ask for
                // Int.MAX_VALUE, which connector clamps to the cell height.
                val last = index == model.size - 1
                connector(g, 0, if (last) 22 else Int.MAX_VALUE)
                ScenarioTheme.paintStatus(g, step.status, LINE_X - 9, y + 2, 18)
                g.font = small
                g.color = ScenarioTheme.muted
                g.drawString("#${step.index}", textX, y + head.ascent)
                val offset = textX + g.fontMetrics.stringWidth("#${step.index}") + 8
                g.font = bold
                g.color = ScenarioTheme.foreground
                g.drawString(definition.signal, offset, y + head.ascent)
                val after = offset + g.fontMetrics.stringWidth(definition.signal) + 8
                g.font = plain
                g.color = ScenarioTheme.muted
                g.drawString("→ ${definition.into?.let { run.definition.label(it) } ?: "système simulé"}", after, y + head.ascent)

                // Uses the French locale, so 1534 ms reads "1,5 s". It is skipped when no duration
                // was recorded.
                if (step.durationMs > 0) {
                    val took = String.format(Locale.FRANCE, "%.1f s", step.durationMs / 1000.0)
                    g.font = small
                    g.drawString(took, width - 16 - g.fontMetrics.stringWidth(took), y + head.ascent)
                }
            }
            // y advances in both passes, so measuring and painting keep the same vertical
            // positions.
            y += head.height + 2

            if (note.isNotEmpty()) {
                // The null-safe calls let the measuring pass take exactly the same path without
                // drawing.
                g?.font = italic
                g?.color = ScenarioTheme.muted
                for (line in note) {
                    g?.drawString(line, textX, y + metrics(italic).ascent)
                    y += metrics(italic).height
                }
            }

            if (chips.isNotEmpty()) {
                val lines = placeChips(chips, textX, y + 6, textWidth)
                g?.let { paintChips(it, lines) }
                // maxOf cannot fail here, because a non-empty chip list always places at least one
                // chip.
                y = lines.maxOf { it.y + CHIP_HEIGHT } + 2
            }

            if (effects.isNotEmpty()) {
                y += 4
                g?.font = small
                g?.color = ScenarioTheme.muted
                for (line in effects) {
                    g?.drawString(line, textX, y + metrics(small).ascent)
                    y += metrics(small).height
                }
            }

            if (warning.isNotEmpty()) {
                y += 4
                g?.font = small
                g?.color = ScenarioTheme.fail
                for (line in warning) {
                    g?.drawString(line, textX, y + metrics(small).ascent)
                    y += metrics(small).height
                }
            }
            return y + 12
        }

        /**
         * Maps the three-state result to PASS, FAIL or the caller's status for a missing result.
         * ABSENT checks are drawn struck through.
         */
        private fun chip(check: Check, ok: Boolean?, unknown: RunStatus): Chip = Chip(
            run.definition.label(check.path), check.state,
            when (ok) { true -> RunStatus.PASS; false -> RunStatus.FAIL; null -> unknown },
            check.kind == CheckKind.ABSENT,
        )

        /**
         * Pose les puces à la file, à la largeur réelle du texte, et passe à la
         * ligne quand la suivante ne tient plus dans [width].
         */
        private fun placeChips(chips: List<Chip>, x0: Int, y0: Int, width: Int): List<Placed> {
            val fm = metrics(small)
            var x = x0
            var y = y0
            return chips.map { chip ->
                val w = CHIP_PAD * 2 + 14 + fm.stringWidth("${chip.text} · ") + fm.stringWidth(chip.detail)
                // Wrapping happens only after the first chip on a row, so a chip wider than the
                // area still gets a row to itself. For example, with width 200, chips of 120 and
                // 100 end up on two rows 27 px apart.
                if (x > x0 && x + w > x0 + width) {
                    x = x0
                    y += CHIP_HEIGHT + 5
                }
                // Leaves a 6 px gap before the next chip.
                Placed(chip, x, y, w).also { x += w + 6 }
            }
        }

        private fun paintChips(g: Graphics2D, placed: List<Placed>) {
            g.font = small
            val fm = g.fontMetrics
            for (p in placed) {
                val color = ScenarioTheme.color(p.chip.status)
                // Pending chips get a lighter fill than finished ones; the outline uses a fixed
                // stronger tint.
                g.color = ScenarioTheme.tint(color, if (p.chip.status == RunStatus.PENDING) 0.1 else 0.16)
                g.fillRoundRect(p.x, p.y, p.width, CHIP_HEIGHT, CHIP_HEIGHT, CHIP_HEIGHT)
                g.color = ScenarioTheme.tint(color, 0.45)
                g.stroke = BasicStroke(1f)
                g.drawRoundRect(p.x, p.y, p.width, CHIP_HEIGHT, CHIP_HEIGHT, CHIP_HEIGHT)

                ScenarioTheme.paintStatus(g, p.chip.status, p.x + CHIP_PAD - 2, p.y + 5, 12)
                // Centres the text baseline in the 22 px pill, using the same formula as the phase
                // badge.
                val baseline = p.y + (CHIP_HEIGHT + fm.ascent - fm.descent) / 2
                var x = p.x + CHIP_PAD + 14
                g.color = ScenarioTheme.muted
                g.drawString("${p.chip.text} · ", x, baseline)
                x += fm.stringWidth("${p.chip.text} · ")
                g.color = ScenarioTheme.foreground
                g.drawString(p.chip.detail, x, baseline)
                if (p.chip.struck) {
                    g.stroke = BasicStroke(1.3f)
                    // Only the detail is struck, at a third of the ascent above the baseline, with
                    // 1 px of overhang on each side.
                    val y = baseline - fm.ascent / 3
                    g.drawLine(x - 1, y, x + fm.stringWidth(p.chip.detail) + 1, y)
                }
            }
        }

        /**
         * Draws a 20 px high capsule whose right edge is at right, with 9 px of padding on each
         * side of the white text.
         */
        private fun pill(g: Graphics2D, text: String, color: Color, right: Int, top: Int) {
            g.font = small.deriveFont(Font.BOLD)
            val fm = g.fontMetrics
            val w = fm.stringWidth(text) + 18
            g.color = color
            g.fillRoundRect(right - w, top, w, 20, 20, 20)
            g.color = Color.WHITE
            g.drawString(text, right - w + 9, top + (20 + fm.ascent - fm.descent) / 2)
        }

        private fun connector(g: Graphics2D, from: Int, to: Int) {
            g.color = ScenarioTheme.line
            g.stroke = BasicStroke(2f)
            // Clamps the end to the cell height, so callers can pass Int.MAX_VALUE to mean "to the
            // bottom".
            g.drawLine(LINE_X, from, LINE_X, minOf(to, height))
        }

        /**
         * Font metrics come from the component rather than a Graphics, which lets the measuring
         * pass run with no Graphics at all.
         */
        private fun metrics(font: Font) = getFontMetrics(font)
    }
}
