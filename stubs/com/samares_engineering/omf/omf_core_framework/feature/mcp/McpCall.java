/* OMF replacement: the call of an MCP category, whatever array type its providers declare. */
package com.samares_engineering.omf.omf_core_framework.feature.mcp;

public interface McpCall {
    Object call(String name, Object[] args);
}
