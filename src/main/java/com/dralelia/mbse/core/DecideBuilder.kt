/*
 * Accumulates guarded branches, in call order, for a decide action.
 */
package com.dralelia.mbse.core

/** Builder of the branches of a [decide] action. */
class DecideBuilder {
    internal val branches = ArrayList<Branch>()

    /** Branch taken when [on] holds. */
    fun branch(on: String, body: ActionsBuilder.() -> Unit) {
        // Each body gets a fresh ActionsBuilder, so branches share no actions.
        branches += Branch(on, ActionsBuilder().apply(body).actions)
    }
}
