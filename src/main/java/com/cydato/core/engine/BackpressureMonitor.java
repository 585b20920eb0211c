package com.cydato.core.engine;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Tracks system-wide backpressure signals and computes throttle recommendations.
 *
 * <p>During bulk loads, the producer may push data faster than the
 * pipeline can absorb. This monitor aggregates pressure signals
 * (pool exhaustion, queue depth, write latency) and returns a throttle
 * delay that producers should apply between batches.
 *
 * <h3>Pressure signals</h3>
 * <ul>
 *   <li><b>Pool depletion</b>: consecutive FlatBatchPool overflows</li>
 *   <li><b>Shard queue depth</b>: reported pending events across shard queues</li>
 *   <li><b>Write latency</b>: the most recently reported write latency</li>
 * </ul>
 *
 * <h3>Throttle calculation</h3>
 * <p>Each signal contributes {@code BASE_THROTTLE_MS} per pressure level
 * (at most 10 levels per signal). The sum is capped at {@code MAX_THROTTLE_MS}
 * (0 = no throttle, up to 5000ms = max backoff).
 */
public final class BackpressureMonitor {

    /** Consecutive pool overflows to trigger throttling */
    private static final int POOL_OVERFLOW_THRESHOLD = 3;

    /** Base throttle delay in milliseconds per pressure level */
    private static final int BASE_THROTTLE_MS = 100;

    /** Maximum throttle delay in milliseconds */
    private static final int MAX_THROTTLE_MS = 5000;

    /** Write latency threshold in nanoseconds — above this is "slow" */
    private static final long WRITE_LATENCY_THRESHOLD_NS = 10_000_000L; // 10ms

    // ── Pressure signals ────────────────────────────────────────────────────

    private final AtomicInteger consecutivePoolOverflows = new AtomicInteger(0);
    private final AtomicInteger shardQueueDepth = new AtomicInteger(0);
    /**
     * Volatile so a threshold set from one thread is seen by the thread computing the throttle.
     * The default of 1000 pending events applies until setShardQueueThreshold is called.
     */
    private volatile int shardQueueThreshold = 1000;
    private final AtomicLong latestWriteLatencyNs = new AtomicLong(0);

    // ── Metrics ─────────────────────────────────────────────────────────────

    private final LongAdder totalThrottleEvents = new LongAdder();
    private final LongAdder totalThrottleMs = new LongAdder();
    private final AtomicInteger currentThrottleMs = new AtomicInteger(0);

    // ── Signal reporting ────────────────────────────────────────────────────

    /** Called by FlatBatchPool when checkout falls back to overflow */
    public void reportPoolOverflow() {
        // Counts overflows in a row. Any pooled checkout resets the count to zero, so this signal
        // clears on the first successful checkout.
        consecutivePoolOverflows.incrementAndGet();
    }

    /** Called by FlatBatchPool when checkout succeeds from the pool */
    public void reportPoolCheckoutOk() {
        consecutivePoolOverflows.set(0);
    }

    /** Reports the current total shard queue depth */
    public void reportShardQueueDepth(int totalDepth) {
        // Replaces rather than adds: callers pass the total across all shard queues, and the last
        // report wins.
        shardQueueDepth.set(totalDepth);
    }

    /** Reports the latency of the latest write */
    public void reportWriteLatency(long latencyNs) {
        // Only the latest sample is kept, with no averaging, so one slow write keeps adding delay
        // until a faster one is reported.
        latestWriteLatencyNs.set(latencyNs);
    }

    // ── Throttle recommendation ─────────────────────────────────────────────

    /**
     * Compute the recommended throttle delay in milliseconds.
     *
     * @return delay in ms (0 = proceed immediately, up to MAX_THROTTLE_MS)
     */
    public int recommendThrottleMs() {
        int delay = 0;

        // Pool depletion
        int overflows = consecutivePoolOverflows.get();
        if (overflows >= POOL_OVERFLOW_THRESHOLD) {
            // One level per full multiple of the threshold, capped at 10. Example: 7 overflows
            // give 7 / 3 = 2 levels, so 200 ms; 30 or more give 1000 ms.
            delay += BASE_THROTTLE_MS * Math.min(overflows / POOL_OVERFLOW_THRESHOLD, 10);
        }

        // Shard queue depth
        int depth = shardQueueDepth.get();
        if (depth > shardQueueThreshold) {
            // The +1 makes any depth over the threshold worth at least one level. Example with
            // threshold 1000: depth 1001 gives 100 ms, and depth 2500 gives 1500 / 1000 + 1 = 2
            // levels, so 200 ms.
            delay += BASE_THROTTLE_MS * Math.min((depth - shardQueueThreshold) / shardQueueThreshold + 1, 10);
        }

        // Write latency
        long latencyNs = latestWriteLatencyNs.get();
        if (latencyNs > WRITE_LATENCY_THRESHOLD_NS) {
            // Divides before the int cast. Example: 35 ms latency gives 3 levels, so 300 ms;
            // anything just over 10 ms gives 100 ms.
            delay += BASE_THROTTLE_MS * Math.min((int) (latencyNs / WRITE_LATENCY_THRESHOLD_NS), 10);
        }

        // Each signal adds at most 1000 ms, so the three above sum to at most 3000 ms. The cap
        // still bounds the result to MAX_THROTTLE_MS.
        delay = Math.min(delay, MAX_THROTTLE_MS);
        // Stored even when zero, so getCurrentThrottleMs reflects the latest call rather than the
        // last non-zero one.
        currentThrottleMs.set(delay);

        // Only non-zero recommendations count as throttle events, once per call.
        if (delay > 0) {
            totalThrottleEvents.increment();
            totalThrottleMs.add(delay);
        }

        return delay;
    }

    /**
     * Returns true if the system is under significant backpressure.
     */
    public boolean isUnderPressure() {
        // Same three conditions that make recommendThrottleMs add delay; keep both methods in step
        // when changing a threshold.
        return consecutivePoolOverflows.get() >= POOL_OVERFLOW_THRESHOLD
                || shardQueueDepth.get() > shardQueueThreshold
                || latestWriteLatencyNs.get() > WRITE_LATENCY_THRESHOLD_NS;
    }

    /**
     * Configure the shard queue depth threshold.
     * When total shard queue depth exceeds this, backpressure activates.
     */
    public void setShardQueueThreshold(int threshold) {
        this.shardQueueThreshold = threshold;
    }

    // ── Metrics accessors ───────────────────────────────────────────────────

    public long getTotalThrottleEvents() {
        return totalThrottleEvents.sum();
    }

    public long getTotalThrottleMs() {
        return totalThrottleMs.sum();
    }

    public int getCurrentThrottleMs() {
        return currentThrottleMs.get();
    }

    public int getConsecutivePoolOverflows() {
        return consecutivePoolOverflows.get();
    }

    public int getShardQueueDepth() {
        return shardQueueDepth.get();
    }

    public long getLatestWriteLatencyNs() {
        return latestWriteLatencyNs.get();
    }
}
