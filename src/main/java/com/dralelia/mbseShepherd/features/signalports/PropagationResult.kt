/*
 * Immutable tally of one propagation run: six counters, plus the connectors, ItemFlows and
 * warnings it touched. Partial results are combined with mergeWith, and summary renders the totals
 * as one line of text.
 */
package com.dralelia.mbseShepherd.features.signalports

import com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdinformationflows.InformationFlow
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector

/** Counters, touched elements and warnings collected during propagation. */
data class PropagationResult(
    val typedPorts: Int = 0,        // opposite ports that got a type/conjugate assigned
    val alreadyTypedPorts: Int = 0, // opposite ports that were already typed
    val conjugatedPorts: Int = 0,
    val createdItemFlows: Int = 0,
    val reusedItemFlows: Int = 0,
    val addedConveyed: Int = 0,
    val connectors: List<Connector> = emptyList(),
    val itemFlows: List<InformationFlow> = emptyList(),
    val warnings: List<String> = emptyList()
) {
    /**
     * Builds one comma-separated line with all six counters in a fixed order, for example "2
     * opposite port(s) typed, 0 already typed, ...".
     */
    fun summary(): String {
        val sb = StringBuilder()
        sb.append("$typedPorts opposite port(s) typed")
        sb.append(", $alreadyTypedPorts already typed")
        sb.append(", $conjugatedPorts (re)conjugated")
        sb.append(", $createdItemFlows ItemFlow(s) created")
        sb.append(", $reusedItemFlows reused")
        sb.append(", $addedConveyed conveyed item(s) added")
        // The warnings suffix is added only when at least one warning exists, with warnings
        // separated by " ; ".
        if (warnings.isNotEmpty()) sb.append(" - warnings: ").append(warnings.joinToString(" ; "))
        return sb.toString()
    }

    /**
     * Adds the two results counter by counter and concatenates their lists into a new result,
     * leaving both inputs unchanged. distinct removes repeated connectors and ItemFlows, keeping
     * the first occurrence, so an element touched by both results appears once. Warnings keep
     * their duplicates.
     */
    fun mergeWith(other: PropagationResult): PropagationResult = PropagationResult(
        typedPorts = typedPorts + other.typedPorts,
        alreadyTypedPorts = alreadyTypedPorts + other.alreadyTypedPorts,
        conjugatedPorts = conjugatedPorts + other.conjugatedPorts,
        createdItemFlows = createdItemFlows + other.createdItemFlows,
        reusedItemFlows = reusedItemFlows + other.reusedItemFlows,
        addedConveyed = addedConveyed + other.addedConveyed,
        connectors = (connectors + other.connectors).distinct(),
        itemFlows = (itemFlows + other.itemFlows).distinct(),
        warnings = warnings + other.warnings
    )
}
