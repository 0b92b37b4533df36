package com.dralelia.mbse.core

/**
 * Décision du filtre par phase : la phase retenue, si le bloc est traité, et la raison.
 */
data class PhaseDecision(val phase: Phase, val treated: Boolean, val reason: String)
