package com.dralelia.mbse.core

/**
 * Result of the functional layer: the functional model and its waivers.
 */
data class FunctionalDescription(
    val model: FunctionalModel,
    val waivers: List<Waiver>,
) {
    /** Assemble a partial ModelSet and merge it into [base]. */
    fun toModelSet(base: ModelSet = ModelSet()) = base.merge(
        ModelSet(functional = model, waivers = waivers),
    )
}
