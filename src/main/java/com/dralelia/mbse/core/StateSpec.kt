package com.dralelia.mbse.core

/**
 * A state in the tree: entry/do/exit callbacks, optional nested regions, and an optional
 * refinement: [refines] names the coarser state this one refines, or is `null`.
 */
data class StateSpec(
  val name: String,
  val doFn: String? = null,
  val entry: String? = null,
  val exit: String? = null,
  val regions: List<RegionSpec> = emptyList(),
  val refines: String? = null,
)
