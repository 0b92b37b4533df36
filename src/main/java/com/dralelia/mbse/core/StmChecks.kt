/*
 * Independent, stateless checks on a StateMachineSpec; each scans all regions or transitions and
 * returns the offending transitions, regions or state names.
 */
package com.dralelia.mbse.core

object StmChecks {

    /** Transitions whose `to` equals `from` (self-loops). */
    fun selfTransitions(stm: StateMachineSpec): List<TransitionSpec> =
        stm.allTransitions().filter { it.from == it.to }

    /** Transitions that cross region boundaries (`from` and `to` not in the same region). */
    fun crossingRegions(stm: StateMachineSpec): List<Pair<RegionSpec, TransitionSpec>> =
        stm.allRegions().flatMap { r ->
            val names = r.states.map { it.name }.toSet()
            // A transition counts if either end lies outside this region's own states, and each
            // hit is paired with its region.
            r.transitions.filter { it.from !in names || it.to !in names }.map { r to it }
        }

    /** Un-reachable states within a region (from a region's initial state). */
    fun unreachable(stm: StateMachineSpec): List<String> =
        stm.allRegions().flatMap { r ->
            val reached = HashSet<String>()
            // Breadth-first walk from the initial name, even when that name is no state
            // (badInitial reports that case).
            val todo = ArrayDeque(listOf(r.initial))
            while (todo.isNotEmpty()) {
                val s = todo.removeFirst()
                // add returns false on a revisit, so cycles end; targets outside the region are
                // still expanded.
                if (reached.add(s)) r.transitions.filter { it.from == s }.forEach { todo.add(it.to) }
            }
            r.states.map { it.name }.filter { it !in reached }
        }

    /** Regions whose `initial` does not name an existing state. */
    fun badInitial(stm: StateMachineSpec): List<RegionSpec> =
        stm.allRegions().filter { r -> r.states.none { it.name == r.initial } }
}
