/*
 * Computes the requirements traceability matrix and the trace-consistency rules from the relations
 * already in a ModelSet. `status` joins each requirement with its refining use cases, its
 * functional and logical satisfiers, its verification runs and its evaluated MOPs, then picks one
 * status tier. The TRACE rules TR-14 and TR-15 call `status` again, so their gate decisions use
 * the same tiers as the report. `graph` builds a downward adjacency map of prefixed node keys, and
 * `impact` walks that map forwards or reversed to list every node reachable from one node.
 */
package com.dralelia.mbse.core

import kotlin.math.abs

/**
 * The requirements traceability matrix. It is not kept as a separate table to
 * maintain: it is derived on every call from the relations the model already
 * carries — a use case refines a requirement, functions and components satisfy it,
 * verification runs declare what they verify, MOPs are fixed by requirements.
 * Nothing to hand-update, nothing to forget.
 */
object Trace {
    /**
     * Returns an empty list when the model has no requirements; otherwise one entry per
     * requirement, in the order of `m.requirements`.
     */
    fun status(m: ModelSet): List<RequirementStatus> {
        val reqs = m.requirements ?: return emptyList()
        val lc = m.lifecycle
        // MOP measures are evaluated once per call and shared by every requirement below; with no
        // lifecycle or no mission the list is empty, so no MOP can fail or meet anything.
        val measures = lc?.mission?.let { Evaluator.evaluate(it, m.runs.orEmpty()) } ?: emptyList()
        return reqs.map { r ->
            val refinedBy = lc?.useCases?.filter { r.id in it.refines }?.map { it.name }.orEmpty()
            // The `fn:` and `lg:` prefixes keep functional and logical satisfiers apart once both
            // lists are merged into a single field.
            val fnSat = m.functional?.satisfies?.filter { s -> s.requirement == r.id }?.map { "fn:${it.by}" }.orEmpty()
            val lgSat = m.logical?.components?.filter { r.id in it.satisfies }?.map { "lg:${it.name}" }.orEmpty()
            val runs = m.runs.orEmpty().filter { r.id in it.verifies }
            // Each entry reads as the run id followed by the run's layer code and verdict in
            // parentheses.
            val verifiedBy = runs.map { "${it.id} (${it.layer.code} ${it.verdict})" }
            val mopIds = lc?.mission?.mops?.filter { it.requirement == r.id }?.map { it.id }.orEmpty()
            // Keeps only the evaluated measures whose MOP is fixed by this requirement.
            val mops = measures.filter { mm -> mm.mop in mopIds }

            // The status is the highest tier the requirement has reached; a failed
            // run or an unmet MOP outweighs everything else.
            val status = when {
                // Any verdict other than PASS counts as a failure, not only an explicit fail.
                runs.any { it.verdict != Verdict.PASS } -> ReqStatus.FAILED
                // `met` is compared with false, so a measure whose `met` is null does not fail the
                // requirement.
                mops.any { it.met == false } -> ReqStatus.FAILED
                // A use case justifies what the system does to others, not what it is:
                // a 'shall' about its physical nature cannot derive from it. A
                // capability or an exchange, on the other hand, without use case, is
                // work left to do.
                refinedBy.isEmpty() && r.kind in setOf(ReqKind.CAPABILITY, ReqKind.EXCHANGE) -> ReqStatus.OPEN
                // The allocation check applies only to layers that exist in the model: with no
                // functional model, an empty `fnSat` does not hold the requirement at ALLOCATED.
                fnSat.isEmpty() && m.functional != null -> ReqStatus.ALLOCATED
                lgSat.isEmpty() && m.logical != null -> ReqStatus.ALLOCATED
                // A requirement verified by simulation needs a passing run at every
                // modelled layer, functional and logical: until then it is only designed.
                r.verification == Method.SIMULATION &&
                    listOf(if (m.functional != null) Layer.FN else null,
                           if (m.logical != null) Layer.LG else null)
                        .filterNotNull().any { l -> runs.none { it.layer == l && it.verdict == Verdict.PASS } } -> ReqStatus.DESIGNED
                // When neither layer is modelled, the layer list above is empty and `any` is
                // false, so this branch catches a simulation requirement with no run at all.
                r.verification == Method.SIMULATION && runs.isEmpty() -> ReqStatus.DESIGNED
                // `all` is true on an empty list, so `isNotEmpty` is what stops a requirement
                // without MOPs from reaching MET here.
                mops.all { it.met == true } && mops.isNotEmpty() -> ReqStatus.MET
                // A simulation requirement that got this far has passing runs and no MOP, and
                // counts as MET; any other method with no fully met MOPs falls through to
                // VERIFIED.
                mops.isEmpty() && r.verification == Method.SIMULATION -> ReqStatus.MET
                else -> ReqStatus.VERIFIED
            }
            // A pending method is named as such: the report then says that the
            // requirement awaits a bench or an analysis, rather than staying silent
            // about its demonstration.
            val note = if (r.verification != Method.SIMULATION)
                "verification by ${r.verification.name.lowercase()}" else ""
            // Functional and logical satisfiers are passed as one list, functional ones first.
            RequirementStatus(r.id, status, refinedBy, fnSat + lgSat, verifiedBy, mops, note)
        }
    }

    // ─── Consistency: vertical and horizontal coherence ───────────────────
    // A link is either justified upstream or consumed downstream; the gaps are
    // reported as rules of the TRACE layer, like any other rule.

    val rules: List<Rule> = listOf(
        rule("TR-09", Severity.WARNING, "Every function traces to a lifecycle self-message or satisfies a requirement", setOf(Input.FN)) { m, s ->
            val roots = m.lifecycle?.useCases.orEmpty().flatMap { it.scenarios }
                .flatMap { it.steps }.filterIsInstance<SelfAction>().map { it.function }.toSet()
            // A function is flagged only when it is neither called as a SelfAction in any use-case
            // scenario nor named as `by` in a satisfies link; `!!` throws if the functional model
            // is absent.
            m.functional!!.functions.filter { it.name !in roots && it.name !in m.functional.satisfies.map { l -> l.by } }
                .forEach { f ->
                    s.fail(f.site, "Function '${f.name}'",
                        "is required by nothing: no use case drives it and no requirement is allocated to it",
                        "a function with no lifecycle parent is either an omission to fill or a remainder to delete")
                }
        },

        rule("TR-11", Severity.WARNING, "Every component satisfies a requirement, directly or through its functions", setOf(Input.LG, Input.FN)) { m, s ->
            val lg = m.logical!!; val fnReqs = m.functional?.satisfies?.map { it.by }.orEmpty()
            // A component is flagged only when its own `satisfies` list is empty and none of its
            // functions carries a name that appears as `by` in a functional satisfies link.
            lg.components.filter { c ->
                            c.satisfies.isEmpty() && c.functions.none { it.name in fnReqs } }
                        .forEach { c ->
                            s.fail(c.site, "Component '${c.name}'",
                                "does not satisfy any requirement, directly or through one of its functions",
                                "every hardware needs a justification: delete the component or name the requirement it serves")
                        }
        },
        rule("TR-13", Severity.ERROR, "No link points to a missing element", setOf(Input.REQ)) { m, s ->
            val ids = m.requirements!!.map { it.id }.toSet()
            // Gathers every `derivedFrom` id and every MOP requirement id, skipping MOPs without
            // one, and keeps those that name no known requirement.
            val bad = (m.requirements.orEmpty().flatMap { it.derivedFrom } +
                m.lifecycle?.mission?.mops.orEmpty().mapNotNull { it.requirement }).filter { it !in ids }
            // All broken links produce a single failure; `toSortedSet` removes duplicates and
            // orders the ids in the message.
            if (bad.isNotEmpty()) s.fail("requirements.yaml", "Broken link",
                "cites an unknown requirement : ${bad.toSortedSet().joinToString(", ")}")
        },
        rule("TR-14", Severity.ERROR, "At delivery, every requirement is met, or verified with a pending method", setOf(Input.REQ, Input.LC)) { m, s ->
            val tab = Trace.status(m)
            // A requirement is closed once met, or verified while its demonstration
            // method is still pending and named.
            fun closed(r: RequirementStatus) = r.status == ReqStatus.MET || (r.status == ReqStatus.VERIFIED && r.note.isNotEmpty())
            // Only the CODE and UNIT phases can block: CODE needs every requirement closed, UNIT
            // only refuses failed ones, and every other phase passes.
            val stalls = when (m.lifecycle!!.phase) {
                // `all` holds on an empty table, so a model whose requirements all vanish never
                // blocks at CODE.
                Phase.CODE -> !tab.all(::closed)
                Phase.UNIT -> tab.any { it.status == ReqStatus.FAILED }
                else -> false
            }
            if (stalls) s.fail("requirements.yaml", "Gate blocked",
                "closure is not complete in ${m.lifecycle.phase.key}",
                "every requirement must be met at delivery, or verified with its pending method named")
        },
        rule("TR-15", Severity.ERROR, "A failed requirement blocks the gate", setOf(Input.REQ, Input.RUNS)) { m, s ->
            val fail = Trace.status(m).filter { it.status == ReqStatus.FAILED }.map { it.req }
            // The CAPA phase is exempt; in any other phase every FAILED requirement is listed by
            // id in one failure.
            if (m.lifecycle!!.phase != Phase.CAPA && fail.isNotEmpty()) s.fail("runs", "Breach of requirement",
                "${fail.joinToString(", ")} are not satisfied",
                "correct the design and rerun, or justify in a capa")
        },
        rule("TR-16", Severity.ERROR, "Every MOE and MOP is a criterion of each trade-off, or declared unaffected", setOf(Input.LG, Input.LC)) { m, s ->
            val measured = m.lifecycle!!.mission?.measures.orEmpty()
            // Example: a mission measures A, B and C, and a trade-off has criteria on A and
            // declares B unaffected; C is uncovered, giving one failure that reports one uncovered
            // measure.
            m.logical!!.tradeoffs.forEach { t ->
                val uncovered = measured.filter { measure ->
                    measure !in t.criteria.map { it.measure } && measure !in t.unaffected
                }
                if (uncovered.isNotEmpty()) {
                    s.fail(t.site, "Trade-off '${t.title}'",
                        "ignores the measure(s) ${uncovered.joinToString(", ")} : ${uncovered.size} uncovered measure(s)",
                        "add these measures as criteria or declare them unaffected")
                }
            }
        },

        rule("TR-17", Severity.WARNING, "Every criterion traced to a measure has, for each candidate, an evidence with its method", setOf(Input.LG)) { m, s ->
            m.logical!!.tradeoffs.forEach { t ->
                val lacking = t.criteria.mapNotNull { c ->
                    val missing = if (c.measure == null) emptyList()
                        else t.candidates.filter { cid -> t.estimate(c, cid) == null }
                    // A criterion without a measure yields an empty list and is never reported;
                    // otherwise it is paired with the candidates that have no estimate.
                    missing.takeIf { it.isNotEmpty() }?.let { c to it }
                }
                if (lacking.isNotEmpty()) s.fail(t.site, "Trade-off '${t.title}'",
                    "compares without evidence: " + lacking.joinToString("; ") { (c, cids) ->
                        "criterion '${c.name}' has no estimate for ${cids.joinToString(", ")}" },
                    "an evidence stands for each candidate: simulation measure, bench test, analysis — marked: tbd until measured")
            }
        },

        rule("TR-18", Severity.ERROR, "The trade-off records the chosen candidate and its rationale", setOf(Input.LG)) { m, s ->
            m.logical!!.tradeoffs.filter { it.candidates.size > 2 }.forEach { t ->
                if (t.chosen.isNullOrBlank()) s.fail(t.site, "Trade-off '${t.title}'",
                    "does not say which candidate was chosen: its score ${"%.2f".format(Decider.score(t))} ranks it, a rationale decides",
                    "chosen: '<candidate>'")
                // The chosen and rationale checks apply only to trade-offs with more than two
                // candidates; the MOP-link check below covers every trade-off.
                if (t.why.isBlank()) s.fail(t.site, "Trade-off '${t.title}'",
                    "states no rationale: the score ranks, it does not decide",
                    "why: a sealed bearing carries the induction motor's heat better and costs less over the service life")
            }
            // Null lifecycle or mission gives an empty id list, so every non-null trade-off
            // `mission` link is then reported as unknown.
            val mopIds = m.lifecycle?.mission?.mops.orEmpty().map { p -> p.id }
            // Trade-offs with a null `mission` are skipped by `mapNotNull`.
            val unknown = m.logical.tradeoffs.mapNotNull { it.mission }.filter { it !in mopIds }
            if (unknown.isNotEmpty()) s.fail("trade-off", "Broken link",
                "cites the MOP(s) ${unknown.toSortedSet().joinToString(", ")}",
                "link the trade-off to a mission MOP id, or leave the field to '-' for a purely technical choice")
        },
        rule("TR-19", Severity.WARNING, "The MOP measured on the chosen architecture agree with the trade-off estimates", setOf(Input.LG, Input.LC, Input.RUNS)) { m, s ->
            // The trade-off is decided by estimates, a validation run measures the
            // architecture itself. Where the two meet the same criterion, they speak
            // of the same reality: a gap badly explained is an estimate carrying the
            // architecture rather than guiding it.
            // Invalid or failed runs are left out of the comparison.
            val valid = m.runs.orEmpty().filter { Run.gaps(it).isEmpty() && it.verdict == Verdict.PASS }
                .map { it.id }.toSet()
            // Uses only runs that have no gaps, passed, and verify this MOP; WORST takes the
            // largest value and any other aggregate takes the mean. Returns null when the MOP id
            // is not found or no value was measured.
            fun measured(id: String): Double? = m.lifecycle!!.mission?.mops?.find { it.id == id }?.let { p ->
                val vals = Evaluator.on(p.measure, m.runs.orEmpty().filter { it.verifies.contains(p.id) && it.id in valid })
                if (vals.isEmpty()) null else if (p.aggregate == Agg.WORST) vals.max() else vals.average()
            }
            m.logical!!.tradeoffs.forEach { t ->
                t.criteria.filter { c -> c.mission != null && c.higherIsBetter != null }.forEach { c ->
                    val chosen = t.chosen ?: return@forEach
                    // A criterion is skipped when the trade-off has no chosen candidate, no
                    // estimate for it, or no valid measurement of its MOP.
                    val estimated = t.estimate(c, chosen) ?: return@forEach
                    val real = measured(c.mission!!) ?: return@forEach
                    // The tolerance is 2 plus 5% of the estimate: an estimate of 100 allows a gap
                    // of 7, so a measured 108 fails and 106 passes.
                    val tol = 2.0 + 0.05 * abs(estimated)
                    if (abs(estimated - real) > tol) s.fail(t.site, "Trade-off '${t.title}'",
                        "estimates ${"%.1f".format(estimated)} for '${c.name}' on $chosen, measured ${"%.1f".format(real)} on the implemented architecture",
                        "the estimate guided the architecture rather than describing it: revise the estimates or the measures")
                }
            }
        }
    )

    /**
     * Every rule built through this helper belongs to the TRACE layer.
     */
    private fun rule(id: String, severity: Severity, statement: String, needs: Set<Input>, body: (ModelSet, RuleScope) -> Unit) =
        SimpleRule(id, Layer.TRACE, severity, statement, needs, body)

    /**
     * Requirement-level rules carry the REQ layer and are kept apart from the TRACE rules above.
     */
    val requirementRules: List<Rule> = listOf(
        SimpleRule("REQ-01", Layer.REQ, Severity.ERROR, "A requirement has an id, a 'shall' text, a kind, a source and a method", setOf(Input.REQ)) { m, s ->
            m.requirements.orEmpty().forEach { r ->
                if (r.id.isBlank() || r.text.isBlank() || !r.text.contains("shall"))
                    // Fires when the id is blank, the text is blank, or the text lacks the
                    // lowercase word "shall"; the check is case-sensitive.
                    s.fail(r.site, "Requirement", "has neither an id, nor a 'shall', nor a demonstration method", "a requirement is obligation of result, opposable, verifiable")
            }
        },
        SimpleRule("REQ-05", Layer.REQ, Severity.WARNING, "Every system requirement derives from a stakeholder requirement", setOf(Input.REQ)) { m, s ->
            m.requirements.orEmpty().filter { it.kind != ReqKind.STAKEHOLDER && it.derivedFrom.isEmpty() }.forEach { r ->
                s.fail(r.site, "Requirement ${r.id}", "derives from no stakeholder requirement", "record its origin in derived_from, or state it at stakeholder level")
            }
        },
        SimpleRule("REQ-07", Layer.REQ, Severity.WARNING, "Every MOP is fixed by a requirement", setOf(Input.LC)) { m, s ->
            m.lifecycle?.mission?.mops.orEmpty().filter { it.requirement == null }.forEach { p ->
                s.fail(p.site, "Mission MOP '${p.id}'", "has no requirement: nothing ties it to the project's obligations",
                    "add 'req: <ID>' to it, or delete this MOP")
            }
        }
    )

    /** Downward trace graph: from mission measures through requirements, use cases and functions to components. */
    fun graph(m: ModelSet): Map<String, Set<String>> {
        // Node keys are prefixed by kind (moe, mop, req, uc, scenario, function, state,
        // component), so equal names of different kinds stay distinct nodes.
        val g = HashMap<String, MutableSet<String>>()
        // A linked set per source removes duplicate edges and keeps the order in which they were
        // added.
        fun link(from: String, to: String) { g.getOrPut(from) { linkedSetOf() } += to }
        // Success criteria: MOE -> MOP -> requirement.
        m.lifecycle?.mission?.mops?.forEach { p ->
            p.drives.forEach { link("moe:$it", "mop:${p.id}") }
            // A MOP without a requirement gets no outgoing edge to a requirement.
            p.requirement?.let { link("mop:${p.id}", "req:$it") }
        }
        m.lifecycle?.useCases?.forEach { uc ->
            uc.refines.forEach { link("req:$it", "uc:${uc.name}") }
            uc.scenarios.forEach { sc ->
                link("uc:${uc.name}", "scenario:${uc.name}::${sc.title}")
                sc.steps.filterIsInstance<SelfAction>().forEach { link("scenario:${uc.name}::${sc.title}", "function:${it.function}") }
            }
        }
        m.functional?.satisfies?.forEach { link("req:${it.requirement}", "function:${it.by}") }
        // Links a mission state to the function named by its `doFn`; states without one add no
        // edge.
        m.functional?.mission?.allStates()?.forEach { st -> st.doFn?.let { link("state:${st.name}", "function:$it") } }
        m.logical?.let { lg ->
            lg.allocations.forEach { link("state:${it.source}", "component:${it.component}") }
            lg.components.forEach { c ->
                c.stm.allStates().forEach { st -> st.refines?.let { link("state:$it", "component:${c.name}") } }
                c.functions.forEach { f -> f.refines?.let { link("function:$it", "component:${c.name}") } }
                c.satisfies.forEach { r -> link("req:$r", "component:${c.name}") }
            }
        }
        // Only nodes with at least one outgoing edge appear as keys; leaves show up only as
        // targets.
        return g
    }

    /** Transitive impact of a node, forward (down) or backward (up). */
    fun impact(m: ModelSet, node: String, up: Boolean): List<String> {
        // The graph is rebuilt on every call, so impact always reflects the current model.
        val g = graph(m)
        // For an upward walk each edge from k to v is inverted into v to k, so the map answers
        // what leads to a node.
        val edges: Map<String, Set<String>> = if (!up) g
        else g.entries.flatMap { (k, vs) -> vs.map { it to k } }.groupBy({ it.first }, { it.second }).mapValues { it.value.toSet() }
        // `seen` holds reached nodes in breadth-first discovery order; the start node is absent
        // unless a cycle leads back to it.
        val seen = linkedSetOf<String>(); val todo = ArrayDeque(listOf(node))
        // `seen.add` returns false for a node already reached, which keeps the walk finite on
        // cycles and shared descendants.
        while (todo.isNotEmpty()) { for (nxt in edges[todo.removeFirst()].orEmpty()) if (seen.add(nxt)) todo.add(nxt) }
        // An unknown node, or one with no edges in the chosen direction, gives an empty list.
        return seen.toList()
    }
}
