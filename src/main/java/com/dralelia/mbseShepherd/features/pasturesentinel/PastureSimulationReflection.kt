/*
 * Finds the open project's SOI block and signals by name in the UML model, and drives the
 * SimulationManager and ALH simulation classes by reflection, loading them by class name at run
 * time. The usual order is: requireOpenProject, findSoiClassifier, startExecution to get a
 * simulation result, resolveRuntimeTarget to get the runtime context from that result, sendSignal
 * with a signal name and that context, and terminateExecution at the end. Every failure is an
 * IllegalStateException carrying a short code such as "no-project", "no-machine", "no-execution"
 * or "unknown-signal".
 */
package com.dralelia.mbseShepherd.features.pasturesentinel

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.uml.Finder
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Centralise l'accès réflexif à SimulationManager et ALH.
 */
object PastureSimulationReflection {

    private const val SIMULATION_MANAGER = "com.nomagic.magicdraw.simulation.SimulationManager"
    /**
     * Candidate class names, tried in this order; sendSignal uses the first one that loads.
     */
    private val ALH_CLASSES = listOf(
        "com.nomagic.magicdraw.simulation.utils.ALH",
        "com.nomagic.magicdraw.simulation.ALH"
    )

    fun requireOpenProject(): Project {
        return Application.getInstance().project
            ?: throw IllegalStateException("no-project")
    }

    /**
     * Tries each name in PastureSentinelCatalog.SOI_BLOCK_NAMES in catalog order and returns the
     * first unique UML Class match. A later name is tried only when earlier names match no class
     * at all.
     */
    fun findSoiClassifier(project: Project): Element {
        for (name in PastureSentinelCatalog.SOI_BLOCK_NAMES) {
            val matches = findElementsByName(project, name)
                .filterIsInstance<com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class>()
            // An ambiguous name stops the whole search with "no-machine" instead of falling
            // through to the next catalog name.
            if (matches.size > 1) {
                throw IllegalStateException("no-machine")
            }
            matches.firstOrNull()?.let { return it }
        }
        throw IllegalStateException("no-machine")
    }

    /**
     * Unlike findSoiClassifier, duplicates are allowed: if several signals share the name, the
     * first one collected wins (model order, then finder order).
     */
    fun findSignalByName(project: Project, signalName: String): Signal {
        val signals = findElementsByName(project, signalName)
            .filterIsInstance<Signal>()
        if (signals.isEmpty()) {
            throw IllegalStateException("unknown-signal")
        }
        return signals.first()
    }

    /**
     * Collects NamedElements with exactly this name across all project models. They are keyed by
     * element id, so an element found twice is kept once, and LinkedHashMap keeps the order in
     * which they were found.
     */
    private fun findElementsByName(project: Project, name: String): List<Element> {
        val byId = LinkedHashMap<String, Element>()
        for (model in project.models) {
            var batch = Finder.byNameAllRecursively()
                .find(model, arrayOf(NamedElement::class.java), name)
            for (element in batch) {
                byId[element.id] = element
            }
            // Falls back to the single-result recursive finder only when the all-results search
            // found nothing in this model.
            if (batch.isEmpty()) {
                val single = Finder.byNameRecursively()
                    .find(model, NamedElement::class.java, name)
                if (single != null) {
                    byId[single.id] = single
                }
            }
        }
        return byId.values.toList()
    }

    /**
     * Looks for a static SimulationManager.execute(X, boolean) whose first parameter accepts the
     * classifier's runtime class, and calls it with true as the second argument. Both primitive
     * and boxed boolean signatures match. The returned object is what resolveRuntimeTarget and
     * terminateExecution expect.
     */
    fun startExecution(classifier: Element): Any {
        val managerClass = Class.forName(SIMULATION_MANAGER)
        val execute = managerClass.methods.firstOrNull { method ->
            Modifier.isStatic(method.modifiers) &&
                method.name == "execute" &&
                method.parameterCount == 2 &&
                method.parameterTypes[0].isAssignableFrom(classifier.javaClass) &&
                (method.parameterTypes[1] == java.lang.Boolean.TYPE ||
                    method.parameterTypes[1] == java.lang.Boolean::class.java)
        } ?: throw IllegalStateException("no-execution")
        // A null result is reported with the same "no-execution" code as a missing method.
        return execute.invoke(null, classifier, true)
            ?: throw IllegalStateException("no-execution")
    }

    /**
     * Does nothing for null. If no static terminate takes this result's class, the call is
     * silently skipped.
     */
    fun terminateExecution(simulationResult: Any?) {
        if (simulationResult == null) {
            return
        }
        val managerClass = Class.forName(SIMULATION_MANAGER)
        val terminate = managerClass.methods.firstOrNull { method ->
            Modifier.isStatic(method.modifiers) &&
                method.name == "terminate" &&
                method.parameterCount == 1 &&
                method.parameterTypes[0].isAssignableFrom(simulationResult.javaClass)
        }
        terminate?.invoke(null, simulationResult)
    }

    /**
     * Tries getContext first, then getRootContext. A missing method or a null return moves on to
     * the next name, and when both fail the code "no-machine" is thrown.
     */
    fun resolveRuntimeTarget(simulationResult: Any): Any {
        val managerClass = Class.forName(SIMULATION_MANAGER)
        for (methodName in listOf("getContext", "getRootContext")) {
            val method = managerClass.methods.firstOrNull { m ->
                Modifier.isStatic(m.modifiers) &&
                    m.name == methodName &&
                    m.parameterCount == 1 &&
                    m.parameterTypes[0].isAssignableFrom(simulationResult.javaClass)
            } ?: continue
            method.invoke(null, simulationResult)?.let { return it }
        }
        throw IllegalStateException("no-machine")
    }

    fun sendSignal(signalName: String, runtimeTarget: Any) {
        val alhClass = ALH_CLASSES.firstNotNullOfOrNull { className ->
            runCatching { Class.forName(className) }.getOrNull()
        } ?: throw IllegalStateException("no-execution")

        // Only the first parameter (String) is checked. Method.invoke throws
        // IllegalArgumentException if runtimeTarget does not fit the second parameter.
        val send = alhClass.methods.firstOrNull { method ->
            Modifier.isStatic(method.modifiers) &&
                method.name == "sendSignal" &&
                method.parameterCount == 2 &&
                method.parameterTypes[0] == String::class.java
        } ?: throw IllegalStateException("no-execution")
        send.invoke(null, signalName, runtimeTarget)
    }

    /**
     * Reads a UML signal name from a runtime signal object. It first tries getSignal(), then the
     * first element of getTypes(). An attempt that fails reflectively is skipped, and null is
     * returned when neither gives a NamedElement.
     */
    fun signalNameFromInstance(signal: Any): String? {
        try {
            val getSignal = signal.javaClass.getMethod("getSignal")
            val uml = getSignal.invoke(signal)
            if (uml is NamedElement) {
                return uml.name
            }
        } catch (_: ReflectiveOperationException) {
        }
        try {
            val getTypes = signal.javaClass.getMethod("getTypes")
            // A result that is not a List counts as having no types.
            val types = getTypes.invoke(signal) as? List<*>
            val first = types?.firstOrNull()
            if (first is NamedElement) {
                return first.name
            }
        } catch (_: ReflectiveOperationException) {
        }
        return null
    }
}
