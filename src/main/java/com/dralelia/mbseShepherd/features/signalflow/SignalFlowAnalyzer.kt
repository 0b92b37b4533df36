/*
 * Checks a block's interior for signal flow problems. It gathers the block's parts and boundary
 * ports, and resolves each connector's ends. It then builds signal routes from each part's sends.
 * Every check reads those routes, and the advisor adds hints to the findings. Inherited attributes
 * and connectors count as well, found by walking the generalization hierarchy. Findings are
 * narrowed to the focus part, deduplicated, sorted and returned with the routes in one report.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.dralelia.mbseShepherd.features.signalports.SignalOrigin
import com.dralelia.mbseShepherd.features.signalports.SignalPortCreator
import com.dralelia.mbseShepherd.features.signalports.SignalScope
import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.CallBehaviorAction
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.samares_engineering.omf.omf_core_framework.utils.profile.Profile
import java.util.Locale

/**
 * Holds no state; every function works only on its arguments.
 */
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

    /*
     * Builds a per-part picture of signal traffic inside a block. Connector ends are resolved to
     * part/port endpoints. Each part's typing block is scanned for sends, receives and state names.
     * Each port of that block gets its signals, with direction adjusted for conjugation, and the
     * endpoints it connects to. portInfo finds a port's connectors by comparing Endpoint values, so
     * connector ends must be resolved through endpointOf with the same part and port objects before
     * parts are modelled. contextSends separately collects send actions from the context block's own
     * behaviours.
     */

    // ─────────────────────────────────────────────────────────────────────────────
    // Analysis
    // ─────────────────────────────────────────────────────────────────────────────

    /** Resolve one connector end to its [Endpoint]. */
    private fun endpointOf(end: ConnectorEnd, context: Class, parts: List<Property>): Endpoint {
        val role = end.role
        // A non-port role is the part itself; a role that is neither Port nor Property gives an
        // endpoint with both fields null.
        if (role !is Port) return Endpoint(part = role as? Property, port = null)
        // external attachment: the port on a part
        end.partWithPort?.let { return Endpoint(part = it, port = role) }
        // nested connector ends carry the path to the port's own part in the
        // «nestedConnectorEnd» stereotype's `propertyPath` tag rather than in `partWithPort`
        nestedPathPart(end)?.let { return Endpoint(part = it, port = role) }
        // context boundary: port owned by the context block itself
        if (portsOf(context).contains(role)) return Endpoint(part = null, port = role)
        // portAttribute on a part: candidate internal parts are those typed by a
        // block that owns this port; only a unique match is taken
        val owners = parts.filter { part ->
            StmSignalScanner.blockOf(part)?.let { portsOf(it).contains(role) } ?: false
        }
        // Only an unambiguous owner is kept: if no part, or two parts typed by the same block, own
        // this port, the part is null while the port is still set.
        return Endpoint(part = owners.singleOrNull(), port = role)
    }

    /**
     * The internal part a «nestedConnectorEnd» connector-end port belongs to,
     * resolved through the stereotype's `propertyPath` tag (the path's last property),
     * or null when the stereotype is absent or the path holds no property.
     */
    private fun nestedPathPart(end: ConnectorEnd): Property? {
        // Without the stereotype in the profile, or on this end, the result is null and endpointOf
        // falls through to its boundary and part-search rules.
        val stereotype = Profile._getSysml().nestedConnectorEnd().stereotype ?: return null
        if (!StereotypesHelper.hasStereotype(end, stereotype)) return null
        val path = StereotypesHelper.getStereotypePropertyValue(end, stereotype, "propertyPath")
        // Non-Property entries are ignored and only the last property counts; a path of [a, b]
        // gives b.
        return path.filterIsInstance<Property>().lastOrNull()
    }

    /** Build the per-part model (behaviour + ports). */
    private fun partInfo(part: Property, block: Class, connectors: List<ConnectorInfo>): PartInfo {
        val scan = StmSignalScanner.scanBlock(block)
        // Send occurrences whose action is not a SendSignalAction are dropped silently; the port
        // comes from the action's onPort and may be null.
        val sends = scan.uses.flatMap { it.occurrences }
            .filter { it.origin == SignalOrigin.SEND }
            .mapNotNull { occurrence ->
                val action = occurrence.action as? SendSignalAction ?: return@mapNotNull null
                SendInfo(
                    signal = occurrence.signal,
                    action = action,
                    onPort = action.onPort,
                    state = occurrence.stateName,
                    activity = occurrence.activityName,
                    actionName = occurrence.actionName
                )
            }
        // Every origin other than SEND counts as a receive; TRANSITION becomes "transition" and
        // any other origin becomes "accept", whose location joins the activity and action names.
        val receives = scan.uses.flatMap { it.occurrences }
            .filter { it.origin != SignalOrigin.SEND }
            .map { occurrence ->
                ReceiveInfo(
                    signal = occurrence.signal,
                    kind = if (occurrence.origin == SignalOrigin.TRANSITION) "transition" else "accept",
                    state = occurrence.stateName,
                    label = if (occurrence.origin == SignalOrigin.TRANSITION)
                        occurrence.actionName
                    else "${occurrence.activityName} / ${occurrence.actionName}",
                    element = occurrence.action
                )
            }
        // Names from all state machines go into one flat list, depth-first with each parent before
        // its substates; duplicates are kept.
        val states = scan.stateMachines.flatMap { stm ->
            val names = ArrayList<String>()
            stm.region.forEach { collectStateNames(names, it) }
            names
        }
        // Ports come from the block but are paired with this part, so two parts typed by one block
        // get separate connection lists.
        val ports = portsOf(block).map { port -> portInfo(port, part, connectors) }
        return PartInfo(part, block, scan, ports, sends, receives, states)
    }

    private fun portInfo(port: Port, part: Property?, connectors: List<ConnectorInfo>): PortInfo {
        val ib = SignalPortCreator.interfaceBlockOf(port)
        val signals = SignalPortCreator.flowPropertiesBySignal(ib).entries.map { (signal, flow) ->
            // Port-definition interpretation: an out flow provided through a
            // conjugated port becomes an incoming signal on that port.
            val declared = SignalPortCreator.directionOf(flow)
            // A flow with no declared direction stays null, so canSend and canReceive both reject
            // it; declared OUT on a conjugated port gives IN.
            val direction = declared
                ?.let { d -> if (port.isConjugated) invert(d) else d }
            PortSignal(signal, declared, direction)
        }
        val me = Endpoint(part = part, port = port)
        // the other ends of every connector attached to this port of this part
        val connectedTo = connectors
            .filter { c -> c.ends.contains(me) }
            .flatMap { c -> c.ends.filter { it != me } }
        return PortInfo(port, ib, signals, connectedTo)
    }

    private fun invert(dir: SignalDirection): SignalDirection = when (dir) {
        SignalDirection.IN -> SignalDirection.OUT
        SignalDirection.OUT -> SignalDirection.IN
        // INOUT is symmetric, so conjugation leaves it unchanged.
        SignalDirection.INOUT -> SignalDirection.INOUT
    }

    /** Port-definition check: a signal may be sent through a port of direction [dir]. */
    internal fun canSend(dir: SignalDirection?) = dir == SignalDirection.OUT || dir == SignalDirection.INOUT
    internal fun canReceive(dir: SignalDirection?) = dir == SignalDirection.IN || dir == SignalDirection.INOUT

    // ── Context behaviour (Activity / StateMachine on the namespace) ────────────

    /** Signals sent by the context's own behaviours. */
    private fun contextSends(context: Class): List<SendInfo> {
        // Guards against scanning an activity twice when it is reached both from a state machine
        // and from the owned elements, which would duplicate its SendInfo entries.
        val visited = HashSet<Activity>()
        val sends = ArrayList<SendInfo>()
        // Activities referenced by the context's state machines are scanned first, so their sends
        // come first in the result.
        StmSignalScanner.stateMachinesOf(context).flatMap { StmSignalScanner.functionsOf(it) }
            .forEach { contextSendsScan(visited, sends, it) }
        contextSendsCollect(visited, sends, context)
        return sends
    }

    /*
     * Checks how each signal send of a part uses its On Port and turns the valid paths into signal
     * routes. For every send, the routing method either records issues and stops, or records issues
     * and still builds one route per connector end opposite the sending port. The caller owns the
     * routes and issues lists, and this code only appends to them. The part lookup map and the
     * boundary port list are passed through unchanged to route().
     */

    /**
     * Checks every signal send of a part against its On Port, reports the problems found and
     * routes the signal to each endpoint connected opposite the sending port.
     */
    private fun routeSends(
        info: PartInfo,
        byPart: Map<Property, PartInfo>,
        boundaryPorts: List<PortInfo>,
        connectors: List<ConnectorInfo>,
        routes: MutableList<SignalRoute>,
        issues: MutableList<SignalFlowIssue>
    ) {
        // Decides the no-port case: a send without a port counts as acceptable only when its
        // signal is in this set.
        val internal = internalSignals(info)
        for (send in info.sends) {
            // Blank parts are dropped before joining, so state "Idle" with an empty activity gives
            // "send 'X' (Idle)".
            val where = "send '${send.actionName}' (${listOf(send.state, send.activity)
                .filter { it.isNotBlank() }.joinToString(" / ")})"
            val port = send.onPort
            if (port == null) {
                // No port : only acceptable if the signal never leaves the instance.
                val outPorts = info.ports.filter {
                    it.declares(send.signal) &&
                        canSend(it.effectiveOf(send.signal)) &&
                        it.connectedTo.isNotEmpty()
                }
                // An INFO is raised only when the signal is internal and some outgoing port
                // exists. An internal signal with no such port raises nothing.
                if (send.signal in internal && outPorts.isNotEmpty()) {
                    issues.add(SignalFlowIssue(
                        Severity.INFO, "SEND_SELF_ONLY",
                        "Part '${info.part.label()}': $where of '${send.signal.name}' has no On Port, " +
                            "so it only reaches '${info.block.name}' itself, although port(s) " +
                            "${outPorts.joinToString{ it.port.label() }} declare it out towards " +
                            "${outPorts.flatMap { it.connectedTo }.joinToString { it.toString() }}.",
                        listOf(send.action, outPorts.first().port), info.part, send.signal))
                }
                // This case is exclusive with the INFO above, since the two checks test opposite
                // results of the internal membership test.
                if (send.signal !in internal) {
                    issues.add(SignalFlowIssue(
                        Severity.WARNING, "SEND_NO_PORT",
                        "Part '${info.part.label()}': $where of '${send.signal.name}' has no On Port " +
                            "and the signal is not consumed inside the block: it never leaves " +
                            "'${info.block.name}'.",
                        listOf(send.action, info.part), info.part, send.signal))
                }
                // A send with no port is never routed.
                continue
            }
            // A null result means the port is not among this part's ports, so the send is reported
            // as foreign and skipped.
            val portInfo = info.portInfo(port)
            if (portInfo == null) {
                // Port not owned by the instance : a port belonging to another part cannot be
                // used by this one.
                issues.add(SignalFlowIssue(
                    Severity.ERROR, "SEND_FOREIGN_PORT",
                    "Part '${info.part.label()}': $where of '${send.signal.name}' targets port " +
                        "'${port.name}' (owned by '${(port.owner as? Classifier)?.name}'), " +
                        "not a port of '${info.block.name}'.",
                    listOf(send.action, port), info.part, send.signal))
                continue
            }
            // The else-if reports at most one error per send: a missing declaration is reported
            // before the direction is checked.
            if (!portInfo.declares(send.signal)) {
                issues.add(SignalFlowIssue(
                    Severity.ERROR, "SEND_PORT_UNDECLARED",
                    "Part '${info.part.label()}': $where sends '${send.signal.name}' on port " +
                        "'${port.name}' whose type ${portInfo.interfaceBlock?.name?.let { "'$it'" } ?: "(none)"} has no FlowProperty for it.",
                    listOf(send.action, port), info.part, send.signal))
            } else if (!canSend(portInfo.effectiveOf(send.signal))) {
                issues.add(SignalFlowIssue(
                    Severity.ERROR, "SEND_PORT_WRONG_DIRECTION",
                    "Part '${info.part.label()}': $where sends '${send.signal.name}' on port " +
                        "'${port.name}' where it is '${portInfo.effectiveOf(send.signal).label()}'" +
                        (if (port.isConjugated) " (conjugated)" else "") + ".",
                    listOf(send.action, port), info.part, send.signal))
            }
            // The signal only arrives somewhere if the port is connected.
            val from = Endpoint(info.part, port)
            // Pairs each connector touching the sending endpoint with each of its other ends. A
            // three-ended connector gives two pairs, and two connectors give pairs from both.
            val opposites = connectors.filter { from in it.ends }.flatMap { c ->
                c.ends.filter { it != from }.map { c.connector to it }
            }
            // An empty list only raises a warning. The loop below then adds no route.
            if (opposites.isEmpty()) {
                issues.add(SignalFlowIssue(
                    Severity.WARNING, "SEND_PORT_UNCONNECTED",
                    "Part '${info.part.label()}': '${send.signal.name}' is sent on port " +
                        "'${port.name}', which is not connected in '${(info.part.owner as? Classifier)?.name}': " +
                        "the signal is lost.",
                    listOf(port, send.action), info.part, send.signal))
            }
            // Routes are built even after an undeclared-signal or wrong-direction error, because
            // those branches do not continue.
            for ((connector, to) in opposites) {
                routes.add(route(send.signal, from, to, connector, byPart, boundaryPorts, issues))
            }
        }
    }

    /*
     * Works out where each signal goes across the connectors of a context block. route follows one
     * signal from its sending end to the far end of a connector and gives one outcome: not delivered
     * for lack of a port, leaving through a boundary port, not analysed, port mismatch, ignored, or
     * consumed. While doing so it adds warnings or info items to a list that the caller owns.
     * boundaryInputs lists the signals that enter from boundary ports into direct parts, and
     * internalSignals collects the signals that never leave a part. All three depend on the byPart
     * map, keyed by part property, and on PortInfo lookups.
     */

    /**
     * Starting from an end emitting [signal]: follow the connector and describe what
     * happens on the other end — consumed, boundary output, ignored or port mismatch.
     */
    private fun route(
        signal: Signal,
        from: Endpoint,
        to: Endpoint,
        connector: Connector,
        byPart: Map<Property, PartInfo>,
        boundaryPorts: List<PortInfo>,
        issues: MutableList<SignalFlowIssue>,
    ): SignalRoute {
        // A connector end that has no port still yields a route, so callers see the connector, but
        // its status is PORT_MISMATCH with no consumers.
        if (to.port == null) {
            issues += SignalFlowIssue(
                Severity.WARNING, "ROUTE_NO_PORT",
                "'${signal.name}' from ${from.label()} goes through connector " +
                    "'${connectorLabel(connector)}' attached to part '${to.part?.let { it.label() }}' " +
                    "without port: it is not delivered.",
                listOf(connector), from.part, signal,
            )
            return SignalRoute(signal, from, to, connector, RouteStatus.PORT_MISMATCH, emptyList())
        }

        if (to.isBoundary) {
            // The boundary port is matched by port identity. If no match is found, compatible is
            // false and the message reports the signal as not declared.
            val boundary = boundaryPorts.firstOrNull { it.port == to.port }
            // The boundary port must allow sending the signal with its effective direction,
            // because the signal is leaving the context.
            val compatible = boundary != null && canSend(boundary.effectiveOf(signal))
            if (!compatible) {
                issues += SignalFlowIssue(
                    Severity.WARNING, "ROUTE_BOUNDARY_MISMATCH",
                    "'${signal.name}' from ${from.label()} leaves through boundary port " +
                        "'${to.port.name}' which does " +
                        (if (boundary != null && boundary.declares(signal))
                            "declare it as '${label(boundary.effectiveOf(signal))}' (out expected)."
                        else "not declare it."),
                    listOf(to.port, connector), from.part, signal,
                )
            }
            return SignalRoute(
                signal, from, to, connector,
                if (compatible) RouteStatus.EXTERNAL_OUTPUT else RouteStatus.PORT_MISMATCH,
                emptyList(),
            )
        }

        // Internal destination: which part, which port.
        val receiver = to.part?.let { byPart[it] }
        // A part that is missing from byPart, such as a nested part or an unresolved end, gets
        // only an INFO item instead of a warning, but its route is still marked PORT_MISMATCH.
        if (receiver == null) {
            // Unresolved end or a part which is not a direct part of the context:
            // delivery is not analysed.
            issues += SignalFlowIssue(
                Severity.INFO, "ROUTE_NOT_ANALYSED",
                "'${signal.name}' from ${from.label()} goes to ${to.label()}, which is not a direct part of the context " +
                    "(nested or unresolved end): delivery not analysed.",
                listOf(connector), from.part, signal,
            )
            return SignalRoute(signal, from, to, connector, RouteStatus.PORT_MISMATCH, emptyList())
        }

        val portInfo = receiver.portInfo(to.port)
        // A mismatch here is reported but does not return early. The same route can therefore also
        // raise SIGNAL_NOT_CONSUMED below.
        if (portInfo == null || !portInfo.declares(signal) ||
            !canReceive(portInfo.effectiveOf(signal))
        ) {
            issues += SignalFlowIssue(
                Severity.WARNING, "ROUTE_PORT_MISMATCH",
                "'${signal.name}' from ${from.label()} reaches ${to.label()} where it is " +
                    (if (portInfo != null && portInfo.declares(signal))
                        "'${label(portInfo.effectiveOf(signal))}' (in expected)."
                    else "not declared."),
                listOf(to.port, connector), receiver.part, signal,
            )
        }

        // Consumed by a matching reception of the receiver, otherwise, for a part without
        // behaviour, through delegation via its ports.
        val consumers = receiver.receives.filter { isOrSpecializes(signal, it.signal) }
        // Because && short-circuits, delegation is checked only when no reception matches and the
        // receiving block has no behaviour. The search starts at depth 0.
        val delegatedConsumption = consumers.isEmpty() && !receiver.hasBehavior &&
            consumedThroughDelegation(receiver.block, to.port, signal, 0)
        if (consumers.isEmpty() && !delegatedConsumption) {
            issues += SignalFlowIssue(
                Severity.WARNING, "SIGNAL_NOT_CONSUMED",
                "'${signal.name}' sent by ${from.label()} reaches ${to.label()}, but no transition or " +
                    "accept of '${receiver.block.name}' uses it: the signal is ignored in simulation.",
                listOf(receiver.part, to.port, connector), receiver.part, signal,
            )
        }

        // The port check is repeated to pick the status. If the port declares the signal as
        // receivable and nothing consumes it, the status is NOT_CONSUMED. If the port fails the
        // check, the status is PORT_MISMATCH even when consumers were found, and those consumers
        // are still returned.
        val status = if (portInfo != null && portInfo.declares(signal) &&
            canReceive(portInfo.effectiveOf(signal))
        ) {
            if (consumers.isEmpty() && !delegatedConsumption) RouteStatus.NOT_CONSUMED
            else RouteStatus.CONSUMED
        } else {
            RouteStatus.PORT_MISMATCH
        }
        return SignalRoute(signal, from, to, connector, status, consumers)
    }

    /**
     * Signals entering through the boundary ports: each boundary port connected through
     * a connector to a part port, for the signals both ports can receive.
     */
    private fun boundaryInputs(
        boundaryPorts: List<PortInfo>,
        byPart: Map<Property, PartInfo>,
    ): List<SignalInput> = boundaryPorts.flatMap { boundary ->
        boundary.connectedTo.flatMap { endpoint ->
            val port = endpoint.port ?: return@flatMap emptyList()
            val receiver = endpoint.part?.let { byPart[it] }
            val portInfo = receiver?.portInfo(port)
                ?: return@flatMap emptyList()
            // The connector is the first one attached to any end of the boundary port that also
            // has an end whose role is the part port. If there is no such connector, this endpoint
            // adds no inputs.
            val connector = boundary.port.end.mapNotNull { it._connectorOfEnd }
                .firstOrNull { c -> c.end.any { it.role == port } }
                ?: return@flatMap emptyList()
            // A signal is kept only if it passes canReceive on both the part port and the boundary
            // port. For example, a signal that the boundary declares with a direction failing
            // canReceive is dropped.
            portInfo.signals
                .filter { canReceive(it.effective) && canReceive(boundary.effectiveOf(it.signal)) }
                .map { SignalInput(it.signal, boundary.port, endpoint, connector) }
        }
    }

    /**
     * Signals which stay inside a part: either used with the internal scope, or sent
     * without a port and received by the part itself.
     */
    private fun internalSignals(info: PartInfo): Set<Signal> {
        // Sends that have no target port count as sends to the part itself.
        val selfSendTargets = info.sends.filter { it.onPort == null }
            .map { it.signal }
            .toSet()
        val fromMarks = info.scan.uses
            .filter { it.scope == SignalScope.INTERNAL }
            .map { it.signal }
            .toSet()
        // This matches on exact signal equality, so a reception of a more general signal does not
        // pick up a port-less send of a more specific one. Signals found both here and in the
        // marks appear only once, because the result is a set.
        val reloops = info.receives
            .map { it.signal }
            .filter { it in selfSendTargets }
        return fromMarks + reloops
    }

    /*
     * Checks how signals move inside a context and reports problems as SignalFlowIssue entries.
     * checkContextSends follows each send of a context activity: a send on a boundary port becomes
     * routes along every connector touching that port, and a send on a part's port is checked against
     * what that part consumes. checkDeliveries then asks whether each signal a part waits for has any
     * source. Both methods add to a shared issues list, and checkDeliveries reads the routes that
     * checkContextSends appends, so routes must be complete before deliveries are checked.
     */

    private fun checkContextSends(
        sends: List<SendInfo>,
        boundaryPorts: List<PortInfo>,
        byPart: Map<Property, PartInfo>,
        connectors: List<ConnectorInfo>,
        routes: MutableList<SignalRoute>,
        issues: MutableList<SignalFlowIssue>,
    ) {
        for (send in sends) {
            val port = send.onPort
            if (port == null) {
                issues += SignalFlowIssue(
                    severity = Severity.INFO,
                    code = "CONTEXT_SEND_NO_PORT",
                    message = "Context activity '${send.activity}': send '${send.actionName}' of " +
                        "'${send.signal.name}' has no On Port: delivery depends on its target pin.",
                    elements = listOf(send.action),
                    part = null,
                    signal = send.signal,
                )
                continue
            }
            // A port of the context itself is matched first, so that port is never also treated as
            // a part's port.
            val boundary = boundaryPorts.firstOrNull { it.port == port }
            if (boundary != null) {
                // The null part marks the context level as this end. Each connector end other than
                // this one gets a route, and route() may add its own issues while building it.
                val from = Endpoint(null, port)
                val connected = connectors.filter { from in it.ends }
                for (external in connected) {
                    for (to in external.ends.filter { it != from }) {
                        routes += route(send.signal, from, to, external.connector, byPart, boundaryPorts, issues)
                    }
                }
                continue
            }
            // Otherwise every part whose block has this port is a target, so one send can reach
            // several parts typed by the same block.
            val targets = byPart.values.filter { it.portInfo(port) != null }
            // With no target, the loop below does nothing and this warning is the only result.
            if (targets.isEmpty()) {
                issues += SignalFlowIssue(
                    severity = Severity.WARNING,
                    code = "CONTEXT_SEND_FOREIGN_PORT",
                    message = "Context activity '${send.activity}': send of '${send.signal.name}' targets " +
                        "port '${port.name}' which belongs to no part of the context.",
                    elements = listOf(send.action, port),
                    part = null,
                    signal = send.signal,
                )
            }
            for (target in targets) {
                // A target that receives the signal but never uses it still gets the signal, so
                // this is a warning and no route is built.
                if (!target.consumes(send.signal)) {
                    issues += SignalFlowIssue(
                        severity = Severity.WARNING,
                        code = "SIGNAL_NOT_CONSUMED",
                        message = "Context activity '${send.activity}' injects '${send.signal.name}' into " +
                            "${label(target.part)}.${port.name}, but no transition or accept of '${target.block.name}' " +
                            "uses it.",
                        elements = listOf(send.action, target.part),
                        part = target.part,
                        signal = send.signal,
                    )
                }
            }
        }
    }

    // --- A received signal is delivered ---------------------------------------------------

    private fun checkDeliveries(
        info: PartInfo,
        byPart: Map<Property, PartInfo>,
        routes: List<SignalRoute>,
        inputs: List<SignalInput>,
        contextSends: List<SendInfo>,
        issues: MutableList<SignalFlowIssue>,
    ) {
        val internalSignals = internalSignals(info)
        // Grouping by signal gives one issue per awaited signal, listing every place that waits
        // for it.
        for ((signal, occurrences) in info.receives.groupBy { it.signal }) {
            if (signal in internalSignals) continue
            // A route counts only if its status is CONSUMED and it carries the awaited signal or a
            // specialization of it.
            val fromRoutes = routes.any {
                it.to.part == info.part && isOrSpecializes(it.signal, signal) &&
                    it.status == RouteStatus.CONSUMED
            }
            // The arguments are in the opposite order here: the awaited signal must equal or
            // specialize the input's signal.
            val fromInputs = inputs.any { it.to.part == info.part && isOrSpecializes(signal, it.signal) }
            // A context send without an On Port never counts; otherwise its port must belong to
            // this part.
            val fromContext = contextSends.any { isOrSpecializes(it.signal, signal) && it.onPort?.let(info::portInfo) != null }
            // A connected producer part without behaviour may still relay the signal through its internal parts.
            val fromDelegation = info.ports.any { port ->
                port.declares(signal) && canReceive(port.effectiveOf(signal)) &&
                    port.connectedTo.any { end ->
                        val producer = end.part?.let(byPart::get)
                        // Only producers without behaviour are searched, starting at depth 0
                        // through their internal parts.
                        producer != null && end.port != null && !producer.hasBehavior &&
                            producedThroughDelegation(producer.block, end.port, signal, 0)
                    }
            }
            // Any one source is enough for the signal to count as delivered.
            val delivered = fromRoutes || fromInputs || fromContext || fromDelegation
            if (!delivered) {
                val inputPorts = info.ports.filter { it.declares(signal) && canReceive(it.effectiveOf(signal)) }
                // The first matching case gives the reason. For example, two in ports that are
                // both unconnected give the "not connected" text. The code below tests the same
                // conditions in the same order, so the code and the message always agree.
                val reason = when {
                    inputPorts.isEmpty() ->
                        "no port of '${info.block.name}' declares it as in/inout"
                    inputPorts.all { it.connectedTo.isEmpty() } ->
                        "its input port(s) ${inputPorts.joinToString { "'${it.port.name}'" }} are not connected"
                    else ->
                        "no part connected to ${inputPorts.joinToString { "'${it.port.name}'" }} sends it " +
                            "and no boundary port brings it"
                }
                issues += SignalFlowIssue(
                    severity = Severity.WARNING,
                    code = if (inputPorts.isEmpty()) "SIGNAL_NO_INPUT_PORT"
                    else if (inputPorts.all { it.connectedTo.isEmpty() }) "SIGNAL_INPUT_UNCONNECTED" else "SIGNAL_NEVER_SENT",
                    message = "Part '${label(info.part)}' waits for '${signal.name}' " +
                        "(${occurrences.joinToString { it.where() }}) but $reason: it never fires in simulation.",
                    elements = occurrences.mapNotNull { it.element } +
                        listOfNotNull(inputPorts.firstOrNull()?.port, info.part),
                    part = info.part,
                    signal = signal,
                )
            }
        }
    }

    /*
     * Checks the signal ports of one block part and appends a SignalFlowIssue to a caller-supplied
     * list for each finding: an untyped proxy port, a port that carries signals but has no connection,
     * a declared direction that the block's behavior does not honor, and a flow property without a
     * direction. When an inner block has no state machine of its own, the delegation helpers follow
     * connectors inward from a boundary port. They recurse through nested parts until they reach a
     * block that has a state machine, up to a fixed depth.
     */

    /**
     * The ends of [block]'s connectors that continue from its boundary [port]: the (part, port) ends of
     * every connector that has [port] as one of its boundary ends.
     */
    private fun delegatedEnds(block: Class, port: Port): List<Endpoint> {
        // Parts are the non-port attributes whose type resolves to a block; endpointOf uses this
        // list to tell part ends apart from boundary ends.
        val parts = attributesOf(block).filter { it !is Port && StmSignalScanner.blockOf(it) != null }
        // Each connector that touches the port adds its own part ends. If several connectors reach
        // the same part, that end can appear more than once.
        return connectorsOf(block).flatMap { connector ->
            val ends = connector.end.map { endpointOf(it, block, parts) }
            // A connector reaches [port] onward when one of its ends IS that port (a boundary end);
            // then every part-end is an onward target.
            if (ends.none { it.isBoundary && it.port == port }) emptyList()
            else ends.filter { it.part != null && it.port != null }
        }
    }

    /** Is [signal] (or a supertype of it) received by a block reached through the delegation from
     *  [port] — directly via that block's own STM, or nested through the blocks it is wired onward to? */
    private fun consumedThroughDelegation(block: Class, port: Port, signal: Signal, depth: Int): Boolean {
        // Past depth 4 the search stops and answers false, which bounds recursion through cyclic
        // or very deep wiring.
        if (depth > MAX_DELEGATION_DEPTH) return false
        for (end in delegatedEnds(block, port)) {
            // The `!!` cannot fail, because delegatedEnds returns only ends that have both a part
            // and a port; parts whose type is not a block are skipped.
            val inner = StmSignalScanner.blockOf(end.part!!) ?: continue
            // A block with its own state machine is decided by its scan alone and is not searched
            // further. Only a block without one is searched deeper, through the inner port of the
            // end.
            val scan = StmSignalScanner.scanBlock(inner)
            // A consumer reached directly through its own STM, or nested through the blocks it is wired
            // onward to?
            val consumes = if (scan.stateMachines.isNotEmpty()) scan.uses.any { use ->
                isOrSpecializes(signal, use.signal) && use.occurrences.any { it.origin != SignalOrigin.SEND }
            } else consumedThroughDelegation(inner, end.port!!, signal, depth + 1)
            // The first consumer found ends the search; any occurrence other than a send counts as
            // consumption.
            if (consumes) return true
        }
        return false
    }

    /** Is [signal] (or a subtype of it) sent on the delegated port by a block reached through a connector
     *  run onward from [port] — directly from the inner block's STM, or nested several levels deep? */
    private fun producedThroughDelegation(block: Class, port: Port, signal: Signal, depth: Int): Boolean {
        if (depth > MAX_DELEGATION_DEPTH) return false
        for (end in delegatedEnds(block, port)) {
            val inner = StmSignalScanner.blockOf(end.part!!) ?: continue
            val scan = StmSignalScanner.scanBlock(inner)
            // The subtype test runs in the opposite direction to consumption: here the used signal
            // must specialize the queried one. The send must also target exactly the inner port of
            // this connector end.
            val sends = if (scan.stateMachines.isNotEmpty()) scan.uses.any { use ->
                isOrSpecializes(use.signal, signal) && use.occurrences.any {
                    (it.action as? SendSignalAction)?.onPort == end.port
                }
            } else producedThroughDelegation(inner, end.port!!, signal, depth + 1)
            if (sends) return true
        }
        return false
    }

    // ── Ports ──────────────────────────────────────────────────────────────────

    private fun checkPorts(info: PartInfo, out: MutableList<SignalFlowIssue>) {
        for (port in info.ports) {
            // An untyped proxy port carries no signal.
            if (port.port.type == null && StmSignalScanner.isProxyPort(port.port)) {
                out += SignalFlowIssue(
                    Severity.WARNING, "PORT_UNTYPED",
                    "Port '${port.port.name}' of '${info.block.name}' is not typed: it carries no signal.",
                    listOf(port.port), info.part
                )
            }
            // The message prefers the declared direction of each signal and falls back to the
            // effective one.
            if (port.signals.isNotEmpty() && port.connectedTo.isEmpty()) {
                out += SignalFlowIssue(
                    Severity.WARNING, "PORT_UNCONNECTED",
                    "Port ${label(info.part)}.${port.port.name} carries ${
                        port.signals.joinToString { s ->
                            val dir = s.declared ?: s.effective
                            "${label(dir)} ${s.signal.name}"
                        }
                    } but is not connected in this context.",
                    listOf(port.port, info.part), info.part
                )
            }
            // Effective direction vs actual use.
            for (s in port.signals) {
                // Sent = a send of the signal (or a subtype of it) on this very port.
                val sentOnPort = info.sends.any {
                    // A send of the signal on a different port of the same block does not count as
                    // use of this port.
                    isOrSpecializes(it.signal, s.signal) && it.onPort == port.port
                }
                // Consumed by the STM, or received as the signal or a subtype of it.
                val consumed = info.consumes(s.signal) || info.receives.any { isOrSpecializes(it.signal, s.signal) }
                // An IN port is flagged when the signal is never consumed and an OUT port when it
                // is never sent here. An INOUT port is flagged only when both are missing, and a
                // null direction is never flagged.
                val mismatch = when (s.effective) {
                    SignalDirection.IN -> !consumed
                    SignalDirection.OUT -> !sentOnPort
                    SignalDirection.INOUT -> !sentOnPort && !consumed
                    null -> false
                }
                // Blocks without behavior are not flagged, since they would otherwise fail every
                // direction check.
                if (mismatch && info.hasBehavior) {
                    out += SignalFlowIssue(
                        Severity.INFO, "PORT_SIGNAL_UNUSED",
                        "Port ${label(info.part)}.${port.port.name} declares '${s.signal.name}' as '${label(s.effective)}' " +
                            "but the STM of '${info.block.name}' never ${if (s.effective == SignalDirection.IN) "consumes it." else "sends it on this port."}",
                        listOf(port.port), info.part, s.signal
                    )
                }
                // A flow property with no direction.
                if (s.declared == null) {
                    // This warning is independent of the mismatch check, so one signal can produce
                    // both issues.
                    out += SignalFlowIssue(
                        Severity.WARNING, "FLOW_NO_DIRECTION",
                        "FlowProperty '${s.signal.name}' of '${port.interfaceBlock?.name}' has no direction.",
                        listOfNotNull(port.interfaceBlock, port.port), info.part, s.signal
                    )
                }
            }
        }
    }

    /*
     * Runs signal-flow checks and appends SignalFlowIssue records to a list the caller supplies,
     * returning nothing. checkBoundaryPorts compares each boundary port against the computed routes
     * and declared inputs. checkConnector checks one connector's port declarations, directions and
     * realizing ItemFlows. It uses portInfoOf to resolve each end, either through the owning part's
     * PartInfo or through the boundary port list. The object keeps no fields, so the checks share only
     * the issues list and can run in any order.
     */
    // Checks boundary ports, connectors and their item flows for signal declaration and direction problems.

    /**
     * Reports INFO issues only. It adds one issue for each boundary port that carries signals but
     * is connected to nothing. For a connected port, it adds one issue for each declared signal
     * that no route delivers to the port and no input declares for it.
     */
    private fun checkBoundaryPorts(
        boundaryPorts: List<PortInfo>,
        routes: List<SignalRoute>,
        inputs: List<SignalInput>,
        issues: MutableList<SignalFlowIssue>
    ) {
        for (port in boundaryPorts) {
            if (port.signals.isNotEmpty() && port.connectedTo.isEmpty()) {
                issues.add(
                    SignalFlowIssue(
                        severity = Severity.INFO,
                        code = "BOUNDARY_PORT_UNCONNECTED",
                        message = "Boundary port '${port.port.name}' carries ${port.signals.joinToString { it.signal.name }} but is connected to no part.",
                        elements = listOf(port.port)
                    )
                )
            } else {
                for (portSignal in port.signals) {
                    // A route covers the declaration when it ends at this port and isOrSpecializes
                    // holds between the route's signal and the port's signal, so the match need
                    // not be exact.
                    val routed = routes.any {
                        it.to.port == port.port && isOrSpecializes(it.signal, portSignal.signal)
                    }
                    // Inputs, unlike routes, must name exactly the declared signal on exactly this
                    // boundary port.
                    val declaredAsInput = inputs.any {
                        it.boundary == port.port && it.signal == portSignal.signal
                    }
                    if (!routed && !declaredAsInput && port.connectedTo.isNotEmpty()) {
                        issues.add(
                            SignalFlowIssue(
                                severity = Severity.INFO,
                                code = "BOUNDARY_SIGNAL_UNUSED",
                                message = "Boundary port '${port.port.name}' declares '${portSignal.signal.name}' ('${portSignal.effective.label()}') but no inner part ${if (portSignal.effective.canReceive()) "receives it" else "sends it there"}.",
                                elements = listOf(port.port),
                                part = null,
                                signal = portSignal.signal
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Connectors with other than two ends are skipped. If an end has no port, the connector gets
     * one WARNING and no further checks. If an end's PortInfo cannot be resolved, the checks stop
     * without any issue.
     */
    private fun checkConnector(
        info: ConnectorInfo,
        byPart: Map<Property, PartInfo>,
        boundaryPorts: List<PortInfo>,
        routes: List<SignalRoute>,
        issues: MutableList<SignalFlowIssue>
    ) {
        val connector = info.connector
        if (info.ends.size != 2) {
            return
        }
        val endA = info.ends[0]
        val endB = info.ends[1]
        if (endA.port == null || endB.port == null) {
            // Uses the first end that names a part, so the issue is tied to a part when either end
            // has one, and to null otherwise.
            val subject = info.ends.firstNotNullOfOrNull { it.part }
            issues.add(
                SignalFlowIssue(
                    severity = Severity.WARNING,
                    code = "CONNECTOR_NO_PORT",
                    message = "Connector '${SignalFlowAnalyzer.connectorLabel(connector)}' (${info.ends.joinToString(" - ") { it.label() }}) is attached to a part without port: signals cannot be routed through it.",
                    elements = listOf(connector),
                    part = subject
                )
            )
            return
        }
        val portA = portInfoOf(endA, byPart, boundaryPorts) ?: return
        val portB = portInfoOf(endB, byPart, boundaryPorts) ?: return
        // A connector that touches a boundary port is treated as delegation, where a signal must
        // keep the same direction on both ends. Between two inner parts the directions must differ
        // instead. For example, OUT on a boundary port and OUT on a part's port conform for
        // delegation, but OUT on both ends between two parts is an ERROR.
        val isDelegation = endA.isBoundary || endB.isBoundary
        val subject = endA.part ?: endB.part
        // Takes the union of both ends' signals without duplicates, so each signal is checked once
        // on this connector.
        val signals = (portA.signals.map { it.signal } + portB.signals.map { it.signal }).distinct()
        for (signal in signals) {
            val onA = portA.carries(signal)
            val onB = portB.carries(signal)
            if (!onA || !onB) {
                // Names the end that lacks the signal: when A carries it, the gap is on B.
                val missing = if (onA) endB else endA
                issues.add(
                    SignalFlowIssue(
                        severity = Severity.WARNING,
                        code = "CONNECTOR_SIGNAL_ONE_SIDED",
                        message = "Connector ${endA.label()} - ${endB.label()}: '${signal.name}' is declared on one end only (missing on ${missing.label()}).",
                        elements = listOfNotNull(connector, missing.port),
                        part = subject,
                        signal = signal
                    )
                )
            } else {
                val dirA = portA.effectiveOf(signal)
                val dirB = portB.effectiveOf(signal)
                // Directions are compared only when both ends report one and neither is INOUT, so
                // an INOUT end is never flagged.
                if (dirA != null && dirB != null && dirA != SignalDirection.INOUT && dirB != SignalDirection.INOUT) {
                    val conforms = if (isDelegation) dirA == dirB else dirA != dirB
                    if (!conforms) {
                        val message = if (isDelegation) {
                            "Delegation connector ${endA.label()} - ${endB.label()}: '${signal.name}' is '${dirA.label()}' on one end and '${dirB.label()}' on the other (same direction expected)."
                        } else {
                            "Connector ${endA.label()} - ${endB.label()}: '${signal.name}' is '${dirA.label()}' on both ends (one end must be conjugated, or the FlowProperty directions are wrong)."
                        }
                        issues.add(
                            SignalFlowIssue(
                                severity = Severity.ERROR,
                                code = "CONNECTOR_DIRECTION",
                                message = message,
                                elements = listOfNotNull(connector, endA.port, endB.port),
                                part = subject,
                                signal = signal
                            )
                        )
                    }
                }
            }
        }
        // ItemFlows are treated as documentation only. A routed signal with no conveying ItemFlow
        // gives INFO, while a conveyed Signal not declared on both port types gives a WARNING.
        val realizers = connector.get_informationFlowOfRealizingConnector()
        val itemFlows = realizers
            .filter { Profile._getSysml().itemFlow().`is`(it) }
        val conveyed = itemFlows.flatMap { it.conveyed }.toSet()
        val routedOnConnector = routes.filter { it.connector == connector }.map { it.signal }.distinct()
        // Uses plain set membership with no specialization check, unlike the boundary-port route
        // matching.
        val uncovered = routedOnConnector.filter { it !in conveyed }
        for (signal in uncovered) {
            issues.add(
                SignalFlowIssue(
                    severity = Severity.INFO,
                    code = "ITEMFLOW_MISSING",
                    message = "Connector ${endA.label()} - ${endB.label()} routes '${signal.name}' without an ItemFlow conveying it (documentation only).",
                    elements = listOf(connector),
                    part = subject,
                    signal = signal
                )
            )
        }
        // Conveyed items that are not Signals are left out of the declaration check.
        val conveyedSignals = conveyed.mapNotNull { it as? Signal }
        for (signal in conveyedSignals.filter { !(portA.declares(it) && portB.declares(it)) }) {
            issues.add(
                SignalFlowIssue(
                    severity = Severity.WARNING,
                    code = "ITEMFLOW_UNDECLARED",
                    message = "ItemFlow on connector ${endA.label()} - ${endB.label()} conveys '${signal.name}' which is not declared on both port types.",
                    elements = listOf(connector),
                    part = subject,
                    signal = signal
                )
            )
        }
    }

    /**
     * Port information for one end of a connector, or null when the end has no port
     * or its port is not known.
     */
    private fun portInfoOf(endpoint: Endpoint, byPart: Map<Property, PartInfo>, boundaryPorts: List<PortInfo>): PortInfo? {
        val port = endpoint.port ?: return null
        val part = endpoint.part
        // An end with no part is looked up among the boundary ports. Otherwise the part's PartInfo
        // resolves the port, and an unknown part or port gives null.
        return if (part == null) {
            boundaryPorts.find { it.port == port }
        } else {
            byPart[part]?.portInfo(port)
        }
    }

    /*
     * Stateless checks that each append SignalFlowIssue entries to a caller-supplied list, plus shared
     * naming and model-walking helpers.
     */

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

    /*
     * Gathers signal-send records from activities owned under a model element and describes how one
     * signal is used across parts and boundary ports. The scan and collect methods share one visited
     * set, so each activity is scanned once, and one list that accumulates SendInfo entries. A
     * separate walk gathers the model elements behind a presentation tree.
     */

    // Collects the signal sends of an activity once, following called activities.
    private fun contextSendsScan(visited: HashSet<Activity>, sends: ArrayList<SendInfo>, activity: Activity) {
        // add returns false for an activity already seen, which stops endless recursion when
        // activities call each other.
        if (!visited.add(activity)) return

        fun visit(element: Element) {
            if (element is SendSignalAction) {
                // Sends with no signal set are skipped, and a missing activity name becomes an
                // empty string.
                element.signal?.let { signal ->
                    sends.add(SendInfo(signal, element, element.onPort, "",
                        activity.name ?: "", element.name ?: element.humanType))
                }
            }
            // Only called activities are followed, and other behavior kinds are ignored.
            if (element is CallBehaviorAction) {
                (element.behavior as? Activity)?.let { contextSendsScan(visited, sends, it) }
            }
            // Recursing into owned elements also reaches actions nested inside other nodes.
            element.ownedElement.forEach { visit(it) }
        }

        activity.ownedElement.forEach { visit(it) }
    }

    // Walks owned elements, scanning activities and skipping other behaviors and properties.
    private fun contextSendsCollect(visited: HashSet<Activity>, sends: ArrayList<SendInfo>, element: Element) {
        element.ownedElement.forEach { child ->
            if (child is Activity) {
                contextSendsScan(visited, sends, child)
                // The activity's contents are left to the scan, so this walk does not descend into
                // them.
                return@forEach
            }
            if (child !is Behavior && child !is Property) {
                contextSendsCollect(visited, sends, child)
            }
        }
    }

    internal fun describeSignalUsage(parts: List<PartInfo>, boundaryPorts: List<PortInfo>, signal: Signal): String {
        val sender = parts.filter { p -> p.sends.any { it.signal == signal } }
            .map { label(it.part) }
        val receiver = parts.filter { p -> p.receives.any { it.signal == signal } }
            .map { label(it.part) }
        // Port entries read as part.port, or [boundary].port for outer ports.
        val whichPort = (parts.flatMap { p ->
            p.ports.filter { it.declares(signal) }.map { "${label(p.part)}.${it.port.name}" }
        } + boundaryPorts.filter { it.declares(signal) }.map { "[boundary].${it.port.name}" })
        val bits = listOfNotNull(
            if (sender.isNotEmpty()) "sent by ${sender.joinToString()}" else null,
            if (receiver.isNotEmpty()) "awaited by ${receiver.joinToString()}" else null,
            if (whichPort.isNotEmpty()) "on ${whichPort.joinToString()}" else null
        )
        // A signal sent by A on port p of A gives "sent by A, on A.p", and no matches give
        // "unused".
        return bits.joinToString(", ").ifEmpty { "unused" }
    }

    private fun checkDiagramCoverageVisit(shown: HashSet<Element>, pe: PresentationElement) {
        // Presentation elements with no model element add nothing, and the set collapses repeats.
        pe.element?.let { shown.add(it) }
        for (child in pe.presentationElements) {
            checkDiagramCoverageVisit(shown, child)
        }
    }
}
