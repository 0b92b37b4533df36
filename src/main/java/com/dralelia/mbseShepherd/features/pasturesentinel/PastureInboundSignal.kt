package com.dralelia.mbseShepherd.features.pasturesentinel

/** Inbound pasture signal name with its id. */
data class PastureInboundSignal(
    val signal: String,
    val id: String
)
