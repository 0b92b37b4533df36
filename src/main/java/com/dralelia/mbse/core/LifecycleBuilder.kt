/*
 * Collects a lifecycle description through nested Kotlin DSL blocks and turns it into a
 * LifecycleDescription when build is called. The top-level methods record the system of interest,
 * participants, signals, requirements, the mission, phase decisions and waivers in private
 * collections. The inner builders append to the same collections or to their own lists, which they
 * then hand back. Names checked against the existing model go through reuse, which rejects a name
 * unknown both there and among the declarations here. soi must be called before build, or build
 * fails.
 */
package com.dralelia.mbse.core

/**
 * The lifecycle builder: assembles a [LifecycleDescription] from declared names — the
 * names you give are the identifiers.
 *
 * - A **new** element is declared by name ([newActor], [newExternal], [newSignal]).
 * - **Reusing** an element (known to the [existing] model or already declared here) is
 *   obtained with its name ([actor], [signal], [req]). An unknown name fails with
 *   [UnknownNameException].
 */
class LifecycleBuilder internal constructor(

    /** The **existing** model whose names may be reused. */
    private val existing: Existing
) {
    /**
     * Stays null until soi is called; build refuses to proceed while it is null.
     */
    private var soi: String? = null
    private var mission: Mission? = null
    private val phases = ArrayList<PhaseDecision>()
    /**
     * Keyed by name so that redeclaring a name replaces its entry. Being a LinkedHashMap, it keeps
     * the position of the first insertion, and build lists participants in that order.
     */
    private val participants = LinkedHashMap<String, Participant>()
    private val signals = LinkedHashMap<String, SignalDef>()
    private val exchanges = ArrayList<Exchange>()
    private val useCases = ArrayList<UseCase>()
    /**
     * Keyed by id, so a second requirement call with the same id replaces the earlier one and
     * keeps its original position.
     */
    private val requirements = LinkedHashMap<String, Requirement>()
    private val waivers = ArrayList<Waiver>()

    /** Declares the system of interest. */
    fun soi(name: String): String {
        soi = name
        // The name is registered as a participant of kind SOI, so it can later be referenced
        // through actor. A second soi call changes the field but leaves the first name's
        // participant entry in place.
        participants[name] = Participant(name, ParticipantKind.SOI)
        return name
    }

    /** References an actor known to the existing model or already declared, adding it here if not yet declared. Unknown → [UnknownNameException]. */
    fun actor(name: String): String =
        reuse("participant", name, existing.participants, participants.keys) {
            // getOrPut leaves an already declared participant untouched, whatever its kind. A name
            // known only to the existing model is added here as an ACTOR.
            participants.getOrPut(name) { Participant(name, ParticipantKind.ACTOR) }
        }

    /** Declares a NEW actor by its [name]; for an existing one, use [actor]. */
    fun newActor(name: String): String {
        // A plain put with no check: it replaces any participant already declared under this name,
        // including the SOI entry.
        participants[name] = Participant(name, ParticipantKind.ACTOR)
        return name
    }

    /** Declares a NEW external participant by its [name]. */
    fun newExternal(name: String): String {
        participants[name] = Participant(name, ParticipantKind.EXTERNAL)
        return name
    }

    /** References a signal known to the existing model or already declared, adding it here if not yet declared. Unknown → [UnknownNameException]. */
    fun signal(name: String): String =
        reuse("signal", name, existing.signals, signals.keys) {
            // As with actor, a signal that is already declared keeps its general. A signal known
            // only to the existing model is added without one.
            signals.getOrPut(name) { SignalDef(name) }
        }

    /** Declares a NEW signal by its [name], optionally specialising [general]. */
    fun newSignal(name: String, general: String? = null): String {
        // Overwrites any signal of the same name, even one added earlier through signal.
        signals[name] = SignalDef(name, general)
        return name
    }

    /** Creates or replaces a requirement. Without [derivedFrom] it is an **assumption**. */
    fun requirement(
        id: String, text: String, kind: ReqKind, verify: Method,
        source: String? = null, conditions: List<String> = emptyList(),
        derivedFrom: List<String> = emptyList(),
    ): String {
        // The flag is derived from derivedFrom alone: with derivedFrom = listOf("R1") the
        // requirement is not an assumption, and with the default empty list it is.
        requirements[id] = Requirement(id, text, kind, verify, source, derivedFrom, conditions,
            stakeholder = derivedFrom.isEmpty())
        return id
    }

    /** Resolves EXISTING requirements by their ids: unknown → [UnknownNameException]. */
    fun req(vararg ids: String): List<String> =
        ids.map { id -> reuse("requirement", id, existing.requirements, requirements.keys) {} }

    /** Declares the mission: its end state, objectives, MOEs and MOPs. */
    fun mission(endState: String, body: MissionBuilder.() -> Unit) {
        // Each call replaces the previous mission entirely.
        mission = MissionBuilder(endState).apply(body).build()
    }

    /** Decides, phase by phase, which are treated — or justifies the absence. */
    fun phases(body: PhasesBuilder.() -> Unit) {
        // Appends rather than replaces, so several phases blocks accumulate decisions, and the
        // same phase may end up with more than one decision.
        phases += PhasesBuilder().apply(body).decisions
    }

    /** Declares the signals exchanged in the context. */
    fun context(body: ContextBuilder.() -> Unit) = ContextBuilder().body()

    /** Declares the use cases of a phase. */
    fun phase(phase: Phase, body: PhaseBuilder.() -> Unit) = PhaseBuilder(phase).body()

    /** Waives the [rule] diagnostic on [element], justified by [because] and signed [by]. */
    fun waive(rule: String, element: String, because: String, by: String) {
        waivers += Waiver(rule, element, because, by = by)
    }

    inner class ContextBuilder {
        fun flow(signal: String, from: String, to: String, through: String? = null) {
            // Records the names exactly as given; nothing here checks them against declared
            // participants or signals.
            exchanges += Exchange(signal, from, to, through = through)
        }
    }

    inner class PhaseBuilder(private val phase: Phase) {
        /** Declares a use case identified by its [name], with its scenarios and justified absences. */
        fun useCase(
            name: String,
            subject: String,
            actors: List<String>,
            refines: List<String> = emptyList(),
            objective: String = "",
            conditions: List<String> = emptyList(),
            body: UseCaseBuilder.() -> Unit = {},
        ) {
            val ucb = UseCaseBuilder(name).apply(body)
            // The use case is built only after body has run, so it captures every scenario and
            // absence the body declared.
            useCases += UseCase(name, phase, subject, actors, refines, objective = objective,
                scenarios = ucb.scenarios, absent = ucb.absent, conditions = conditions)
        }
    }

    inner class UseCaseBuilder(private val useCase: String) {
        internal val scenarios = ArrayList<Scenario>()
        internal val absent = LinkedHashMap<ScenarioKind, String>()

        /** Declares a scenario described by its ordered step sequence. It is numbered within its kind; its title is returned. */
        fun scenario(
            kind: ScenarioKind,
            name: String,
            verifies: List<String> = emptyList(),
            measures: List<String> = emptyList(),
            under: String? = null,
            body: ScenarioBuilder.() -> Unit,
        ): String {
            val sb = ScenarioBuilder().apply(body)
            // Numbering is counted per kind among the scenarios already in this use case. With two
            // earlier scenarios of the same kind, this one gets number 3, whatever other kinds
            // exist.
            val number = scenarios.count { it.kind == kind } + 1
            val scenario = Scenario(kind, number, name, sb.steps,
                verifies = verifies, measures = measures,
                given = sb.given, under = under)
            // The scenario is appended only after its number is computed, so it does not count
            // itself.
            scenarios += scenario
            return scenario.title
        }

        /** Explicitly justifies the absence of a scenario kind (instead of a descriptive comment). */
        fun absent(kind: ScenarioKind, because: String) { absent[kind] = because }
    }

    inner class ScenarioBuilder {
        internal val steps = ArrayList<Step>()
        /**
         * Only the last given call in a scenario body is kept. Unlike resume, it is not added to
         * steps.
         */
        internal var given: Given? = null

        /** Message step: [from] → [to], signal [signal]. */
        fun msg(from: String, to: String, signal: String) {
            steps += Message(from, to, signal)
        }

        fun self(on: String, function: String) {
            steps += SelfAction(on, function)
        }

        /** Precondition: the scenario takes up [scenario]'s trace up to step #[upTo]. */
        fun given(scenario: String, upTo: Int) {
            given = Given(scenario, upTo)
        }

        /** Continuation in-scenario: resumes [scenario]'s trace from step [from] INSIDE this scenario (not a precondition). */
        fun resume(scenario: String, from: Int) {
            // Added as an ordinary step, so its position among msg and self calls is preserved.
            steps += Resume(scenario, from)
        }

    }

    inner class MissionBuilder(private val endState: String) {
        private val objectives = ArrayList<Objective>()
        private val moes = ArrayList<Moe>()
        private val mops = ArrayList<Mop>()

        fun objective(id: String, text: String): String {
            objectives += Objective(id, text); return id
        }

        fun moe(
            id: String,
            definition: String,
            unit: String,
            target: String,
            objective: String,
            evaluatedBy: Method
        ): String {
            moes += Moe(id, definition, unit, target, objective, evaluatedBy); return id
        }

        fun mop(
            id: String,
            definition: String,
            unit: String,
            target: String,
            drives: String,
            requirement: String?,
            evaluatedBy: Method = Method.SIMULATION,
            measure: Measure? = null,
        ): String {
            // The single drives value is wrapped in a one-element list.
            mops += Mop(id, definition, unit, target, listOf(drives), requirement, evaluatedBy, measure)
            return id
        }

        /**
         * Called once by mission, after body has run.
         */
        internal fun build() = Mission(endState, objectives, moes, mops)
    }

    /** Records which phases are treated and why the others are not. */
    class PhasesBuilder internal constructor() {
        internal val decisions = ArrayList<PhaseDecision>()
        /** [phases] = the phases treated; [because] optional justification. */
        fun treated(vararg phases: Phase, because: String = "treated") {
            // Each phase gets its own decision carrying the same reason. With no phases given,
            // nothing is recorded.
            phases.forEach { decisions += PhaseDecision(it, treated = true, reason = because) }
        }
        /** Phases not treated, with their justification (mandatory). */
        fun notTreated(vararg phases: Phase, because: String) {
            phases.forEach { decisions += PhaseDecision(it, treated = false, reason = because) }
        }
    }

    /** Runs [add] for a name known to the existing model or declared here; otherwise fails with [UnknownNameException]. */
    private fun reuse(kind: String, name: String, known: Set<String>, declared: Set<String>, add: () -> Unit): String {
        // The exception receives the union of known and declared names as the names that would
        // have been accepted.
        if (name !in known && name !in declared) throw UnknownNameException(kind, name, known + declared)
        // add runs only once the name has passed the check, so an unknown name never creates an
        // entry.
        add()
        return name
    }

    internal fun build(): LifecycleDescription {
        // checkNotNull throws IllegalStateException with this message when soi was never called.
        val soi = checkNotNull(this.soi) { "lifecycle {}: soi(...) is required" }
        return LifecycleDescription(
            model = LifecycleModel(soi, mission, phases, participants.values.toList(), signals.values.toList(),
                exchanges, useCases),
            requirements = requirements.values.toList(),
            waivers = waivers,
        )
    }
}
