package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import java.util.Locale

/**
 * Stateless checks that each append SignalFlowIssue entries to a caller-supplied list, plus shared
 * naming and model-walking helpers.
 */
object SignalFlowAnalyzer {

    // Signals whose names only differ by case or punctuation are reported as clashes.
    private fun checkNameClashes(
        parts: List<PartInfo>,
        boundaryPorts: List<PortInfo>,
        contextSends: List<SendInfo>,
        issues: MutableList<SignalFlowIssue>
    ) {
        // Gathers every Signal referenced by part sends, receives and ports, boundary ports and
        // context sends; distinct() drops repeated references so one Signal used in many places
        // never forms a group with itself.
        val all = (parts.flatMap { p ->
            p.sends.map { it.signal } +
                p.receives.map { it.signal } +
                p.ports.flatMap { port -> port.signals.map { s -> s.signal } }
        } + boundaryPorts.flatMap { port -> port.signals.map { s -> s.signal } } +
            contextSends.map { it.signal }).distinct()

        // Key is the name lowercased with Locale.ROOT and stripped of everything outside a-z0-9,
        // so 'Start_Cmd' and 'start cmd' both key to 'startcmd' and form one group of two; null or
        // punctuation-only names give an empty key and are never grouped. The users figure counts
        // parts and boundary ports that reference the signal, not context sends.
        all.groupBy { (it.name ?: "").lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "") }
            .filter { (key, signals) -> key.isNotEmpty() && signals.size > 1 }
            .forEach { (_, signals) ->
                issues.add(
                    SignalFlowIssue(
                        Severity.WARNING, "SIGNAL_NAME_CLASH",
                        "Signals " + signals.joinToString(" / ") { sig ->
                            val users = parts.count { p ->
                                p.sends.any { it.signal == sig } ||
                                    p.receives.any { it.signal == sig } ||
                                    p.ports.any { port -> port.signals.any { it.signal == sig } }
                            } + boundaryPorts.count { port -> port.signals.any { it.signal == sig } }
                            "'${sig.name}' ($users users)"
                        } + " are distinct elements whose names differ only by case/spacing: a send of one never triggers a transition on the other.",
                        signals, null, signals.first(),
                        "Keep one Signal, retarget the sends, triggers and FlowProperties of the other to it, then delete the duplicate."
                    )
                )
            }
    }

    // Reports parts and connectors that exist in the model but are not drawn on the diagram.
    private fun checkDiagramCoverage(
        diagram: Diagram,
        project: Project,
        parts: List<PartInfo>,
        connectors: List<ConnectorInfo>,
        issues: MutableList<SignalFlowIssue>
    ) {
        // Without a presentation element for the diagram the check returns and adds no issues.
        val diagramPe: DiagramPresentationElement = project.getDiagram(diagram) ?: return
        // Loads the diagram's presentation before walking it, so the traversal sees its drawn
        // elements.
        diagramPe.ensureLoaded()
        val shown = HashSet<Element>()
        // Fills shown with the model elements reached from the diagram; the filters below test
        // membership against this set.
        checkDiagramCoverageVisit(shown, diagramPe)

        // Each part not in shown yields one INFO issue focused on that part.
        parts.filter { !shown.contains(it.part) }.forEach {
            issues.add(
                SignalFlowIssue(
                    Severity.INFO, "DIAGRAM_PART_HIDDEN",
                    "Part '" + com.dralelia.mbseShepherd.features.signalflow.label(it.part) +
                        "' is in the model but not displayed on '" + diagram.name + "'.",
                    listOf(it.part), it.part
                )
            )
        }

        // Focus goes to the first connector end with a non-null part, or null if no end has one;
        // ends without a part print as '?'.
        connectors.filter { !shown.contains(it.connector) }.forEach {
            issues.add(
                SignalFlowIssue(
                    Severity.INFO, "DIAGRAM_CONNECTOR_HIDDEN",
                    "Connector " + it.ends.joinToString(" - ") { end -> end.part?.name ?: "?" } +
                        " exists but is not displayed on '" + diagram.name + "'.",
                    listOf(it.connector),
                    it.ends.firstNotNullOfOrNull { end -> end.part }
                )
            )
        }
    }

    /**
     * Delegates to StmSignalScanner.directionLabel, so null handling follows that method.
     */
    fun label(direction: SignalDirection?): String = StmSignalScanner.directionLabel(direction)

    /**
     * Falls back to the element id when the name is null or only whitespace.
     */
    fun connectorLabel(connector: Connector): String =
        connector.name?.takeIf { it.isNotBlank() } ?: connector.id

    // === Generalization / state-region helpers ===

    fun generalsOf(c: Classifier): List<Classifier> {
        // LinkedHashSet keeps depth-first discovery order and drops repeats.
        val all = LinkedHashSet<Classifier>()
        generalsOfVisit(all, c)
        return all.toList()
    }

    private fun generalsOfVisit(all: LinkedHashSet<Classifier>, c: Classifier) {
        for (g in c.general) {
            // add() returns false for an already-seen general, which stops the recursion on shared
            // or cyclic generalizations: if D has generals B and C, and both have general A, the
            // result is [B, A, C].
            if (all.add(g)) generalsOfVisit(all, g)
        }
    }

    /** Names of every state in the region's subtree. */
    private fun collectStateNames(names: ArrayList<String>, region: Region) {
        // Only State vertices count, so pseudostates are skipped; composite states recurse into
        // each nested region.
        for (s in region.subvertex.filterIsInstance<State>()) {
            // A null name is added as an empty string, so the list can hold blanks and duplicates.
            names.add(s.name ?: "")
            for (r in s.region) collectStateNames(names, r)
        }
    }
}
