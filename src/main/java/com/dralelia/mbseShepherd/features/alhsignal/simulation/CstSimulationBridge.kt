/*
 * Hooks one listener into the simulation manager through reflection and can remove it again, with
 * both steps serialized on the singleton's lock. registerIfAvailable creates the listener through
 * CstSimulationCallbacks, looks up the manager and listener interface by name and calls the static
 * register method; unregisterIfRegistered mirrors it with the unregister method. The registered
 * flag and listener field are shared between the two, so the object removed is always the one last
 * registered.
 */
package com.dralelia.mbseShepherd.features.alhsignal.simulation

import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger

/**
 * Registers CST's simulation listeners reflectively so the plugin loads when Simulation Toolkit is absent.
 */
class CstSimulationBridge private constructor() {

    private var registered = false
    /**
     * Assigned before registration is attempted; if registration then fails it stays set while
     * registered is false, and the next register call replaces it.
     */
    private var listener: Any? = null

    fun registerIfAvailable() {
        synchronized(this) {
            if (registered) {
                return
            }
            try {
                listener = CstSimulationCallbacks.createListenerInstance()
                val managerClass = Class.forName("com.nomagic.magicdraw.simulation.SimulationManager")
                val listenerClass = Class.forName("com.nomagic.magicdraw.simulation.execution.SimulationExecutionListener")
                val registerMethod = managerClass.getMethod("registerSimulationExecutionListener", listenerClass)
                // The null receiver works because the method is invoked as static.
                registerMethod.invoke(null, listener)
                registered = true
            } catch (e: ClassNotFoundException) {
                OMFLogger.warn("Cameo Simulation Toolkit not available; simulation signal listeners disabled.")
            } catch (e: ReflectiveOperationException) {
                OMFLogger.warn("Failed to register CST simulation listener: ${e.message}")
            } catch (e: RuntimeException) {
                OMFLogger.warn("Failed to register CST simulation listener: ${e.message}")
            }
        }
    }

    fun unregisterIfRegistered() {
        synchronized(this) {
            if (!registered || listener == null) {
                return
            }
            try {
                val managerClass = Class.forName("com.nomagic.magicdraw.simulation.SimulationManager")
                val listenerClass = Class.forName("com.nomagic.magicdraw.simulation.execution.SimulationExecutionListener")
                val unregisterMethod = managerClass.getMethod("unregisterSimulationExecutionListener", listenerClass)
                unregisterMethod.invoke(null, listener)
            } catch (e: Exception) {
                OMFLogger.warn(e)
            } finally {
                // Reset even when the reflective call fails, so a later registerIfAvailable
                // creates and registers a fresh listener.
                registered = false
                listener = null
            }
        }
    }

    companion object {
        @JvmStatic
        val instance: CstSimulationBridge
            get() = InstanceHolder.INSTANCE
    }

    /**
     * The holder object creates the single instance lazily, and thread-safely, on first access to
     * instance.
     */
    private object InstanceHolder {
        val INSTANCE = CstSimulationBridge()
    }
}
