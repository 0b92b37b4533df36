/*
 * Adds state machine diagram overviews to the parts shown on an internal block diagram, and
 * removes them again. For each target part, show finds the diagrams under the state machines of
 * the part's type. It reuses or creates one embedded diagram shape per diagram and stacks them
 * from the part's top-left corner. It then grows the part box so the shapes fit. hide deletes only
 * those embedded shapes whose diagram belongs to the part's type, and both operations report their
 * counts in a Result.
 */
package com.dralelia.mbseShepherd.features.stmoverview

import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramShape
import com.nomagic.magicdraw.uml.symbols.shapes.PartView
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property

import java.awt.Rectangle
import kotlin.math.max

/**
 * Embeds state machine (STM) diagram overviews in IBD parts: each part whose type owns a
 * state machine gets an embedded, auto-scaling overview shape per STM diagram, stacked inside
 * its IBD box. Parts without an STM diagram get none and are reported instead. An overview
 * already embedded for a (part, STM) pair is reused and repositioned instead of duplicated.
 */
object StmOverviewService {

    /**
     * Holds the counts from one run. show fills only embedded, alreadyShown and withoutDiagram,
     * and hide fills only removed, so the other fields stay zero or empty.
     */
    data class Result(
        val embedded: Int,
        val alreadyShown: Int,
        val removed: Int,
        val withoutDiagram: List<String>
    ) {
        fun summary(): String = buildString {
            append("$embedded STM overview(s) embedded, $alreadyShown already shown, $removed removed")
            // For example, Result(2, 1, 0, ["p1 (Motor)"]) reads "2 STM overview(s) embedded, 1
            // already shown, 0 removed, no STM diagram for: p1 (Motor)."
            if (withoutDiagram.isEmpty()) append('.')
            else append(", no STM diagram for: ${withoutDiagram.joinToString()}.")
        }
    }

    /**
     * This is false for a null presentation or a missing diagram type, because the safe calls
     * yield null. Any type string other than this exact one is also false.
     */
    fun isInternalBlockDiagram(diagramPe: DiagramPresentationElement?): Boolean =
        diagramPe?.diagramType?.type == "SysML Internal Block Diagram"

    /**
     * The STM diagrams of [block]: state machine diagrams whose owner chain contains one of the
     * block's state machines (a block with several STMs may carry several overviews).
     */
    fun stmDiagramsOf(block: Class, project: Project): List<Diagram> {
        val machines = StmSignalScanner.stateMachinesOf(block)
        // A block without state machines returns at once, without scanning every diagram in the
        // project.
        if (machines.isEmpty()) return emptyList()
        return project.diagrams.mapNotNull { diagramPe ->
            if (diagramPe.diagramType?.type != "SysML State Machine Diagram") return@mapNotNull null
            val diagram = diagramPe.diagram ?: return@mapNotNull null
            // Walks up the owner chain to the root, where the owner is null. A diagram owned by an
            // element nested under a machine therefore still matches, not only one owned directly
            // by it.
            var owner: Element? = diagram.owner
            while (owner != null) {
                if (owner in machines) return@mapNotNull diagram
                owner = owner.owner
            }
            null
        }
    }

    /** The part targets of an IBD: the PartViews whose elements are properties, one per view. */
    fun partTargetsOf(ibdPe: DiagramPresentationElement): List<PartTarget> =
        ibdPe.findPresentationElements(PartView::class.java)
            .mapNotNull { partPe -> (partPe.element as? Property)?.let { PartTarget(it, partPe) } }
            .distinctBy { it.partPe }

    /** The part target of [part] on the IBD (null when the part is not shown there). */
    fun partTargetOf(ibdPe: DiagramPresentationElement, part: Property): PartTarget? {
        // A part with no PartView on this IBD gives null instead of a target.
        val partPe = ibdPe.findPresentationElement(part, PartView::class.java) ?: return null
        return PartTarget(part, partPe)
    }

    /** The (loaded on demand) IBD presentation for [diagram], or null when not an IBD. */
    fun ibdPresentation(project: Project, diagram: Diagram): DiagramPresentationElement? {
        val ibdPe = project.getDiagram(diagram) ?: return null
        if (!isInternalBlockDiagram(ibdPe)) return null
        // Loads the diagram only when it is not loaded yet, so callers can search its presentation
        // elements afterwards.
        if (!ibdPe.isLoaded) ibdPe.ensureLoaded()
        return ibdPe
    }

    /**
     * Embeds the STM overviews of each target part. Several overviews stack inside the part
     * relative to its current bounds, and the part box is then grown if they don't fit. Parts
     * that are untyped or have no STM diagram are reported in [Result.withoutDiagram].
     */
    fun show(targets: List<PartTarget>, project: Project): Result {
        val manager = PresentationElementsManager.getInstance()
        var embedded = 0
        var alreadyShown = 0
        val withoutDiagram = ArrayList<String>()
        for (target in targets) {
            val block = target.part.type as? Class
            val diagrams = if (block != null) stmDiagramsOf(block, project) else emptyList()
            if (block == null || diagrams.isEmpty()) {
                // Entries read "partName (BlockName)", or "partName (untyped)" when the part's
                // type is not a Class.
                withoutDiagram += "${target.part.name} (${block?.name ?: "untyped"})"
                continue
            }
            // Stack the overviews below each other, relative to the part's current bounds.
            var yOffset = 0
            // The diagrams come in project.diagrams order, and yOffset adds each shape's height so
            // the next shape sits below it. With heights 200 and 150, the offsets are 0, 200 and
            // 350.
            for (diagram in diagrams) {
                val existing = embeddedShapeOf(target.partPe, diagram)
                // A shape already embedded for this diagram is reconfigured, repositioned and
                // counted as already shown, so no second copy is made.
                if (existing != null) {
                    applyOverviewContent(existing)
                    positionInsidePart(existing, target.partPe, yOffset, manager)
                    alreadyShown++
                    yOffset += heightOf(existing)
                    continue
                }
                // When creation fails twice, the diagram is skipped without moving yOffset, so the
                // next shape takes its slot.
                val shape = createEmbeddedDiagramShape(manager, diagram, target.partPe) ?: continue
                applyOverviewContent(shape)
                positionInsidePart(shape, target.partPe, yOffset, manager)
                yOffset += heightOf(shape)
                embedded++
            }
            // This runs after every shape of the part is placed, so the size check sees the final
            // stack.
            fitPartToContent(target.partPe, manager)
        }
        // show never removes anything, so removed is always 0 here.
        return Result(embedded, alreadyShown, 0, withoutDiagram)
    }

    /** Removes every STM overview shape embedded in the given targets (no-op without one). */
    fun hide(targets: List<PartTarget>, project: Project): Result {
        val manager = PresentationElementsManager.getInstance()
        var removed = 0
        for (target in targets) {
            // Only overviews of the part type's own state machine diagrams are deleted. Other
            // embedded diagram shapes stay.
            for (shape in stmOverviewShapesOf(target, project)) {
                manager.deletePresentationElement(shape)
                removed++
            }
        }
        return Result(0, 0, removed, emptyList())
    }

    /**
     * Returns the first embedded DiagramShape that shows this diagram, or null when there is none.
     */
    private fun embeddedShapeOf(partPe: PresentationElement, diagram: Diagram): DiagramShape? =
        partPe.manipulatedPresentationElements
            .filterIsInstance<DiagramShape>()
            .firstOrNull { it.element == diagram }

    /** Embedded shapes of a part whose diagram is one of that part's STMs (never others). */
    private fun stmOverviewShapesOf(target: PartTarget, project: Project): List<DiagramShape> {
        val block = target.part.type as? Class ?: return emptyList()
        // A set gives membership checks for the filter below. An untyped part or a type with no
        // STM diagrams yields an empty list.
        val stmDiagrams = stmDiagramsOf(block, project).toSet()
        if (stmDiagrams.isEmpty()) return emptyList()
        return target.partPe.manipulatedPresentationElements
            .filterIsInstance<DiagramShape>()
            .filter { it.element in stmDiagrams }
    }

    /**
     * Turns on "show diagram overview content", then "auto-scale diagram overview content",
     * setting each only when it is off.
     */
    private fun applyOverviewContent(shape: DiagramShape) {
        // Each flag is written only when it is off, so a shape that is already set up is not
        // changed.
        if (!shape.isShowDiagramOverviewContent) shape.isShowDiagramOverviewContent = true
        if (!shape.isAutoScaleDiagramOverviewContent) shape.isAutoScaleDiagramOverviewContent = true
    }

    /**
     * Creates the STM overview shape inside the IBD part. If the first attempt yields no
     * diagram shape, the part's diagram is loaded (or opened, when already loaded) and the
     * creation is tried once more.
     */
    private fun createEmbeddedDiagramShape(
        manager: PresentationElementsManager,
        diagram: Diagram,
        partPe: PresentationElement
    ): DiagramShape? {
        (manager.createShapeElement(diagram, partPe) as? DiagramShape)?.let { return it }
        // Fallback path: an unloaded diagram is loaded, and a loaded one is opened before the
        // single retry.
        val ibdPe = DiagramPresentationElement.get(partPe)
        if (ibdPe != null) {
            if (!ibdPe.isLoaded) ibdPe.ensureLoaded() else ibdPe.open()
        }
        return manager.createShapeElement(diagram, partPe) as? DiagramShape
    }

    /**
     * If reading the bounds throws, the default overview height is used, so stacking can still go
     * on.
     */
    private fun heightOf(shape: DiagramShape): Int = try {
        shape.bounds.height
    } catch (e: Exception) {
        DiagramShape.DEFAULT_DIAGRAM_OVERVIEW_SIZE.height
    }

    /** Puts [shape] at the part's top-left plus [yOffset], keeping its own size. */
    private fun positionInsidePart(
        shape: DiagramShape,
        partPe: PresentationElement,
        yOffset: Int,
        manager: PresentationElementsManager
    ) {
        try {
            val partBounds = partPe.bounds
            val shapeBounds = shape.bounds
            // Places the shape 8px in from the part's left edge and 32px plus yOffset below its
            // top. For a part at (100, 50) and yOffset 200, the shape goes to (108, 282).
            manager.reshapeShapeElement(
                shape,
                Rectangle(partBounds.x + StmOverviewConfig.MARGIN, partBounds.y + StmOverviewConfig.HEADER_HEIGHT + yOffset, shapeBounds.width, shapeBounds.height)
            )
        } catch (e: Exception) {
            // Placement failures are ignored.
        }
    }

    /**
     * Grows the part, keeping its top-left corner, when the embedded overviews plus an 8px
     * margin don't fit inside its current bounds.
     */
    private fun fitPartToContent(partPe: PresentationElement, manager: PresentationElementsManager) {
        // Parts whose presentation is not a ShapeElement are left as they are.
        val partShape = partPe as? ShapeElement ?: return
        try {
            val partBounds = partShape.bounds
            val shapes = partShape.manipulatedPresentationElements.filterIsInstance<DiagramShape>()
            // With no embedded diagram shapes there is nothing to fit, and maxOf would throw on an
            // empty list.
            if (shapes.isEmpty()) return
            // The width needed runs from the part's left edge to the farthest right shape edge,
            // plus an 8px margin. For a part at x=100 with width 150 and a shape at x=108 with
            // width 200, it is 308 - 100 + 8 = 216.
            val needWidth = shapes.maxOf { it.bounds.x + it.bounds.width } - partBounds.x + StmOverviewConfig.MARGIN
            val needHeight = shapes.maxOf { it.bounds.y + it.bounds.height } - partBounds.y + StmOverviewConfig.MARGIN
            // The part is reshaped only when one of the two sizes falls short. max keeps the other
            // size from shrinking.
            if (needWidth > partBounds.width || needHeight > partBounds.height) {
                manager.reshapeShapeElement(
                    partShape,
                    Rectangle(
                        partBounds.x,
                        partBounds.y,
                        max(partBounds.width, needWidth),
                        max(partBounds.height, needHeight)
                    )
                )
            }
        } catch (e: Exception) {
            // Sizing failures are ignored.
        }
    }
}
