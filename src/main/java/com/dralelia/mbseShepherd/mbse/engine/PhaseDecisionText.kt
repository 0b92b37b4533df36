/*
 * Renders a phase decision as its package name, "treated" or "not treated", then its reason.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.PhaseDecision

private object PhaseDecisionText : (PhaseDecision) -> CharSequence {
    override fun invoke(p1: PhaseDecision): CharSequence =
        "${p1.phase.packageName}: ${if (p1.treated) "treated" else "not treated"} — ${p1.reason}"
}
