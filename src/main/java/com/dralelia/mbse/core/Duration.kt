package com.dralelia.mbse.core

/** Elapsed time between two events. */
data class Duration(val from: Event, val to: Event) : Measure
