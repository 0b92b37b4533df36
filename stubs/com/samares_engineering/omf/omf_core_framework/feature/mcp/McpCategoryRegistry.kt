/* OMF replacement: the registered MCP categories, by name; the host's command loop serves them. */
package com.samares_engineering.omf.omf_core_framework.feature.mcp

object McpCategoryRegistry {
    private val providers = LinkedHashMap<String, McpCategoryProvider>()

    @JvmStatic
    fun register(provider: McpCategoryProvider) {
        providers[provider.category] = provider
    }

    @JvmStatic
    fun unregister(category: String) {
        providers.remove(category)
    }

    @JvmStatic
    operator fun get(category: String): McpCategoryProvider? = providers[category]

    @JvmStatic
    fun categories(): List<String> = providers.keys.toList()
}
