/*
 * Defines the "Signal Flow Check" feature, which contributes three UI actions and four MCP
 * categories. initFeatureActions supplies the actions. onRegistering adds four providers to the
 * shared McpCategoryRegistry, and onUnregistering removes the same four by their category, so the
 * two lists must be kept in step.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalflow.actions.CheckSignalFlowAction
import com.dralelia.mbseShepherd.features.signalflow.actions.ShowClassicScenarioPanelAction
import com.dralelia.mbseShepherd.features.signalflow.actions.ShowScenarioPanelAction
import com.dralelia.mbseShepherd.features.signalflow.scenario.ScenarioMcpProvider
import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryRegistry
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.UIAction

class SignalFlowFeature : SimpleFeature("Signal Flow Check") {

    /**
     * The expression body builds new action instances on every call, in the order listed.
     */
    override fun initFeatureActions(): List<UIAction> = listOf(
        CheckSignalFlowAction(),
        ShowScenarioPanelAction(),
        ShowClassicScenarioPanelAction(),
    )

    override fun onRegistering() {
        McpCategoryRegistry.register(SignalFlowMcpProvider)
        McpCategoryRegistry.register(SimTestMcpProvider)
        McpCategoryRegistry.register(ValidationMcpProvider)
        McpCategoryRegistry.register(ScenarioMcpProvider)
    }

    /**
     * Each removal passes the provider's category key rather than the provider object, matching
     * the four registrations above.
     */
    override fun onUnregistering() {
        McpCategoryRegistry.unregister(SignalFlowMcpProvider.category)
        McpCategoryRegistry.unregister(SimTestMcpProvider.category)
        McpCategoryRegistry.unregister(ValidationMcpProvider.category)
        McpCategoryRegistry.unregister(ScenarioMcpProvider.category)
    }
}
