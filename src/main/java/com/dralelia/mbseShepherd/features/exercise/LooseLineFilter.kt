/*
 * Keeps presentation elements that no diagram line uses as either end, treating null as
 * unattached.
 */
package com.dralelia.mbseShepherd.features.exercise

import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement

/**
 * True when the element is null or no line on the diagram has it as client or
 * supplier.
 */
private class LooseLineFilter(private val diagramPe: DiagramPresentationElement) :
    (PresentationElement?) -> Boolean {
    override fun invoke(pe: PresentationElement?): Boolean {
        if (pe == null) return true
        // === compares identity, so only the very same element object counts, and the lines are
        // looked up again on every call.
        return PredatorExchanges.lines(diagramPe).none { it.client === pe || it.supplier === pe }
    }
}
