/*
 * Maps a Class to its display text through LogicalOrganizer.nameOf, as a one-argument function
 * value.
 */
package com.dralelia.mbseShepherd.features.logicalorganizer

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class

private object ClassNameFormatterA : (Class) -> CharSequence {
    override fun invoke(it: Class): CharSequence {
        return LogicalOrganizer.nameOf(it)
    }
}
