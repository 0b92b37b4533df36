/*
 * Builds a validation report for a ModelSet from a profile string. rulesFor turns the profile into
 * a list of rules, wrapping trace ids from traceAliases around the catalogue rule they share.
 * validate runs each rule whose inputs the model has and skips the others. It hides findings that
 * a justified waiver matches, then audits every waiver. It adds requirement status and mission
 * measures and picks a verdict. The lazy catalogue and traceAliases are the only shared state, and
 * both are read-only.
 */
package com.dralelia.mbse.core

// The Validator holds no rule logic of its own: every finding comes from checking a
// Rule. What the Validator owns is the orchestration around them: selecting the
// rules in scope, withholding the ones the model cannot support, applying waivers,
// checking that those waivers are themselves justified, and reducing everything to
// a verdict.
object Validator {

    // Trace rule ids that are answered by the catalogue rule settling the same
    // question.
    private val traceAliases = mapOf(
        "TR-01" to "LC-06",
        "TR-02" to "FN-04",
        "TR-03" to "FN-12",
        "TR-04" to "LG-15",
        "TR-05" to "LG-14",
        "TR-06" to "LG-22",
        "TR-07" to "LG-17",
        "TR-08" to "LC-07",
        "TR-10" to "LG-14",
        "TR-12" to "REQ-05",
    )

    // The whole rule catalogue is available to every model: a rule whose declared
    // inputs are absent is reported as skipped, never guessed at.
    val catalogue: List<Rule> by lazy {
        // The catalogue is built once, on first access, and its concatenation order is the order
        // every profile lists and runs rules in.
        Trace.requirementRules + LifecycleRules.all + FunctionalRules.all +
            LogicalRules.all + PluginRules.all + Trace.rules
    }

    // Named profiles. "layer:fn" runs the FN layer's own rules; "gate:fn" adds the
    // REQ and LC layers and the trace rules up to FN; "delivery" is the whole
    // catalogue.
    fun rulesFor(profile: String): List<Rule> {
        // Only the trimmed copy is matched, so " gate:fn " selects the fn gate, while validate
        // still records the untrimmed string in the report.
        val p = profile.trim()
        // The take keeps the layers up to and including the given one. With last = FN, within is
        // [LC, FN], so trace rules that need LG inputs drop out and those needing FN stay.
        fun traceUpTo(last: Layer): List<Rule> {
            val order = listOf(Layer.LC, Layer.FN, Layer.LG)
            val within = order.take(order.indexOf(last) + 1)
            return Trace.rules.filter { r ->
                r.needs.none {
                    (it == Input.FN && Layer.FN !in within) ||
                        (it == Input.LG && Layer.LG !in within)
                }
            }.filter { it.id != "TR-14" }   // TR-14 is not part of any gate
        }
        return when {
            p == "delivery" -> catalogue
            // Each alias becomes a wrapped copy of its target. An alias whose target id is not in
            // the catalogue is dropped without error. TR-05 and TR-10 both wrap LG-14, so that
            // rule is checked twice under two ids.
            p == "trace" -> Trace.rules + traceAliases.mapNotNull { (alias, target) ->
                catalogue.firstOrNull { it.id == target }?.let { alias(alias, it) }
            }
            // Layer profiles take catalogue rules of one layer only and add no trace rules.
            p.startsWith("layer:") -> when (p.removePrefix("layer:")) {
                "lc" -> rulesForLayers(Layer.LC)
                "fn" -> rulesForLayers(Layer.FN)
                "lg" -> rulesForLayers(Layer.LG)
                "req" -> rulesForLayers(Layer.REQ)
                else -> throw IllegalArgumentException(
                    "unknown layer in profile '$p'"
                )
            }
            // Each gate adds every lower layer plus the trace rules reachable up to that layer.
            // Only the lc gate then drops rules that need runs, including trace rules.
            p.startsWith("gate:") -> when (p.removePrefix("gate:")) {
                "lc" -> (rulesForLayers(Layer.REQ, Layer.LC) + traceUpTo(Layer.LC))
                    // rules that need runs are left out of the LC gate
                    .filter { Input.RUNS !in it.needs }
                "fn" -> rulesForLayers(Layer.REQ, Layer.LC, Layer.FN) + traceUpTo(Layer.FN)
                "lg" -> rulesForLayers(Layer.REQ, Layer.LC, Layer.FN, Layer.LG) +
                    traceUpTo(Layer.LG)
                else -> throw IllegalArgumentException("unknown layer in profile '$p'")
            }
            // Ids are split on commas with blanks ignored, and duplicates are not removed.
            // "rules:FN-04,FN-04" runs FN-04 twice and counts two rules.
            p.startsWith("rules:") ->
                p.removePrefix("rules:").split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    .flatMap { id ->
                        catalogue.filter { it.id == id }.ifEmpty {
                            // The alias table is consulted only when no catalogue rule carries the
                            // id itself.
                            val t = traceAliases[id]
                                ?: throw IllegalArgumentException("unknown rule '$id'")
                            catalogue.filter { it.id == t }.map { alias(id, it) }
                        }
                    }
            else -> throw IllegalArgumentException(
                "unknown profile '$p': layer:<lc|fn|lg|req>, " +
                    "gate:<lc|fn|lg>, delivery, trace, rules:<ids>"
            )
        }
    }

    // An aliased trace rule is answered by checking the rule that settles it and
    // reporting under the alias id.
    private fun alias(id: String, of: Rule): Rule = SimpleRule(
        id = id, layer = Layer.TRACE, severity = of.severity,
        statement = "${of.statement} (same as ${of.id})",
        needs = of.needs,
    ) { m, r -> of.check(m).forEach { r.report(it.where, it.message, it.hint, it.severity) } }

    /**
     * rulesFor runs first, so a bad profile throws before any rule is checked.
     */
    fun validate(m: ModelSet, profile: String, scope: String = ""): ValidationReport {
        val rules = rulesFor(profile)
        val skipped = mutableListOf<Skipped>()
        val findings = mutableListOf<Violation>()
        for (rule in rules) {
            // A rule runs only if the model has all of its declared inputs. Two missing inputs
            // give the reason "needs fn, lg".
            val missing = rule.needs.filterNot { m.has(it) }
            if (missing.isNotEmpty()) {
                skipped += Skipped(
                    rule.id, "needs " + missing.joinToString { it.name.lowercase() }
                )
                // A skipped rule contributes no findings and is excluded from the ran set used by
                // the waiver audit.
                continue
            }
            // A rule that cannot run is not allowed to take the run down with it.
            findings += try {
                // Only Exception subclasses become a synthetic ERROR finding under the rule's id,
                // so one failing rule still lets the rest run.
                rule.check(m)
            } catch (e: Exception) {
                listOf(
                    Violation(
                        rule.id, Severity.ERROR, "rule",
                        "the rule crashed: ${e.javaClass.simpleName}: ${e.message}"
                    )
                )
            }
        }

        // Waivers: they hide a finding yet leave a trail; and a waiver with a typo is
        // not a waiver, it is a second broken thing.
        val names = m.names()
        // The ran set is the selected ids minus the skipped ones.
        val ran = rules.map { it.id }.toSet() - skipped.map { it.rule }.toSet()
        val waived = mutableListOf<Pair<Violation, Waiver>>()
        val used = mutableSetOf<Waiver>()
        val kept = mutableListOf<Violation>()
        for (f in findings) {
            // A finding under an alias id is matched by a waiver on either that id or its target.
            // A TR-02 finding at "sys::pump" is hidden by a waiver with rule FN-04 and element
            // "pump".
            val alias = traceAliases[f.rule]
            // The first matching waiver in model order takes the finding, so only it counts as
            // used.
            val w = m.waivers.firstOrNull {
                (it.rule == f.rule || it.rule == alias) &&
                    (f.where == it.element || f.where.endsWith("::" + it.element))
            }
            // Only a non-blank reason lets a matching waiver hide the finding. The by field is not
            // checked here, so such a waiver hides findings yet is also reported as W-01 below.
            if (w != null && w.because.isNotBlank()) {
                waived += f to w
                used += w
            } else kept += f
        }

        // Every waiver is audited, whether or not it matched anything.
        for (w in m.waivers) {
            if (w.because.isBlank() || w.`by`.isBlank()) {
                kept += Violation(
                    "W-01", Severity.ERROR, "waiver ${w.rule} on ${w.element}",
                    "a waiver needs a reason and who accepted it"
                ); continue
            }
            // The waived element may be named by its full path or by a `::` suffix of it.
            val exists = names.any {
                // Matching runs both ways. A waiver on "pump" matches the name "sys::pump", and a
                // waiver on "sys::pump" matches the name "pump".
                it == w.element || it.endsWith("::" + w.element) || w.element.endsWith("::" + it)
            }
            // W-03 is raised only when the waived rule actually ran, directly or through an alias
            // whose target it names. A waiver for a skipped rule is not flagged as idle.
            if (!exists) kept += Violation(
                "W-02", Severity.ERROR, "waiver ${w.rule} on ${w.element}",
                "the waived element does not exist in the model"
            )
            else if (w !in used && (w.rule in ran ||
                    traceAliases.any { (alias, target) -> alias in ran && target == w.rule })
            ) kept += Violation(
                "W-03", Severity.WARNING, "waiver ${w.rule} on ${w.element}",
                "the waiver waives nothing: remove it or point it at the real finding"
            )
        }

        // Requirement status is computed only when the model has requirements.
        val requirements = if (m.requirements != null) Trace.status(m) else emptyList()
        // Measures need both a mission and at least one run; otherwise they are an empty list.
        val measures = m.lifecycle?.mission?.let { mis ->
            if (m.runs.isNullOrEmpty()) emptyList() else Evaluator.evaluate(mis, m.runs)
        } ?: emptyList()

        // Errors are counted after waivers, so a waived error cannot fail the run, while W-01 and
        // W-02 can.
        val errors = kept.count { it.severity == Severity.ERROR }
        // FAIL outranks INCOMPLETE, and warnings alone never change the verdict.
        val verdict = when {
            errors > 0 -> ValidationVerdict.FAIL
            // Some rules could not run: a green verdict here would be a promise the
            // Validator cannot keep.
            skipped.isNotEmpty() -> ValidationVerdict.INCOMPLETE
            else -> ValidationVerdict.PASS
        }
        // Kept findings are sorted by severity in its enum order, then by rule id, then by
        // location.
        return ValidationReport(
            verdict, profile, scope,
            mapOf(
                "error" to errors,
                "warning" to kept.count { it.severity == Severity.WARNING },
                "waived" to waived.size, "skipped" to skipped.size, "rules" to rules.size
            ),
            kept.sortedWith(compareBy({ it.severity }, { it.rule }, { it.where })),
            waived, skipped, requirements, measures, rules.map { it.id },
        )
    }

    /**
     * The filter keeps catalogue order, whatever order the layers are passed in.
     */
    private fun rulesForLayers(vararg l: Layer): List<Rule> =
        catalogue.filter { it.layer in l }

    // Rule metadata as table rows: id, layer, severity, statement, needs and what
    // implements the rule.
    fun catalogueTable(layer: Layer? = null): List<Map<String, String>> =
        catalogue.asSequence()
            .filter { layer == null || it.layer == layer }
            .map { r ->
                linkedMapOf(
                    "id" to r.id, "layer" to r.layer.code,
                    "severity" to r.severity.name.lowercase(),
                    "statement" to r.statement,
                    "needs" to r.needs.joinToString { it.name.lowercase() },
                    "implementedBy" to
                        if (Input.PLUGIN in r.needs) "plugin" else "omf-mbse-core",
                )
            }.toList()
}
