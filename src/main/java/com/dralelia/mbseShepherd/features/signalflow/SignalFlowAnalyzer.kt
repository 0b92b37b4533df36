/*
 * Checks a block's interior for signal flow problems. It gathers the block's parts and boundary
 * ports, and resolves each connector's ends. It then builds signal routes from each part's sends.
 * Every check reads those routes, and the advisor adds hints to the findings. Inherited attributes
 * and connectors count as well, found by walking the generalization hierarchy. Findings are
 * narrowed to the focus part, deduplicated, sorted and returned with the routes in one report.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

object SignalFlowAnalyzer {

    private const val MAX_DELEGATION_DEPTH = 4

    /**
     * Analyse a block's interior.
     *
     * @param diagram an optional composite structure (internal block) diagram to coverage-check
     * @param focus a single part to focus on
     */
    fun analyze(
        context: Class,
        diagram: Diagram? = null,
        focus: Property? = null,
        project: Project? = null,
    ): SignalFlowReport {
        val issues = mutableListOf<SignalFlowIssue>()

        // Parts are attributes, including inherited ones, that are not ports and whose type
        // resolves to a block; anything else is ignored.
        val parts = attributesOf(context)
            .filter { it !is Port && StmSignalScanner.blockOf(it) != null }
        val connectors = connectorsOf(context).map { connector ->
            ConnectorInfo(connector, connector.end.map { end -> endpointOf(end, context, parts) })
        }

        // The non-null assertion relies on the filter above, which kept only properties whose
        // block lookup is non-null.
        val partInfos = parts.map { part ->
            partInfo(part, StmSignalScanner.blockOf(part)!!, connectors)
        }
        // Boundary ports belong to the context itself, so they get no owning part.
        val boundaryPorts = portsOf(context).map { port -> portInfo(port, null, connectors) }
        val byPart = partInfos.associateBy { it.part }
        val contextSends = contextSends(context)

        // Gather routes first, the checks below use them
        val routes = mutableListOf<SignalRoute>()
        // Each call appends to the shared routes and issues lists, so these routes must all exist
        // before any check below runs.
        partInfos.forEach { routeSends(it, byPart, boundaryPorts, connectors, routes, issues) }
        val inputs = boundaryInputs(boundaryPorts, byPart)

        // Now all checks
        checkContextSends(contextSends, boundaryPorts, byPart, connectors, routes, issues)
        partInfos.forEach { checkDeliveries(it, byPart, routes, inputs, contextSends, issues) }
        partInfos.forEach { checkPorts(it, issues) }
        checkBoundaryPorts(boundaryPorts, routes, inputs, issues)
        connectors.forEach { checkConnector(it, byPart, boundaryPorts, routes, issues) }
        checkNameClashes(partInfos, boundaryPorts, contextSends, issues)

        // No behavior: the part's block has no state machine, so it is
        // passive in simulation.
        val checkedBlocks = HashSet<Class>()
        // A block used by several parts gets its simulation checks only once, attached to the
        // first such part; checkedBlocks.add returns false for the repeats.
        for (info in partInfos) {
            if (!info.hasBehavior) {
                issues.add(
                    SignalFlowIssue(
                        Severity.INFO, "PART_NO_BEHAVIOR",
                        "Part '${label(info.part)}' (${info.block.name}) has no state machine: it " +
                            "is passive in simulation" +
                            (if (info.ports.any { it.signals.isNotEmpty() }) " although its ports carry signals." else "."),
                        listOf(info.part, info.block), info.part
                    )
                )
                // Skipping here means passive parts never reach the state machine checks.
                continue
            }
            // STM simulation hints, once per block
            if (checkedBlocks.add(info.block)) {
                issues.addAll(StmSimulationChecks.check(info.part, info.scan))
            }
        }

        // Coverage checking needs both the diagram and the project; if either is missing it is
        // skipped without an issue.
        if (diagram != null && project != null) {
            checkDiagramCoverage(diagram, project, partInfos, connectors, issues)
        }

        // The advisor adds hints to the findings; then keep the focused ones,
        // drop duplicates and sort.
        val adviceContext = SignalFlowAdvisor.Context(partInfos, boundaryPorts, routes, contextSends)
        // Issues with the same code and message and the same first element collapse into one,
        // whatever their other elements. The sort puts actionable severities first (false sorts
        // before true), then orders by severity ordinal, then by code.
        val keptIssues = SignalFlowAdvisor.advise(issues, adviceContext)
            .filter { focus == null || it.part == focus || it.elements.contains(focus) }
            .distinctBy { Triple(it.code, it.message, it.elements.firstOrNull()) }
            .sortedWith(compareBy({ !it.severity.actionable }, { it.severity.ordinal }, { it.code }))
        // A route is kept when either of its ends is on the focused part.
        val keptRoutes = routes.filter {
            focus == null || it.from.part == focus || it.to.part == focus
        }
        return SignalFlowReport(
            context, diagram, focus, partInfos, boundaryPorts,
            connectors, keptRoutes, inputs, contextSends, keptIssues
        )
    }

    // ========== model access ==========

    private fun generalsOf(classifier: Classifier): List<Classifier> {
        // The LinkedHashSet keeps order of first discovery and stops revisits, so diamonds or
        // cycles end. For example, if A has generals B and C, and B has general D, the result is
        // B, D, C.
        val result = LinkedHashSet<Classifier>()
        fun visit(c: Classifier) {
            c.general.forEach { g -> if (result.add(g)) visit(g) }
        }
        visit(classifier)
        return result.toList()
    }

    /** Own attributes plus inherited ones (SysML: ports/parts are inherited). */
    private fun attributesOf(block: Class): List<Property> =
        (listOf(block) + generalsOf(block))
            .filterIsInstance<Class>()
            .flatMap { it.ownedAttribute }
            .distinct()

    /**
     * The list includes inherited ports, for use as the context's boundary ports.
     */
    fun portsOf(block: Class): List<Port> = attributesOf(block).filterIsInstance<Port>()

    /**
     * This mirrors attributesOf, so connectors declared on any general also count.
     */
    private fun connectorsOf(block: Class): List<Connector> =
        (listOf(block) + generalsOf(block))
            .filterIsInstance<Class>()
            .flatMap { it.ownedConnector }
            .distinct()

}
