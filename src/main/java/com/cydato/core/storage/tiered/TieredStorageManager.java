package com.cydato.core.storage.tiered;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.util.Preconditions;
import com.cydato.core.storage.DirectIOSegmentedLog;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tiered storage manager that transparently reads from local (hot) and cold storage.
 * Delegates writes to DirectIOSegmentedLog and manages offloading in the background.
 * Consumers seeking old offsets are automatically routed to cold storage.
 */
public class TieredStorageManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(TieredStorageManager.class);

    private final DirectIOSegmentedLog hotTier;
    private final SegmentOffloader offloader;
    private final RemoteSegmentReader remoteReader;
    private final SegmentCache segmentCache;
    private final long localRetentionMs;

    private final AtomicLong hotReads = new AtomicLong(0);
    private final AtomicLong coldReads = new AtomicLong(0);
    private volatile boolean running = false;

    public TieredStorageManager(DirectIOSegmentedLog hotTier,
                                 SegmentOffloader offloader,
                                 RemoteSegmentReader remoteReader,
                                 long localRetentionMs) {
        this(hotTier, offloader, remoteReader, localRetentionMs, null);
    }

    public TieredStorageManager(DirectIOSegmentedLog hotTier,
                                 SegmentOffloader offloader,
                                 RemoteSegmentReader remoteReader,
                                 long localRetentionMs,
                                 SegmentCache segmentCache) {
        this.hotTier = Preconditions.requireNonNull(hotTier, "hotTier");
        this.offloader = Preconditions.requireNonNull(offloader, "offloader");
        this.remoteReader = Preconditions.requireNonNull(remoteReader, "remoteReader");
        this.localRetentionMs = localRetentionMs;
        // segmentCache may be null, and every use checks for that.
        this.segmentCache = segmentCache;
    }

    public void start() {
        start(30_000L);
    }

    /** Starts offloading, scanning for sealed segments every {@code scanIntervalMs}. */
    public void start(long scanIntervalMs) {
        this.running = true;
        offloader.start(scanIntervalMs);
        log.info("Tiered storage started (localRetention={}ms, scanInterval={}ms)", localRetentionMs, scanIntervalMs);
    }

    /**
     * Appends an event to the hot tier.
     */
    public CompletableFuture<Long> append(String topic, int partition, StreamEvent event) {
        return hotTier.append(topic, partition, event);
    }

    /**
     * Reads events from the appropriate tier. Tries hot storage first,
     * falls back to cold storage for older data.
     *
     * @param topic the topic name
     * @param partition the partition number
     * @param offset the offset to start reading from
     * @param maxEvents maximum number of events to return
     * @return list of events read
     */
    public List<StreamEvent> read(String topic, int partition, long offset, int maxEvents) {
        // Try hot tier first, for offsets it still holds (below its base it would answer from the
        // base on, skipping the cold offsets)
        long baseOffset = hotTier.getBaseOffset(topic, partition);
        List<StreamEvent> events = offset >= baseOffset
                ? hotTier.read(topic, partition, offset, maxEvents) : List.of();
        // An empty hot result counts as a miss. A non-empty result is returned even when it holds
        // fewer than maxEvents, and it is never topped up from the cold tier.
        if (!events.isEmpty()) {
            hotReads.incrementAndGet();
            return events;
        }

        // Hot tier miss - try cold tier
        // The cold tier is tried only when the offset is below the hot tier's base offset. With
        // base 1000, offset 400 goes cold, while offset 1500 with no hot data returns an empty
        // list and counts no cold read.
        if (offset < baseOffset) {
            // This counts cold attempts, not successes, so failed and empty cold reads are
            // included.
            coldReads.incrementAndGet();
            try {
                // The cold segment holding the offset is the one with the greatest base offset
                // at or below it.
                long segmentId = -1;
                for (long base : remoteReader.segmentBases(topic, partition).join()) {
                    if (base <= offset) segmentId = base;
                }
                if (segmentId < 0) {
                    return List.of();
                }

                // Check cache first; a miss loads the segment into it.
                if (segmentCache != null) {
                    byte[] data = segmentCache.getOrLoad(topic, partition, segmentId,
                            base -> remoteReader.fetch(topic, partition, base).join());
                    return remoteReader.decode(data, segmentId, offset, maxEvents);
                }

                // join() blocks the calling thread until the remote read finishes. A failure
                // arrives as an unchecked exception and is handled by the catch below.
                events = remoteReader.read(topic, partition, segmentId, offset, maxEvents).join();
                if (!events.isEmpty()) {
                    log.debug("Read {} events from cold tier for {}/{} at offset {}",
                            events.size(), topic, partition, offset);
                    return events;
                }
            } catch (Exception e) {
                // The failure is logged and swallowed, so the caller gets the same empty list as
                // when no data exists.
                log.warn("Cold tier read failed for {}/{} at offset {}: {}",
                        topic, partition, offset, e.getMessage());
            }
        }

        // read() never returns null.
        return List.of();
    }

    public long getHotReads() {
        return hotReads.get();
    }

    public long getColdReads() {
        return coldReads.get();
    }

    public long getSegmentsOffloaded() {
        return offloader.getSegmentsOffloaded();
    }

    public long getBytesOffloaded() {
        return offloader.getBytesOffloaded();
    }

    public boolean isRunning() {
        return running;
    }

    public double getCacheHitRate() {
        // With no cache this reports 0.0, the same value as a cache with no hits.
        if (segmentCache == null) return 0.0;
        return segmentCache.getCacheHitRate();
    }

    public SegmentCache getSegmentCache() {
        return segmentCache;
    }

    @Override
    public void close() {
        // Only the offloader is closed here. hotTier, remoteReader and segmentCache stay open for
        // the caller to close.
        this.running = false;
        offloader.close();
        log.info("Tiered storage stopped (hot reads: {}, cold reads: {}, offloaded: {} segments)",
                hotReads.get(), coldReads.get(), offloader.getSegmentsOffloaded());
    }
}
