package com.dralelia.mbse.core

/** A state-machine transition from state [from] to state [to], with optional
 *  triggers ([on], [via]), [effect] and [delegate]. */
data class TransitionSpec(
    val from: String,
    val to: String,
    val on: List<String> = emptyList(),
    val via: String? = null,
    val effect: String? = null,
    val delegate: String? = null,
)
