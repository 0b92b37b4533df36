package com.dralelia.mbse.core

/** Justificación explícita de una violación. */
data class Waiver(val rule: String, val element: String, val because: String, val by: String)
