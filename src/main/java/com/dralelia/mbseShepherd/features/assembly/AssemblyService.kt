/*
 * Wires the ports of nested SysML blocks with connectors and keeps their internal block diagrams
 * in step, alongside smaller model and diagram edits. autoConnect climbs from the selected element
 * to the topmost blocks. wire then walks down the part tree and wires each block after the blocks
 * that type its parts. wanted turns a block's ports and parts into faces for AutoConnectPlanner
 * and keys the planned links by their ends; these keys are compared with the existing connectors
 * to decide what to remove and add. read runs the same comparison without editing anything. Every
 * edit runs in its own SessionManager session inside McpListenerPause.run, closed in a finally
 * block even when the edit throws (callInsideSession cancels a failed display of an IBD or STM).
 */
package com.dralelia.mbseShepherd.features.assembly

import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.dralelia.mbseShepherd.features.signalports.SignalPortCreator
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.uml.Finder
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.paths.PathElement
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.AggregationKindEnum
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpListenerPause
import com.samares_engineering.omf.omf_core_framework.utils.factory.SysMLDiagramFactory
import com.samares_engineering.omf.omf_core_framework.utils.utils.diagrams.DiagramPresenter
import java.awt.Point
import java.awt.Rectangle

/**
 * Wires assembly blocks from their parts' ports.
 *
 * AutoConnectPlanner decides which connectors a block needs, from the port
 * directions, conjugation and the signal interfaces. This class edits the
 * model and the diagrams accordingly.
 */
object AssemblyService {

    /**
     * Wire the whole assembly the target belongs to, starting from its roots.
     * Returns a report of the roots, what was added and removed, which blocks
     * changed, and any warnings.
     */
    fun autoConnect(project: Project, target: Element): Map<String, Any?> {
        // wire fills these report lists as it goes. changed is a set, so each block's diagram is
        // presented once even when several of its connectors change.
        val added = mutableListOf<String>()
        val removed = mutableListOf<String>()
        val changed = mutableSetOf<Class>()

        // Roots are found before any session opens. blockOf throws IllegalArgumentException for an
        // element with no enclosing block, so nothing is edited then.
        val roots = rootsOf(blockOf(target))
        McpListenerPause.run {
            val sessions = SessionManager.getInstance()
            sessions.createSession(project, "Auto connect")
            try {
                // Shared by all roots, so a block reached from two roots, or twice through one
                // root, is wired only once.
                val done = mutableSetOf<Class>()
                roots.forEach { wire(it, done, added, removed, changed) }
            } finally {
                // Closed in finally, so a failure in wire still ends the session; the exception
                // then leaves autoConnect and no diagram is presented.
                sessions.closeSession(project)
            }
        }

        // Repaint the IBDs that were actually changed; failures become warnings.
        val warnings = mutableListOf<String>()
        // Runs after the wiring session is closed, because presentIbd opens its own sessions for
        // each diagram.
        changed.forEach { presentIbd(project, it, warnings) }

        // Blocks are reported by name only, so an unnamed root or changed block shows as null.
        return linkedMapOf(
            "roots" to roots.map { it.name },
            "added" to added,
            "removed" to removed,
            "changed" to changed.map { it.name },
            "warnings" to warnings,
        )
    }

    /**
     * Wire one block, after the blocks typing its parts; each block once.
     * Blocks whose connectors changed are collected in [changed].
     */
    internal fun wire(
        block: Class,
        done: MutableSet<Class>,
        added: MutableList<String>,
        removed: MutableList<String>,
        changed: MutableSet<Class>,
    ) {
        // Set.add returns false for a block already visited, which also stops the recursion when
        // part typing loops back.
        if (!done.add(block)) return
        // Post-order: inner blocks get their connectors first. wanted for this block asks
        // connectedFromInside of each part type, and a port of a composite part type only counts
        // as live once an inner connector reaches it.
        partsOf(block).mapNotNull { it.type as? Class }.forEach { wire(it, done, added, removed, changed) }

        // Computed before parts are made composite or connectors change; wanted reads only ports,
        // part types and the inner blocks' connectors.
        val wantedMap = wanted(block)
        // A snapshot, because removeElement below changes ownedConnector while the stale ones are
        // walked.
        val existing = block.ownedConnector.toList()
        var touched = false

        // Every part becomes composite before wiring.
        partsOf(block)
            .filter { it.aggregation != AggregationKindEnum.COMPOSITE }
            .forEach { it.aggregation = AggregationKindEnum.COMPOSITE }

        // Remove the port-to-port connectors no longer wanted; connectors
        // with a non-port end are left alone.
        existing
            .filter { isPortToPort(it) && endsOf(it) !in wantedMap.keys }
            .forEach { stale ->
                removed.add("${block.name}: ${describe(stale)}")
                ModelElementsManager.getInstance().removeElement(stale)
                touched = true
            }

        // Add the wanted connectors not yet present.
        val have = block.ownedConnector.map { endsOf(it) }.toSet()
        // The have set is rebuilt after the removals, so it holds only surviving connectors,
        // non-port ones included. A planned link is added only when no surviving connector has the
        // same set of ends.
        wantedMap.forEach { (key, link) ->
            if (key !in have) {
                val connector = createConnector(block, link)
                added.add("${block.name}: ${describe(connector)}")
                touched = true
            }
        }

        // Only blocks whose connectors were added or removed get their diagram presented; making
        // parts composite alone does not count.
        if (touched) changed.add(block)
    }

    /** Build one connector from the planner result, resolving both ends. */
    private fun createConnector(block: Class, link: AutoConnectPlanner.Link): Connector {
        val f = SysMLFactory.getInstance()
        val connector = f.createConnector(block)
        // Each planner End names a part by id, or no part for a port on the block's own boundary.
        // Example: End(null, "cmd") resolves to the block's own port cmd, and End(id, "in") to
        // port in of that part's type. first throws NoSuchElementException when the id or port
        // name matches nothing, and the exception leaves autoConnect.
        val ends = listOf(link.a, link.b).map { end ->
            val part = end.part?.let { id -> partsOf(block).first { it.id == id } }
            val type = (part?.type as? Class) ?: block
            val port = portsOf(type).first { it.name == end.port }
            f.magicDrawFactory.createConnectorEndInstance().apply {
                role = port
                // Outside ends leave partWithPort unset, which is how endsOf and
                // connectedFromInside later tell them apart.
                if (part != null) partWithPort = part
                set_connectorOfEnd(connector)
            }
        }
        // Whatever the end list holds once the ends point at the connector, it ends up holding
        // exactly the two new ends, in the order a then b.
        connector.end.clear()
        connector.end.addAll(ends)
        return connector
    }

    /**
     * The connectors this block needs, keyed by their ends. A part's port is
     * live when its type has no parts, or when it is reached from inside.
     */
    private fun wanted(block: Class): Map<Set<AutoConnectPlanner.End>, AutoConnectPlanner.Link> {
        // The cast always succeeds, because partsOf keeps only properties typed by a Class.
        val parts = partsOf(block).map { part ->
            val type = part.type as Class
            val inner = connectedFromInside(type)
            // A part's port is live when its type has no parts, or when one of the type's own
            // connectors reaches it from inside. Example: a part typed by a leaf block Sensor has
            // every port live. A part typed by Controller, which has parts, offers only the
            // Controller ports that its inner connectors reach.
            AutoConnectPlanner.PartFace(
                part.id,
                type.name ?: "",
                portsOf(type).map { port -> face(port, !isComposite(type) || port in inner) },
            )
        }
        // The block's own ports are always live. associateBy keeps the last link for each end set,
        // so two links with the same ends collapse into one.
        return AutoConnectPlanner.plan(block.name ?: "", portsOf(block).map { face(it, true) }, parts)
            .associateBy { it.key }
    }

    /** The signals a port sends and receives, seen from outside its owner. */
    private fun face(port: Port, live: Boolean): AutoConnectPlanner.PortFace<Signal> {
        // Each signal of the port's interface block is paired with the direction its flow property
        // declares, flipped when the port is conjugated.
        val flows = SignalPortCreator.flowPropertiesBySignal(SignalPortCreator.interfaceBlockOf(port))
            .map { (signal, flow) -> signal to effective(SignalPortCreator.directionOf(flow), port) }
        // An INOUT signal lands in both sets; a signal with a null direction lands in neither.
        // Example: flows a OUT, b IN and c INOUT give {a, c} as sent and {b, c} as received.
        return AutoConnectPlanner.PortFace(
            port.name ?: "",
            flows.filter { it.second == SignalDirection.OUT || it.second == SignalDirection.INOUT }
                .map { it.first }.toSet(),
            flows.filter { it.second == SignalDirection.IN || it.second == SignalDirection.INOUT }
                .map { it.first }.toSet(),
            live,
        )
    }

    /** A flow direction, swapped when the port is conjugated. */
    private fun effective(direction: SignalDirection?, port: Port): SignalDirection? =
        if (direction != null && port.isConjugated) {
            // Only IN and OUT swap. INOUT and any other direction pass through, so a conjugated
            // INOUT port still sends and receives.
            when (direction) {
                SignalDirection.IN -> SignalDirection.OUT
                SignalDirection.OUT -> SignalDirection.IN
                else -> direction
            }
        } else {
            // A null direction, or a port that is not conjugated, keeps the declared direction.
            direction
        }

    /** The block's own ports reached by its connectors (ends without a part). */
    private fun connectedFromInside(block: Class): Set<Port> =
        block.ownedConnector
            .flatMap { c -> c.end.filter { it.partWithPort == null }.mapNotNull { it.role as? Port } }
            .toSet()

    /**
     * Ends are compared by part id and role name rather than by element identity. A connector
     * therefore matches a planned link when it joins the same ports of the same parts, in either
     * order. An end without a role gets an empty port name.
     */
    private fun endsOf(connector: Connector): Set<AutoConnectPlanner.End> =
        connector.end.map { AutoConnectPlanner.End(it.partWithPort?.id, it.role?.name ?: "") }.toSet()

    /**
     * Also true for a connector with no ends, since all is true on an empty list.
     */
    private fun isPortToPort(connector: Connector): Boolean = connector.end.all { it.role is Port }

    /**
     * Renders each end as part.port, an unnamed part by its type name, with [outside] for an end on
     * the block's own boundary, e.g. "ctrl.cmd - [outside].cmd".
     */
    private fun describe(connector: Connector): String =
        connector.end.joinToString(" - ") { end ->
            end.partWithPort?.let { DescribeEndCall(end) } ?: "[outside].${end.role?.name}"
        }

    /**
     * Gives the same text as describe for a planned link that has no connector yet. A part id that
     * is no longer among the block's parts prints as the port name alone.
     */
    private fun describeKey(block: Class, ends: Set<AutoConnectPlanner.End>): String =
        ends.joinToString(" - ") { end ->
            end.part?.let { DescribeKeyCall(block)(end) } ?: "[outside].${end.port}"
        }

    /** Open the block's IBD, show its parts and connectors, and lay it out; failures become warnings. */
    private fun presentIbd(project: Project, block: Class, warnings: MutableList<String>) {
        // Picks the first diagram owned by the block whose type name contains "Internal Block". A
        // block without one returns here and no warning is added.
        val diagram =
            block.ownedElement.filterIsInstance<Diagram>()
                .firstOrNull { project.getDiagram(it)?.diagramType?.type?.contains("Internal Block") == true }
                ?: return
        // Any exception from opening, loading, editing or layout ends this block's presentation
        // and becomes a single warning; the other blocks are still presented.
        runCatching {
            SysMLDiagramFactory.open(diagram)
            McpListenerPause.run {
                // Loading runs in its own McpListenerPause.run, before the shapes are looked up
                // below.
                project.getDiagram(diagram)?.ensureLoaded()
            }
            McpListenerPause.run {
                // The parts with their ports are shown first, so the connectors find the port
                // shapes they join; connectors left undrawn become warnings.
                PresentIbdCall(project, diagram)()
                PresentIbdConnectorsAction(project, diagram, block, warnings)()
            }
            // Layout runs after the editing session is closed.
            DiagramPresenter.layout(diagram)
        }.onFailure { warnings.add("${block.name}: diagram not updated: ${it.message}") }
    }

    // --- read ---------------------------------------------------------------

    fun read(soi: Class): Map<String, Any?> {
        // Audit every block below the SOI for missing and extra connectors.
        val missing = mutableListOf<String>()
        val extra = mutableListOf<String>()

        // audit mirrors wire without editing: inner blocks are audited first, and each block only
        // once through seen.
        fun audit(block: Class, seen: MutableSet<Class>) {
            if (!seen.add(block)) return
            partsOf(block).forEach { part -> (part.type as? Class)?.let { audit(it, seen) } }
            val wanted = wanted(block)
            // Only port-to-port connectors are compared, as in wire; connectors with equal end
            // sets count as one entry.
            val have = block.ownedConnector.filter { isPortToPort(it) }.associateBy { endsOf(it) }
            wanted.keys.filter { it !in have.keys }
                .forEach { key -> missing.add("${block.name}: ${describeKey(block, key)}") }
            // Extra means present in the model but not planned; wire would remove these
            // connectors.
            have.filter { it.key !in wanted.keys }
                .forEach { (_, c) -> extra.add("${block.name}: ${describe(c)}") }
        }

        audit(soi, HashSet())

        // hosts covers only the SOI's direct parts whose types have parts themselves, one level
        // down.
        return linkedMapOf(
            "soi" to soi.name,
            "soiId" to soi.id,
            "hosts" to partsOf(soi).filter { isComposite(it.type as Class) }.map { host ->
                val type = host.type as Class
                // An unnamed or blank part is shown by its type name.
                val pathName = host.name?.takeIf { it.isNotBlank() } ?: type.name
                linkedMapOf<String, Any?>(
                    "path" to pathName,
                    "type" to type.name,
                    "parts" to partsOf(type).map { part ->
                        val partType = part.type as Class
                        // Counts the host type's connectors that have an end on this part, whether
                        // port-to-port or not.
                        val touched = type.ownedConnector.filter { c -> c.end.any { it.partWithPort == part } }
                        linkedMapOf("type" to partType.name, "name" to part.name, "connectors" to touched.size)
                    },
                )
            },
            "missing" to missing,
            "extra" to extra,
            "connectors" to soi.ownedConnector.map(::describe),
        )
    }

    // --- plug / unplug ------------------------------------------------------

    /** Add a composite part typed by [type] to [host]. */
    fun plug(project: Project, host: Class, type: Class): Map<String, Any?> {
        // The new property is the result of the session block; it is returned from run and cast
        // back to Property.
        val part = McpListenerPause.run {
            val sessions = SessionManager.getInstance()
            sessions.createSession(project, "Plug part")
            try {
                // The property is created without a name. It is typed and made composite before
                // being added, and its id is what the report returns.
                val property = SysMLFactory.getInstance().magicDrawFactory.createPropertyInstance()
                property.type = type
                property.aggregation = AggregationKindEnum.COMPOSITE
                host.ownedAttribute.add(property)
                property
            } finally {
                sessions.closeSession(project)
            }
        }
        return linkedMapOf(
            "host" to host.name,
            "type" to type.name,
            "part" to part.id,
        )
    }

    /** Remove every part of [host] typed by [type]; reports how many were removed. */
    fun unplug(project: Project, host: Class, type: Class): Map<String, Any?> {
        // Matches parts by type equality. With zero matches an empty session still opens and
        // closes, and the report says 0.
        val parts = partsOf(host).filter { it.type == type }
        McpListenerPause.run {
            val sessions = SessionManager.getInstance()
            sessions.createSession(project, "Unplug ${type.name} from ${host.name}")
            try {
                parts.forEach { ModelElementsManager.getInstance().removeElement(it) }
            } finally {
                sessions.closeSession(project)
            }
        }
        return linkedMapOf(
            "host" to host.name,
            "type" to type.name,
            "removed" to parts.size,
        )
    }

    // --- diagrams -----------------------------------------------------------

    /** Show [elements] on a state machine diagram; elements already shown are left alone. */
    fun showOnStm(project: Project, diagram: Diagram, elements: List<Element>) {
        McpListenerPause.run {
            // A diagram with no presentation is skipped without opening a session.
            project.getDiagram(diagram) ?: return@run
            ShowOnStmAction(project, diagram, elements)()
        }
    }

    /** Move and resize the shape of [element] to the x, y, w and h of [bounds]. */
    fun place(project: Project, diagram: Diagram, element: Element, bounds: Map<*, *>): Map<String, Any?> {
        /** Find the shape of the element anywhere below [parent]. */
        fun find(parent: PresentationElement): ShapeElement? {
            // Searches depth-first through nested presentations, so a shape inside a part or a
            // frame is found. The first ShapeElement for the element wins, and paths are skipped.
            parent.presentationElements.forEach { child ->
                if (child.element == element && child is ShapeElement) return child
                find(child)?.let { return it }
            }
            return null
        }

        // Each key must hold a Number; fractional values are truncated by toInt.
        fun value(key: String): Int =
            (bounds[key] as? Number)?.toInt() ?: throw IllegalArgumentException("place: '$key' is required")

        // Fails before any session opens when the element has no shape on the diagram.
        val symbol = project.getDiagram(diagram)?.let { find(it) }
            ?: throw IllegalArgumentException("No shape of '${element.humanName}' on '${diagram.name}'")
        McpListenerPause.run {
            val sessions = SessionManager.getInstance()
            sessions.createSession(project, "Place shape")
            try {
                // The bounds keys are read here, inside the session. A missing key throws, and the
                // finally block still closes the session.
                PresentationElementsManager.getInstance()
                    .reshapeShapeElement(symbol, Rectangle(value("x"), value("y"), value("w"), value("h")))
            } finally {
                sessions.closeSession(project)
            }
        }
        // Reports the shape's bounds as read back after the reshape.
        return linkedMapOf("element" to element.humanName, "bounds" to symbol.bounds.toString())
    }

    /** Set the bend points of the path of [element] from the "via" list of [points]. */
    fun route(project: Project, diagram: Diagram, element: Element, points: Map<*, *>) {
        val path = project.getDiagram(diagram)?.findPresentationElement(element, PresentationElement::class.java)
            as? PathElement
            ?: throw IllegalArgumentException("No path of '${element.humanName}' on '${diagram.name}'")
        // A missing or non-list via gives a path with no bend points. via is parsed before the
        // session opens, while from and to are parsed inside it.
        val via = ((points["via"] as? List<*>) ?: emptyList<Any?>()).map { routePoint(it) }
        McpListenerPause.run {
            val sessions = SessionManager.getInstance()
            sessions.createSession(project, "Route path")
            try {
                // An omitted end keeps the path's current supplier or client point.
                val from = points["from"]?.let { routePoint(it) } ?: path.supplierPoint
                val to = points["to"]?.let { routePoint(it) } ?: path.clientPoint
                PresentationElementsManager.getInstance().changePathPoints(path, from, to, via)
            } finally {
                sessions.closeSession(project)
            }
        }
    }

    // Each point is a list whose first two items are numbers, e.g. [120, 40]; anything else
    // throws a cast or index exception.
    internal fun routePoint(raw: Any?): Point {
        val coordinates = raw as List<*>
        return Point((coordinates[0] as Number).toInt(), (coordinates[1] as Number).toInt())
    }

    /** The transitions entering or leaving a vertex, with their signal triggers. */
    fun transitionsOf(vertex: Vertex): List<Map<String, Any?>> =
        (vertex.outgoing + vertex.incoming).distinct().map { transition ->
            linkedMapOf(
                "id" to transition.id,
                "from" to transition.source?.name,
                "fromId" to transition.source?.id,
                "to" to transition.target?.name,
                "toId" to transition.target?.id,
                "on" to transition.trigger.mapNotNull { (it.event as? SignalEvent)?.signal?.name },
            )
        }

    /** Fill each of the activity's own diagrams and lay it out. */
    fun showActivity(project: Project, activity: Activity): Map<String, Any?> {
        // Only diagrams owned directly by the activity are filled. The returned count covers all
        // of those diagrams, whether or not each one had a presentation.
        val diagrams = activity.ownedElement.filterIsInstance<Diagram>()
        diagrams.forEach { diagram ->
            McpListenerPause.run {
                val diagramPe = project.getDiagram(diagram) ?: return@run
                val sessions = SessionManager.getInstance()
                sessions.createSession(project, "Show activity")
                try {
                    // Only the activity's nodes get shapes; its edges are not drawn here.
                    activity.node
                        .filter { diagramPe.findPresentationElement(it, PresentationElement::class.java) == null }
                        .forEach { PresentationElementsManager.getInstance().createShapeElement(it, diagramPe) }
                } finally {
                    sessions.closeSession(project)
                }
            }
            // Layout runs for every owned diagram, after that diagram's session closes.
            DiagramPresenter.layout(diagram)
        }
        return linkedMapOf("activity" to activity.name, "diagrams" to diagrams.size)
    }

    /** Remove one element's presentation from a diagram; the model stays intact. */
    fun unshow(project: Project, diagram: Diagram, element: Element) {
        // Returns without opening a session when the diagram has no presentation or the element is
        // not shown on it.
        val symbol = project.getDiagram(diagram)?.findPresentationElement(element, PresentationElement::class.java)
            ?: return
        McpListenerPause.run {
            val sessions = SessionManager.getInstance()
            sessions.createSession(project, "Unshow element")
            try {
                PresentationElementsManager.getInstance().deletePresentationElement(symbol)
            } finally {
                sessions.closeSession(project)
            }
        }
    }

    /** Add a signal port named [name] to [block], receiving [receives] and sending [sends]. */
    fun addPort(
        project: Project,
        block: Class,
        name: String,
        owner: Package,
        receives: List<Signal>,
        sends: List<Signal>,
    ): Port =
        McpListenerPause.run {
            val sessions = SessionManager.getInstance()
            sessions.createSession(project, "Add port")
            try {
                // The new port is both the session's result and the method's return value.
                SignalPortCreator.createPort(block, owner, receives, sends, name)
            } finally {
                sessions.closeSession(project)
            }
        }

    /** Connect [portA] on [partA] to [portB] on [partB] inside [context]. */
    fun connect(
        project: Project,
        context: Class,
        partA: Property,
        portA: Port,
        partB: Property,
        portB: Port,
    ): Connector =
        McpListenerPause.run {
            val sessions = SessionManager.getInstance()
            sessions.createSession(project, "Connect ports")
            try {
                val f = SysMLFactory.getInstance()
                val connector = f.createConnector(context)
                // Unlike createConnector, both ends here always carry a part, so this cannot reach
                // a port on the context's own boundary.
                val ends = listOf(partA to portA, partB to portB).map { (part, port) ->
                    f.magicDrawFactory.createConnectorEndInstance().apply {
                        role = port
                        partWithPort = part
                        set_connectorOfEnd(connector)
                    }
                }
                // The end list ends up holding exactly the A and B ends, in that order.
                connector.end.clear()
                connector.end.addAll(ends)
                connector
            } finally {
                sessions.closeSession(project)
            }
        }

    /** Show a part on a diagram, optionally at the given bounds. */
    fun showPart(project: Project, diagram: Diagram, part: Property, bounds: Map<*, *>?) {
        val diagramPe = project.getDiagram(diagram)
            ?: throw IllegalArgumentException("No presentation for '${diagram.name}'")
        McpListenerPause.run {
            val presentations = PresentationElementsManager.getInstance()
            val sessions = SessionManager.getInstance()
            sessions.createSession(project, "Show part on ${diagram.name}")
            try {
                // Reuses the part's existing shape, so calling this twice does not create a second
                // shape.
                val shape = diagramPe.findPresentationElement(part, ShapeElement::class.java)
                    ?: presentations.createShapeElement(part, diagramPe)
                if (bounds != null) {
                    // A missing or non-numeric key keeps the current value. Example: bounds {x:
                    // 100} on a shape at (20, 30, 200, 80) gives (100, 30, 200, 80).
                    val current = shape.bounds
                    presentations.reshapeShapeElement(
                        shape,
                        Rectangle(
                            (bounds["x"] as? Number)?.toInt() ?: current.x,
                            (bounds["y"] as? Number)?.toInt() ?: current.y,
                            (bounds["w"] as? Number)?.toInt() ?: current.width,
                            (bounds["h"] as? Number)?.toInt() ?: current.height,
                        ),
                    )
                }
            } finally {
                sessions.closeSession(project)
            }
        }
    }

    /** Draw a connector between the shapes of its two port ends. */
    fun showConnector(project: Project, diagram: Diagram, connector: Connector) {
        val diagramPe = project.getDiagram(diagram)
            ?: throw IllegalArgumentException("No presentation for '${diagram.name}'")
        McpListenerPause.run {
            val sessions = SessionManager.getInstance()
            sessions.createSession(project, "Show connector")
            try {
                // A port on a part is looked up inside that part's shape; a missing port shape
                // throws inside the session instead of becoming a warning.
                val shapes = connector.end.map { end ->
                    val holder: PresentationElement = end.partWithPort
                        ?.let { diagramPe.findPresentationElement(it, PresentationElement::class.java) }
                        ?: diagramPe
                    holder.findPresentationElement(end.role, PresentationElement::class.java)
                        ?: throw IllegalArgumentException("No shape of '${end.role?.name}' on the diagram")
                }
                // The first two ends become the two ends of the drawn path.
                PresentationElementsManager.getInstance().createPathElement(connector, shapes[0], shapes[1])
            } finally {
                sessions.closeSession(project)
            }
        }
    }

    /** Every named shape on a diagram, with its type and bounds. */
    fun shapes(project: Project, diagram: Diagram): List<Map<String, Any?>> {
        val out = ArrayList<Map<String, Any?>>()

        fun walk(parent: PresentationElement) {
            // Recurses into every child, including the ones left out, so shapes nested inside
            // parts are listed in depth-first order.
            parent.presentationElements.forEach { child ->
                val named = child.element as? NamedElement
                // Diagram frames and shapes of unnamed elements are left out.
                if (child is ShapeElement && named != null && child.element !is Diagram) {
                    val r = child.bounds
                    out.add(
                        linkedMapOf(
                            "name" to named.name,
                            "type" to named.humanType,
                            "x" to r.x,
                            "y" to r.y,
                            "w" to r.width,
                            "h" to r.height,
                        ),
                    )
                }
                walk(child)
            }
        }

        // A diagram with no presentation yields an empty list.
        project.getDiagram(diagram)?.let { walk(it) }
        return out
    }

    /** Find a block (Class) anywhere in the primary model by its name. */
    fun findBlock(project: Project, name: String): Class {
        val hits =
            Finder.byNameAllRecursively()
                .find(project.primaryModel as Element, arrayOf(Class::class.java), name)
        // Only Class hits whose name equals the given name exactly are kept. When several share
        // the name, the first one found is returned.
        return hits.filterIsInstance<Class>().firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("No block named '$name' in the project")
    }

    /** Nearest enclosing block, climbed from any element. */
    fun blockOf(element: Element): Class {
        var target: Element? = element
        // A port or a part is first replaced by its owner, and the loop then climbs owners until
        // it meets a Class. Example: a part of Controller gives Controller, and a diagram owned by
        // Controller also gives Controller.
        if (target is Port) target = target.owner
        if (target is Property) target = target.owner
        while (target != null && target !is Class) target = target.owner
        // Throws when the climb runs out of owners without meeting a Class.
        return target as? Class
            ?: throw IllegalArgumentException("Select an internal block diagram, a block or a part.")
    }

    /**
     * True when the element's block owns parts or is used as a part by
     * another block. Never throws.
     */
    fun isTarget(element: Element): Boolean =
        runCatching {
            // Any failure, such as an element outside every block, is turned into false by
            // getOrDefault.
            val block = blockOf(element)
            partsOf(block).isNotEmpty() || usesOf(block).isNotEmpty()
        }.getOrDefault(false)

    /**
     * The top of the hierarchy, found by climbing from the block through
     * its users. Wiring starts there, so the walk down wires the whole
     * assembly whichever IBD the command was launched from.
     */
    private fun rootsOf(block: Class): List<Class> {
        val seen = linkedSetOf<Class>()
        fun climb(current: Class): List<Class> {
            // seen is shared across branches, so a block reached twice is climbed once, and use
            // that loops back stops here.
            if (!seen.add(current)) return emptyList()
            val users = usesOf(current)
            // A block that no other block uses is a root. Example: Sensor is used by Controller,
            // and Controller is used by Car and Lab, which nothing uses; the roots are then [Car,
            // Lab].
            return if (users.isEmpty()) listOf(current) else users.flatMap(::climb)
        }
        // distinct keeps the order in which each root was first met.
        return climb(block).distinct()
    }

    /** Blocks that use this block: the owners of the non-port properties typed by it. */
    private fun usesOf(block: Class): List<Class> =
        block.get_typedElementOfType()
            .filterIsInstance<Property>()
            .filterNot { it is Port }
            .mapNotNull { it.owner as? Class }
            .distinct()

    /** The parts of a block: its properties, not ports, typed by a block that owns ports. */
    internal fun partsOf(block: Class): List<Property> =
        block.ownedAttribute.filter {
            // A property typed by a block with no ports is not counted as a part, so it is never
            // wired, made composite or reported.
            it !is Port && it.type is Class && (it.type as Class).ownedAttribute.any { port -> port is Port }
        }

    private fun portsOf(block: Class): List<Port> =
        block.ownedAttribute.filterIsInstance<Port>()

    /**
     * Composite here means having at least one part, as partsOf defines a part.
     */
    private fun isComposite(block: Class): Boolean = partsOf(block).isNotEmpty()
}
