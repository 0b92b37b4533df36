/*
 * Returns the owner of an element, or null when it has none, as a one-argument function value.
 */
package com.dralelia.mbseShepherd.features.logicalorganizer

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element

private object ClaimedOwnerOfElement : (Element) -> Element? {
    override fun invoke(it: Element): Element? {
        return it.owner
    }
}
