/*
 * A fixed-size card showing an uppercase label, a large value with a muted sub-line beside it, and
 * an optional gauge along the bottom edge. set replaces all four fields and repaints, and
 * paintComponent only reads them. Until set is called, the card shows a dash, an empty sub-line
 * and no gauge.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.util.Locale
import javax.swing.JComponent

/** Un indicateur clé, tracé à la main, avec une jauge optionnelle. */
class Kpi(private val label: String) : JComponent() {

    private var value = "—"
    private var sub = ""
    /**
     * A null value hides the gauge. Values outside 0..1 are clamped at paint time.
     */
    private var fraction: Double? = null
    private var color: Color = ScenarioTheme.accent

    init {
        preferredSize = Dimension(180, 58)
    }

    fun set(value: String, sub: String, fraction: Double?, color: Color) {
        this.value = value
        this.sub = sub
        this.fraction = fraction
        this.color = color
        // L'infobulle reprend le texte complet, la sous-ligne pouvant être tronquée à l'affichage.
        toolTipText = "$label : $value — $sub"
        repaint()
    }

    override fun paintComponent(g: Graphics) {
        val g2 = ScenarioTheme.antialias(g.create())
        g2.color = ScenarioTheme.card
        g2.fillRoundRect(0, 0, width - 1, height - 1, 10, 10)
        g2.color = ScenarioTheme.line
        g2.drawRoundRect(0, 0, width - 1, height - 1, 10, 10)

        g2.font = font.deriveFont(Font.PLAIN, font.size2D - 1f)
        g2.color = ScenarioTheme.muted
        // Locale.FRANCE keeps the uppercasing independent of the default locale.
        g2.drawString(label.uppercase(Locale.FRANCE), 12, 8 + g2.fontMetrics.ascent)

        g2.font = font.deriveFont(Font.BOLD, font.size2D + 5f)
        g2.color = ScenarioTheme.foreground
        val y = 22 + g2.fontMetrics.ascent
        g2.drawString(value, 12, y)
        val w = g2.fontMetrics.stringWidth(value)
        g2.font = font.deriveFont(Font.PLAIN, font.size2D - 1f)
        g2.color = ScenarioTheme.muted
        // La sous-ligne est tronquée à la largeur restante de la carte.
        val fm = g2.fontMetrics
        // The width left over is the card width minus the value width minus 34 (12 left margin, 10
        // gap, 12 right margin). With a 180 px card and a 60 px value, the sub-line gets 86 px.
        g2.drawString(ellipsize(sub, fm, width - w - 34), 12 + w + 10, y)

        fraction?.let { f ->
            val barWidth = width - 24
            g2.color = ScenarioTheme.line
            g2.fillRoundRect(12, height - 9, barWidth, 4, 4, 4)
            g2.color = color
            // The fill equals barWidth times the clamped fraction, so a 180 px card (bar 156) at
            // 0.5 fills 78 px. Any positive fraction fills at least 4 px, so 0.01 shows 4 px
            // instead of 1, while zero or a negative value fills nothing.
            g2.fillRoundRect(12, height - 9, (barWidth * f.coerceIn(0.0, 1.0)).toInt().coerceAtLeast(if (f > 0) 4 else 0), 4, 4, 4)
        }
        g2.dispose()
    }
}
