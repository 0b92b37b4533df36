/*
 * Exposes a "simtest" tool category that starts, drives and inspects a Cameo simulation entirely
 * through reflection, and hands SysML v2 projects to `Sysml2SimTest` instead. `start` registers a
 * generated execution listener once, then launches the simulation. Every listener callback goes to
 * `record`. `record` fills the shared histories (events, active states, state activations, send
 * actions) under the `events` lock, and it captures the root object and the execution context.
 * `send`, `states` and `objectMethods` resolve dotted part paths from that root through `child`,
 * and they call `ALH` methods that are picked by name and argument types. `start` must come first,
 * and the root object only appears once simulation callbacks have arrived, so callers pause before
 * reading traces or states.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.SignalOrigin
import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.uml.Finder
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class as Clazz
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryProvider
import com.samares_engineering.omf.omf_core_framework.feature.mcp.Sysml2Runtime
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import net.bytebuddy.ByteBuddy
import net.bytebuddy.description.method.MethodDescription
import net.bytebuddy.implementation.MethodDelegation
import net.bytebuddy.implementation.bind.annotation.AllArguments
import net.bytebuddy.implementation.bind.annotation.Origin
import net.bytebuddy.implementation.bind.annotation.RuntimeType
import net.bytebuddy.matcher.ElementMatchers

/**
 * Simulation test bench on top of `SimulationExecutionListener`, driven through reflection.
 *
 *   simtest/start  {elementId: <block/context>}
 *   simtest/states {paths?}                       → current active states per object
 *   simtest/send   {signal, path?}                → signal into the root or a part ("soi.autopilot")
 *   simtest/trace  {since?, methods?}             → recorded callbacks + active states
 *   simtest/stop
 *   simtest/alhMethods → method signatures of the `ALH` simulation class
 *   simtest/objectMethods {path?} → class + methods + describe of root/part (introspection)
 *
 * SysML v2 projects are handled by `Sysml2SimTest`.
 */
object SimTestMcpProvider : McpCategoryProvider {
    /**
     * Category name under which the operations returned by `list` are exposed.
     */
    override val category = "simtest"

    override val description =
        "Cameo simulation test bench. start({elementId} of the block to simulate, e.g. the " +
            "simulation context), send(signalName, path?) injects a signal into the root object or " +
            "into the part at path ('soi.autopilot'), trace({since?:index, methods?:[...]}) returns " +
            "recorded execution callbacks (state activations, triggered events...) and the current " +
            "active states per object, states({paths?:[..]}) = active states of every part object " +
            "(ALH.getActiveStates, walked from the root), stop(). Wait ~1 s between send and " +
            "trace/states."

    /**
     * These names are matched case-insensitively in `callCst`, so "alhMethods" reaches the
     * "alhmethods" branch.
     */
    override fun list(): List<String> =
        listOf("start", "send", "trace", "states", "stop", "alhMethods", "objectMethods")

    /**
     * With no open project, `sysml2` is false, so the Cameo path runs and fails later when it
     * needs the project.
     */
    override fun call(name: String, args: Array<Any?>): Any? {
        val project = Application.getInstance().project
        val sysml2 = project != null && Sysml2Runtime.isSysml2Project(project)
        return if (sysml2) Sysml2SimTest.call(name, args) else callCst(name, args)
    }

    /**
     * The operation name is trimmed and lowercased, so " Start " and "START" both select start.
     * Any name not listed throws IllegalArgumentException.
     */
    private fun callCst(name: String, args: Array<Any?>): Any? = when (name.trim().lowercase()) {
        "start" -> {
            // The first argument must already be a resolved Element. Any other value fails the
            // safe cast and throws.
            val el = args.firstOrNull() as? Element
                ?: throw IllegalArgumentException("start requires {elementId} of a block")
            start(el)
        }
        "send" -> {
            val sig = args.getOrNull(0)?.toString()
                ?: throw IllegalArgumentException("send requires a signal name")
            // A blank path is treated as null, which targets the root object.
            val path = args.getOrNull(1)?.toString()?.takeIf { it.isNotBlank() }
            send(sig, path)
        }
        "trace" -> trace(args.firstOrNull() as? Map<*, *> ?: emptyMap<Any, Any>())
        "states" -> states(args.firstOrNull() as? Map<*, *> ?: emptyMap<Any, Any>())
        "stop" -> stop()
        "alhmethods" -> methodsOf(alh())
        "objectmethods" -> {
            // A null path gives the root, "@context" gives the recorded execution context, and
            // "@execution" gives the handle returned by start. Any other path is folded part by
            // part: "soi.autopilot" becomes child(child(root, "soi"), "autopilot").
            val path = args.firstOrNull()?.toString()?.takeIf { it.isNotBlank() }
            val exec = execution ?: throw IllegalStateException("no execution")
            val target = when {
                path == null -> rootObject(exec)
                path == "@context" -> contextRef ?: throw IllegalStateException(
                    "no execution context recorded")
                path == "@execution" -> exec
                else -> path.split('.').fold(rootObject(exec)) { obj, part -> child(obj, part) }
            }
            // Reports the runtime class, its `describe` text and its public method signatures, to
            // help find which reflective calls exist.
            linkedMapOf(
                "class" to target.javaClass.name,
                "describe" to describe(target),
                "methods" to methodsOf(target.javaClass))
        }
        else -> throw IllegalArgumentException("Unknown simtest operation: $name")
    }

    /**
     * Handle returned by SimulationManager.execute. It is volatile because `record`, running on
     * the listener's callback thread, clears it on executionTerminated while tool calls read it.
     */
    @Volatile private var execution: Any? = null
    /**
     * Set once by `registerListener` and never reset, so the listener is registered at most once
     * per load of this object.
     */
    private var listener: Any? = null
    /**
     * Callback log, bounded by MAX_EVENTS with the oldest entry dropped first. It also serves as
     * the lock for `activeStates`, `activations`, `sends` and `counter`.
     */
    private val events = ArrayList<Map<String, Any?>>()
    /** Active state names, per described object. */
    private val activeStates = LinkedHashMap<String, LinkedHashSet<String>>()
    /**
     * Index given to the next recorded callback. It only grows, except for the reset in `start`,
     * and trace's "since" and `cursor` compare against it.
     */
    private var counter = 0
    /** Terminations requested by `stopExecution` whose callback has not arrived yet (under `events`). */
    private var pendingTerminations = 0
    /** Root object of the simulation, recorded from `objectCreated`. */
    @Volatile private var rootRef: Any? = null
    /** The simulated element (scope for homonymous signals). */
    @Volatile private var simulated: Element? = null

    /**
     * The listener is registered before execute so the first callbacks (objectCreated,
     * contextInitialized) are captured. Any previous run is terminated and every history is reset
     * before the new run begins.
     */
    private fun start(el: Element): Map<String, Any?> {
        registerListener()
        stopExecution()
        // The reset runs under the same lock as `record`, so a late callback from the previous run
        // cannot interleave with it halfway.
        synchronized(events) {
            events.clear(); activeStates.clear(); activations.clear(); sends.clear()
            counter = 0; rootRef = null; contextRef = null
        }
        // Looks for a static execute whose first parameter accepts this element's class and whose
        // second is a boolean. It is invoked with true.
        val cls = Class.forName(SIMULATION_MANAGER)
        val method = cls.methods.firstOrNull {
            Modifier.isStatic(it.modifiers) && it.name == "execute" && it.parameterCount == 2 &&
                it.parameterTypes[0].isAssignableFrom(el.javaClass) &&
                (it.parameterTypes[1] == Boolean::class.javaPrimitiveType ||
                    it.parameterTypes[1] == Boolean::class.javaObjectType)
        } ?: throw IllegalStateException("SimulationManager.execute(Element, boolean) not found")
        // Set before execution so that `resolveSignal` can use the simulated element's enclosing
        // scopes.
        simulated = el
        // Runs inside a session. A null handle means nothing started, and start throws.
        execution = withSession { method.invoke(null, el, true) }
            ?: throw IllegalStateException("simulation did not start")
        return linkedMapOf(
            "started" to (el as? NamedElement)?.name,
            "execution" to execution?.javaClass?.simpleName)
    }

    /**
     * Resolves the target object from the path, then the Signal element. When no element is found,
     * the plain name string is sent instead.
     */
    private fun send(signal: String, path: String?): Map<String, Any?> {
        val exec = execution ?: throw IllegalStateException("no execution: call simtest/start first")
        val root = rootObject(exec)
        val target = if (path == null) root else path.split('.').fold(root) { obj, part -> child(obj, part) }
        val sig = resolveSignal(signal, target)
        // Reports whether a Signal element ("by element") or only its name ("by name") was handed
        // to sendSignal.
        var mode = "by name"
        // Through the ALH bound to the simulation session when available, else the ALH class.
        withSession {
            val payload: Any = sig ?: signal
            if (sig != null) mode = "by element"
            // An ALH bound to the execution's session is preferred. Without one, `alhCall` uses a
            // static sendSignal or one on a shared ALH instance.
            val alh = sessionAlh(exec)
            if (alh != null) alhCallOn(alh, "sendSignal", payload, target)
            else alhCall("sendSignal", payload, target)
        }
        // Logs a synthetic "send(test)" entry so that trace shows test sends interleaved with
        // simulation callbacks.
        record("send(test)", listOf(signal, path ?: "<root>"))
        return linkedMapOf(
            "sent" to signal,
            "signalId" to sig?.id,
            "mode" to mode,
            "to" to (path ?: "<root>"),
            "target" to describe(target))
    }

    /**
     * Resolves the signal by name. When homonyms exist, keeps the one that the target's types
     * receive through a non-send occurrence.
     */
    private fun resolveSignal(name: String, target: Any): Signal? {
        // With no project open, the result is null and the caller falls back to sending by name.
        val app = Application.getInstance()
        val proj = app.project ?: return null
        val finder = Finder.byNameAllRecursively()
        val root = proj.primaryModel as Element
        // The extra filter keeps only signals whose name equals `name` exactly.
        val all = finder.find(root, arrayOf(Signal::class.java), name)
            .filterIsInstance<Signal>().filter { it.name == name }
        // No match returns null, and a single match is returned directly. Only homonyms go on to
        // the disambiguation below.
        if (all.size <= 1) return all.firstOrNull()
        // Collects the signals that the target's block types use through at least one occurrence
        // other than SEND, as reported by StmSignalScanner, so these are signals the target can
        // receive.
        val receivable = typesOf(target)
            .filterIsInstance<Clazz>()
            .flatMap { cls -> StmSignalScanner.scanBlock(cls).uses
                .filter { use -> use.occurrences.any { it.origin != SignalOrigin.SEND } }
                .map { it.signal } }
            .toSet()
        // The first homonym the target can receive wins, in finder order.
        all.firstOrNull { it in receivable }?.let { return it }
        // Otherwise prefer a homonym declared in an enclosing scope of the simulated element,
        // else the first one.
        var scope: Element? = simulated?.owner
        while (scope != null) {
            all.firstOrNull { s -> generateSequence(s as Element) { it.owner }.any { it == scope } }
                ?.let { return it }
            scope = scope.owner
        }
        // When no scope contains any homonym, the first one in finder order is used.
        return all.first()
    }

    /**
     * "since" defaults to 0, which returns everything still kept. A missing "methods" list means
     * no filter on callback names.
     */
    private fun trace(options: Map<*, *>): Map<String, Any?> {
        val since = (options["since"] as? Number)?.toInt() ?: 0
        val methods = (options["methods"] as? List<*>)?.map { it.toString() }?.toSet()
        // The snapshot is built under the lock. "next" is the current counter, so passing it back
        // as "since" returns only newer events. With next = 42, the next call returns events with
        // i >= 42. Entries older than the last MAX_EVENTS are already gone.
        return synchronized(events) {
            linkedMapOf(
                "next" to counter,
                "running" to (execution != null),
                "activeStates" to activeStates.mapValues { it.value.toList() },
                "events" to events.filter {
                    (it["i"] as Int) >= since && (methods == null || it["method"] in methods)
                })
        }
    }

    /**
     * Always reports stopped, even when nothing was running.
     */
    private fun stop(): Map<String, Any?> {
        stopExecution()
        return linkedMapOf("stopped" to true)
    }

    private fun stopExecution() {
        // The handle is cleared before terminating, so `running` is false immediately. Any
        // reflective failure during terminate is swallowed by runCatching.
        val e = execution ?: return
        execution = null
        synchronized(events) { pendingTerminations++ }
        val terminated = runCatching {
            val cls = Class.forName(SIMULATION_MANAGER)
            // When no static terminate accepts the handle's class, nothing is invoked.
            val m = cls.methods.firstOrNull {
                Modifier.isStatic(it.modifiers) && it.name == "terminate" &&
                    it.parameterCount == 1 && it.parameterTypes[0].isAssignableFrom(e.javaClass)
            }
            m?.invoke(null, e)
            m != null
        }.getOrDefault(false)
        if (!terminated) synchronized(events) { if (pendingTerminations > 0) pendingTerminations-- }
    }

    /** Calls the `ALH` method `name` whose parameters accept `args` (static, or on an ALH instance). */
    internal fun alhCall(name: String, vararg args: Any?): Any? {
        // Takes the first public method with this name and argument count whose parameter types
        // accept each argument. A null argument matches any parameter, and primitive parameters
        // are compared through their wrappers. For example, alhCall("getValue", obj, "soi") needs
        // a two-parameter getValue whose second parameter accepts a String. Instance methods run
        // on the instance returned by `alhInstance`.
        val cls = alh()
        val method = cls.methods.filter { it.name == name && it.parameterCount == args.size }
            .firstOrNull { m ->
                m.parameterTypes.zip(args)
                    .all { (t, a) -> a == null || boxed(t).isInstance(a) }
            } ?: throw IllegalStateException(
                "ALH.$name(${args.size} args) not found (alhMethods for diagnosis)")
        val target = if (Modifier.isStatic(method.modifiers)) null else alhInstance(cls)
        return method.invoke(target, *args)
    }

    /** Calls the method `name` on an `ALH` session object. */
    internal fun alhCallOn(alh: Any, name: String, vararg args: Any?): Any? {
        // Uses the same matching as `alhCall`, but searches the session object's own class and
        // invokes on that object.
        val method = alh.javaClass.methods.filter { it.name == name && it.parameterCount == args.size }
            .firstOrNull { m ->
                m.parameterTypes.zip(args)
                    .all { (t, a) -> a == null || boxed(t).isInstance(a) }
            } ?: throw IllegalStateException("ALH.$name(${args.size} args) not found")
        return method.invoke(if (Modifier.isStatic(method.modifiers)) null else alh, *args)
    }

    /** ALH instance bound to the simulation session of `exec`, or null. */
    internal fun sessionAlh(exec: Any): Any? {
        // Tries static getMainSession, then getSession, each taking the execution handle;
        // invocation errors count as no result. Failing both, it tries the first no-arg method of
        // the recorded context whose name contains "Session". The session found is passed to an
        // ALH constructor taking it. Any miss yields null, so `send` falls back to `alhCall`.
        val simCls = Class.forName(SIMULATION_MANAGER)
        var found: Any? = null
        for (m in listOf("getMainSession", "getSession")) {
            found = simCls.methods.firstOrNull { mm ->
                Modifier.isStatic(mm.modifiers) && mm.name == m && mm.parameterCount == 1 &&
                    mm.parameterTypes[0].isAssignableFrom(exec.javaClass)
            }?.let { runCatching { it.invoke(null, exec) }.getOrNull() }
            if (found != null) break
        }
        if (found == null) {
            val ctx = contextRef ?: return null
            found = ctx.javaClass.methods.firstOrNull { it.name.contains("Session") && it.parameterCount == 0 }
                ?.let { runCatching { it.invoke(ctx) }.getOrNull() }
        }
        val session = found ?: return null
        val ctor = alh().constructors.firstOrNull {
            it.parameterCount == 1 && it.parameterTypes[0].isAssignableFrom(session.javaClass)
        } ?: return null
        return runCatching { ctor.newInstance(session) }.getOrNull()
    }

    /** `ALH` instance via its static `getInstance`, else its no-arg constructor. */
    private fun alhInstance(cls: Class<*>): Any {
        // Uses a static no-arg getInstance when present. Otherwise it uses the declared no-arg
        // constructor, made accessible, which throws if there is none.
        cls.methods.firstOrNull {
            Modifier.isStatic(it.modifiers) && it.name == "getInstance" && it.parameterCount == 0
        }?.invoke(null)?.let { return it }
        val ctor = cls.getDeclaredConstructor().apply { isAccessible = true }
        return ctor.newInstance()
    }

    /**
     * Class.isInstance on a primitive class is false for every value, so primitive parameter types
     * are mapped to wrappers before matching. Only boolean, int, long and double are mapped.
     */
    private fun boxed(t: Class<*>): Class<*> = when (t) {
        Boolean::class.javaPrimitiveType -> Boolean::class.javaObjectType
        Int::class.javaPrimitiveType -> Int::class.javaObjectType
        Long::class.javaPrimitiveType -> Long::class.javaObjectType
        Double::class.javaPrimitiveType -> Double::class.javaObjectType
        else -> t
    }

    /**
     * Returns the first class in ALH_CLASSES that loads, and throws with all the tried names if
     * none does.
     */
    private fun alh(): Class<*> =
        ALH_CLASSES.firstNotNullOfOrNull { runCatching { Class.forName(it) }.getOrNull() }
            ?: throw IllegalStateException("Cameo ALH class not found (${ALH_CLASSES.joinToString()})")

    // ── State guards ──

    private const val SIMULATION_MANAGER = "com.nomagic.magicdraw.simulation.SimulationManager"
    /**
     * Candidate class names, tried in this order.
     */
    private val ALH_CLASSES = listOf(
        "com.nomagic.magicdraw.simulation.utils.ALH",
        "com.nomagic.magicdraw.simulation.ALH")

    /** Active states per object, keyed by dotted path (`<root>` = root). */
    private fun states(options: Map<*, *>): Map<String, Any?> {
        // Explicit paths are resolved with `objectAt`, and one unknown part makes the whole call
        // throw. Without paths, `statesWalk` collects the root and its parts down to three levels.
        val exec = execution ?: throw IllegalStateException("no execution: call simtest/start first")
        val root = rootObject(exec)
        val targets = LinkedHashMap<String, Any>()
        val wanted = (options["paths"] as? List<*>)?.map { it.toString() }
        if (wanted != null) {
            for (path in wanted) targets[path] = objectAt(root, path)
        } else {
            statesWalk(targets, root, "", 0)
        }
        // For each object, the states come from its own getActiveStates, then ALH.getActiveStates,
        // then ALH.getState, and each failure passes to the next step. Each State is expanded with
        // its enclosing states through owner.owner, so an active B inside composite A lists "B",
        // "A". Non-State values fall back to toString. A final failure reports the cause's
        // message.
        return linkedMapOf(
            "running" to (execution != null),
            "states" to targets.mapValues { (_, obj) ->
                // The object's own getActiveStates, else ALH.getActiveStates, else ALH.getState.
                runCatching {
                    obj.javaClass.methods.first { it.name == "getActiveStates" && it.parameterCount == 0 }.invoke(obj)
                }.recoverCatching {
                    alhCall("getActiveStates", obj)
                }.recoverCatching {
                    alhCall("getState", obj)
                }.fold(
                    onSuccess = { raw ->
                        when (raw) {
                            is Iterable<*> -> raw.toList()
                            is Array<*> -> raw.toList()
                            else -> listOfNotNull(raw)
                        }.flatMap { s ->
                            // Each state is listed together with its enclosing states.
                            generateSequence(s as? State) { it.owner?.owner as? State }
                                .map { it.name }
                                .toList()
                                .ifEmpty { listOf(s.toString()) }
                        }.distinct()
                    },
                    onFailure = { listOf("error: " + (it.cause ?: it).message) })
            })
    }

    /** A state activation recorded at event index `index`. */
    class StateActivation(val index: Int, val objectKey: String, val state: String)

    /** A `SendSignalAction` activation recorded at event index `index`, with its context object. */
    class SendRecord(
        val index: Int, val objectKey: String?, val action: SendSignalAction
    )

    /**
     * Callers take this index before acting, then pass it to `stateActivations` or `sendsSince` to
     * see only what happened afterwards.
     */
    internal fun cursor(): Int = synchronized(events) { counter }

    /** Describes the object at `path` in the running simulation. */
    internal fun objectKey(path: String): String {
        // Produces the same `describe` text that `record` stores as objKey, so the result can be
        // compared with activation and send keys.
        val exec = execution ?: throw IllegalStateException("no execution")
        return describe(objectAt(rootObject(exec), path))
    }

    /** Simulation still active (not terminated). */
    internal val running: Boolean
        get() = execution != null

    /**
     * Keeps entries with index >= since. Anything trimmed by MAX_EVENTS is no longer returned.
     */
    internal fun stateActivations(since: Int): List<StateActivation> =
        synchronized(events) { activations.filter { it.index >= since } }

    internal fun sendsSince(since: Int): List<SendRecord> =
        synchronized(events) { sends.filter { it.index >= since } }

    /** Resolve a dotted path among the object parts (`""` or `<root>` = root). */
    private fun objectAt(root: Any, path: String): Any {
        // Both "<root>" and "" select the root, matching the keys that `statesWalk` produces.
        if (path == "<root>" || path.isEmpty()) return root
        return path.split('.').fold(root) { obj, part -> child(obj, part) }
    }

    /**
     * Checks sources in order: the root captured from objectCreated, then no-arg getters on the
     * recorded context, then static SimulationManager getContext or getRootContext on the handle.
     * A null result moves on to the next candidate. Throws when none yields an object yet.
     */
    private fun rootObject(exec: Any): Any {
        rootRef?.let { return it }
        // Prefer the root object reachable from the recorded execution context.
        contextRef?.let { ctx ->
            for (name in listOf("getRootObject", "getObject", "getContextObject", "getRootContext")) {
                ctx.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 }
                    ?.let { m -> runCatching { m.invoke(ctx) }.getOrNull() }?.let { return it }
            }
        }
        val cls = Class.forName(SIMULATION_MANAGER)
        for (name in listOf("getContext", "getRootContext")) {
            val ctx = cls.methods.firstOrNull {
                Modifier.isStatic(it.modifiers) && it.name == name &&
                    it.parameterCount == 1 && it.parameterTypes[0].isAssignableFrom(exec.javaClass)
            }?.invoke(null, exec) ?: continue
            return ctx
        }
        throw IllegalStateException("simulation root object not available yet (retry in a second)")
    }

    /** Object of the part `name` of `obj`: `ALH.getValue` first, else the feature value of the attribute. */
    private fun child(obj: Any, name: String): Any {
        // ALH.getValue(obj, name) is tried first. A failure or a null result falls back to reading
        // the attribute reflectively.
        val v = runCatching { alhCall("getValue", obj, name) }.getOrNull()
        if (v != null) return unwrap(v)
        // Match the attribute by name, else by its type name.
        val attributes = typesOf(obj).filterIsInstance<Classifier>().flatMap { it.attribute }
        // A segment matches an attribute name first, and otherwise an attribute's type name, so a
        // part can also be addressed by its block's name.
        val part = attributes.firstOrNull { it.name == name }
            ?: attributes.firstOrNull { it.type?.name == name }
            ?: throw IllegalArgumentException("'$name' is not a part of ${describe(obj)}")
        // Reads getFeatureValue(attribute), then its getValues list, and returns the first value
        // unwrapped. A missing reader or an empty list throws.
        val fv = obj.javaClass.methods.firstOrNull { it.name == "getFeatureValue" && it.parameterCount == 1 }
            ?.invoke(obj, part)
            ?: throw IllegalStateException("cannot read part '$name' of ${describe(obj)} (alhMethods for diagnosis)")
        val values = fv.javaClass.methods.firstOrNull { it.name == "getValues" && it.parameterCount == 0 }
            ?.invoke(fv) as? List<*>
        return values?.firstOrNull()?.let(::unwrap)
            ?: throw IllegalStateException("part '$name' has no instance")
    }

    /**
     * A list is reduced to its first element recursively, and an empty list throws. Objects with
     * getReferent are replaced by their referent when it is non-null.
     */
    private fun unwrap(v: Any): Any {
        if (v is List<*>) return unwrap(v.firstOrNull() ?: throw IllegalStateException("empty value"))
        return v.javaClass.methods.firstOrNull { it.name == "getReferent" && it.parameterCount == 0 }
            ?.invoke(v) ?: v
    }

    /**
     * Any reflective failure, or a result that is not a List, yields an empty list, so callers
     * never see an exception from here.
     */
    private fun typesOf(obj: Any): List<*> =
        runCatching { obj.javaClass.getMethod("getTypes").invoke(obj) as? List<*> }.getOrNull()
            ?: emptyList<Any>()

    /**
     * The result doubles as the object key in recorded histories. Typed runtime objects render as
     * "obj<TypeA, TypeB>@<identity hash>", which is stable for the same object. Other values show
     * their class simple name and the first 80 characters of toString.
     */
    private fun describe(v: Any?): String = when (v) {
        null -> "null"
        is NamedElement -> "${v.humanType} '${v.name}'"
        is Element -> v.humanType
        is String, is Number, is Boolean -> v.toString()
        else -> {
            val types = typesOf(v).mapNotNull { (it as? NamedElement)?.name }
            if (types.isNotEmpty()) "obj<${types.joinToString()}>@${Integer.toHexString(System.identityHashCode(v))}"
            else "${v.javaClass.simpleName}:${v.toString().take(80)}"
        }
    }

    /**
     * Generates a subclass of the listener interface with ByteBuddy, routing every method declared
     * by that interface to `TraceInterceptor`. It is loaded in this provider's class loader and
     * registered through SimulationManager's static method.
     */
    private fun registerListener() {
        if (listener != null) return
        val ifaceCls = Class.forName(LISTENER)
        val impl = ByteBuddy()
            .subclass(ifaceCls)
            .method(ElementMatchers.isDeclaredBy<MethodDescription>(ifaceCls))
            .intercept(MethodDelegation.to(TraceInterceptor()))
            .make().load(SimTestMcpProvider::class.java.classLoader).loaded.getDeclaredConstructor().newInstance()
        val m = Class.forName(SIMULATION_MANAGER)
            .getMethod("registerSimulationExecutionListener", ifaceCls)
        m.invoke(null, impl)
        listener = impl
    }

    class TraceInterceptor {
        @RuntimeType
        fun intercept(@Origin method: Method, @AllArguments args: Array<Any?>): Any? {
            runCatching { record(method.name, args.toList()) }
            return when (method.returnType) {
                Boolean::class.javaPrimitiveType -> false
                Int::class.javaPrimitiveType -> 0
                else -> null
            }
        }
    }

    /** Recorded state activations and send-action activations, each bounded by [MAX_EVENTS]. */
    private val activations = ArrayList<StateActivation>()
    /**
     * Send-action history, bounded by MAX_EVENTS like `activations`.
     */
    private val sends = ArrayList<SendRecord>()
    /** Execution context recorded from `contextInitialized`/`executionStarted`. */
    @Volatile private var contextRef: Any? = null

    /**
     * The root is the second argument of the first objectCreated whose first argument is null. The
     * context is the first argument of the first contextInitialized or executionStarted. Both are
     * set only once per run, outside the lock, and arguments are described before the lock is
     * taken.
     */
    internal fun record(method: String, args: List<Any?>) {
        if (method == "objectCreated" && args.getOrNull(0) == null && rootRef == null) rootRef = args.getOrNull(1)
        if ((method == "contextInitialized" || method == "executionStarted") && contextRef == null) {
            contextRef = args.getOrNull(0)
        }
        val described = args.map { describe(it) }
        synchronized(events) {
            val lk = method.lowercase()
            val objKey = described.getOrNull(0) ?: "?"
            // The second callback argument names the state for state callbacks.
            val stateName = (args.getOrNull(1) as? NamedElement)?.name
            // State callbacks are recognised by name alone. A lowercased name containing "state"
            // and "activated" or "entered" (but not "deactivated") adds the state, so
            // "stateActivated" adds and "stateDeactivated" removes. Only real State arguments go
            // into `activations`.
            if (stateName != null && "state" in lk &&
                ("activated" in lk || "entered" in lk) && "deactivated" !in lk) {
                activeStates.getOrPut(objKey) { LinkedHashSet() }.add(stateName)
                if (args.getOrNull(1) is State) {
                    activations.add(StateActivation(counter, objKey, stateName))
                    if (activations.size > MAX_EVENTS) activations.removeAt(0)
                }
            }
            if (stateName != null && "state" in lk && ("deactivated" in lk || "exited" in lk)) {
                activeStates[objKey]?.remove(stateName)
            }
            // Send actions: keep the context object executing them.
            val action = args.getOrNull(0) as? SendSignalAction
            // For elementActivated on a SendSignalAction, the third argument's getContextObject
            // identifies the sending object. The sender is null when that object is absent or has
            // no such method.
            if (action != null && lk == "elementactivated") {
                val sender = args.getOrNull(2)?.let { ctx ->
                    runCatching { ctx.javaClass.getMethod("getContextObject").invoke(ctx) }.getOrNull()
                }
                sends.add(SendRecord(counter, sender?.let(::describe), action))
                if (sends.size > MAX_EVENTS) sends.removeAt(0)
            }
            // Termination clears the handle, so `running` and trace's "running" become false
            // without calling stop. A termination requested by `stopExecution` is consumed
            // without touching the handle, which may already belong to a newer run.
            if (lk == "executionterminated") {
                if (pendingTerminations > 0) pendingTerminations-- else execution = null
            }
            // Post-increment makes the first event index 0, and leaves `counter` equal to the next
            // index to be assigned.
            val idx = counter++
            events.add(linkedMapOf("i" to idx, "method" to method, "args" to described))
            if (events.size > MAX_EVENTS) events.removeAt(0)
        }
    }

    /**
     * Inherited Object methods are dropped. Each remaining method renders as, for example, "static
     * sendSignal(Object, Object): void", and overloads that look the same after simplification are
     * merged by distinct.
     */
    private fun methodsOf(cls: Class<*>): List<String> {
        return cls.methods
            .filter { it.declaringClass != Any::class.java }
            .map { m ->
                val mod = if (Modifier.isStatic(m.modifiers)) "static " else ""
                "$mod${m.name}(${m.parameterTypes.joinToString { it.simpleName }}): ${m.returnType.simpleName}"
            }
            .distinct().sorted()
    }

    /**
     * An already open session is reused as is. Otherwise a session named "MCP:simtest" wraps the
     * block and is closed in finally, even when the block throws, if it is still open.
     */
    private fun <T> withSession(block: () -> T): T {
        val app = Application.getInstance()
        val proj = app.project ?: throw IllegalStateException("No project is open")
        val mgr = SessionManager.getInstance()
        // Reuse an open session; otherwise run inside a session of its own.
        if (mgr.isSessionCreated(proj)) return block()
        mgr.createSession(proj, "MCP:simtest")
        return try {
            block()
        } finally {
            if (mgr.isSessionCreated(proj)) mgr.closeSession(proj)
        }
    }

    /**
     * Interface the generated listener implements.
     */
    private const val LISTENER = "com.nomagic.magicdraw.simulation.execution.SimulationExecutionListener"

    /** Upper bound of each recorded history. */
    private const val MAX_EVENTS = 5000

    /** Collects an object and its part objects by dotted path, down to 3 levels. */
    private fun statesWalk(targets: LinkedHashMap<String, Any>, obj: Any, path: String, depth: Int) {
        // The root is keyed "<root>" and parts by dotted path, such as "soi.autopilot". Recursion
        // stops at depth 3. Parts are owned non-port attributes typed by a Class, keyed by name or
        // else by type name. Unreadable parts are skipped.
        targets[path.ifEmpty { "<root>" }] = obj
        if (depth >= 3) return
        val parts = typesOf(obj).filterIsInstance<Clazz>().flatMap { it.ownedAttribute }
            .filter { it !is Port && it.type is Clazz }
        for (p in parts) {
            val key = p.name?.takeIf { it.isNotEmpty() } ?: p.type?.name ?: continue
            val v = runCatching { child(obj, key) }.getOrNull() ?: continue
            statesWalk(targets, v, if (path.isEmpty()) key else "$path.$key", depth + 1)
        }
    }

}
