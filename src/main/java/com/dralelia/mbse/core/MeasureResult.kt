package com.dralelia.mbse.core

/** A single Measure of Performance evaluation. */
data class MeasureResult(
    val mop: String,
    val value: String,
    val target: String,
    val met: Boolean?,
    val runs: List<String>,
    val note: String = "",
    val layer: String = ""
)
