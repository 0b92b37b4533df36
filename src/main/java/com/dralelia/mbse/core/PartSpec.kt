package com.dralelia.mbse.core

/** A named part and its type. */
data class PartSpec(val name: String, val type: String)
