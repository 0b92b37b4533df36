/*
 * Saves a snapshot of the view's scenario file into the given target file by delegating to
 * ScenarioPanel.snapshot.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.io.File

// Écrit une capture du scénario dans [it] via [ScenarioPanel.snapshot].
internal class SnapshotExportWriter(private val view: ScenarioView) : (File) -> Unit {
    override operator fun invoke(it: File) {
        ScenarioPanel.snapshot(view.file, it, null)
    }
}
