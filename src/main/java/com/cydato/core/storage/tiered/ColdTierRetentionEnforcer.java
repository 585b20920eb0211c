package com.cydato.core.storage.tiered;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Periodically scans the cold tier and deletes segments that are
 * older than the configured cold retention period. This prevents
 * unbounded growth of the object store for append-only log retention.</p>
 *
 * <p>Deletion flow:
 * <ol>
 *   <li>List objects in the cold tier bucket</li>
 *   <li>Look up the recorded offload time (objects seen for the first time are tracked from now)</li>
 *   <li>If age >= coldRetentionMs, delete the object</li>
 * </ol></p>
 */
public class ColdTierRetentionEnforcer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ColdTierRetentionEnforcer.class);

    private final ObjectStoreClient objectStore;
    private final String bucket;
    private final String prefix;
    private final long coldRetentionMs;
    private final long checkIntervalMs;

    private final ScheduledExecutorService scheduler;
    private volatile ScheduledFuture<?> task;

    // Metrics
    private final AtomicLong totalDeleted = new AtomicLong(0);
    private final AtomicLong totalBytesFreed = new AtomicLong(0);
    private final AtomicLong cyclesCompleted = new AtomicLong(0);
    private final AtomicLong deletionFailures = new AtomicLong(0);

    // Track when objects were first seen for age detection
    private final ConcurrentHashMap<String, Long> offloadTimestamps = new ConcurrentHashMap<>();

    /**
     * Creates a cold tier retention enforcer.
     *
     * @param objectStore     the object store client
     * @param bucket          the bucket to manage
     * @param prefix          cluster prefix
     * @param coldRetentionMs how long to keep objects in cold tier (negative = infinite, never delete)
     * @param checkIntervalMs how often to scan for expired objects
     */
    public ColdTierRetentionEnforcer(ObjectStoreClient objectStore, String bucket,
                                      String prefix, long coldRetentionMs, long checkIntervalMs) {
        this.objectStore = objectStore;
        this.bucket = bucket;
        this.prefix = prefix;
        this.coldRetentionMs = coldRetentionMs;
        this.checkIntervalMs = checkIntervalMs;
        // A single daemon thread means cycles never overlap, and this scheduler alone does not
        // keep the JVM running.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "cold-tier-retention");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Registers the offload timestamp for an object.
     */
    public void recordOffloadTime(String objectKey, long timestampMs) {
        offloadTimestamps.put(objectKey, timestampMs);
    }

    /**
     * Starts the periodic retention enforcement.
     */
    public void start() {
        // A negative retention never schedules a task, so task stays null and close() skips the
        // cancel.
        if (coldRetentionMs < 0) {
            log.info("Cold tier retention: INFINITE (no cleanup)");
            return;
        }

        // The first scan runs one interval after start(). At fixed rate, a cycle that overruns the
        // interval delays the next one; it never runs alongside it.
        this.task = scheduler.scheduleAtFixedRate(
                this::enforceCycle,
                checkIntervalMs, checkIntervalMs, TimeUnit.MILLISECONDS);

        log.info("Cold tier retention started: retention={}ms, check every {}ms, bucket={}/{}",
                coldRetentionMs, checkIntervalMs, bucket, prefix);
    }

    /**
     * Runs one retention enforcement cycle: scan + delete expired objects.
     */
    private void enforceCycle() {
        try {
            // join() blocks the scheduler thread until the listing finishes. A failed listing goes
            // to the outer catch and is not counted as a cycle.
            List<String> keys = objectStore.list(bucket, prefix).join();
            long now = System.currentTimeMillis();
            int deleted = 0;

            for (String key : keys) {
                Long offloadTime = offloadTimestamps.get(key);
                // An object first seen here is timed from this scan. With retention 1h and checks
                // every 10 min, an object seen at t=0 is deleted at the first scan at or after
                // t=1h.
                if (offloadTime == null) {
                    // No offload timestamp — treat as new
                    offloadTimestamps.put(key, now);
                    continue;
                }

                long ageMs = now - offloadTime;
                // A retention of 0 deletes every object with a recorded time at its next scan.
                if (ageMs >= coldRetentionMs) {
                    try {
                        objectStore.delete(bucket, key).join();
                        // The timestamp is dropped only after a successful delete. A failed delete
                        // keeps it, so the object is retried next cycle.
                        offloadTimestamps.remove(key);
                        deleted++;
                        totalDeleted.incrementAndGet();
                        log.debug("Deleted expired cold object: {} (age={}ms > retention={}ms)",
                                key, ageMs, coldRetentionMs);
                    } catch (Exception e) {
                        deletionFailures.incrementAndGet();
                        log.warn("Failed to delete cold object {}: {}", key, e.getMessage());
                    }
                }
            }

            long cycle = cyclesCompleted.incrementAndGet();
            if (deleted > 0) {
                log.info("Cold retention cycle #{}: deleted {} objects from {}/{} (total deleted: {})",
                        cycle, deleted, bucket, prefix, totalDeleted.get());
            } else {
                log.debug("Cold retention cycle #{}: no expired objects ({} tracked)", cycle, offloadTimestamps.size());
            }
        } catch (Exception e) {
            log.error("Cold tier retention cycle failed: {}", e.getMessage());
        }
    }

    public long getTotalDeleted() { return totalDeleted.get(); }
    public long getDeletionFailures() { return deletionFailures.get(); }
    public long getCyclesCompleted() { return cyclesCompleted.get(); }
    public int getTrackedObjects() { return offloadTimestamps.size(); }

    @Override
    public void close() {
        // cancel(false) lets a running cycle finish, and awaitTermination waits up to 5 s for it.
        if (task != null) task.cancel(false);
        scheduler.shutdown();
        try { scheduler.awaitTermination(5, TimeUnit.SECONDS); }
        catch (InterruptedException e) { scheduler.shutdownNow(); Thread.currentThread().interrupt(); }
        log.info("Cold tier retention stopped (deleted: {}, failures: {}, cycles: {})",
                totalDeleted.get(), deletionFailures.get(), cyclesCompleted.get());
    }
}
