package com.dralelia.mbse.core

/**
 * Allocation of a behaviour ([source]) onto a [component].
 */
data class Allocation(val source: String, val component: String)
