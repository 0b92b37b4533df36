/*
 * Builds a standalone logical state machine from a chosen slice of the mission machine and lists
 * the functions it needs. The single entry point first collects the chosen state names, then
 * indexes each mission state's parent and owning region. Next it clones the chosen root states
 * with their subtrees into one top-level region, passing every transition through one shared
 * resolver. The resolver keeps, retargets, drops or placeholder-redirects each transition that
 * leaves the slice, and records every cut. Last, it gathers the behaviour functions, following
 * calls transitively.
 */
package com.dralelia.mbse.core

/**
 * Extracts one component's states from the mission machine into a logical machine and
 * applies a user-supplied resolution to every transition that leaves that component.
 *
 * Mechanism:
 *   - The states named in `sources`, and the states of every region named in `sources`,
 *     are taken over together with their whole subtrees.
 *   - A transition whose target lies outside the taken states is a cut. Its key is the
 *     first event it fires on. `resolutions[key]` is a target state name (=> the
 *     transition is retargeted to that state) OR null (=> the transition is removed).
 *     Anything unresolved is rewired to the visible placeholder state [PLACEHOLDER].
 */
object LogicalTransitionPlan {

    /** Visible placeholder for events the user did not (or could not) resolve. */
    const val PLACEHOLDER = "off-TO RENAME"

    /**
     * Builds the logical machine for [sources]. Returns the machine plus the functional
     * functions it depends on and the cuts encountered (for reporting).
     */
    fun transition(
        fn: FunctionalModel,
        sources: List<String>,
        component: String,
        resolutions: Map<String, String?>,
        extraStates: List<String>,
    ): Triple<StateMachineSpec, List<FunctionSpec>, List<CutView>> {
        // Collect the names of the selected states and all states nested below them.
        val chosen = LinkedHashSet<String>()
        // Recursive: adds the state and every state nested in its regions, at any depth; the set
        // absorbs repeats when a source is also nested under another source.
        fun addSubtree(s: StateSpec) {
            chosen += s.name
            s.regions.forEach { r -> r.states.forEach(::addSubtree) }
        }
        fn.mission.allStates().filter { it.name in sources }.forEach(::addSubtree)
        // Naming a region selects all of its states but not the region itself.
        fn.mission.allRegions().filter { it.name in sources }.forEach { r -> r.states.forEach(::addSubtree) }

        val cuts = ArrayList<CutView>()
        var needsPlaceholder = false
        val extra = LinkedHashSet(extraStates)

        // Index the source machine: parent + owning region for every state.
        val parentOf = HashMap<String, String?>()
        val regionOf = HashMap<String, RegionSpec>()

        // Parent is the enclosing state's name, or null for states in the mission's top-level
        // regions.
        fun indexRegion(r: RegionSpec, parent: String?) {
            for (s in r.states) {
                parentOf[s.name] = parent
                regionOf[s.name] = r
                for (sub in s.regions) indexRegion(sub, s.name)
            }
        }
        fn.mission.regions.forEach { indexRegion(it, null) }

        // The `in` test separates a key mapped to null, which removes the transition, from a
        // missing key, which redirects it to the placeholder. For example, on ["go","stop"] with
        // resolutions {"go": "Ready"} gives a copy targeting Ready and a cut "retargeted to
        // Ready".
        fun resolveTransition(t: TransitionSpec): TransitionSpec? {
            if (t.to in chosen) return t   // in-component: keep as is
            val key = t.on.firstOrNull().orEmpty()
            return if (key in resolutions) {
                val target = resolutions[key]
                cuts += CutView(component, t.from, t.on, t.to,
                    if (target == null) "removed" else "retargeted to $target")
                if (target == null) null else t.copy(to = target)
            } else {
                needsPlaceholder = true
                cuts += CutView(component, t.from, t.on, t.to, "unresolved")
                t.copy(to = PLACEHOLDER)
            }
        }

        // Deep copy in which refines is set to each state's own name and removed transitions vanish
        // through mapNotNull. The initial state is copied unchanged.
        fun cloneRegion(r: RegionSpec): RegionSpec = RegionSpec(
            name = r.name, initial = r.initial,
            states = r.states.map { s ->
                StateSpec(
                    name = s.name, doFn = s.doFn, entry = s.entry, exit = s.exit,
                    regions = s.regions.map { cloneRegion(it) },
                    refines = s.name,
                )
            },
            transitions = r.transitions.mapNotNull(::resolveTransition),
        )

        // Roots are chosen states whose parent was not chosen.
        val roots = fn.mission.allStates().filter { it.name in chosen && parentOf[it.name] !in chosen }
        // A top-level mission state has a null parent, which is never in chosen, so it is a root
        // whenever chosen. These names drive the top-level transition filter and the initial
        // choice.
        val rootNames = roots.map { it.name }.toSet()

        // Every root state of this component becomes its own top-level machine state,
        // preserving its full submachine subtree.
        val topStates = roots.map { s ->
            StateSpec(
                name = s.name, doFn = s.doFn, entry = s.entry, exit = s.exit,
                regions = s.regions.map { cloneRegion(it) },
                refines = s.name,
            )
        }
        // Transitions leaving any root go at the top level.
        val topTransitions = fn.mission.allRegions()
            .flatMap { it.transitions }
            .filter { it.from in rootNames }
            .mapNotNull(::resolveTransition)
        // Keep the initial state of the first root's region if it is a root, else use the first root.
        val firstRegion = roots.firstOrNull()?.let { regionOf[it.name] }
        // Example: roots A and B share region R. If R.initial is B, initial is B. If R.initial is
        // C, which is not a root, initial is A. With no roots it is empty.
        val initial = firstRegion?.initial?.takeIf { i -> i in rootNames }
            ?: roots.firstOrNull()?.name ?: ""

        val regions = mutableListOf(
            RegionSpec(name = null, initial = initial, states = topStates, transitions = topTransitions)
        )

        // Ensure user-added states and the placeholder exist in the logical model.
        val top = regions[0]
        // Extra states and the placeholder are added only when no top-level state already has that
        // name.
        val added = (extra.map { StateSpec(it) } +
            (if (needsPlaceholder) listOf(StateSpec(PLACEHOLDER)) else emptyList()))
            .filter { e -> top.states.none { it.name == e.name } }
        // Initial is empty only when there were no roots, so it falls back to the first added
        // state.
        regions[0] = top.copy(
            states = top.states + added,
            initial = top.initial.ifEmpty { top.states.firstOrNull()?.name ?: added.firstOrNull()?.name ?: "" },
        )

        // Functional functions the machine depends on.
        val byName = fn.functions.associateBy { it.name }
        val needed = LinkedHashSet<String>()
        // The add check stops recursion on repeated or cyclic calls. An unknown name is still
        // recorded but not followed.
        fun need(name: String?) {
            if (name == null || !needed.add(name)) return
            val spec = byName[name] ?: return
            spec.allActions()?.filterIsInstance<Call>()?.forEach { need(it.function) }
        }
        fn.mission.allStates().filter { it.name in chosen }.forEach { s ->
            need(s.doFn); need(s.entry); need(s.exit)
        }
        // Effects count for every transition leaving a chosen state, including removed or
        // retargeted cuts.
        fn.mission.allTransitions().filter { it.from in chosen }.forEach { t -> need(t.effect) }

        // Unknown names are dropped here. Copies set refines to their own name.
        val functions = needed.mapNotNull { byName[it] }.map { it.copy(refines = it.name) }
        return Triple(StateMachineSpec(regions), functions, cuts)
    }
}
