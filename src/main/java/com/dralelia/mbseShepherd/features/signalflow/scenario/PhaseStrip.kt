/*
 * Draws one rounded card per phase of the run, with a progress rail, a numbered title, a status
 * mark and a passed-step count, and passes a clicked phase to the callback. Both painting and
 * click hit-testing call segments(), which lays the cards out from the component's current width
 * each time. Because of this, the drawn cards and the clickable areas always line up, even after a
 * resize.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import javax.swing.JComponent

/**
 * The phases of a scenario: the [run]'s phases drawn as proportional,
 * clickable segments carrying a per-phase progress rail. Clicking a phase
 * hands it to [onSelect].
 */
class PhaseStrip(
    private val run: ScenarioRun,
    private val onSelect: (PhaseRun) -> Unit,
) : JComponent() {

    init {
        preferredSize = Dimension(600, 50)
        cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
        addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                // The range is inclusive, so a click on a card's right edge still selects that
                // card. Clicks that land in the 6 px gaps select nothing.
                segments().firstOrNull { (_, x, w) -> e.x in x..(x + w) }?.let { onSelect(it.first) }
            }
        })
        toolTipText = "Grandes étapes du scénario : cliquer pour aller à la phase"
    }

    /** (phase, x, width) — widths weighted by step count (min one unit). */
    private fun segments(): List<Triple<PhaseRun, Int, Int>> {
        val gap = 6
        // Each weight is the step count (at least 1) plus one. An empty phase weighs 2 and a
        // 3-step phase weighs 4, so small phases stay clickable.
        val weights = run.phases.map { (it.steps.size.coerceAtLeast(1)) + 1 }
        val total = weights.sum().coerceAtLeast(1)
        // This is the width left after the gaps. For a width of 600 and three phases, that is 600
        // - 12 = 588.
        val usable = width - gap * (run.phases.size - 1).coerceAtLeast(0)
        val out = mutableListOf<Triple<PhaseRun, Int, Int>>()
        var x = 0
        // The last card takes whatever width remains, which absorbs integer rounding. With weights
        // 2, 4, 4 and 588 usable pixels, the widths are 117, 235, then 600 - 364 = 236.
        run.phases.forEachIndexed { i, phase ->
            val w = if (i == run.phases.size - 1) width - x else usable * weights[i] / total
            out += Triple(phase, x, w)
            x += w + gap
        }
        return out
    }

    override fun paintComponent(g: Graphics) {
        val g2 = ScenarioTheme.antialias(g.create())
        val arc = 12
        val base = font
        segments().forEachIndexed { i, (phase, x, w) ->
            val phaseColor = ScenarioTheme.color(phase)
            // Card background.
            g2.color = ScenarioTheme.tint(phaseColor, if (phase.status == RunStatus.PENDING) 0.10 else 0.18)
            g2.fillRoundRect(x, 0, w, height - 1, arc, arc)
            // Progress rail under the card: finished steps over all steps of this phase.
            val done = phase.steps.count { it.status.done }
            // A phase with no steps shows zero progress, which avoids dividing by zero.
            val progress = if (phase.steps.isEmpty()) 0.0 else done.toDouble() / phase.steps.size
            g2.color = ScenarioTheme.tint(phaseColor, 0.85)
            // Any nonzero progress draws at least 6 px, so one finished step in a long phase stays
            // visible.
            g2.fillRoundRect(x + 8, height - 10, (((w - 16) * progress).toInt()).coerceAtLeast(if (progress > 0) 6 else 0), 4, 4, 4)
            g2.color = ScenarioTheme.tint(phaseColor, 0.25)
            // The unfilled track starts where the unclamped filled length ends and covers the rest
            // of the rail.
            g2.fillRoundRect(x + 8 + ((w - 16) * progress).toInt(), height - 10, ((w - 16) * (1 - progress)).toInt(), 4, 4, 4)
            // Title line: "N. NAME".
            g2.font = base.deriveFont(Font.BOLD)
            g2.color = ScenarioTheme.foreground
            val title = "${i + 1}. ${ScenarioTheme.name(phase)}"
            // The title may use up to w - 40 px, which leaves room for the status mark drawn 24 px
            // from the card's right edge.
            g2.drawString(title.ellipsize(g2.fontMetrics, w - 40), x + 10, 8 + g2.fontMetrics.ascent)
            ScenarioTheme.paintStatus(g2, phase.status, x + w - 24, 8, 14)
            // Passed steps over the phase's step count.
            g2.font = base.deriveFont(Font.PLAIN, base.size2D - 1f)
            g2.color = ScenarioTheme.muted
            g2.drawString(
                "${phase.stepsPassed}/${phase.steps.size} étapes",
                x + 10, 26 + g2.fontMetrics.ascent,
            )
        }
        // Disposes only the copy made by create(), leaving the caller's Graphics untouched.
        g2.dispose()
    }

    private fun String.ellipsize(fm: java.awt.FontMetrics, width: Int): String {
        if (fm.stringWidth(this) <= width) return this
        var cut = length
        // Drops one character at a time until the text plus the ellipsis fits. It stops at one
        // character, so a very narrow card can still overflow.
        while (cut > 1 && fm.stringWidth(substring(0, cut) + "…") > width) cut--
        return substring(0, cut) + "…"
    }
}
