/*
 * Turns plugin findings on the model into engine findings through a fixed table of rules. Each
 * table entry becomes one rule, on the fn or lg layer, that reports the plugin findings of that
 * layer whose code matches its list. One catch-all rule per layer then reports codes that no entry
 * takes. Every rule reads pluginFindings with a non-null assertion.
 */
package com.dralelia.mbse.core

/** Adapter rules: each [PluginFinding] (model assertion) becomes an engine `Finding`. */
object PluginRules {
    /** Rule id -> plugin finding codes it takes (a code ending in `_` matches as a prefix). */
    private val map = listOf(
        "LG-01" to listOf("STM_NOT_CLASSIFIER_BEHAVIOR", "PART_NO_BEHAVIOR"),
        "LG-05" to listOf("SEND_NO_PORT", "SEND_SELF_ONLY"),
        "LG-06" to listOf("SEND_FOREIGN_PORT"),
        "LG-07" to listOf("SEND_PORT_UNDECLARED", "SEND_PORT_WRONG_DIRECTION"),
        "LG-09" to listOf("SIGNAL_NOT_CONSUMED", "SIGNAL_NEVER_SENT"),
        "LG-11" to listOf("CONNECTOR_DIRECTION", "ROUTE_"),
        "LG-12" to listOf("BOUNDARY_PORT_UNCONNECTED", "ROUTE_BOUNDARY_MISMATCH"),
        "FN-08P" to listOf("REGION_NO_INITIAL", "INITIAL_OUTGOING", "STATE_UNREACHABLE"),
        "LG-26P" to listOf("REGION_NO_INITIAL", "INITIAL_OUTGOING", "STATE_UNREACHABLE"),
    )

    // Codes the fn-layer catch-all does not report.
    private val functionalBlackBox = listOf(
        "SEND_NO_PORT", "SIGNAL_NO_INPUT_PORT", "SEND_SELF_ONLY",
    )

    /**
     * LG-27P is added here rather than in map, so the catch-all repeats its four codes by hand; a
     * change to one list needs the other. The layer comes from the id prefix: FN-08P gives fn, and
     * every other id gives lg.
     */
    private val mapped: List<Rule> = (map + listOf("LG-27P" to listOf(
        "PORT_UNCONNECTED", "SEND_PORT_UNCONNECTED",
        "SIGNAL_INPUT_UNCONNECTED", "SIGNAL_NO_INPUT_PORT",
    ))).map { (id, codes) ->
        val layer = if (id.startsWith("FN")) "fn" else "lg"
        // A blank element falls back to the code. Severity follows the plugin finding: ERROR stays
        // ERROR, and anything else becomes WARNING whatever the rule's own severity is.
        SimpleRule(
            id, if (layer == "fn") Layer.FN else Layer.LG,
            // LG-09 and LG-27P are warnings, all others errors.
            if (id == "LG-09" || id == "LG-27P") Severity.WARNING else Severity.ERROR,
            "signalFlowCheck: ${codes.joinToString()}", setOf(Input.PLUGIN),
        ) { m, r ->
            m.pluginFindings!!
                .filter { it.layer == layer && matches(it.code, codes) }
                .forEach { r.report(it.element.ifBlank { it.code }, "${it.code}: ${it.message}",
                    severity = if (it.severity == Severity.ERROR) Severity.ERROR else Severity.WARNING) }
        }
    }

    /** Catch-all so no plugin finding is silently dropped. */
    private val catchAll: List<Rule> = listOf("fn", "lg").map { layer ->
        SimpleRule(
            if (layer == "fn") "FN-99P" else "LG-99P",
            if (layer == "fn") Layer.FN else Layer.LG, Severity.WARNING,
            "signalFlowCheck: any finding no other rule takes", setOf(Input.PLUGIN),
        ) { m, r ->
            val taken = map.filter { it.first.startsWith("FN") == (layer == "fn") }.flatMap { it.second } +
                if (layer == "fn") emptyList<String>() else listOf(
                "PORT_UNCONNECTED", "SEND_PORT_UNCONNECTED", "SIGNAL_INPUT_UNCONNECTED", "SIGNAL_NO_INPUT_PORT")
            // The taken list holds only the codes of entries on this layer, so a code listed under
            // an entry of the other layer still reaches this catch-all.
            m.pluginFindings!!
                .filter { it.layer == layer && !matches(it.code, taken) &&
                    (layer != "fn" || it.code !in functionalBlackBox) }
                .forEach { r.report(it.element.ifBlank { it.code }, "${it.code}: ${it.message}",
                    severity = if (it.severity == Severity.ERROR) Severity.ERROR else Severity.WARNING) }
        }
    }
    /**
     * The table-driven rules come first, followed by FN-99P and LG-99P.
     */
    val all: List<Rule> = mapped + catchAll

    /**
     * A code ending in an underscore matches as a prefix, so ROUTE_ matches
     * ROUTE_BOUNDARY_MISMATCH. An lg finding with that code is therefore reported by both LG-11
     * and LG-12.
     */
    private fun matches(code: String, codes: List<String>): Boolean =
        codes.any { c -> c == code || (c.endsWith("_") && code.startsWith(c)) }
}
