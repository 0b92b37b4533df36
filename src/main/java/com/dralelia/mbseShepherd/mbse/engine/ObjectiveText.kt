/*
 * Renders an objective as its id, a colon, then its text.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.Objective

private object ObjectiveText : (Objective) -> CharSequence {
    override fun invoke(p1: Objective): CharSequence = "${p1.id}: ${p1.text}"
}
