/*
 * Tests whether any value is a UML Class, yielding false for null and every other object.
 */
package com.dralelia.mbseShepherd.features.logicalorganizer

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class

object ClassFilterPredicate : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean {
        return it is Class
    }
}
