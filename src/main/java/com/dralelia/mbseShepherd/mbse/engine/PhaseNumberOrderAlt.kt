/*
 * Uses the same ascending rule as the other comparator; ties return zero, so a stable sort leaves
 * them in their original order.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.PhaseDecision

/** Orders phase decisions by their phase number. */
private object PhaseNumberOrderAlt : Comparator<PhaseDecision> {
    override fun compare(a: PhaseDecision, b: PhaseDecision): Int = compareValues(a.phase.number, b.phase.number)
}
