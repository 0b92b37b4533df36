/*
 * Draws port symbols for a block onto the active SysML internal block diagram. present checks that
 * the active diagram is an IBD, opens it, gathers host symbols through hostSymbols, then creates
 * one shape per port on each host that lacks it and returns the new shapes. That returned list can
 * then be passed to layout to arrange just those symbols. Each early exit in present warns on the
 * UI console and returns an empty list.
 */
package com.dralelia.mbseShepherd.features.signalports

import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramFrameView
import com.nomagic.magicdraw.uml.symbols.shapes.PartView
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils
import com.samares_engineering.omf.omf_core_framework.utils.factory.SysMLDiagramFactory
import com.samares_engineering.omf.omf_core_framework.utils.utils.diagrams.LayoutManager

/**
 * Shows created ports on the active internal block diagram, on every symbol
 * of the block or its part that is present there.
 */
object SignalPortDiagramDisplay {

    /**
     * Places one symbol per port on each host that does not show it yet, and returns the ones added.
     */
    fun present(block: Class, part: Property?, ports: Collection<Port>): List<PresentationElement> {
        // An empty port list returns before any diagram lookup, so no warning is logged.
        if (ports.isEmpty()) return emptyList()
        val diagram = OMFUtils.getActiveDiagram() ?: run {
            OMFLogger.warnToUIConsole("[Signal Ports] No active diagram. Created ports were not displayed.")
            return emptyList()
        }
        // A diagram whose type is null also fails this string comparison and gets the warning.
        if (diagram.diagramType?.type != "SysML Internal Block Diagram") {
            OMFLogger.warnToUIConsole("[Signal Ports] Active diagram is not an IBD. Created ports were not displayed.")
            return emptyList()
        }

        // Opens the diagram before any host symbol is looked up or shape is created.
        SysMLDiagramFactory.open(diagram.diagram!!)

        val hosts = hostSymbols(diagram, block, part)
        if (hosts.isEmpty()) {
            // The warning names the part when one is given, otherwise the block.
            val owner = part?.name ?: block.name
            OMFLogger.warnToUIConsole(
                "[Signal Ports] '$owner' is not shown on the active IBD. Created ports were not displayed."
            )
            return emptyList()
        }

        val manager = PresentationElementsManager.getInstance()
        val added = ArrayList<PresentationElement>()
        for (host in hosts) {
            for (port in ports) {
                // Looks among the host's child symbols for one showing this port, so a second call
                // with the same ports adds nothing.
                val alreadyDrawn = host.manipulatedPresentationElements
                    .any { it.element == port }
                if (alreadyDrawn) continue
                try {
                    // A port gets one symbol per host, so two hosts showing the block give it two
                    // symbols.
                    added += manager.createShapeElement(port, host)
                } catch (e: Exception) {
                    // One failing port does not stop the others.
                    OMFLogger.warnToSystemConsole(
                        "[Signal Ports] Could not display port '${port.name}' on the diagram: ${e.message}"
                    )
                }
            }
        }

        if (added.isNotEmpty()) {
            OMFLogger.infoToUIConsole(
                "[Signal Ports] Displayed ${added.size} port symbol(s) on '${diagram.diagram.name}'."
            )
        }
        // Holds only the symbols created in this call, in host-then-port order.
        return added
    }

    /**
     * Applies a quick layout to the given symbols on the active diagram.
     */
    fun layout(shapes: List<PresentationElement>) {
        if (shapes.isEmpty()) return
        // Without an active diagram this returns quietly, unlike present.
        val diagram = OMFUtils.getActiveDiagram() ?: return

        LayoutManager(diagram).applyQuickLayout(ArrayList(shapes))
    }


    /**
     * Symbols on the active diagram that can hold the ports: the [PartView] of the part,
     * the [PartView]s of the diagram owner's attributes typed by the block, and the
     * diagram frame when the diagram is owned by the block.
     */
    private fun hostSymbols(
        diagram: DiagramPresentationElement,
        block: Class,
        part: Property?
    ): List<PresentationElement> {
        // A LinkedHashSet keeps discovery order and drops a symbol found by more than one rule,
        // such as the given part when it is also an attribute of the diagram owner typed by the
        // block.
        val hosts = LinkedHashSet<PresentationElement>()

        // The given part itself.
        part?.let { p ->
            diagram.findPresentationElement(p, PartView::class.java)?.let { hosts.add(it) }
        }

        // Parts of the diagram owner that are typed by the block.
        (diagram.diagram.owner as? Class)?.ownedAttribute
            ?.filter { it.type == block }
            ?.mapNotNull { diagram.findPresentationElement(it, PartView::class.java) }
            ?.let { hosts += it }

        // The active diagram belongs to this block: its frame holds the ports.
        if (diagram.diagram.owner == block) {
            // The frame becomes a host only when the block itself owns the diagram.
            diagram.findPresentationElement(diagram.diagram, DiagramFrameView::class.java)
                ?.let { hosts.add(it) }
        }

        // An empty result makes present warn and stop.
        return hosts.toList()
    }
}
