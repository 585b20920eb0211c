package com.cydato.core.partition;

import com.cydato.common.util.Preconditions;

/**
 * Thread-safe policy definition for auto-scaling topic partitions.
 *
 * <p>The policy determines when a topic should scale-up (split) or scale-down
 * (shrink).  It is configured via a {@link Builder}.
 *
 * <h3>Dynamic max-partitions</h3>
 * <p>If the broker is running on a 12-core machine, the default max is
 * <strong>128</strong> (12 × 8 = 96, rounded up to the next power of 2).
 * On a 32-core machine the default max becomes <strong>256</strong>
 * (32 × 8 = 256, already a power-of-2).
 * The multiplier (8 partitions per core) can be overridden via
 * {@link Builder#maxPartitionsDynamic(int)} or hard-coded via
 * {@link Builder#maxPartitions(int)}.
 *
 * <h3>Thread Safety</h3>
 * <p>This class is <strong>immutable</strong> after construction.
 * All mutable state (cooldown timestamps) is managed externally by the caller.
 *
 * <h3>Factory Methods</h3>
 * <ul>
 *   <li>{@link #defaults()} — dynamic defaults based on JVM CPU count</li>
 *   <li>{@link #builder()} — fluent builder for custom policies</li>
 * </ul>
 *
 * @see TopicMetricsCollector.TopicMetrics
 */
public class AutoScalePolicy {

    // ── Safe floor/ceiling constants ────────────────────────────────────────
    /** Absolute minimum partitions for any topic. Hardcoded safety floor. */
    public static final int ABSOLUTE_MIN_PARTITIONS_CAP = 4;
    /** Absolute maximum partitions across all topics. Hardcoded safety ceiling. */
    public static final int ABSOLUTE_MAX_PARTITIONS_CAP = 2048;

    /** Default partitions per CPU core when computing dynamic max. */
    public static final int DEFAULT_PARTITIONS_PER_CORE = 8;

    /**
     * Both thresholds are in messages per second per partition.
     */
    private final double scaleUpThreshold;
    private final double scaleDownThreshold;
    private final long cooldownMs;          // General anti-flapping cooldown (default 5 min)
    private final long shrinkStabilityMs;    // Stability window before shrinking (default 15 min)
    private final int minPartitions;
    private final int maxPartitions;
    private final double emptyPartitionRatioThreshold;

    /**
     * Each builder field is copied into a final field, so later builder calls do not change a
     * policy that was already built.
     */
    private AutoScalePolicy(Builder builder) {
        this.scaleUpThreshold = builder.scaleUpThreshold;
        this.scaleDownThreshold = builder.scaleDownThreshold;
        this.cooldownMs = builder.cooldownMs;
        this.shrinkStabilityMs = builder.shrinkStabilityMs;
        this.minPartitions = builder.minPartitions;
        this.maxPartitions = builder.maxPartitions;
        this.emptyPartitionRatioThreshold = builder.emptyPartitionRatioThreshold;
    }

    // ── Default configuration ────────────────────────────────────────────────
    /** Default scale-up threshold in msgs/sec per partition. */
    public static final double DEFAULT_SCALE_UP_THRESHOLD = 5000.0;

    /** Default scale-down threshold in msgs/sec per partition. */
    public static final double DEFAULT_SCALE_DOWN_THRESHOLD = 500.0;

    /** Default cooldown between scale actions: 5 minutes. */
    public static final long DEFAULT_COOLDOWN_MS = 300_000;

    /**
     * Default stability window for shrink: 15 minutes.
     * The partition must remain under-utilized for this duration
     * before a shrink action is taken.
     */
    public static final long DEFAULT_SHRINK_STABILITY_MS = 900_000;

    /** Default minimum partitions per topic. */
    public static final int DEFAULT_MIN_PARTITIONS = 2;

    /**
     * Anti-explosion: maximum allowed increase ratio for any single scale-up action.
     * A doubling (ratio=2.0) is the normal scale-up strategy.
     */
    public static final double MAX_PARTITION_INCREASE_RATIO = 2.0;

    /**
     * Upper bound for the scale-up cooldown: 60 seconds.
     * Scale-up uses the smaller of this value and the general cooldown.
     */
    public static final long DEFAULT_SCALE_UP_COOLDOWN_MS = 60_000;

    /**
     * Default ratio threshold for empty partitions.
     * If more than 50% of the partitions are empty, the topic is a candidate
     * for shrinkage regardless of aggregate throughput per partition.
     */
    public static final double DEFAULT_EMPTY_PARTITION_RATIO_THRESHOLD = 0.5;

    // ── Dynamic max computation ──────────────────────────────────────────────

    /**
     * Computes a sensible maximum partition count based on the number of
     * CPU cores available to the JVM.
     *
     * <p>Formula: {@code cores × partitionsPerCore}, clamped to [4, 2048],
     * then rounded up to the nearest power of 2.
     *
     * <p>Examples (with default {@code partitionsPerCore = 8}):
     * <ul>
     *   <li>12 cores → 96 → 128</li>
     *   <li>32 cores → 256</li>
     *   <li>4 cores → 32</li>
     *   <li>2 cores → 16</li>
     * </ul>
     *
     * @param partitionsPerCore how many partitions to allocate per CPU core
     * @return the computed max partition count
     */
    public static int computeMaxPartitions(int partitionsPerCore) {
        // Read on every call, so the result follows the processor count the JVM reports at that
        // moment. Each new Builder calls this through its field initializer.
        int cores = Runtime.getRuntime().availableProcessors();
        // partitionsPerCore is not validated here. Zero or a negative value gives a raw count at
        // or below the floor, which the clamp lifts to 4.
        int raw = cores * partitionsPerCore;

        // Clamp to absolute caps, then round up to nearest power of 2
        int clamped = Math.max(ABSOLUTE_MIN_PARTITIONS_CAP,
                Math.min(raw, ABSOLUTE_MAX_PARTITIONS_CAP));
        // Rounds up to a power of two: 96 gives highestOneBit(95) = 64, shifted to 128, while 256
        // gives highestOneBit(255) = 128, shifted back to 256. The floor of 4 keeps clamped - 1 at
        // 3 or more, so highestOneBit never sees 0 and the result stays within 4..2048.
        return Integer.highestOneBit(clamped - 1) << 1;
    }

    /**
     * Computes the dynamic max partition count with the default multiplier.
     *
     * <p>Equivalent to {@code computeMaxPartitions(DEFAULT_PARTITIONS_PER_CORE)}.
     */
    public static int computeMaxPartitions() {
        return computeMaxPartitions(DEFAULT_PARTITIONS_PER_CORE);
    }

    /**
     * Evaluates scaling metrics against policy thresholds and returns a decision.
     *
     * <h3>Scale-Up Logic</h3>
     * <p>If {@code throughputPerSecond / partitionCount > scaleUpThreshold}
     * and the cooldown has elapsed, the topic is a candidate for scale-up.
     *
     * <h3>Scale-Down Logic (double-check required)</h3>
     * <p>A scale-down requires BOTH conditions to be true simultaneously:
     * <ol>
     *   <li>Throughput per partition &lt; {@code scaleDownThreshold} OR
     *       more than {@code emptyPartitionRatioThreshold} of partitions are
     *       empty</li>
     *   <li>The topic has been under-utilized continuously for at least
     *       {@code shrinkStabilityMs} (15 min by default)</li>
     * </ol>
     *
     * <p><strong>Consumer-lag guard:</strong> All scale-down decisions are
     * blocked when {@code maxConsumerLag > 10,000}.
     *
     * @param metrics             current metrics
     * @param lastScaleActionMs   timestamp of the most recent scale action (0 if none)
     * @param underUtilizedSinceMs timestamp when under-utilization was first detected (0 if not)
     * @param nowMs               current time
     * @return a scaling decision
     */
    public ScaleDecision evaluate(TopicMetricsCollector.TopicMetrics metrics,
                                   long lastScaleActionMs,
                                   long underUtilizedSinceMs,
                                   long nowMs) {
        return evaluate(metrics, lastScaleActionMs, underUtilizedSinceMs, nowMs, 0L);
    }

    /**
     * Full evaluate with explicit consumer-lag guard for scale-down decisions.
     *
     * @param metrics             current metrics
     * @param lastScaleActionMs   timestamp of the most recent scale action (0 if none)
     * @param underUtilizedSinceMs timestamp when under-utilization was first detected
     * @param nowMs               current time
     * @param maxConsumerLag      current maximum consumer-group lag (0 to skip check)
     * @return a scaling decision
     */
    public ScaleDecision evaluate(TopicMetricsCollector.TopicMetrics metrics,
                                   long lastScaleActionMs,
                                   long underUtilizedSinceMs,
                                   long nowMs,
                                   long maxConsumerLag) {
        int currentPartitions = metrics.partitionCount();
        // With zero partitions the total throughput is used as is, rather than dividing by zero,
        // which in double arithmetic would give infinity or NaN.
        double throughputPerPartition = (currentPartitions > 0)
                ? metrics.throughputPerSecond() / currentPartitions
                : metrics.throughputPerSecond();

        // ── Scale-up: standard cooldown check ────────────────────────────────
        // Scale-up uses a cooldown capped at 60 seconds, so it can react
        // before the general cooldownMs has elapsed.
        long scaleUpCooldownMs = Math.min(cooldownMs, DEFAULT_SCALE_UP_COOLDOWN_MS);
        // A lastScaleActionMs of 0 means no action yet and skips the wait. Example: with the
        // default 300 000 ms cooldown the scale-up wait is 60 000 ms; with a 10 000 ms cooldown it
        // is 10 000 ms.
        boolean scaleUpCooldownExpired = (lastScaleActionMs == 0)
                || (nowMs - lastScaleActionMs >= scaleUpCooldownMs);

        // Scale-up is tested before the general cooldown and the consumer-lag guard, so neither of
        // those can hold back a scale-up.
        if (scaleUpCooldownExpired
                && throughputPerPartition > scaleUpThreshold
                && currentPartitions < maxPartitions) {

            // Doubles, capped at maxPartitions: 96 partitions with a max of 128 become 128, not
            // 192.
            int newPartitions = Math.min(currentPartitions * 2, maxPartitions);
            return new ScaleDecision(ScaleAction.SCALE_UP, currentPartitions, newPartitions,
                    "throughput/partition %.1f > threshold %.1f"
                            .formatted(throughputPerPartition, scaleUpThreshold));
        }

        // ── Cooldown check (prevents flapping in general) ────────────────────
        boolean cooldownExpired = (lastScaleActionMs == 0)
                || (nowMs - lastScaleActionMs >= cooldownMs);

        // Inside the general cooldown the result is NO_OP even when the topic is under-utilized,
        // so UNDER_UTILIZED is only reported once the cooldown has passed.
        if (!cooldownExpired) {
            return ScaleDecision.NO_OP; // Cooldown not yet elapsed
        }

        // ── Consumer-lag guard: block shrink while consumers are significantly behind ──
        if (maxConsumerLag > 10_000L) {
            // A lag of exactly 10 000 still allows shrinking. The four-argument evaluate passes 0,
            // so this guard never fires on that path.
            return ScaleDecision.NO_OP;
        }

        // ── Scale-down conditions (both must be true) ─────────────────────────
        // 1. Throughput per partition is below threshold OR too many partitions are empty
        boolean throughputLow = throughputPerPartition < scaleDownThreshold;
        // Strictly greater, so a ratio of exactly 0.5 under the default threshold is not flagged.
        // A threshold of 0.0 flags any positive ratio.
        boolean tooManyEmpty = metrics.emptyPartitionRatio() > emptyPartitionRatioThreshold;

        // Checked before the utilization test, so a topic at or below minPartitions reports NO_OP,
        // never UNDER_UTILIZED.
        if (currentPartitions <= minPartitions) {
            return ScaleDecision.NO_OP; // Already at minimum
        }

        if (!(throughputLow || tooManyEmpty)) {
            return ScaleDecision.NO_OP; // Conditions not met
        }

        // 2. Under-utilization must have been sustained for shrinkStabilityMs
        if (underUtilizedSinceMs > 0 && (nowMs - underUtilizedSinceMs) >= shrinkStabilityMs) {
            // Both conditions met: conservative shrink by half
            int newPartitions = Math.max(currentPartitions / 2, minPartitions);
            // Reached only with a positive underUtilizedSinceMs; 0 means no start time and falls
            // through to UNDER_UTILIZED. When both shrink conditions hold the throughput wording
            // wins, and the duration is truncated to whole seconds.
            String reason = throughputLow
                    ? "throughput/partition %.1f < threshold %.1f for %ds"
                            .formatted(throughputPerPartition, scaleDownThreshold,
                                    (nowMs - underUtilizedSinceMs) / 1000)
                    : "%.0f%% partitions empty".formatted(metrics.emptyPartitionRatio() * 100);

            // The target halves with integer division and is floored at minPartitions: 9 with a
            // minimum of 2 goes to 4, and 5 with a minimum of 4 stays at 4.
            return new ScaleDecision(ScaleAction.SCALE_DOWN, currentPartitions,
                    newPartitions, reason);
        }

        // Throughput is low but stability period not yet reached
        return ScaleDecision.UNDER_UTILIZED;
    }

    // ── Getters ──────────────────────────────────────────────────────────────
    public long getCooldownMs() {
        return cooldownMs;
    }

    public long getShrinkStabilityMs() {
        return shrinkStabilityMs;
    }

    public int getMaxPartitions() {
        return maxPartitions;
    }

    public int getMinPartitions() {
        return minPartitions;
    }

    // ── Factory & Builder ────────────────────────────────────────────────────
    public static Builder builder() {
        return new Builder();
    }

    public static AutoScalePolicy defaults() {
        return builder()
                .maxPartitionsDynamic()
                .build();
    }

    /**
     * Scaling action enum.
     */
    public enum ScaleAction {
        /**
         * UNDER_UTILIZED reports that the shrink condition holds but the stability window has not
         * yet run. evaluate keeps no state, so recording when under-utilization began is up to the
         * caller.
         */
        NO_OP, SCALE_UP, SCALE_DOWN, UNDER_UTILIZED
    }

    /**
     * The result of a policy evaluation — immutable.
     *
     * @param action         the recommended action
     * @param fromPartitions current partition count
     * @param toPartitions   target partition count (0 if NO_OP)
     * @param reason         human-readable explanation
     */
    public record ScaleDecision(
            ScaleAction action,
            int fromPartitions,
            int toPartitions,
            String reason) {

        /**
         * These shared instances carry 0 for both counts, not the topic's current count, so a
         * NO_OP or UNDER_UTILIZED decision gives no partition count.
         */
        static final ScaleDecision NO_OP = new ScaleDecision(ScaleAction.NO_OP, 0, 0, "within thresholds");
        static final ScaleDecision UNDER_UTILIZED = new ScaleDecision(ScaleAction.UNDER_UTILIZED, 0, 0,
                "under-utilized but stability period not reached");
    }

    /**
     * Fluent builder for {@link AutoScalePolicy}.
     */
    public static class Builder {
        private double scaleUpThreshold = AutoScalePolicy.DEFAULT_SCALE_UP_THRESHOLD;
        private double scaleDownThreshold = AutoScalePolicy.DEFAULT_SCALE_DOWN_THRESHOLD;
        private long cooldownMs = AutoScalePolicy.DEFAULT_COOLDOWN_MS;
        private long shrinkStabilityMs = AutoScalePolicy.DEFAULT_SHRINK_STABILITY_MS;
        private int minPartitions = AutoScalePolicy.DEFAULT_MIN_PARTITIONS;
        /**
         * Computed from the processor count each time a Builder is created. maxPartitions(int) or
         * maxPartitionsDynamic replaces it.
         */
        private int maxPartitions = AutoScalePolicy.computeMaxPartitions();
        private double emptyPartitionRatioThreshold = AutoScalePolicy.DEFAULT_EMPTY_PARTITION_RATIO_THRESHOLD;

        public Builder scaleUpThreshold(double threshold) {
            // Zero is rejected for scale-up but allowed for scale-down, where it means low
            // throughput alone never triggers a shrink.
            if (threshold <= 0) {
                throw new IllegalArgumentException("scaleUpThreshold must be positive");
            }
            this.scaleUpThreshold = threshold;
            return this;
        }

        public Builder scaleDownThreshold(double threshold) {
            if (threshold < 0) {
                throw new IllegalArgumentException("scaleDownThreshold must be non-negative");
            }
            this.scaleDownThreshold = threshold;
            return this;
        }

        public Builder cooldownMs(long ms) {
            // A cooldown of 0 lets any later evaluation act again, since nowMs - lastScaleActionMs
            // is then at least 0.
            this.cooldownMs = Preconditions.requireNonNegative(ms, "cooldownMs");
            return this;
        }

        public Builder shrinkStabilityMs(long ms) {
            // A stability window of 0 shrinks on the first evaluation that has a positive
            // underUtilizedSinceMs.
            this.shrinkStabilityMs = Preconditions.requireNonNegative(ms, "shrinkStabilityMs");
            return this;
        }

        public Builder minPartitions(int min) {
            this.minPartitions = Preconditions.requirePositive(min, "minPartitions");
            return this;
        }

        /**
         * Sets a hard-coded maximum partition count (overrides dynamic default).
         */
        public Builder maxPartitions(int max) {
            // A hard-coded maximum is taken as given. Unlike the dynamic path, it is not clamped
            // to the 4..2048 caps or rounded to a power of two.
            this.maxPartitions = Preconditions.requirePositive(max, "maxPartitions");
            return this;
        }

        /**
         * Sets the max partition count dynamically based on available CPU cores.
         *
         * @param partitionsPerCore how many partitions to allocate per CPU core
         */
        public Builder maxPartitionsDynamic(int partitionsPerCore) {
            this.maxPartitions = AutoScalePolicy.computeMaxPartitions(partitionsPerCore);
            return this;
        }

        /**
         * Sets the max partition count dynamically with the default multiplier.
         */
        public Builder maxPartitionsDynamic() {
            return maxPartitionsDynamic(AutoScalePolicy.DEFAULT_PARTITIONS_PER_CORE);
        }

        public Builder emptyPartitionRatioThreshold(double ratio) {
            // Both ends of the range are inclusive.
            if (ratio < 0.0 || ratio > 1.0) {
                throw new IllegalArgumentException("emptyPartitionRatioThreshold must be in [0, 1.0]");
            }
            this.emptyPartitionRatioThreshold = ratio;
            return this;
        }

        public AutoScalePolicy build() {
            // Checked here rather than in the setters so the two thresholds can be set in either
            // order. Equal values are rejected too, which keeps a band where neither direction
            // fires.
            if (scaleDownThreshold >= scaleUpThreshold) {
                throw new IllegalArgumentException(
                        "scaleDownThreshold (%.1f) must be less than scaleUpThreshold (%.1f)"
                                .formatted(scaleDownThreshold, scaleUpThreshold));
            }
            // Also independent of setter order. A minimum equal to the maximum is allowed and pins
            // the count, since scale-up needs current < max and scale-down needs current > min.
            if (minPartitions > maxPartitions) {
                throw new IllegalArgumentException(
                        "minPartitions (%d) must be <= maxPartitions (%d)"
                                .formatted(minPartitions, maxPartitions));
            }
            return new AutoScalePolicy(this);
        }
    }
}
