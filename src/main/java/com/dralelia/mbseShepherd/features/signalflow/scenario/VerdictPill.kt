/*
 * Paints a rounded status pill whose colour, glyph and centred bold label are read again from the
 * supplied status function on every repaint.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics

import javax.swing.JComponent

/** Coloured process-status pill with a colour-independent glyph. */
internal class VerdictPill(private val status: () -> RunStatus) : JComponent() {
    init {
        preferredSize = Dimension(130, 30)
    }

    override fun paintComponent(g: Graphics) {
        // Works on a copy of the graphics context so stroke and font changes stay local.
        val g2 = ScenarioTheme.antialias(g.create())
        val s = status()
        val c = ScenarioTheme.color(s)
        g2.color = c
        g2.fillRoundRect(0, 0, width - 1, height - 1, height, height)
        // haloed glyph on the left
        ScenarioTheme.paintStatus(g2, if (s == RunStatus.RUNNING) RunStatus.PENDING else s, 8, (height - 16) / 2, 16)
        // PASS and FAIL glyphs are drawn by paintStatus alone; other states get an extra ring
        if (s != RunStatus.PASS && s != RunStatus.FAIL) {
            g2.color = Color.WHITE
            g2.stroke = BasicStroke(2f)
            g2.drawOval(9, (height - 16) / 2 + 1, 14, 14)
        }
        g2.font = font.deriveFont(Font.BOLD, font.size2D + 1f)
        g2.color = Color.WHITE
        val txt = ScenarioTheme.label(s)
        val fm = g2.fontMetrics
        // Centres the label in the space right of the 30-pixel glyph area, leaving 10 pixels at
        // the right; e.g. width 130 and text width 50 give x = 30 + 40/2 = 50.
        val x = 30 + (width - 30 - 10 - fm.stringWidth(txt)) / 2
        g2.drawString(txt, x, (height + fm.ascent - fm.descent) / 2)
        g2.dispose()
    }
}
