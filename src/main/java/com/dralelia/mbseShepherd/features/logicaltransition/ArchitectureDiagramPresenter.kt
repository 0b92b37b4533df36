/*
 * Creates missing diagram symbols through PresentationElementsManager. For an internal block
 * diagram it draws each of a block's owned connectors between port symbols, adding port symbols to
 * part symbols where needed, and then hides port names across the whole diagram. For an activity
 * diagram it places top-level nodes in the frame and nested nodes inside their owners' symbols,
 * recording them in a map, and then draws edges between the recorded symbols. Both entry points
 * first resolve the diagram presentation through diagramPe, which throws if none exists. Creation
 * failures are caught per element, so one failure never stops the rest.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.uml.BaseElement
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramFrameView
import com.nomagic.magicdraw.uml.symbols.shapes.PortView
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

/** Draws connectors of an IBD and the nodes and edges of an activity diagram explicitly,
 *  creating the symbols that are not yet shown. */
internal object ArchitectureDiagramPresenter {

    /**
     * Shows the ports of every connector end, so the line is drawn port-to-port.
     * If an end's part symbol has no symbol for its port, the port is added to that
     * part's symbol. Returns human-readable errors; failures are returned, never thrown.
     */
    fun presentConnectors(ibd: Diagram, block: Class): List<String> {
        val diagramPe = diagramPe(ibd)
        val presenter = PresentationElementsManager.getInstance()
        val missing = mutableListOf<String>()
        for (connector in block.ownedConnector) {
            // A connector already shown anywhere in the diagram is skipped, so running this twice
            // does not duplicate lines.
            if (diagramPe.findPresentationElement(connector, PresentationElement::class.java) != null) {
                continue
            }
            val endViews = connector.end.map { end ->
                val port = end.role as? Port ?: return@map null
                // Without partWithPort the port sits on the block itself, so only a port symbol
                // already on the diagram is used and none is created.
                val part = end.partWithPort ?: return@map diagramPe.findPresentationElement(port, PresentationElement::class.java)
                val partView = diagramPe.findPresentationElement(part, PresentationElement::class.java) ?: return@map null
                // The part symbol's subtree is searched first so that an existing port symbol is
                // reused; a failed creation becomes null instead of throwing.
                descendant(partView, port) ?: runCatching { presenter.createShapeElement(port, partView) }.getOrNull()
            }
            // getOrNull makes a connector with fewer than two ends count as missing; ends after
            // the second are ignored.
            val source = endViews.getOrNull(0)
            val target = endViews.getOrNull(1)
            if (source == null || target == null) {
                missing += "connector " +
                    connector.end.joinToString(" - ") { e -> "${e.partWithPort?.name.orEmpty()}.${e.role?.name}" } +
                    ": port symbol missing"
                continue
            }
            runCatching { presenter.createPathElement(connector, source, target) }
                .onFailure { missing += "connector ${connector.id}: ${it.message}" }
        }
        hidePortNames(diagramPe)
        return missing
    }

    /** Walks every symbol under [parent] and keeps the port boxes visible but anonymous,
     *  showing their type only. Runs after all connectors were presented, so ports
     *  created above are covered too. */
    private fun hidePortNames(parent: PresentationElement) {
        for (pe in parent.presentationElements) {
            if (pe is PortView) {
                pe.showName = false
                pe.showType = true
            }
            hidePortNames(pe)
        }
    }

    /** Draws the activity's nodes and edges that have no symbol yet. */
    fun presentActivity(diagram: Diagram, activity: Activity) {
        val diagramPe = diagramPe(diagram)
        // With no frame symbol, top-level nodes are placed directly on the diagram.
        val frame = diagramPe.findPresentationElement(diagram, DiagramFrameView::class.java)
            ?: diagramPe
        val presenter = PresentationElementsManager.getInstance()
        val nodeViews = HashMap<ActivityNode, PresentationElement>()

        // Only nodes directly under the activity; nested ones are drawn inside their owners.
        val topNodes = activity.ownedElement.filterIsInstance<ActivityNode>()
        for (node in topNodes) {
            val view = diagramPe.findPresentationElement(node, PresentationElement::class.java)
                ?: runCatching { presenter.createShapeElement(node, frame) }.getOrNull() ?: continue
            nodeViews[node] = view
        }
        // Nesting runs only after every top-level node has its symbol, because presentNested
        // starts from the owner's entry in nodeViews.
        topNodes.forEach { presentNested(nodeViews, presenter, it) }

        for (edge in activity.edge) {
            if (diagramPe.findPresentationElement(edge, PresentationElement::class.java) != null) continue
            // An edge with an endpoint that has no symbol is skipped silently; unlike
            // presentConnectors, nothing is reported.
            val source = endpointPe(nodeViews, diagramPe, edge.source) ?: continue
            val target = endpointPe(nodeViews, diagramPe, edge.target) ?: continue
            runCatching { presenter.createPathElement(edge, source, target) }
        }
    }

    private fun diagramPe(diagram: Diagram): DiagramPresentationElement {
        val project = Project.getProject(diagram as BaseElement)
            ?: throw IllegalStateException("Diagram is not attached to a project")
        // ensureLoaded is called before the presentation is handed out, so its symbols are loaded
        // before any lookup.
        return project.getDiagram(diagram)?.apply { ensureLoaded() }
            ?: throw IllegalStateException("No presentation for diagram ${diagram.humanName}")
    }

    /**
     * Depth-first search that returns the first symbol of the element at any depth below parent;
     * parent itself is never checked.
     */
    private fun descendant(parent: PresentationElement, element: Element): PresentationElement? {
        for (child in parent.presentationElements) {
            if (child.element == element) return child
            descendant(child, element)?.let { return it }
        }
        return null
    }

    private fun presentNested(
        nodeViews: HashMap<ActivityNode, PresentationElement>,
        presenter: PresentationElementsManager,
        owner: ActivityNode,
    ) {
        // An owner without a symbol is skipped together with its whole subtree.
        val ownerView = nodeViews[owner] ?: return
        for (child in owner.ownedElement.filterIsInstance<ActivityNode>()) {
            // The search is limited to the owner's symbol, so a symbol for the child elsewhere on
            // the diagram is not reused.
            val view = descendant(ownerView, child)
                ?: runCatching { presenter.createShapeElement(child, ownerView) }.getOrNull() ?: continue
            nodeViews[child] = view
            presentNested(nodeViews, presenter, child)
        }
    }

    private fun endpointPe(
        nodeViews: HashMap<ActivityNode, PresentationElement>,
        diagramPe: DiagramPresentationElement,
        node: ActivityNode?,
    ): PresentationElement? {
        if (node == null) return null
        // The map comes first, so symbols created during this run are found before the
        // diagram-wide search.
        return nodeViews[node] ?: diagramPe.findPresentationElement(node, PresentationElement::class.java)
    }
}
