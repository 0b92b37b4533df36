/*
 * Builds a per-part picture of signal traffic inside a block. Connector ends are resolved to
 * part/port endpoints. Each part's typing block is scanned for sends, receives and state names.
 * Each port of that block gets its signals, with direction adjusted for conjugation, and the
 * endpoints it connects to. portInfo finds a port's connectors by comparing Endpoint values, so
 * connector ends must be resolved through endpointOf with the same part and port objects before
 * parts are modelled. contextSends separately collects send actions from the context block's own
 * behaviours.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.dralelia.mbseShepherd.features.signalports.SignalOrigin
import com.dralelia.mbseShepherd.features.signalports.SignalPortCreator
import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.samares_engineering.omf.omf_core_framework.utils.profile.Profile

/**
 * Holds no state; every function works only on its arguments.
 */
object SignalFlowAnalyzer {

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
        // Send occurrences whose action is not a SendSignalAction are dropped silently; targetPort
        // comes from onPort and may be null.
        val sends = scan.uses.flatMap { it.occurrences }
            .filter { it.origin == SignalOrigin.SEND }
            .mapNotNull { occurrence ->
                val action = occurrence.action as? SendSignalAction ?: return@mapNotNull null
                SendInfo(
                    signal = occurrence.signal,
                    action = action,
                    targetPort = action.onPort,
                    stateName = occurrence.stateName,
                    activityName = occurrence.activityName,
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
                    owner = occurrence.stateName,
                    where = if (occurrence.origin == SignalOrigin.TRANSITION)
                        occurrence.actionName
                    else "${occurrence.activityName} / ${occurrence.actionName}",
                    triggerOrAccept = occurrence.action
                )
            }
        // Names from all state machines go into one flat list, depth-first with each parent before
        // its substates; duplicates are kept.
        val states = scan.stateMachines.flatMap { stm ->
            val names = ArrayList<String>()
            // state names of a region, descending into the regions of composite states
            fun collect(region: Region) {
                region.subvertex.filterIsInstance<State>().forEach { state ->
                    names += state.name
                    state.region.forEach { collect(it) }
                }
            }
            stm.region.forEach { collect(it) }
            names
        }
        // Ports come from the block but are paired with this part, so two parts typed by one block
        // get separate connection lists.
        val ports = portsOf(block).map { port -> portInfo(port, part, connectors) }
        return PartInfo(part, block, scan, ports, sends, receives, states)
    }

    private fun portInfo(port: Port, part: Property, connectors: List<ConnectorInfo>): PortInfo {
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
        val result = ArrayList<SendInfo>()
        // Guards against scanning an activity twice when it is reached both from a state machine
        // and from the owned elements, which would duplicate its SendInfo entries.
        val seen = HashSet<Activity>()
        fun scan(a: Activity) {
            if (!seen.add(a)) return
            a.node?.forEach { n ->
                val action = n as? SendSignalAction ?: return@forEach
                // Context sends have no state, so stateName is always null here.
                result += SendInfo(
                    signal = action.signal,
                    action = action,
                    targetPort = action.onPort,
                    stateName = null,
                    activityName = a.name,
                    actionName = action.name
                )
            }
        }
        // Activities referenced by the context's state machines are scanned first, so their sends
        // come first in the result.
        StmSignalScanner.stateMachinesOf(context).flatMap { StmSignalScanner.functionsOf(it) }.forEach(::scan)
        fun collect(e: Element) {
            e.ownedElement.forEach { child ->
                when (child) {
                    is Activity -> scan(child)
                    is Class, is com.nomagic.uml2.ext.magicdraw.packages.Package -> collect(child)
                    else -> {}
                }
            }
        }
        collect(context)
        return result
    }

}
