package com.dralelia.mbse.core

/** A measure of effectiveness of the mission, tied to one [objective]. */
data class Moe(
    val id: String,
    val definition: String,
    val unit: String,
    val target: String,
    val objective: String,
    val evaluatedBy: Method,
)
