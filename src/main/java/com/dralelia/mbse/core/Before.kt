package com.dralelia.mbse.core

/** `first` must occur earlier than `then` in each scenario. */
data class Before(val first: Event, val then: Event) : Measure
