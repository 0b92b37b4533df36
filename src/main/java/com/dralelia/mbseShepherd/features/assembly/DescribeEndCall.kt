/*
 * Formats a connector end as "part.port" and falls back to the part's type name when the part name
 * is blank.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd

internal object DescribeEndCall : (ConnectorEnd) -> CharSequence {
    /**
     * Example: part "" typed "Motor" with role "out" gives "Motor.out". No part gives "out".
     */
    override fun invoke(end: ConnectorEnd): CharSequence =
        listOfNotNull(
            end.partWithPort?.let { part -> part.name?.takeIf { name -> name.isNotBlank() } ?: part.type?.name },
            end.role?.name,
        ).joinToString(".")
}
