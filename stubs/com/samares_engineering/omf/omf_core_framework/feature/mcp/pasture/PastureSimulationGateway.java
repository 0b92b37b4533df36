/* OMF replacement: the pasture simulation operations that MCP "pasture" requests reach. */
package com.samares_engineering.omf.omf_core_framework.feature.mcp.pasture;

import java.util.Map;

public interface PastureSimulationGateway {
    Map<String, Object> openPasture();

    Map<String, Object> playPasture(String signal, String id);

    Map<String, Object> resetPasture();

    Map<String, Object> closePasture();
}
