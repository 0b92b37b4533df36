/*
 * Collects a logical model through nested builder blocks and assembles it in build. The outer
 * builder owns every collection; ComponentBuilder and SignalTableBuilder write straight into the
 * shared component drafts, the signal table and the resolutions, while context and trade-off
 * blocks yield finished specs when their block ends. allocate checks its source against the
 * mission model at call time and throws on an unknown name. build turns each draft into a
 * Component, deriving behaviour from allocations through LogicalTransitionPlan.transition and
 * collecting the cuts it reports, so all declarations must come before build.
 */
package com.dralelia.mbse.core

/**
 * Builder for the logical model. Validates eagerly against
 * [fn] — allocation sources must be real mission states, post-transition
 * findings surface as [CutView]s.
 */
class LogicalBuilder(private val soi: String, private val fn: FunctionalModel) {

    /**
     * Insertion-ordered, so built components keep first-mention order; getOrPut in component and
     * allocate means a name maps to one draft for good.
     */
    private val components = LinkedHashMap<String, ComponentDraft>()
    private val allocations = mutableListOf<Allocation>()
    private val table = mutableListOf<SignalDecision>()
    private val contexts = mutableListOf<ContextSpec>()
    private val tradeOffs = mutableListOf<TradeOff>()
    private val waivers = mutableListOf<Waiver>()
    /**
     * build folds these into a per-component map with associate, so a later entry for the same
     * signal replaces an earlier one.
     */
    private val resolutions = mutableListOf<Triple<String, String, String?>>() // comp, signal, retarget state or null

    class ComponentDraft(val name: String, val ownLogic: Boolean) {
        val ports = LinkedHashMap<String, PortSpec>()
        var stm: StateMachineSpec? = null
        val functions = mutableListOf<FunctionSpec>()
        val satisfies = mutableListOf<String>()
        val extraStates = mutableListOf<String>()
    }

    /** Declare a component. [ownLogic] components keep their own behaviour
     *  instead of one derived from mission allocations. */
    fun component(name: String, ownLogic: Boolean = false, body: ComponentBuilder.() -> Unit = {}): String {
        // A repeated call reuses the existing draft and ignores the new ownLogic; its body adds to
        // what earlier calls declared.
        val d = components.getOrPut(name) { ComponentDraft(name, ownLogic) }
        ComponentBuilder(d).body()
        return name
    }

    /** Allocate a mission state or region to a component. */
    fun allocate(source: String, to: String) {
        // Unnamed regions are dropped by mapNotNull, so only state names and named regions are
        // accepted, and the exception carries this whole list.
        val known = fn.mission.allStates().map { it.name } +
            fn.mission.allRegions().mapNotNull { it.name }
        if (source !in known) throw UnknownNameException("mission state or region", source, known)
        // Allocating to an undeclared name creates a plain draft. A draft declared with ownLogic
        // keeps its allocations in the model, but build does not derive its behaviour from them.
        components.getOrPut(to) { ComponentDraft(to, false) }
        allocations += Allocation(source, to)
    }

    /** Signal accountability table for one component. */
    fun signals(component: String, body: SignalTableBuilder.() -> Unit) {
        // The component is not checked here; input, output, delegate and retarget call getValue
        // and throw if it was never declared or allocated.
        SignalTableBuilder(component).body()
    }

    fun context(name: String, body: ContextBuilder.() -> Unit) {
        val b = ContextBuilder(name); b.body(); contexts += b.build()
    }

    fun tradeoff(name: String, candidates: List<String>, body: TradeOffBuilder.() -> Unit) {
        val b = TradeOffBuilder(name, candidates); b.body(); tradeOffs += b.build()
    }

    fun waive(rule: String, element: String, because: String, by: String) {
        waivers += Waiver(rule, element, because, by)
    }

    inner class ComponentBuilder(private val d: ComponentDraft) {
        fun port(name: String, inputs: List<String> = emptyList(), outputs: List<String> = emptyList()) {
            // Overwrites a same-named port, losing signals that a signals block added to it
            // earlier.
            d.ports[name] = PortSpec(name, inputs, outputs)
        }
        fun stm(body: RegionsBuilder.() -> Unit) {
            val rb = RegionsBuilder(); rb.body(); d.stm = StateMachineSpec(rb.regions)
        }
        fun function(
            name: String, refines: String? = null,
            kind: FunctionKind = if (refines == null) FunctionKind.COORDINATION else FunctionKind.SERVICE,
            body: FunctionBuilder.() -> Unit = {}
        ) {
            val fb = FunctionBuilder(); fb.body()
            // The function gets an empty second argument. Kind defaults to SERVICE when refines is
            // given, otherwise COORDINATION.
            d.functions += FunctionSpec(name, "", kind, fb.body, fb.reactions, refines = refines)
        }
        fun satisfies(vararg requirements: String) { d.satisfies += requirements }
    }

    inner class SignalTableBuilder(private val c: String) {
        private fun port(name: String): PortSpec =
            components.getValue(c).ports.getOrPut(name) { PortSpec(name) }

        fun input(signal: String, port: String) {
            table += SignalDecision(c, signal, SignalResult.INPUT, port)
            val p = port(port)
            // distinct keeps a port's list free of repeats: input("a","p") twice leaves p.inputs
            // as [a], yet the table records two decisions.
            components.getValue(c).ports[port] = p.copy(inputs = (p.inputs + signal).distinct())
        }
        fun selfSend(signal: String) {
            table += SignalDecision(c, signal, SignalResult.SELF)
        }
        fun output(signal: String, port: String) {
            table += SignalDecision(c, signal, SignalResult.OUTPUT, port)
            val p = port(port)
            components.getValue(c).ports[port] = p.copy(outputs = (p.outputs + signal).distinct())
        }
        fun delegate(signal: String, port: String) {
            table += SignalDecision(c, signal, SignalResult.OUTPUT_EXT, port)
            val p = port(port)
            // The port lists the renamed signal: delegate("go","p") adds "go_ext" to p.outputs,
            // while the decision keeps "go" with OUTPUT_EXT.
            components.getValue(c).ports[port] = p.copy(outputs = (p.outputs + (signal + "_ext")).distinct())
        }
        /** Resolve a post-transition cut by naming where the signal really goes. */
        fun retarget(on: String, to: String) {
            resolutions += Triple(c, on, to)
            // The retarget state is also handed to the transition plan as an extra state.
            components.getValue(c).extraStates += to
        }
        /**
         * A null target records the cut as removed and adds no state.
         */
        fun removeCut(on: String) { resolutions += Triple(c, on, null) }
    }

    class ContextBuilder(private val name: String) {
        private val parts = mutableListOf<PartSpec>()
        private val connectors = mutableListOf<Pair<String, String>>()
        private var auto = false
        private val boundary = mutableListOf<String>()
        fun part(type: String, name: String = "") { parts += PartSpec(name, type) }
        fun parts(vararg types: String) { types.forEach { part(it) } }
        fun connect(a: String, b: String) { connectors += a to b }
        fun autoConnect() { auto = true }
        fun boundary(signals: List<String>) { boundary += signals }
        internal fun build() = ContextSpec(name, parts, connectors, auto, boundary)
    }

    class TradeOffBuilder(private val name: String, private val candidates: List<String>) {
        private val criteria = mutableListOf<Criterion>()
        private val unaffected = mutableMapOf<String, String>()
        private var choice: String? = null
        private var rationale = ""
        fun criterion(
            name: String, measure: String? = null, weight: Int = 1,
            qualitative: Boolean = measure == null,
            body: CriterionBuilder.() -> Unit
        ) {
            val cb = CriterionBuilder(); cb.body()
            criteria += Criterion(name, measure, qualitative, weight, cb.scores)
        }
        fun unaffected(measure: String, because: String) { unaffected[measure] = because }
        /**
         * A later choose replaces both the choice and its rationale.
         */
        fun choose(candidate: String, because: String) { choice = candidate; rationale = because }
        internal fun build() = TradeOff(name, candidates, criteria, unaffected, choice, rationale)
    }

    class CriterionBuilder {
        internal val scores = LinkedHashMap<String, Score>()
        fun score(candidate: String, value: Int, evidence: Evidence? = null) {
            // Rescoring a candidate replaces its score but keeps its original position.
            scores[candidate] = Score(value, evidence)
        }
    }

    // ----- build

    internal fun build(): LogicalDescription {
        val cuts = mutableListOf<CutView>()
        val built = components.values.map { d ->
            if (d.ownLogic || allocations.none { it.component == d.name }) {
                Component(
                    d.name, d.ports.values.toList(),
                    d.stm ?: StateMachineSpec(emptyList()), d.functions,
                    d.ownLogic, d.satisfies
                )
            } else {
                val sources = allocations.filter { it.component == d.name }.map { it.source }
                // Maps each signal of this component to its retarget state, or to null for a
                // removed cut.
                val resolved: Map<String, String?> = resolutions
                    .filter { it.first == d.name }
                    .associate { it.second to it.third }
                // The plan's first value is the derived machine, its second the derived functions,
                // placed before the draft's own, and its third the cuts it found.
                val plan = LogicalTransitionPlan.transition(fn, sources, d.name, resolved, d.extraStates)
                cuts += plan.third
                Component(
                    d.name, d.ports.values.toList(), plan.first,
                    plan.second + d.functions, false, d.satisfies
                )
            }
        }
        // Cuts from every allocated component travel beside the model, together with all waivers.
        return LogicalDescription(
            LogicalModel(soi, built, allocations, table, contexts, tradeOffs),
            waivers, cuts
        )
    }
}

/** Builds a [LogicalDescription] of [soi] from [body], on top of the functional model [fn]. */
fun logical(soi: String, fn: FunctionalModel, body: LogicalBuilder.() -> Unit): LogicalDescription =
    LogicalBuilder(soi, fn).apply(body).build()
