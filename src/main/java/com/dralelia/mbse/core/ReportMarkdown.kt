/*
 * Turns a ValidationReport into one Markdown document: a heading with the verdict, a one-line
 * summary built from the counts map, then a table for each non-empty section and a bulleted list
 * for skipped rules. Sections with no data are left out entirely, headers included. Every
 * free-text cell passes through esc, so pipes and newlines in messages cannot break the table
 * layout.
 */
package com.dralelia.mbse.core

object ReportMarkdown {
    fun render(r: ValidationReport): String = buildString {
        appendLine("# Validation — ${r.verdict}")
        appendLine()
        // The scope clause appears only when scope is non-blank, and the counts are looked up by
        // the string keys "error", "warning", "waived", "skipped" and "rules".
        appendLine("Profile `${r.profile}`${if (r.scope.isNotBlank()) ", scope `${r.scope}`" else ""}. " +
            "${r.counts["error"]} error(s), ${r.counts["warning"]} warning(s), ${r.counts["waived"]} waived, " +
            "${r.counts["skipped"]} skipped, ${r.counts["rules"]} rules run.")

        // Errors are always listed before warnings, and findings with any other severity get no
        // table here.
        for (sev in listOf(Severity.ERROR, Severity.WARNING)) {
            val items = r.findings.filter { it.severity == sev }
            if (items.isEmpty()) continue
            appendLine()
            appendLine("## ${if (sev == Severity.ERROR) "Errors" else "Warnings"}")
            appendLine()
            appendLine("| Rule | Where | Finding | Hint |")
            appendLine("|---|---|---|---|")
            for (f in items) appendLine("| ${f.rule} | ${esc(f.where)} | ${esc(f.message)} | ${esc(f.hint ?: "")} |")
        }

        if (r.requirements.isNotEmpty()) {
            appendLine()
            appendLine("## Requirements")
            appendLine()
            appendLine("| Id | Status | Refined by | Satisfied by | Verified by | MOP |")
            appendLine("|---|---|---|---|---|---|")
            // Verified-by falls back to the requirement's note when no verifier is listed, and
            // each MOP renders as mop(layer)=value, for example mass(L2)=12.
            for (q in r.requirements) appendLine(
                "| ${q.id} | ${q.status.name.lowercase()} | ${esc(q.refinedBy.joinToString())} | " +
                    "${esc(q.satisfiedBy.joinToString())} | ${esc(q.verifiedBy.joinToString().ifBlank { q.note })} | " +
                    "${esc(q.mops.joinToString { "${it.mop}(${it.layer})=${it.value}" })} |"
            )
        }

        if (r.measures.isNotEmpty()) {
            appendLine()
            appendLine("## Measures")
            appendLine()
            appendLine("| MOP | Layer | Value | Target | Met | Runs | Note |")
            appendLine("|---|---|---|---|---|---|---|")
            // Met shows yes, a bold no, or an em dash when met is null.
            for (m in r.measures) appendLine(
                "| ${m.mop} | ${m.layer} | ${m.value} | ${esc(m.target)} | " +
                    "${m.met?.let { if (it) "yes" else "**no**" } ?: "—"} | ${esc(m.runs.joinToString())} | ${esc(m.note)} |"
            )
        }

        if (r.waived.isNotEmpty()) {
            appendLine()
            appendLine("## Waived")
            appendLine()
            appendLine("| Rule | Where | Because | By |")
            appendLine("|---|---|---|---|")
            for ((f, w) in r.waived) appendLine("| ${f.rule} | ${esc(f.where)} | ${esc(w.because)} | ${esc(w.by)} |")
        }

        if (r.skipped.isNotEmpty()) {
            appendLine()
            appendLine("## Skipped")
            appendLine()
            // groupBy keeps reasons in first-seen order, so each reason gets one bullet listing
            // its rule names.
            r.skipped.groupBy { it.reason }.forEach { (reason, rules) ->
                appendLine("- $reason: ${rules.joinToString { it.rule }}")
            }
        }
    }

    // Keeps cell text inside a single Markdown table cell.
    private fun esc(s: String) = s.replace("|", "\\|").replace("\n", " ")
}
