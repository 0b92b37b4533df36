/*
 * Plugs the Pasture Sentinel simulation into the host feature lifecycle. The feature builds the
 * option helper and exposes its options. On application start it loads the allowed-signals
 * configuration, registers the simulation engine as the pasture gateway and starts the engine's
 * infrastructure. shutdown unregisters the gateway and then stops the infrastructure.
 */
package com.dralelia.mbseShepherd.features.pasturesentinel

import com.dralelia.mbseShepherd.features.pasturesentinel.options.PastureSentinelOptionHelper
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.EnvOptionsHelper
import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature
import com.samares_engineering.omf.omf_core_framework.feature.mcp.pasture.PastureSimulationGatewayRegistry
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.base.Hook
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.magicdraw.AOnMagicDrawStartHook
import com.samares_engineering.omf.omf_core_framework.feature.registrables.options.option.Option

/** Pasture Sentinel CST simulation and MCP gateway (Shepherd). */
class PastureSentinelFeature : SimpleFeature("Pasture Sentinel simulation (Shepherd)") {

    /**
     * Set only by initEnvOptionsHelper; initOptions and the start hook read it, so that method
     * must run first or the lateinit access throws.
     */
    private lateinit var pastureSentinelOptionHelper: PastureSentinelOptionHelper

    override fun initEnvOptionsHelper(): EnvOptionsHelper {
        pastureSentinelOptionHelper = PastureSentinelOptionHelper(this)
        return pastureSentinelOptionHelper
    }

    override fun initOptions(): List<Option> = pastureSentinelOptionHelper.allOptions

    override fun initLifeCycleHooks(): List<Hook> = listOf(
        object : AOnMagicDrawStartHook() {
            override fun onMagicDrawStart() {
                // A missing or unreadable allowed-signals file is only logged; the gateway and
                // infrastructure still start.
                try {
                    PastureAllowedSignals.load(pastureSentinelOptionHelper.resolvedAllowedSignalsJsonPath())
                } catch (e: Exception) {
                    OMFLogger.warn("Pasture allowed-signals config failed: ${e.message}")
                }
                PastureSimulationGatewayRegistry.register(PastureSimulationEngine)
                PastureSimulationEngine.startInfrastructure()
            }
        }
    )

    companion object {
        // @JvmStatic lets Java callers invoke shutdown on the class itself without going through
        // the companion instance.
        @JvmStatic
        fun shutdown() {
            PastureSimulationGatewayRegistry.unregister()
            PastureSimulationEngine.stopInfrastructure()
        }
    }
}
