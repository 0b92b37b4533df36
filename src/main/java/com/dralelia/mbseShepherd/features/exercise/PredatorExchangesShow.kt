/*
 * Draws the exchange links on a diagram, and optionally colours them, all inside one session. For
 * each link it finds the two part shapes, reuses the port shapes already on them or creates new
 * ones, and draws the connector only when it has no path yet. Before drawing, it places the port
 * shapes so they face each other. Warnings and a summary line go into the shared report.
 */
package com.dralelia.mbseShepherd.features.exercise

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property

/**
 * The "Show predator exchanges" action. Everything it needs comes from the
 * invoking action.
 */
internal class PredatorExchangesShow(
    private val project: Project,
    private val links: List<PredatorExchanges.Link>,
    private val report: PredatorExchanges.Report,
    private val diagram: Diagram,
    private val diagramPe: DiagramPresentationElement,
    private val soiPart: Property,
    private val manager: PresentationElementsManager,
    private val colour: Boolean,
) : () -> Unit {

    /**
     * All edits run in one session, so the whole action is a single undoable step named after it.
     */
    override fun invoke() {
        SessionManager.getInstance().callInsideSession(project, "Show predator exchanges") {
            var coloured = 0
            for (link in links) {
                val fromPe = PredatorExchanges.partShape(diagramPe, link.fromPart, soiPart, report)
                val toPe = PredatorExchanges.partShape(diagramPe, link.toPart, soiPart, report)
                var line: PresentationElement? = diagramPe.findPresentationElement(link.connector, PresentationElement::class.java)
                val fromPortPe = PredatorExchanges.find(fromPe, link.fromPort)
                val toPortPe = PredatorExchanges.find(toPe, link.toPort)
                // A port shape already found on the part is reused. Otherwise a new port shape is
                // created on the part shape.
                val from = fromPortPe ?: manager.createShapeElement(link.fromPort, fromPe)
                val to = toPortPe ?: manager.createShapeElement(link.toPort, toPe)
                // A connector that already has a path is left in place. Only missing connectors
                // are laid out and drawn.
                if (line == null) {
                    // A port shape may be moved freely when it was not
                    // already shown on this diagram.
                    val loose: (PresentationElement?) -> Boolean = { portPe ->
                        portPe == null || portPe.diagramPresentationElement !== diagramPe
                    }
                    // Place the two port shapes so that they face each other.
                    if (from is ShapeElement && to is ShapeElement &&
                        fromPe is ShapeElement && toPe is ShapeElement
                    ) {
                        PredatorExchanges.facing(manager, from, loose(fromPortPe), fromPe,
                            to, loose(toPortPe), toPe)
                    }
                    // Each connector end whose part and role match the link's from side gets the
                    // from shape, and every other end gets the to shape. So ends[0] and ends[1]
                    // follow the connector's own end order.
                    val ends = link.connector.end.map { e ->
                        if (e.partWithPort == link.fromPart && e.role == link.fromPort) from else to
                    }
                    // A failed draw becomes a warning and the loop carries on. Line stays null, so
                    // no connector is coloured for that link.
                    runCatching { manager.createPathElement(link.connector, ends[0], ends[1]) }
                        .onFailure { report.warnings.add("Connector not drawn: ${it.message}") }
                        .onSuccess { line = it }
                }
                // Colour both port shapes and the connector by the exchange
                // kind, only when asked for.
                if (colour) {
                    val tone = link.exchange.kind.color
                    PredatorExchanges.color(manager, from, tone, tone)
                    PredatorExchanges.color(manager, to, tone, tone)
                    line?.let { PredatorExchanges.color(manager, it, line = tone, font = tone) }
                    // Counts links, not shapes: each link coloured adds one, whether or not its
                    // connector was drawn.
                    coloured++
                }
            }
            // With colour off or no links the count stays zero, and no summary is added.
            if (coloured > 0) {
                report.kept.add("$coloured exchanges coloured by kind on '${diagram.name}'")
            }
        }
    }
}
