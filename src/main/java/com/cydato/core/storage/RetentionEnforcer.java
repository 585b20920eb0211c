package com.cydato.core.storage;

import com.cydato.common.config.RetentionPolicy;
import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.EventLog;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background thread that enforces time-based and size-based retention policies.
 * <p>
 * Runs on the default policy's check interval via a {@link ScheduledExecutorService}.
 * On each cycle:
 * <ul>
 *   <li><b>Time-based:</b> Evict events older than the retention time window.</li>
 *   <li><b>Size-based:</b> Evict oldest events until partition is under the size budget.</li>
 * </ul>
 * Supports per-topic overrides via {@link #setTopicRetention(String, RetentionPolicy)}.
 */
public class RetentionEnforcer {

    private static final Logger log = LoggerFactory.getLogger(RetentionEnforcer.class);

    private final EventLog eventLog;
    private final RetentionPolicy defaultPolicy;
    /**
     * Concurrent map so setTopicRetention and removeTopicRetention can run on caller threads while
     * a cycle on the scheduler thread reads policies.
     */
    private final Map<String, RetentionPolicy> topicOverrides = new ConcurrentHashMap<>();

    private final ScheduledExecutorService scheduler;
    /**
     * Both fields are volatile so start, stop and isRunning on different threads see each other's
     * writes.
     */
    private volatile ScheduledFuture<?> scheduledTask;
    private volatile boolean running;

    // Metrics
    private final AtomicLong totalEvicted = new AtomicLong();
    private final AtomicLong totalBytesFreed = new AtomicLong();
    private final AtomicLong cyclesCompleted = new AtomicLong();

    /**
     * Create a RetentionEnforcer.
     *
     * @param eventLog      the event log to manage
     * @param defaultPolicy the default retention policy (applied unless overridden per-topic)
     */
    public RetentionEnforcer(EventLog eventLog, RetentionPolicy defaultPolicy) {
        this.eventLog = eventLog;
        this.defaultPolicy = defaultPolicy;
        // A single thread means cycles never overlap. The thread is a daemon so it does not keep
        // the JVM alive if stop is never called.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "retention-enforcer");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Start the background enforcement cycle. Runs at a fixed rate based on
     * the policy's {@code checkIntervalMs}.
     */
    public void start() {
        // A second start would schedule another task on the same executor. This guard only warns
        // and returns.
        if (running) {
            log.warn("RetentionEnforcer is already running");
            return;
        }
        running = true;
        // Only the default policy's interval drives scheduling. Per-topic overrides change the
        // limits but not how often they are checked. The first cycle runs after one full interval,
        // not immediately.
        long intervalMs = defaultPolicy.checkIntervalMs();
        // At a fixed rate, a cycle that overruns the interval delays the next one rather than
        // overlapping it. An exception escaping the task would cancel all later runs, which is why
        // runEnforcementCycle catches everything.
        scheduledTask = scheduler.scheduleAtFixedRate(
                this::runEnforcementCycle,
                intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        log.info("RetentionEnforcer started: checkInterval={}ms, timeLimit={}ms, sizeLimit={} bytes",
                intervalMs, defaultPolicy.retentionTimeMs(), defaultPolicy.retentionSizeBytes());
    }

    /**
     * Stop the background enforcement cycle and shut down the scheduler.
     */
    public void stop() {
        // Stop is one-way: after scheduler.shutdown, a later start would be rejected by the
        // executor.
        if (!running) {
            return;
        }
        running = false;
        if (scheduledTask != null) {
            // cancel(false) lets a cycle already in progress finish; awaitTermination then gives
            // it up to 10 s.
            scheduledTask.cancel(false);
        }
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
                log.warn("RetentionEnforcer did not terminate within 10s, forced shutdown");
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restore the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
        log.info("RetentionEnforcer stopped. totalEvicted={}, totalBytesFreed={}, cyclesCompleted={}",
                totalEvicted.get(), totalBytesFreed.get(), cyclesCompleted.get());
    }

    /**
     * Set a per-topic retention override.
     *
     * @param topic  the topic name
     * @param policy the retention policy for this topic
     */
    public void setTopicRetention(String topic, RetentionPolicy policy) {
        topicOverrides.put(topic, policy);
        log.info("Set retention override for topic '{}': timeMs={}, sizeBytes={}",
                topic, policy.retentionTimeMs(), policy.retentionSizeBytes());
    }

    /**
     * Remove a per-topic retention override (reverts to default policy).
     */
    public void removeTopicRetention(String topic) {
        topicOverrides.remove(topic);
    }

    /**
     * Get the effective retention policy for a topic.
     */
    public RetentionPolicy getEffectivePolicy(String topic) {
        // A removed or never-set override falls back to the default from the next cycle on.
        return topicOverrides.getOrDefault(topic, defaultPolicy);
    }

    // Metrics accessors
    public long getTotalEvicted() { return totalEvicted.get(); }
    public long getTotalBytesFreed() { return totalBytesFreed.get(); }
    public long getCyclesCompleted() { return cyclesCompleted.get(); }
    public boolean isRunning() { return running; }

    // ── Enforcement Logic ──────────────────────────────────────────────────

    private void runEnforcementCycle() {
        try {
            long cycleEvicted = 0;
            long cycleBytesFreed = 0;
            // Captured once, so every partition in this cycle uses the same cutoff.
            long now = System.currentTimeMillis();

            Set<String> topics = eventLog.getTopics();
            for (String topic : topics) {
                RetentionPolicy policy = getEffectivePolicy(topic);
                if (!policy.isEnabled()) {
                    continue;
                }

                int partitionCount = eventLog.getPartitionCount(topic);
                for (int partition = 0; partition < partitionCount; partition++) {
                    // Time-based retention
                    if (policy.hasTimeLimit()) {
                        // Example: now = 1,000,000 and retentionTimeMs = 600,000 give cutoff
                        // 400,000; events stamped before that go.
                        long cutoffTimestamp = now - policy.retentionTimeMs();
                        long evictBeforeOffset = findEvictionOffset(topic, partition, cutoffTimestamp);
                        // A -1 from findEvictionOffset, or a target at or below the base offset,
                        // means nothing to evict, so evictBefore is not called.
                        if (evictBeforeOffset > eventLog.getBaseOffset(topic, partition)) {
                            long sizeBefore = eventLog.getPartitionSizeBytes(topic, partition);
                            int evicted = eventLog.evictBefore(topic, partition, evictBeforeOffset);
                            long sizeAfter = eventLog.getPartitionSizeBytes(topic, partition);
                            // Appends between the two size reads can make this negative, so it is
                            // clamped at zero before being counted.
                            long freed = sizeBefore - sizeAfter;
                            cycleEvicted += evicted;
                            cycleBytesFreed += Math.max(0, freed);
                        }
                    }

                    // Size-based retention
                    if (policy.hasSizeLimit()) {
                        long currentSize = eventLog.getPartitionSizeBytes(topic, partition);
                        // Each round evicts 10% of the remaining offset range. Example: base 1000,
                        // latest 1950 gives range 950 and target 1095. Any range under 10 still
                        // advances by 1. evictBefore deletes whole segments only, so a target
                        // inside the oldest segment moves on by that step until a segment goes.
                        while (currentSize > policy.retentionSizeBytes()) {
                            long baseOffset = eventLog.getBaseOffset(topic, partition);
                            long latestOffset = eventLog.getLatestOffset(topic, partition);
                            if (baseOffset >= latestOffset) {
                                break; // Can't evict further
                            }
                            // Evict oldest 10% each round
                            long range = latestOffset - baseOffset;
                            long step = Math.max(1, range / 10);
                            long evictTarget = baseOffset + step;
                            long sizeBefore = currentSize;
                            int evicted = eventLog.evictBefore(topic, partition, evictTarget);
                            while (evicted == 0 && evictTarget + step <= latestOffset) {
                                evictTarget += step;
                                evicted = eventLog.evictBefore(topic, partition, evictTarget);
                            }
                            currentSize = eventLog.getPartitionSizeBytes(topic, partition);
                            long freed = sizeBefore - currentSize;
                            cycleEvicted += evicted;
                            cycleBytesFreed += Math.max(0, freed);
                            // Stops when no target up to the latest offset removes a
                            // segment: the newest data stays, even over budget.
                            if (evicted == 0) {
                                break; // No progress — avoid infinite loop
                            }
                        }
                    }
                }
            }

            totalEvicted.addAndGet(cycleEvicted);
            totalBytesFreed.addAndGet(cycleBytesFreed);
            long cycle = cyclesCompleted.incrementAndGet();

            if (cycleEvicted > 0) {
                log.info("Retention cycle #{}: evicted {} events, freed {} bytes across {} topics",
                        cycle, cycleEvicted, cycleBytesFreed, topics.size());
            } else {
                log.info("Retention cycle #{}: no evictions needed across {} topics",
                        cycle, topics.size());
            }

        } catch (Exception e) {
            log.error("Error during retention enforcement cycle", e);
        }
    }

    /**
     * Find the offset to evict before for time-based retention.
     * Uses the timestamp lookup of {@link DirectIOSegmentedLog} when available.
     *
     * @param topic            the topic name
     * @param partition        the partition ID
     * @param cutoffTimestamp  events with timestamp before this should be evicted
     * @return the exclusive end offset for eviction, or -1 if none
     */
    private long findEvictionOffset(String topic, int partition, long cutoffTimestamp) {
        // Use DirectIOSegmentedLog's time-indexed lookup
        if (eventLog instanceof DirectIOSegmentedLog segmentedLog) {
            // The lookup gives the first offset whose timestamp is at or after the cutoff, so
            // every offset before it is older. With none, the whole partition goes when its newest
            // event is older than the cutoff too; otherwise -1, meaning no eviction.
            long offset = segmentedLog.findOffsetByTimestamp(topic, partition, cutoffTimestamp);
            if (offset >= 0) {
                return offset;
            }
            long latest = eventLog.getLatestOffset(topic, partition);
            List<StreamEvent> newest = latest < eventLog.getBaseOffset(topic, partition) ? List.of()
                    : eventLog.read(topic, partition, latest, 1);
            return !newest.isEmpty() && newest.get(0).getTimestampEpochMillis() < cutoffTimestamp ? latest + 1 : -1;
        }

        // Fallback for other EventLog implementations: scan from the oldest event and stop at the
        // first one at or after the cutoff
        long baseOffset = eventLog.getBaseOffset(topic, partition);
        long latestOffset = eventLog.getLatestOffset(topic, partition);
        if (latestOffset < 0 || baseOffset > latestOffset) {
            return -1;
        }
        long evictTo = baseOffset;
        while (evictTo <= latestOffset) {
            List<StreamEvent> next = eventLog.read(topic, partition, evictTo, 1);
            if (next.isEmpty() || next.get(0).getTimestampEpochMillis() >= cutoffTimestamp) {
                break;
            }
            evictTo++;
        }
        return evictTo > baseOffset ? evictTo : -1;
    }
}
