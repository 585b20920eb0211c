package com.cydato.core.geo;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.EventLog;
import com.cydato.core.observability.DistributedTracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cross-region replication engine for StreamFlow.
 * Replicates events between regions in ACTIVE_PASSIVE or ACTIVE_ACTIVE mode.
 * Replicated events are mirrored in the target region's EventLog under a special topic prefix.
 */
public class CrossRegionReplicator {

    private static final Logger log = LoggerFactory.getLogger(CrossRegionReplicator.class);

    /**
     * Topic prefix for geo-replicated events (stored in target region's EventLog).
     */
    public static final String GEO_TOPIC_PREFIX = "__geo__";

    private final EventLog eventLog;
    private final RegionRegistry regionRegistry;
    private final ConflictResolver conflictResolver;
    private final String localRegionId;
    private final int batchSize;
    private final long flushIntervalMs;
    private final int conflictDetectionWindow;
    /**
     * Volatile, so a transport swapped in by setTransport is seen by the flush thread without
     * locking.
     */
    private volatile GeoReplicationTransport transport;

    // Per-target-region buffer of events to replicate
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<StreamEvent>> replicationBuffers =
            new ConcurrentHashMap<>();

    // Per-target-region count of events accepted by the remote region
    private final ConcurrentHashMap<String, AtomicLong> replicationOffsets = new ConcurrentHashMap<>();

    // Per "region|topic:partition": the highest local offset the region accepted
    private final ConcurrentHashMap<String, AtomicLong> ackedOffsets = new ConcurrentHashMap<>();

    // Per-target-region replication lag tracking
    private final ConcurrentHashMap<String, AtomicLong> replicationLag = new ConcurrentHashMap<>();

    // Per-target-region send failure counter
    private final ConcurrentHashMap<String, AtomicLong> sendFailures = new ConcurrentHashMap<>();

    // --- Observability counters ---
    private final java.util.concurrent.atomic.AtomicLong totalConflicts = new java.util.concurrent.atomic.AtomicLong(0);
    private final java.util.concurrent.atomic.AtomicLong conflictsLocalWins = new java.util.concurrent.atomic.AtomicLong(0);
    private final java.util.concurrent.atomic.AtomicLong conflictsRemoteWins = new java.util.concurrent.atomic.AtomicLong(0);
    private final java.util.concurrent.atomic.AtomicLong sequenceGaps = new java.util.concurrent.atomic.AtomicLong(0);
    private final java.util.concurrent.atomic.AtomicLong droppedOverflow = new java.util.concurrent.atomic.AtomicLong(0);

    // --- Buffer overflow protection ---
    private static final int MAX_BUFFER_SIZE = 100_000;

    // --- Topic filtering ---
    private volatile java.util.Set<String> topicFilter = null; // null = replicate all topics

    // --- Persistent buffers ---
    private final boolean persistentBuffersEnabled;
    /**
     * Outbound sequence recorded in the last checkpoint. persistSequences skips the write when
     * this matches and no inbound change is flagged.
     */
    private final java.util.concurrent.atomic.AtomicLong lastPersistedOutboundSeq = new java.util.concurrent.atomic.AtomicLong(0);
    private final java.util.concurrent.atomic.AtomicBoolean inboundSequencesDirty = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Checkpoint topic is this prefix plus the local region id, e.g. region "us" gives
     * "__geo__seq.us".
     */
    private static final String SEQ_TOPIC_PREFIX = "__geo__seq.";

    // Vector clock for active-active conflict detection
    private final VectorClock localVectorClock = new VectorClock();

    // Default conflict detection window (events to scan for conflicts)
    private static final int DEFAULT_CONFLICT_DETECTION_WINDOW = 10_000;

    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> flushTask;
    private final AtomicBoolean running = new AtomicBoolean(false);

    // Sequence numbers for geo-replicated events
    private final AtomicLong outboundSequence = new AtomicLong(0);
    /**
     * Highest geo.seq accepted per source region. Sequences start at 1, so a fresh mark of 0
     * accepts the first event.
     */
    private final ConcurrentHashMap<String, AtomicLong> inboundSequences = new ConcurrentHashMap<>();

    /**
     * @param config geo-replication configuration
     */
    public CrossRegionReplicator(EventLog eventLog,
                                  RegionRegistry regionRegistry,
                                  ConflictResolver conflictResolver,
                                  GeoReplicationConfig config) {
        // A null transport falls back to LocalGeoTransport over the same EventLog.
        this(eventLog, regionRegistry, conflictResolver, config, null);
    }

    /**
     * @param config    geo-replication configuration
     * @param transport geo-replication transport (null = local default)
     */
    public CrossRegionReplicator(EventLog eventLog,
                                  RegionRegistry regionRegistry,
                                  ConflictResolver conflictResolver,
                                  GeoReplicationConfig config,
                                  GeoReplicationTransport transport) {
        this.eventLog = eventLog;
        this.regionRegistry = regionRegistry;
        this.conflictResolver = conflictResolver;
        this.localRegionId = regionRegistry.getLocalRegionId();
        this.batchSize = config.batchSize();
        this.flushIntervalMs = config.flushIntervalMs();
        // The window is always the default, since the config has no field for it.
        this.conflictDetectionWindow = DEFAULT_CONFLICT_DETECTION_WINDOW;
        this.persistentBuffersEnabled = config.persistentBuffersEnabled();
        this.transport = transport != null ? transport : new LocalGeoTransport(eventLog);

        // The daemon thread does not keep the JVM alive if stop() is never called.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "geo-replicator-" + localRegionId);
            t.setDaemon(true);
            return t;
        });
    }

    /** Set or replace the transport. */
    public void setTransport(GeoReplicationTransport transport) {
        // The transport must be non-null, because the log line calls transportName() on it.
        this.transport = transport;
        log.info("Geo-replication transport set to: {}", transport.transportName());
    }

    /**
     * Start the replication flush loop.
     */
    public void start() {
        // Repeated start() calls are no-ops. After stop() shuts the scheduler down, scheduling
        // again is rejected, so an instance runs at most once.
        if (!running.compareAndSet(false, true)) return;

        // Load persisted sequence numbers if buffers are persistent
        loadPersistedSequences();

        // Sequences are loaded before the first flush so outbound numbering resumes after the
        // checkpoint. Restarting at 1 would make receivers drop everything as duplicates. The
        // period must be above zero here, although the config accepts 0.
        flushTask = scheduler.scheduleAtFixedRate(
                this::flushAll,
                flushIntervalMs, flushIntervalMs,
                TimeUnit.MILLISECONDS
        );

        log.info("CrossRegionReplicator started for region {} (flush every {}ms, batch {})",
                localRegionId, flushIntervalMs, batchSize);
    }

    /**
     * Stop the replication flush loop gracefully.
     * Drains all pending buffers before shutting down.
     */
    public void stop() {
        if (!running.compareAndSet(true, false)) return;
        // cancel(false) lets a flush already in progress finish. Both it and the drain below poll
        // the same queues, so each event is taken only once.
        if (flushTask != null) flushTask.cancel(false);

        // Best-effort drain of all buffers before shutdown
        for (int attempt = 0; attempt < 3; attempt++) {
            // Up to three passes, 100ms apart, pick up events enqueued concurrently. An interrupt
            // ends the drain early.
            flushAll();
            if (getTotalPendingCount() == 0) break;
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }

        scheduler.shutdown();
        // shutdown() does not wait, and events still buffered here are not sent.
        int remaining = getTotalPendingCount();
        log.info("CrossRegionReplicator stopped for region {} (remaining={}, conflicts={}, gaps={})",
                localRegionId, remaining, totalConflicts.get(), sequenceGaps.get());
    }

    /**
     * Stamps a local event before it is written. In active-active mode the local clock ticks and
     * the event carries it and its source region, so the stored copy can be compared with remote
     * events for the same key; in other modes the event is returned as it is.
     */
    public StreamEvent stampLocalEvent(StreamEvent event, GeoReplicationMode mode) {
        if (mode != GeoReplicationMode.ACTIVE_ACTIVE) return event;
        // The clock is ticked before stamping, so the event carries the new local tick.
        localVectorClock.increment(localRegionId);
        return VectorClockResolver.stampEvent(event, localRegionId, localVectorClock);
    }

    /**
     * Enqueue an event for replication to all remote regions.
     *
     * @param event the event to replicate (should already be in local EventLog)
     * @param mode  the replication mode (for conflict resolution)
     */
    public void enqueueForReplication(StreamEvent event, GeoReplicationMode mode) {
        // Disabled mode consumes no sequence number and does not touch the vector clock.
        if (mode == GeoReplicationMode.DISABLED) return;

        // Topic filtering: skip events not matching the filter
        java.util.Set<String> filter = this.topicFilter;
        // Filtering happens before a sequence is taken, so skipped topics leave no gaps at the
        // receiver.
        if (filter != null && !filter.contains(event.getTopic())) {
            return;
        }

        // Stamp with geo-replication sequence number and source region, keeping every header the
        // event carries (in active-active mode its vector clock, see stampLocalEvent).
        long seq = outboundSequence.incrementAndGet();
        // geo.seq and geo.source-region are the headers receiveReplicatedEvent uses for dedup and
        // gap counting.
        StreamEvent stamped = StreamEvent.builder()
                .id(event.getId())
                .topic(event.getTopic())
                .type(event.getType())
                .key(event.getKey())
                .payloadDirect(event.payloadDirect())
                .timestampEpochMillis(event.getTimestampEpochMillis())
                .partition(event.getPartition())
                .offset(event.getOffset())
                .headers(event.getHeaders())
                .headers(DistributedTracer.continueTrace(event.getHeaders(), "geo"))
                .header("geo.seq", String.valueOf(seq))
                .header(VectorClockResolver.SOURCE_REGION_HEADER, localRegionId)
                .build();

        // Enqueue for all remote regions (with overflow protection)
        Set<String> targetRegions = regionRegistry.getRemoteRegionIds();
        // With no remote regions the sequence is still consumed and nothing is queued.
        for (String targetRegion : targetRegions) {
            ConcurrentLinkedQueue<StreamEvent> buffer = replicationBuffers
                    .computeIfAbsent(targetRegion, k -> new ConcurrentLinkedQueue<>());

            // ConcurrentLinkedQueue.size() walks the queue and is not exact under concurrency. The
            // cap is therefore approximate, and concurrent enqueuers can pass it slightly.
            int currentSize = buffer.size();
            if (currentSize >= MAX_BUFFER_SIZE) {
                droppedOverflow.incrementAndGet();
                log.warn("Geo-replication buffer overflow for region {} ({} events), dropping event",
                        targetRegion, currentSize);
                // The drop affects only this region. That region later sees a gap at this
                // sequence, while other regions still receive the event.
                continue;
            }
            buffer.add(stamped);
        }
    }

    /**
     * Process an incoming geo-replicated event from a remote region.
     * Handles conflict resolution for active-active mode.
     *
     * @param event the remote event
     * @param mode  the replication mode
     */
    public void receiveReplicatedEvent(StreamEvent event, GeoReplicationMode mode) {
        // Inbound events are still processed while stopped; this is only logged.
        if (!running.get()) {
            log.debug("Receiving replicated event while replicator is stopped");
        }

        // Check for duplicate via geo sequence number
        String sourceRegion = event.getHeaders() != null
                ? event.getHeaders().get(VectorClockResolver.SOURCE_REGION_HEADER) : null;
        String seqStr = event.getHeaders() != null ? event.getHeaders().get("geo.seq") : null;
        // Events missing either header skip dedup and gap tracking and are always applied.
        if (sourceRegion != null && seqStr != null) {
            // A non-numeric geo.seq throws NumberFormatException to the caller.
            long seq = Long.parseLong(seqStr);
            AtomicLong lastSeen = inboundSequences.computeIfAbsent(sourceRegion, k -> new AtomicLong(0));

            long prev = lastSeen.get();
            // Anything at or below the mark is a duplicate, including replays after a restart once
            // persisted marks are loaded.
            if (seq <= prev) {
                log.debug("Dedup: skipping event from {} with seq {} (last seen {})", sourceRegion, seq, prev);
                return;
            }
            // Detect sequence gaps
            if (seq > prev + 1) {
                // Example: last seen 5, incoming 9, gives a gap of 3 (6, 7, 8). If those arrive
                // later they are dropped, because the mark is now 9.
                long gap = seq - prev - 1;
                sequenceGaps.addAndGet(gap);
                log.warn("Sequence gap from region {}: expected {} but got {} ({} events missing)",
                        sourceRegion, prev + 1, seq, gap);
            }
            // Use CAS loop to handle concurrent updates
            long updated = lastSeen.updateAndGet(current -> Math.max(current, seq));
            // The max() never lowers a mark raised by a concurrent call. updated == seq only when
            // this call set the new maximum, so only that call flags persistence.
            if (persistentBuffersEnabled && updated == seq) {
                // This only sets the dirty flag; the write happens in the next flushAll().
                markInboundSequencesDirty(sourceRegion, seq);
            }
        }

        String topic = event.getTopic();
        int partition = event.getPartition();

        if (mode == GeoReplicationMode.ACTIVE_ACTIVE) {
            VectorClock remoteVC = VectorClockResolver.extractVectorClock(event);
            // Merging the remote clock and then ticking the local entry leaves the local clock at
            // or after both.
            localVectorClock.merge(remoteVC);
            localVectorClock.increment(localRegionId);

            // Keyless events are never checked for conflicts.
            if (event.getKey() != null) {
                // Detect conflict with local events for same key
                StreamEvent localEvent = findLatestLocalEvent(topic, partition, event.getKey());
                // Any local event with the same key inside the window counts as a conflict. The
                // resolver then picks the winner.
                if (localEvent != null) {
                    totalConflicts.incrementAndGet();
                    StreamEvent winner = conflictResolver.resolve(localEvent, event);
                    // This is an identity check: only returning localEvent itself drops the remote
                    // event. Any other return stores the incoming event, not the returned one.
                    if (winner == localEvent) {
                        conflictsLocalWins.incrementAndGet();
                        log.info("CONFLICT [local wins]: topic={}, key={}, localId={}, remoteId={}, source={}",
                                topic, event.getKey(), localEvent.getId(), event.getId(), sourceRegion);
                        return;
                    }
                    conflictsRemoteWins.incrementAndGet();
                    log.info("CONFLICT [remote wins]: topic={}, key={}, localId={}, remoteId={}, source={}",
                            topic, event.getKey(), localEvent.getId(), event.getId(), sourceRegion);
                }
            }
        }

        // Store replicated event in a geo topic (preserving original topic name)
        String geoTopic = geoTopicName(event.getTopic(), localRegionId);
        // Stored under the receiving region's name, e.g. topic "orders" received in "us" goes to
        // "__geo__.us.orders", in the source partition, which the log then lists.
        eventLog.ensureTopicPartition(geoTopic, partition);
        eventLog.append(geoTopic, partition, event);

        log.debug("Received replicated event: topic={}, key={}, from={}",
                topic, event.getKey(), sourceRegion);
    }

    /**
     * Flush all pending replication buffers to their target regions.
     * Uses batch drain for efficient network sends.
     */
    public void flushAll() {
        // Persist sequences if dirty (before flush so we don't lose them on crash)
        persistSequences();

        // Every remote region is sent to on each flush, with an empty batch when nothing is
        // queued, so its last successful send tells whether it is reachable (the failover lag).
        // A region whose channel is not open yet keeps its events for a later flush.
        for (String targetRegion : regionRegistry.getRemoteRegionIds()) {
            if (!transport.isConnected(targetRegion)) continue;
            flushBuffer(targetRegion,
                    replicationBuffers.computeIfAbsent(targetRegion, k -> new ConcurrentLinkedQueue<>()));
        }

        // Also persist after flush to capture latest outbound seq
        persistSequences();
    }

    /**
     * Drain a buffer in batches and send them via transport.
     */
    private void flushBuffer(String targetRegion, ConcurrentLinkedQueue<StreamEvent> buffer) {
        // Drains until empty, including events added meanwhile. Example: batchSize 500 with 1,234
        // queued sends 500, 500, 234.
        List<StreamEvent> batch = new ArrayList<>(batchSize);
        StreamEvent event;
        boolean sent = false;
        while ((event = buffer.poll()) != null) {
            batch.add(event);
            if (batch.size() >= batchSize) {
                sendBatch(targetRegion, batch);
                batch.clear();
                sent = true;
            }
        }
        // Flush remaining partial batch; an empty one when nothing was sent
        if (!batch.isEmpty() || !sent) {
            sendBatch(targetRegion, batch);
        }
    }

    /**
     * Send a batch of events to the target region via the transport.
     * On first failure, retries once after a short backoff.
     * If retry also fails, the events are dropped.
     */
    private void sendBatch(String targetRegion, List<StreamEvent> batch) {
        try {
            // join() blocks the flush thread, and a failed future surfaces as an exception below.
            // Only the accepted count is added, and the unaccepted remainder is not queued again.
            int accepted = transport.sendBatch(targetRegion, batch).join();
            recordAccepted(targetRegion, batch, accepted);

            // Detect partial accept
            if (accepted < batch.size()) {
                log.warn("Region {} accepted only {}/{} events", targetRegion, accepted, batch.size());
            }

            log.debug("Sent {} events to region {} via {}",
                    accepted, targetRegion, transport.transportName());
        } catch (Exception e) {
            // Counted once per failed batch, whatever the retry outcome.
            sendFailures.computeIfAbsent(targetRegion, k -> new AtomicLong(0)).incrementAndGet();

            log.warn("Geo-replication send failed to {}, retrying once: {}", targetRegion, e.getMessage());

            // One retry with 100ms backoff
            try {
                // The sleep runs on the flush thread and delays every other region. A batch that
                // fails twice is gone: it was already polled from the buffer.
                Thread.sleep(100);
                int retryAccepted = transport.sendBatch(targetRegion, batch).join();
                recordAccepted(targetRegion, batch, retryAccepted);
                log.info("Geo-replication retry to {} succeeded: {} events", targetRegion, retryAccepted);
            } catch (Exception retryEx) {
                log.error("Geo-replication retry to {} also failed: {}", targetRegion, retryEx.getMessage());
            }
        }
    }

    /**
     * Counts the events a region accepted (the first {@code accepted} of the batch), raises its
     * acknowledged offset per topic partition and tracks the time of this successful send.
     */
    private void recordAccepted(String targetRegion, List<StreamEvent> batch, int accepted) {
        replicationOffsets.computeIfAbsent(targetRegion, k -> new AtomicLong(0)).addAndGet(accepted);
        for (StreamEvent e : batch.subList(0, Math.min(accepted, batch.size()))) {
            ackedOffsets.computeIfAbsent(targetRegion + "|" + e.getTopic() + ":" + e.getPartition(),
                    k -> new AtomicLong(-1)).accumulateAndGet(e.getOffset(), Math::max);
        }
        lastSuccessfulSend.computeIfAbsent(targetRegion, k -> new AtomicLong(0))
                .set(System.currentTimeMillis());
    }

    /**
     * Find the latest local event for a given key in the conflict detection window.
     */
    private StreamEvent findLatestLocalEvent(String topic, int partition, String key) {
        long latestOffset = eventLog.getLatestOffset(topic, partition);
        // Example: latest 25,000 and window 10,000 read from 15,001. An empty log clamps the start
        // to 0. The scan runs backwards so the newest match wins.
        long startOffset = Math.max(0, latestOffset - conflictDetectionWindow + 1);

        List<StreamEvent> events = eventLog.read(topic, partition, startOffset, conflictDetectionWindow);
        // Scan backwards for the latest event with the matching key
        for (int i = events.size() - 1; i >= 0; i--) {
            // Local events with a null key never match.
            if (key.equals(events.get(i).getKey())) {
                return events.get(i);
            }
        }
        return null;
    }

    /**
     * Reconcile divergence after a network partition.
     * <p>
     * Compares local EventLog offsets with geo-replicated events received from the
     * remote region, re-enqueues unacknowledged local events and counts
     * remote-only and conflicting events.
     *
     * @param topic        the topic to reconcile
     * @param partition    the partition to reconcile
     * @param remoteRegion the remote region to reconcile with
     * @param mode         the replication mode
     * @return reconciliation result with counts of missing/conflicting events
     */
    public ReconciliationResult reconcile(String topic, int partition, String remoteRegion,
                                           GeoReplicationMode mode) {
        if (mode == GeoReplicationMode.DISABLED) {
            return new ReconciliationResult(0, 0, 0);
        }

        long localLatest = eventLog.getLatestOffset(topic, partition);

        int reEnqueued = 0;
        int remoteOnly = 0;
        int conflicts = 0;

        // Highest offset of this partition the remote region acknowledged, -1 for none
        AtomicLong acked = ackedOffsets.get(remoteRegion + "|" + topic + ":" + partition);
        long remoteAcked = acked != null ? acked.get() : -1;

        // Events we have that remote hasn't acknowledged — re-enqueue for replication
        if (localLatest > remoteAcked) {
            long startOffset = remoteAcked + 1;
            // At most 10,000 events per call. They are added without a new geo.seq and without the
            // MAX_BUFFER_SIZE check.
            List<StreamEvent> localEvents = eventLog.read(topic, partition, startOffset,
                    (int) Math.min(localLatest - startOffset + 1, 10_000));
            for (StreamEvent event : localEvents) {
                // Re-enqueue for replication to the remote region
                var buffer = replicationBuffers.computeIfAbsent(remoteRegion,
                        k -> new ConcurrentLinkedQueue<>());
                buffer.add(event);
                reEnqueued++;
            }
        }

        // Check for events received from remote (stored under the local region) that may conflict
        // with local events
        String localGeoTopic = geoTopicName(topic, localRegionId);
        long geoLatest = eventLog.getLatestOffset(localGeoTopic, partition);

        // Only the first 10,000 events from offset 0 of each topic are compared.
        if (geoLatest >= 0) {
            // Read the remote-replicated events
            List<StreamEvent> remoteEvents = eventLog.read(localGeoTopic, partition, 0,
                    (int) Math.min(geoLatest + 1, 10_000));

            // Build a set of keys we have locally (recent window)
            java.util.Set<String> localKeys = new java.util.HashSet<>();
            if (localLatest >= 0) {
                List<StreamEvent> localEvents = eventLog.read(topic, partition, 0,
                        (int) Math.min(localLatest + 1, 10_000));
                for (StreamEvent e : localEvents) {
                    if (e.getKey() != null) localKeys.add(e.getKey());
                }
            }

            for (StreamEvent remoteEvent : remoteEvents) {
                // A key match counts as a conflict with no resolver or clock applied. Keyless
                // remote events count as remote-only.
                if (remoteEvent.getKey() != null && localKeys.contains(remoteEvent.getKey())) {
                    conflicts++;
                } else {
                    remoteOnly++;
                }
            }
        }

        // Immediately flush re-enqueued events for this remote region
        if (reEnqueued > 0) {
            ConcurrentLinkedQueue<StreamEvent> buffer = replicationBuffers.get(remoteRegion);
            if (buffer != null) {
                // This runs on the caller's thread and also sends anything else queued for that
                // region.
                flushBuffer(remoteRegion, buffer);
            }
        }

        log.info("Reconciliation complete for {}/{} with region {}: re-enqueued={} (flushed), " +
                        "remote-only={}, conflicts={}",
                topic, partition, remoteRegion, reEnqueued, remoteOnly, conflicts);

        return new ReconciliationResult(reEnqueued, remoteOnly, conflicts);
    }

    /**
     * Result of a reconciliation pass.
     */
    public record ReconciliationResult(int reEnqueued, int remoteOnly, int conflicts) {
        /** @return true if any divergence was detected */
        public boolean hasDivergence() {
            // Conflicts alone do not count as divergence.
            return reEnqueued > 0 || remoteOnly > 0;
        }
    }

    /**
     * @return the geo-replicated topic name for an original topic from a specific region
     */
    public static String geoTopicName(String originalTopic, String targetRegion) {
        // Example: ("orders", "us") gives "__geo__.us.orders". Dots inside region ids make names
        // ambiguous.
        return GEO_TOPIC_PREFIX + "." + targetRegion + "." + originalTopic;
    }

    /**
     * @return the number of events acknowledged by a target region
     */
    public long getReplicationOffset(String targetRegion) {
        var offset = replicationOffsets.get(targetRegion);
        return offset != null ? offset.get() : 0;
    }

    /**
     * @return current local vector clock (for active-active mode)
     */
    public VectorClock getLocalVectorClock() {
        return new VectorClock(localVectorClock);
    }

    /**
     * Drops the local vector clock's entries of regions not in {@code activeRegionIds}.
     *
     * @return number of entries pruned
     */
    public int pruneVectorClock(Set<String> activeRegionIds) {
        return localVectorClock.prune(activeRegionIds);
    }

    /**
     * @return number of pending events for a target region
     */
    public int getPendingCount(String targetRegion) {
        var buffer = replicationBuffers.get(targetRegion);
        return buffer != null ? buffer.size() : 0;
    }

    private final ConcurrentHashMap<String, AtomicLong> lastSuccessfulSend = new ConcurrentHashMap<>();

    /** Epoch millis at which this replicator was built. */
    private final long startedAtMs = System.currentTimeMillis();

    /**
     * @return epoch millis of last successful send to a region, or its build time if never sent
     */
    public long getLastSuccessfulSendMs(String targetRegion) {
        var ts = lastSuccessfulSend.get(targetRegion);
        // A region never reached lags from the replicator's build.
        return ts != null ? ts.get() : startedAtMs;
    }

    /**
     * @return total pending replication events across all regions
     */
    public int getTotalPendingCount() {
        // Walks every queue, so cost grows with the total pending.
        return replicationBuffers.values().stream()
                .mapToInt(ConcurrentLinkedQueue::size).sum();
    }

    /**
     * @return true if the replicator is running
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * @return total number of send failures for a target region
     */
    public long getSendFailures(String targetRegion) {
        var failures = sendFailures.get(targetRegion);
        return failures != null ? failures.get() : 0;
    }

    /** Persist inbound sequence state (queued, flushed with outbound). */
    private void markInboundSequencesDirty(String sourceRegion, long seq) {
        // Mark inbound sequences as dirty — will be persisted in next flushAll()
        inboundSequencesDirty.set(true);
    }

    public GeoReplicationTransport getTransport() { return transport; }

    // --- Observability getters ---

    /** @return total conflicts detected during replication. */
    public long getTotalConflicts() { return totalConflicts.get(); }

    /** @return conflicts where local event won. */
    public long getConflictsLocalWins() { return conflictsLocalWins.get(); }

    /** @return conflicts where remote event won. */
    public long getConflictsRemoteWins() { return conflictsRemoteWins.get(); }

    /** @return estimated number of missing events detected from sequence gaps. */
    public long getSequenceGaps() { return sequenceGaps.get(); }

    /** @return events dropped due to buffer overflow. */
    public long getDroppedOverflow() { return droppedOverflow.get(); }

    // --- Topic filtering ---

    /** Set topic filter. null = replicate all. Only matching topics will be replicated. */
    public void setTopicFilter(java.util.Set<String> topics) { this.topicFilter = topics; }

    // --- Persistent buffer helpers ---

    private String seqTopicName() {
        return SEQ_TOPIC_PREFIX + localRegionId;
    }

    /** Persist current sequence state to the region's sequence topic. */
    private void persistSequences() {
        if (!persistentBuffersEnabled) return;

        long currentSeq = outboundSequence.get();
        // The flag is cleared before the write. If the write fails, the inbound change is written
        // only once another change triggers a checkpoint.
        boolean inboundDirty = inboundSequencesDirty.compareAndSet(true, false);

        // Only persist if something changed
        if (currentSeq == lastPersistedOutboundSeq.get() && !inboundDirty) return;

        try {
            String topic = seqTopicName();

            // Ensure topic exists
            if (!eventLog.topicExists(topic)) {
                // A single partition; checkpoints always go to partition 0.
                eventLog.createTopic(topic, 1);
            }

            // Serialize all sequence state as a single event
            StringBuilder sb = new StringBuilder();
            // Format example: "outbound=42;eu=17;ap=5". Each checkpoint holds the full state, and
            // region ids containing ';' or '=' break loading.
            sb.append("outbound=").append(currentSeq);
            for (java.util.Map.Entry<String, AtomicLong> entry : inboundSequences.entrySet()) {
                sb.append(";").append(entry.getKey()).append("=").append(entry.getValue().get());
            }

            StreamEvent checkpoint = StreamEvent.builder()
                    .id("seq-" + System.nanoTime())
                    .topic(topic)
                    .type("SeqCheckpoint")
                    .payload(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8))
                    .timestampEpochMillis(System.currentTimeMillis())
                    .build();

            eventLog.append(topic, 0, checkpoint);
            // Updated only after a successful append, so a failed write is attempted again on the
            // next flush.
            lastPersistedOutboundSeq.set(currentSeq);
            log.debug("Persisted sequences: outbound={}, inbound={}", currentSeq, inboundSequences.size());
        } catch (Exception e) {
            // Failures are logged and swallowed so the flush continues.
            log.warn("Failed to persist sequences: {}", e.getMessage());
        }
    }

    /** Load persisted sequence state from the region's sequence topic on startup. */
    private void loadPersistedSequences() {
        if (!persistentBuffersEnabled) return;

        try {
            String topic = seqTopicName();
            if (!eventLog.topicExists(topic)) return;

            // The newest checkpoint holds the full state, so only it is read.
            long latestOffset = eventLog.getLatestOffset(topic, 0);
            if (latestOffset < 0) return;

            // Read the latest checkpoint event
            List<StreamEvent> events = eventLog.read(topic, 0, latestOffset, 1);
            if (events.isEmpty()) return;

            StreamEvent checkpoint = events.getFirst();
            byte[] payload = checkpoint.payloadDirect();
            if (payload == null) return;

            String data = new String(payload, java.nio.charset.StandardCharsets.UTF_8);
            // Pairs without '=' are skipped. A non-numeric value throws, which is caught below
            // with the pairs parsed so far already applied.
            for (String pair : data.split(";")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    long val = Long.parseLong(kv[1]);
                    if ("outbound".equals(kv[0])) {
                        outboundSequence.set(val);
                        // Matching lastPersistedOutboundSeq avoids rewriting an unchanged
                        // checkpoint on the first flush.
                        lastPersistedOutboundSeq.set(val);
                    } else {
                        inboundSequences.put(kv[0], new AtomicLong(val));
                    }
                }
            }
            log.info("Loaded persisted sequences: outbound={}, inbound regions={}",
                    outboundSequence.get(), inboundSequences.size());
        } catch (Exception e) {
            // On failure, sequences keep whatever was loaded, otherwise 0.
            log.warn("Failed to load persisted sequences: {}", e.getMessage());
        }
    }

}
