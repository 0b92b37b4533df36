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
    internal fun where(uc: UseCase, s: Scenario? = null) =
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
                        hint = """phases { notTreated(${p.name}, because = "…") }""",
                    )
                    d.size > 1 -> r.report("phases", "phase ${p.label} is declared ${d.size} times")
                    d.single().reason.isBlank() -> r.report("phases", "phase ${p.label} has no reason")
                }
            }
        },

        rule("LC-02", Severity.ERROR, "Every treated phase has at least one use case; every use case belongs to a treated phase",
            body = PhaseTreatedRule),

        rule("LC-03", Severity.ERROR, "Every actor of a use case is a participant of the context",
            body = ActorParticipantRule),

        rule("LC-04", Severity.WARNING, "Every participant connected to the SoI is an actor of at least one use case",
            body = ExchangeContextRule),

        rule("LC-05", Severity.ERROR, "Every use case has the SoI as subject and at least one actor",
            body = SubjectAndActorCheck),

        rule("LC-06", Severity.ERROR, "Every capability or exchange requirement is refined by at least one use case",
            LC_REQ, body = UnrefinedRequirementCheck),

        rule("LC-07", Severity.WARNING, "Every use case refines at least one requirement",
            body = UnrefinedUseCaseCheck),

        rule("LC-08", Severity.ERROR, "The participants of a scenario are the SoI and actors of its use case",
            body = UnlistedActorCheck),

        rule("LC-09", Severity.WARNING, "Every actor of a use case appears in at least one of its scenarios",
            body = UnusedActorCheck),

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
                                hint = """absent($k, because = "…")""")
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
                    hint = """context { flow("${msg.signal}", from = "${msg.from}", to = "${msg.to}") }, or fix the message""")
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
                    hint = "a scenario is missing, or the exchange is not needed")
            }
        },

        rule("LC-14", Severity.ERROR, "No two signals share a name",
            body = LifecycleSignalNames),

        rule("LC-15", Severity.ERROR, "The SoI is not decomposed in a scenario; a self-message is on the SoI only",
            body = LifecycleSelfMessages),

        rule("LC-16", Severity.WARNING, "Every scenario verifies a requirement; every simulation requirement is verified by a scenario",
            LC_REQ, body = LifecycleVerifiesCheck),

        rule("LC-17", Severity.WARNING, "Every RD is linked to a requirement that says what the system must do on failure",
            body = LifecycleFailureScenarios),

        rule("LC-18", Severity.ERROR, "The mission has an end state and objectives; every objective has at least one MOE",
            body = LifecycleMissionCheck),

        rule("LC-19", Severity.ERROR, "Every MOE has a definition, a unit, a target and a method, and is driven by an MOP",
            body = LifecycleMoeCheck),

        rule("LC-20", Severity.WARNING, "Every MOP is fixed by a requirement; every simulation MOP is measured by a scenario",
            body = MissionMopRule),

        rule("LC-21", Severity.WARNING, "Every condition named by an environment requirement is covered by a scenario under that condition",
            LC_REQ, body = CoverageRule),

    )

    /** One rule, from a check body. The whole lifecycle layer is written this way. */
    private fun rule(
        id: String,
        severity: Severity,
        statement: String,
        needs: Set<Input> = LC,
        body: (LifecycleModel, ModelSet, RuleScope) -> Unit,
    ): SimpleRule = SimpleRule(id, Layer.LC, severity, statement, needs, rule(body))
}
