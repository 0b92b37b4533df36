/*
 * Formats a planner end as "part.port" by looking up the end's part id among the block's parts.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class

internal class DescribeKeyCall(private val block: Class) : (AutoConnectPlanner.End) -> CharSequence {
    override fun invoke(end: AutoConnectPlanner.End): CharSequence {
        // If the id matches no part, or the end has none, only the port name is left.
        val part = end.part?.let { id -> AssemblyService.partsOf(block).firstOrNull { it.getID() == id } }
        return listOfNotNull(
            part?.let { p -> p.name?.takeIf { n -> n.isNotBlank() } ?: p.type?.name },
            end.port,
        ).joinToString(".")
    }
}
