/*
 * Turns raw signal-flow issues into repair advice. advise first builds lookup sets of root causes
 * from the whole issue list, drops the redundant unused-port warnings, and then asks hint for text
 * on every issue that has none. hint dispatches on the issue code. The send and connection
 * branches look at the Context and use counterparts and producersHint to list concrete port names.
 * The Context is only read, so issue order does not change which issues survive or what hints they
 * get.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

/**
 * Adds actionable hints to issues that have none, naming concrete repair targets --
 * the compatible port of the part, the counterpart ports to connect to, the producers
 * of a signal. Hints use the companion tool vocabulary
 * (propagate interface, type a port, create signal proxy ports).
 *
 * It also cross-links causes: a PORT_SIGNAL_UNUSED issue whose (part, signal) already
 * has a broken send (SEND_NO_PORT, SEND_FOREIGN_PORT, SEND_SELF_ONLY) or is not consumed
 * (SIGNAL_NOT_CONSUMED) is dropped -- one broken send should not produce several
 * warnings.
 */
object SignalFlowAdvisor {

    /** Model facts the hints are built from. */
    class Context(val parts: List<PartInfo>, val boundaryPorts: List<PortInfo>,
                  val routes: List<SignalRoute>, val contextSends: List<SendInfo>) {
        /**
         * Finds the part by equality and takes the first match. It returns null when the issue's
         * part is not among the context parts, and several hint branches then give no hint.
         */
        fun partInfo(issue: SignalFlowIssue): PartInfo? =
            parts.firstOrNull { it.part == issue.part }
    }

    /**
     * The first branch of hint spells out the same three codes, so a new root-cause code needs
     * adding in both places.
     */
    private val SEND_ROOT_CAUSES = setOf("SEND_NO_PORT", "SEND_FOREIGN_PORT", "SEND_SELF_ONLY")

    /**
     * Both key sets are built from the full input before filtering, so a root cause listed after
     * the unused-port warning still removes it. For example, SEND_NO_PORT(P,S),
     * PORT_SIGNAL_UNUSED(P,S) and PORT_SIGNAL_UNUSED(P,T) leave only the first and the last. A
     * null signal is part of the key too, so (P,null) pairs match each other. An existing hint is
     * kept unchanged.
     */
    fun advise(issues: List<SignalFlowIssue>, context: Context): List<SignalFlowIssue> {
        val sendBroken = issues.filter { it.code in SEND_ROOT_CAUSES }
            .map { it.part to it.signal }.toSet()
        val notConsumed = issues.filter { it.code == "SIGNAL_NOT_CONSUMED" }
            .map { it.part to it.signal }.toSet()
        return issues.filterNot {
            it.code == "PORT_SIGNAL_UNUSED" &&
                ((it.part to it.signal) in sendBroken || (it.part to it.signal) in notConsumed)
        }.map { if (it.hint != null) it else it.copy(hint = hint(it, context)) }
    }

    /**
     * Returns null when a branch needs a part or signal that cannot be resolved, and for codes it
     * does not know. Otherwise it returns one sentence or several joined sentences.
     */
    private fun hint(issue: SignalFlowIssue, c: Context): String? {
        val part = c.partInfo(issue)
        val signal = issue.signal
        return when (issue.code) {
            "SEND_NO_PORT", "SEND_FOREIGN_PORT", "SEND_SELF_ONLY" -> {
                if (part == null || signal == null) return null
                // Candidates are the part's own ports that declare the signal with an effective
                // direction that allows sending.
                val candidates = part.ports.filter { it.declares(signal) && SignalFlowAnalyzer.canSend(it.effectiveOf(signal)) }
                // The prefix is built only for a foreign-port send, to say where the chosen port
                // really lives. The other two codes get an empty prefix.
                val prefix = if (issue.code == "SEND_FOREIGN_PORT") {
                    val port = issue.elements.filterIsInstance<Port>().firstOrNull()
                    val owner = port?.owner as? Class
                    // The port's owner counts as a nested part when some owned attribute of the
                    // part's block is typed by it. Otherwise it is reported as an unrelated block.
                    val relation = if (owner != null && part.block.ownedAttribute.any { it.type == owner })
                        "nested part type '${owner.name}' (route it with a delegation connector inside the block)"
                    else "block '${owner?.name}', which is not part of this block (another layer?)"
                    "On Port must be a port of '${part.block.name}': '${port?.name}' belongs to $relation. "
                } else ""
                // A self-only send keeps its existing send and is told to add another one. The
                // other codes are told to change On Port.
                val suggestion = if (issue.code == "SEND_SELF_ONLY")
                    "Add a second send of '${signal.name}' with " else "Set "
                // Each candidate shows its connections if it has any, or else where it could be
                // connected. For example, A connected to b.in and B unconnected give "Set On Port
                // = 'A' (-> b.in) or 'B' (not connected yet: ...)."
                if (candidates.isNotEmpty())
                    prefix + suggestion + "On Port = " + candidates.joinToString(" or ") { p ->
                        "'${p.port.name}'" + if (p.connectedTo.isEmpty())
                            " (not connected yet: ${counterparts(part, p, signal, c)})"
                        else " (-> ${p.connectedTo.joinToString { it.label() }})"
                    } + "."
                else prefix + "No port of '${part.block.name}' declares '${signal.name}' as out: " +
                    "create one (MBSE Shepherd > Create Signal Proxy Ports on the part), then set On Port."
            }

            "SIGNAL_NOT_CONSUMED" ->
                "Add a transition (or an accept in a do-activity) triggered by '${signal?.name}' in the STM of '${part?.block?.name}' " +
                    "if it must react, otherwise remove '${signal?.name}' from this port / connector."

            "BOUNDARY_PORT_UNCONNECTED" -> {
                // The boundary port is found because its port is among the issue's elements. When
                // none matches, the issue gets no hint.
                val info = c.boundaryPorts.firstOrNull { issue.elements.contains(it.port) } ?: return null
                // Each carried signal adds one clause naming the inner ports of any part that
                // match it by delegation, meaning the same direction or INOUT. The clauses are
                // joined by spaces and a single period closes the whole hint.
                info.signals.joinToString(" ") { s ->
                    val targets = c.parts.flatMap { p ->
                        p.ports.filter { it.declares(s.signal) && it.effectiveOf(s.signal).compatibleDelegation(s.effective) }
                            .map { "${p.part.label()}.${it.port.name}" }
                    }
                    "'${s.signal.name}': " + if (targets.isEmpty())
                        "no inner port carries it (missing allocation to a part?)"
                    else "delegate to ${targets.joinToString(" or ")}"
                }.let { "$it." }
            }

            "CONNECTOR_SIGNAL_ONE_SIDED", "ROUTE_PORT_MISMATCH", "ROUTE_BOUNDARY_MISMATCH" ->
                "Type both ends with the same InterfaceBlock, one of them conjugated " +
                    "(select the typed port > Propagate Interface To Connected Port)."

            "CONNECTOR_DIRECTION" ->
                "Assembly connector: conjugate exactly one end (~IF). Delegation connector (to a boundary port): both ends must have the same conjugation."

            "SEND_PORT_WRONG_DIRECTION" ->
                "Flip the FlowProperty direction, or conjugate the port if the InterfaceBlock is written from the other side."

            "PORT_UNCONNECTED", "SEND_PORT_UNCONNECTED" -> {
                // Only ports that are both named in the issue and carry allocated signals
                // contribute a clause. Each of their signals lists its counterparts.
                if (part == null) null else {
                    // Name the allocated signal and where it could be connected.
                    val lines = part.ports.filter { it.port in issue.elements && it.signals.isNotEmpty() }
                        .joinToString(" ") { p ->
                            p.signals.joinToString(" ") { s ->
                                "'${s.signal.name}': ${counterparts(part, p, s.signal, c)}."
                            }
                        }
                    // When no port qualified, the joined text is blank, so null is returned
                    // instead of an empty hint.
                    lines.ifBlank { null }
                }
            }

            "SIGNAL_INPUT_UNCONNECTED", "SIGNAL_NO_INPUT_PORT", "SIGNAL_NEVER_SENT" -> {
                // All three codes share one hint that explains who produces the signal and why it
                // does not arrive.
                if (part == null || signal == null) return null
                producersHint(part, signal, c)
            }

            "STATE_UNREACHABLE" ->
                "Add an incoming transition (or a region initial targeting it), or delete the state."

            "REGION_NO_INITIAL" ->
                "Add an initial pseudostate with one transition to the default state of the region."

            "INITIAL_OUTGOING" ->
                "Keep exactly one outgoing transition from the initial pseudostate (use a choice for alternatives)."

            "PART_NO_BEHAVIOR" -> {
                // A part gets a hint only if some port both carries signals and is connected. A
                // part with no such port gets none.
                val p = part ?: return null
                if (p.ports.any { it.signals.isNotEmpty() && it.connectedTo.isNotEmpty() })
                    "Its connected ports make it a signal source/sink: add a state machine (Classifier Behavior), or inject its outputs manually during simulation."
                else null
            }

            "STM_NOT_CLASSIFIER_BEHAVIOR" ->
                "Block specification > Classifier Behavior = the state machine."

            "ITEMFLOW_MISSING" ->
                "Select the sending port > Propagate Interface To Connected Port to create the ItemFlow (documentation, no effect on simulation)."

            "SEND_PORT_UNDECLARED" ->
                "Add an out FlowProperty typed '${signal?.name}' to the port's InterfaceBlock (Type Port From STM Signals), or send on the port that already carries it."

            // Unknown codes get no hint.
            else -> null
        }
    }

    /** Where could a signal sent/sent-to-this-part go on the other side of a connector? */
    private fun counterparts(part: PartInfo, port: PortInfo, signal: Signal, c: Context): String {
        // Candidates must be compatible with the signal's direction on the current port.
        val eff = port.effectiveOf(signal)
        // Assembly targets come from every other part and need a complementary direction to this
        // port's effective direction.
        val targets = c.parts.filter { it != part }.flatMap { p ->
            p.ports.filter { it.declares(signal) && it.effectiveOf(signal).compatibleAssembly(eff) }
                .map { "${p.part.label()}.${it.port.name}" }
        }
        // Boundary ports are matched by delegation rules, which need the same direction as this
        // port.
        val delegation = c.boundaryPorts.filter { it.declares(signal) && it.effectiveOf(signal).compatibleDelegation(eff) }
            .map { "[boundary].${it.port.name}" }
        // Assembly targets come before boundary ports. Only the first four are shown, so a long
        // list is cut short.
        val all = targets + delegation
        return if (all.isEmpty()) "no compatible port elsewhere declares it (missing interface, or dead port)"
        else "connect to ${all.take(4).joinToString(" or ")}"
    }

    /**
     * Any null direction is incompatible, and INOUT matches anything. Two other directions match
     * only when they differ: OUT with IN is true, OUT with OUT is false.
     */
    private fun SignalDirection?.compatibleAssembly(other: SignalDirection?): Boolean = when {
        this == null || other == null -> false
        this == SignalDirection.INOUT || other == SignalDirection.INOUT -> true
        // Assembly needs complementary directions (out-in, in-out).
        else -> this != other
    }

    /**
     * This mirrors the CONNECTOR_DIRECTION advice that delegation ends keep the same conjugation.
     * Apart from nulls and INOUT, directions must be equal.
     */
    private fun SignalDirection?.compatibleDelegation(other: SignalDirection?): Boolean = when {
        this == null || other == null -> false
        this == SignalDirection.INOUT || other == SignalDirection.INOUT -> true
        else -> this == other
    }

    /**
     * Gathers clauses in a fixed order: external senders, connected parts with no behaviour,
     * context sends, a fallback, and a missing in-port note. They are joined with "; " and end
     * with a period.
     */
    private fun producersHint(part: PartInfo, signal: Signal, c: Context): String {
        val parts = mutableListOf<String>()
        // External producers with their On Port state.
        val inCandidates = part.ports.filter { it.declares(signal) && SignalFlowAnalyzer.canReceive(it.effectiveOf(signal)) }
        // Each send of this signal by another part is sorted by the first condition that holds, so
        // a missing On Port is reported before any port lookup.
        c.parts.filter { it != part }.forEach { other ->
            other.sends.filter { it.signal == signal }.forEach { si ->
                val sentPort = si.onPort?.let { other.portInfo(it) }
                when {
                    si.onPort == null -> {
                        val best = other.ports.firstOrNull { it.declares(signal) && SignalFlowAnalyzer.canSend(it.effectiveOf(signal)) }
                        parts += "'${other.part.label()}' sends it without On Port" +
                            (best?.let { " (set On Port = '${it.port.name}')" } ?: "")
                    }
                    // The On Port is set, but the sender's portInfo cannot resolve it.
                    sentPort == null -> parts += "'${other.part.label()}' sends it on a foreign port '${si.onPort?.name}'"
                    // The port resolves but none of its connections reaches this part. The first
                    // receiving port here, if any, is offered as the target.
                    sentPort.connectedTo.none { it.part == part.part } -> parts +=
                        "'${other.part.label()}' sends it on '${sentPort.port.name}', not connected to this part" +
                            (inCandidates.firstOrNull()?.let { " (connect to '${it.port.name}')" } ?: "")
                    else -> parts += "'${other.part.label()}' sends it on '${sentPort.port.name}' but the route is broken (see route issues)"
                }
            }
        }
        // Parts connected to this part's receiving ports that lack behaviour are reported once
        // each, since distinct removes repeats when several ports reach the same part.
        inCandidates.flatMap { it.connectedTo }.mapNotNull { c.parts.firstOrNull { p -> p.part == it.part } }
            .filter { !it.hasBehavior }
            .distinct()
            .forEach { parts += "connected to '${it.part.label()}', which has no state machine: model its behaviour or inject '${signal.name}' during simulation" }
        // Sends from the context are counted as producers. This keeps the fallback below from
        // firing.
        if (c.contextSends.any { it.signal == signal }) parts += "a context activity sends it: check its On Port"

        // The fallback appears only when no producer or silent neighbour was found.
        if (parts.isEmpty())
            parts += "Nobody produces '${signal.name}' in this context: if it is an external stimulus, " +
                    "add a boundary port carrying it and delegate it to '${part.part.label()}'; " +
                    "otherwise add the missing send in the emitting STM"
        // This is added even after the fallback and starts with "and". For example: "Nobody
        // produces 'S' ...; and give 'B' an in port for it (Create Signal Proxy Ports)."
        if (inCandidates.isEmpty())
            parts += "and give '${part.block.name}' an in port for it (Create Signal Proxy Ports)"
        return parts.joinToString("; ") + "."
    }
}
