package com.dralelia.mbse.core

/** A trade study: candidate elements scored on the given criteria, with a
 *  [choice] and a justifying [rationale]. */
data class TradeOff(
    val name: String,
    val candidates: List<String>,
    val criteria: List<Criterion>,
    /** Per-candidate statement given instead of a score. */
    val unaffected: Map<String, String> = emptyMap(),
    val choice: String? = null,
    val rationale: String = "",
)
