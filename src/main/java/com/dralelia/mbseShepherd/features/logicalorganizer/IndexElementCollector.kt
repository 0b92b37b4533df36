/*
 * Sorts one element into one of three collections shared with its caller: interfaces into the
 * interfaces list, logical components into the components map keyed by id, and Signals into the
 * signals list. The when branches are tested in order, so an element that is both an interface and
 * a Signal lands only in interfaces.
 */
package com.dralelia.mbseShepherd.features.logicalorganizer

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

/**
 * Collects every interface / logical component / signal into the shared map + lists. An
 * element that is neither an interface, a logical component nor a Signal matches no branch
 * and is left out of the index. putIfAbsent on the id keys means the FIRST component with a
 * given id wins.
 */
private class IndexElementCollector(
    private val interfaces: ArrayList<Element>,
    private val stereotypes: LogicalOrganizer.Stereotypes,
    private val components: LinkedHashMap<String, Class>,
    private val signals: ArrayList<Signal>
) : (Element) -> Unit {
    override fun invoke(element: Element) {
        when {
            LogicalOrganizer.isInterface(element) -> interfaces.add(element)
            // The cast requires isLogicalComponent to accept only Class instances, since any other
            // type would throw ClassCastException here.
            LogicalOrganizer.isLogicalComponent(element, stereotypes) -> components.putIfAbsent(
                (element as Class).id, element
            )
            element is Signal -> signals.add(element)
        }
    }
}
