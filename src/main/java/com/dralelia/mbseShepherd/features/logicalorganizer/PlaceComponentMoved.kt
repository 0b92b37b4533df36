/*
 * Adds one to the shared report's componentsMoved count each time it is invoked.
 */
package com.dralelia.mbseShepherd.features.logicalorganizer

import kotlin.jvm.internal.Lambda

internal class PlaceComponentMoved(private val report: LogicalOrganizer.Report) : Lambda<Unit>(0),
    Function0<Unit> {
    override fun invoke() {
        report.componentsMoved += 1
    }
}
