package com.cydato.core.geo;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.EventLog;
import com.cydato.core.engine.ShardRouter;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configurable geo-replication orchestrator with hot-swappable mode switching.
 *
 * <p>Enables StreamFlow clusters to dynamically toggle between:
 * <ul>
 *   <li><b>DISABLED</b> — single-region, no cross-region traffic</li>
 *   <li><b>ACTIVE_PASSIVE</b> — one primary region receives writes, DR replicas tail asynchronously</li>
 *   <li><b>ACTIVE_ACTIVE</b> — all regions accept writes, with conflict resolution</li>
 * </ul>
 *
 * <h3>Configuration</h3>
 * <p>Geo-replication is configured via {@link GeoReplicationConfig}. The topology can be
 * changed at runtime via {@link #setMode(GeoReplicationMode)} — hot-swappable without restart.
 *
 * <h3>Integration with Event Pipeline</h3>
 * <p>The manager hooks into the event pipeline via {@link #onEventWritten(StreamEvent)},
 * which routes events through the {@link CrossRegionReplicator} based on the current mode.
 * Inbound replicated events can be ingested via {@link #onReplicatedEventReceived(StreamEvent)}.
 */
public class GeoReplicationManager implements RegionRegistry.RegionChangeListener, ShardRouter.WriteHook {

    private static final Logger log = LoggerFactory.getLogger(GeoReplicationManager.class);

    private final EventLog eventLog;
    private final RegionRegistry regionRegistry;
    private final String localRegionId;

    private final ReentrantReadWriteLock configLock = new ReentrantReadWriteLock();
    private volatile GeoReplicationConfig config;
    private volatile CrossRegionReplicator replicator;
    private volatile ConflictResolver conflictResolver;
    private volatile GrpcGeoReplicationTransport grpcTransport;

    public GeoReplicationManager(EventLog eventLog, RegionRegistry regionRegistry,
                                 GeoReplicationConfig config) {
        // A null transport means no gRPC channels are registered on discovery, and the startup log
        // reports "local".
        this(eventLog, regionRegistry, config, null);
    }

    public GeoReplicationManager(EventLog eventLog, RegionRegistry regionRegistry,
                                 GeoReplicationConfig config,
                                 GrpcGeoReplicationTransport grpcTransport) {
        this.eventLog = eventLog;
        this.regionRegistry = regionRegistry;
        this.localRegionId = regionRegistry.getLocalRegionId();
        this.config = config;
        this.grpcTransport = grpcTransport;
        this.conflictResolver = createConflictResolver(config.conflictStrategy());

        // Register for dynamic cluster membership changes
        regionRegistry.addListener(this);

        if (config.isEnabled()) {
            startReplicator();
        }

        log.info("GeoReplicationManager initialized: mode={}, region={}, strategy={}, transport={}",
                config.mode(), localRegionId, config.conflictStrategy(),
                grpcTransport != null ? "grpc" : "local");
    }

    // =========================================================================
    // Runtime Configuration (hot-swap support)
    // =========================================================================

    /**
     * Hot-swap the geo-replication mode at runtime.
     *
     * <p>This allows changing the replication topology without restarting the cluster.
     * For example, you could start in DISABLED mode for initial ingestion,
     * then switch to ACTIVE_PASSIVE for DR, or ACTIVE_ACTIVE for multi-region serving.
     *
     * @param newMode the new replication mode
     */
    public void setMode(GeoReplicationMode newMode) {
        configLock.writeLock().lock();
        try {
            GeoReplicationMode oldMode = config.mode();
            if (oldMode == newMode) {
                // Re-selecting the current mode is a no-op; the replicator is not restarted.
                log.info("Geo-replication mode unchanged: {}", newMode);
                return;
            }

            // Validate transition
            if (newMode == GeoReplicationMode.ACTIVE_PASSIVE) {
                var remoteRegions = regionRegistry.getRemoteRegionIds();
                // The mode is left unchanged and only a warning is logged; callers get no
                // exception. ACTIVE_ACTIVE has no such check.
                if (remoteRegions.isEmpty()) {
                    log.warn("Cannot switch to ACTIVE_PASSIVE: no remote regions registered");
                    return;
                }
            }

            log.info("Hot-swapping geo-replication mode: {} → {}", oldMode, newMode);

            // Gracefully stop current replicator
            if (replicator != null && replicator.isRunning()) {
                replicator.flushAll();
                replicator.stop();
            }

            // Build new config with updated mode
            config = config.withMode(newMode);

            // With replicator null, both onEventWritten and onReplicatedEventReceived return
            // without doing anything.
            if (newMode == GeoReplicationMode.DISABLED) {
                replicator = null;
                log.info("Geo-replication disabled");
            } else {
                startReplicator();
                log.info("Geo-replication enabled: mode={}", newMode);
            }

        } finally {
            configLock.writeLock().unlock();
        }
    }

    /**
     * Set the conflict resolution strategy at runtime.
     */
    public void setConflictStrategy(ConflictStrategy strategy) {
        configLock.writeLock().lock();
        try {
            config = config.withConflictStrategy(strategy);
            // The resolver is passed to the replicator only at construction, so a fresh replicator
            // is built to pick it up. It must be assigned before startReplicator.
            conflictResolver = createConflictResolver(strategy);

            // Restart replicator with new resolver
            if (config.isEnabled()) {
                if (replicator != null && replicator.isRunning()) {
                    replicator.stop();
                }
                startReplicator();
            }
            log.info("Conflict strategy changed to: {}", strategy);
        } finally {
            configLock.writeLock().unlock();
        }
    }

    // =========================================================================
    // Event Pipeline Integration
    // =========================================================================

    /**
     * Called before an event is written to the local event log; returns the event to write, in
     * ACTIVE_ACTIVE mode stamped with the local vector clock and region.
     */
    @Override
    public StreamEvent beforeWrite(StreamEvent event) {
        configLock.readLock().lock();
        try {
            CrossRegionReplicator r = replicator;
            return r != null ? r.stampLocalEvent(event, config.mode()) : event;
        } finally {
            configLock.readLock().unlock();
        }
    }

    /**
     * Called after an event is written to the local event log.
     * Routes the event through the cross-region replicator based on the current mode.
     */
    @Override
    public void onEventWritten(StreamEvent event) {
        // The read lock keeps setMode and setConflictStrategy from swapping the replicator while
        // an event is being routed.
        configLock.readLock().lock();
        try {
            GeoReplicationMode mode = config.mode();
            // replicator can still be null here, for example while a callback arrives before
            // startup completes. Events are then dropped rather than queued.
            if (mode == GeoReplicationMode.DISABLED || replicator == null) {
                return;
            }

            switch (mode) {
                case ACTIVE_PASSIVE -> {
                    // Only replicate if we are the primary
                    GeoRegion primary = regionRegistry.getPrimaryRegion();
                    // With no primary registered, nothing is replicated in ACTIVE_PASSIVE.
                    if (primary != null && primary.getRegionId().equals(localRegionId)) {
                        replicator.enqueueForReplication(event, mode);
                    }
                }
                case ACTIVE_ACTIVE -> {
                    // All regions replicate
                    String sourceRegion = event.getHeaders()
                            .get(VectorClockResolver.SOURCE_REGION_HEADER);
                    // A missing geo.source-region header means the event originated locally. A
                    // header naming another region means the event arrived by replication and is
                    // not sent on again.
                    if (sourceRegion == null || sourceRegion.equals(localRegionId)) {
                        replicator.enqueueForReplication(event, mode);
                    }
                    // Events from other regions are not re-replicated (prevent loops)
                }
            }
        } finally {
            configLock.readLock().unlock();
        }
    }

    /**
     * Called when a replicated event is received from a remote region.
     * Ingests the event locally, respecting the conflict resolution strategy.
     */
    public void onReplicatedEventReceived(StreamEvent event) {
        configLock.readLock().lock();
        try {
            // Inbound events are dropped while replication is disabled.
            if (replicator == null) {
                return;
            }
            replicator.receiveReplicatedEvent(event, config.mode());
        } finally {
            configLock.readLock().unlock();
        }
    }

    // =========================================================================
    // Dynamic Provisioning — RegionChangeListener callbacks
    // =========================================================================

    /**
     * Called when a new region is discovered on the cluster mesh.
     * Registers a gRPC channel for the new region when a transport is available.
     *
     * <p>In ACTIVE_PASSIVE mode, if no primary exists yet, the local region
     * becomes the primary.
     *
     * @param regionId the newly discovered region
     */
    @Override
    public void onRegionDiscovered(String regionId) {
        log.info("New region discovered: {}. Auto-configuring geo-replication.", regionId);

        // The read lock keeps the mode stable for the whole callback.
        configLock.readLock().lock();
        try {
            // Register gRPC channel for new region if transport is available.
            if (grpcTransport != null) {
                var endpoint = regionRegistry.getRegionEndpoint(regionId);
                // Without an endpoint no channel is registered, but mode handling below still
                // runs.
                if (endpoint != null) {
                    grpcTransport.registerRegion(regionId, endpoint.host(), endpoint.port());
                    log.info("Auto-registered gRPC channel for region {} at {}:{}",
                            regionId, endpoint.host(), endpoint.port());
                } else {
                    log.warn("No endpoint available for region {} — gRPC channel not registered", regionId);
                }
            }

            // Nothing more to configure while replication is disabled
            if (config.mode() == GeoReplicationMode.DISABLED) {
                log.info("Geo-replication is disabled, skipping auto-config for region {}", regionId);
                return;
            }

            // In ACTIVE_PASSIVE mode, if no primary exists, elect the local region as primary
            if (config.mode() == GeoReplicationMode.ACTIVE_PASSIVE) {
                // The local region is elected only when the registry has no primary at all.
                if (regionRegistry.getPrimaryRegion() == null) {
                    regionRegistry.setPrimaryRegion(localRegionId);
                    log.info("Auto-elected local region {} as primary", localRegionId);
                }
            }

            log.info("Geo-replication active for region {} (mode={})", regionId, config.mode());
        } finally {
            configLock.readLock().unlock();
        }
    }

    /**
     * Called when a region is removed from the cluster.
     * Prunes all vector clock entries for the removed region to prevent
     * unbounded growth of the vector clock size.
     *
     * @param regionId the region that was removed
     */
    @Override
    public void onRegionRemoved(String regionId) {
        log.info("Region {} removed. Cleaning up geo-replication state.", regionId);

        // Prune the removed region from the vector clock to reclaim memory.
        CrossRegionReplicator r = replicator;
        if (r != null) {
            // Build the set of still-active regions (everyone except the removed one)
            Set<String> activeRegions = new HashSet<>(
                    regionRegistry.getRemoteRegionIds());
            activeRegions.add(localRegionId);
            activeRegions.remove(regionId);

            int pruned = r.pruneVectorClock(activeRegions);
            if (pruned > 0) {
                log.info("Pruned {} vector clock entries after decommissioning region '{}'",
                        pruned, regionId);
            }
        }

        // Clean up any failover tracking state for this region
        unhealthyCounters.remove(regionId);
    }

    // =========================================================================
    // Monitoring & Status
    // =========================================================================

    public GeoReplicationMode getMode() { return config.mode(); }
    public GeoReplicationConfig getConfig() { return config; }

    public VectorClock getLocalVectorClock() {
        CrossRegionReplicator r = replicator;
        // With no replicator a new empty clock is returned, and changes to it affect nothing.
        return r != null ? r.getLocalVectorClock() : new VectorClock();
    }

    public Map<String, GeoRegionStatus> getGeoReplicationStatus() {
        Map<String, GeoRegionStatus> status = new LinkedHashMap<>();

        CrossRegionReplicator r = replicator;
        for (String regionId : regionRegistry.getRemoteRegionIds()) {
            GeoRegion region = regionRegistry.getRegion(regionId);
            // A disabled manager reports offset 0 and pending 0 for every remote region.
            long offset = r != null ? r.getReplicationOffset(regionId) : 0;
            int pending = r != null ? r.getPendingCount(regionId) : 0;

            status.put(regionId, new GeoRegionStatus(
                    regionId,
                    region != null ? region.size() : 0,
                    offset,
                    pending,
                    region != null && region.isPrimary()
            ));
        }
        return status;
    }

    // =========================================================================
    // Automated Failover — promote replica when primary is unhealthy
    // =========================================================================

    /** Monotonically increasing epoch, incremented on every primary promotion. */
    private final AtomicLong primaryEpoch = new AtomicLong(0);

    /** Replication lag threshold (ms) to consider a primary unhealthy. */
    private volatile long failoverLagThresholdMs = 30_000;

    /** Consecutive health-check failures before triggering failover. */
    private volatile int failoverUnhealthyThreshold = 3;

    /** Per-region consecutive unhealthy counter. */
    private final ConcurrentHashMap<String, AtomicInteger> unhealthyCounters = new ConcurrentHashMap<>();

    /** Health-check scheduler (runs in-process). */
    private volatile ScheduledExecutorService healthCheckScheduler;

    /**
     * Check the health of the current primary and trigger automated failover
     * if the lag exceeds the configured threshold for N consecutive checks.
     *
     * <p>When failover is triggered, the local node is promoted to the new primary
     * with an incremented epoch.
     */
    public void checkHealthAndFailover() {
        // This reads config without the lock; it relies on the volatile field.
        if (config.mode() != GeoReplicationMode.ACTIVE_PASSIVE) {
            return;
        }

        CrossRegionReplicator r = replicator;
        if (r == null) return;

        // Only remote regions are scanned, so the local region is never judged here, even once it
        // has been promoted.
        for (String regionId : regionRegistry.getRemoteRegionIds()) {
            GeoRegion region = regionRegistry.getRegion(regionId);
            if (region == null || !region.isPrimary()) continue;

            // Compute replication lag for this primary: the time since it was last reached (each
            // flush sends to it, an empty batch when nothing is pending), or since the replicator
            // was built when it never was.
            long pending = r.getPendingCount(regionId);
            long lag = System.currentTimeMillis() - r.getLastSuccessfulSendMs(regionId);

            AtomicInteger counter = unhealthyCounters.computeIfAbsent(
                    regionId, k -> new AtomicInteger(0));

            // Example with the defaults: lag of 45_000 ms on three checks in a row moves the
            // counter 1, 2, 3, and the third check promotes. At a 10_000 ms interval, that is
            // about 30 s after the lag first crosses 30_000 ms.
            if (lag > failoverLagThresholdMs) {
                int consecutive = counter.incrementAndGet();
                log.warn("Region {} unhealthy: lag={}ms, pending={}, consecutive={}/{}",
                        regionId, lag, pending, consecutive, failoverUnhealthyThreshold);

                if (consecutive >= failoverUnhealthyThreshold) {
                    log.error("Region {} failed health check {} times — triggering failover",
                            regionId, consecutive);
                    promoteLocalToPrimary(regionId);
                    // Reset after promotion so the same region does not trigger another promotion
                    // on the next check.
                    counter.set(0);
                }
            } else {
                // Any check at or under the threshold resets the count, so failures must be
                // consecutive to trigger failover.
                counter.set(0);
            }
        }
    }

    /**
     * Promote the local region to the primary.
     *
     * <p>Increments the epoch and demotes the failed region.</p>
     *
     * @param failedPrimaryRegionId the region that failed health checks
     */
    public void promoteLocalToPrimary(String failedPrimaryRegionId) {
        // The epoch increments even when the local region is missing from the registry and no
        // promotion happens.
        long epoch = primaryEpoch.incrementAndGet();

        log.info("Promoting local region '{}' to PRIMARY (epoch={}, failed: '{}')",
                localRegionId, epoch, failedPrimaryRegionId);

        // Promote local region
        GeoRegion localRegion = regionRegistry.getRegion(localRegionId);
        if (localRegion != null) {
            regionRegistry.promoteRegion(localRegionId);
        }

        // Demote the failed region
        regionRegistry.demoteRegion(failedPrimaryRegionId);

        log.info("Failover complete: local region '{}' is now PRIMARY (epoch={})",
                localRegionId, epoch);
    }

    public long getPrimaryEpoch()                 { return primaryEpoch.get(); }
    public void setFailoverLagThresholdMs(long ms) { this.failoverLagThresholdMs = ms; }
    public void setFailoverUnhealthyThreshold(int n){ this.failoverUnhealthyThreshold = n; }

    /**
     * Start the background health-check scheduler.
     * Checks primary health every {@code intervalMs} milliseconds.
     */
    public void startHealthCheckScheduler(long intervalMs) {
        // A second call is ignored, including one with a different interval. After shutdown the
        // field is null, so it can start again.
        if (healthCheckScheduler != null) return;
        healthCheckScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "geo-health-check");
            // Daemon thread, so the scheduler does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        healthCheckScheduler.scheduleAtFixedRate(() -> {
            // An exception escaping a scheduleAtFixedRate task cancels all later runs, so every
            // failure is caught here.
            try {
                checkHealthAndFailover();
            } catch (Exception e) {
                log.error("Geo health check failed: {}", e.getMessage(), e);
            }
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);

        log.info("Geo-replication health check scheduler started: interval={}ms", intervalMs);
    }

    public void startHealthCheckScheduler() {
        startHealthCheckScheduler(10_000);
    }

    // =========================================================================
    // Monitoring — replication lag, pending size, conflicts
    // =========================================================================

    /**
     * Returns per-region replication lag in milliseconds.
     * Lag is computed as the time since the last successful batch send,
     * or 0 if no events are pending.
     */
    public Map<String, Long> getPerRegionLagMs() {
        Map<String, Long> lags = new LinkedHashMap<>();
        CrossRegionReplicator r = replicator;
        if (r == null) return lags;

        for (String regionId : regionRegistry.getRemoteRegionIds()) {
            long pending = r.getPendingCount(regionId);
            long lastSuccess = r.getLastSuccessfulSendMs(regionId);
            // Reports 0 when nothing is pending.
            long lag = pending > 0
                    ? System.currentTimeMillis() - lastSuccess
                    : 0;
            lags.put(regionId, lag);
        }
        return lags;
    }

    /** Maximum replication lag across all region pairs (ms). */
    public long getMaxReplicationLagMs() {
        // Returns 0 when there are no remote regions or no replicator.
        return getPerRegionLagMs().values().stream()
                .mapToLong(Long::longValue).max().orElse(0);
    }

    /** Total pending (unsent) events across all region links. */
    public long getTotalPendingEvents() {
        CrossRegionReplicator r = replicator;
        if (r == null) return 0;

        long total = 0;
        for (String regionId : regionRegistry.getRemoteRegionIds()) {
            total += r.getPendingCount(regionId);
        }
        return total;
    }

    /** Total conflict count from the replicator. */
    public long getTotalConflicts() {
        CrossRegionReplicator r = replicator;
        return r != null ? r.getTotalConflicts() : 0;
    }

    public void shutdown() {
        if (healthCheckScheduler != null) {
            // shutdownNow interrupts a health check that is in progress.
            healthCheckScheduler.shutdownNow();
            healthCheckScheduler = null;
        }
        // The listener is removed before the replicator stops, so no region callback runs against
        // a stopped replicator.
        regionRegistry.removeListener(this);
        if (replicator != null) {
            replicator.stop();
        }
        if (grpcTransport != null) {
            grpcTransport.close();
        }
        log.info("GeoReplicationManager shut down");
    }

    // =========================================================================
    // Internals
    // =========================================================================

    private void startReplicator() {
        replicator = new CrossRegionReplicator(
                eventLog, regionRegistry, conflictResolver, config, grpcTransport);
        replicator.start();
    }

    private static ConflictResolver createConflictResolver(ConflictStrategy strategy) {
        // The switch covers every constant; a null strategy throws NullPointerException.
        return switch (strategy) {
            case LAST_WRITER_WINS -> new LastWriterWinsResolver();
            case VECTOR_CLOCK -> new VectorClockResolver();
        };
    }

    // =========================================================================
    // Record Types
    // =========================================================================

    public record GeoRegionStatus(
            String regionId,
            int nodeCount,
            long replicatedOffset,
            int pendingEvents,
            boolean isPrimary
    ) {}
}
