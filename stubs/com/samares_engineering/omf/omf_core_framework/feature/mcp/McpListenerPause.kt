/* OMF replacement: runs MCP writes with the framework's model listeners paused (the replacement has none running). */
package com.samares_engineering.omf.omf_core_framework.feature.mcp

object McpListenerPause {
    fun <T> run(block: () -> T): T = block()
}
