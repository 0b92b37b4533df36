/*
 * Draws a strip of rounded pills for the bound run: one grouped pill for all setup phases, then
 * one pill per measured phase, with chevrons between them. `chips()` rebuilds the list and its
 * layout from the current run and width on every paint and every click, so hit areas always match
 * what was drawn. Until `bind` is called nothing is drawn and clicks do nothing. A click passes
 * the pill's target to `onSelect`: the list of setup phases for the grouped pill, or a single
 * phase otherwise.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JComponent

/**
 * Bandeau des grandes étapes : les phases de préparation sont regroupées dans un chip « Préalables » unique,
 * suivies des phases mesurées. Chaque chip est cliquable (notifie la phase choisie) et affiche un pictogramme
 * d'état + l'avancement (réussis/total).
 */
internal class PhaseChips(private val onSelect: (Any) -> Unit) : JComponent() {

    /**
     * `target` is `Any` because the grouped pill carries a list of phases. `x` and `w` are set by
     * the layout loop in `chips()`.
     */
    private class Chip(val target: Any, val text: String, val count: String, val status: RunStatus,
                       val color: Color, var x: Int = 0, var w: Int = 0)

    private var run: ScenarioRun? = null

    init {
        preferredSize = Dimension(600, 30); maximumSize = Dimension(Int.MAX_VALUE, 30)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = "Grandes étapes : cliquer pour aller à la phase"
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // The range includes both ends, so a click on a pill's right edge still counts.
                // Clicks in the 18 px gaps match no pill.
                chips().firstOrNull { e.x in it.x..(it.x + it.w) }?.let { onSelect(it.target) }
            }
        })
    }

    fun bind(run: ScenarioRun) { this.run = run; repaint() }

    private fun chips(): List<Chip> {
        val run = this.run ?: return emptyList()
        val bold = getFontMetrics(font.deriveFont(Font.BOLD))
        val small = getFontMetrics(font.deriveFont(Font.PLAIN, font.size2D - 1f))
        val all = ArrayList<Chip>()

        // Préalables : un seul chip regroupant toutes les phases de préparation.
        val setup = run.phases.filter { it.definition.setup }
        if (setup.isNotEmpty()) {
            val st = when {
                // The order sets priority: any `FAIL` wins, then any `RUNNING`. The result is
                // `PASS` only when every setup phase passed, so a mix of `PASS` and `PENDING`
                // stays `PENDING`.
                setup.any { it.status == RunStatus.FAIL } -> RunStatus.FAIL
                setup.any { it.status == RunStatus.RUNNING } -> RunStatus.RUNNING
                setup.all { it.status == RunStatus.PASS } -> RunStatus.PASS
                else -> RunStatus.PENDING
            }
            // A fully passed setup group uses the pending colour rather than the pass colour.
            val c = if (st == RunStatus.PASS) ScenarioTheme.pending else ScenarioTheme.color(st)
            all.add(Chip(setup, "Préalables",
                "${setup.size} phase${if (setup.size > 1) "s" else ""}", st, c))
        }
        // Phases mesurées, l'une après l'autre.
        run.measuredPhases.forEachIndexed { i, p ->
            all.add(Chip(p, "${i + 1}. ${p.definition.name}",
                "${p.stepsPassed}/${p.steps.size}", p.status, ScenarioTheme.color(p.status)))
        }

        val gap = 18
        // Natural width is 34 for the icon area, then the bold label, 8 of spacing, the count, and
        // 12 of right padding.
        val natural = all.map { 34 + bold.stringWidth(it.text) + 8 + small.stringWidth(it.count) + 12 }
        val total = (all.size - 1) * gap
        // Pills shrink together when they do not fit, but never grow. For example, width 600 with
        // 3 pills leaves 564 after gaps; a natural sum of 800 gives a factor of about 0.705. The
        // floor of 1 avoids dividing by zero.
        val factor = ((width - total).toDouble() / natural.sum().coerceAtLeast(1)).coerceAtMost(1.0)
        var x = 0
        all.forEachIndexed { i, c ->
            c.x = x; c.w = (natural[i] * factor).toInt().coerceAtLeast(60); x += c.w + gap
        }
        return all
    }

    override fun paintComponent(g: Graphics) {
        // The drawing uses a copy of the graphics, so font and stroke changes do not leak out; the
        // copy is disposed at the end.
        val g2 = ScenarioTheme.antialias(g.create())
        val all = chips()
        all.forEachIndexed { i, c ->
            // pilule de fond teintée selon l'état de la phase
            g2.color = ScenarioTheme.tint(c.color, if (c.status == RunStatus.PENDING) 0.08 else 0.16)
            g2.fillRoundRect(c.x, 1, c.w, height - 2, height - 2, height - 2)

            // pictogramme d'état
            ScenarioTheme.paintStatus(g2, c.status, c.x + 8, (height - 14) / 2, 14)

            // compteur d'avancement, calé à droite
            g2.font = font.deriveFont(Font.PLAIN, font.size2D - 1f)
            val cw = g2.fontMetrics.stringWidth(c.count)
            g2.color = ScenarioTheme.muted
            g2.drawString(c.count, c.x + c.w - cw - 12, (height + g2.fontMetrics.ascent - g2.fontMetrics.descent) / 2)

            // libellé (tronqué si besoin)
            g2.font = font.deriveFont(Font.BOLD)
            g2.color = ScenarioTheme.foreground
            // Label space is the pill width minus the icon area, the count width and padding. It
            // is passed to `ellipsize`.
            val avail = c.w - 34 - cw - 18
            g2.drawString(ellipsize(c.text, g2.fontMetrics, avail),
                c.x + 28, (height + g2.fontMetrics.ascent - g2.fontMetrics.descent) / 2)

            // séparateur chevron entre étapes
            if (i < all.size - 1) {
                val cy = height / 2
                g2.color = ScenarioTheme.muted
                g2.stroke = BasicStroke(1.5f)
                // The chevron sits inside the 18 px gap, 7 to 11 px past the pill's right edge.
                g2.drawLine(c.x + c.w + 7, cy - 4, c.x + c.w + 11, cy)
                g2.drawLine(c.x + c.w + 11, cy, c.x + c.w + 7, cy + 4)
            }
        }
        g2.dispose()
    }
}
