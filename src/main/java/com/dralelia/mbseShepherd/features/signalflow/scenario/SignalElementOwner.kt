/*
 * Function object mapping a UML element to its owner, which may be null.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element

/** Propriétaire d'un élément. */
private object SignalElementOwner : (Element) -> Element? {
    override fun invoke(element: Element): Element? = element.owner
}
