/*
 * Adds one to the shared report's signalsMoved count each time it is invoked.
 */
package com.dralelia.mbseShepherd.features.logicalorganizer


internal class LayerSignalsMoved(private val report: LogicalOrganizer.Report) : () -> Unit {
    override fun invoke() {
        report.signalsMoved += 1
    }
}
