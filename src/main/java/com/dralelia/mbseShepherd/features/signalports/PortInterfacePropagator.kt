/*
 * Propagates an InterfaceBlock typing across the connectors of one or more ports and writes the
 * results straight into the model. propagateAll calls propagate per distinct source. propagate
 * resolves the block, uses connectedOpposites to pair each connector with its opposite port, and
 * splits the block's conveyed types by direction once through conveyedByDirection. It then types
 * and conjugates each opposite port and calls ensureItemFlow, which reuses or creates an ItemFlow
 * owned by the nearest package. Counts and warnings are gathered in local variables and returned
 * as one PropagationResult; no state is kept between calls.
 */
package com.dralelia.mbseShepherd.features.signalports

import com.nomagic.magicdraw.uml2.Elements
import com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdinformationflows.InformationFlow
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory
import com.samares_engineering.omf.omf_core_framework.utils.profile.Profile

/**
 * Propagation along a line: given a port typed by an InterfaceBlock that is connected to
 * other ports, propagate that block's typed signals across the links — type the opposite
 * ports, create ItemFlows on each connected connector, and patch the `conveyed` of an
 * existing ItemFlow already in place on it.
 *
 * >>> Reconnection ONLY. Propagate never creates a Connector. <<<
 *
 * Conventions:
 * - direction of a FlowProperty as resolved by [SignalPortCreator.directionOf];
 * - a conjugated port carries the INVERSE directions of the FlowProperties of its typing
 *   InterfaceBlock;
 * - ItemFlow = InformationFlow stereotyped ItemFlow, source = client side, target
 *   = supplier side, realizingConnector = connector, conveyed = conveyed types.
 */
object PortInterfacePropagator {

    // ── Selection predicates ────────────────────────────────────────────────

    /**
     * A propagation source: [Port] whose InterfaceBlock is resolved by
     * [SignalPortCreator.interfaceBlockOf] AND connected to at least one other port.
     */
    fun isPropagatable(element: Element): Boolean {
        // Cheap checks come first, so the connector walk only runs for ports that have a
        // resolvable InterfaceBlock.
        if (element !is Port) return false
        if (SignalPortCreator.interfaceBlockOf(element) == null) return false
        return connectedOpposites(element).isNotEmpty()
    }

    /** Opposite ports of [port] (one per distinct connector), deduplicated, in connector order. */
    fun connectedOpposites(port: Port): List<Pair<Connector, Port>> {
        // A LinkedHashMap keeps connectors in the order they are found, and putIfAbsent keeps only
        // the first non-source port of a connector that has more than two port ends.
        val out = LinkedHashMap<Connector, Port>()
        for (end in port.end) {
            // Ends that belong to no connector are skipped.
            val connector = end.get_connectorOfEnd() ?: continue
            for (connectorEnd in connector.end) {
                val part = connectorEnd.role as? Port ?: continue
                // A connector whose every end plays the source port contributes no opposite at
                // all.
                if (part == port) continue
                out.putIfAbsent(connector, part)
            }
        }
        return out.entries.map { it.key to it.value }
    }

    // ── Propagation ─────────────────────────────────────────────────────────

    /**
     * Same operation for several distinct sources. Results are summed.
     */
    fun propagateAll(sources: List<Port>): PropagationResult {
        if (sources.isEmpty()) return PropagationResult()
        var total = PropagationResult()
        // distinct() stops a port listed twice from being counted again as already typed and as
        // having reused flows.
        for (source in sources.distinct()) {
            total = total.mergeWith(propagate(source))
        }
        return total
    }

    /**
     * Propagates the InterfaceBlock typing [source] to every port connected
     * to it. A source without InterfaceBlock or without connected port returns a
     * single warning. Other problems (opposite port typed by a DIFFERENT
     * InterfaceBlock, FlowProperty without direction or type) become
     * [PropagationResult.warnings] without interrupting the propagation of the other
     * connectors. Session handling is left to the caller.
     */
    fun propagate(source: Port): PropagationResult {
        val sourceWarnings = ArrayList<String>()
        val blockTyping = SignalPortCreator.interfaceBlockOf(source)
        if (blockTyping == null) {
            sourceWarnings.add(
                "Port '${source.name}' is not typed by an InterfaceBlock. Nothing to propagate."
            )
            return PropagationResult(warnings = sourceWarnings)
        }

        val opposites = connectedOpposites(source)
        if (opposites.isEmpty()) {
            sourceWarnings.add(
                "Port '${source.name}' is not connected to any other port. Nothing to propagate."
            )
            return PropagationResult(warnings = sourceWarnings)
        }

        // The conveyed lists depend only on the source's conjugation and its block, so they are
        // computed once before the loop, and their warnings appear once per source.
        val (outgoing, incoming) = conveyedByDirection(source, blockTyping, sourceWarnings)

        var typed = 0
        var alreadyTyped = 0
        var conjugated = 0
        var flowsCreated = 0
        var flowsReused = 0
        var conveyedAdded = 0
        val touchedConnectors = ArrayList<Connector>()
        val touchedItemFlows = LinkedHashSet<InformationFlow>()

        for ((connector, opposite) in opposites) {
            // (a) opposite port typed by the block of the source
            if (opposite.type == null) {
                opposite.setType(blockTyping)
                typed++
            } else if (opposite.type != blockTyping) {
                sourceWarnings.add(
                    "Opposite port '${opposite.name}' is typed by '${opposite.type?.name}' " +
                        "(not '${blockTyping.name}'). Connector skipped."
                )
                continue
            } else {
                alreadyTyped++
            }

            // (b) opposite port conjugated inversely to the source
            val wanted = !source.isConjugated
            if (opposite.isConjugated != wanted) {
                opposite.isConjugated = wanted
                conjugated++
            }

            touchedConnectors += connector

            // (c) ItemFlow from the source for its OUT directions, ItemFlow toward the
            // source for its IN directions
            if (outgoing.isNotEmpty()) {
                // OUT types flow from the source to the opposite, so the source is the client.
                val (flow, created, added) =
                    ensureItemFlow(connector, client = source, supplier = opposite, conveyedTypes = outgoing)
                if (created) flowsCreated++ else flowsReused++
                conveyedAdded += added
                touchedItemFlows += flow
            }
            if (incoming.isNotEmpty()) {
                // IN types flow toward the source, so the opposite is the client. An INOUT type
                // sits in both lists and gets one flow in each direction.
                val (flow, created, added) =
                    ensureItemFlow(connector, client = opposite, supplier = source, conveyedTypes = incoming)
                if (created) flowsCreated++ else flowsReused++
                conveyedAdded += added
                touchedItemFlows += flow
            }
            // This check runs per connector, so a block with no usable FlowProperty produces one
            // identical warning for each connector that was not skipped.
            if (outgoing.isEmpty() && incoming.isEmpty()) {
                sourceWarnings.add(
                    "InterfaceBlock '${blockTyping.name}' has no typed FlowProperty: " +
                        "no ItemFlow created."
                )
            }
        }

        // itemFlows is a set-backed list, so a flow touched twice is reported once, while the
        // created and reused counters count every call.
        return PropagationResult(
            typedPorts = typed,
            alreadyTypedPorts = alreadyTyped,
            conjugatedPorts = conjugated,
            createdItemFlows = flowsCreated,
            reusedItemFlows = flowsReused,
            addedConveyed = conveyedAdded,
            connectors = touchedConnectors,
            itemFlows = touchedItemFlows.toList(),
            warnings = sourceWarnings
        )
    }

    // ── Inverse-direction conveyed ──────────────────────────────────────────

    /**
     * Direction of each typed FlowProperty of [interfaceBlock] seen from [source]:
     * a NON-conjugated port keeps the direction as is, a CONJUGATED port carries the
     * inverse direction. Returns (conveyed flowing OUT of the source side,
     * conveyed flowing IN). Properties without Classifier type or without
     * direction are excluded with a warning.
     */
    private fun conveyedByDirection(
        source: Port,
        interfaceBlock: Class,
        warnings: MutableList<String>,
    ): Pair<List<Classifier>, List<Classifier>> {
        // The sets drop a type conveyed by two FlowProperties of the same direction and keep
        // declaration order.
        val outgoing = LinkedHashSet<Classifier>()
        val incoming = LinkedHashSet<Classifier>()
        // Only the Properties that the block itself owns and that carry the FlowProperty
        // stereotype are read.
        val flowProperties = interfaceBlock.ownedElement
            .filterIsInstance<Property>()
            .filter { Profile._getSysml().flowProperty().`is`(it) }
        for (flowProperty in flowProperties) {
            val conveyed = flowProperty.type as? Classifier
            if (conveyed == null) {
                warnings.add(
                    "FlowProperty '${flowProperty.name}' of '${interfaceBlock.name}' " +
                        "has no Classifier type: not conveyed."
                )
                continue
            }
            val declared = SignalPortCreator.directionOf(flowProperty)
            // A null declared direction stays null and reaches the warning branch. Example: for a
            // conjugated source, a property declared OUT becomes IN and lands in incoming.
            val effective = declared?.let { if (source.isConjugated) invert(it) else it }
            when (effective) {
                SignalDirection.OUT -> outgoing += conveyed
                SignalDirection.IN -> incoming += conveyed
                SignalDirection.INOUT -> {
                    outgoing += conveyed
                    incoming += conveyed
                }
                null -> warnings.add(
                    "FlowProperty '${flowProperty.name}' of '${interfaceBlock.name}' " +
                        "has no direction: not conveyed."
                )
            }
        }
        return outgoing.toList() to incoming.toList()
    }

    /**
     * INOUT maps to itself, so conjugation never changes what such a property conveys.
     */
    private fun invert(direction: SignalDirection): SignalDirection = when (direction) {
        SignalDirection.OUT -> SignalDirection.IN
        SignalDirection.IN -> SignalDirection.OUT
        SignalDirection.INOUT -> SignalDirection.INOUT
    }

    // ── ItemFlow ────────────────────────────────────────────────────────────

    /**
     * ADDITIVE idempotence: identity = the ItemFlow already realizing the
     * connector with the same source and target ports → patch of the `conveyed` (sets
     * union, without erasing the conveyed types already present).
     * Absent → creation via the MagicDraw factory + ItemFlow stereotype.
     * Returns (flow, created, number of conveyed types added).
     */
    private fun ensureItemFlow(
        connector: Connector,
        client: Port,
        supplier: Port,
        conveyedTypes: List<Classifier>,
    ): Triple<InformationFlow, Boolean, Int> {
        // A flow matches only if it is stereotyped ItemFlow, realizes this connector and runs from
        // client to supplier. The reverse-direction flow on the same connector is therefore never
        // reused for the other direction. The ends are checked both in the information lists and
        // in the source/target lists.
        val existing = connector.get_informationFlowOfRealizingConnector()
            .filter { Profile._getSysml().itemFlow().`is`(it) }
            .firstOrNull { flow ->
                (flow.informationSource.contains(client) || flow.source.contains(client)) &&
                    (flow.informationTarget.contains(supplier) || flow.target.contains(supplier))
            }
        if (existing != null) {
            // The count is taken before addAll, because afterwards every type would already be
            // present. Example: existing {A}, wanted [A, B] gives added = 1.
            val added = conveyedTypes.count { it !in existing.conveyed }
            // Types already conveyed are kept, so re-running propagation only ever grows the
            // conveyed set.
            existing.conveyed.addAll(conveyedTypes.filter { it !in existing.conveyed })
            return Triple(existing, false, added)
        }
        val flow = SysMLFactory.getInstance().magicDrawFactory.createInformationFlowInstance()
        // The owner is found from the connector, with the client port as a fallback. A failure
        // there throws before any stereotype or end is set on the flow.
        flow.owner = nearestPackage(connector, client)
        Profile._getSysml().itemFlow().apply(flow)
        Elements.setClientElement(flow, client)
        Elements.setSupplierElement(flow, supplier)
        // These guards add each end only if it is absent, so the lists stay free of duplicates
        // whether or not the client/supplier setters already filled them.
        if (!flow.informationSource.contains(client)) flow.informationSource.add(client)
        if (!flow.informationTarget.contains(supplier)) flow.informationTarget.add(supplier)
        if (!flow.realizingConnector.contains(connector)) flow.realizingConnector.add(connector)
        flow.conveyed.addAll(conveyedTypes)
        // A new flow reports all its conveyed types as added; conveyedTypes holds no duplicates
        // because it comes from a set.
        return Triple(flow, true, conveyedTypes.size)
    }

    private fun nearestPackage(connector: Connector, port: Port): Package {
        // The port owner is used only when the connector has no owner at all. From that starting
        // element the loop climbs owners to the first Package.
        var current: Element? = connector.owner ?: port.owner
        while (current != null && current !is Package) {
            current = current.owner
        }
        // The exception is not caught in propagate, so it aborts the remaining connectors, while
        // the changes already made to earlier connectors stay in the model.
        return current as? Package
            ?: throw IllegalArgumentException(
                "No package owner to create ItemFlow for connector '${connector.name}' / port '${port.name}'."
            )
    }
}
