/*
 * Creates or reuses SysML proxy ports on a block for selected signals, types each port with an
 * InterfaceBlock, and records every signal as a directed flow property on that InterfaceBlock.
 * Selections pass through splitByDirection, are grouped by port name, and each group then goes
 * through port reuse or creation, ensureInterfaceBlock, addFlowProperties and assignOnPort.
 * assignOnPort links matching send and accept actions to the port. The compact-rename path
 * rewrites port and InterfaceBlock names against a set of names already taken in the owner. All
 * state lives in the model, and per-call counters and warnings are gathered into the result
 * objects.
 */
package com.dralelia.mbseShepherd.features.signalports

import com.nomagic.magicdraw.sysml.util.SysMLProfile.FlowDirectionKindEnum
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.InvocationAction
import com.nomagic.uml2.ext.magicdraw.actions.mdcompleteactions.AcceptEventAction
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory
import com.samares_engineering.omf.omf_core_framework.utils.profile.Profile

/**
 * Creates SysML ports on blocks for selected signals.
 *
 * Operations:
 *  - [createPortsOnBlock] (ProxyPort + InterfaceBlock + FlowProperties) or
 *    [typeExistingPort] (type the existing port, add or reuse FlowProperties).
 *  - [createAllMissingPortsOnBlock], which creates ports for the signals not already
 *    exposed by the block, named by [SignalPortNaming.portNameForSignal].
 *  - [applyCompactNames], which renames ports and their InterfaceBlocks.
 */
object SignalPortCreator {

    /**
     * The InterfaceBlock currently typing [port], if any.
     */
    fun interfaceBlockOf(port: Port?): Class? =
        (port?.type as? Class)?.takeIf { Profile._getSysml().interfaceBlock().`is`(it) }

    /**
     * Signals exposed by [interfaceBlock] through a flow property, mapped to the first
     * such flow property.
     */
    fun flowPropertiesBySignal(interfaceBlock: Class?): Map<Signal, Property> {
        // A null block yields an empty map, so callers can pass interfaceBlockOf's result straight
        // in.
        if (interfaceBlock == null) return emptyMap()
        // Insertion order follows ownedElement order, so the first flow property found for a
        // signal is the one kept.
        val result = LinkedHashMap<Signal, Property>()
        for (e in interfaceBlock.ownedElement) {
            if (e !is Property ||
                !Profile._getSysml().flowProperty().`is`(e)
            ) continue
            // Flow properties that are untyped or typed by something other than a Signal are
            // ignored.
            val signal = e.type as? Signal ?: continue
            // putIfAbsent keeps the first of several flow properties typed by the same signal.
            result.putIfAbsent(signal, e)
        }
        return result
    }

    /**
     * Converts the profile's direction enum to SignalDirection and returns null for an unset or
     * unrecognised direction, which callers treat as differing from any selected direction.
     */
    fun directionOf(flowProperty: Property): SignalDirection? {
        return when (Profile._getSysml().flowProperty().getDirection(flowProperty)) {
            FlowDirectionKindEnum.IN -> SignalDirection.IN
            FlowDirectionKindEnum.OUT -> SignalDirection.OUT
            FlowDirectionKindEnum.INOUT -> SignalDirection.INOUT
            else -> null
        }
    }

    // ── block-only signals ──────────────────────────────────────────────

    /**
     * Creates ports for every external signal the block does not already expose.
     * Each signal gets a unique port name derived from [portNameForSignal]; ports are
     * then created through [createPortsOnBlock]. Does no transaction management.
     */
    fun createAllMissingPortsOnBlock(block: Class, scan: SignalScan): SignalCreationResult {
        val alreadyExposed = StmSignalScanner.alreadyExposedBySignal(block)
        // A signal counts as missing only when the block's exposure map has no entry for it.
        val missing = scan.externalUses.filter { alreadyExposed[it.signal] == null }
        // An empty result with default counts is returned before anything in the model is touched.
        if (missing.isEmpty()) return SignalCreationResult()

        // Names already taken by ports on the block, so generated / missing names
        // never collide.
        val takenPortNames = block.ownedElement.filterIsInstance<Port>()
            .mapNotNull { it.name }.toMutableSet()
        // Each generated name is reserved before the next is made, so two signals whose base name
        // is "cmd" on a block with no "cmd" port get "cmd" and "cmd2".
        val selections = missing.map { use ->
            val portName = uniqueName(portNameForSignal(use.signal), takenPortNames)
            takenPortNames.add(portName)
            SelectedSignal(use.signal, use.direction, portName)
        }
        // Passing the full scan uses lets the new ports also be set as On Port of the matching
        // send and accept actions.
        return createPortsOnBlock(block, selections, scan.uses)
    }

    /** Port name used for a block-only signal, per [SignalPortNaming]. */
    fun portNameForSignal(signal: Signal): String =
        SignalPortNaming.portNameForSignal(signal)

    /**
     * Renames each port (and its InterfaceBlock) to its suggested compact name, keeping
     * names unique among the elements of the port's owner. Ports without an owner are
     * skipped with a warning.
     */
    fun applyCompactNames(ports: List<Port>): CompactRenameResult {
        val renames = ArrayList<Pair<String, String>>()
        val interfaceBlockRenames = ArrayList<Pair<String, String>>()
        val warnings = ArrayList<String>()
        var unchanged = 0

        // Ports are grouped by owner so that each owner's set of taken names is built once and
        // shared across its ports.
        for ((owner, group) in ports.groupBy { it.owner }) {
            if (owner == null) {
                warnings.add("Some ports have no owner and were skipped.")
                continue
            }

            // Every named element of the owner counts, not just ports, so a port cannot take the
            // name of a sibling property or InterfaceBlock.
            val taken = owner.ownedElement.mapNotNull { (it as? NamedElement)?.name }.toMutableSet()
            for (port in group) {
                val before = port.name
                val desired = suggestedPortName(port)
                // A port already carrying its desired name keeps it. Its own name is not counted as
                // taken, so a suffix it already carries stays on a new run.
                val desiredUnique = if (desired == before) desired else uniqueName(desired, taken - setOfNotNull(before))
                // A name equal to the current one counts as unchanged, including when both are
                // null.
                val portRenamed = desiredUnique != before
                if (portRenamed) {
                    // Freeing the old name lets a later port in the same group claim it.
                    taken.remove(before)
                    port.setName(desiredUnique)
                    taken.add(desiredUnique)
                    // A port that had no name is recorded as "?" in the rename list.
                    renames.add((before ?: "?") to desiredUnique)
                } else {
                    unchanged++
                }
                // The InterfaceBlock is synced even when the port kept its name, using the port's
                // possibly new name and the same taken set.
                syncInterfaceBlockName(port, owner, taken)?.let { interfaceBlockRenames.add(it) }
            }
        }
        return CompactRenameResult(renames, interfaceBlockRenames, unchanged, warnings)
    }

    /**
     * Suggested port name for a port, given its current flows:
     * - Signals present on its InterfaceBlock → derived from them.
     * - Otherwise → the harmonized current port name.
     */
    private fun suggestedPortName(port: Port): String = flowPropertiesBySignal(
        interfaceBlockOf(port)
    ).let { bySignal ->
        if (bySignal.isNotEmpty()) SignalPortNaming.suggestedPortNameFromSignals(bySignal.keys)
        else SignalPortNaming.harmonizePortName(port.name)
    }

    /**
     * Renames the port's InterfaceBlock to the name derived from the port name.
     * Returns a `(old, new)` pair on rename, or null when there is no InterfaceBlock
     * or it already has that name.
     */
    private fun syncInterfaceBlockName(port: Port, owner: Element, taken: MutableSet<String>): Pair<String, String>? {
        val interfaceBlock = interfaceBlockOf(port) ?: return null
        val before = interfaceBlock.name
        // A port without a name gives the InterfaceBlock a name based on "port".
        val desired = SignalPortNaming.interfaceBlockNameForPort(port.name ?: "port")
        val desiredUnique = if (desired == before) desired else uniqueName(desired, taken - setOfNotNull(before))
        // Null signals either no InterfaceBlock or no change, and the caller adds nothing in
        // either case.
        if (desiredUnique == before) return null
        taken.remove(before)
        interfaceBlock.setName(desiredUnique)
        taken.add(desiredUnique)
        return (before ?: "?") to desiredUnique
    }

    // ── latent-port signals ─────────────────────────────────────────────

    /**
     * Creates [selections] on [block]. Selections are grouped by target port name:
     * each group reuses an existing port of that name (verified to be a proxy port)
     * or creates one, types it with an InterfaceBlock (reused or new), then appends
     * the group's FlowProperties. [uses] (optional) drives On Port linking. Does no
     * transaction management.
     */
    fun createPortsOnBlock(
        block: Class,
        selections: List<SelectedSignal>,
        uses: List<SignalUse> = emptyList()
    ): SignalCreationResult {
        var createdPorts = 0
        var reusedPorts = 0
        var createdInterfaceBlocks = 0
        var createdFlows = 0
        var reusedFlows = 0
        var widenedFlows = 0
        var onPortsSet = 0
        val warnings = ArrayList<String>()
        val newPorts = ArrayList<Port>()

        // Split any port selected in two directions into separate `_in` / `_out`
        // ports, so each port carries flows of a single direction.
        val byPort = splitByDirection(selections).groupBy {
            // The name is trimmed and a blank name falls back to the configured default, so "  "
            // and "" land in the same group as the default name.
            it.portName.trim().ifBlank { SignalPortsConfig.defaultPortName }
        }

        // Groups are visited in the order their names first appear in the split selections.
        for ((portName, portSelections) in byPort) {
            // Reuse a port of that name, otherwise create a new ProxyPort.
            val port: Port
            // Only ports owned directly by the block are matched, and the match is by exact name.
            val existing = block.ownedElement.filterIsInstance<Port>().firstOrNull { it.name == portName }
            if (existing != null) {
                // A same-named port that is not a proxy port causes the whole group to be skipped,
                // so it gets no InterfaceBlock, flows or On Port links.
                if (!StmSignalScanner.isProxyPort(existing)) {
                    warnings.add("'$portName' already exists on '${block.name}' but is not a ProxyPort. Skipped.")
                    continue
                }
                port = existing
                reusedPorts++
            } else {
                // The new proxy port is created under the block and then named.
                port = SysMLFactory.getInstance().createProxyPort(block)
                port.setName(portName)
                createdPorts++
                newPorts.add(port)
            }

            // Reuse the port's InterfaceBlock or create a fresh one.
            val ifaceAndNew = ensureInterfaceBlock(port, warnings) ?: continue
            val interfaceBlock = ifaceAndNew.first
            if (ifaceAndNew.second) createdInterfaceBlocks++

            val (cf, rf, wf) = addFlowProperties(interfaceBlock, portSelections)
            createdFlows += cf; reusedFlows += rf; widenedFlows += wf
            // The split selections are passed here, so every selection for this port carries a
            // single direction.
            onPortsSet += assignOnPort(port, portSelections, uses, warnings)
        }

        return SignalCreationResult(
            createdPorts, reusedPorts, createdInterfaceBlocks,
            createdFlows, reusedFlows, widenedFlows, warnings, newPorts, onPortsSet
        )
    }

    /**
     * If a port has selections from more than one direction (in and out), split them
     * across two ports named `<portName>_in` / `<portName>_out`, each carrying a
     * single direction. A port selected in only one direction keeps its name.
     */
    private fun splitByDirection(selections: List<SelectedSignal>): List<SelectedSignal> {
        val out = ArrayList<SelectedSignal>()
        // Grouping uses the same trim-and-default rule as createPortsOnBlock so that both methods
        // agree on group names.
        for ((portName, group) in selections.groupBy { it.portName.trim().ifBlank { SignalPortsConfig.defaultPortName } }) {
            // INOUT selections count both as in and as out.
            val ins = group.filter { it.direction != SignalDirection.OUT }
                .map { it.copy(direction = SignalDirection.IN) }
            val outs = group.filter { it.direction != SignalDirection.IN }
                .map { it.copy(direction = SignalDirection.OUT) }
            // With a single direction, one list is empty, and the selections keep the normalised
            // name; for example IN-only A and B on " p " both go to "p".
            if (ins.isEmpty() || outs.isEmpty()) {
                // Single-direction port: keep its name.
                out.addAll((ins + outs).map { it.copy(portName = portName) })
            } else {
                // Mixed directions: A as IN and B as OUT on "p" give "p_in" carrying A and "p_out"
                // carrying B.
                out.addAll(ins.map { it.copy(portName = "${portName}_in") })
                out.addAll(outs.map { it.copy(portName = "${portName}_out") })
            }
        }
        return out
    }

    /**
     * Types an already existing [port]: reuses or creates its InterfaceBlock, then
     * adds the selected signals as flow properties, reusing or widening those already
     * present. Does no transaction management.
     */
    fun typeExistingPort(
        port: Port,
        selections: List<SelectedSignal>,
        uses: List<SignalUse> = emptyList()
    ): SignalCreationResult {
        val warnings = ArrayList<String>()
        // Selections are not split here, so an INOUT selection yields a single INOUT flow on this
        // port.
        val ifaceAndNew = ensureInterfaceBlock(port, warnings)
            ?: return SignalCreationResult(warnings = warnings)
        val interfaceBlock = ifaceAndNew.first
        val (cf, rf, wf) = addFlowProperties(interfaceBlock, selections)
        val onPortsSet = assignOnPort(port, selections, uses, warnings)
        // Port counts stay zero because the port was supplied by the caller rather than created or
        // reused by name.
        return SignalCreationResult(0, 0, if (ifaceAndNew.second) 1 else 0, cf, rf, wf, warnings, onPortsSet = onPortsSet)
    }

    /**
     * Adds a proxy port named [name] to [block] and types it with a new InterfaceBlock owned by
     * [owner], holding an IN flow property per received signal and an OUT flow property per sent
     * signal. Does no transaction management; returns the port.
     */
    fun createPort(block: Class, owner: Package, receives: List<Signal>, sends: List<Signal>, name: String): Port {
        val f = SysMLFactory.getInstance()
        val port = f.createProxyPort(block)
        port.name = name
        // Example: block "Pump" and port name "p1" give the interface "IF_Pump_p1".
        val iface = f.createInterfaceBlock(owner)
        iface.name = "IF_${block.name}_$name"
        port.type = iface
        // The IN properties come before the OUT properties. An empty list adds nothing for that
        // direction.
        addFlows(f, iface, receives, FlowDirectionKindEnum.IN)
        addFlows(f, iface, sends, FlowDirectionKindEnum.OUT)
        return port
    }

    // Flow property names are the signal names lower-cased, with non-alphanumeric runs turned into '_'.
    private fun addFlows(f: SysMLFactory, type: Class, signals: List<Signal>, dir: FlowDirectionKindEnum) =
        signals.forEach { sig ->
            f.createFlowProperty(type).apply {
                // Example: "Data-Ready!" becomes "data-ready!", then "data_ready_", then
                // "data_ready" once the trailing underscore is trimmed. Signals whose names differ
                // only in case or punctuation get the same property name.
                name = sig.name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
                setType(sig)
                // The direction is applied through the SysML flowProperty stereotype on the new
                // property.
                Profile._getSysml().flowProperty().setDirection(this, dir)
            }
        }

    // ── On Port linking (SendSignalAction / AcceptEventAction) ───────────

    /**
     * Points the matching Send/Accept (signal + direction) occurrences at [port].
     * Only occurrences with no On Port set are touched: an On Port set to another
     * port is kept and surfaced as a warning. Returns the number of actions linked.
     */
    private fun assignOnPort(
        port: Port,
        selections: List<SelectedSignal>,
        uses: List<SignalUse>,
        warnings: MutableList<String>
    ): Int {
        // Without uses there is nothing to link, so the method returns before touching the
        // actions.
        if (uses.isEmpty()) return 0
        // If several uses share a signal, associateBy keeps the last one.
        val useBySignal = uses.associateBy { it.signal }
        var set = 0
        var acceptUnsupported = false
        // Merge the directions selected for each signal.
        val directionBySignal = LinkedHashMap<Signal, SignalDirection>()
        for (sel in selections) {
            // Directions chosen for the same signal are combined through mergedWith into one value
            // per signal.
            directionBySignal.merge(sel.signal, sel.direction) { a, b -> a.mergedWith(b) }
        }
        // Dedupe so a signal selected in two directions is handled once, and iterate in
        // selection order for deterministic results.
        val signalsInSelectionOrder = selections.map { it.signal }.distinct()
        for (signal in signalsInSelectionOrder) {
            val use = useBySignal[signal] ?: continue
            val occurrences = use.occurrences ?: continue
            // getValue cannot fail here because every selected signal was merged into the map
            // above.
            val direction = directionBySignal.getValue(signal)
            for (occurrence in occurrences) {
                // An INOUT selection links occurrences of either direction, while IN or OUT links
                // only occurrences of that direction.
                if (direction != SignalDirection.INOUT && occurrence.direction != direction) continue
                val action: Element = occurrence.action ?: continue
                // The when has no else branch, so actions that are neither invocation nor accept
                // actions are passed over.
                when (action) {
                    // Typed Send covers SendObjectAction / SendSignalAction.
                    is InvocationAction -> {
                        val current = action.onPort
                        if (current == null) {
                            action.setOnPort(port)
                            set++
                        } else if (current != port) {
                            warnings.add(
                                "Send '${action.name ?: signal.name}' already has On Port " +
                                    "'${current.name}'. Left unchanged."
                            )
                        }
                    }
                    is AcceptEventAction -> {
                        when (setAcceptOnPort(action, port)) {
                            AcceptOnPort.SET -> set++
                            AcceptOnPort.ALREADY -> { /* already correct — no-op */ }
                            AcceptOnPort.OTHER -> warnings.add(
                                "Accept '${action.name ?: signal.name}' already has On Port set " +
                                    "to another port. Left unchanged."
                            )
                            // The flag only records the case, so one warning is added after the
                            // loop instead of one per accept action.
                            AcceptOnPort.UNSUPPORTED -> acceptUnsupported = true
                        }
                    }
                }
            }
        }
        if (acceptUnsupported) {
            warnings.add(
                "AcceptEventAction has no On Port property in this MagicDraw metamodel. " +
                    "Only SendSignalAction On Port was set."
            )
        }
        return set
    }

    private enum class AcceptOnPort { SET, ALREADY, OTHER, UNSUPPORTED }

    // AcceptEventAction's On Port may be absent from the metamodel, so it is accessed
    // reflectively. Returns UNSUPPORTED when the property is absent.
    private fun setAcceptOnPort(accept: AcceptEventAction, port: Port): AcceptOnPort {
        val cls = accept.javaClass
        // Public methods are searched by name and arity, and the first match is used, so either
        // accessor being absent gives UNSUPPORTED.
        val setter = cls.methods.firstOrNull { it.name == "setOnPort" && it.parameterTypes.size == 1 } ?: return AcceptOnPort.UNSUPPORTED
        val getter = cls.methods.firstOrNull { it.name == "getOnPort" && it.parameterTypes.isEmpty() } ?: return AcceptOnPort.UNSUPPORTED
        // Exceptions thrown by the reflective calls are not caught here and propagate to the
        // caller.
        val current = getter.invoke(accept)
        if (current == null) {
            setter.invoke(accept, port)
            return AcceptOnPort.SET
        }
        // Any non-null value other than this port is reported as OTHER, and the caller turns that
        // into a warning.
        return if (current == port) AcceptOnPort.ALREADY else AcceptOnPort.OTHER
    }

    /**
     * Returns the port's InterfaceBlock and whether it was just created. Reuses an
     * existing typing.
     */
    private fun ensureInterfaceBlock(port: Port, warnings: MutableList<String>): Pair<Class, Boolean>? {
        interfaceBlockOf(port)?.let { return it to false }
        (port.type?.let { return warnings.add("Port '${port.name}' is typed by '${it.name}' (not an InterfaceBlock). It was not re-typed.").let {
            null
        } })
        // Without an owner there is nowhere to create the InterfaceBlock, so a warning is added
        // and null is returned.
        val owner = port.owner ?: return warnings.add("Port '${port.name}' has no owner. No InterfaceBlock was created.").let { null }
        // The base name falls back to one derived from "Port" when the port is unnamed.
        val baseName = SignalPortNaming.interfaceBlockNameForPort(port.name ?: "Port")
        // Uniqueness is checked against the names of the port owner's elements, and the new
        // InterfaceBlock is created inside that same owner.
        val taken = owner.ownedElement.mapNotNull { (it as? NamedElement)?.name }.toMutableSet()
        val interfaceBlock = SysMLFactory.getInstance().createInterfaceBlock(owner)
        interfaceBlock.setName(uniqueName(baseName, taken))
        taken.add(interfaceBlock.name)
        // Typing the port makes later calls to interfaceBlockOf find this block, so repeated runs
        // reuse it.
        port.setType(interfaceBlock)
        return interfaceBlock to true
    }

    /** Adds the selected signals as FlowProperties. Returns `(created, reused, widened)`. */
    private fun addFlowProperties(interfaceBlock: Class, selections: List<SelectedSignal>): Triple<Int, Int, Int> {
        var created = 0
        var reused = 0
        var widened = 0
        // The map is seeded with the existing flows, so a signal already exposed is reused or
        // widened instead of duplicated.
        val bySignal = flowPropertiesBySignal(interfaceBlock).toMutableMap()
        // Fold selections per signal so the flow direction is the merged direction,
        // in selection order.
        val perSignal = LinkedHashMap<Signal, SignalDirection>()
        for (sel in selections) {
            // Selections are folded per signal, so each signal gets one flow property even if it
            // was selected several times.
            perSignal.merge(sel.signal, sel.direction) { a, b -> a.mergedWith(b) }
        }
        for ((signal, direction) in perSignal) {
            val existing = bySignal[signal]
            if (existing != null) {
                // A same-direction match is a plain reuse; any other direction widens
                // the existing flow to INOUT.
                val current = directionOf(existing)
                // For example, an existing OUT flow that receives an IN selection fails this test
                // and is widened to INOUT; an unset direction also widens.
                if (current == direction) {
                    reused++
                } else {
                    setDirection(existing, SignalDirection.INOUT)
                    widened++
                    OMFLogger.warnToSystemConsole(
                        "[Signal Ports] FlowProperty '${existing.name}' (" +
                            "${StmSignalScanner.directionLabel(current)}) widened to inout on '${interfaceBlock.name}'"
                    )
                }
                continue
            }
            val flowProperty = SysMLFactory.getInstance().createFlowProperty(interfaceBlock)
            // Null or blank signal names become "signal", and the name is not made unique among
            // sibling flows.
            flowProperty.setName(signal.name?.takeIf { it.isNotBlank() } ?: "signal")
            flowProperty.setType(signal)
            setDirection(flowProperty, direction)
            // The map is updated so it also covers flows created in this call.
            bySignal[signal] = flowProperty
            created++
        }
        return Triple(created, reused, widened)
    }

    /**
     * The when is exhaustive over SignalDirection, so each value maps to exactly one profile enum
     * constant.
     */
    private fun setDirection(flowProperty: Property, direction: SignalDirection) {
        Profile._getSysml().flowProperty().setDirection(
            flowProperty,
            when (direction) {
                SignalDirection.IN -> FlowDirectionKindEnum.IN
                SignalDirection.OUT -> FlowDirectionKindEnum.OUT
                SignalDirection.INOUT -> FlowDirectionKindEnum.INOUT
            }
        )
    }

    /**
     * Returns base when it is free, otherwise the first free name with a suffix starting at 2;
     * with "p" and "p2" taken it gives "p3". The result is not added to taken, so callers must add
     * it themselves.
     */
    private fun uniqueName(base: String, taken: Set<String>): String {
        if (base !in taken) return base
        var i = 2
        while ("$base$i" in taken) i++
        return "$base$i"
    }

}
