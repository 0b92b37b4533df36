/*
 * Adds one to the shared report's signalsMoved count each time it is invoked.
 */
package com.dralelia.mbseShepherd.features.logicalorganizer


internal class SelectionSignalsMoved(private val report: LogicalOrganizer.Report) :
    () -> Unit {
    override fun invoke() {
        report.signalsMoved += 1
    }
}
