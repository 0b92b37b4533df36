/*
 * Builds the predator exchanges of an operational context block in one model session, then draws
 * them on the context diagram in a second session. A fixed table of exchanges drives the work.
 * run() walks each entry and finds or creates its parts, signals, interface block, flow
 * properties, proxy ports and connector. It collects the results as Link records, which show()
 * then uses to place part symbols, port symbols and coloured paths. A shared Report gathers what
 * was created, kept, replaced and removed, plus warnings, and is returned as a map. check() reads
 * the same table and uses the same end matching as connector(), without changing the model.
 */
package com.dralelia.mbseShepherd.features.exercise

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.properties.BooleanProperty
import com.nomagic.magicdraw.properties.ColorProperty
import com.nomagic.magicdraw.properties.PropertyManager
import com.nomagic.magicdraw.sysml.util.SysMLProfile
import com.nomagic.magicdraw.uml.Finder
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.paths.PathElement
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramFrameView
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import com.nomagic.magicdraw.uml.symbols.shapes.StereotypesDisplayModeOwner
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.AggregationKindEnum
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class as UmlClass
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpListenerPause
import com.samares_engineering.omf.omf_core_framework.utils.profile.Profile
import java.awt.Color
import java.awt.Rectangle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Second phase of the exercise: the predator exchanges of the operational
 * context, through the base station to the shepherd.
 *
 *  - setup() prepares the starting model,
 *  - apply() builds or fixes every exchange of the finished model and
 *    removes the obsolete links, ports and interfaces,
 *  - check() reports, read-only, which exchanges are in place.
 */
object PredatorExchanges {

    const val ID = "part2-predator"

    /**
     * These names are matched exactly against the model. CONTEXT and the part types are block or
     * part-type names, and INTERFACES and PREDATOR_SIGNALS are package names, so renaming them in
     * the model makes block(), partOf() or packageNamed() fail.
     */
    private const val CONTEXT = "Operational Context"
    private const val SOI = "SOI - Pasture Sentinel"
    private const val STATION = "Ground Station"
    private const val SHEPHERD = "Shepherd Operator"
    private const val INTERFACES = "D - Physical Interfaces"
    private const val PREDATOR_SIGNALS = "Predator Management"

    /**
     * INFRARED and ALERT are port names on the parts. The IF_ names are interface blocks, looked
     * up in the interfaces package and created there when absent.
     */
    private const val INFRARED = "infrared light"
    private const val IF_INFRARED = "IF_Infrared_Light"
    private const val ALERT = "predator alert"
    private const val IF_ALERT = "IF_Predator_Alert"

    /**
     * Short aliases for the flow-property directions used in the Flow entries below.
     */
    private val IN = SysMLProfile.FlowDirectionKindEnum.IN
    private val OUT = SysMLProfile.FlowDirectionKindEnum.OUT

    /** Kind of exchange, with the colour its links are drawn in. */
    enum class Kind(val label: String, val color: Color) {
        /**
         * Each colour is applied as both pen and text colour of the connector paths, but only by
         * apply(), because show() receives colour = !setup.
         */
        INFRARED("Infrared acquisition", Color(0xC6, 0x28, 0x28)),
        ALERT("Alerts to the shepherd", Color(0x1F, 0x62, 0xC4)),
        COUNTER("Counter actions", Color(0xC4, 0x6A, 0x00));

        /**
         * Formats each component as two lower-case hex digits, so Color(0xC6, 0x28, 0x28) gives
         * "#c62828". The value is reported under "color" in each drawn exchange entry.
         */
        val hex: String
            get() = String.format("#%02x%02x%02x", color.red, color.green, color.blue)
    }

    /**
     * One end of an exchange: the type of the part in the context, the name
     * of its port and whether that port is conjugated.
     */
    private data class End(val type: String, val port: String, val conjugated: Boolean)

    /** A signal carried by an interface, any of [names] being accepted. */
    private data class Flow(
        val names: List<String>,
        val direction: SysMLProfile.FlowDirectionKindEnum,
        /** Package in which the signal is created when none of [names]
         * exists in the model. */
        val createIn: String? = null
    )

    /**
     * In every entry the from end's port is not conjugated and the to end's port is, so both ports
     * share the one interface block iface with opposite directions. The connector is built with
     * the from end first.
     */
    private data class Exchange(
        val kind: Kind,
        val label: String,
        val from: End,
        val to: End,
        val iface: String,
        val flows: List<Flow>
    )

    // The only exchange of the starting model.
    private val SHEEP_INFRARED = Exchange(
        Kind.INFRARED, "Infrared acquisition of the sheep",
        drone(INFRARED), End("Sheep", INFRARED, true),
        IF_INFRARED, listOf(Flow(listOf("Sheep Signature"), IN))
    )

    /**
     * The drone side is always the part typed by the SOI block, with a non-conjugated port of the
     * given name.
     */
    private fun drone(port: String) = End(SOI, port, false)

    // Either spelling of the perimeter signal is accepted.
    private val ALERT_FLOWS = listOf(
        Flow(listOf("Predator Position"), OUT, PREDATOR_SIGNALS),
        Flow(listOf("Predator entering safe perimiter", "Predator entering safe perimeter"), OUT)
    )

    // All the exchanges of the finished model.
    private val EXCHANGES = listOf(
        Exchange(
            Kind.INFRARED, "Infrared acquisition of the bear",
            drone(INFRARED), End("Bear", INFRARED, true),
            IF_INFRARED, listOf(Flow(listOf("Bear Signature"), IN))
        ),
        Exchange(
            Kind.ALERT, "Alerts, from the drone to the base station",
            drone(ALERT), End(STATION, "drone alert", true),
            IF_ALERT, ALERT_FLOWS
        ),
        Exchange(
            Kind.ALERT, "Alerts, relayed by the base station to the shepherd",
            End(STATION, "shepherd alert", false), End(SHEPHERD, ALERT, true),
            IF_ALERT, ALERT_FLOWS
        ),
        Exchange(
            Kind.COUNTER, "Light to scare the bear",
            drone("light"), End("Bear", "light", true),
            "IF_Light_Burst", listOf(Flow(listOf("Light burst"), OUT))
        ),
        Exchange(
            Kind.COUNTER, "Sound to scare the bear",
            drone("sound"), End("Bear", "sound", true),
            "IF_Sound_Burst", listOf(Flow(listOf("Sound burst"), OUT))
        )
    )

    // --- Obsolete leftovers to clean up --------------------------------

    // Direct links (part type, port name, other part type) which now go
    // through the base station.
    private val OBSOLETE_LINKS = listOf(
        Triple(SOI, ALERT, SHEPHERD)
    )

    // Interfaces of the earlier counter actions, removed with their ports.
    private val OLD_INTERFACES =
        setOf("IF_Light", "IF_Loud_Sound_Light", "IF_Loud_Sound", "IF_StrongLight")
    // Blocks whose ports may still be typed by them, besides the part types
    // of the context.
    private val OLD_PORT_OWNERS = listOf("Bear", "Sheep")

    /**
     * Builds or fixes every exchange of the finished model, removes the
     * obsolete links, ports and interfaces, and draws the exchanges, coloured
     * by kind, on the context diagram.
     */
    fun apply(project: Project): Map<String, Any> =
        run(project, "Part 2: predator exchanges", EXCHANGES, setup = false)

    /** Prepares the starting model: only the infrared acquisition of the
     * sheep is built, missing parts being created. */
    fun setup(project: Project): Map<String, Any> =
        run(project, "Part 2: starting model", listOf(SHEEP_INFRARED), setup = true)

    /**
     * Read-only checklist: for each exchange, whether its ports and the other
     * part exist and whether they are connected. Flows are not checked.
     */
    fun check(project: Project): Map<String, Any> {
        // block() throws IllegalArgumentException when the context block is missing, so check()
        // fails rather than reporting an empty list in that case.
        val context = block(project, CONTEXT)
        // Each side is the first non-port attribute whose type name matches, so a second part of
        // the same type is never examined.
        val exchanges = EXCHANGES.map { exchange ->
            val makeSide = context.ownedAttribute.firstOrNull {
                it !is Port && it.type?.name == exchange.from.type
            }
            val otherSide = context.ownedAttribute.firstOrNull {
                it !is Port && it.type?.name == exchange.to.type
            }
            // portOf() returns null when the side is null or its type is not a class, which makes
            // the port flags false in both cases.
            val makePort = portOf(makeSide, exchange.from.port)
            val otherPort = portOf(otherSide, exchange.to.port)
            // An exchange counts as connected only when a connector's two ends are exactly these
            // two part and port pairs, in either order.
            val traversed = makeSide != null && otherSide != null &&
                makePort != null && otherPort != null &&
                context.ownedConnector.any {
                    endsAre(it, makeSide, makePort, otherSide, otherPort)
                }
            // A linked map keeps the keys in the listed order in the result.
            linkedMapOf(
                "exchange" to exchange.label,
                "kind" to exchange.kind.name.lowercase(),
                "fromPort" to (makePort != null),
                "otherPart" to (otherSide != null),
                "otherPort" to (otherPort != null),
                "connected" to traversed
            )
        }
        // "ok" is always true here. "complete" is true only when every entry has "connected" true.
        return linkedMapOf(
            "ok" to true,
            "exchanges" to exchanges,
            "complete" to exchanges.all { it["connected"] == true }
        )
    }

    /**
     * Carries the elements resolved or created in the model session on to the drawing step, so
     * show() does not look them up again by name.
     */
    private class Link(
        val exchange: Exchange,
        val connector: Connector,
        val fromPart: Property,
        val fromPort: Port,
        val toPart: Property,
        val toPort: Port
    )

    /**
     * Applies the exchanges in order inside a single session, then draws them. With setup set,
     * missing parts are created, the obsolete cleanup is skipped and the paths are left
     * uncoloured.
     */
    private fun run(
        project: Project,
        session: String,
        exchanges: List<Exchange>,
        setup: Boolean
    ): Map<String, Any> {
        val report = Report()
        /**
         * The context block and the SOI part are resolved before any session opens, so a missing
         * one throws without changing the model.
         */
        val context = block(project, CONTEXT)
        val soiPart = partOf(context, SOI)
        /**
         * Throws ClassCastException when the SOI part's type is not a UML class.
         */
        val soi = soiPart.type as UmlClass
        /**
         * Falls back to the package that owns the type of the SOI block's first typed port when no
         * package has the expected name. When neither is found, run() stops before any change.
         */
        val interfaces = packageNamed(project, INTERFACES)
            ?: (soi.ownedAttribute.filterIsInstance<Port>().firstOrNull { it.type != null }
                ?.type?.owner as? Package)
            ?: throw IllegalStateException("No package '$INTERFACES' in the model")

        /**
         * Filled inside the session and read after it, once the model changes are committed.
         */
        val links = mutableListOf<Link>()
        McpListenerPause.run {
            val sessions = SessionManager.getInstance()
            sessions.createSession(project, session)
            try {
                // Cleanup runs before the exchanges are built, so replaced connectors are gone
                // before connector() looks for an existing one.
                if (!setup) {
                    removeObsoleteLinks(context, report)
                    removeOldPorts(project, context, report)
                }
                // Per exchange the order matters: the interface must exist before its flows and
                // ports, and the ports must exist before the connector.
                for (exchange in exchanges) {
                    // Outside setup a missing part throws. The catch below then cancels the
                    // session, undoing the cleanup and earlier exchanges as well.
                    val fromPart = part(context, exchange.from.type, setup, report)
                    val toPart = part(context, exchange.to.type, setup, report)
                    val iface = interfaceBlock(interfaces, exchange.iface, report)
                    for (flow in exchange.flows) {
                        // The two alert exchanges share IF_ALERT and ALERT_FLOWS. The second one
                        // finds the interface and its flow properties already in place and reports
                        // them as kept.
                        ensureFlow(iface, signal(project, flow, report), flow.direction, report)
                    }
                    val fromPort = port(
                        fromPart.type as UmlClass, exchange.from.port, iface, exchange.from.conjugated, report
                    )
                    val toPort = port(
                        toPart.type as UmlClass, exchange.to.port, iface, exchange.to.conjugated, report
                    )
                    val link = connector(context, fromPart, fromPort, toPart, toPort, report)
                    links.add(Link(exchange, link, fromPart, fromPort, toPart, toPort))
                }
                // Commits every change above as one session.
                sessions.closeSession(project)
            } catch (e: Throwable) {
                // Rolls back everything done in this session, then rethrows so the caller sees the
                // failure.
                sessions.cancelSession(project)
                throw e
            }
        }

        // The exchanges are then drawn on the context diagram.
        val diagram = context.ownedDiagram.firstOrNull { it.name == "Operational Context" }
            ?: context.ownedDiagram.firstOrNull()
        /**
         * The diagram named like the context is preferred, else the first owned diagram. With
         * none, the committed model changes stay and only a warning is added.
         */
        if (diagram == null) {
            report.warnings.add("No diagram in '$CONTEXT': nothing shown.")
        } else {
            // The colour flag is true only for apply(), so the starting model is drawn with
            // default colours.
            show(project, diagram, soiPart, links, !setup, report)
        }
        return report.toMap()
    }

    /**
     * The lists fill in the order the work happens. exchanges is filled only by show(), so it
     * stays empty when nothing is drawn.
     */
    class Report {
        val created = ArrayList<String>()
        val kept = ArrayList<String>()
        val replaced = ArrayList<String>()
        val removed = ArrayList<String>()
        val warnings = ArrayList<String>()
        val exchanges = ArrayList<Map<String, Any>>()

        /**
         * The map holds these list objects themselves, and "ok" is always true because failures
         * are thrown, not reported.
         */
        fun toMap(): Map<String, Any> = linkedMapOf(
            "ok" to true,
            "created" to created,
            "kept" to kept,
            "replaced" to replaced,
            "removed" to removed,
            "warnings" to warnings,
            "exchanges" to exchanges
        )
    }

    // --- Model cleanup --------------------------------------------------------

    // '~' marks a conjugated port.
    private fun conj(port: Port) = if (port.isConjugated) "~" else ""

    /**
     * For each obsolete triple, both parts must be found by type name, otherwise the triple is
     * skipped without a warning.
     */
    private fun removeObsoleteLinks(context: UmlClass, report: Report) {
        val manager = ModelElementsManager.getInstance()
        for ((from, port, to) in OBSOLETE_LINKS) {
            val fromPart = context.ownedAttribute.firstOrNull {
                it !is Port && it.type?.name == from
            } ?: continue
            val toPart = context.ownedAttribute.firstOrNull {
                it !is Port && it.type?.name == to
            } ?: continue
            // Connectors from that port of the first part to the other part.
            val wrong = context.ownedConnector.filter {
                // One end must sit on fromPart through a role with that port name, matched by name
                // rather than identity. The other end may be a port of toPart or toPart itself.
                it.end.any { end ->
                    end.partWithPort == fromPart && end.role?.name == port
                } && it.end.any { end -> end.partWithPort == toPart || end.role == toPart }
            }
            for (connector in wrong) {
                report.replaced.add("connector ${describe(connector)} (now through the base station)")
                // The connector is described before it is removed, because describe() reads its
                // ends.
                manager.removeElement(connector)
            }
        }
    }

    /**
     * Removes ports typed by an old interface from the context's part types and from the named
     * owner blocks, with their connectors, then removes the old interfaces that nothing else still
     * types.
     */
    private fun removeOldPorts(project: Project, context: UmlClass, report: Report) {
        val manager = ModelElementsManager.getInstance()
        // Owners are found both through the typed parts of the context and by
        // name. Owner blocks are never deleted, only their old ports.
        val owners = (context.ownedAttribute
            .filter { it !is Port }
            .mapNotNull { it.type as? UmlClass } +
            OLD_PORT_OWNERS.mapNotNull { name -> runCatching { block(project, name) }.getOrNull() })
            .distinct()
        // Owners are deduplicated because a block such as Bear can be both a part type of the
        // context and named in OLD_PORT_OWNERS. A missing named block is skipped through
        // runCatching instead of throwing.
        for (owner in owners) {
            // Ports are selected by the name of their type, so any class with an old interface
            // name matches, whichever package it is in.
            val stale = owner.ownedAttribute.filterIsInstance<Port>().filter {
                it.type?.name in OLD_INTERFACES
            }
            for (port in stale) {
                // The connectors attached to the port go with it.
                for (connector in port.end.mapNotNull { it.owner as? Connector }.distinct()) {
                    // Connectors are reached through the connector ends whose role is the port.
                    // distinct() keeps a connector with both ends on that port from being removed
                    // twice.
                    manager.removeElement(connector)
                }
                // The report entry is written before removal, while the port's name and type can
                // still be read.
                report.removed.add("port ${owner.name}.${port.name} : ${port.type?.name}")
                manager.removeElement(port)
            }
        }
        // The old interfaces go too, once no property outside them is typed
        // by them.
        val everything = allOf(project, UmlClass::class.java).filterIsInstance<UmlClass>()
        // Old interfaces are matched by name anywhere in the primary model, not only in the
        // interfaces package.
        for (iface in everything.filter { it.name in OLD_INTERFACES }) {
            // Port is a subtype of Property, so the combined list can repeat elements, which does
            // not change the result of any(). Attributes owned by the interface itself, such as
            // its flow properties, do not count as uses.
            val used = (allOf(project, Property::class.java) + allOf(project, Port::class.java))
                .filterIsInstance<Property>()
                .any { it.type == iface && it.owner != iface }
            if (!used) {
                report.removed.add("interface ${iface.name}")
                manager.removeElement(iface)
            }
        }
    }

    // --- Creation of what is missing --------------------------------------------

    private fun part(context: UmlClass, typeName: String, setup: Boolean, report: Report): Property {
        // Reuses the first part typed by that block name, so an existing part is never renamed or
        // retyped.
        context.ownedAttribute.firstOrNull { it !is Port && it.type?.name == typeName }
            ?.let { return it }
        if (!setup) {
            throw IllegalStateException("No part typed '$typeName' in '${context.name}'")
        }
        // The block must already exist, otherwise block() throws and the session is cancelled.
        val block = block(project(context), typeName)
        val created = SysMLFactory.getInstance().createPartProperty(context, block)
        // Named after the block in lower case, "Bear" giving "bear". Locale.ROOT keeps this
        // independent of the default locale.
        created.name = typeName.lowercase(Locale.ROOT)
        created.aggregation = AggregationKindEnum.COMPOSITE
        report.created.add("part ${created.name} : ${block.name} in ${context.name}")
        return created
    }

    /**
     * Looks up names in list order and ignores case, so when both spellings exist the first listed
     * spelling wins. Each call scans every signal of the primary model.
     */
    private fun signal(project: Project, flow: Flow, report: Report): Signal {
        val existing = allOf(project, Signal::class.java).filterIsInstance<Signal>()
        for (name in flow.names) {
            existing.firstOrNull { it.name.equals(name, ignoreCase = true) }?.let { return it }
        }
        // Created in the package named by the flow, when that package exists.
        flow.createIn?.let { packageName ->
            packageNamed(project, packageName)?.let {
                // Only "Predator Position" has a createIn package, so it is the only signal that
                // can be created here. It is named after the first listed name.
                val created = SysMLFactory.getInstance().createSignal(it)
                created.name = flow.names.first()
                report.created.add("signal ${created.name} in ${it.name}")
                return created
            }
        }
        // Reached when no name matches and there is no creation package, or that package is
        // missing. The throw cancels the whole build session.
        throw IllegalStateException("No signal named '${flow.names.first()}' in the model")
    }

    private fun interfaceBlock(owner: Package, name: String, report: Report): UmlClass {
        // Only direct members of the package are searched, by exact name, so a same-named class
        // elsewhere leads to a new interface block here.
        owner.ownedElement.filterIsInstance<UmlClass>().firstOrNull { it.name == name }
            ?.let { return it }
        val created = SysMLFactory.getInstance().createInterfaceBlock(owner)
        created.name = name
        report.created.add("interface block $name")
        return created
    }

    private fun ensureFlow(
        iface: UmlClass, signal: Signal,
        direction: SysMLProfile.FlowDirectionKindEnum, report: Report
    ) {
        // The SysML flow property stereotype helper, used both to read and to set a direction.
        val flowProperty = Profile._getSysml().flowProperty()
        // Matched by type only: a renamed flow property is still found.
        iface.ownedAttribute.firstOrNull { it.type == signal }?.let { existing ->
            // A wrong direction is corrected in place.
            if (flowProperty.getDirection(existing) != direction) {
                flowProperty.setDirection(existing, direction)
            }
            report.kept.add("flow ${iface.name}.${existing.name}")
            return
        }
        // The name is the signal name in lower case, with each run of other characters turned into
        // one underscore and edge underscores trimmed. For example, "Predator entering safe
        // perimeter" becomes "predator_entering_safe_perimeter".
        val created = SysMLFactory.getInstance().createFlowProperty(iface)
        created.name = signal.name.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "_").trim('_')
        created.type = signal
        flowProperty.setDirection(created, direction)
        report.created.add(
            "flow property ${direction.name.lowercase(Locale.ROOT)} ${created.name} : ${signal.name} in ${iface.name}"
        )
    }

    private fun port(
        owner: UmlClass, name: String, iface: UmlClass, conjugated: Boolean, report: Report
    ): Port {
        // Ports are looked up on the part's block rather than the part, so every part typed by
        // that block shares them. For example, Bear receives its infrared, light and sound ports
        // on the one block.
        val existing = owner.ownedAttribute.filterIsInstance<Port>().firstOrNull { it.name == name }
        val hint = "port ${owner.name}.$name : ${if (conjugated) "~" else ""}${iface.name}"
        if (existing != null) {
            // An existing port is retyped in place rather than replaced, so
            // its connectors stay attached.
            if (existing.type == iface && existing.isConjugated == conjugated) {
                report.kept.add(hint)
            } else {
                // Records the old type with "~" when conjugated. An untyped port appears as
                // "null", because a null name is put into the string.
                val old = conj(existing) + existing.type?.name
                existing.type = iface
                existing.isConjugated = conjugated
                report.replaced.add("$hint (was $old)")
            }
            return existing
        }
        val created = SysMLFactory.getInstance().createProxyPort(owner)
        created.name = name
        created.type = iface
        created.isConjugated = conjugated
        report.created.add(hint)
        return created
    }

    private fun connector(
        context: UmlClass,
        partA: Property, portA: Port,
        partB: Property, portB: Port,
        report: Report
    ): Connector {
        // endsAre() ignores end order, so a connector drawn from B to A is kept as well.
        val same = context.ownedConnector.firstOrNull {
            endsAre(it, partA, portA, partB, portB)
        }
        if (same != null) {
            report.kept.add("connector ${describe(partA, portA)} - ${describe(partB, portB)}")
            return same
        }
        // Other connectors from the same port to the other part are replaced.
        val manager = ModelElementsManager.getInstance()
        // Unlike removeObsoleteLinks, the port is matched by identity here. Only connectors that
        // link portA to partB are removed, so links from portA to other parts stay.
        val conflicting = context.ownedConnector.filter { c ->
            c.end.any { it.partWithPort == partA && it.role == portA } &&
                c.end.any { it.partWithPort == partB || it.role == partB }
        }
        for (connector in conflicting) {
            report.replaced.add("connector ${describe(connector)}")
            manager.removeElement(connector)
        }

        val factory = SysMLFactory.getInstance()
        val connector = factory.createConnector(context)
        val ends = listOf(partA to portA, partB to portB).map { (part, port) ->
            factory.magicDrawFactory.createConnectorEndInstance().also {
                // role and partWithPort form the pair that endsAre() compares, so later runs
                // recognise this connector as the same one.
                it.role = port
                it.partWithPort = part
                // Sets the back reference from the end to its connector, as well as adding the end
                // to connector.end below.
                it.set_connectorOfEnd(connector)
            }
        }
        // The ends are set as a whole, replacing any the factory created.
        connector.end.clear()
        connector.end.addAll(ends)
        report.created.add("connector ${describe(partA, portA)} - ${describe(partB, portB)}")
        return connector
    }

    // --- Drawing -----------------------------------------------------------------

    private fun show(
        project: Project, diagram: Diagram, soiPart: Property,
        links: List<Link>, colour: Boolean, report: Report
    ) {
        // Returns null when the diagram cannot be opened, and then nothing is drawn. The model
        // changes are already committed by then.
        val diagramPe = project.getDiagram(diagram)
        if (diagramPe == null) {
            report.warnings.add("Diagram '${diagram.name}' cannot be opened.")
            return
        }
        val manager = PresentationElementsManager.getInstance()
        // A separate session from the model build, so a drawing failure cancels only the drawing.
        McpListenerPause.run {
            val sessions = SessionManager.getInstance()
            sessions.createSession(project, "Draw ${diagram.name}")
            try {
                for (link in links) {
                    // partShape() reuses or creates the part symbol, and may create and place one
                    // that is not yet on the diagram.
                    val fromBox = partShape(diagramPe, link.fromPart, soiPart, report)
                    val toBox = partShape(diagramPe, link.toPart, soiPart, report)
                    // Port symbols missing on the diagram are added, then
                    // placed facing each other.
                    val fromFound = find(fromBox, link.fromPort) as? ShapeElement
                    val toFound = find(toBox, link.toPort) as? ShapeElement
                    // Port symbols are looked up anywhere under the part symbol. Only newly
                    // created ones count as to be moved below, so ports a user has already placed
                    // keep their place.
                    val fromPe = fromFound ?: manager.createShapeElement(link.fromPort, fromBox)
                    val toPe = toFound ?: manager.createShapeElement(link.toPort, toBox)
                    // createShapeElement can return null, and such a link is skipped with a
                    // warning, leaving its connector undrawn.
                    if (fromPe == null || toPe == null) {
                        report.warnings.add(
                            "Link ${describe(link.fromPart, link.fromPort)} - " +
                                "${describe(link.toPart, link.toPort)} not drawable."
                        )
                        continue
                    }
                    // Facing placement needs both part symbols to be shapes with bounds. Otherwise
                    // new port symbols stay wherever they were created.
                    if (fromBox is ShapeElement && toBox is ShapeElement) {
                        facing(manager, fromPe, fromFound == null, fromBox, toPe, toFound == null, toBox)
                    }
                    // An existing path is found only among the diagram's top-level path elements,
                    // so a path held under another symbol is not found and a second path is
                    // created.
                    val path = lines(diagramPe).firstOrNull { it.element == link.connector }
                        ?: manager.createPathElement(link.connector, fromPe, toPe)
                    // Only the pen and text colours are set, leaving the fill alone.
                    if (colour) {
                        color(manager, path, line = link.exchange.kind.color, text = link.exchange.kind.color)
                    }
                    // Entries are added only for links that were drawn, in exchange order.
                    report.exchanges.add(
                        linkedMapOf<String, Any>(
                            "exchange" to link.exchange.label,
                            "kind" to link.exchange.kind.label,
                            "color" to link.exchange.kind.hex
                        )
                    )
                }
                sessions.closeSession(project)
            } catch (e: Throwable) {
                sessions.cancelSession(project)
                throw e
            }
        }
    }

    /**
     * Lists only the diagram's direct presentation elements, not nested ones.
     */
    internal fun lines(diagramPe: DiagramPresentationElement): List<PathElement> =
        diagramPe.presentationElements.filterIsInstance<PathElement>()

    // Drawing is decoration only: a refused property change is ignored.
    private fun color(
        manager: PresentationElementsManager,
        element: PresentationElement,
        fill: Color? = null,
        line: Color? = null,
        text: Color? = null
    ) {
        // Collects all requested colours so they are applied in a single call.
        val properties = PropertyManager()
        if (fill != null) {
            properties.addProperty(ColorProperty("FILL_COLOR", fill))
            // A fill colour is paired with USE_FILL_COLOR, and the fill is set only when a caller
            // passes one.
            properties.addProperty(BooleanProperty("USE_FILL_COLOR", true))
        }
        if (line != null) {
            properties.addProperty(ColorProperty("PEN_COLOR", line))
        }
        if (text != null) {
            properties.addProperty(ColorProperty("TEXT_COLOR", text))
        }
        // Any exception from the property change is swallowed, so colouring never cancels the
        // drawing session.
        runCatching {
            manager.setPresentationElementProperties(element, properties)
        }
    }

    // Whether [other] lies rather beside [box] than above or below it.
    private fun horizontal(box: Rectangle, other: Rectangle): Boolean {
        // Compares the direction to other with the box's aspect ratio, and ties count as beside.
        // For example, with a box 100 wide and 50 high, dx 100 and dy 60 give 5000 < 6000, so
        // other lies below.
        val dx = other.centerX - box.centerX
        val dy = other.centerY - box.centerY
        return abs(dx) * box.height >= abs(dy) * box.width
    }

    // Positions, along the side of [part] facing [other], of the port symbols
    // already on that side.
    private fun taken(part: ShapeElement, other: Rectangle, horizontal: Boolean, except: ShapeElement): List<Int> {
        // side is the edge coordinate facing other. For example, with box x 100 and width 200 and
        // other to the right, side is 300, and ports whose centre x is within 12 of it are counted
        // by their centre y.
        val box = part.bounds
        val side = if (horizontal) {
            if (other.centerX < box.centerX) box.x else box.x + box.width
        } else {
            if (other.centerY < box.centerY) box.y else box.y + box.height
        }
        return part.presentationElements.filterIsInstance<ShapeElement>()
            .filter { it !== except && it.element is Port }
            .filter { abs((if (horizontal) it.bounds.centerX else it.bounds.centerY).toInt() - side) <= 12 }
            .map { (if (horizontal) it.bounds.centerY else it.bounds.centerX).toInt() }
    }

    /**
     * Places the port symbols [a] and [b] (only those to move) on the facing
     * sides of their parts [boxA] and [boxB], at a common position along
     * them, away from the ports already there.
     */
    private fun facing(
        manager: PresentationElementsManager,
        a: ShapeElement, moveA: Boolean, boxA: ShapeElement,
        b: ShapeElement, moveB: Boolean, boxB: ShapeElement
    ) {
        // Nothing to move when both port symbols already existed.
        if (!moveA && !moveB) return
        val ra = boxA.bounds
        val rb = boxB.bounds
        val horizontal = horizontal(ra, rb)
        // Both ports use A's symbol width when it is between 8 and 40, else 16, which keeps the
        // shared position consistent.
        val size = a.bounds.let { if (it.width in 8..40) it.width else 16 }
        // The minimum distance kept from ports already on the facing sides, larger when the parts
        // are stacked vertically.
        val gap = if (horizontal) 40 else 64
        val centre = { shape: ShapeElement ->
            (if (horizontal) shape.bounds.centerY else shape.bounds.centerX).toInt()
        }
        // When only one port is new, it is aligned with the existing one so the path runs
        // straight.
        val along = if (!moveA) {
            centre(a)
        } else if (!moveB) {
            centre(b)
        } else {
            // Busy positions come from both facing sides, excluding a and b themselves.
            val busy = taken(boxA, rb, horizontal, a) + taken(boxB, ra, horizontal, b)
            val (loA, hiA) = if (horizontal) ra.y to ra.y + ra.height else ra.x to ra.x + ra.width
            val (loB, hiB) = if (horizontal) rb.y to rb.y + rb.height else rb.x to rb.x + rb.width
            // Example: A spans 100..300 and B spans 150..400 along the side, with size 16. This
            // gives lo 166 and hi 284, candidates 166, 170, ..., 282 and middle 225.
            val lo = max(loA, loB) + size
            val hi = min(hiA, hiB) - size
            // The overlap of both sides when there is one, else the side of A.
            val (first, last) = if (lo <= hi) lo to hi else (loA + size) to (hiA - size)
            val middle = (first + last) / 2
            // max(first, last) keeps the range from being empty when the side is shorter than
            // twice the size, leaving first as the one candidate.
            val candidates = (first..max(first, last) step 4).toList()
            val distance = { position: Int -> busy.minOfOrNull { abs(it - position) } ?: Int.MAX_VALUE }
            // Prefers the candidate at least gap from every busy port that is nearest the middle.
            // With no busy ports in the example above, 226 is chosen. Otherwise the candidate
            // farthest from the busy ports is taken, and middle is a last fallback.
            candidates.filter { distance(it) >= gap }.minByOrNull { abs(it - middle) }
                ?: candidates.maxByOrNull { distance(it) }
                ?: middle
        }
        // Both ports get the same along value so the path between them is straight.
        if (moveA) {
            place(manager, a, ra, rb, horizontal, along, size)
        }
        if (moveB) {
            place(manager, b, rb, ra, horizontal, along, size)
        }
    }

    private fun place(
        manager: PresentationElementsManager, port: ShapeElement, box: Rectangle, other: Rectangle,
        horizontal: Boolean, along: Int, size: Int
    ) {
        // Centres the port on the facing edge. For example, with box x 100 and width 200, other to
        // the right and size 16, the rectangle is (292, along - 8, 16, 16).
        val rect = if (horizontal) {
            val x = if (other.centerX < box.centerX) box.x - size / 2 else box.x + box.width - size / 2
            Rectangle(x, along - size / 2, size, size)
        } else {
            val y = if (other.centerY < box.centerY) box.y - size / 2 else box.y + box.height - size / 2
            Rectangle(along - size / 2, y, size, size)
        }
        // A refused reshape is ignored, and the port keeps its previous bounds.
        runCatching { manager.reshapeShapeElement(port, rect) }
    }

    /**
     * The symbol of [part] on the diagram. An existing symbol is reused; a
     * new one takes the stereotype display mode of the other parts and is
     * placed to the right of the drone, on the first free row.
     */
    private fun partShape(
        diagramPe: DiagramPresentationElement, part: Property, soiPart: Property, report: Report
    ): PresentationElement {
        // Any existing symbol of the part anywhere on the diagram is reused as is, without moving
        // it.
        diagramPe.findPresentationElement(part, PresentationElement::class.java)?.let { return it }
        val manager = PresentationElementsManager.getInstance()
        // Read before the new symbol is created, so it never counts itself.
        val others = diagramPe.presentationElements
            .filterIsInstance<ShapeElement>()
            .filter { it.element is Property && it.element !is Port }
        val shape = manager.createShapeElement(part, diagramPe)
        report.created.add("symbol of ${part.name} on the diagram")
        if (shape != null) {
            // Copies the mode from the first non-SOI part symbol that has one. The SOI symbol is
            // excluded, so its display mode is never copied.
            val mode = others
                .filter { it.element != soiPart }
                .mapNotNull { (it as? StereotypesDisplayModeOwner)?.stereotypesDisplayMode }
                .firstOrNull()
            if (mode != null) {
                runCatching { (shape as? StereotypesDisplayModeOwner)?.stereotypesDisplayMode = mode }
            }
            // Without an SOI symbol the new part stays where it was created.
            val from = others.firstOrNull { it.element == soiPart }?.bounds
            if (from != null) {
                val width = 220
                val height = 200
                val gap = 380
                // The column starts gap to the right of the drone: a drone at x 50 and width 300
                // gives x 730.
                val x = from.x + from.width + gap
                // Diagram frames are excluded because they would intersect every candidate, and
                // zero-width shapes carry no placement.
                val taken = diagramPe.presentationElements.filterIsInstance<ShapeElement>()
                    .filter { it !== shape && it !is DiagramFrameView && it.bounds.width > 0 }
                    .map { it.bounds }
                // Rows are tried every 90 from the drone's top, up to its top plus the larger of
                // its height and 380. For example, y 100 and height 250 try 100, 190, 280, 370 and
                // 460. If none is free, the shape goes at the drone's bottom edge.
                val y = generateSequence(from.y) { it + 90 }
                    .takeWhile { it <= from.y + maxOf(from.height, 380) }
                    .firstOrNull { candidate ->
                        taken.none { it.intersects(Rectangle(x, candidate, width, height)) }
                    } ?: (from.y + from.height)
                runCatching { manager.reshapeShapeElement(shape, Rectangle(x, y, width, height)) }
            }
        }
        return shape
    }

    /** Depth-first search for the symbol of [element] under [parent]. */
    private fun find(parent: PresentationElement, element: Element): PresentationElement? {
        // Returns the first match in pre-order, without checking parent itself, and null when
        // there is none.
        for (child in parent.presentationElements) {
            if (child.element == element) return child
            find(child, element)?.let { return it }
        }
        return null
    }

    // --- Small helpers -------------------------------------------------------------

    private fun endsAre(c: Connector, partA: Property, portA: Port, partB: Property, portB: Port): Boolean {
        // Comparing sets makes end order irrelevant. A connector with both ends on the same pair,
        // or with more than two distinct ends, never matches.
        val ends = c.end.map { it.partWithPort to it.role }
        return ends.toSet() == setOf(partA to portA, partB to portB)
    }

    /**
     * Looks the port up by name on the part's type, returning null for a missing part, a non-class
     * type or no such port.
     */
    private fun portOf(part: Property?, name: String): Port? {
        val type = part?.type as? UmlClass ?: return null
        return type.ownedAttribute?.filterIsInstance<Port>()?.find { it.name == name }
    }

    private fun describe(part: Property, port: Port) = "${part.name}.${port.name}"

    /**
     * Ends are joined as part.port, with a missing part leaving just the role name, for example
     * "soi.x - shepherd".
     */
    private fun describe(c: Connector) = c.end.joinToString(" - ") {
        listOfNotNull(it.partWithPort?.name, it.role?.name).joinToString(".")
    }

    /**
     * The finder is filtered again by exact name, and the first match is taken. Every caller
     * relies on the exception when the block is missing.
     */
    private fun block(project: Project, name: String): UmlClass =
        Finder.byNameAllRecursively().find(project.primaryModel, arrayOf(UmlClass::class.java), name)
            .filterIsInstance<UmlClass>()
            .firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("No block named '$name' in the project")

    /**
     * The same match as part() without creation, used for the SOI part, which must already exist.
     */
    private fun partOf(context: UmlClass, typeName: String): Property =
        context.ownedAttribute.firstOrNull { it !is Port && it.type?.name == typeName }
            ?: throw IllegalStateException("No part typed '$typeName' in '${context.name}'")

    private fun packageNamed(project: Project, name: String): Package? =
        Finder.byNameAllRecursively().find(project.primaryModel, arrayOf(Package::class.java), name)
            .filterIsInstance<Package>()
            .firstOrNull { it.name == name }

    /**
     * Each call walks the whole primary model for elements of that type.
     */
    private fun allOf(project: Project, type: Class<out Element>): Collection<Element> =
        Finder.byTypeRecursively().find(project.primaryModel, arrayOf(type))

    /**
     * Lets part() reach the project from the context element alone.
     */
    private fun project(element: Element): Project = Project.getProject(element)
}
