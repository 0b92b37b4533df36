/*
 * Registers one generated simulation listener with the simulation manager, and removes it again,
 * wholly through reflection, so nothing links against the simulation classes at compile time. Both
 * methods lock on this object, which keeps listener and registered consistent. Once registration
 * succeeds, registered turns repeat calls to registerIfAvailable into no-ops.
 */
package com.dralelia.mbseShepherd.features.pasturesentinel

import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger

/**
 * Bridges fUML SimulationExecutionListener to the pasture MCP engine.
 * The listener is generated with ByteBuddy and registered through reflection.
 */
object PastureSimulationBridge {

    private var listener: Any? = null
    private var registered = false

    fun registerIfAvailable() {
        synchronized(this) {
            // Any failure below leaves registered false, so a later call tries again.
            if (registered) return
            try {
                listener = PastureSimulationListener.createListenerInstance()
                val managerCls = Class.forName("com.nomagic.magicdraw.simulation.SimulationManager")
                val listenerCls = Class.forName("com.nomagic.magicdraw.simulation.execution.SimulationExecutionListener")
                val registerMethod = managerCls.getMethod("registerSimulationExecutionListener", listenerCls)
                // The null receiver means registerSimulationExecutionListener is called as a
                // static method.
                registerMethod.invoke(null, listener)
                registered = true
            } catch (e: ClassNotFoundException) {
                // Class.forName lands here when the simulation classes are absent from the
                // classpath.
                OMFLogger.warn("Cameo Simulation Toolkit not available; Pasture Sentinel disabled.")
            } catch (e: ReflectiveOperationException) {
                OMFLogger.warn("Failed to register Pasture CST listener: ${e.message}")
            } catch (e: RuntimeException) {
                OMFLogger.warn("Failed to register Pasture CST listener: ${e.message}")
            }
        }
    }

    fun unregisterIfRegistered() {
        synchronized(this) {
            if (!registered || listener == null) return
            try {
                val managerCls = Class.forName("com.nomagic.magicdraw.simulation.SimulationManager")
                val listenerCls = Class.forName("com.nomagic.magicdraw.simulation.execution.SimulationExecutionListener")
                val unregisterMethod = managerCls.getMethod("unregisterSimulationExecutionListener", listenerCls)
                unregisterMethod.invoke(null, listener)
            } catch (e: Exception) {
                OMFLogger.warn(e)
            } finally {
                registered = false
                listener = null
            }
        }
    }
}
