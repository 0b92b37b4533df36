/*
 * Function object that presents the interaction from one shared holder on the given view and
 * writes the resulting name-to-count map into another shared holder, where callers read it after
 * invoking.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.Interaction
import kotlin.jvm.internal.Ref

/** Présente l'interaction dans la vue et en garde les comptes. */
internal class PresentInteraction(
    private val counts: Ref.ObjectRef<Map<String, Int>>,
    private val diagram: ScenarioSequenceDiagram,
    private val interaction: Ref.ObjectRef<Interaction>,
    private val view: DiagramPresentationElement,
) : () -> Unit {
    override fun invoke() {
        // If the interaction holder is still empty, this throws
        // UninitializedPropertyAccessException before anything is presented.
        counts.element = diagram.present(
            interaction.element
                ?: throw UninitializedPropertyAccessException("lateinit property interaction has not been initialized"),
            view,
        )
    }
}
