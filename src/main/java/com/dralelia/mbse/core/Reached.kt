/*
 * Measure met once the named state is reached, optionally within a step count.
 */
package com.dralelia.mbse.core

data class Reached(val state: String, val withinSteps: Int? = null) : Measure
