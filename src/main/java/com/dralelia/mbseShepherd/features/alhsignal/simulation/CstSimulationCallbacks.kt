/*
 * Turns simulation execution callbacks into progress log lines and into signal events handed to
 * the shared dispatcher. createListenerInstance builds a runtime subclass of the simulation
 * listener type. All seven of its callback methods delegate to one CstSimulationCallbacks
 * instance, so the execution id held by that instance is shared by every callback.
 * executionStarted must run first for events to carry an id, and executionTerminated clears the id
 * and empties the block state registry. Elements, triggers and fUML objects are read through the
 * UML API or, where their runtime type is not known, by reflecting getSignal, getTypes and
 * getMainSession, and the companion helpers turn each of them into zero or more
 * SimulationSignalEvent values.
 */
package com.dralelia.mbseShepherd.features.alhsignal.simulation

import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.Action
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.actions.mdcompleteactions.AcceptEventAction
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Operation
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Trigger
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.Message
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.SimulationSignalDispatcher
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.SimulationSignalEvent
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.state.BlockStateMonitorRegistry
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.trace.ActivityActionVisit
import net.bytebuddy.ByteBuddy
import net.bytebuddy.implementation.MethodDelegation
import net.bytebuddy.implementation.bind.annotation.Argument
import net.bytebuddy.implementation.bind.annotation.RuntimeType
import net.bytebuddy.matcher.ElementMatchers
import java.util.Optional

/**
 * ByteBuddy delegate for `com.nomagic.magicdraw.simulation.execution.SimulationExecutionListener`.
 *
 * Callbacks log simulation progress and dispatch signal events built from triggered
 * signal instances, sequence messages, send-signal actions, transitions and accept-event actions.
 */
class CstSimulationCallbacks {

    /**
     * Id stamped on every dispatched event. It is empty before executionStarted and after
     * executionTerminated, so events raised outside a run carry an empty id.
     */
    private var currentExecutionId: String = ""

    /** Counts the actions activated in the current run, from 1; executionStarted starts it again. */
    private var actionIndex = 0

    /**
     * Runs when a run begins and stores the run's id before anything is logged, so later callbacks
     * of the same run share it.
     */
    @RuntimeType
    fun executionStarted(@Argument(0) execution: Any?) {
        currentExecutionId = resolveExecutionId(execution)
        actionIndex = 0
        AlhSimulationUiLog.info("[ALH] execution started")
    }

    @RuntimeType
    fun executionTerminated(@Argument(0) execution: Any?) {
        AlhSimulationUiLog.info("[ALH] execution terminated")
        currentExecutionId = ""
        // Clearing the registry here means monitors registered by objectStateActivated during this
        // run do not carry over into the next run.
        BlockStateMonitorRegistry.getInstance().clearAll()
    }

    /**
     * Dispatches a signal event built from the triggered signal instance, if its signal
     * name can be resolved.
     */
    @RuntimeType
    fun eventTriggered(@Argument(0) signal: Any?) {
        // An instance that is null, or whose signal name cannot be resolved or is empty, yields an
        // empty Optional, and nothing is dispatched.
        fromSignalInstance(signal, currentExecutionId).ifPresent { event ->
            SimulationSignalDispatcher.getInstance().dispatch(event)
        }
    }

    /**
     * Logs the activated element and dispatches the signal events it carries, unless the
     * element lies inside one of the skipped behaviors.
     */
    @RuntimeType
    fun elementActivated(
        @Argument(0) element: Element?,
        @Argument(1) values: Collection<*>?,
    ) {
        // The owner-chain check runs before logging, so an element nested anywhere under a skipped
        // behavior produces neither a log line nor an event.
        if (isInsideHotActivity(element)) return
        // For a Message this step also dispatches its signal event. fromActivatedElement returns
        // nothing for messages, so each message is dispatched exactly once.
        logElementActivated(element, currentExecutionId)
        if (element is Action) ActivityActionTraceNotifier.notifyActionActivated(ActivityActionVisit(element, ++actionIndex))
        fromActivatedElement(element, values, currentExecutionId).forEach { event ->
            SimulationSignalDispatcher.getInstance().dispatch(event)
        }
    }

    /**
     * @param operation UML Operation being invoked (CallOperation path).
     * @param target simulated object the operation is called on
     * @param sync  whether it's a synchronous call
     */
    @RuntimeType
    fun operationCalled(
        @Argument(0) operation: Operation?,
        @Argument(1) parameterValues: Any?,
        @Argument(2) caller: Any?,
        @Argument(3) target: Any?,
        @Argument(4) sync: Boolean,
    ) {
        // Operation calls are only logged and never dispatch signal events.
        if (operation == null) return
        // Falls back to "unknown" when the target is null or exposes no types.
        val targetName = resolveFumlTypeName(target)
        AlhSimulationUiLog.info("[ALH] Operation ${operation.name} target=$targetName sync=$sync")
    }

    /**
     * @param behavior  UML Activity/Behavior being called
     * @param target object that the behavior is called on
     * @param sync whether it's a synchronous call
     */
    @RuntimeType
    fun behaviorCalled(
        @Argument(0) behavior: Behavior?,
        @Argument(1) parameterValues: Any?,
        @Argument(2) caller: Any?,
        @Argument(3) target: Any?,
        @Argument(4) sync: Boolean,
    ) {
        if (behavior == null) return
        // Calls to the listed behaviors are dropped by exact name match, which matches the
        // owner-chain filter used in elementActivated.
        if (behavior.name in HOT_ACTIVITY_LOOP) return
        val targetName = resolveFumlTypeName(target)
        AlhSimulationUiLog.info("[ALH] Behavior ${behavior.name} target=$targetName")
    }

    /**
     * @param context   the object whose state changed
     * @param newState  the State now  active
     */
    @RuntimeType
    fun objectStateActivated(
        @Argument(0) context: Any?,
        @Argument(1) newState: State?,
    ) {
        // Both arguments are required: the state is what gets recorded, and the context supplies
        // the classifiers that key the monitors.
        if (newState == null || context == null) return
        // Reflect `getTypes()` on the fUML object to find its classifiers.
        val types = invokeGetTypes(context) ?: return
        val registry = BlockStateMonitorRegistry.getInstance()
        for (type in types) {
            // Only classifiers that are UML elements can key a monitor, so any other entries
            // returned by getTypes are ignored.
            if (type is Element) {
                // Failures are caught per type, so one failing monitor does not stop the remaining
                // types of the same object from being updated. An object with two classifiers gets
                // its new state recorded and notified under each of them.
                try {
                    val monitor = registry.register(type)
                    monitor.setCurrentState(newState)
                    BlockStateChangeNotifier.notifyStateChanged(monitor, newState)
                } catch (e: RuntimeException) {
                    // Logs the state name and the exception message, then moves on to the next
                    // type.
                    AlhSimulationUiLog.info("[ALH] state monitor failed for ${newState.name}: ${e.message}")
                }
            }
        }
    }

    companion object {

        /** Behaviors whose calls are not logged and inside which activated elements are skipped. */
        private val HOT_ACTIVITY_LOOP = setOf(
            "Compute target position",
            "store Predator location",
            "Send Predator location",
            "define if predator enter tracking perimeter",
        )

        /**
         * Walks from the element up through its owners and returns true at the first NamedElement
         * whose name is in HOT_ACTIVITY_LOOP, counting the element itself. A null element, or a
         * chain that reaches a null owner without a match, returns false.
         */
        private fun isInsideHotActivity(element: Element?): Boolean {
            var current: Element? = element
            while (current != null) {
                if (current is com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement &&
                    current.name in HOT_ACTIVITY_LOOP
                ) {
                    return true
                }
                current = current.owner
            }
            return false
        }

        /** Create a live `SimulationExecutionListener` instance by ByteBuddy-subclassing the MD type. */
        @Throws(ReflectiveOperationException::class)
        fun createListenerInstance(): Any {
            // Throws ClassNotFoundException, which is a ReflectiveOperationException, when the
            // listener type cannot be loaded.
            val listenerBase = Class.forName("com.nomagic.magicdraw.simulation.execution.SimulationExecutionListener")
            // One callbacks instance backs all seven intercepted methods, and that is what lets
            // them share currentExecutionId.
            val callbacks = CstSimulationCallbacks()
            // Each listener method is matched by name alone, and MethodDelegation binds its
            // arguments by the @Argument positions on the callback of the same name. The generated
            // class is loaded through this class's class loader and created with its no-argument
            // constructor.
            return ByteBuddy()
                .subclass(listenerBase)
                .method(ElementMatchers.named<net.bytebuddy.description.method.MethodDescription>("executionStarted"))
                .intercept(MethodDelegation.to(callbacks))
                .method(ElementMatchers.named<net.bytebuddy.description.method.MethodDescription>("executionTerminated"))
                .intercept(MethodDelegation.to(callbacks))
                .method(ElementMatchers.named<net.bytebuddy.description.method.MethodDescription>("eventTriggered"))
                .intercept(MethodDelegation.to(callbacks))
                .method(ElementMatchers.named<net.bytebuddy.description.method.MethodDescription>("elementActivated"))
                .intercept(MethodDelegation.to(callbacks))
                .method(ElementMatchers.named<net.bytebuddy.description.method.MethodDescription>("operationCalled"))
                .intercept(MethodDelegation.to(callbacks))
                .method(ElementMatchers.named<net.bytebuddy.description.method.MethodDescription>("behaviorCalled"))
                .intercept(MethodDelegation.to(callbacks))
                .method(ElementMatchers.named<net.bytebuddy.description.method.MethodDescription>("objectStateActivated"))
                .intercept(MethodDelegation.to(callbacks))
                .make()
                .load(CstSimulationCallbacks::class.java.classLoader)
                .loaded
                .getDeclaredConstructor()
                .newInstance()
        }

        /**
         * Only Message elements are handled. The message and its signature label are logged, and a
         * SequenceMessage event is dispatched only when the signature is a Signal, so a message
         * whose signature is an operation is logged but raises no event.
         */
        private fun logElementActivated(element: Element?, executionId: String) {
            if (element == null) return
            when (element) {
                is Message -> {
                    val signature = element.signature
                    val signatureName = namedElementLabel(signature)
                    AlhSimulationUiLog.info(
                        "[ALH] Sequence message=${element.humanName} signature=$signatureName",
                    )
                    if (signature is Signal) {
                        SimulationSignalDispatcher.getInstance().dispatch(
                            SimulationSignalEvent(
                                signature.name,
                                element,
                                null,
                                executionId,
                                "SequenceMessage",
                            ),
                        )
                    }
                }
                else -> Unit
            }
        }

        private fun namedElementLabel(element: com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement?): String {
            // Falls back from humanName to name and then to "?", so a null element or missing
            // labels never yield null.
            element ?: return "?"
            return element.humanName ?: element.name ?: "?"
        }

        /**
         * Gives the label of the first classifier returned by getTypes: its humanName when it is a
         * NamedElement, otherwise its toString. A null object, failed reflection or an empty list
         * all give "unknown".
         */
        private fun resolveFumlTypeName(fumlObject: Any?): String {
            if (fumlObject == null) return "unknown"
            val types = invokeGetTypes(fumlObject) ?: return "unknown"
            if (types.isEmpty()) return "unknown"
            val first = types[0]
            return if (first is com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement) {
                first.humanName
            } else first.toString()
        }

        /**
         * Uses the hash code of getMainSession() as the id, so callbacks that see the same session
         * object get the same id. If that call returns null, or the method is absent and
         * NoSuchMethodException is raised, the execution's own hash code is used instead.
         */
        private fun resolveExecutionId(execution: Any?): String {
            if (execution == null) return ""
            return try {
                val run = execution.javaClass.getMethod("getMainSession").invoke(execution)
                run?.hashCode()?.toString() ?: execution.hashCode().toString()
            } catch (ignored: ReflectiveOperationException) {
                execution.hashCode().toString()
            }
        }

        /**
         * Calls getTypes() on an fUML object by reflection. A null result means the method could
         * not be found or invoked, and every caller treats that as having no types.
         */
        private fun invokeGetTypes(fumlObject: Any): List<*>? {
            return try {
                fumlObject.javaClass.getMethod("getTypes").invoke(fumlObject) as List<*>
            } catch (ignored: ReflectiveOperationException) {
                null
            }
        }

        /**
         * Requires a non-empty signal name. The event source is the UML Signal when one is found,
         * otherwise the first classifier element, and it may be null.
         */
        private fun fromSignalInstance(signal: Any?, executionId: String): Optional<SimulationSignalEvent> {
            if (signal == null) return Optional.empty()
            val signalName = resolveSignalNameFromInstance(signal) ?: return Optional.empty()
            if (signalName.isEmpty()) return Optional.empty()
            val source = resolveClassifierElement(signal)
            return Optional.of(
                SimulationSignalEvent(
                    signalName,
                    source,
                    null,
                    executionId,
                    "eventTriggered",
                ),
            )
        }

        /**
         * A send-signal action yields one event for its signal, or none when it has no signal.
         * Transitions and accept-event actions yield one event per signal trigger, joined by
         * flatMap; for example, a transition with triggers on two signals and one time event gives
         * two events. Any other element kind yields none.
         */
        private fun fromActivatedElement(
            element: Element?,
            values: Collection<*>?,
            executionId: String,
        ): List<SimulationSignalEvent> {
            if (element == null) return emptyList()
            when (element) {
                is SendSignalAction -> {
                    val signal = element.signal ?: return emptyList()
                    return listOf(
                        SimulationSignalEvent(
                            signal.name,
                            element,
                            null,
                            executionId,
                            "SendSignalAction",
                        ),
                    )
                }
                is Transition -> return element.getTrigger().flatMap {
                    signalEventFromTrigger(it, element, executionId, "TransitionSignalEvent")
                }
                is AcceptEventAction -> return element.getTrigger().flatMap {
                    signalEventFromTrigger(it, element, executionId, "AcceptEventAction")
                }
                else -> return emptyList()
            }
        }

        private fun signalEventFromTrigger(
            trigger: Trigger,
            source: Element,
            executionId: String,
            context: String,
        ): List<SimulationSignalEvent> {
            // A trigger with no event, with a non-signal event such as a time or call event, or
            // with a signal event that has no signal produces an empty list.
            val event = trigger.event ?: return emptyList()
            if (event !is SignalEvent) return emptyList()
            val signal = event.signal ?: return emptyList()
            return listOf(
                SimulationSignalEvent(
                    signal.name,
                    source,
                    null,
                    executionId,
                    context,
                ),
            )
        }

        /**
         * Null and empty names both become null, so callers deal with only one absent case.
         */
        private fun resolveSignalNameFromInstance(signal: Any): String? {
            var name = resolveUmlSignalFromInstance(signal)?.name
            if (!name.isNullOrEmpty()) return name
            return null
        }

        /**
         * Tries getSignal() first. If that method is absent or returns something other than a
         * Signal, the first entry of getTypes() is used when it is a Signal; otherwise the result
         * is null.
         */
        private fun resolveUmlSignalFromInstance(signal: Any): Signal? {
            try {
                val getSignal = signal.javaClass.getMethod("getSignal")
                val umlSignal = getSignal.invoke(signal)
                if (umlSignal is Signal) return umlSignal
            } catch (ignored: ReflectiveOperationException) {
                // No getSignal(); fall through to types
            }
            val types = invokeGetTypes(signal) ?: return null
            if (types.isEmpty()) return null
            val classifier = types[0]
            return classifier as? Signal
        }

        /**
         * Prefers the resolved Signal. Failing that, the first classifier is returned when it is
         * an Element, so the event source may be a non-signal classifier or null.
         */
        private fun resolveClassifierElement(signal: Any): Element? {
            resolveUmlSignalFromInstance(signal)?.let { return it }
            val types = invokeGetTypes(signal) ?: return null
            if (types.isEmpty()) return null
            return types[0] as? Element
        }
    }
}
