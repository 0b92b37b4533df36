/*
 * Describes one function of a service and flattens its body and reactions into one action list,
 * visiting nested Decide and Parallel branches at any depth.
 */
package com.dralelia.mbse.core

/**
 * A function of a service. A technical function is declared without a trace.
 */
data class FunctionSpec(
    val name: String,
    val service: String = "",
    val kind: FunctionKind = FunctionKind.SERVICE,
    val body: List<Action> = emptyList(),
    val reactions: List<Reaction> = emptyList(),
    val tracesTo: String? = null,
    val refines: String? = null,
) {
    /** All actions in the body and the reactions, flattened; each reaction contributes an Accept of its trigger. */
    fun allActions(): List<Action> {
        val out = mutableListOf<Action>()
        // Pre-order walk: an action is added before its nested actions, and repeated actions are
        // kept.
        fun visit(a: Action) {
            out += a
            when (a) {
                is Decide -> a.branches.forEach { b -> b.actions.forEach { visit(it) } }
                is Parallel -> a.branches.forEach { b -> b.forEach { visit(it) } }
                else -> {}
            }
        }
        body.forEach { visit(it) }
        // Reactions come after the whole body, and each one adds its Accept before its steps.
        reactions.forEach { r ->
            out += Accept(r.on)
            r.steps.forEach { visit(it) }
        }
        return out
    }
}
