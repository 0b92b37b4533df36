package com.dralelia.mbse.core

/** `requirement` is satisfied by the element `by`. */
data class Satisfy(val requirement: String, val by: String)
