/*
 * Paints a rounded pill for a run: a light tint of its status colour, the status icon, and a bold
 * label. The run is fetched through the lambda at each paint.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics

import javax.swing.JComponent

/** The run's state, drawn as a coloured pill. */
class StatusPill(private val run: () -> ScenarioRun) : JComponent() {

    init {
        preferredSize = Dimension(130, 28)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = ScenarioTheme.antialias(g.create())
        val status = run().status
        // A running run shows the pause colour only when the player is paused on this same run,
        // compared by identity.
        val label = if (status == RunStatus.RUNNING && ScenarioPlayer.paused && ScenarioPlayer.current === run()) {
            PAUSED to "EN PAUSE"
        } else {
            ScenarioTheme.color(status) to ScenarioTheme.label(status)
        }
        val (color, text) = label

        g2.color = ScenarioTheme.tint(color, 0.16)
        g2.fillRoundRect(0, 0, width - 1, height - 1, height, height)

        val dotY = (height - 16) / 2
        ScenarioTheme.paintStatus(g2, status, 8, dotY, 16)

        g2.font = font.deriveFont(Font.BOLD)
        g2.color = ScenarioTheme.blend(color, Color.BLACK, 0.8)
        // Centres the text vertically: the baseline sits (ascent - descent) / 2 below the middle.
        val baseline = (height + g2.fontMetrics.ascent - g2.fontMetrics.descent) / 2
        g2.drawString(text, 32, baseline)
        g2.dispose()
    }

    companion object {
        private val PAUSED = Color(0xD98E04)
    }
}
