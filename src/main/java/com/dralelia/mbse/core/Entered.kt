package com.dralelia.mbse.core

/** A state reached. */
data class Entered(val state: String) : Event
