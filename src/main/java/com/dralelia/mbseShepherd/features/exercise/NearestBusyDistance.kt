/*
 * Finds the smallest gap between a coordinate and a fixed list of occupied coordinates.
 */
package com.dralelia.mbseShepherd.features.exercise

import kotlin.math.abs

/** Absolute distance from `at` to the nearest busy coordinate, or `Int.MAX_VALUE` if there is none. */
private class NearestBusyDistance(private val busy: List<Int>) : (Int) -> Int {
    /**
     * An empty list makes minOfOrNull return null, hence the fallback.
     */
    override fun invoke(at: Int) = busy.minOfOrNull { abs(it - at) } ?: Int.MAX_VALUE
}
