package com.dralelia.mbse.core

/** A measure of performance: the MOEs it [drives], the [requirement] that fixes it and its [measure]. */
data class Mop(
    val id: String,
    val definition: String,
    val unit: String,
    val target: String,
    val drives: List<String>,
    val requirement: String?,
    val evaluatedBy: Method = Method.SIMULATION,
    val measure: Measure? = null,
)
