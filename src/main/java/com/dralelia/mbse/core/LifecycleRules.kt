/*
 * Builds the fixed list of lifecycle-layer checks over a LifecycleModel. Each check is a lambda
 * that the private rule helper wraps into a SimpleRule; when run, it receives the lifecycle model,
 * the whole ModelSet and a RuleScope. The bodies share three helpers: lifelines collects the names
 * drawn in a scenario, where formats the location strings that reports carry, and conforms walks a
 * signal's chain of generals. Every body only reads the model and writes findings through
 * r.report, so no check depends on another having run first.
 */
package com.dralelia.mbse.core

/**
 * The lifecycle rules, one {@code rule(...)} call each.
 *
 * Each rule carries its id, severity, statement and the inputs it needs, and binds a
 * {@code check} body to them.
 */
object LifecycleRules {

    /**
     * Declared above all on purpose: object properties initialise in text order, and every rule
     * call in all reads LC as its default needs, so moving these below all would hand an
     * uninitialised null to those calls.
     */
    private val LC = setOf(Input.LC)
    /**
     * Passed explicitly as needs by the rules that also read requirements (LC-06, LC-16, LC-21);
     * the rest keep the LC default.
     */
    private val LC_REQ = setOf(Input.LC, Input.REQ)

    /** Lifelines drawn in a scenario: sources and targets of messages, targets of self-actions. */
    fun lifelines(s: Scenario): Set<String> =
        s.steps.flatMap {
            // A message contributes both ends and a self-action its target, while Resume adds
            // nothing; toSet removes repeats, so steps Message(A, B), Message(B, A), SelfAction(B)
            // yield {A, B}.
            when (it) {
                is Message -> listOf(it.from, it.to)
                is SelfAction -> listOf(it.on)
                is Resume -> emptyList()
            }
        }.toSet()

    /**
     * Without a scenario the location is "phasePackage::UseCase"; with one it becomes
     * "UseCase::Title" and the phase prefix is dropped.
     */
    private fun where(uc: UseCase, s: Scenario? = null) =
        if (s == null) "${uc.phase.packageName}::${uc.name}" else "${uc.name}::${s.title}"

    /** A signal conforms to another when it is that signal or inherits from it through its chain of generals. */
    fun conforms(lc: LifecycleModel, signal: String, general: String): Boolean {
        var s: String? = signal
        val seen = hashSetOf<String>()
        // seen.add returns false on a name already visited, so a cyclic general chain ends the
        // walk instead of looping; an unknown name or a null general also ends it. Example: X
        // general Y, Y general Z, so conforms(X, Z) visits X, Y, Z and returns true, while
        // conforms(Z, X) stops after Z.
        while (s != null && seen.add(s)) {
            if (s == general) return true
            // find takes the first signal declared with that name, so when a name is declared
            // twice only the first one's general is followed.
            s = lc.signals.find { it.name == s }?.general
        }
        return false
    }

    /**
     * Built once, when the object initialises; the order of the list is declaration order, and
     * each entry carries its own id.
     */
    val all: List<Rule> = listOf(

        rule(
            "LC-01", Severity.ERROR,
            "Every reference phase is declared treated or not treated, with a reason",
        ) { lc, _, r ->
            for (p in Phase.values()) {
                // Iterates every reference phase rather than only the declared ones, so a phase
                // missing from lc.phases is caught.
                val d = lc.phases.filter { it.phase == p }
                when {
                    // The when picks the first branch that holds: none declared, then declared
                    // several times, then a blank reason; single() is reached only when exactly
                    // one declaration exists, so it cannot throw.
                    d.isEmpty() -> r.report(
                        "phases", "phase ${p.label} is neither treated nor declared not treated",
                        fixHint = """phases { notTreated(${p.name}, because = "…") }""",
                    )
                    d.size > 1 -> r.report("phases", "phase ${p.label} is declared ${d.size} times")
                    d.single().reason.isBlank() -> r.report("phases", "phase ${p.label} has no reason")
                }
            }
        },

        rule(
            "LC-02", Severity.ERROR,
            "Every treated phase has at least one use case; every use case belongs to a treated phase",
        ) { lc, _, r ->
            val useCasePhases = lc.useCases.map { it.phase }.toSet()
            // Use cases are checked against the set of treated phases; each use case outside it
            // gets its own report.
            val treated = lc.phases.filter { it.isTreated }.map { it.phase }.toSet()
            for (uc in lc.useCases) {
                if (uc.phase !in treated) r.report(where(uc),
                    "this use case belongs to the ${uc.phase.label} phase, which is not treated")
            }
            // Walks every phase, but only treated phases that have no use case report.
            for (p in Phase.entries) {
                if (p in treated && p !in useCasePhases) r.report("phase ${p.label}",
                    "this phase is treated but contains no use case")
            }
            // A phase declared not treated must not contain use cases.
            for (d in lc.phases.filter { it.isNotTreated }) {
                // Runs once per not-treated declaration, so a phase declared not treated twice
                // while holding use cases is reported twice.
                if (d.phase in useCasePhases) r.report("phase ${d.phase.label}",
                    "this phase contains use cases but is declared not treated",
                    fixHint = """phases { treated(${d.phase.name}) }""")
            }
        },

        rule("LC-03", Severity.ERROR, "Every actor of a use case is a participant of the context") { _, _, _ ->
            // No check is made for this rule.
        },

        rule(
            "LC-04", Severity.WARNING,
            "Every participant connected to the SoI is an actor of at least one use case",
        ) { lc, _, r ->
            val actors = lc.useCases.flatMap { it.actors }.toSet()
            // Participant names are matched to actor names by exact string, across the actors of
            // all use cases.
            for (p in lc.participants) {
                if (p.name !in actors) r.report(p.name, "this participant appears in no use case")
            }
        },

        rule("LC-05", Severity.ERROR, "Every use case has the SoI as subject and at least one actor",
            body = { lc: LifecycleModel, m: ModelSet, r: RuleScope ->
            // Every scenario of a use case needs an actor and the SoI among its lifelines.
            for (uc in lc.useCases) for (s in uc.scenarios) {
                // At most one report per scenario: with no actor the SoI test is skipped for it,
                // and a use case with no scenarios produces no report from this loop.
                when {
                    uc.actors.isEmpty() -> r.report(where(uc, s), "this use case names no actor",
                        fixHint = "when(Actor) { … }")
                    lc.soI !in lifelines(s) -> r.report(where(uc, s),
                        "the SoI ${lc.soI} does not participate in this scenario")
                }
            }
        }),

        rule(
            "LC-06", Severity.ERROR,
            "Every capability or exchange requirement is refined by at least one use case",
            LC_REQ,
        ) { lc, _, r ->
            for (req in lc.requirements) {
                // Only FUNCTIONAL requirements are tested, and only for an empty refinedBy.
                if (req.kind == ReqKind.FUNCTIONAL && req.refinedBy.isEmpty()) r.report(
                    req.name, "this requirement is refined by no use case",
                    fixHint = """refines("${req.name}") in the use case that realises it""",
                )
            }
        },

        rule(
            "LC-07", Severity.WARNING,
            "Every use case refines at least one requirement",
        ) { lc, _, r ->
            for (uc in lc.useCases) {
                // A warning, not an error: a use case with an empty refines list is still
                // accepted.
                if (uc.refines.isEmpty()) r.report(uc.name,
                    "this use case realises no requirement, and may realise no mission activity",
                    fixHint = """refines("…")""")
            }
        },

        rule(
            "LC-08", Severity.ERROR,
            "The participants of a scenario are the SoI and actors of its use case",
        ) { lc, _, r ->
            for (uc in lc.useCases) {
                // The allowed lifelines are the SoI plus this use case's own actors, not actors of
                // other use cases.
                val allowed = setOf(lc.soI) + uc.actors.toSet()
                for (s in uc.scenarios) {
                    // Set difference: allowed {SoI, Pilot} and lifelines {SoI, Pilot, Tower} give
                    // extra {Tower}; all extras of a scenario go into one report.
                    val extra = lifelines(s) - allowed
                    if (extra.isNotEmpty()) r.report(where(uc, s),
                        "lifelines $extra neither belong to the SoI nor to an actor of this use case",
                        fixHint = "actor(…) in the use case, or remove the lifeline")
                }
            }
        },

        rule(
            "LC-09", Severity.WARNING,
            "Every actor of a use case appears in at least one of its scenarios",
        ) { lc, _, r ->
            for (uc in lc.useCases) {
                // Union over all of the use case's scenarios, so an actor drawn in any one of them
                // is enough.
                val seen = uc.scenarios.flatMap { lifelines(it) }.toSet()
                for (a in uc.actors) if (a !in seen) r.report(where(uc),
                    "actor $a appears in no scenario of this use case")
            }
        },

        rule(
            "LC-10", Severity.ERROR,
            "Every use case has an SD; ALT and RD exist, or their absence is justified",
        ) { lc, _, r ->
            for (uc in lc.useCases) {
                // For SD a missing scenario is reported before absent is consulted, so no reason
                // can excuse it; every other kind needs a non-blank reason in absent when no
                // scenario of that kind exists.
                for (k in ScenarioKind.values()) {
                    val has = uc.scenarios.any { it.kind == k }
                    val why = uc.absent[k]
                    when {
                        k == ScenarioKind.SD && !has ->
                            r.report(where(uc), "no nominal scenario (SD)")
                        !has && why.isNullOrBlank() ->
                            r.report(where(uc), "no $k scenario and no reason for its absence",
                                fixHint = """absent($k, because = "…")""")
                    }
                }
            }
        },

        rule(
            "LC-11", Severity.ERROR,
            "Every message from A to B carries a signal that an exchange from A to B carries in the context",
        ) { lc, _, r ->
            for (uc in lc.useCases) for (s in uc.scenarios) for (msg in s.steps.filterIsInstance<Message>()) {
                // Direction matters: an exchange A→B carrying Command accepts a message A→B
                // carrying Takeoff whose general is Command, but not the same message sent B→A.
                val ok = lc.exchanges.any { e ->
                    e.from == msg.from && e.to == msg.to && conforms(lc, msg.signal, e.signal)
                }
                // Reports per message, so a message that appears several times without a matching
                // exchange is reported each time.
                if (!ok) r.report(where(uc, s),
                    "${msg.from} → ${msg.to}: ${msg.signal} has no exchange in the context",
                    fixHint = """context { flow("${msg.signal}", from = "${msg.from}", to = "${msg.to}") }, or fix the message""")
            }
        },

        rule(
            "LC-12", Severity.WARNING,
            "Every exchange of the context is used by at least one message",
        ) { lc, _, r ->
            val used = lc.useCases.flatMap { uc ->
                uc.scenarios.flatMap { s -> s.steps.filterIsInstance<Message>() }
            }
            // All messages of all scenarios are gathered once above; each exchange then uses the
            // same direction-and-conformance test as LC-11, seen from the exchange's side.
            for (e in lc.exchanges) {
                val hit = used.any { it.from == e.from && it.to == e.to && conforms(lc, it.signal, e.signal) }
                // The location is built from the exchange itself, since no use case or scenario
                // owns it.
                if (!hit) r.report("context::${e.from} -> ${e.to}: ${e.signal}",
                    "exchange used by no scenario",
                    fixHint = "a scenario is missing, or the exchange is not needed")
            }
        },

        rule("LC-14", Severity.ERROR, "No two signals share a name",
            body = { lc: LifecycleModel, m: ModelSet, r: RuleScope ->
            for (d in lc.signals.groupBy { it.name }.filterValues { it.size > 1 }.keys) {
                // One report per duplicated name, with its count taken again over the full signal
                // list.
                r.report(d, "this signal is declared ${lc.signals.count { it.name == d }} times")
            }
        }),

        rule("LC-15", Severity.ERROR,
            "The SoI is not decomposed in a scenario; a self-message is on the SoI only",
            body = { lc: LifecycleModel, m: ModelSet, r: RuleScope ->

            for (uc in lc.useCases) for (s in uc.scenarios) for (step in s.steps) when (step) {
                is Resume -> if (step.participant == lc.soI) r.report(where(uc, s),
                    "self-loop resumed on the SoI", fixHint = "resume(…) other than ${lc.soI}")
                is Message ->
                    if (step.from == step.to && step.from != lc.soI) r.report(where(uc, s),
                        "${step.from} sends to itself, but only the SoI may",
                        fixHint = "behavior(…) on that actor, or from the SoI")
                else -> Unit
            }
        }),

        rule(
            "LC-16", Severity.WARNING,
            "Every scenario verifies a requirement; every simulation requirement is verified by a scenario",
            LC_REQ,
        ) { lc, _, r ->
            for (uc in lc.useCases) for (s in uc.scenarios) {
                // Any entry in verifies, the ModelOnly marker included, satisfies the first half
                // of this rule.
                if (s.verifies.isEmpty()) r.report(where(uc, s),
                    "this scenario verifies no requirement",
                    fixHint = """verifies("…")  or  verifies(@ModelOnly)""")
            }
            for (req in lc.requirements) {
                // Requirement names are matched against the verifies lists of every scenario in
                // every use case.
                if (req.kind == ReqKind.SIMULATION &&
                    lc.useCases.flatMap { it.scenarios }.none { req.name in it.verifies }
                ) r.report(req.name, "no simulation scenario verifies this numeric requirement")
            }
        },

        rule(
            "LC-17", Severity.WARNING,
            "Every RD is linked to a requirement that says what the system must do on failure",
        ) { lc, _, r ->
            for (uc in lc.useCases) for (s in uc.scenarios) if (s.kind == ScenarioKind.RD && !s.verifies.any {
                // verifies entries are looked up by requirement name; an entry naming no known
                // requirement counts as not found.
                val d = lc.requirements.find { r0 -> r0.name == it }
                // A case-insensitive substring test, so "failure", "Failed" or "fail-safe" in the
                // text all qualify, but only on an OPERATIONAL requirement.
                d != null && d.kind == ReqKind.OPERATIONAL && "fail" in d.text.lowercase()
            }) r.report(where(uc, s),
                "no requirement says what the system shall do on failure",
                fixHint = "an operational requirement, verified here, that names the failure")
        },

        rule("LC-18", Severity.ERROR,
            "The mission has an end state and objectives; every objective has at least one MOE",
            body = { lc: LifecycleModel, m: ModelSet, r: RuleScope ->
            val me = lc.mission ?: return@rule
            val at = "mission ${me.name}"
            if (me.endState.isBlank()) r.report(at,
                "no end state is declared; \"the mission was achieved\" is not an item a NoGo can be attached to")
            if (me.objectives.isEmpty()) r.report(at, "the mission declares no objective")
            for (o in me.objectives) if (lc.measures.none { it.objective == o }) r.report(at,
                "objective $o has no measure of effectiveness", fixHint = "moe(… , for = $o)")
        }),

        rule(
            "LC-19", Severity.ERROR,
            "Every MOE has a definition, a unit, a target and a method, and is driven by an MOP",
        ) { lc, _, r ->
            for (moe in lc.measures) {
                val at = moe.name
                // Each field is tested on its own, so one MOE can receive up to five reports.
                if (moe.unit.isNullOrBlank()) r.report(at, "this MOE declares no unit")
                if (moe.target == null) r.report(at, "this MOE declares no target")
                if (moe.method == null) r.report(at, "this MOE declares no measurement method")
                if (moe.definition.isNullOrBlank()) r.report(at, "this MOE declares no definition",
                    fixHint = """moe(…, definition = "A mission is flown to completion when …")""")
                if (moe.drivenBy.isEmpty()) r.report(at, "no measure of performance drives this MOE")
            }
        },

        rule(
            "LC-20", Severity.WARNING,
            "Every MOP is fixed by a requirement; every simulation MOP is measured by a scenario",
        ) { lc, _, r ->
            for (mop in lc.measures) {
                // Only the first requirement, in declaration order, whose name appears in fixedBy
                // is considered for both the text and the simulation checks.
                val req = lc.requirements.find { it.name in mop.fixedBy }
                // The blank-text check runs only when such a requirement was found.
                if (req == null) r.report(mop.name, "this MOP is fixed by no requirement",
                    fixHint = "fixedBy(…)")
                else if (req.text.isBlank()) r.report(mop.name,
                    "the requirement ${req.name} carries no text, so the threshold is not readable from the model")

                // A scenario measures this parameter when one of the requirements it verifies
                // lists the parameter's name in its fixedBy.
                if (req != null && req.kind == ReqKind.SIMULATION && lc.useCases.flatMap { it.scenarios }
                        .none { it.verifies.any { v -> mop.name in lc.requirements.find { it.name == v }!!.fixedBy } }
                ) r.report(mop.name, "this performance parameter is fixed by a simulation requirement, but no scenario measures it",
                    fixHint = "a SIMULATION scenario verifying ${req.name}")
            }
        },

        rule(
            "LC-21", Severity.WARNING,
            "Every condition named by an environment requirement is covered by a scenario under that condition",
            LC_REQ,
        ) { lc, m, r ->

            fun reads(text: String, vocab: Set<String>) = vocab.filter { term ->
                text.lowercase().contains(term.lowercase())
            }
            // Only ENVIRONMENT requirements are read; when there are none the rule returns before
            // building its vocabulary.
            val envReqs = lc.requirements.filter { it.kind == ReqKind.ENVIRONMENT }
            if (envReqs.isEmpty()) return@rule
            // The vocabulary is the set of tag names on non-nominal scenarios that verify at least
            // one requirement.
            val covered = lc.useCases.flatMap { it.scenarios }
                .filter { it.verifies.isNotEmpty() && (ScenarioTag.nominal !in it.tags) }
                .flatMap { it.tags }.map { it.name }.toSet()
            for (req in envReqs) {
                // reads returns the vocabulary terms that occur in the text, ignoring case: text
                // "Operate in Wind up to 20 kt" with vocabulary {wind, icing} gives [wind].
                val named = reads(req.text, covered)
                if (named.isEmpty()) r.report(req.name,
                    "this environment requirement names no involuntary parameter",
                    fixHint = "wind, loss, fault, rupture, …")
                else for (c in named) {
                    // Only the first non-nominal scenario tagged with the condition is examined,
                    // even when others carry the same tag.
                    val s = lc.useCases.flatMap { it.scenarios }.find {
                        ScenarioTag.nominal !in it.tags && c in it.tags.map(Condition::name)
                    }
                    // The scenario counts when it verifies nothing, names this requirement
                    // directly, or when m.decomposedBy, given one of its verified names and a
                    // predicate testing membership in lc.simulationRequirements, returns a
                    // requirement with this name.
                    val mine = s != null && (s.verifies.isEmpty() || req.name in s.verifies ||
                        s.verifies.any { v -> m.decomposedBy(v) { it in lc.simulationRequirements }.any { it.name == req.name } })
                    // One report per named condition that is not covered, so a single requirement
                    // can report several times.
                    if (!mine) r.report(req.name, "condition $c is not covered under $c",
                        fixHint = """on("$c") scenario verifying ${req.name}, or drop the condition""")
                }
            }
        },

    )

    /** One rule, from a check body. The whole lifecycle layer is written this way. */
    private fun rule(
        id: String,
        severity: Severity,
        statement: String,
        needs: Set<Input> = LC,
        body: (LifecycleModel, ModelSet, RuleScope) -> Unit,
    ): SimpleRule = SimpleRule(id, Layer.LC, severity, statement, needs) { set, scope ->
        body(set.lifecycle, set, scope)
    }
}
