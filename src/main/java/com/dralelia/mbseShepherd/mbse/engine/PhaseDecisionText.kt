/*
 * Renders a phase decision as its package name, "treated" or "not treated", then its reason.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.PhaseDecision

private object PhaseDecisionText : (PhaseDecision) -> CharSequence {
    override fun invoke(decision: PhaseDecision): CharSequence =
        "${decision.phase.packageName}: ${if (decision.treated) "treated" else "not treated"} — ${decision.reason}"
}
