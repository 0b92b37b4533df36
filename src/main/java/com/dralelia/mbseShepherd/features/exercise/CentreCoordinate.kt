/*
 * Picks one axis of a shape's bounding-box centre, with the axis fixed per instance by the
 * horizontal flag.
 */
package com.dralelia.mbseShepherd.features.exercise

import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement

/** Reads the centre coordinate of a shape — y when horizontal, otherwise x. */
private class CentreCoordinate(private val horizontal: Boolean) : (ShapeElement) -> Int {
    /**
     * toInt truncates the fractional centre, so 12.5 becomes 12.
     */
    override fun invoke(s: ShapeElement) =
        (if (horizontal) s.bounds.centerY else s.bounds.centerX).toInt()
}
