/*
 * Turns an analysed SignalFlowReport into two outputs: nested, insertion-ordered maps ready for
 * JSON serialisation, and a Markdown digest. The JSON side builds up in layers. header wraps the
 * context, diagram, focus and summary. check adds the filtered issues, and report adds parts,
 * boundary ports, the signal catalogue, routes, inputs and context sends, while trace instead
 * gathers every occurrence of a single signal. catalogue is shared by the JSON report and Markdown
 * section 3, so both show identical rows, and markdown appends its fixed sections in order into
 * one StringBuilder.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.SignalScope
import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

/**
 * JSON and Markdown rendering of a [SignalFlowReport].
 */
object SignalFlowReportFormat {

    // ---------------------------------------------------------------- JSON

    fun element(e: Element?): Map<String, Any?>? {
        // A null element becomes null rather than an empty map. List callers use mapNotNull to
        // drop such entries, while single fields keep the null. name stays null for elements that
        // are not a NamedElement.
        e ?: return null
        // linkedMapOf keeps insertion order, so serialised keys always come out as id, name, type;
        // the same holds for every map built in this object.
        return linkedMapOf(
            "id" to e.id,
            "name" to (e as? NamedElement)?.name,
            "type" to e.humanType,
        )
    }

    /**
     * Counts come straight from the report collections, and partsWithBehavior counts parts whose
     * hasBehavior is true. The three severity totals come from report.count, so they are
     * unaffected by the minSeverity and code filters applied in check, report and markdown.
     */
    fun summary(report: SignalFlowReport): Map<String, Any?> = linkedMapOf(
        "parts" to report.parts.size,
        "partsWithBehavior" to report.parts.count { it.hasBehavior },
        "connectors" to report.connectors.size,
        "signals" to report.signals.size,
        "routes" to report.routes.size,
        "errors" to report.count(Severity.ERROR),
        "warnings" to report.count(Severity.WARNING),
        "infos" to report.count(Severity.INFO),
    )

    /**
     * Returns a mutable LinkedHashMap because check and report add further keys to it, which
     * always follow the header keys in the output.
     */
    fun header(report: SignalFlowReport) = linkedMapOf<String, Any?>(
        "context" to element(report.context),
        "diagram" to element(report.diagram),
        "focus" to element(report.focus),
        "summary" to summary(report),
    )

    /**
     * Severity is emitted as the lowercased enum name, part and signal are flattened to a label
     * and a name, and null entries in elements are dropped.
     */
    fun issue(i: SignalFlowIssue) = linkedMapOf<String, Any?>(
        "severity" to i.severity.name.lowercase(),
        "code" to i.code,
        "message" to i.message,
        "part" to i.part?.label(),
        "signal" to i.signal?.name,
        "hint" to i.hint,
        "elements" to i.elements.mapNotNull { element(it) },
    )

    fun filteredIssues(report: SignalFlowReport, minSeverity: Severity, codes: Set<String>?): List<SignalFlowIssue> =
        report.issues.filter {
            // Keeps an issue when its severity is declared at or before minSeverity in the
            // Severity enum and, if a code set is given, its code is in that set. A null codes set
            // means no code filter, whereas an empty set removes every issue.
            it.severity.ordinal <= minSeverity.ordinal && (codes == null || codes.contains(it.code))
        }

    /**
     * The output is the header keys followed by the issues key, but the summary inside still
     * counts all issues, not only the filtered ones.
     */
    fun check(report: SignalFlowReport, minSeverity: Severity, codes: Set<String>?): MutableMap<String, Any?> {
        val out = header(report)
        out["issues"] = filteredIssues(report, minSeverity, codes).map { issue(it) }
        return out
    }

    /**
     * consumedBy entries are flattened to text; for example, a consumer of kind K with label L in
     * state S becomes "K 'L' (state S)".
     */
    fun route(r: SignalRoute) = linkedMapOf<String, Any?>(
        "signal" to r.signal.name,
        "from" to r.from.label(),
        "to" to r.to.label(),
        "status" to r.status.name.lowercase(),
        "connectorId" to r.connector.id,
        "consumedBy" to r.consumedBy.map { "${it.kind} '${it.label}' (state ${it.state})" },
    )

    /**
     * Extends the check output, so a full report always holds the filtered issues plus the detail
     * sections added below, in this fixed key order.
     */
    fun report(report: SignalFlowReport, minSeverity: Severity, codes: Set<String>?): Map<String, Any?> {
        val out = check(report, minSeverity, codes)
        // For each part, the documentation of the part usage wins, and the block documentation is
        // used only when the part's is null. behavior joins the text of every scanned state
        // machine with newlines and is an empty string for a part with none.
        out["parts"] = report.parts.map { part ->
            linkedMapOf<String, Any?>(
                "part" to element(part.part),
                "block" to element(part.block),
                "stereotypes" to ArchitectureDigest.stereotypes(part.block),
                "documentation" to (ArchitectureDigest.documentation(part.part)
                    ?: ArchitectureDigest.documentation(part.block)),
                "relations" to ArchitectureDigest.relations(part.block),
                "subParts" to ArchitectureDigest.subParts(part.block),
                "stateMachines" to part.scan.stateMachines.mapNotNull { element(it) },
                "states" to part.states,
                "behavior" to part.scan.stateMachines.joinToString("\n") { sm ->
                    ArchitectureDigest.stateMachine(sm, part.block)
                },
                "ports" to part.ports.map { port(it) },
                "sends" to part.sends.map { s ->
                    linkedMapOf<String, Any?>(
                        "signal" to s.signal.name,
                        "onPort" to s.onPort?.name,
                        "state" to s.state,
                        "activity" to s.activity,
                        "action" to element(s.action),
                    )
                },
                "receives" to part.receives.map { r ->
                    linkedMapOf<String, Any?>(
                        "signal" to r.signal.name,
                        "kind" to r.kind,
                        "state" to r.state,
                        "label" to r.label,
                        "element" to element(r.element),
                    )
                },
            )
        }
        // Boundary ports use the same port() shape as part ports, so both read alike in the
        // output.
        out["boundaryPorts"] = report.boundaryPorts.map { port(it) }
        // Rows come from catalogue, the same computation that Markdown section 3 renders.
        out["signalCatalogue"] = catalogue(report).map { row ->
            linkedMapOf<String, Any?>(
                "signal" to row.signal.name,
                "producers" to row.producers,
                "consumers" to row.consumers,
                "delivery" to row.delivery,
                "problems" to row.problems,
            )
        }
        out["routes"] = report.routes.map { route(it) }
        // Each external input links a boundary port of the context to the part it reaches.
        out["inputs"] = report.inputs.map { ext ->
            linkedMapOf<String, Any?>(
                "signal" to ext.signal.name,
                "boundaryPort" to ext.boundary.name,
                "to" to ext.to.label(),
            )
        }
        // These are sends made by activities of the context itself; unlike part sends, they carry
        // no state field.
        out["contextSends"] = report.contextSends.map { s ->
            linkedMapOf<String, Any?>(
                "signal" to s.signal.name,
                "onPort" to s.onPort?.name,
                "activity" to s.activity,
                "action" to element(s.action),
            )
        }
        return out
    }

    /**
     * Each declared signal shows both its declared and its effective direction through
     * SignalFlowAnalyzer.label. connectedTo lists the labels of the connected counterparts.
     */
    private fun port(p: PortInfo): Map<String, Any?> = linkedMapOf(
        "port" to element(p.port),
        "type" to p.interfaceBlock?.name,
        "conjugated" to p.port.isConjugated,
        "signals" to p.signals.map { s ->
            linkedMapOf<String, Any?>(
                "signal" to s.signal.name,
                "declared" to SignalFlowAnalyzer.label(s.declared),
                "effective" to SignalFlowAnalyzer.label(s.effective),
            )
        },
        "connectedTo" to p.connectedTo.map { it.label() },
    )

    /** Everything known about one signal: producers, consumers, ports, routes, inputs, problems. */
    fun trace(report: SignalFlowReport, signal: Signal) = linkedMapOf<String, Any?>(
        "signal" to element(signal),
        "context" to element(report.context),
        "senders" to report.parts.flatMap { part ->
            part.sends.filter { it.signal == signal }.map { s ->
                linkedMapOf<String, Any?>(
                    "part" to part.part.label(),
                    "onPort" to s.onPort?.name,
                    "state" to s.state,
                    "activity" to s.activity,
                    "action" to element(s.action),
                )
            }
        } + report.contextSends.filter { it.signal == signal }.map { s ->
            linkedMapOf<String, Any?>(
                "part" to "[context]",
                "onPort" to s.onPort?.name,
                "state" to "",
                "activity" to s.activity,
                "action" to element(s.action),
            )
        },
        "receivers" to report.parts.flatMap { part ->
            part.receives.filter { it.signal == signal }.map { r ->
                linkedMapOf<String, Any?>(
                    "part" to part.part.label(),
                    "kind" to r.kind,
                    "state" to r.state,
                    "label" to r.label,
                    "element" to element(r.element),
                )
            }
        },
        "ports" to report.parts.flatMap { part ->
            part.ports.filter { it.declares(signal) }.map {
                "${part.part.label()}.${it.port.name} (${SignalFlowAnalyzer.label(it.effectiveOf(signal))})"
            }
        } + report.boundaryPorts.filter { it.declares(signal) }.map {
            "[boundary].${it.port.name} (${SignalFlowAnalyzer.label(it.effectiveOf(signal))})"
        },
        "routes" to report.routes.filter { it.signal == signal }.map { route(it) },
        "inputs" to report.inputs.filter { it.signal == signal }
            .map { "[boundary].${it.boundary.name} -> ${it.to.label()}" },
        "issues" to report.issues.filter { it.signal == signal }.map { issue(it) },
    )

    // ------------------------------------------------------------ Catalogue

    /**
     * One row per context-level signal: who produces it, who consumes it,
     * and what actually happens to it.
     */
    class CatalogueRow(
        val signal: Signal,
        val producers: List<String>,
        val consumers: List<String>,
        val delivery: List<String>,
        val problems: List<String>,
    )

    fun catalogue(report: SignalFlowReport): List<CatalogueRow> {
        // Builds one row per signal in report.signals, in that order. Producers combine part sends
        // (part.port plus the state, or the activity when the state is blank), context-activity
        // sends, and boundary inputs. distinct applies only to the boundary list, so two inputs on
        // one boundary port reaching different parts give one entry, while repeated part sends
        // stay listed.
        return report.signals.map { signal ->
            val producers = report.parts.flatMap { part ->
                part.sends.filter { it.signal == signal }.map { s ->
                    "${part.part.label()}.${s.onPort?.name ?: "<no port>"} (${s.state.ifBlank { s.activity }})"
                }
            } + report.contextSends.filter { it.signal == signal }.map { s ->
                "[context '${s.activity}'].${s.onPort?.name ?: "<no port>"}"
            } + report.inputs.filter { it.signal == signal }.map {
                "[boundary].${it.boundary.name}"
            }.distinct()

            // Consumers list every receive of the signal as the part label followed by the receive
            // kind and label.
            val consumers = report.parts.flatMap { part ->
                part.receives.filter { it.signal == signal }.map { r ->
                    "${part.part.label()}: ${r.kind} '${r.label}'"
                }
            }

            // Delivery lists routes first, then external inputs, then parts that use the signal
            // internally.
            val delivery = buildList {
                // A route from part a to part b appears as "a -> b: " followed by the lowercased
                // status name.
                report.routes.filter { it.signal == signal }.forEach { r ->
                    add("${r.from.label()} -> ${r.to.label()}: ${r.status.name.lowercase()}")
                }
                report.inputs.filter { it.signal == signal }.forEach { e ->
                    add("[boundary].${e.boundary.name} -> ${e.to.label()}: external input")
                }
                // A part is listed once even when several of its scanned uses are internal,
                // because any() stops at the first match.
                report.parts.filter { part ->
                    part.scan.uses.any { it.signal == signal && it.scope == SignalScope.INTERNAL }
                }.forEach { part -> add("internal to ${part.part.label()}") }
            }

            // Info issues are left out, and each code appears once; for example, three non-info
            // issues with the same code for this signal yield a single entry.
            val problems = report.issues
                .filter { it.signal == signal && it.severity != Severity.INFO }
                .map { it.code }.distinct()

            // An empty delivery list becomes the single entry "none", so a signal with no route,
            // input or internal use is visibly marked. Producers, consumers and problems may stay
            // empty.
            CatalogueRow(signal, producers, consumers, delivery.ifEmpty { listOf("none") }, problems)
        }
    }

    // ----------------------------------------------------------- Markdown

    fun markdown(report: SignalFlowReport, minSeverity: Severity = Severity.INFO): String {
        // All sections are appended in order to one builder. minSeverity affects only section 4;
        // the summary line always counts every issue.
        val sb = StringBuilder()
        val sum = summary(report)
        // The diagram suffix appears only when the report has a diagram.
        sb.appendLine("# Architecture digest - ${report.context.name}${report.diagram?.let { " (diagram '${it.name}')" } ?: ""}")
        report.focus?.let { sb.appendLine("Focus: part '${it.label()}'.") }
        sb.appendLine()
        // Values are read from the summary map by key, so these keys must match the ones built in
        // summary.
        sb.appendLine("${sum["parts"]} parts (${sum["partsWithBehavior"]} with a state machine), " +
            "${sum["connectors"]} connectors, ${sum["signals"]} signals, ${sum["routes"]} routes. " +
            "**${sum["errors"]} error(s), ${sum["warnings"]} warning(s), ${sum["infos"]} info(s).**")
        sb.appendLine()
        // Guide lines start with '>' so Markdown renders them as a block quote.
        READING_GUIDE.forEach { sb.appendLine(it) }
        sb.appendLine()

        sb.appendLine("## 1. Context '${report.context.name}'")
        sb.append(ArchitectureDigest.describe(report.context))
        // Each state machine of the context gets its own fenced code block, unlike parts below,
        // whose machines share one block.
        StmSignalScanner.stateMachinesOf(report.context).forEach { sm ->
            sb.appendLine("```")
            sb.append(ArchitectureDigest.stateMachine(sm, report.context))
            sb.appendLine("```")
        }
        // Boundary ports that carry no signals are omitted.
        report.boundaryPorts.filter { it.signals.isNotEmpty() }.forEach { p ->
            sb.appendLine("- boundary port `${p.port.name}` : ${portText(p)}")
        }
        report.contextSends.forEach { s ->
            sb.appendLine("- context activity '${s.activity}' sends **${s.signal.name}** on `${s.onPort?.name ?: "<no port>"}`")
        }
        sb.appendLine()

        sb.appendLine("## 2. Parts")
        for (part in report.parts) {
            sb.appendLine()
            // The heading includes the block id, which tells apart blocks that share a name.
            sb.appendLine("### ${part.part.label()} (block '${part.block.name}', id ${part.block.id})")
            sb.append(ArchitectureDigest.describe(part.block))
            // Only part-level documentation is added here, and only when it is non-null.
            ArchitectureDigest.documentation(part.part)?.let { sb.appendLine("- part doc: $it") }
            val children = ArchitectureDigest.subParts(part.block)
            if (children.isNotEmpty()) sb.appendLine("- contains: ${children.joinToString("; ")}")
            // A port is shown if it carries signals or has at least one connection; ports with
            // neither are skipped.
            part.ports.filter { it.signals.isNotEmpty() || it.connectedTo.isNotEmpty() }.forEach { p ->
                sb.appendLine("- port `${p.port.name}` : ${portText(p)}")
            }
            // hasBehavior decides between the passive line and a single fenced block holding all
            // scanned state machines of the part.
            if (!part.hasBehavior) {
                sb.appendLine("- behaviour: none (passive in simulation)")
            } else {
                sb.appendLine("```")
                part.scan.stateMachines.forEach { sm -> sb.append(ArchitectureDigest.stateMachine(sm, part.block)) }
                sb.appendLine("```")
            }
        }
        sb.appendLine()

        sb.appendLine("## 3. Signal catalogue")
        sb.appendLine("| Signal | Produced by (part.OnPort (state)) | Consumed by | What happens | Problems |")
        sb.appendLine("|---|---|---|---|---|")
        // Cells join multiple entries with <br> so each signal stays on one table row. Empty
        // producer, consumer and problem cells show '-', while delivery is never empty because
        // catalogue supplies "none".
        for (row in catalogue(report)) {
            sb.appendLine("| ${row.signal.name} | ${row.producers.joinToString("<br>").ifEmpty { "-" }} | " +
                "${row.consumers.joinToString("<br>").ifEmpty { "-" }} | ${row.delivery.joinToString("<br>")} | " +
                "${row.problems.joinToString(", ").ifEmpty { "-" }} |")
        }
        sb.appendLine()

        // This uses the same severity rule as filteredIssues, but with no code filter.
        val issues = report.issues.filter { it.severity.ordinal <= minSeverity.ordinal }
        sb.appendLine("## 4. Issues")
        // "None." is printed only when no issue passes the filter. If only infos pass, no bullets
        // appear here and the grouped infos follow.
        if (issues.isEmpty()) sb.appendLine("None.")
        // Non-info issues are listed one by one, each with its hint when present.
        for (i in issues.filter { it.severity != Severity.INFO }) {
            sb.appendLine("- **${i.severity.name}** `${i.code}` ${i.message}")
            i.hint?.let { sb.appendLine("  - fix: $it") }
        }
        val infos = issues.filter { it.severity == Severity.INFO }
        if (infos.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("Infos (grouped):")
            // Infos are grouped by code in first-seen order, with at most 15 messages joined per
            // code. For example, 20 infos of one code print x20, 15 messages and a trailing " |
            // ...".
            infos.groupBy { it.code }.forEach { (code, list) ->
                sb.appendLine("- `$code` x${list.size}: ${list.take(15).joinToString(" | ") { it.message }}" +
                    if (list.size > 15) " | ..." else "")
            }
        }
        return sb.toString()
    }

    /**
     * Formats a port as type, signals and connections. For example, a conjugated port typed IF_x
     * carrying S with no connector gives "~IF_x [S:<label>] - NOT connected", where <label> is
     * SignalFlowAnalyzer.label of the effective direction.
     */
    private fun portText(p: PortInfo): String {
        val type = (if (p.port.isConjugated) "~" else "") + (p.interfaceBlock?.name ?: "untyped")
        val signals = p.signals.joinToString(", ", "[", "]") {
            "${it.signal.name}:${SignalFlowAnalyzer.label(it.effective)}"
        }
        // joinToString without a separator argument uses ", " between the connected labels.
        val conn = if (p.connectedTo.isEmpty()) " - NOT connected"
        else " <-> " + p.connectedTo.joinToString { it.label() }
        return "$type $signals$conn"
    }

    /**
     * Printed verbatim after the summary line of every Markdown digest, before section 1.
     */
    private val READING_GUIDE = listOf(
        "> Reading guide (Cameo simulation semantics used by the checks):",
        "> - `:Type` = anonymous part typed by block Type; `[boundary].p` = port p of the context block itself.",
        "> - Port signals show the **effective** direction: FlowProperty direction, inverted when the port is conjugated (`~IF_x`).",
        "> - A Send Signal Action leaves its block only through its **On Port**; without On Port it is delivered to the block itself.",
        "> - A delivered signal is lost unless the receiving STM has a transition/accept on it **in its current state** (no replay).",
        "> - Assembly connector (part-part): opposite effective directions. Delegation (part-boundary): same direction.",
        "> - STM notation: `state 'S'`, `do: Activity {action -> action}`, `--trigger [guard] / effect--> 'Target'`; `(completion)` = no trigger.",
    )

    /** The legend of every check code. */
    val CODES: Map<String, String> = linkedMapOf(
        "SEND_NO_PORT" to "SendSignalAction without On Port, signal not consumed inside the block: it never leaves the block.",
        "SEND_FOREIGN_PORT" to "On Port is not a port of the sending block.",
        "SEND_PORT_UNDECLARED" to "On Port type (InterfaceBlock) has no FlowProperty typed by the sent signal.",
        "SEND_PORT_WRONG_DIRECTION" to "Signal sent on a port where its effective direction (conjugation applied) is 'in'.",
        "SEND_SELF_ONLY" to "Send without On Port of a signal consumed inside the block, while a connected port declares it out: the other side never gets it.",
        "SEND_PORT_UNCONNECTED" to "Signal sent on a port with no connector in the context: lost.",
        "ROUTE_PORT_MISMATCH" to "Receiving port does not declare the signal as in/inout.",
        "ROUTE_BOUNDARY_MISMATCH" to "Signal leaves through a boundary port that does not declare it as out/inout.",
        "ROUTE_NO_PORT" to "Connector attached to a part without port: nothing is delivered.",
        "ROUTE_NOT_ANALYSED" to "Connector end is a nested or unresolved part: delivery not analysed.",
        "SIGNAL_NAME_CLASH" to "Distinct signals whose names differ only by case/spacing (one sent, the other awaited).",
        "SIGNAL_NOT_CONSUMED" to "Signal delivered to a part whose STM has no transition/accept for it: ignored in simulation.",
        "SIGNAL_NO_INPUT_PORT" to "STM waits for a signal that no port of its block declares as in/inout.",
        "SIGNAL_INPUT_UNCONNECTED" to "STM waits for a signal whose input ports are not connected.",
        "SIGNAL_NEVER_SENT" to "STM waits for a signal that no connected part sends and no boundary port brings: dead transition.",
        "PORT_UNTYPED" to "ProxyPort without type.",
        "PORT_UNCONNECTED" to "Port carrying signals with no connector in the context.",
        "PORT_SIGNAL_UNUSED" to "Port declares a signal that the STM never sends on it / never consumes.",
        "FLOW_NO_DIRECTION" to "FlowProperty without direction.",
        "BOUNDARY_PORT_UNCONNECTED" to "Boundary port carrying signals connected to no inner part.",
        "BOUNDARY_SIGNAL_UNUSED" to "Boundary port declares a signal no inner part sends there / receives.",
        "CONNECTOR_NO_PORT" to "Connector end without port.",
        "CONNECTOR_SIGNAL_ONE_SIDED" to "Signal declared on one connector end only.",
        "CONNECTOR_DIRECTION" to "Incompatible directions on a connector (assembly: opposite expected, delegation: same expected).",
        "ITEMFLOW_MISSING" to "Signal routed over a connector without ItemFlow conveying it (documentation).",
        "ITEMFLOW_UNDECLARED" to "ItemFlow conveys a signal not declared on both port types.",
        "PART_NO_BEHAVIOR" to "Part typed by a block without state machine: passive in simulation.",
        "STM_NOT_CLASSIFIER_BEHAVIOR" to "Block owns a state machine that is not its Classifier Behavior: not run by simulation.",
        "STM_MULTIPLE" to "Block owns several state machines.",
        "REGION_NO_INITIAL" to "Region with states but no initial pseudostate.",
        "INITIAL_WITH_TRIGGER" to "Trigger or guard on an initial transition (forbidden by UML): the STM does not wait there.",
        "INITIAL_OUTGOING" to "Initial pseudostate without exactly one outgoing transition.",
        "STATE_UNREACHABLE" to "State never entered from an initial pseudostate.",
        "TRIGGER_NO_SIGNAL" to "Transition signal trigger without signal.",
        "SEND_NO_SIGNAL" to "SendSignalAction without signal.",
        "ACCEPT_NO_SIGNAL" to "AcceptEventAction signal trigger without signal.",
        "CONTEXT_SEND_NO_PORT" to "Send of a context activity (stimulus) without On Port.",
        "CONTEXT_SEND_FOREIGN_PORT" to "Send of a context activity on a port that belongs to no part.",
        "DIAGRAM_PART_HIDDEN" to "Part of the context not displayed on the analysed diagram.",
        "DIAGRAM_CONNECTOR_HIDDEN" to "Connector of the context not displayed on the analysed diagram.",
    )
}
