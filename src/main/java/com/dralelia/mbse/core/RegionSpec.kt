package com.dralelia.mbse.core

// ─────────────────────────────────────────────────────────────────────────────
// Modelo de datos del autómata
// ─────────────────────────────────────────────────────────────────────────────
data class RegionSpec(val name: String?, val initial: String, val states: List<StateSpec>, val transitions: List<TransitionSpec>)
