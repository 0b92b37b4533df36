/*
 * Adds one to the shared report's interfacesMoved count each time it is invoked.
 */
package com.dralelia.mbseShepherd.features.logicalorganizer


internal class SelectionInterfacesMoved(private val report: LogicalOrganizer.Report) :
    () -> Unit {
    override fun invoke() {
        report.interfacesMoved += 1
    }
}
