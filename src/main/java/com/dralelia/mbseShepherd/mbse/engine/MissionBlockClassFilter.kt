/*
 * Accepts only UML Class instances; null or other elements give false.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class

internal object MissionBlockClassFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is Class
}
