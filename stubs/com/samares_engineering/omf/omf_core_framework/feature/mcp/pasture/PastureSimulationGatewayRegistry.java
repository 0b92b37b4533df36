/* OMF replacement: the one registered pasture gateway; the host's command loop serves MCP "pasture" with it. */
package com.samares_engineering.omf.omf_core_framework.feature.mcp.pasture;

public final class PastureSimulationGatewayRegistry {
    private static volatile PastureSimulationGateway gateway;

    private PastureSimulationGatewayRegistry() {
    }

    public static void register(PastureSimulationGateway registered) {
        gateway = registered;
    }

    public static void unregister() {
        gateway = null;
    }

    /** The registered gateway, or null. */
    public static PastureSimulationGateway get() {
        return gateway;
    }
}
