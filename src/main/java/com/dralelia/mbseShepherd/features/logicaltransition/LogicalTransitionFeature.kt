/*
 * Wires the logical-transition feature into the framework. It supplies three UI actions. While the
 * feature is registered, it also publishes three MCP providers to the shared McpCategoryRegistry
 * and withdraws them when the feature is unregistered.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.dralelia.mbseShepherd.features.logicaltransition.actions.DelegateToExternalAction
import com.dralelia.mbseShepherd.features.logicaltransition.actions.LogicalTransitionAction
import com.dralelia.mbseShepherd.features.logicaltransition.actions.SetSendOnPortAction
import com.dralelia.mbseShepherd.mbse.engine.ArchMcpProvider
import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryRegistry
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.UIAction

/**
 * Registers the logical-transition actions and the MCP categories they rely on.
 */
class LogicalTransitionFeature : SimpleFeature("Logical Transition") {
    /**
     * A new set of action instances is built each time this is called.
     */
    override fun initFeatureActions(): List<UIAction> = listOf(
        LogicalTransitionAction(),
        DelegateToExternalAction(),
        SetSendOnPortAction(),
    )

    override fun onRegistering() {
        // Publish the MCP categories contributed by this feature.
        McpCategoryRegistry.register(LogicalTransitionMcpProvider)
        McpCategoryRegistry.register(BehaviorMcpProvider)
        McpCategoryRegistry.register(ArchMcpProvider)
    }

    /**
     * Mirrors onRegistering, but removes each provider by its category key rather than by the
     * provider object, so the same three categories registered above are withdrawn.
     */
    override fun onUnregistering() {
        McpCategoryRegistry.unregister(LogicalTransitionMcpProvider.category)
        McpCategoryRegistry.unregister(BehaviorMcpProvider.category)
        McpCategoryRegistry.unregister(ArchMcpProvider.category)
    }
}
