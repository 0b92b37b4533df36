/*
 * Maps a model element to its owner, which is null when it has none.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element

private object ElementOwner : (Element) -> Element? {
    override fun invoke(it: Element): Element? = it.owner
}
