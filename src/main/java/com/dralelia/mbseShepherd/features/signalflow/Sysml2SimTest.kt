/*
 * Dispatches simtest calls by name for the open project. `start` clears `failure`, replaces
 * `starting` and returns before the engine is up. Until the simulation status reports ready,
 * `states` answers only from those two shared fields. The other commands read or drive the
 * project's simulation directly. Unknown names raise an error that lists the supported commands.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dassault_systemes.modeler.foundation.model.ModelElement
import com.dralelia.mbseShepherd.features.signalflow.scenario.Sysml2ScenarioEngine
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.mcp.Sysml2Runtime
import com.samares_engineering.omf.omf_core_framework.feature.mcp.Sysml2Simulation

/**
 * SysML v2 counterpart of [SimTestMcpProvider]: the simtest calls on a SysML v2
 * project, delegated to [Sysml2ScenarioEngine] and [Sysml2Simulation]:
 *
 *   start  -> prepare the scenario, then wait for it to start in the background;
 *             returns at once
 *   send   -> inject a signal, then step   (Sysml2Simulation.inject + step)
 *   states -> who is in which state now    (Sysml2Simulation.activeStates)
 *   trace  -> journal events since a cursor
 *   stop   -> halt the scenario engine
 *
 * Because `start` is asynchronous, the client polls `states` until `ready`.
 */
object Sysml2SimTest {

    // Background thread waiting for the engine to start, and its failure message.
    @Volatile private var starting: Thread? = null
    /**
     * Written by the start thread and read by `states` polls on another thread, hence volatile.
     */
    @Volatile private var failure: String? = null

    /**
     * Args are positional, and a map in a position is read as keyword arguments.
     */
    fun call(name: String, args: Array<Any?>): Any? {
        // Every command needs an open project, even `stop`, which does not use it.
        val p = Application.getInstance().project ?: error("no project is open")
        // Out-of-range positions give null instead of throwing, so optional arguments can be left
        // off.
        fun arg(i: Int) = args.getOrNull(i)?.toString()
        @Suppress("UNCHECKED_CAST")
        fun kwargs(i: Int) = args.getOrNull(i) as? Map<String, Any?>

        // The name is trimmed and lowercased first, so " States" selects the states branch.
        return when (name.trim().lowercase()) {

            // Launch the simulation of a part usage, given as an element, an id
            // or a name.
            "start" -> {
                // A string is tried first as an element id, then as a name. For a name, the first
                // part usage found in the walk wins. Any other argument type fails.
                val target = when (val a = args.firstOrNull()) {
                    is ModelElement -> a
                    is String -> Sysml2Runtime.find(p, a)
                        ?: Sysml2Runtime.walk(p).firstOrNull {
                            Sysml2Runtime.metaclass(it) == "PartUsage" &&
                                Sysml2Runtime.name(it) == a
                        }
                    else -> null
                } ?: throw IllegalArgumentException(
                    "start requires {elementId} or the name of a part usage to simulate"
                )
                // Wait for the start on a daemon thread, report back at once and
                // let the client poll `states` until ready.
                val started = Sysml2ScenarioEngine.prepare(target)
                // Cleared before the new thread starts, so an earlier start's error is not
                // reported for this one.
                failure = null
                // An earlier thread is not joined, and the field simply points at the newest one.
                Thread({
                    try { Sysml2ScenarioEngine.awaitStarted() }
                    catch (t: Throwable) {
                        // A throwable without a message is reported by its class's simple name.
                        val msg = t.message ?: t.javaClass.simpleName
                        if (Thread.currentThread() === starting) failure = msg
                        OMFLogger.warn("simtest SysML v2 start failed: $msg")
                    }
                }, "OMF simtest SysML v2 start").apply { isDaemon = true; starting = this; start() }
                // linkedMapOf keeps the reply's keys in this order.
                linkedMapOf("started" to started, "engine" to Sysml2ScenarioEngine.name,
                    "async" to true, "hint" to "poll simtest/states until ready")
            }
            "stop" -> { Sysml2ScenarioEngine.stop(); linkedMapOf("stopped" to true) }

            // Inject a signal into the instance at the path (the root when none),
            // then step twice. args: signal, instancePath?.
            "send" -> {
                val signal = arg(0) ?: throw IllegalArgumentException("send requires a signal name")
                // Blank and "<root>" both mean the root instance, which reaches inject as an empty
                // path.
                val path = arg(1)?.takeIf { it.isNotBlank() && it != "<root>" }
                Sysml2Simulation.inject(p, signal, path ?: "")
                // Each injection is always followed by exactly two steps.
                Sysml2Simulation.step(p, 2)
                linkedMapOf("sent" to signal, "into" to (path ?: "<root>"))
            }

            // Who is in which state now. While the simulation is not ready,
            // reports whether the start thread is still running and its error.
            // Optional filter: {paths: [...]}.
            "states" -> {
                val status = Sysml2Simulation.status(p)
                // Any value other than boolean true, including a missing key, counts as not ready.
                if (status["ready"] != true)
                    linkedMapOf<String, Any?>("ready" to false,
                        "starting" to (starting?.isAlive == true),
                        "error" to failure, "states" to emptyMap<String, Any?>())
                else {
                    // The root instance has an empty key, renamed "<root>" to match the path
                    // naming used by send.
                    val active = Sysml2Simulation.activeStates(p)
                        .mapKeys { (k, _) -> k.ifEmpty { "<root>" } }
                    val only = (kwargs(0)?.get("paths") as? List<*>)?.map { it.toString() }
                    // Requested paths with no active states map to an empty list rather than being
                    // dropped. For example, paths [a, b] with only a active gives {a: [...], b:
                    // []}.
                    val view = if (only == null) active
                        else only.associateWith { active[it] ?: emptyList<Any>() }
                    linkedMapOf("ready" to true, "busy" to status["busy"],
                        "runaway" to status["runaway"], "states" to view)
                }
            }

            // Journal events since a cursor, with the next cursor. args: {since?}.
            "trace" -> {
                // A missing or non-numeric `since` reads from 0, and fractions are truncated by
                // toInt.
                val since = (kwargs(0)?.get("since") as? Number)?.toInt() ?: 0
                val events = Sysml2Simulation.journal(p, since)
                // The cursor is read after the journal, and the client passes it back as the next
                // `since`.
                linkedMapOf("events" to events, "next" to Sysml2Simulation.cursor(p))
            }

            else -> throw IllegalArgumentException(
                "simtest/$name is Cameo Simulation Toolkit only (UML); " +
                    "on SysML v2: start, send, states, trace, stop"
            )
        }
    }
}
