/*
 * Holds a planned cascade deletion and carries it out. CascadeDeletePlanner builds it, and
 * CascadeDeleteAction shows its lists for confirmation before calling execute, which returns a
 * CascadeResult.
 */
package com.dralelia.mbseShepherd.features.cascadedelete

import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.DirectedRelationship
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector

/** A cascade deletion ready to be executed: [topLevel] are the roots to remove, [all] the elements
* removed with their content, [kept] the elements that are kept and the reason. */
internal class CascadePlan(
    val topLevel: List<Element>,
    val all: Set<Element>,
    val kept: List<KeptElement>
) {
    /**
     * Only the roots decide emptiness, so a plan with kept entries but no roots is still empty.
     */
    val isEmpty: Boolean get() = topLevel.isEmpty()

    /**
    * Removes the nodes of [topLevel] one by one, directed relationships and connectors before
    * the other nodes. Failures are collected instead of interrupting the removal.
    */
    fun execute(): CascadeResult {
        val manager = ModelElementsManager.getInstance()
        val failures = mutableListOf<String>()
        var removed = 0
        // The relations (directed) and the connectors come before their nodes in the order of deletion.
        val ordered = topLevel.sortedBy { if (it is DirectedRelationship || it is Connector) 0 else 1 }
        for (root in ordered) {
            // The label is taken before removal so that a failure message can still name the
            // element.
            val label = CascadeDeletePlanner.labelOf(root)
            // An element without owner is already gone: skipped without error.
            if (root.owner == null) continue
            runCatching { manager.removeElement(root) }
                .onSuccess { removed++ }
                .onFailure { failures += "$label: ${it.message}" }
        }
        // removed counts only roots, not the content deleted with them.
        return CascadeResult(removed, failures)
    }
}
