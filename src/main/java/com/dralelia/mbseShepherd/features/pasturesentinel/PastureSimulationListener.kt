/*
 * Receives simulation execution callbacks and forwards them to PastureSimulationEngine.
 * createListenerInstance generates, at run time, a subclass of the simulation listener type whose
 * four named methods delegate to one shared instance of this class. ByteBuddy binds each callback
 * parameter by the position given in @Argument. Inputs that cannot be turned into a signal name or
 * a list of model elements are dropped without any log.
 */
package com.dralelia.mbseShepherd.features.pasturesentinel

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State

import net.bytebuddy.ByteBuddy
import net.bytebuddy.implementation.MethodDelegation
import net.bytebuddy.implementation.bind.annotation.Argument
import net.bytebuddy.implementation.bind.annotation.RuntimeType
import net.bytebuddy.matcher.ElementMatchers

class PastureSimulationListener {

    @RuntimeType
    fun executionStarted(@Argument(0) execution: Any?) {
        PastureSimulationEngine.onExecutionStarted()
    }

    @RuntimeType
    fun executionTerminated(@Argument(0) execution: Any?) {
        PastureSimulationEngine.onExecutionTerminated()
    }

    @RuntimeType
    fun eventTriggered(@Argument(0) signal: Any?) {
        // A null signal, or one whose name cannot be resolved, is ignored.
        val signalName = resolveSignalName(signal) ?: return
        PastureSimulationEngine.onEventTriggered(signalName)
    }

    @RuntimeType
    fun objectStateActivated(@Argument(0) context: Any?, @Argument(1) newState: State?) {
        if (newState == null || context == null) return
        // Only the Element entries of the fUML object's getTypes result are kept; nothing is
        // forwarded if none remain.
        val types = invokeGetTypes(context) ?: return
        val elements = types.filterIsInstance<Element>()
        if (elements.isEmpty()) return
        PastureSimulationEngine.onObjectStateActivated(elements, newState)
    }

    private fun resolveSignalName(signal: Any?): String? =
        signal?.let { PastureSimulationReflection.signalNameFromInstance(it) }

    private fun invokeGetTypes(fumlObject: Any): List<*>? {
        // getTypes is looked up on the run-time class, so any object exposing it works; a missing
        // method or a failed call yields null.
        return try {
            val method = fumlObject.javaClass.getMethod("getTypes")
            method.invoke(fumlObject) as List<*>
        } catch (e: ReflectiveOperationException) {
            null
        }
    }

    companion object {
        @Throws(ReflectiveOperationException::class)
        fun createListenerInstance(): Any {
            val listenerCls = Class.forName("com.nomagic.magicdraw.simulation.execution.SimulationExecutionListener")
            val callbacks = PastureSimulationListener()
            // The generated class is loaded relative to this class's class loader and built
            // through its no-argument constructor.
            return ByteBuddy()
                .subclass(listenerCls)
                .method(ElementMatchers.named("executionStarted"))
                .intercept(MethodDelegation.to(callbacks))
                .method(ElementMatchers.named("executionTerminated"))
                .intercept(MethodDelegation.to(callbacks))
                .method(ElementMatchers.named("eventTriggered"))
                .intercept(MethodDelegation.to(callbacks))
                .method(ElementMatchers.named("objectStateActivated"))
                .intercept(MethodDelegation.to(callbacks))
                .make()
                .load(PastureSimulationListener::class.java.classLoader)
                .loaded
                .getDeclaredConstructor()
                .newInstance()
        }
    }
}
