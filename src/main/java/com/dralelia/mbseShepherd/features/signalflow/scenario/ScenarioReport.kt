/*
 * Turns a ScenarioRun into a readable French report, once as HTML styled with ScenarioTheme
 * colours and once as markdown. Both html() and markdown() walk the run in the same order: a
 * header line, the objective, the phase table, then details, then state coverage per system. The
 * statesOf function given at construction returns every state of a system path, and coverage
 * compares that list with the states the run visited. Small private helpers build the header,
 * section titles, badges and markers, and in html() run text goes through esc before insertion.
 * Nothing is stored between calls, so either method can be called repeatedly as the run
 * progresses.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Renders a run as a lisible compte rendu: the goal, the phases, the stable checks, the
 * failures (with what was observed) and the state coverage. Two outputs from the one
 * source: an HTML document and markdown.
 */
class ScenarioReport(private val run: ScenarioRun, private val statesOf: (String) -> List<String>) {

    /**
     * Read once from the run so both renderers share the same scenario definition.
     */
    private val definition: ScenarioDefinition = run.definition

    fun html(): String {
        val fg = ScenarioTheme.hex(ScenarioTheme.foreground)
        val muted = ScenarioTheme.hex(ScenarioTheme.muted)
        val card = ScenarioTheme.hex(ScenarioTheme.card)
        // Table header rows use the accent colour tinted by 0.10.
        val head = ScenarioTheme.hex(ScenarioTheme.tint(ScenarioTheme.accent, 0.10))
        val sb = StringBuilder()
        sb.append("<html><body style='background-color:$card; color:$fg; margin:10px 14px'>")
        sb.append("<table width='100%' cellpadding='0' cellspacing='0'><tr><td>")
        sb.append("<font size='+1'><b>Compte rendu</b></font><br><font color='$muted'>${esc(header())}</font>")
        sb.append("</td><td align='right' valign='top'>${badge(run.status)}</td></tr></table>")

        // The goal the scenario sets out to verify.
        section(sb, "Objectif")
        // ifBlank also catches a whitespace-only objective, so the title is shown instead.
        sb.append("<p>${esc(definition.objective.ifBlank { definition.title })}</p>")
        // The run message appears only when non-null, bold in the fail colour.
        run.message?.let { sb.append("<p><font color='${ScenarioTheme.hex(ScenarioTheme.fail)}'><b>${esc(it)}</b></font></p>") }

        // The major steps: one row per phase with its steps and verdict.
        section(sb, "Grandes étapes")
        sb.append("<table width='100%' cellpadding='5' cellspacing='0'>")
        sb.append("<tr bgcolor='$head'><td><b>#</b></td><td><b>Phase</b></td><td><b>Ce qui doit se passer</b></td>")
        sb.append("<td align='center'><b>Étapes</b></td><td align='center'><b>Verdict</b></td></tr>")
        run.phases.forEachIndexed { i, p ->
            sb.append("<tr><td valign='top'>${i + 1}</td>")
            sb.append("<td valign='top'><b>${esc(ScenarioTheme.name(p))}</b></td>")
            sb.append("<td valign='top'><font color='$muted'>${esc(p.definition.goal)}</font></td>")
            // Passed over total steps of the phase, e.g. 2 of 3 passing shows "2/3".
            sb.append("<td align='center' valign='top'>${p.stepsPassed}/${p.steps.size}</td>")
            sb.append("<td align='center' valign='top'>${dot(p.status)}</td></tr>")
        }
        sb.append("</table>")

        // The verifications, independent of the order.
        val stable = run.phases.flatMap { p -> p.reached.map { p.definition.name to it } } +
            run.never.map { "tout le scénario" to it }
        // Each check is paired with its scope: the phase name for reached checks, "tout le
        // scénario" for run-wide never checks. With no such checks the whole section is left out.
        if (stable.isNotEmpty()) {
            section(sb, "Contrôles indépendants de l'ordre")
            sb.append("<table cellpadding='3' cellspacing='0'>")
            for ((scope, c) in stable) {
                // Only NEVER reads as a prohibition; every other kind is phrased as a state
                // reached.
                val verb = if (c.kind == CheckKind.NEVER) "n'entre jamais dans" else "atteint"
                sb.append("<tr><td>${dot(c.ok)}</td><td>${esc(definition.label(c.path))} $verb " +
                    "<b>${esc(c.state)}</b> <font color='$muted'>(${esc(scope)})</font></td></tr>")
            }
            sb.append("</table>")
        }

        // What failed, with what was observed instead.
        val failed = run.steps.filter { it.status == RunStatus.FAIL }
        // The count appears in the title only when at least one step failed.
        section(sb, if (failed.isEmpty()) "Écarts" else "Écarts (${failed.size})")
        if (failed.isEmpty()) {
            // With no failure, run.status.done tells a clean finished run apart from one not yet
            // played.
            sb.append("<p><font color='$muted'>${if (run.status.done) "Aucun : chaque étape a atteint les états attendus." else "Scénario pas encore joué."}</font></p>")
        } else {
            for (s in failed) {
                sb.append("<p><b>Étape ${s.index} · ${esc(s.definition.signal)}</b>")
                s.error?.let { sb.append("<br><font color='${ScenarioTheme.hex(ScenarioTheme.fail)}'>${esc(it)}</font>") }
                // Only checks with ok == false are listed; pending checks (null) are skipped,
                // while violations are always included.
                for (c in s.checks.filter { it.ok == false } + s.violations) {
                    val what = when (c.kind) {
                        CheckKind.ABSENT -> "est encore dans"
                        CheckKind.NEVER -> "est entré dans l'état interdit"
                        else -> "n'a pas atteint"
                    }
                    // Shows what the path held at that step; a missing or empty snapshot entry
                    // becomes "rien".
                    val seen = s.snapshot[c.path].orEmpty().joinToString(", ").ifEmpty { "rien" }
                    sb.append("<br>&nbsp;&nbsp;${esc(definition.label(c.path))} $what <b>${esc(c.state)}</b> " +
                        "<font color='$muted'>· observé : ${esc(seen)}</font>")
                }
                sb.append("</p>")
            }
        }

        section(sb, "Couverture des états")
        sb.append("<table width='100%' cellpadding='4' cellspacing='0'>")
        for (s in definition.systems) {
            val states = statesOf(s.path)
            val visited = run.visitedStates(s.path)
            // States of the system's state machine that the run never entered.
            val missing = states.filterNot { it in visited }
            // With 5 states and 2 missing the rate is "3/5"; an empty state list gives "-" instead
            // of "0/0".
            val rate = if (states.isEmpty()) "-" else "${states.size - missing.size}/${states.size}"
            sb.append("<tr><td valign='top' width='34%'><b>${esc(s.label)}</b><br><font color='$muted'>${esc(s.path)}</font></td>")
            sb.append("<td valign='top' width='12%' align='center'>$rate</td>")
            sb.append("<td valign='top'><font color='$muted'>${when {
                states.isEmpty() -> "pas de STM trouvée"
                missing.isEmpty() -> "tous les états atteints"
                else -> "jamais atteints : ${esc(missing.joinToString(", "))}"
            }}</font></td></tr>")
        }
        sb.append("</table></body></html>")
        return sb.toString()
    }

    /**
     * Same source as html() but without escaping, and with a full walkthrough of every step and
     * check instead of the failures and order-independent sections; run-wide never checks are not
     * listed on their own.
     */
    fun markdown(): String {
        val sb = StringBuilder()
        sb.append("# ${definition.title}\n\n")
        sb.append("**${ScenarioTheme.label(run.status)}** · ${header()}\n\n")
        sb.append("## Objectif\n\n${definition.objective.ifBlank { definition.title }}\n\n")
        run.message?.let { sb.append("> $it\n\n") }

        sb.append("## Grandes étapes\n\n")
        sb.append("| # | Phase | Ce qui doit se passer | Étapes | Verdict |\n|---|---|---|---|---|\n")
        run.phases.forEachIndexed { i, p ->
            sb.append("| ${i + 1} | ${ScenarioTheme.name(p)} | ${p.definition.goal} | ${p.stepsPassed}/${p.steps.size} | ${mark(p.status)} |\n")
        }

        sb.append("\n## Déroulé\n\n")
        for (phase in run.phases) {
            sb.append("### ${ScenarioTheme.name(phase)}\n\n")
            // Setup phases are flagged as played only to bring the system into place, not
            // measured.
            if (phase.definition.setup) sb.append("_Préalable : joué pour amener le système dans l'état voulu, non mesuré._\n\n")
            for (step in phase.steps) {
                // A step without a target is shown as going to "système".
                val into = step.definition.into?.let { definition.label(it) } ?: "système"
                sb.append("${step.index}. ${mark(step.status)} **${step.definition.signal}** → $into")
                if (step.definition.note.isNotBlank()) sb.append(" — ${step.definition.note}")
                sb.append("\n")
                // Checks and violations share one list; the prefix tells ABSENT and NEVER apart
                // from ordinary reached states.
                for (c in step.checks + step.violations) {
                    val prefix = when (c.kind) {
                        CheckKind.ABSENT -> "plus dans "
                        CheckKind.NEVER -> "interdit : "
                        else -> ""
                    }
                    sb.append("   - ${mark(c.ok)} ${definition.label(c.path)} : $prefix${c.state}\n")
                }
            }
            // Phase-level reached checks come after the phase's steps, as plain bullets.
            for (c in phase.reached) {
                sb.append("- ${mark(c.ok)} atteint pendant la phase : ${definition.label(c.path)} · ${c.state}\n")
            }
            sb.append("\n")
        }

        sb.append("## Couverture des états\n\n")
        for (s in definition.systems) {
            val states = statesOf(s.path)
            val missing = states.filterNot { it in run.visitedStates(s.path) }
            // When statesOf finds nothing this reads "0/0" with no missing list.
            sb.append("- **${s.label}** (`${s.path}`) : ${states.size - missing.size}/${states.size}")
            if (missing.isNotEmpty()) sb.append(" — jamais atteints : ${missing.joinToString(", ")}")
            sb.append("\n")
        }
        return sb.toString()
    }

    /** The run's map as indented JSON, as the JSON export writes it. */
    fun json(): String = JSONObject(run.toMap()).toString(2)

    /**
     * Builds only the parts that have data and joins them with " · ".
     */
    private fun header(): String {
        val parts = ArrayList<String>()
        definition.context?.let { parts.add("bloc simulé : $it") }
        // startedAt is used as epoch milliseconds and skipped when zero or negative.
        if (run.startedAt > 0) parts.add("joué le ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(run.startedAt))}")
        // Whole seconds rounded by %.0f: 12400 ms gives "12 s".
        if (run.durationMs > 0) parts.add(String.format(Locale.FRANCE, "%.0f s", run.durationMs / 1000.0))
        val measured = run.measuredSteps
        // Counts only measured steps, e.g. 7 passed of 8 measured gives "7/8 étapes réussies".
        parts.add("${measured.count { it.status == RunStatus.PASS }}/${measured.size} étapes réussies")
        // Steps outside measuredSteps count as setup; 10 steps with 8 measured add "2 étapes
        // préalables".
        val setup = run.steps.size - measured.size
        if (setup > 0) parts.add("$setup étapes préalables")
        return parts.joinToString(" · ")
    }

    private fun section(sb: StringBuilder, title: String) {
        val accent = ScenarioTheme.hex(ScenarioTheme.accent)
        // Section titles are uppercased with the French locale and drawn in the accent colour.
        sb.append("<p style='margin-top:14px'><font color='$accent'><b>${esc(title.uppercase(Locale.FRANCE))}</b></font></p>")
    }

    private fun badge(status: RunStatus): String {
        val bg = ScenarioTheme.hex(ScenarioTheme.color(status))
        // A one-cell table carries the status label in bold white on the status colour, placed at
        // the top right of the report.
        return "<table cellpadding='5' cellspacing='0'><tr><td bgcolor='$bg'><font color='#ffffff'><b>&nbsp;${ScenarioTheme.label(status)}&nbsp;</b></font></td></tr></table>"
    }

    private fun dot(status: RunStatus): String {
        val c = ScenarioTheme.hex(ScenarioTheme.color(status))
        // The status label is lowercased so the dot reads like inline text.
        val word = ScenarioTheme.label(status).lowercase(Locale.FRANCE)
        return "<font color='$c'>&#9679; $word</font>"
    }

    /**
     * null means the check has not been evaluated yet, drawn as a hollow circle in the pending
     * colour.
     */
    private fun dot(ok: Boolean?): String = when (ok) {
        true -> "<font color='${ScenarioTheme.hex(ScenarioTheme.pass)}'>&#9679; OK</font>"
        false -> "<font color='${ScenarioTheme.hex(ScenarioTheme.fail)}'>&#9679; KO</font>"
        null -> "<font color='${ScenarioTheme.hex(ScenarioTheme.pending)}'>&#9675; -</font>"
    }

    private fun mark(status: RunStatus): String = when (status) {
        // Any status other than PASS, FAIL or RUNNING shows an empty square.
        RunStatus.PASS -> "✅"; RunStatus.FAIL -> "❌"; RunStatus.RUNNING -> "⏳"; else -> "⬜"
    }

    private fun mark(ok: Boolean?): String = when (ok) {
        true -> "✅"; false -> "❌"; null -> "⬜"
    }

    // HTML escaping shared with ScenarioSystemsView.
    private fun esc(s: String): String = ScenarioSystemsView.esc(s)
}
