/*
 * Collects effect actions into one mutable list in the order the builder functions are called, and
 * each call appends exactly one action; decide and parallel first build their nested flows on
 * fresh builders.
 */
package com.dralelia.mbse.core

/** One complete sequential implicit flow of actions. */
class ActionsBuilder {
    internal val actions: ArrayList<Action> = arrayListOf()

    /** Named DSL function call. */
    fun call(function: String) {
        actions += Call(function)
    }

    /** Sends [signal] to the same lifeline. */
    fun sendSelf(signal: String) {
        actions += SendSelf(signal)
    }

    /** Sends [signal] on [port]. */
    fun sendOn(signal: String, port: String) {
        actions += SendOn(signal, port)
    }

    /** Accepts [signal]. */
    fun accept(signal: String) {
        actions += Accept(signal)
    }

    /** Ordered conditional on [on], with the branches built by [body]. */
    fun decide(on: String, body: DecideBuilder.() -> Unit) {
        val decide = DecideBuilder().apply(body)
        actions += Decide(on, decide.branches)
    }

    /** Structured fork/join: each branch is its own sequential flow. */
    fun parallel(vararg branches: ActionsBuilder.() -> Unit) {
        // Each branch lambda runs on its own new builder, so the branches' actions stay separate
        // and keep the order the lambdas were passed in.
        actions += Parallel(branches.map { branch -> ActionsBuilder().apply(branch).actions })
    }
}
