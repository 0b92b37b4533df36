/*
 * Defines the checks of the logical layer as a fixed list of rules, each with an id, a severity, a
 * statement, the model inputs it needs and a body. A body receives the ModelSet and a RuleScope,
 * walks the logical components, contexts, signal table or scenario runs, and calls report with a
 * location such as component::state, a message and sometimes a hint or a stronger severity.
 * Several rules cross-check the logical model against the functional mission or the lifecycle
 * exchanges, and LG-25 delegates state-machine coverage to FunctionalRules.coverage for the LG
 * layer. The rules share no mutable state and only read the model.
 */
package com.dralelia.mbse.core

/**
 * Logical layer rules.
 */
object LogicalRules {

    /**
     * Builds every rule of this object with the layer fixed to LG; needs lists the model inputs
     * the body reads, and the bodies dereference those parts of the ModelSet with !!, so a body
     * throws if run while one of them is null.
     */
    private fun rule(
        id: String,
        severity: Severity,
        statement: String,
        needs: Set<Input>,
        body: (ModelSet, RuleScope) -> Unit
    ): Rule = SimpleRule(id, Layer.LG, severity, statement, needs, body)

    /**
     * Shared needs set for the rules that read only the logical model.
     */
    private val LG = setOf(Input.LG)
    /**
     * Name given to a state or transition target that still has to be resolved; LG-23 reports it
     * and LG-14 skips it.
     */
    private const val PLACEHOLDER = "off-TO RENAME"

    /**
     * The list keeps declaration order, so LG-26 comes before LG-25 rather than following the ids.
     */
    val all: List<Rule> = listOf(

        // --------------------------------------------------------------
        // LG-02 (E), LG-04 (E). Checks internal to a block.
        // --------------------------------------------------------------
        rule("LG-02", Severity.ERROR, "No self-transition in a component", LG) { m, r ->
            for (c in m.logical!!.components) for (t in StmChecks.selfTransitions(c.stm))
                // One report per self-transition found by StmChecks, located at the source state
                // and naming its trigger.
                r.report("${c.name}::${t.from}", "self-transition on ${t.on}")
        },

        rule(
            "LG-04", Severity.ERROR, "One direction per signal and per port", LG,
        ) { m, r ->
            for (c in m.logical!!.components) for (p in c.ports) {
                // intersect yields a set, so a signal listed twice on the same side is still
                // reported once per port; inputs [go, stop] with outputs [go] give a single report
                // for go.
                val both = p.inputs intersect p.outputs.toSet()
                for (s in both) r.report("${c.name}::${p.name}", "'$s' is both in and out on ${p.name}")
            }
        },

        // --------------------------------------------------------------
        // LG-13 (E). A state name is used once within a component.
        // --------------------------------------------------------------
        rule("LG-13", Severity.ERROR, "Unique state names within a block", LG) { m, r ->
            for (c in m.logical!!.components) {
                // Keeps only the names shared by two or more states anywhere in the machine,
                // nested ones included; states A, B, A leave one entry, A.
                val seen = c.stm.allStates().groupBy { it.name }.filter { it.value.size > 1 }
                // The count is taken again over all states, so the A, B, A example reports used 2
                // times.
                for (name in seen.keys) r.report(
                    "${c.name}::$name", "state name used ${c.stm.allStates().count { it.name == name }} times"
                )
            }
        },

        // --------------------------------------------------------------
        // LG-14 (W). Every logical state of a component without its own
        // logic refines a mission state.
        // --------------------------------------------------------------
        rule(
            "LG-14", Severity.WARNING,
            "Every logical state refines a functional state; every mission activity is allocated",
            setOf(Input.LG, Input.FN)
        ) { m, r ->
            val fnStates = m.functional!!.mission.allStates().map { it.name }.toSet()
            // Components with their own logic are exempt from the refinement check.
            for (c in m.logical!!.components.filter { !it.ownLogic }) {
                for (s in c.stm.allStates()) {
                    // The placeholder state is left to LG-23.
                    if (s.name == PLACEHOLDER) continue
                    // A missing refines stays a warning, while a refines naming no mission state
                    // is raised to an error through the severity argument.
                    if (s.refines == null) r.report(
                        "${c.name}::${s.name}", "refines no functional state"
                    ) else if (s.refines !in fnStates) r.report(
                        "${c.name}::${s.name}", "refines '${s.refines}', which is not a mission state",
                        severity = Severity.ERROR
                    )
                }
            }
        },

        // A mission mode is held when a component state refines it or it is
        // allocated, whatever the depth of the state machine that holds it.
        rule("LG-15", Severity.ERROR, "Every mission mode is held by a component", setOf(Input.LG, Input.FN)) { m, r ->
            val held = m.logical!!.components.flatMap { c -> c.stm.allStates().mapNotNull { it.refines } }.toSet() +
                m.logical!!.allocations.map { it.source }

            // A composite mode is held when every mode of its regions is held.
            fun isHeld(s: StateSpec): Boolean =
                s.name in held || (s.regions.isNotEmpty() && s.regions.all { rg -> rg.states.all { isHeld(it) } })

            // Every mission state, nested ones included, is tested against held, which gathers
            // both the refines of all component states and the allocation sources; a composite Run
            // whose region states Fast and Slow are both refined counts as held even though
            // nothing refines Run, while a state with no regions is held only by name.
            for (s in m.functional!!.mission.allStates().filterNot(::isHeld))
                r.report("mission::${s.name}", "no component holds mode '${s.name}'",
                    hint = "allocate(\"${s.name}\", to = …)")
        },

        // --------------------------------------------------------------
        // LG-16 (E). A decision has a single decider.
        // --------------------------------------------------------------
        rule("LG-16", Severity.ERROR, "A decision has a single decider", LG) { m, r ->
            val table = m.logical!!.signalTable
            // Only rows where the component decides the signal itself count; they are then grouped
            // per signal.
            val decisions = table.filter { it.result == SignalResult.SELF }.groupBy { it.signal }
            for ((signal, rows) in decisions) {
                // A set of components, so one component on several rows counts once; rows for
                // abort from A and from B give deciders {A, B} and a report.
                val deciders = rows.map { it.component }.toSet()
                if (deciders.size > 1) r.report(
                    "decision::$signal", "decided by $deciders",
                    "keep one decider; the others receive the signal on a port"
                )
            }
        },

        // --------------------------------------------------------------
        // LG-17 (E). The signals crossing the SoI boundary are the lifecycle
        // exchanges.
        // --------------------------------------------------------------
        rule(
            "LG-17", Severity.ERROR,
            "The signals crossing the SoI boundary are exactly the lifecycle exchanges",
            setOf(Input.LG, Input.LC)
        ) { m, r ->
            // The exchanges sent or received by the SoI.
            val lc = m.lifecycle!!
            // An exchange counts whether the SoI is its sender or its receiver; repeated signals
            // collapse into one.
            val expected = lc.exchanges.filter { it.from == lc.soi || it.to == lc.soi }
                .map { it.signal }.toSet()
            // Exchanges are expected but no context has a boundary to carry them.
            if (expected.isNotEmpty() && m.logical!!.contexts.none { it.boundary.isNotEmpty() })
                // Reported once for all contexts, and only when some exchange is expected; the
                // loop below then has no context to compare.
                r.report(
                    "contexts", "no context of the logical layer has a boundary: the lifecycle exchanges cross nothing",
                    hint = "generate the boundary ports of the SoI context"
                )
            // Each context with a boundary is compared on its own against the whole expected set.
            for (ctx in m.logical!!.contexts.filter { it.boundary.isNotEmpty() }) {
                // A boundary port may carry the signal with an "_ext" suffix;
                // it is stripped when the stripped name is an exchange.
                val found = ctx.boundary.map { b ->
                    if (b.endsWith("_ext") && b.removeSuffix("_ext") in expected) b.removeSuffix("_ext") else b
                }.toSet()
                // Differences are taken in both directions: with boundary {cmd_ext, tm} and
                // expected {cmd, hk}, found is {cmd, tm}, so hk is reported missing here and tm as
                // extra below.
                for (s in expected - found) r.report(ctx.name + "::boundary", "lifecycle exchange '$s' does not cross the boundary")
                // A name ending in _ext whose stripped form is no exchange keeps its suffix and is
                // reported here.
                for (s in found - expected) r.report(ctx.name + "::boundary", "'$s' crosses the boundary but is no lifecycle exchange")
            }
        },

        // --------------------------------------------------------------
        // LG-22 (E). Every functional scenario is replayed on the logical
        // architecture and passes there.
        // --------------------------------------------------------------
        rule(
            "LG-22", Severity.ERROR, "The functional scenarios pass on the logical architecture",
            setOf(Input.RUNS)
        ) { m, r ->
            val fnRuns = m.runs!!.filter { it.layer == Layer.FN }
            // This rule needs only the runs, so the logical model may be null here and is only
            // compared to null, never dereferenced.
            val lgRuns = m.runs!!.filter { it.layer == Layer.LG }
            // With no logical replay at all, one summary report replaces a report per functional
            // scenario, and nothing is reported if either the logical model or the functional runs
            // are missing.
            if (lgRuns.isEmpty()) {
                // The architecture is described but no scenario was replayed on it.
                if (m.logical != null && fnRuns.isNotEmpty())
                    r.report("runs", "the logical architecture exists but no scenario was replayed on it")
            } else for (f in fnRuns) {
                // A logical run replays a functional one when its refines holds that run's id.
                val replays = lgRuns.filter { it.refines == f.id }
                if (replays.isEmpty()) r.report(f.id, "functional scenario not replayed on the logical architecture")
                else if (replays.none { it.verdict == Verdict.PASS })
                    // One passing replay is enough; otherwise every replay is listed with its id
                    // and verdict.
                    r.report(f.id, "its logical replay does not pass: " + replays.joinToString { "${it.id} ${it.verdict}" })
            }
        },

        // --------------------------------------------------------------
        // LG-23 (E). No placeholder state or transition target is left.
        // --------------------------------------------------------------
        rule("LG-23", Severity.ERROR, "No $PLACEHOLDER placeholder is left", LG) { m, r ->
            for (c in m.logical!!.components) {
                // Both the states and the transition targets of the whole machine are searched.
                val states = c.stm.allStates().any { it.name == PLACEHOLDER }
                if (!states && !c.stm.allTransitions().any { it.to == PLACEHOLDER }) continue
                // At most one report per component, however many placeholders it holds.
                r.report("${c.name}::$PLACEHOLDER", "a cut is not resolved",
                    "retarget, turn it into an exchange, or remove it")
            }
        },

        // --------------------------------------------------------------
        // LG-24 (E). Every logical function refines a functional function,
        // unless it is coordination logic.
        // --------------------------------------------------------------
        rule(
            "LG-24", Severity.ERROR,
            "A logical function refines its functional source, unless it is coordination logic",
            setOf(Input.LG, Input.FN)
        ) { m, r ->
            val functionNames = m.functional!!.functions.map { it.name }.toSet()
            for (c in m.logical!!.components) {
                // Coordination functions are skipped, so they may refine nothing.
                for (f in c.functions.filter { it.kind != FunctionKind.COORDINATION }) {
                    // A null refines and an unknown refines are both errors, but only the null
                    // case carries the hint.
                    if (f.refines == null) r.report(
                        "${c.name}::${f.name}", "refines no functional function",
                        "refines = \"…\", or kind = COORDINATION"
                    ) else if (f.refines !in functionNames) r.report(
                        "${c.name}::${f.name}", "refines '${f.refines}', which is not a functional function"
                    )
                }
            }
        },

        // --------------------------------------------------------------
        // LG-26 (E): every region of a component state machine has an
        // initial state; reachability is checked only once it has.
        // --------------------------------------------------------------
        rule(
            "LG-26", Severity.ERROR,
            "Every component state machine starts: each region has an initial state, every state is reachable",
            LG
        ) { m, r ->
            for (c in m.logical!!.components.filter { it.stm.regions.isNotEmpty() }) {
                // Runs only for components whose machine has at least one region; each location
                // without an initial state gives one report.
                for (loc in StmChecks.badInitial(c.stm))
                    // A location without a name is shown as region.
                    r.report("${c.name}::${loc.name ?: "region"}",
                        "no initial state: the machine does not start in simulation",
                        "the transition must set the initial of the component (engine) or the generator must declare it")
                // badInitial is evaluated again here rather than reused from the loop above.
                if (StmChecks.badInitial(c.stm).isEmpty())
                    for (loc in StmChecks.unreachable(c.stm))
                        // Each unreachable state is reported by name under its component.
                        r.report("${c.name}::$loc", "state '$loc' is unreachable")
            }
        },

        // --------------------------------------------------------------
        // LG-25 (E): coverage of the state machines by the passing scenarios,
        // on the logical architecture.
        // --------------------------------------------------------------
        rule(
            "LG-25", Severity.ERROR,
            "Every component state machine is covered by the passing scenarios, or waived",
            setOf(Input.RUNS, Input.COVERAGE)
        ) { m, r -> FunctionalRules.coverage(m, Layer.LG, r) },
    )
}
