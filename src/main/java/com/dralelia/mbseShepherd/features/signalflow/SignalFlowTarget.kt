/*
 * Turns an explicit element, the diagram in the active tab or the first browser selection into a
 * triple of owning class, optional diagram and optional focus property, and then hands that triple
 * to SignalFlowAnalyzer. resolve picks the element, branches on its kind and throws
 * IllegalArgumentException when nothing fits. isTarget answers the same question as a yes/no check
 * without building a target. Both rely on owningClass walking up the ownership chain. An open
 * diagram is attached only when it belongs to the resolved class, so the analysis is never tied to
 * an unrelated tab.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils

/**
 * The element a signal-flow analysis is run from, resolved to its (class, active flattening diagram,
 * analysed part).
 *
 * [context] is the owning Block; [diagram] is the IBD the analysis is tied to, or `null`;
 * [focus] is `null` for the whole flattening, or the analysed part for a single part.
 *
 * ### Resolution rules
 *
 * | Target                                   | context                      | diagram            | focus |
 * |------------------------------------------|------------------------------|--------------------|-------|
 * | an IBD                                   | the nearest owning Block     | that diagram       | –     |
 * | a Block                                  | the Block                    | active IBD or null | –     |
 * | a part typed by a Block                  | the *parent* Block           | active IBD or null | the part |
 * | any other property                       | the owning Block             | null               | –     |
 * | a port                                   | the owning Block             | null               | –     |
 *
 * An active IBD is used only when its nearest owning Block is the context.
 */
data class SignalFlowTarget(
    val context: Class,
    val diagram: Diagram?,
    val focus: Property?,
) {
    /** Run the analysis engine for this target. */
    fun analyze(project: Project): SignalFlowReport =
        SignalFlowAnalyzer.analyze(context, diagram, focus, project)

    /**
     * These helpers hold no state, but each call reads the project's active diagram afresh, so
     * results depend on which tab is open at call time.
     */
    companion object {
        /**
         * Resolve a target from [element]; when [element] is null, the diagram in the active tab is
         * used, else the first browser selection.
         *
         * @throws IllegalArgumentException when no analysable target can be derived.
         */
        fun resolve(element: Element?, project: Project): SignalFlowTarget {
            // An explicit element wins, then the open diagram, then the browser selection; with
            // several elements selected, only the first is used.
            val target = element
                ?: project.activeDiagram?.diagram
                ?: OMFUtils.getSelectedBrowserElements().firstOrNull()
                ?: throw IllegalArgumentException("No target: pass {elementId} of an IBD, a Block or a part, or open the IBD to analyse.")

            // Port is matched before Property because a UML port is also a property; swapping the
            // branches would send ports into the part branch.
            return when (target) {
                is Diagram -> {
                    // Passes over non-class owners such as packages; a diagram with no class
                    // anywhere above it is rejected.
                    val owner = owningClass(target)
                        ?: throw IllegalArgumentException("Diagram '${target.name}' is not owned by a Block.")
                    // The given diagram is used whether or not it is the one shown in the active
                    // tab.
                    SignalFlowTarget(owner, target, focus = null)
                }

                is Port -> {
                    val owner = (target.owner as? Class)
                        ?: throw IllegalArgumentException("Port '${target.name}' is not owned by a Block.")
                    // A port never gets a diagram or a focus, so its whole owner is analysed.
                    SignalFlowTarget(owner, null, focus = null)
                }

                is Property -> {
                    // Unlike a diagram, a property looks only at its direct owner; one owned by
                    // anything other than a class is rejected.
                    val owner = (target.owner as? Class)
                        ?: throw IllegalArgumentException("Part '${target.name}' is not owned by a Block.")
                    // A part typed by a Block is analysed on its own; any other property analyses its owner as a whole.
                    if (StmSignalScanner.blockOf(target) == null) SignalFlowTarget(owner, null, focus = null)
                    else SignalFlowTarget(owner, activeDiagramOf(owner, project), focus = target)
                }

                is Class -> SignalFlowTarget(target, activeDiagramOf(target, project), focus = null)

                else -> throw IllegalArgumentException("'${target.humanName}' is not an IBD, a Block or a part.")
            }
        }

        /**
         * Whether an element can be an analysis target. IBD → it is owned by a class; Block → it has
         * at least one non-port attribute typed by a Block; part → it is typed by a Block.
         */
        fun isTarget(element: Element): Boolean = when (element) {
            is Diagram -> owningClass(element) != null
            is Class -> element.ownedAttribute.any { it !is Port && StmSignalScanner.blockOf(it) != null }
            is Property -> element !is Port && StmSignalScanner.blockOf(element) != null
            else -> false
        }

        private fun owningClass(diagram: Diagram): Class? {
            // Starts at the owner, so a diagram is never returned as its own class.
            var owner: Element? = diagram.owner
            // Climbs until a class is found or the chain ends, which gives null.
            while (owner != null && owner !is Class) owner = owner.owner
            return owner as? Class
        }

        /** The active IBD, if its nearest owning class is [context]; `null` otherwise. */
        private fun activeDiagramOf(context: Class, project: Project): Diagram? {
            // With no open diagram the target carries no diagram.
            val active = project.activeDiagram?.diagram ?: return null
            // For example, an IBD open under Block A while Block B is being resolved gives null
            // here rather than A's diagram.
            return if (owningClass(active) == context) active else null
        }
    }
}
