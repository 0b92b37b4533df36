/*
 * Computes the requirements traceability matrix and the trace-consistency rules from the relations
 * already in a ModelSet. `status` joins each requirement with its refining use cases, its
 * functional and logical satisfiers, its verification runs and its evaluated MOPs, then picks one
 * status tier. The TRACE rules TR-14 and TR-15 call `status` again, so their gate decisions use
 * the same tiers as the report. `graph` builds a downward adjacency map of prefixed node keys, and
 * `impact` walks that map forwards or reversed to list every node reachable from one node.
 */
package com.dralelia.mbse.core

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
        rule("TR-09", Severity.WARNING, "Every function traces to a lifecycle self-message or satisfies a requirement", setOf(Input.FN), TraceFunctionJustificationRule),

        rule("TR-11", Severity.WARNING, "Every component satisfies a requirement, directly or through its functions", setOf(Input.LG, Input.FN), TraceComponentSatisfactionRule),
        rule("TR-13", Severity.ERROR, "No link points to a missing element", setOf(Input.REQ), TraceReferenceRule),
        rule("TR-14", Severity.ERROR, "At delivery, every requirement is met, or verified with a pending method", setOf(Input.REQ, Input.LC), openStatusRule),
        rule("TR-15", Severity.ERROR, "A failed requirement blocks the gate", setOf(Input.REQ, Input.RUNS), failedRequirementRule),
        rule("TR-16", Severity.ERROR, "Every MOE and MOP is a criterion of each trade-off, or declared unaffected", setOf(Input.LG, Input.LC), missionCoverageRule),

        rule("TR-17", Severity.WARNING, "Every criterion traced to a measure has, for each candidate, an evidence with its method", setOf(Input.LG), candidateEvidenceRule),

        rule("TR-18", Severity.ERROR, "The trade-off records the chosen candidate and its rationale", setOf(Input.LG), choiceRule),
        rule("TR-19", Severity.WARNING, "The MOP measured on the chosen architecture agree with the trade-off estimates", setOf(Input.LG, Input.LC, Input.RUNS), estimateGapRule)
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
        SimpleRule("REQ-01", Layer.REQ, Severity.ERROR, "A requirement has an id, a 'shall' text, a kind, a source and a method", setOf(Input.REQ), TraceRequirementTextRule),
        SimpleRule("REQ-05", Layer.REQ, Severity.WARNING, "Every system requirement derives from a stakeholder requirement", setOf(Input.REQ), TraceDerivationRule),
        SimpleRule("REQ-07", Layer.REQ, Severity.WARNING, "Every MOP is fixed by a requirement", setOf(Input.LC), TraceMissionFixRule)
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
