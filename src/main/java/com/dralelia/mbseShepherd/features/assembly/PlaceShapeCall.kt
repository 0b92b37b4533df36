/*
 * Moves and resizes one diagram shape inside its own "Place shape" session, reading the new
 * rectangle from a loosely typed map.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import java.awt.Rectangle

/**
 * Reshapes one symbol to the bounds given by the "x", "y", "w" and "h"
 * entries of [bounds], in one session.
 */
internal class PlaceShapeCall(
    private val project: Project,
    private val symbol: ShapeElement,
    private val bounds: Map<*, *>,
) : () -> Unit {
    override fun invoke() {
        SessionManager.getInstance().callInsideSession(project, "Place shape") {
            // Each of x, y, w and h must be a Number. A missing key or another type fails the cast
            // and throws. Fractions are truncated by toInt, so 10.7 becomes 10.
            PresentationElementsManager.getInstance().reshapeShapeElement(
                symbol,
                Rectangle(
                    (bounds["x"] as Number).toInt(),
                    (bounds["y"] as Number).toInt(),
                    (bounds["w"] as Number).toInt(),
                    (bounds["h"] as Number).toInt(),
                ),
            )
        }
    }
}
