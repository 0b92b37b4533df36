/*
 * Adds one to the shared report's componentsMoved count each time it is invoked.
 */
package com.dralelia.mbseShepherd.features.logicalorganizer


internal class FileSingleComponentMoved(private val report: LogicalOrganizer.Report) : () -> Unit {
    override fun invoke() {
        report.componentsMoved += 1
    }
}
