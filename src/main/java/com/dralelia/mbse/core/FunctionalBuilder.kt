/*
 * Collects the functional layer of the system of interest through a DSL: signals, services and
 * their functions, the mission state machine, satisfy links and waivers. Each call writes into the
 * builder's state. Signals and functions are keyed by name, so a repeated name replaces the
 * earlier entry but keeps its first position. The lifecycle and existing names are only read, to
 * check names and derive traces. build() then turns the collected state into a
 * FunctionalDescription.
 */
package com.dralelia.mbse.core

/** Builder for the functional layer: services, mission, reactions, function bodies. */
class FunctionalBuilder(
    private val soi: String,
    private val lifecycle: LifecycleModel?,
    private val existing: Existing,
) {
    private val signals = LinkedHashMap<String, MissionSignal>()
    private val functions = LinkedHashMap<String, FunctionSpec>()
    private val satisfies = mutableListOf<Satisfy>()
    private val waivers = mutableListOf<Waiver>()
    private var mission: StateMachineSpec = StateMachineSpec(emptyList())

    /** An EXTERNAL signal arriving at the SOI; it must be a lifecycle signal or an existing one. */
    fun signal(name: String): String {
        // Known names are the lifecycle signals (none without a lifecycle) plus the existing
        // signals. An unknown name throws before anything is recorded.
        val known = (lifecycle?.signals?.map { it.name } ?: emptyList()).toSet() + existing.signals
        if (name !in known) throw UnknownNameException("lifecycle signal", name, known)
        signals[name] = MissionSignal(name, SignalKind.EXTERNAL)
        return name
    }

    /** An INTERNAL signal circulating INSIDE the SOI. */
    fun internalSignal(name: String): String {
        // There is no name check here, and a name already declared EXTERNAL is overwritten as
        // INTERNAL.
        signals[name] = MissionSignal(name, SignalKind.INTERNAL)
        return name
    }

    inner class ServiceBuilder(private val service: String) {
        fun function(
            name: String,
            from: String? = null,
            kind: FunctionKind = FunctionKind.SERVICE,
            body: FunctionBuilder.() -> Unit = {},
        ): String {
            val b = FunctionBuilder().apply(body)
            // Without an explicit trace, a function named by a use-case self message traces to itself.
            val trace = from ?: if (name in selfMessages()) name else null
            // Body and reactions come from the nested builder, and refines is always left null
            // here.
            functions[name] = FunctionSpec(name, service, kind, b.body, b.reactions, trace)
            return name
        }

        /** Registers an existing function as a TECHNICAL function, without trace. */
        fun reuse(name: String): String {
            // The entry carries no body, reactions or trace.
            if (name !in existing.functions) throw UnknownNameException("function", name, existing.functions)
            functions[name] = FunctionSpec(name, service, FunctionKind.TECHNICAL)
            return name
        }
    }

    fun service(name: String, body: ServiceBuilder.() -> Unit) = ServiceBuilder(name).body()

    /** Declares the mission state machine from its regions. */
    fun mission(body: RegionsBuilder.() -> Unit) {
        val rb = RegionsBuilder().apply(body)
        // A later call replaces the earlier machine. Without any call, the mission has no regions.
        mission = StateMachineSpec(rb.regions)
    }

    /** Records that the element [by] satisfies [requirement]. */
    fun satisfy(requirement: String, by: String) { satisfies += Satisfy(requirement, by) }

    fun waive(rule: String, element: String, because: String, by: String) {
        waivers += Waiver(rule, element, because, by)
    }

    /**
     * Gathers the function names of SelfAction steps across every scenario of every use case. The
     * set is empty without a lifecycle.
     */
    private fun selfMessages(): Set<String> =
        lifecycle?.useCases?.flatMap { uc ->
            uc.scenarios.flatMap { s -> s.steps.filterIsInstance<SelfAction>().map { it.function } }
        }?.toSet() ?: emptySet()

    internal fun build() = FunctionalDescription(
        FunctionalModel(soi, signals.values.toList(), mission, functions.values.toList(), satisfies),
        waivers,
    )
}
