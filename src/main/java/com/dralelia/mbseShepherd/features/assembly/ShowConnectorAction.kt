/*
 * Draws a model connector as a path on a diagram inside one session and returns the new path. Each
 * connector end leads to the symbol of its part with port, then to a symbol of the end's role
 * found anywhere beneath that symbol or created inside it. The path then joins the two symbols
 * found or created this way.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.paths.PathElement
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd

private class ShowConnectorAction(
    private val project: Project,
    private val connector: Connector,
    private val diagramPe: DiagramPresentationElement
) : () -> PathElement {
    override fun invoke(): PathElement =
        SessionManager.getInstance().callInsideSession(project, "Show connector") {
            val manager = PresentationElementsManager.getInstance()
            // For each end, find the part's symbol on the diagram and reuse the role's symbol inside it,
            // or create one there when it is not shown yet.
            val attachments = connector.end.map { end ->
                val partPe = diagramPe.findPresentationElement(end.partWithPort, PresentationElement::class.java)
                    ?: error("part of '${end.role?.name}' is not on the diagram")
                searchPresentation(end, partPe)
                    ?: manager.createShapeElement(end.role, partPe)
            }
            // Uses only the first two ends: the first end's symbol is the first attachment and the
            // second end's symbol is the other.
            manager.createPathElement(connector, attachments[0], attachments[1])
        }

    /**
     * Depth-first search below parent, not counting parent itself, that returns the first symbol
     * whose element is the role; a role symbol nested in a port inside the part is still found,
     * and null means there is none at any depth.
     */
    private fun searchPresentation(end: ConnectorEnd, parent: PresentationElement): PresentationElement? {
        parent.presentationElements.forEach { child ->
            if (child.element == end.role) return child
            searchPresentation(end, child)?.let { return it }
        }
        return null
    }
}
