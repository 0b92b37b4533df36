/*
 * A flat Swing button that paints its own rounded background, vector glyph and label, and passes
 * itself to the action callback each time it fires. A mouse listener flips the hover flag and
 * repaints. paintComponent reads that flag together with enabled and primary to choose colours.
 * resize derives the preferred size from the glyph and the label, and set swaps both at runtime
 * before asking the layout to pick up the new size.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Polygon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JComponent

/**
 * Un bouton de la barre d'actions : plat, avec un glyphe tracé en vectoriel. Le fond change au survol,
 * il n'y a pas d'ombre.
 */
class FlatButton(
    private var glyph: Glyph?,
    private var label: String?,
    tooltip: String?,
    private val primary: Boolean = false,
    private val action: (JComponent) -> Unit,
) : JButton() {

    /**
     * Written only by the mouse listener and read only while painting. For a primary button it
     * darkens the fill even when disabled.
     */
    private var hover = false

    init {
        toolTipText = tooltip
        // With content fill, border, focus ring and opacity all off, paintComponent does every bit
        // of drawing, so the parent shows through the rounded corners.
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isOpaque = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addActionListener { action(this) }
        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) { hover = true; repaint() }
            override fun mouseExited(e: MouseEvent) { hover = false; repaint() }
        })
        resize()
    }

    /**
     * Change le glyphe et le libellé sans recréer le bouton, puis recalcule sa taille.
     * Sans effet si glyphe et libellé sont inchangés.
     */
    fun set(glyph: Glyph?, label: String?) {
        // An unchanged pair returns early, which skips a pointless relayout.
        if (glyph == this.glyph && label == this.label) return
        this.glyph = glyph
        this.label = label
        resize()
        // Without revalidate, the container would keep the old preferred size.
        revalidate()
        repaint()
    }

    /** Taille préférée calculée d'après le glyphe et la largeur du libellé en gras. */
    private fun resize() {
        val fm = getFontMetrics(font.deriveFont(Font.BOLD))
        // The label is measured in bold even though non-primary labels are drawn plain, so the
        // width never depends on primary. The 8 is the gap after the glyph.
        val textWidth = label?.let { fm.stringWidth(it) + if (glyph != null) 8 else 0 } ?: 0
        // The widths add up as 11 left padding, 14 for the glyph, the gap, the text, and 11 right
        // padding. For example, a glyph with a 40 px label gives 14+48+22 = 84 by 28, and a glyph
        // alone gives 36 by 28.
        preferredSize = Dimension((if (glyph != null) 14 else 0) + textWidth + 22, 28)
    }

    /**
     * Capping the maximum at the preferred size stops box layouts from stretching the button.
     */
    override fun getMaximumSize(): Dimension = preferredSize

    override fun paintComponent(g: Graphics) {
        // Drawing goes through a copy, so font, stroke and colour changes stay off the caller's
        // Graphics. The copy is disposed at the end.
        val g2 = ScenarioTheme.antialias(g.create())

        val enabled = isEnabled
        val fg = when {
            // Primary text stays white even when the button is disabled.
            primary -> Color.WHITE
            !enabled -> ScenarioTheme.tint(ScenarioTheme.muted, 0.6)
            else -> ScenarioTheme.foreground
        }
        if (primary) {
            g2.color = if (hover) ScenarioTheme.blend(ScenarioTheme.accent, Color.BLACK, 0.85)
                       else ScenarioTheme.accent
            // Using width-1 and height-1 keeps the rounded rectangle inside the component bounds.
            g2.fillRoundRect(0, 0, width - 1, height - 1, 8, 8)
        } else if (hover && enabled) {
            g2.color = ScenarioTheme.tint(ScenarioTheme.foreground, 0.10)
            g2.fillRoundRect(0, 0, width - 1, height - 1, 8, 8)
        }

        var x = 11
        glyph?.let {
            // This centres a 12 px glyph box vertically, so a height of 28 gives y = 8.
            paintGlyph(g2, it, x, (height - 12) / 2, fg)
            // This puts the label at x = 33, which matches the 11+14+8 used by resize.
            x += 22
        }
        label?.let {
            g2.font = font.deriveFont(if (primary) Font.BOLD else Font.PLAIN)
            g2.color = fg
            // The baseline at (height+ascent-descent)/2 centres the text vertically.
            g2.drawString(it, if (glyph == null) 11 else x, (height + g2.fontMetrics.ascent - g2.fontMetrics.descent) / 2)
        }
        g2.dispose()
    }

    /** Tracé minimal de chaque glyphe dans un carré d'environ 12 px. */
    private fun paintGlyph(g2: Graphics2D, glyph: Glyph, x: Int, y: Int, color: Color) {
        g2.color = color
        // Only the drawLine glyphs (EXPORT, PLUS) use this stroke, because fills ignore it.
        g2.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        when (glyph) {
            Glyph.PLAY -> g2.fillPolygon(Polygon(intArrayOf(x + 2, x + 12, x + 2), intArrayOf(y, y + 6, y + 12), 3))
            Glyph.PLAY_ALL -> {
                g2.fillPolygon(Polygon(intArrayOf(x, x + 7, x), intArrayOf(y + 1, y + 6, y + 11), 3))
                g2.fillPolygon(Polygon(intArrayOf(x + 6, x + 13, x + 6), intArrayOf(y + 1, y + 6, y + 11), 3))
            }
            Glyph.PAUSE -> {
                g2.fillRoundRect(x + 2, y, 3, 12, 2, 2)
                g2.fillRoundRect(x + 8, y, 3, 12, 2, 2)
            }
            Glyph.STEP -> {
                g2.fillPolygon(Polygon(intArrayOf(x + 1, x + 9, x + 1), intArrayOf(y, y + 6, y + 12), 3))
                g2.fillRoundRect(x + 10, y, 3, 12, 2, 2)
            }
            Glyph.STOP -> g2.fillRoundRect(x + 1, y + 1, 10, 10, 3, 3)
            // Flèche descendante posée sur une ligne de base.
            Glyph.EXPORT -> {
                g2.drawLine(x + 6, y, x + 6, y + 8)
                g2.drawLine(x + 2, y + 4, x + 6, y + 8)
                g2.drawLine(x + 10, y + 4, x + 6, y + 8)
                g2.drawLine(x, y + 12, x + 12, y + 12)
            }
            Glyph.PLUS -> {
                g2.drawLine(x + 6, y, x + 6, y + 12)
                g2.drawLine(x, y + 6, x + 12, y + 6)
            }
        }
    }
}
