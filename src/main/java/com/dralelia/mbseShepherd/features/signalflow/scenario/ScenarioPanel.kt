/*
 * Panel text helpers: pixel-width ellipsizing for labels and whole-second duration formatting.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.awt.FontMetrics
import java.util.Locale

/** Ellipsize `text` to `width` pixels in the metrics' font. */
fun ellipsize(text: String, fm: FontMetrics, width: Int): String {
    if (fm.stringWidth(text) <= width) return text
    var end = text.length
    // The loop trims one character at a time and stops at one character, so very narrow widths can
    // still overflow.
    while (end > 1 && fm.stringWidth(text.substring(0, end) + "…") > width) end--
    return text.substring(0, end) + "…"
}

/** Milliseconds as whole seconds in the French locale, e.g. "323 s". */
private fun seconds(millis: Long) = "%.0f s".format(Locale.FRANCE, millis / 1000.0)
