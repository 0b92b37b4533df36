/*
 * Adapts the ScenarioEngine contract to SimTestMcpProvider, mostly through string-named calls.
 * start must come first, because it stores the context that runtimePath needs. Callers take cursor
 * before acting. They later pass it to activations and sends to get only the events recorded since
 * then.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.dralelia.mbseShepherd.features.signalflow.SimTestMcpProvider
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class

/**
 * Runs scenarios against the Cameo Simulation Toolkit model simulation. A thin adapter: every
 * interaction goes through [SimTestMcpProvider], whose cursor-based queries let [activations] and
 * [sends] hand back only what happened since the cursor.
 */
object CstScenarioEngine : ScenarioEngine {

    /**
     * Engine name exposed through ScenarioEngine.
     */
    override val name = "Cameo Simulation Toolkit"

    /** The context chosen when the scenario started; used to resolve context-relative paths. */
    @Volatile private var context: Class? = null

    /**
     * The resolved context is stored before the simulation starts. A null context name returns an
     * empty string.
     */
    override fun start(definition: ScenarioDefinition): String {
        val ctx = ScenarioPlayer.resolveContext(definition)
        context = ctx
        SimTestMcpProvider.call("start", arrayOf(ctx))
        return ctx.name ?: ""
    }

    override fun runtimePath(definition: ScenarioDefinition, path: String): String? {
        // Returns null until start has stored a context.
        val ctx = context ?: return null
        return ScenarioContext.runtimePath(definition, ctx, path)
    }

    override fun objectKey(runtimePath: String): String = SimTestMcpProvider.objectKey(runtimePath)

    override fun send(signal: String, into: String?) {
        // A null target is passed through unchanged.
        SimTestMcpProvider.call("send", arrayOf(signal, into))
    }

    @Suppress("UNCHECKED_CAST")
    override fun states(runtimePaths: List<String>): Map<String, List<String>> {
        // The response must be a map holding a "states" map keyed by runtime path.
        val o = SimTestMcpProvider.call("states", arrayOf(mapOf("paths" to runtimePaths))) as Map<String, Any?>
        val read = o["states"] as Map<String, Any?>
        // A value that is not a list becomes empty, and list items are stringified. For example,
        // {"a": ["On", 1], "b": null} gives a→["On","1"] and b→[].
        return read.mapValues { (it.value as? List<*>)?.map(Any?::toString) ?: emptyList() }
    }

    override fun cursor(): Int = SimTestMcpProvider.cursor()

    override fun activations(cursor: Int): List<Pair<String, String>> =
        SimTestMcpProvider.stateActivations(cursor).map { it.objectKey to it.state }

    override fun sends(cursor: Int): List<SentSignal> = SimTestMcpProvider.sendsSince(cursor).map { r ->
        val name = r.action.signal?.name ?: r.action.name ?: ""
        SentSignal(r.objectKey, name, r.action.onPort?.name, r.action)
    }

    override fun stop() {
        SimTestMcpProvider.call("stop", arrayOf())
    }
}
