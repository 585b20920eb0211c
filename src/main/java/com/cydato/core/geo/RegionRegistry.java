/*
 * Tracks which node belongs to which region, each node's gRPC endpoint, and which region is
 * primary, and notifies listeners of topology changes. registerNode moves a node between regions,
 * removes a region when its last node leaves, and creates a region on first sight. Region
 * discovery events fire only for regions other than the local one. Listener callbacks run on the
 * caller's thread after the map updates. A listener that throws is logged and skipped, so the
 * remaining listeners are still called.
 */
package com.cydato.core.geo;

import com.cydato.common.util.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionRegistry {

    private static final Logger log = LoggerFactory.getLogger(RegionRegistry.class);

    /**
     * Region objects keyed by ID. A region exists here only while it has at least one node.
     */
    private final ConcurrentHashMap<String, GeoRegion> regions = new ConcurrentHashMap<>();
    /**
     * Each node's current region. Its size is the total node count.
     */
    private final ConcurrentHashMap<String, String> nodeToRegion = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, GeoNodeInfo> nodeEndpoints = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list lets listeners be added or removed while an event is being fired,
     * without disturbing that loop.
     */
    private final List<RegionChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String localRegionId;

    public RegionRegistry(String localRegionId) {
        this.localRegionId = Preconditions.requireNonBlank(localRegionId, "localRegionId");
    }

    public void registerNode(String nodeId, String regionId) {
        Preconditions.requireNonBlank(nodeId, "nodeId");
        Preconditions.requireNonBlank(regionId, "regionId");

        // put returns the node's previous region, so re-registering a node in a different region
        // moves it, and re-registering it in the same region only re-adds it.
        String previousRegion = nodeToRegion.put(nodeId, regionId);

        if (previousRegion != null && !previousRegion.equals(regionId)) {
            // The one-element array carries the result out of the lambda, which can only capture
            // effectively final locals. Returning null from computeIfPresent removes the emptied
            // region atomically.
            boolean[] emptied = {false};
            regions.computeIfPresent(previousRegion, (id, old) -> {
                old.removeNode(nodeId);
                emptied[0] = old.isEmpty();
                return emptied[0] ? null : old;
            });
            if (emptied[0]) {
                log.info("Region {} removed (no nodes remaining)", previousRegion);
                fireRegionRemoved(previousRegion);
            }
        }

        // Checked before compute so that discovery is reported only when this call creates the
        // region.
        boolean newRegion = !regions.containsKey(regionId);
        GeoRegion region = regions.compute(regionId, (id, r) -> {
            GeoRegion g = r != null ? r : new GeoRegion(id);
            g.addNode(nodeId);
            return g;
        });

        if (newRegion) {
            log.info("Discovered new region: {} (via node {})", regionId, nodeId);
            // The local region is logged as discovered but not announced, because listeners are
            // told only about remote regions.
            if (!regionId.equals(localRegionId)) {
                fireRegionDiscovered(regionId);
            }
        }

        log.debug("Node {} registered in region {} ({} nodes)", nodeId, regionId, region.size());
        fireNodeRegistered(nodeId, regionId);
    }

    public void deregisterNode(String nodeId) {
        // A node that is not registered is ignored, and no listener event fires for it.
        String regionId = nodeToRegion.remove(nodeId);
        if (regionId == null) return;

        boolean[] emptied = {false};
        // present is true if the region still exists after removal, or if it was just removed
        // because it emptied. Only a region that was already missing gives false.
        boolean present = regions.computeIfPresent(regionId, (id, r) -> {
            r.removeNode(nodeId);
            emptied[0] = r.isEmpty();
            return emptied[0] ? null : r;
        }) != null || emptied[0];
        if (present) {
            log.debug("Node {} deregistered from region {}", nodeId, regionId);

            if (emptied[0]) {
                log.info("Region {} removed (last node {} left)", regionId, nodeId);
                fireRegionRemoved(regionId);
            }
        }

        // Fires even when the node's region had already vanished, because the node mapping itself
        // was removed.
        fireNodeDeregistered(nodeId, regionId);
    }

    /**
     * Registers a node with its gRPC endpoint information for cross-region communication.
     * Also registers the node into the region topology via {@link #registerNode(String, String)}.
     */
    public void registerNode(String nodeId, String regionId, String host, int port) {
        // The endpoint is stored before topology registration, so listeners notified by
        // registerNode can already look it up.
        nodeEndpoints.put(nodeId, new GeoNodeInfo(nodeId, host, port));
        registerNode(nodeId, regionId);
    }

    /**
     * Returns the gRPC endpoint for the given node, or {@code null} if unregistered.
     */
    public GeoNodeInfo getNodeEndpoint(String nodeId) {
        return nodeEndpoints.get(nodeId);
    }

    /**
     * Returns the gRPC endpoint of any known node in the given region, or {@code null}.
     */
    public GeoNodeInfo getRegionEndpoint(String regionId) {
        GeoRegion region = regions.get(regionId);
        if (region == null) return null;
        // Returns the first node with a known endpoint, in the region's node iteration order. A
        // region whose nodes were registered without endpoints gives null.
        for (String nodeId : region.getNodeIds()) {
            GeoNodeInfo info = nodeEndpoints.get(nodeId);
            if (info != null) return info;
        }
        return null;
    }

    public String getRegionForNode(String nodeId) {
        return nodeToRegion.get(nodeId);
    }

    public GeoRegion getRegion(String regionId) {
        return regions.get(regionId);
    }

    public Set<String> getRegionIds() {
        // An unmodifiable live view, so it reflects later registrations and removals.
        return Collections.unmodifiableSet(regions.keySet());
    }

    public Collection<GeoRegion> getRegions() {
        return Collections.unmodifiableCollection(regions.values());
    }

    /**
     * Returns only REMOTE region IDs — excludes the local region.
     */
    public Set<String> getRemoteRegionIds() {
        // Unlike getRegionIds, this returns a fresh copy that the caller may change.
        Set<String> remote = new HashSet<>(regions.keySet());
        remote.remove(localRegionId);
        return remote;
    }

    public String getLocalRegionId() {
        return localRegionId;
    }

    /**
     * Promotes a region to primary.
     */
    public void promoteRegion(String regionId) {
        // Only sets this region's flag and leaves the others as they are, unlike setPrimaryRegion.
        GeoRegion region = regions.get(regionId);
        if (region != null) {
            region.setPrimary(true);
            log.info("Promoted region '{}' to PRIMARY", regionId);
        }
    }

    /**
     * Demotes a region from primary.
     */
    public void demoteRegion(String regionId) {
        GeoRegion region = regions.get(regionId);
        if (region != null) {
            region.setPrimary(false);
            log.info("Demoted region '{}' from PRIMARY", regionId);
        }
    }

    public boolean isMultiRegion() {
        return regions.size() > 1;
    }

    public int totalNodes() {
        return nodeToRegion.size();
    }

    /**
     * Leaves exactly one region primary, or none if regionId is not registered.
     */
    public void setPrimaryRegion(String regionId) {
        for (GeoRegion region : regions.values()) {
            region.setPrimary(region.getRegionId().equals(regionId));
        }
        log.info("Primary region set to: {}", regionId);
    }

    /**
     * If several regions carry the flag, for example after promoteRegion, whichever the map yields
     * first is returned.
     */
    public GeoRegion getPrimaryRegion() {
        return regions.values().stream()
                .filter(GeoRegion::isPrimary)
                .findFirst()
                .orElse(null);
    }

    public void addListener(RegionChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RegionChangeListener listener) {
        listeners.remove(listener);
    }

    private void fireRegionDiscovered(String regionId) {
        for (RegionChangeListener l : listeners) {
            try { l.onRegionDiscovered(regionId); } catch (Exception e) {
                log.warn("Listener error on regionDiscovered: {}", e.getMessage());
            }
        }
    }

    private void fireRegionRemoved(String regionId) {
        for (RegionChangeListener l : listeners) {
            try { l.onRegionRemoved(regionId); } catch (Exception e) {
                log.warn("Listener error on regionRemoved: {}", e.getMessage());
            }
        }
    }

    private void fireNodeRegistered(String nodeId, String regionId) {
        for (RegionChangeListener l : listeners) {
            try { l.onNodeRegistered(nodeId, regionId); } catch (Exception e) {
                log.warn("Listener error on nodeRegistered: {}", e.getMessage());
            }
        }
    }

    private void fireNodeDeregistered(String nodeId, String regionId) {
        for (RegionChangeListener l : listeners) {
            try { l.onNodeDeregistered(nodeId, regionId); } catch (Exception e) {
                log.warn("Listener error on nodeDeregistered: {}", e.getMessage());
            }
        }
    }

    public interface RegionChangeListener {
        default void onRegionDiscovered(String regionId) {}
        default void onRegionRemoved(String regionId) {}
        default void onNodeRegistered(String nodeId, String regionId) {}
        default void onNodeDeregistered(String nodeId, String regionId) {}
    }
}
