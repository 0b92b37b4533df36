/*
 * Serialises the view's run to JSON and writes it to the given file as UTF-8, replacing its
 * content.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.io.File
import java.nio.charset.StandardCharsets
import org.json.JSONObject

// Écrit le `run` joué en JSON indenté (`UTF-8`).
internal class RunJsonExportWriter(private val view: ScenarioView) : (File) -> Unit {
    override operator fun invoke(it: File) {
        // Builds a JSONObject from the run's map, and toString(2) indents each nested level by two
        // spaces.
        val json = JSONObject(view.run.toMap()).toString(2)
        it.writeText(json, StandardCharsets.UTF_8)
    }
}
