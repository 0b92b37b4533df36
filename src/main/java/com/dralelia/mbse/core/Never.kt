package com.dralelia.mbse.core

/** Absence property. `unlessReceived` is the excused signal. */
data class Never(val state: String, val unlessReceived: String? = null) : Measure
