package com.cydato.core.partition;

import com.cydato.common.util.Preconditions;
import com.cydato.core.engine.EventLog;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collector for real-time topic metrics — throughput and latency.
 *
 * <h3>Throughput</h3>
 * Uses {@link LongAdder} for lock-free, high-concurrency write counting.
 * {@code LongAdder} distributes counts across internal cells that are summed on demand,
 * avoiding the CAS contention of a single {@code AtomicLong}.
 *
 * <h3>Latency (P50/P95/P99)</h3>
 * Maintains a fixed-size ring buffer of write latency samples (nanos) per topic.
 * On snapshot request, copies, sorts, and calculates order-statistics.
 * <b>Complexity:</b> writes are O(1) (single array store); snapshot is O(N log N)
 * where N = ring buffer size. Keeps memory bounded and GC pressure minimal.
 *
 * <h3>Thread Safety</h3>
 * All public methods are thread-safe. Ring buffer access is protected by
 * a per-topic {@link ReentrantLock} (not synchronized for Virtual Thread
 * compatibility — Virtual Threads pin on synchronized, blocking the carrier).
 *
 * <h3>Partition Skew Detection</h3>
 * Computes per-partition message counts by scanning EventLog offsets.
 * <b>Note:</b> this is O(N) across partitions on each snapshot call.
 * For very high partition counts, callers should throttle snapshot()
 * rate to amortize the O(N) scan cost.
 *
 * <h3>Time Windows</h3>
 * The write counter is read and reset on each snapshot; throughput is computed
 * over the time since the previous snapshot of the same topic.
 * Latency samples are NEVER reset on snapshot — they continuously overwrite
 * the ring buffer (circular). This ensures percentiles cover ALL retained samples,
 * not just the samples after the last snapshot.
 */
public class TopicMetricsCollector {

    private static final Logger log = LoggerFactory.getLogger(TopicMetricsCollector.class);

    /** Default ring buffer size for latency samples (last N writes per topic). */
    private static final int DEFAULT_RING_BUFFER_CAPACITY = 8192;

    private final EventLog eventLog;
    private final int ringBufferCapacity;

    /** Write counters per topic — incremented on every event write. */
    private final Map<String, LongAdder> writeCounters = new ConcurrentHashMap<>();

    /** Last snapshot time per topic (millis, epoch). */
    private final Map<String, Long> lastSnapshotTime = new ConcurrentHashMap<>();

    /** Cached throughput from last snapshot (events/sec). */
    private final Map<String, Double> throughputCache = new ConcurrentHashMap<>();

    /** Per-topic latency ring buffers — NOT reset on snapshot. */
    private final Map<String, LatencyRingBuffer> latencyBuffers = new ConcurrentHashMap<>();

    /**
     * Creates a collector with default ring buffer capacity.
     *
     * @param eventLog the event log to query for partition offsets
     */
    public TopicMetricsCollector(EventLog eventLog) {
        this(eventLog, DEFAULT_RING_BUFFER_CAPACITY);
    }

    /**
     * Creates a collector with custom ring buffer capacity.
     *
     * @param eventLog            the event log for partition offset queries
     * @param ringBufferCapacity  number of latency samples to retain per topic
     */
    public TopicMetricsCollector(EventLog eventLog, int ringBufferCapacity) {
        this.eventLog = Preconditions.requireNonNull(eventLog, "eventLog");
        // Capacity must be positive. The ring buffer indexes with modulo capacity and allocates an
        // array of that size.
        this.ringBufferCapacity = Preconditions.requirePositive(ringBufferCapacity, "ringBufferCapacity");
    }

    // ===== Write Tracking =====

    /**
     * Records a single event write for throughput tracking.
     *
     * @param topic the topic that received the write
     */
    public void recordWrite(String topic) {
        // Counters are created lazily on a topic's first write.
        writeCounters.computeIfAbsent(topic, k -> new LongAdder()).increment();
    }

    /**
     * Records multiple event writes in a batch.
     * More efficient than calling recordWrite() N times in a loop.
     *
     * @param topic the topic that received the writes
     * @param count number of events written
     */
    public void recordWrite(String topic, long count) {
        // Zero or negative counts are ignored and never create a counter.
        if (count <= 0) return;
        writeCounters.computeIfAbsent(topic, k -> new LongAdder()).add(count);
    }

    /**
     * Records a write latency sample in nanoseconds.
     *
     * <b>Thread Safety:</b> uses per-topic locking to protect ring buffer access.
     *
     * @param topic       the topic being written to
     * @param latencyNs   write latency in nanoseconds
     */
    public void recordWriteLatency(String topic, long latencyNs) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonNegative(latencyNs, "latencyNs");

        // One buffer per topic, created on the first sample and never removed or reset.
        var buffer = latencyBuffers.computeIfAbsent(topic,
                k -> new LatencyRingBuffer(ringBufferCapacity));
        buffer.add(latencyNs);
    }

    /**
     * Returns P50/P95/P99/P999 latency percentiles in nanoseconds for a topic.
     * Sorts a copy of the ring buffer on every call — caller should cache if polling frequently.
     *
     * <b>Complexity:</b> O(N log N) where N = ring buffer size.
     *
     * @param topic the topic to query
     * @return latency percentiles, or null if no samples recorded yet
     */
    public LatencyPercentiles getLatencyPercentiles(String topic) {
        Preconditions.requireNonBlank(topic, "topic");
        // Null means no latency sample was ever recorded for this topic.
        var buffer = latencyBuffers.get(topic);
        if (buffer == null) {
            return null;
        }
        return buffer.computePercentiles();
    }

    // ===== Metric Snapshot =====

    /**
     * Collects a full metrics snapshot for a topic.
     * Computes throughput delta + partition offset distributions.
     *
     * <b>Complexity:</b> O(P) where P = partition count (for skew scan).
     *
     * @param topic the topic to measure
     * @return computed metrics, or null if topic has no partitions
     */
    public TopicMetrics snapshot(String topic) {
        int partitionCount = eventLog.getPartitionCount(topic);
        // Returns before touching any state, so the snapshot time and write counter stay unchanged
        // for such topics.
        if (partitionCount == 0) {
            return null; // Topic not found or no partitions
        }

        long now = System.currentTimeMillis();
        // put returns the previous time. The first snapshot of a topic has no previous time and
        // assumes a 1 second window.
        Long lastTime = lastSnapshotTime.put(topic, now);
        // Example: 500 writes with the last snapshot 2500 ms ago gives 500 / 2.5 = 200 events/sec.
        double intervalSec = (lastTime != null) ? (now - lastTime) / 1000.0 : 1.0;
        // A zero or backward clock step would give an infinite or negative rate, so 1 second is
        // used instead.
        if (intervalSec <= 0) intervalSec = 1.0; // Avoid division by zero

        // Read and reset write counter
        LongAdder counter = writeCounters.get(topic);
        // Writes that race with sumThenReset land in either this window or the next.
        long writes = (counter != null) ? counter.sumThenReset() : 0;
        double throughput = writes / intervalSec;
        throughputCache.put(topic, throughput);

        // Partition offset distribution — O(P) scan
        long totalMessages = 0;
        long maxPartitionMessages = 0;
        long minPartitionMessages = Long.MAX_VALUE;
        int emptyPartitions = 0;

        for (int p = 0; p < partitionCount; p++) {
            long latest = eventLog.getLatestOffset(topic, p);
            // A latest offset of 41 means 42 messages. A latest offset of -1 (or lower) is counted
            // as an empty partition.
            long count = latest + 1; // Offsets are 0-based
            if (count <= 0) {
                count = 0;
                emptyPartitions++;
            }
            totalMessages += count;
            maxPartitionMessages = Math.max(maxPartitionMessages, count);
            minPartitionMessages = Math.min(minPartitionMessages, count);
        }
        // Normalize min when the loop did not run
        if (minPartitionMessages == Long.MAX_VALUE) {
            minPartitionMessages = 0;
        }

        double avgMessagesPerPartition = partitionCount > 0
                ? (double) totalMessages / partitionCount : 0;

        // Partition skew = (max - min) / avg
        double skew = (avgMessagesPerPartition > 0)
                ? (double) (maxPartitionMessages - minPartitionMessages) / avgMessagesPerPartition : 0;

        return new TopicMetrics(
                topic,
                partitionCount,
                throughput,
                totalMessages,
                emptyPartitions,
                avgMessagesPerPartition,
                skew
        );
    }

    /**
     * Returns cached throughput for a topic without computing a full snapshot.
     */
    public double getThroughput(String topic) {
        // Returns 0.0 before the first snapshot of a topic.
        return throughputCache.getOrDefault(topic, 0.0);
    }

    // ===== Internal Latency Ring Buffer =====

    /**
     * Thread-safe fixed-size ring buffer for latency samples (nanos).
     * Uses {@link ReentrantLock} (not synchronized) to remain
     * compatible with Virtual Threads, which pin on synchronized blocks.
     *
     * <b>Behavior:</b> once full, old samples are overwritten (circular).
     * Reset is NOT supported, so percentiles cover ALL retained samples.
     */
    static final class LatencyRingBuffer {
        private final long[] samples;
        private final int capacity;
        private int writeIndex;
        private int size;
        private final ReentrantLock lock = new ReentrantLock();

        LatencyRingBuffer(int capacity) {
            this.capacity = capacity;
            this.samples = new long[capacity];
            this.writeIndex = 0;
            this.size = 0;
        }

        /**
         * Adds a latency sample to the ring buffer.
         * O(1) write under a short-lived lock.
         */
        void add(long latencyNs) {
            lock.lock();
            try {
                samples[writeIndex] = latencyNs;
                // Wraps the write position. Example: with capacity 4, after 5 adds writeIndex is 1
                // and size stays at 4.
                writeIndex = (writeIndex + 1) % capacity;
                if (size < capacity) {
                    size++;
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Computes P50, P95, P99, P999 percentiles.
         * Snapshots the buffer under lock, then sorts outside the lock to
         * minimize lock hold time.
         *
         * <b>Complexity:</b> O(N log N) where N = current buffer size.
         * <b>Lock Hold Time:</b> O(N) — just the snapshot copy. Sort is lock-free.
         *
         * @return computed percentiles, or null if buffer is empty
         */
        LatencyPercentiles computePercentiles() {
            long[] snapshot;
            int snapshotSize;

            // Snapshot the samples under a short lock
            lock.lock();
            try {
                if (size == 0) {
                    return null;
                }
                snapshotSize = size;
                snapshot = new long[snapshotSize];

                // Once full, writeIndex points at the oldest sample. With capacity 4 and
                // writeIndex 1, samples[1..3] are copied first, then samples[0].
                if (size == capacity) {
                    // Buffer has wrapped — copy in correct order (oldest → newest)
                    int tailLen = capacity - writeIndex;
                    System.arraycopy(samples, writeIndex, snapshot, 0, tailLen);
                    System.arraycopy(samples, 0, snapshot, tailLen, writeIndex);
                } else {
                    System.arraycopy(samples, 0, snapshot, 0, snapshotSize);
                }
            } finally {
                lock.unlock();
            }

            // Sort outside the lock — single-threaded operation on our private snapshot
            Arrays.sort(snapshot);

            return new LatencyPercentiles(
                    percentile(snapshot, 0.50),
                    percentile(snapshot, 0.95),
                    percentile(snapshot, 0.99),
                    percentile(snapshot, 0.999),
                    snapshotSize
            );
        }

        private static long percentile(long[] sorted, double p) {
            // Nearest-rank method
            // Rank = ceil(p * N), clamped to at least 1
            int index = (int) Math.ceil(p * sorted.length) - 1;
            return sorted[Math.max(0, index)];
        }

        int size() {
            lock.lock();
            try {
                return size;
            } finally {
                lock.unlock();
            }
        }
    }

    // ===== Latency Percentiles Value Object =====

    /**
     * Latency percentiles snapshot for a topic.
     *
     * @param p50    median latency (nanos)
     * @param p95    95th percentile (nanos)
     * @param p99    99th percentile (nanos)
     * @param p999   99.9th percentile (nanos)
     * @param count  number of samples that the percentiles are computed from
     */
    public record LatencyPercentiles(long p50, long p95, long p99, long p999, int count) {
    }

    // ===== Metrics Value Object =====

    /**
     * Aggregated metrics for a topic snapshot.
     *
     * @param topic                    topic name
     * @param partitionCount           number of partitions
     * @param throughputPerSecond      events/sec (from write counter delta)
     * @param totalMessages            total messages across all partitions
     * @param emptyPartitions          partitions with zero messages
     * @param avgMessagesPerPartition  average message count per partition
     * @param partitionSkew            (max - min) / avg — 0 = perfect balance
     */
    public record TopicMetrics(
            String topic,
            int partitionCount,
            double throughputPerSecond,
            long totalMessages,
            int emptyPartitions,
            double avgMessagesPerPartition,
            double partitionSkew
    ) {
        /** Returns the fraction of partitions that are empty (0.0 to 1.0). */
        public double emptyPartitionRatio() {
            // A record with zero partitions reports 0 rather than dividing by zero.
            return partitionCount > 0 ? (double) emptyPartitions / partitionCount : 0;
        }
    }
}
