/*
 * Walks a tree in which regions hold states and states hold nested regions, with each walk
 * collecting into one list through a local recursive visit. allTransitions builds on allRegions,
 * so transitions of nested regions are included.
 */
package com.dralelia.mbse.core

/**
 * A hierarchical state machine: top-level regions whose states may in turn hold nested
 * regions.
 */
data class StateMachineSpec(val regions: List<RegionSpec>) {
  /** Every state in the tree, depth-first, document order. */
  fun allStates(): List<StateSpec> {
    val out = ArrayList<StateSpec>()
    fun visit(r: RegionSpec) {
      // A state is added before its nested states, so parents precede children.
      r.states.forEach { s -> out.add(s); s.regions.forEach(::visit) }
    }
    regions.forEach(::visit)
    return out
  }

  /** Every region in the tree (the top-level ones plus each nested one), document order. */
  fun allRegions(): List<RegionSpec> {
    val out = ArrayList<RegionSpec>()
    fun visit(r: RegionSpec) {
      // A region is added before the regions nested under its states.
      out.add(r)
      r.states.forEach { s -> s.regions.forEach(::visit) }
    }
    regions.forEach(::visit)
    return out
  }

  /** Every transition in any region of any state. */
  fun allTransitions(): List<TransitionSpec> = allRegions().flatMap { it.transitions }
}
