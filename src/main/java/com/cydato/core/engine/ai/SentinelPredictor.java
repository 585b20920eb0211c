package com.cydato.core.engine.ai;

import com.cydato.common.tenant.ActivePlan;
import com.cydato.common.tenant.FeatureGate;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe predictor that applies linear regression to a sliding window
 * of recent {@link PlatformSentinel.PlatformMetrics} snapshots, projecting
 * metric trends forward to predict imminent failures.
 *
 * <p><b>Prediction types:</b>
 * <ul>
 *   <li>{@link PredictionType#OOM_IMMINENT} — heap usage trending toward max</li>
 *   <li>{@link PredictionType#DISK_FULL} — disk usage trending toward capacity</li>
 *   <li>{@link PredictionType#CASCADE_FAILURE} — accelerating error rate</li>
 *   <li>{@link PredictionType#SPLIT_BRAIN} — replication lag trending upward</li>
 *   <li>{@link PredictionType#BACKPRESSURE_STALL} — consumer lag exceeding threshold</li>
 * </ul>
 *
 * <p>Uses a circular buffer of 300 entries for historical metric data.
 */
public class SentinelPredictor {

    private static final Logger log = LoggerFactory.getLogger(SentinelPredictor.class);

    /** Maximum ring buffer capacity (number of retained samples). */
    private static final int BUFFER_CAPACITY = 300;

    /** Minimum samples required before producing any predictions. */
    private static final int MIN_READINGS = 10;

    // ── Prediction types ──────────────────────────────────────────────

    public enum PredictionType {
        OOM_IMMINENT,
        DISK_FULL,
        CASCADE_FAILURE,
        SPLIT_BRAIN,
        BACKPRESSURE_STALL
    }

    public record Prediction(
            PredictionType type,
            double confidence,          // [0.0, 1.0]
            Duration estimatedTimeToFailure,
            String recommendedAction
    ) {}

    // ── Ring buffer (circular array of doubles) ───────────────────────

    /**
     * Fixed-capacity ring buffer that overwrites the oldest entry when full.
     * Provides O(1) add and O(n) snapshot for regression.
     */
    static final class RingBuffer {
        private final double[] data;
        private int head;   // next write position
        private int count;  // current number of valid entries

        RingBuffer(int capacity) {
            this.data = new double[capacity];
        }

        void add(double value) {
            data[head] = value;
            // Wraps to 0 after the last slot; capacity must be positive or this modulo throws.
            head = (head + 1) % data.length;
            // count saturates at capacity; later adds overwrite the oldest value.
            if (count < data.length) {
                count++;
            }
        }

        int size() {
            return count;
        }

        /**
         * Returns a logically ordered array of the current contents
         * (oldest first). The array has length == {@link #size()}.
         */
        double[] toArray() {
            double[] result = new double[count];
            // Until the buffer first fills, head equals count and the entries sit at 0..count-1 in
            // order.
            if (count < data.length) {
                System.arraycopy(data, 0, result, 0, count);
            } else {
                // Buffer is full: oldest entry is at 'head', newest at 'head-1'
                int tailLen = data.length - head;
                // Example: capacity 300 with head 2 copies slots 2..299 first, then 0..1.
                System.arraycopy(data, head, result, 0, tailLen);
                System.arraycopy(data, 0, result, tailLen, head);
            }
            return result;
        }
    }

    // ── State ─────────────────────────────────────────────────────────

    private final ReentrantLock lock = new ReentrantLock();

    // Parallel ring buffers for each metric
    private final RingBuffer heapUsage = new RingBuffer(BUFFER_CAPACITY);
    private final RingBuffer diskUsage = new RingBuffer(BUFFER_CAPACITY);
    private final RingBuffer errorRate = new RingBuffer(BUFFER_CAPACITY);
    private final RingBuffer replicationLag = new RingBuffer(BUFFER_CAPACITY);
    private final RingBuffer consumerLag = new RingBuffer(BUFFER_CAPACITY);

    // Timestamps (epoch seconds) aligned with each metric buffer
    private final RingBuffer timestamps = new RingBuffer(BUFFER_CAPACITY);

    /**
     * Copy-on-write lets getActiveWarnings read without taking the lock.
     */
    private final CopyOnWriteArrayList<Prediction> activeWarnings = new CopyOnWriteArrayList<>();

    // Thresholds and max values provided at construction or sensible defaults
    private final long heapMaxBytes;
    private final long diskCapacityBytes;

    /**
     * Creates a predictor with the given capacity thresholds.
     *
     * @param heapMaxBytes      maximum heap size in bytes (e.g., Xmx)
     * @param diskCapacityBytes maximum disk capacity in bytes (0 disables disk prediction)
     */
    public SentinelPredictor(long heapMaxBytes, long diskCapacityBytes) {
        this.heapMaxBytes = heapMaxBytes;
        this.diskCapacityBytes = diskCapacityBytes;
    }

    /** Creates a predictor with auto-detected heap max and disk prediction disabled. */
    public SentinelPredictor() {
        // If the JVM has no heap limit, maxMemory() returns Long.MAX_VALUE, so the OOM ETA exceeds
        // 24 hours and never fires.
        this(Runtime.getRuntime().maxMemory(), 0L);
    }

    /**
     * Records the new metrics snapshot and returns any predictions.
     *
     * @param metrics the latest platform metrics
     * @return list of active predictions (may be empty)
     */
    public List<Prediction> predict(PlatformSentinel.PlatformMetrics metrics) {
        // Gate: predictive alerts require PREDICTIVE_ALERTS feature
        if (!ActivePlan.has(FeatureGate.Feature.PREDICTIVE_ALERTS)) {
            log.debug("Predictive alerts skipped: PREDICTIVE_ALERTS feature not available on {} plan", ActivePlan.get());
            return List.of();
        }

        // RingBuffer itself is not synchronized, so every add and read of the buffers happens
        // under this lock.
        lock.lock();
        try {
            // Dividing by 1000.0 keeps millisecond precision as fractional seconds.
            double epochSec = metrics.timestamp().toEpochMilli() / 1000.0;
            // Every call adds exactly one value to each of the six buffers, and they share one
            // capacity, so all of them stay index-aligned and every toArray() has length n.
            timestamps.add(epochSec);
            heapUsage.add(metrics.heapUsedBytes());
            diskUsage.add(metrics.diskUsedBytes());
            errorRate.add(metrics.errorRate());
            replicationLag.add(metrics.replicationLagMs());
            consumerLag.add(metrics.consumerLag());

            int n = timestamps.size();
            // count never shrinks, so once ten samples have been recorded this check always
            // passes.
            if (n < MIN_READINGS) {
                return List.of();
            }

            List<Prediction> predictions = new ArrayList<>();

            // Get logically ordered double arrays
            double[] times = timestamps.toArray();

            // Normalize timestamps to avoid catastrophic cancellation in regression
            double t0 = times[0];
            double[] relTimes = new double[n];
            for (int i = 0; i < n; i++) {
                relTimes[i] = times[i] - t0;
            }

            // ── OOM Prediction ───────────────────────────────────
            Prediction oomPred = predictOom(relTimes, n);
            if (oomPred != null) predictions.add(oomPred);

            // ── Disk Full Prediction ─────────────────────────────
            if (diskCapacityBytes > 0) {
                Prediction diskPred = predictDiskFull(relTimes, n);
                if (diskPred != null) predictions.add(diskPred);
            }

            // ── Cascade Failure Prediction ───────────────────────
            Prediction cascadePred = predictCascadeFailure(relTimes, n);
            if (cascadePred != null) predictions.add(cascadePred);

            // ── Split Brain Prediction ───────────────────────────
            Prediction splitPred = predictSplitBrain(relTimes, n);
            if (splitPred != null) predictions.add(splitPred);

            // ── Backpressure Stall Prediction ────────────────────
            Prediction bpPred = predictBackpressureStall(relTimes, n);
            if (bpPred != null) predictions.add(bpPred);

            activeWarnings.clear();
            activeWarnings.addAll(predictions);
            // Returns an unmodifiable copy, so callers cannot change the list they were given.
            return List.copyOf(predictions);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns any currently active warnings from the most recent prediction cycle.
     */
    public List<Prediction> getActiveWarnings() {
        return List.copyOf(activeWarnings);
    }

    // ── Individual predictors ─────────────────────────────────────────

    /**
     * OOM prediction: regression on heap usage, estimate time to reach heapMax.
     * Fires if slope > 0 and time-to-max <= 86400s (24 hours).
     */
    private Prediction predictOom(double[] times, int n) {
        double[] heap = heapUsage.toArray();
        LinearRegression reg = linearRegression(times, heap, n);
        if (reg.slope <= 0) return null;

        // The intercept is the fitted heap at relative time 0, which is the oldest sample in the
        // window, so the elapsed window span is subtracted to count from the latest sample. Example:
        // intercept 1,000 MB, slope 1 MB/s, max 2,000 MB gives 1,000 s from the window start.
        double secsToOom = (heapMaxBytes - reg.intercept) / reg.slope - times[n - 1];
        // A non-positive result means the fitted line is already above the maximum at the latest
        // sample.
        if (secsToOom <= 0 || secsToOom > 86400) return null;

        // Uses the last raw sample, not the fitted line.
        double currentUsage = heap[n - 1] / heapMaxBytes;
        double confidence = computeConfidence(reg.rSquared, currentUsage, 0.7);
        if (confidence < 0.3) return null;

        Duration eta = Duration.ofSeconds((long) secsToOom);
        return new Prediction(PredictionType.OOM_IMMINENT, confidence, eta,
                String.format("Heap growing at %.1f MB/s, current %.1f%%. Consider increasing -Xmx or investigating memory leak.",
                        reg.slope / 1048576.0, currentUsage * 100));
    }

    /**
     * Disk full prediction: regression on disk usage, estimate time to reach capacity.
     * Fires if growth rate > 0 and ETA <= 7 days (604800s).
     */
    private Prediction predictDiskFull(double[] times, int n) {
        double[] disk = diskUsage.toArray();
        LinearRegression reg = linearRegression(times, disk, n);
        if (reg.slope <= 0) return null;

        double secsToFull = (diskCapacityBytes - reg.intercept) / reg.slope - times[n - 1];
        if (secsToFull <= 0 || secsToFull > 604800) return null;

        double currentUsage = disk[n - 1] / diskCapacityBytes;
        double confidence = computeConfidence(reg.rSquared, currentUsage, 0.6);
        if (confidence < 0.3) return null;

        Duration eta = Duration.ofSeconds((long) secsToFull);
        return new Prediction(PredictionType.DISK_FULL, confidence, eta,
                String.format("Disk growing at %.1f MB/s, %.1f%% used. Enable retention policy or add storage.",
                        reg.slope / 1048576.0, currentUsage * 100));
    }

    /**
     * Cascade failure prediction: detect accelerating error rate.
     * Compares slope of the most recent 5 samples vs the full window; fires if
     * the recent slope is more than 1.5x the overall slope and above 0.001/s.
     */
    private Prediction predictCascadeFailure(double[] times, int n) {
        double[] errors = errorRate.toArray();
        LinearRegression reg = linearRegression(times, errors, n);

        // Need a positive trend above noise floor
        if (reg.slope <= 0.0001) return null;

        // Compute slope of most-recent window vs full window to detect acceleration
        double recentAccel = 0;
        // predict() only calls this with n >= 10, so this branch always runs from there.
        if (n >= 5) {
            // Use most recent 5 samples (modest window to detect ramp-up)
            int recentWindow = 5;
            double[] recentErrors = new double[recentWindow];
            double[] recentTimes = new double[recentWindow];
            System.arraycopy(errors, n - recentWindow, recentErrors, 0, recentWindow);
            System.arraycopy(times, n - recentWindow, recentTimes, 0, recentWindow);
            LinearRegression recentReg = linearRegression(recentTimes, recentErrors, recentWindow);
            recentAccel = recentReg.slope;
        }

        // Example: a full-window slope of 0.002/s needs a recent slope above 0.003/s. The 0.001/s
        // floor applies even when the overall slope is small.
        boolean accelerating = recentAccel > reg.slope * 1.5 && recentAccel > 0.001;
        if (!accelerating) return null;

        // Confidence scales with current error rate and trend fit quality
        double currentRate = errors[n - 1];
        // Example: a current rate of 0.03 with R^2 0.4 gives 0.3 + 0.2 = 0.5.
        double confidence = Math.min(1.0, currentRate * 10 + reg.rSquared * 0.5);
        if (confidence < 0.4) return null;

        // Estimate time to error rate hitting 1.0 (100% errors), capped at one hour
        double secsTo100 = recentAccel > 0 ? (1.0 - currentRate) / recentAccel : Double.MAX_VALUE;
        // The cast truncates toward zero, and any ETA is capped at one hour.
        Duration eta = Duration.ofSeconds(Math.min((long) secsTo100, 3600));

        return new Prediction(PredictionType.CASCADE_FAILURE, confidence, eta,
                String.format("Error rate accelerating: %.4f (slope %.6f/s). " +
                        "Check downstream dependencies and circuit breakers.", currentRate, recentAccel));
    }

    /**
     * Split-brain prediction: replication lag trending upward.
     * Fires if lag is at least 1000ms and growing faster than 0.5 ms/s;
     * ETA is the time until lag reaches 30000ms.
     */
    private Prediction predictSplitBrain(double[] times, int n) {
        double[] lag = replicationLag.toArray();
        LinearRegression reg = linearRegression(times, lag, n);

        // The slope is in milliseconds of lag per second.
        if (reg.slope <= 0.5) return null; // allow small noise

        double currentLag = lag[n - 1];
        if (currentLag < 1000) return null; // less than 1s lag is normal

        // Time until lag > 30000ms
        double secsTo30s = reg.slope > 0 ? (30000 - currentLag) / reg.slope : Double.MAX_VALUE;
        // Because R^2 is at most 1, passing the 0.3 cut below needs current lag of at least 9000
        // ms. Example: 6000 ms with R^2 0.8 gives 0.16 and no prediction.
        double confidence = Math.min(1.0, currentLag / 30000.0 * reg.rSquared);
        if (confidence < 0.3) return null;

        // Lag already at or beyond 30000 ms reports a zero ETA instead of a negative one.
        Duration eta = secsTo30s > 0 ? Duration.ofSeconds((long) secsTo30s) : Duration.ZERO;
        return new Prediction(PredictionType.SPLIT_BRAIN, confidence, eta,
                String.format("Replication lag growing at %.1f ms/s, currently %.0f ms. " +
                        "Check network and follower health.", reg.slope, currentLag));
    }

    /**
     * Backpressure stall prediction: consumer lag exceeding threshold.
     * Fires if lag is at least 1000 messages, growing faster than 10 msg/s,
     * and either accelerating or already at 100K messages or more.
     */
    private Prediction predictBackpressureStall(double[] times, int n) {
        double[] lag = consumerLag.toArray();
        LinearRegression reg = linearRegression(times, lag, n);

        if (reg.slope <= 10) return null; // only care about significant growth

        double currentLag = lag[n - 1];
        if (currentLag < 1000) return null; // small lag is normal

        // Is the growth accelerating? Compare the most recent 5 samples vs the full window
        double recentAccel = 0;
        if (n >= 5) {
            int recentWindow = 5;
            double[] recentLag = new double[recentWindow];
            double[] recentTimes = new double[recentWindow];
            System.arraycopy(lag, n - recentWindow, recentLag, 0, recentWindow);
            System.arraycopy(times, n - recentWindow, recentTimes, 0, recentWindow);
            LinearRegression recentReg = linearRegression(recentTimes, recentLag, recentWindow);
            recentAccel = recentReg.slope;
        }

        boolean accelerating = recentAccel > reg.slope * 1.2;
        // Lag of 100,000 or more fires even without acceleration.
        if (!accelerating && currentLag < 100000) return null;

        // Example: lag 200,000 with R^2 0.5 gives 0.2 + 0.2 = 0.4.
        double confidence = Math.min(1.0, currentLag / 1_000_000.0 + reg.rSquared * 0.4);
        if (confidence < 0.3) return null;

        // Estimate time to lag hitting 10M (critical level)
        Duration eta = Duration.ofMinutes(5); // default urgency
        if (recentAccel > 0) {
            double secsTo10M = (10_000_000.0 - currentLag) / recentAccel;
            if (secsTo10M > 0) eta = Duration.ofSeconds((long) secsTo10M);
        }

        return new Prediction(PredictionType.BACKPRESSURE_STALL, confidence, eta,
                String.format("Consumer lag growing at %.0f msg/s, currently %.0f. " +
                        "Scale consumers or reduce producer rate.", reg.slope, currentLag));
    }

    // ── Linear regression (least squares) ─────────────────────────────

    record LinearRegression(double slope, double intercept, double rSquared) {}

    /**
     * Computes ordinary least-squares linear regression: y = slope * x + intercept.
     * Uses the normal equations and computes R-squared for goodness-of-fit.
     *
     * @param x array of x values (time in seconds)
     * @param y array of y values (metric values)
     * @param n number of valid data points
     * @return regression result with slope, intercept, and R^2
     */
    static LinearRegression linearRegression(double[] x, double[] y, int n) {
        double sumX = 0, sumY = 0, sumXY = 0, sumX2 = 0, sumY2 = 0;
        for (int i = 0; i < n; i++) {
            sumX += x[i];
            sumY += y[i];
            sumXY += x[i] * y[i];
            sumX2 += x[i] * x[i];
            sumY2 += y[i] * y[i];
        }

        // Zero when every x is equal, as with identical timestamps. The result is then a flat line
        // at the mean with R^2 0.
        double denom = n * sumX2 - sumX * sumX;
        if (denom == 0) {
            // n must be positive; n of 0 yields NaN.
            return new LinearRegression(0, sumY / n, 0);
        }

        double slope = (n * sumXY - sumX * sumY) / denom;
        double intercept = (sumY - slope * sumX) / n;

        // R squared
        double ssTot = sumY2 - (sumY * sumY) / n;
        double ssRes = 0;
        for (int i = 0; i < n; i++) {
            double residual = y[i] - (intercept + slope * x[i]);
            ssRes += residual * residual;
        }
        double rSquared = ssTot == 0 ? 0 : 1.0 - (ssRes / ssTot);

        // A poor fit can give a negative R^2, which is clamped to 0.
        return new LinearRegression(slope, intercept, Math.max(0, rSquared));
    }

    // ── Confidence helper ─────────────────────────────────────────────

    /**
     * Computes prediction confidence from the regression fit quality and
     * proximity to the failure threshold. Higher confidence when:
     * - R-squared is high (consistent linear trend)
     * - Current usage is already elevated (closer to failure)
     */
    private static double computeConfidence(double rSquared, double currentUsage, double usageWeight) {
        double trendConfidence = rSquared;
        double proximityConfidence = currentUsage;
        // Weighted blend. Example: R^2 0.9, usage 0.5, weight 0.7 gives 0.27 + 0.35 = 0.62.
        double combined = trendConfidence * (1.0 - usageWeight) + proximityConfidence * usageWeight;
        return Math.min(1.0, Math.max(0.0, combined));
    }
}
