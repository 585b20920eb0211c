package com.cydato.core.engine.ai;

import com.cydato.common.config.StreamFlowConfig;
import com.cydato.common.tenant.ActivePlan;
import com.cydato.common.tenant.FeatureGate;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adjusts operational parameters based on observed sentinel metrics trends.
 *
 * <p>Maintains a sliding window of the last 60 metric snapshots and, when enough
 * data has been collected, analyses trends to nudge replication and storage
 * parameters.
 *
 * <p>Tunable parameters:
 * <ul>
 *   <li>batch_size — number of records per replication batch</li>
 *   <li>flush_interval_ms — storage group commit interval</li>
 *   <li>fetch_buffer_bytes — Kafka consumer fetch buffer size</li>
 *   <li>replication_factor — replication factor for partitions</li>
 * </ul>
 *
 * <p>Each parameter has a cooldown period (default 60 seconds, configurable via
 * {@code ai.sentinel.tuning.cooldown.ms}) so that rapid oscillation is avoided.
 *
 * <p>Every adjustment is logged and stored for retrieval via
 * {@link #getTuningHistory()}.
 */
public class SentinelAutoTuner {

    private static final Logger log = LoggerFactory.getLogger(SentinelAutoTuner.class);

    /** Number of snapshots to keep in the sliding window. */
    private static final int WINDOW_SIZE = 60;

    /** Default cooldown between adjustments to the same parameter (ms). */
    private static final long DEFAULT_COOLDOWN_MS = 60_000L;

    /** Safety bounds for batch size. */
    private static final int MIN_BATCH_SIZE = 100;
    private static final int MAX_BATCH_SIZE = 200_000;

    /** Safety bounds for flush interval. */
    private static final int MIN_FLUSH_INTERVAL_MS = 1;
    private static final int MAX_FLUSH_INTERVAL_MS = 5_000;

    /** Safety bounds for fetch buffer. */
    private static final int MIN_FETCH_BUFFER_BYTES = 1_048_576;     // 1 MB
    private static final int MAX_FETCH_BUFFER_BYTES = 268_435_456;   // 256 MB

    /** Safety bounds for replication factor. */
    private static final int MIN_REPLICATION_FACTOR = 1;
    private static final int MAX_REPLICATION_FACTOR = 5;

    /** Relative slope (slope / |mean|) a series must exceed to count as a trend. */
    private static final double TREND_THRESHOLD = 0.01; // 1%

    private final StreamFlowConfig config;
    /**
     * The lock guards the window and lastAdjustmentTime, which are not thread-safe. Both are
     * touched only from tune(), while the lock is held.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /** Sliding window of metric snapshots. */
    private final ArrayDeque<PlatformSentinel.PlatformMetrics> window = new ArrayDeque<>(WINDOW_SIZE);

    /** History of all tuning adjustments. */
    private final CopyOnWriteArrayList<TuningEvent> history = new CopyOnWriteArrayList<>();

    /** Timestamp of last adjustment per parameter for cooldown enforcement. */
    private final Map<String, Long> lastAdjustmentTime = new HashMap<>();

    /** Current tuned parameter values. */
    private volatile int currentBatchSize;
    /**
     * The current values are volatile so that getCurrentValues() can read them without the lock.
     * Each field is read on its own, so one returned map may mix values from different tune()
     * calls.
     */
    private volatile int currentFlushIntervalMs;
    private volatile int currentFetchBufferBytes;
    private volatile int currentReplicationFactor;

    /** Configurable cooldown in milliseconds. */
    private final long cooldownMs;

    @FunctionalInterface
    public interface TuningCallback {
        void onTuningChanged(String parameter, int oldValue, int newValue);
    }

    private volatile TuningCallback tuningCallback;

    public void setTuningCallback(TuningCallback callback) {
        this.tuningCallback = callback;
    }

    /**
     * Creates a new auto-tuner seeded with the current configuration values.
     *
     * @param config framework configuration carrying initial parameter values
     */
    public SentinelAutoTuner(StreamFlowConfig config) {
        this.config = config;
        this.cooldownMs = config.getLong("ai.sentinel.tuning.cooldown.ms", DEFAULT_COOLDOWN_MS);

        // Seed current values from config
        this.currentBatchSize = config.getInt("replication.batch.size.max", 50_000);
        this.currentFlushIntervalMs = config.getInt("storage.group.commit.interval", 10);
        this.currentFetchBufferBytes = config.getInt("kafka.fetch.buffer.bytes", 67_108_864); // 64 MB default
        this.currentReplicationFactor = config.getInt("replication.factor", 3);
    }

    /**
     * Ingests a new metric snapshot and potentially adjusts parameters.
     * Skipped entirely if the current plan does not include AUTO_TUNING.
     *
     * @param metrics latest metric snapshot from {@link PlatformSentinel}
     */
    public void tune(PlatformSentinel.PlatformMetrics metrics) {
        // The gate is checked before the snapshot is stored. Snapshots taken while the feature is
        // off never enter the window.
        if (!ActivePlan.has(FeatureGate.Feature.AUTO_TUNING)) {
            log.debug("Auto-tuning skipped: AUTO_TUNING feature not available on {} plan",
                    ActivePlan.get());
            return;
        }
        lock.lock();
        try {
            // Add to sliding window
            window.addLast(metrics);
            // This keeps at most WINDOW_SIZE snapshots, dropping the oldest first. computeTrend
            // relies on oldest-first order.
            while (window.size() > WINDOW_SIZE) {
                window.removeFirst();
            }

            // Need at least 5 samples before tuning
            if (window.size() < 5) {
                return;
            }

            // One timestamp is shared by all four adjustments, so their cooldowns start together.
            // TuningEvent takes its own Instant.now().
            long now = System.currentTimeMillis();

            // Compute trends
            double[] throughputs = window.stream().mapToDouble(PlatformSentinel.PlatformMetrics::throughputEventsPerSec).toArray();
            double[] latencies = window.stream().mapToDouble(PlatformSentinel.PlatformMetrics::avgLatencyMs).toArray();
            double[] consumerLags = window.stream().mapToDouble(m -> m.consumerLag()).toArray();
            double[] errorRates = window.stream().mapToDouble(PlatformSentinel.PlatformMetrics::errorRate).toArray();

            Trend throughputTrend = computeTrend(throughputs);
            Trend latencyTrend = computeTrend(latencies);
            Trend lagTrend = computeTrend(consumerLags);
            Trend errorTrend = computeTrend(errorRates);

            // Adjust batch size based on throughput trend
            adjustBatchSize(throughputTrend, now);

            // Adjust flush interval based on latency trend
            adjustFlushInterval(latencyTrend, now);

            // Adjust fetch buffer based on consumer lag trend
            adjustFetchBufferSize(lagTrend, consumerLags, now);

            // Adjust replication factor based on error rate trend
            adjustReplicationFactor(errorTrend, errorRates, now);

        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the full tuning change history for auditing / dashboards.
     *
     * @return immutable list of all recorded tuning events
     */
    public List<TuningEvent> getTuningHistory() {
        // The copy gives callers a snapshot that later adjustments do not change.
        return List.copyOf(history);
    }

    /**
     * Returns the current tuned parameter values.
     *
     * @return map of parameter name to current value
     */
    public Map<String, Object> getCurrentValues() {
        return Map.of(
                "batch_size", currentBatchSize,
                "flush_interval_ms", currentFlushIntervalMs,
                "fetch_buffer_bytes", currentFetchBufferBytes,
                "replication_factor", currentReplicationFactor
        );
    }

    // ------------------------------------------------------------------ //
    //  Individual parameter tuning
    // ------------------------------------------------------------------ //

    /**
     * Adjusts batch size: increase when throughput is rising, decrease when falling.
     */
    private void adjustBatchSize(Trend throughputTrend, long now) {
        if (!canAdjust("batch_size", now)) return;

        int oldValue = currentBatchSize;
        int newValue = oldValue;

        switch (throughputTrend) {
            // Example: 50,000 rises to 62,500 or falls to 40,000. The cast truncates toward zero.
            case INCREASING -> newValue = Math.min(MAX_BATCH_SIZE, (int) (oldValue * 1.25));
            case DECREASING -> newValue = Math.max(MIN_BATCH_SIZE, (int) (oldValue * 0.80));
            default -> { /* stable — no change */ }
        }

        // A parameter that is STABLE or already at its bound produces no change. It is not
        // recorded, so no cooldown starts and it can move again on the next snapshot.
        if (newValue != oldValue) {
            currentBatchSize = newValue;
            recordAdjustment("batch_size", oldValue, newValue,
                    "Throughput trend: " + throughputTrend, now);
        }
    }

    /**
     * Adjusts flush interval: decrease when latency is rising (flush more often),
     * increase when latency drops (batch more aggressively).
     */
    private void adjustFlushInterval(Trend latencyTrend, long now) {
        if (!canAdjust("flush_interval_ms", now)) return;

        int oldValue = currentFlushIntervalMs;
        int newValue = oldValue;

        switch (latencyTrend) {
            // Latency rising → flush more frequently
            case INCREASING -> newValue = Math.max(MIN_FLUSH_INTERVAL_MS, (int) (oldValue * 0.70));
            // Latency dropping → can batch more aggressively
            case DECREASING -> newValue = Math.min(MAX_FLUSH_INTERVAL_MS, Math.max(oldValue + 1, (int) (oldValue * 1.30)));
            default -> { /* stable */ }
        }

        if (newValue != oldValue) {
            currentFlushIntervalMs = newValue;
            recordAdjustment("flush_interval_ms", oldValue, newValue,
                    "Latency trend: " + latencyTrend, now);
        }
    }

    /**
     * Adjusts the consumer fetch buffer: increase when consumer lag is rising and high,
     * decrease when lag is falling and already low.
     */
    private void adjustFetchBufferSize(Trend lagTrend, double[] lags, long now) {
        if (!canAdjust("fetch_buffer_bytes", now)) return;

        int oldValue = currentFetchBufferBytes;
        int newValue = oldValue;
        // The decision uses the latest lag sample, not an average. Lag between 100 and 1000 leaves
        // the buffer unchanged whatever the trend.
        double currentLag = lags[lags.length - 1];

        if (lagTrend == Trend.INCREASING && currentLag > 1000) {
            // Growing lag with meaningful magnitude → increase fetch buffer
            newValue = Math.min(MAX_FETCH_BUFFER_BYTES, (int) (oldValue * 1.50));
        } else if (lagTrend == Trend.DECREASING && currentLag < 100) {
            // Falling lag and already low → reduce buffer
            newValue = Math.max(MIN_FETCH_BUFFER_BYTES, (int) (oldValue * 0.75));
        }

        if (newValue != oldValue) {
            currentFetchBufferBytes = newValue;
            recordAdjustment("fetch_buffer_bytes", oldValue, newValue,
                    "Consumer lag trend: " + lagTrend + ", current lag: " + (long) currentLag, now);
            // Notify the registered callback, if any
            TuningCallback cb = tuningCallback;
            // Reading the volatile field once into cb means the null check and the call see the
            // same callback. The callback runs on the tuning thread with the lock held, so a slow
            // callback delays the next tune().
            if (cb != null) {
                cb.onTuningChanged("fetch_buffer_bytes", oldValue, newValue);
            }
        }
    }

    /**
     * Adjusts replication factor: increase when error rate is rising,
     * decrease when errors are low and the factor is above 1.
     */
    private void adjustReplicationFactor(Trend errorTrend, double[] errorRates, long now) {
        if (!canAdjust("replication_factor", now)) return;

        int oldValue = currentReplicationFactor;
        int newValue = oldValue;
        double currentRate = errorRates[errorRates.length - 1];

        if (errorTrend == Trend.INCREASING && currentRate > 0.01) {
            // Rising errors → increase replication
            newValue = Math.min(MAX_REPLICATION_FACTOR, oldValue + 1);
        } else if (errorTrend == Trend.DECREASING && currentRate < 0.001 && oldValue > 1) {
            // Very low errors and above minimum → reduce replication
            newValue = Math.max(MIN_REPLICATION_FACTOR, oldValue - 1);
        }

        if (newValue != oldValue) {
            currentReplicationFactor = newValue;
            recordAdjustment("replication_factor", oldValue, newValue,
                    "Error rate trend: " + errorTrend + ", current rate: "
                            + String.format("%.4f", currentRate), now);
        }
    }

    // ------------------------------------------------------------------ //
    //  Trend computation
    // ------------------------------------------------------------------ //

    /**
     * Computes a simple linear-regression trend direction for a series of values.
     * Uses the slope of the best-fit line; if the slope's relative magnitude
     * (slope / |mean|) exceeds {@link #TREND_THRESHOLD}, the trend is INCREASING,
     * negative slopes below the negative threshold are DECREASING, everything else
     * is STABLE.
     *
     * @param values ordered sample values (oldest first)
     * @return computed trend direction
     */
    static Trend computeTrend(double[] values) {
        int n = values.length;
        if (n < 2) return Trend.STABLE;

        // Least-squares linear regression: y = a + bx
        double sumX = 0, sumY = 0, sumXY = 0, sumX2 = 0;
        for (int i = 0; i < n; i++) {
            sumX += i;
            sumY += values[i];
            sumXY += i * values[i];
            sumX2 += (double) i * i;
        }
        double meanY = sumY / n;
        double denom = n * sumX2 - sumX * sumX;
        // An all-zero series, such as an error rate that stays at 0, has mean 0 and returns STABLE
        // here instead of dividing by zero. With n >= 2 the denominator is always positive.
        if (denom == 0 || meanY == 0) return Trend.STABLE;

        double slope = (n * sumXY - sumX * sumY) / denom;
        // Example: samples 100, 101, 102, 103, 104 give slope 1 and mean 102, so the normalized
        // slope is about 0.0098 and the trend is STABLE. Samples 100, 102, 104, 106, 108 give 2 /
        // 104 ≈ 0.019, which is INCREASING. Dividing by |mean| keeps the slope's sign even when
        // the mean is negative.
        double normalizedSlope = slope / Math.abs(meanY);

        if (normalizedSlope > TREND_THRESHOLD) return Trend.INCREASING;
        if (normalizedSlope < -TREND_THRESHOLD) return Trend.DECREASING;
        return Trend.STABLE;
    }

    // ------------------------------------------------------------------ //
    //  Helpers
    // ------------------------------------------------------------------ //

    private boolean canAdjust(String parameter, long now) {
        Long lastTime = lastAdjustmentTime.get(parameter);
        // The cooldown is per parameter. One parameter can change on every snapshot while another
        // waits out its own cooldownMs.
        return lastTime == null || (now - lastTime) >= cooldownMs;
    }

    private void recordAdjustment(String parameter, int oldValue, int newValue, String reason, long now) {
        // The cooldown clock starts only when a value actually changes.
        lastAdjustmentTime.put(parameter, now);
        TuningEvent event = new TuningEvent(
                Instant.now(), parameter, oldValue, newValue, reason);
        history.add(event);
        log.info("Auto-tuned {}: {} -> {} (reason: {})", parameter, oldValue, newValue, reason);
    }

    // ------------------------------------------------------------------ //
    //  Data classes
    // ------------------------------------------------------------------ //

    /** Trend direction for a metric series. */
    public enum Trend { INCREASING, DECREASING, STABLE }

    /**
     * Record of a single tuning adjustment for audit / dashboards.
     *
     * @param timestamp when the adjustment was made
     * @param parameter name of the tuned parameter
     * @param oldValue the previous value
     * @param newValue the new value
     * @param reason human-readable explanation
     */
    public record TuningEvent(
            Instant timestamp,
            String parameter,
            int oldValue,
            int newValue,
            String reason
    ) {}
}
