/*
 * Builds a function's body: action calls forward to one shared ActionsBuilder, while reactions are
 * collected apart, each with its own action list.
 */
package com.dralelia.mbse.core

/** The builder of a function's body. */
class FunctionBuilder {
    private val actions = ActionsBuilder()
    internal val reactions = ArrayList<Reaction>()

    fun call(function: String) = actions.call(function)
    fun sendSelf(signal: String) = actions.sendSelf(signal)
    fun sendOn(signal: String, port: String) = actions.sendOn(signal, port)
    fun accept(signal: String) = actions.accept(signal)
    fun decide(on: String, body: DecideBuilder.() -> Unit) = actions.decide(on, body)
    fun parallel(vararg branches: ActionsBuilder.() -> Unit) = actions.parallel(*branches)
    /**
     * A fresh ActionsBuilder keeps a reaction's actions out of the main body.
     */
    fun reaction(on: String, body: ActionsBuilder.() -> Unit) {
        reactions += Reaction(on, ActionsBuilder().apply(body).actions)
    }

    internal val body: List<Action>
        get() = actions.actions
}
