/*
 * Formats one bar segment as an empty HTML table cell, built from a pair of width and colour.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.awt.Color

// Cellule `HTML` d'une barre : largeur `w` et couleur de fond, sans contenu.
internal object SegmentCellFormatter : (Pair<Int, Color>) -> CharSequence {
    override operator fun invoke(pair: Pair<Int, Color>): CharSequence {
        val (w, color) = pair
        // Width is written without a unit, and height is always 6.
        return "<td bgcolor='${ScenarioTheme.hex(color)}' width='$w' height='6'></td>"
    }
}
