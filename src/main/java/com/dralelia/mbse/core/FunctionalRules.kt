/*
 * Defines the functional-layer checks as a list of rules, each wrapped by the private rule helper
 * into a SimpleRule with its layer, severity, statement and needed inputs. Each rule body reads a
 * ModelSet and reports findings through a RuleScope. The bodies compare the functional model with
 * the lifecycle scenarios, inspect the mission state machine through StmChecks, and read
 * requirement verification methods, run verdicts and coverage records. The !! dereferences assume
 * that the models named in each rule's needs set are loaded.
 */
package com.dralelia.mbse.core

/**
 * Rules of the functional layer.
 */
object FunctionalRules {

    private val FN = setOf(Input.FN)
    /**
     * Needs set for the rules that read both the functional and the lifecycle model.
     */
    private val FN_LC = setOf(Input.FN, Input.LC)

    /**
     * Fixes the layer to Layer.FN, so each entry in all only states its own id, severity,
     * statement, inputs and body.
     */
    private fun rule(id: String, severity: Severity, statement: String, needs: Set<Input>,
                     body: (ModelSet, RuleScope) -> Unit) =
        SimpleRule(id, Layer.FN, severity, statement, needs, body)

    val all: List<Rule> = listOf(

        rule("FN-01", Severity.ERROR,
            "Every external signal of the mission is the lifecycle signal itself", FN_LC) { m, r ->
            val lcSignals = m.lifecycle!!.signals.map { it.name }.toSet()
            // A mission signal passes if it is not EXTERNAL or if its name matches a lifecycle
            // signal. For example, with lifecycle signals {Start, Stop}, an external Stop passes,
            // but an external Abort is reported.
            for (s in m.functional!!.signals.filter { it.kind == SignalKind.EXTERNAL && it.signal !in lcSignals }) {
                r.report("signals::${s.signal}",
                    "external mission signal '${s.signal}' is not a lifecycle signal",
                    "reuse the lifecycle signal, or declare it INTERNAL")
            }
        },

        rule("FN-02", Severity.ERROR,
            "Every signal received by the SoI in a lifecycle scenario is a trigger of the mission or an accept of a function",
            FN_LC) { m, r ->
            val fn = m.functional!!
            // A signal counts as taken if it is a trigger on any mission transition or the signal
            // of an Accept in any function's actions, because either one consumes it.
            val taken = fn.mission.allTransitions().flatMap { it.on }.toSet() +
                fn.functions.flatMap { f -> f.allActions().filterIsInstance<Accept>().map { it.signal } }
            // Messages are narrowed to those addressed to the SoI and deduplicated by signal, so a
            // signal received in several scenarios is reported only once.
            for (sig in soiMessages(m.lifecycle!!)
                .filter { it.to == m.lifecycle.soi }.map { it.signal }.toSet()
                .filter { it !in taken }) {
                r.report("mission", "'$sig' reaches the system but no transition or accept takes it")
            }
        },

        rule("FN-03", Severity.ERROR,
            "Every signal sent by the SoI in a lifecycle scenario is sent by a function", FN_LC) { m, r ->
            val fn = m.functional!!
            // Only SendSelf and SendOn actions count as sending. Every other action maps to null
            // and is dropped.
            val sent = fn.functions.flatMap { f ->
                f.allActions().mapNotNull {
                    when (it) {
                        is SendSelf -> it.signal
                        is SendOn -> it.signal
                        else -> null
                    }
                }
            }.toSet()
            for (sig in soiMessages(m.lifecycle!!)
                .filter { it.from == m.lifecycle.soi }.map { it.signal }.toSet()
                .filter { it !in sent }) {
                r.report("functions", "'$sig' leaves the system in a scenario, but no function sends it")
            }
        },

        rule("FN-04", Severity.ERROR,
            "Every self-message of a lifecycle scenario is a function", FN_LC) { m, r ->
            val names = m.functional!!.functions.map { it.name }.toSet()
            // Gathers the function names of SelfAction steps across every scenario of every use
            // case and matches them by name against the declared functions.
            val selfNames = m.lifecycle!!.useCases
                .flatMap { uc -> uc.scenarios.flatMap { s -> s.steps.filterIsInstance<SelfAction>() } }
                .map { it.function }.toSet()
            for (f in selfNames.filter { it !in names }) {
                r.report("functions::$f", "self-message '$f' has no function", "function(\"$f\") { … }")
            }
        },

        rule("FN-06", Severity.ERROR,
            "No self-transition: reacting without changing mode is a do-activity reaction", FN) { m, r ->
            val fn = m.functional!!
            // Each self-transition is reported with a hint to move the reaction into the
            // do-activity of its source state.
            for (t in StmChecks.selfTransitions(fn.mission)) {
                r.report("mission::${t.from}", "self-transition on ${t.on}",
                    "reaction(on = …) in the do-activity of ${t.from}")
            }
        },

        rule("FN-07", Severity.ERROR, "No transition crosses a region", FN) { m, r ->
            val fn = m.functional!!
            for ((reg, t) in StmChecks.crossingRegions(fn.mission)) {
                // An unnamed region is reported under the location "region".
                r.report("mission::${reg.name ?: "region"}", "${t.from} → ${t.to} leaves its region")
            }
        },

        rule("FN-08", Severity.ERROR, "Every region has an initial state; no unreachable state", FN) { m, r ->
            val fn = m.functional!!
            val stm = fn.mission
            // The initial-state check and the reachability check run independently, so a single
            // machine can produce findings from both.
            for (region in StmChecks.badInitial(stm)) {
                r.report("mission::${region.name ?: "region"}", "initial '${region.initial}' is not a state of the region")
            }
            for (s in StmChecks.unreachable(stm)) {
                r.report("mission::$s", "state '$s' is unreachable")
            }
        },

        rule("FN-09", Severity.WARNING,
            "Every function is used: as a do-activity, an effect, or called by another function", FN) { m, r ->
            val fn = m.functional!!
            // A function is used if it is a do-activity, entry or exit of some state, or the
            // effect of some transition.
            val used = fn.mission.allStates().flatMap {
                listOfNotNull(it.doFn, it.entry, it.exit)
            } + fn.mission.allTransitions().mapNotNull { it.effect }
            // Call targets come from every function's actions, leaving out a function's calls to
            // itself, so a function that only calls itself is not counted as used.
            val calls = fn.functions.flatMap { f -> f.allActions().filterIsInstance<Call>().map { it.function }.filter { it != f.name } }
            val callable = used + calls
            for (f in fn.functions.filter { it.name !in callable }) {
                r.report("functions::${f.name}", "function run by no mode, effect or call")
            }
        },

        // --- Evidence ---

        rule("FN-12", Severity.ERROR,
            "Every lifecycle scenario that verifies a simulation requirement has a passing functional scenario",
            setOf(Input.LC, Input.REQ, Input.RUNS)) { m, r ->
            val sim = m.requirements!!.filter { it.verification == Method.SIMULATION }.map { it.id }.toSet()
            for (uc in m.lifecycle!!.useCases) {
                for (s in uc.scenarios.filter { it.verifies.any { it in sim } }) {
                    // A run matches a scenario by the qualified form "UseCase::title" or by the
                    // bare title. A bare title therefore matches same-titled scenarios in every
                    // use case.
                    val runs = m.runs!!.filter { it.layer == Layer.FN &&
                        (it.refines == "${uc.name}::${s.title}" || it.refines == s.title) }
                    if (runs.isEmpty()) {
                        r.report("${uc.name}::${s.title}", "no functional scenario plays it",
                            "write the .scn with refines: ${uc.name}::${s.title}")
                        // Skips the verdict check, so a scenario with no runs produces exactly one
                        // finding.
                        continue
                    }
                    // One PASS among the matching runs is enough, whatever the verdicts of the
                    // others.
                    val passing = runs.any { it.verdict == Verdict.PASS }
                    if (!passing) {
                        r.report("${uc.name}::${s.title}",
                            "its functional scenario does not pass: ${runs.joinToString { "${it.id} ${it.verdict}" }}")
                    }
                }
            }
        },

        rule("FN-13", Severity.ERROR,
            "Every state, transition and decision branch is covered by a passing scenario, or waived",
            setOf(Input.RUNS, Input.COVERAGE)) { m, r ->
            coverage(m, Layer.FN, r)
        },
    )

    /**
     * Collects the Message steps of every scenario; the callers then filter them by sender or
     * receiver against the SoI.
     */
    private fun soiMessages(lc: LifecycleModel): List<Message> =
        lc.useCases.flatMap { uc -> uc.scenarios.flatMap { s -> s.steps.filterIsInstance<Message>() } }

    /** Reports every coverage item that all passing runs of the given layer miss. */
    internal fun coverage(m: ModelSet, layer: Layer, r: RuleScope) {
        // Only runs of the given layer with a PASS verdict count. If there are none, nothing is
        // reported.
        val passing = m.runs!!.filter { it.layer == layer && it.verdict == Verdict.PASS }
        if (passing.isEmpty()) return
        // Coverage records are grouped by state machine, so each machine's gaps are computed from
        // its own records.
        for ((machine, rs) in passing.flatMap { it.coverage }.groupBy { it.stateMachine }) {
            // Missing only if no passing run covers it.
            val missing = rs.map { it.missing.toSet() }.reduce { a, b -> a intersect b }
            for (w in missing) {
                // The missing item itself is used as the report location.
                r.report(w, "never taken in the passing scenarios of $machine",
                    "write the missing scenario, remove the dead branch, or waive it with a reason")
            }
        }
    }
}
