/*
 * Makes sure a part appears on a diagram inside one session and can also set its bounds. The
 * part's symbol is looked up first and created only when it is missing, so a repeated call adds no
 * second symbol. A new symbol goes into the diagram frame when there is one.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramFrameView
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import java.awt.Rectangle

private class ShowPartAction(
    private val project: Project,
    private val diagramPe: DiagramPresentationElement,
    private val diagram: Diagram,
    private val part: Property,
    private val bounds: Map<String, Any?>?
) : () -> Unit {
    override fun invoke() {
        SessionManager.getInstance().callInsideSession(project, "Show part") {
            // When the diagram has no frame view, the diagram's own symbol becomes the parent.
            val frame: PresentationElement = diagramPe.findPresentationElement(diagram, DiagramFrameView::class.java) ?: diagramPe
            val pe = diagramPe.findPresentationElement(part, PresentationElement::class.java)
                ?: PresentationElementsManager.getInstance().createShapeElement(part, frame)
            // Bounds apply to existing and new symbols alike; a symbol that is not a shape, or
            // null bounds, leaves the geometry as it is.
            if (bounds != null && pe is ShapeElement) {
                PresentationElementsManager.getInstance()
                    .reshapeShapeElement(pe, Rectangle(bounds.int("x"), bounds.int("y"), bounds.int("w"), bounds.int("h")))
            }
        }
    }

    /**
     * Accepts any Number and truncates it, so 12.9 gives 12; a missing or non-numeric key throws
     * and ends the session call.
     */
    private fun Map<String, Any?>.int(key: String) = (this[key] as Number).toInt()
}
