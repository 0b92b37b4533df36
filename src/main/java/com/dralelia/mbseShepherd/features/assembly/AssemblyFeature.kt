/*
 * Registers the Assembly feature with one UI action, AutoConnectAction. It also ties the assembly
 * MCP category to the feature's lifetime: the category is added to McpCategoryRegistry on
 * registering and removed by its category key on unregistering.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.dralelia.mbseShepherd.features.assembly.actions.AutoConnectAction
import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryRegistry
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.UIAction

// Feature d'assemblage : une action (AutoConnect) et la catégorie MCP `assembly`.
class AssemblyFeature : SimpleFeature("Assembly") {

    override fun initFeatureActions(): List<UIAction> = listOf(AutoConnectAction())

    override fun onRegistering() {
        McpCategoryRegistry.register(AssemblyMcpProvider)
    }

    override fun onUnregistering() {
        McpCategoryRegistry.unregister(AssemblyMcpProvider.category)
    }
}
