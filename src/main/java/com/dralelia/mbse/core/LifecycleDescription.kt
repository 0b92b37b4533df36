package com.dralelia.mbse.core

/**
 * A [LifecycleModel] together with its requirements and waivers — the value returned by the
 * DSL.
 */
data class LifecycleDescription(
    val model: LifecycleModel,
    val requirements: List<Requirement>,
    val waivers: List<Waiver>,
) {
    /** The description as a [ModelSet]; the remaining slots keep their defaults. */
    fun toModelSet(): ModelSet = ModelSet(
        requirements = requirements,
        lifecycle = model,
        waivers = waivers,
    )
}
