/*
 * Writes the view's markdown to the given file as UTF-8, replacing any content it already had.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.io.File
import java.nio.charset.StandardCharsets

// Écrit le markdown du run en `UTF-8` dans [it].
internal class MarkdownExportWriter(private val view: ScenarioView) : (File) -> Unit {
    override operator fun invoke(it: File) {
        it.writeText(view.markdown(), StandardCharsets.UTF_8)
    }
}
