/* OMF replacement: an MCP category (a set of tools an LLM agent calls) that a feature provides. */
package com.samares_engineering.omf.omf_core_framework.feature.mcp

interface McpCategoryProvider : McpCall {
    val category: String
    val description: String

    fun list(): List<String>
}
