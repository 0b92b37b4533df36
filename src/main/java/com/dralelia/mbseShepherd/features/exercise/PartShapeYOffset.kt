/*
 * Never returns null despite the nullable type; 100 gives 140.
 */
package com.dralelia.mbseShepherd.features.exercise

/** Next candidate y, 40 units further down. */
private object PartShapeYOffset : (Int) -> Int? {
    override fun invoke(it: Int) = it + 40
}
