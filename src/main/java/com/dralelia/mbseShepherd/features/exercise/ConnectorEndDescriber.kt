/*
 * Turns a connector end into a dotted label, so an end lacking a part yields just the role name.
 */
package com.dralelia.mbseShepherd.features.exercise

import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd

/** Describes a connector end as `Part.Port`, skipping whichever name is missing. */
private object ConnectorEndDescriber : (ConnectorEnd) -> CharSequence {
    override fun invoke(e: ConnectorEnd) =
        listOfNotNull(e.partWithPort?.name, e.role?.name).joinToString(".")
}
