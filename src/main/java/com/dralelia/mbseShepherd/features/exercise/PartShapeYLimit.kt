/*
 * Bounds a downward search: a drone at y 100 with height 50 accepts values below 550.
 */
package com.dralelia.mbseShepherd.features.exercise

import java.awt.Rectangle

/** True while y stays less than 400 units below the drone's bottom edge. */
private class PartShapeYLimit(private val drone: Rectangle) : (Int) -> Boolean {
    override fun invoke(it: Int) = it < drone.y + drone.height + 400
}
