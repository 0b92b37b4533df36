/*
 * Sorts ascending; decisions with equal phase numbers compare as zero, so a stable sort keeps
 * their input order.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.PhaseDecision

/** Orders phase decisions by their phase number. */
private object PhaseNumberOrder : Comparator<PhaseDecision> {
    override fun compare(a: PhaseDecision, b: PhaseDecision): Int = compareValues(a.phase.number, b.phase.number)
}
