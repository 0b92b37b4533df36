/*
 * Renders an objective as its id, a colon, then its text.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.Objective

private object ObjectiveText : (Objective) -> CharSequence {
    override fun invoke(objective: Objective): CharSequence = "${objective.id}: ${objective.text}"
}
