/*
 * Draws newly created state-machine vertices and transitions onto an existing diagram. present
 * opens the diagram, resolves its frame, then places each vertex in ascending containment depth,
 * so an enclosing state's symbol exists before parentPresentation looks for it. Vertices that are
 * already drawn are only recorded in the LayoutManager list. Transitions are drawn afterwards,
 * once both end symbols exist, and a failure on one transition is swallowed.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.uml.BaseElement
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramFrameView
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex
import com.samares_engineering.omf.omf_core_framework.utils.factory.SysMLDiagramFactory
import com.samares_engineering.omf.omf_core_framework.utils.utils.diagrams.LayoutManager

/**
 * Presentation of the behaviour creation actions: shows the newly-created
 * `State`s / `Transition`s on their state machine's existing diagram.
 * Failures while adding vertex symbols are left to the caller to handle.
 *
 * Ordering : by containment depth (a vertex in the root region is parent-first,
 * so its presentation exists before any child is added under it).
 */
internal object LogicalTransitionStmDiagramDisplay {

    fun present(
        diagram: Diagram,
        newVertices: Collection<Vertex>,
        newTransitions: Collection<Transition>,
    ) {
        // Returning here only when neither vertices nor transitions were created.
        if (newVertices.isEmpty() && newTransitions.isEmpty()) return // nothing created -> touch nothing

        SysMLDiagramFactory.open(diagram)
        // A diagram with no project or no presentation aborts the call with the
        // IllegalStateException thrown by error.
        val project: Project = Project.getProject(diagram as BaseElement)
            ?: error("Diagram is not attached to a project")
        val diagramPe = project.getDiagram(diagram)
            ?: error("No presentation for diagram ${diagram.humanName}")

        // Insertion parent: the diagram frame if present, else the diagram itself.
        val frame = diagramPe.findPresentationElement(
            diagram, DiagramFrameView::class.java
        ) ?: diagramPe
        val layout = LayoutManager(diagramPe)
        val manager = PresentationElementsManager.getInstance()

        // Parent-first: root-region vertices (depth 0) before composite children.
        newVertices.distinctBy { it.id }
            .sortedBy { containmentDepth(it) }
            .forEach { vertex ->
                val parentPe = parentPresentation(diagramPe, frame, vertex)
                // Duplicate vertices are dropped by id, and an existing symbol is reused rather
                // than duplicated; either way the symbol joins allDisplayedElements.
                val existing = diagramPe.findPresentationElement(vertex, PresentationElement::class.java)
                if (existing != null) {
                    layout.allDisplayedElements.add(existing)
                } else {
                    layout.allDisplayedElements.add(
                        manager.createShapeElement(vertex, parentPe)
                    )
                }
            }

        // Transitions are handled after all vertices, so their ends can be found. A transition
        // that is already shown is skipped. One whose source or target has no symbol on this
        // diagram is left undrawn.
        newTransitions.distinctBy { it.id }.forEach { transition ->
            if (diagramPe.findPresentationElement(transition, PresentationElement::class.java) != null) return@forEach
            val source = diagramPe.findPresentationElement(transition.source, PresentationElement::class.java)
            val target = diagramPe.findPresentationElement(transition.target, PresentationElement::class.java)
            if (source != null && target != null) {
                runCatching {
                    // A self-transition has the same source and target, so it is created as a
                    // path from that single symbol back to itself.
                    if (transition.source == transition.target) manager.createPathElement(transition, source, source)
                    else manager.createPathElement(transition, source, target)
                } // best-effort: a failure leaves the transition without a symbol
            }
        }
    }

    /** Number of enclosing states (0 = root region). Sort key for parent-first ordering. */
    internal fun containmentDepth(vertex: Vertex): Int {
        // Each region owned by a state adds one level. The walk stops at a region with no state,
        // which is the root, or at an owner that is not a region. Example: a vertex in a region of
        // state S, where S sits in the root region, gives depth 1.
        var depth = 0
        var region: Region? = vertex.owner as? Region
        while (region != null) {
            val owningState: State = region.state ?: break
            depth++
            region = owningState.owner as? Region
        }
        return depth
    }

    /** The presentation under which [vertex]'s symbol is added (its region's presentation or state, else the frame). */
    private fun parentPresentation(
        diagramPe: DiagramPresentationElement,
        frame: PresentationElement,
        vertex: Vertex,
    ): PresentationElement {
        // A vertex with no owning region, a vertex in the root region, or a vertex whose enclosing
        // state has no symbol all fall back to the frame.
        val region: Region = vertex.owner as? Region ?: return frame
        val owningState: State = region.state ?: return frame
        val statePe = diagramPe.findPresentationElement(owningState, PresentationElement::class.java)
            ?: return frame
        // A composite state's regions are drawn inside it: prefer the region's own
        // nested presentation, else fall back to the state's presentation.
        return findDescendant(statePe, region) ?: statePe
    }

    /** Nested presentation of [element] under [parent], recursively, or null. */
    private fun findDescendant(parent: PresentationElement, element: Element): PresentationElement? {
        // The search is depth-first: a matching direct child is returned before that child's own
        // descendants are searched.
        for (child in parent.presentationElements) {
            if (child.element == element) return child
            findDescendant(child, element)?.let { return it }
        }
        return null
    }
}
