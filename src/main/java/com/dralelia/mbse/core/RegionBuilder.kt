/*
 * Collects the states and transitions of one region, then build turns them into a RegionSpec. A
 * state given a body opens a nested RegionsBuilder, so regions and states can nest to any depth.
 */
package com.dralelia.mbse.core

/**
 * Builder de una región del autómata.
 *
 * El primer estado definido actúa como inicial por defecto si no se llama `initial`.
 */
class RegionBuilder(private val name: String?) {
    private var initial: String? = null
    private val states = ArrayList<StateSpec>()
    private val transitions = ArrayList<TransitionSpec>()

    /**
     * Marca `name` como estado inicial y lo define como un estado normal.
     * @param refines estado padre que este estado refina.
     */
    fun initial(name: String, does: String? = null, refines: String? = null, body: (RegionsBuilder.() -> Unit)? = null): String {
        // Each call overwrites the stored name, so the last call to initial wins.
        initial = name
        return state(name, does = does, refines = refines, body = body)
    }

    /** @param refines estado padre que este estado refina. */
    fun state(name: String, does: String? = null, entry: String? = null, exit: String? = null, refines: String? = null, body: (RegionsBuilder.() -> Unit)? = null): String {
        // The nested regions are fully built before this state is appended, so they sit inside the
        // state rather than alongside it.
        val subs: List<RegionSpec> = if (body != null) {
            val rb = RegionsBuilder()
            rb.body()
            rb.regions
        } else {
            emptyList()
        }
        states += StateSpec(name, does, entry, exit, subs, refines)
        return name
    }

    /** Usa `on = "EV"` o `onAny = listOf("A", "B")` para disparo multi-evento. */
    fun transition(from: String, to: String, on: String? = null, onAny: List<String> = emptyList(), via: String? = null, effect: String? = null, delegate: String? = null) {
        // Triggers keep on first, then onAny, so on = "A" with onAny = ["B"] gives ["A", "B"].
        transitions += TransitionSpec(from, to, (listOfNotNull(on) + onAny), via, effect, delegate)
    }

    internal fun build(): RegionSpec =
        RegionSpec(name, initial ?: states.firstOrNull()?.name ?: "", states, transitions)
}
