package com.cydato.core.geo;

import com.cydato.common.util.Preconditions;

/**
 * Represents a node within a region for geo-replication routing.
 *
 * @param nodeId unique node identifier
 * @param host   hostname or IP address
 * @param port   port for cross-region communication
 */
public record GeoNodeInfo(String nodeId, String host, int port) {

    /**
     * Checks run in the compact constructor, so every instance, including copies, has passed them.
     */
    public GeoNodeInfo {
        Preconditions.requireNonBlank(nodeId, "nodeId");
        Preconditions.requireNonBlank(host, "host");
        Preconditions.requirePositive(port, "port");
    }
}
