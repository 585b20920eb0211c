package com.cydato.core.cluster;

import com.cydato.common.util.Preconditions;
import com.cydato.core.partition.SlotAssignment;
import com.cydato.core.partition.SlotTable;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broker-side controller client that maintains a local cache of cluster metadata.
 *
 * <p>The controller client:
 * <ul>
 *   <li>Connects to the controller via transport abstraction</li>
 *   <li>Receives metadata change notifications (implements {@link ControllerNode.MetadataChangeListener})</li>
 *   <li>Stores topics, config and the broker registry in an {@link EncryptedSnapshotStore}</li>
 *   <li>Keeps the slot table and the epoch in local fields</li>
 *   <li>Refreshes the cache whenever the controller reports a newer epoch</li>
 * </ul>
 *
 * <h3>Degraded Mode</h3>
 * <p>If the controller becomes unreachable, the client continues serving from
 * its last known snapshot.
 */
public class ControllerClient implements ControllerNode.MetadataChangeListener {

    private static final Logger log = LoggerFactory.getLogger(ControllerClient.class);

    private final ControllerTransport transport;
    private final String localNodeId;

    /** Store that receives every snapshot fetched from the controller. */
    private final EncryptedSnapshotStore encryptedStore;

    /** Cached epoch for fast freshness checks. */
    private final AtomicLong cachedEpoch = new AtomicLong(-1);

    /** Slot table rebuilt from each snapshot that carries slot ranges. */
    private volatile SlotTable slotTableCache = new SlotTable();
    private volatile boolean controllerAvailable = true;

    /**
     * Creates a controller client with a transport and a new encrypted snapshot store.
     * Registers as a metadata change listener and loads the initial snapshot.
     */
    public ControllerClient(ControllerTransport transport, String localNodeId) {
        this(transport, localNodeId, new EncryptedSnapshotStore());
    }

    /**
     * Creates a controller client with a given encrypted snapshot store.
     */
    public ControllerClient(ControllerTransport transport, String localNodeId,
                            EncryptedSnapshotStore encryptedStore) {
        this.transport = Preconditions.requireNonNull(transport, "transport");
        this.localNodeId = Preconditions.requireNonBlank(localNodeId, "localNodeId");
        this.encryptedStore = Preconditions.requireNonNull(encryptedStore, "encryptedStore");

        // Register for change notifications
        transport.addListener(this);

        // Initial cache load
        tryRefresh();
    }

    /**
     * Convenience constructor for in-process mode.
     * Wraps the controller in a {@link LocalControllerTransport}.
     */
    public ControllerClient(ControllerNode controller, String localNodeId) {
        this(new LocalControllerTransport(controller), localNodeId);
    }

    // ── Query methods (serve from local cache) ─────────────────────────────

    /** Gets the slot assignment for a slot from the local cache. */
    public SlotAssignment getSlotAssignment(int slot) {
        // Every query first asks the transport for the epoch, costing one round trip even when the
        // cache is current.
        ensureFresh();
        return slotTableCache.getAssignment(slot);
    }

    /** Gets the full slot table from the local cache. */
    public SlotTable getSlotTable() {
        ensureFresh();
        return slotTableCache;
    }

    /**
     * Gets the partition count for a topic from the encrypted cache, or -1 if unknown.
     */
    public int getPartitionCount(String topic) {
        ensureFresh();
        var topics = encryptedStore.getTopics();
        return topics.getOrDefault(topic, -1);
    }

    /**
     * Checks whether a topic exists in the encrypted cache.
     */
    public boolean topicExists(String topic) {
        ensureFresh();
        var topics = encryptedStore.getTopics();
        return topics.containsKey(topic);
    }

    /** Gets all active broker IDs from the encrypted cache. */
    public Set<String> getActiveBrokers() {
        ensureFresh();
        return encryptedStore.getActiveBrokers();
    }

    /** Checks if a slot is owned by this broker based on the local cache. */
    public boolean isLocalOwner(int slot) {
        return localNodeId.equals(getSlotAssignment(slot).owner());
    }

    /** Gets a config value from the encrypted cache. */
    public String getConfig(String key) {
        ensureFresh();
        return encryptedStore.getConfig().get(key);
    }

    /** Gets a config value with a default from the encrypted cache. */
    public String getConfig(String key, String defaultValue) {
        ensureFresh();
        return encryptedStore.getConfig().getOrDefault(key, defaultValue);
    }

    /** Gets the cached epoch. */
    public long getEpoch() {
        ensureFresh();
        return cachedEpoch.get();
    }

    /**
     * Returns the encrypted snapshot store.
     */
    public EncryptedSnapshotStore getEncryptedStore() {
        return encryptedStore;
    }

    /** Checks if the controller is currently reachable. */
    public boolean isControllerAvailable() {
        return controllerAvailable;
    }

    // ── MetadataChangeListener implementation ──────────────────────────────

    @Override
    public void onMetadataChange(ControllerNode.MetadataChangeType type, String subject, long epoch) {
        // Type and subject are only logged; every notification fetches the full snapshot.
        log.debug("Metadata change notification: {} subject={} epoch={}", type, subject, epoch);
        // Opportunistically refresh the cache
        tryRefresh();
    }

    // ── Cache management ───────────────────────────────────────────────────

    /**
     * Ensures the local cache is up-to-date with the controller's epoch.
     * Only fetches a new snapshot if the controller has a newer epoch.
     */
    private void ensureFresh() {
        try {
            long remoteEpoch = transport.fetchEpoch();
            // A fetch happens only when the remote epoch is strictly newer. If that fetch is
            // unavailable, the catch below handles it.
            if (cachedEpoch.get() < remoteEpoch) {
                refresh();
            }
            // The flag is flipped and logged only on a state change, giving one warning per outage
            // and one recovery message.
            if (!controllerAvailable) {
                log.info("Controller connection restored (epoch={})", cachedEpoch.get());
                controllerAvailable = true;
            }
        } catch (ControllerUnavailableException e) {
            if (controllerAvailable) {
                log.warn("Controller unavailable, serving from cache (epoch={}): {}",
                        cachedEpoch.get(), e.getMessage());
                controllerAvailable = false;
            }
        }
    }

    /** Refreshes the cache from the controller. */
    private void refresh() {
        // ControllerUnavailableException propagates to ensureFresh or tryRefresh; any other
        // exception reaches the caller.
        ControllerState.ControllerSnapshot snapshot = transport.fetchMetadata();
        applySnapshot(snapshot);
    }

    /** Tries to refresh, but doesn't throw if controller is unavailable. */
    private void tryRefresh() {
        try {
            refresh();
        } catch (ControllerUnavailableException e) {
            // When this happens during construction, the store keeps its initial contents and the
            // epoch stays at -1.
            log.warn("Controller unavailable during refresh, starting with empty cache: {}", e.getMessage());
            controllerAvailable = false;
        }
    }

    /**
     * Applies a controller snapshot: stores it in the encrypted store, rebuilds the
     * slot table and updates the cached epoch.
     */
    private void applySnapshot(ControllerState.ControllerSnapshot snapshot) {
        // The epoch is updated last, so if storing or rebuilding throws, the old epoch remains and
        // the next ensureFresh retries.
        encryptedStore.store(snapshot);

        // Rebuild the slot table from the snapshot's range map
        if (!snapshot.slotRanges().isEmpty()) {
            var newTable = new SlotTable();
            newTable.initialize(snapshot.slotRanges());
            // Atomic swap
            this.slotTableCache = newTable;
        }

        cachedEpoch.set(snapshot.version());
        controllerAvailable = true;
        log.trace("Controller client cache refreshed (epoch={}, encrypted={}B)",
                cachedEpoch.get(), encryptedStore.getEncryptedSize());
    }
}
