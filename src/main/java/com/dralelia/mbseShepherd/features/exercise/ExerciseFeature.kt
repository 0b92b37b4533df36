/*
 * Ties the exercise MCP provider to the feature's lifetime through the shared category registry,
 * adding the provider object itself and removing it by its category key.
 */
package com.dralelia.mbseShepherd.features.exercise

import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryRegistry

/**
 * Exercise-corrector feature: registers the exercise MCP category provider
 * while the feature is registered, and removes it again afterwards.
 */
class ExerciseFeature : SimpleFeature("Exercise") {

    override fun onRegistering() {
        McpCategoryRegistry.register(ExerciseMcpProvider)
    }

    override fun onUnregistering() {
        // Removal goes by the category string, so it must equal the one the provider reported when
        // it was registered.
        McpCategoryRegistry.unregister(ExerciseMcpProvider.category)
    }
}
