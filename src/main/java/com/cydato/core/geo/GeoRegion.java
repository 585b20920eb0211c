package com.cydato.core.geo;

import com.cydato.common.util.Preconditions;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A geographic region: the set of nodes registered in it and whether it is the primary
 * region. Thread-safe; the node set may be read while nodes join and leave.
 */
public class GeoRegion {

    private final String regionId;
    private final Set<String> nodeIds = ConcurrentHashMap.newKeySet();
    private volatile boolean primary;

    public GeoRegion(String regionId) {
        this.regionId = Preconditions.requireNonBlank(regionId, "regionId");
    }

    public String getRegionId() {
        return regionId;
    }

    public void addNode(String nodeId) {
        nodeIds.add(Preconditions.requireNonBlank(nodeId, "nodeId"));
    }

    public void removeNode(String nodeId) {
        nodeIds.remove(nodeId);
    }

    /** Returns a live, weakly consistent view of the region's node IDs. */
    public Iterable<String> getNodeIds() {
        return nodeIds;
    }

    public boolean isEmpty() {
        return nodeIds.isEmpty();
    }

    public int size() {
        return nodeIds.size();
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
