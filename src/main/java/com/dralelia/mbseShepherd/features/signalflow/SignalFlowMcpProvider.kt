/*
 * Exposes signal-flow analysis to MCP callers as named read-only operations. call matches the
 * operation name after trimming and lowercasing it, pulls a target element and an options map out
 * of the loose argument array, and runs one analysis of that target against the open project. It
 * then hands the report to SignalFlowReportFormat for an issue list, a report, markdown text or a
 * single-signal trace. behaviorDigest skips the analysis and digests the given element directly.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryProvider
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils

/**
 * Read-only MCP operations (category `analysis`).
 *
 * All args accept `{elementId}` of an IBD, of any Block, or of any part (Property) —
 * omitted, the active diagram is used (then the browser selection). Options:
 * `{minSeverity:"error"|"warning"|"info", codes:[...]}`.
 */
object SignalFlowMcpProvider : McpCategoryProvider {

    override val category = "analysis"

    override val description = "Read-only signal consistency of an IBD: part -> STM -> send (On Port) -> " +
        "port FlowProperty -> connector -> receiving port -> transition/accept, plus STM simulation " +
        "checks. Target arg: {elementId} of an IBD, Block or part (default: active diagram, then " +
        "browser selection). Options arg: {minSeverity:'error'|'warning'|'info', codes:[...]}. Start " +
        "with signalFlowExplain: an architecture digest (reading guide, boundary ports, every part with " +
        "doc/stereotypes/relations/sub-parts/ports and its full state machine as a tree with do-activity " +
        "action sequences, a signal catalogue producer -> consumer -> what happens, issues with a " +
        "'fix' each). Zoom into a sub-system by passing the block id shown in a part header. " +
        "signalFlowCheck = issues only (JSON, each with hint), traceSignal(name) = one signal end to " +
        "end. behaviorDigest({elementId}) = tree of any state machine (e.g. a system mission STM), " +
        "state, activity or block, with state ids, relations (Allocate/Trace) and expanded activities. " +
        "Issue elements carry ids usable with browser/select."

    /**
     * These are the names returned by list and shown in the unknown-operation error, so they must
     * stay in step with the lowercase branch labels in call.
     */
    private val names = listOf(
        "signalFlowCheck", "signalFlowReport", "signalFlowExplain", "traceSignal", "behaviorDigest", "issueCodes"
    )

    override fun list(): List<String> = names

    override fun call(name: String, args: Array<Any>): Any? {
        // The project is checked before dispatch, so every operation fails when no project is
        // open, including the constant issueCodes.
        val project = OMFUtils.getProject() ?: throw IllegalStateException("No project is open")
        return when (name.trim().lowercase()) {
            "signalflowcheck" -> {
                val (target, options) = targetAndOptions(args, project)
                SignalFlowReportFormat.check(target.analyze(project), minSeverity(options), codes(options))
            }
            "signalflowreport" -> {
                val (target, options) = targetAndOptions(args, project)
                SignalFlowReportFormat.report(target.analyze(project), minSeverity(options), codes(options))
            }
            "signalflowexplain" -> {
                val (target, options) = targetAndOptions(args, project)
                val report = target.analyze(project)
                // The header map gets a "text" entry holding the markdown; only minSeverity
                // applies here, and the codes option is ignored.
                SignalFlowReportFormat.header(report).apply {
                    put("text", SignalFlowReportFormat.markdown(report, minSeverity(options)))
                }
            }
            "tracesignal" -> {
                val signalArg = args.firstOrNull()
                    ?: throw IllegalArgumentException("traceSignal requires a signal name or {elementId} as first argument")
                // The signal argument is consumed first, so the target and options come only from
                // the rest; for ("Start", "id42"), "Start" names the signal and "id42" is the
                // target id.
                val targetArgs = args.drop(1).toTypedArray()
                val (target, _) = targetAndOptions(targetArgs, project)
                val report = target.analyze(project)
                // The signal is resolved after the analysis so that a name can be matched against
                // the signals the report found in the target.
                val signal = resolveSignal(signalArg, report)
                SignalFlowReportFormat.trace(report, signal)
            }
            "behaviordigest" -> {
                // Only an Element argument is accepted here; a String is not looked up as an id,
                // unlike in targetAndOptions.
                val element = args.firstOrNull() as? Element
                    ?: throw IllegalArgumentException("behaviorDigest requires {elementId} of a state machine, state, activity or block")
                linkedMapOf("element" to SignalFlowReportFormat.element(element), "text" to ArchitectureDigest.behaviorDigest(element))
            }
            "issuecodes" -> SignalFlowReportFormat.CODES
            else -> throw IllegalArgumentException("Unknown analysis operation: $name (available: ${names.joinToString()})")
        }
    }

    /** First Element arg, or elementId of a String arg; options = first Map arg. */
    private fun targetAndOptions(args: Array<Any>, project: Project): Pair<SignalFlowTarget, Map<*, *>> {
        // An Element anywhere in args wins over any String. Only when there is none is the first
        // String taken as an id, and an unknown id throws instead of falling back. With neither,
        // element is null and SignalFlowTarget.resolve picks the target.
        val element = args.firstOrNull { it is Element } as? Element
            ?: (args.firstOrNull { it is String } as? String)?.let {
                (project.getElementByID(it) as? Element)
                    ?: throw IllegalArgumentException("No element for id $it")
            }
        // Missing options become an empty map, which minSeverity reads as INFO and codes reads as
        // null.
        val options = args.firstOrNull { it is Map<*, *> } as? Map<*, *> ?: emptyMap<Any, Any>()
        return SignalFlowTarget.resolve(element, project) to options
    }

    /**
     * An absent or blank value means INFO, and "warn" is accepted as an alias; any other value
     * throws instead of being ignored.
     */
    private fun minSeverity(options: Map<*, *>): Severity =
        when (options["minSeverity"]?.toString()?.trim()?.lowercase()) {
            "error" -> Severity.ERROR
            "warning", "warn" -> Severity.WARNING
            null, "", "info" -> Severity.INFO
            else -> throw IllegalArgumentException("minSeverity must be error, warning or info")
        }

    /**
     * This returns null, not an empty set, when codes is absent or not a list; entries are trimmed
     * and uppercased, so ["abc "] becomes {"ABC"}.
     */
    private fun codes(options: Map<*, *>): Set<String>? =
        (options["codes"] as? List<*>)?.map { it.toString().trim().uppercase() }?.toSet()

    /** A String arg names a signal used in the target (or give a {elementId} Signal arg). */
    private fun resolveSignal(arg: Any?, report: SignalFlowReport): Signal {
        // A Signal argument is used as given, without checking that the report contains it.
        if (arg is Signal) return arg
        val name = arg?.toString()?.trim() ?: ""
        // Names are compared ignoring case, and a null argument becomes the empty name.
        val matches = report.signals.filter { it.name.equals(name, ignoreCase = true) }
        return when (matches.size) {
            1 -> matches.first()
            // The error lists every signal name in the report, with "?" for unnamed ones, so the
            // caller can retry with a valid name.
            0 -> throw IllegalArgumentException(
                "Signal '$name' is not used in '${report.context.name}'. " +
                    "Known: ${report.signals.joinToString { it.name ?: "?" }}")
            else -> throw IllegalArgumentException(
                "Several signals named '$name': pass {elementId} instead.")
        }
    }
}
