package com.cydato.core.geo;

import com.cydato.common.util.Preconditions;

/**
 * Configuration for cross-region geo-replication.
 *
 * @param mode                   the replication mode
 * @param conflictStrategy       strategy for resolving conflicts in active-active mode
 * @param replicationLagMs       maximum acceptable replication lag in ms
 * @param batchSize              max events per batch when replicating to remote regions
 * @param flushIntervalMs        how often to flush pending replication batches
 * @param persistentBuffersEnabled true to persist sequence state across restarts
 */
public record GeoReplicationConfig(
        GeoReplicationMode mode,
        ConflictStrategy conflictStrategy,
        long replicationLagMs,
        int batchSize,
        long flushIntervalMs,
        boolean persistentBuffersEnabled
) {
    public GeoReplicationConfig {
        Preconditions.requireNonNull(mode, "mode");
        Preconditions.requireNonNull(conflictStrategy, "conflictStrategy");
        if (replicationLagMs < 0) throw new IllegalArgumentException("replicationLagMs must be >= 0");
        // flushBuffer sends when a batch reaches this size, and the value also sizes its list, so
        // it must be at least 1.
        if (batchSize < 1) throw new IllegalArgumentException("batchSize must be >= 1");
        // Zero passes here, but CrossRegionReplicator.start() uses this as a fixed-rate period,
        // which must be above zero.
        if (flushIntervalMs < 0) throw new IllegalArgumentException("flushIntervalMs must be >= 0");
    }

    /**
     * Default configuration: geo-replication disabled.
     */
    public static GeoReplicationConfig disabled() {
        // The batch size and interval are valid values, so withMode can enable this config;
        // persistence stays off.
        return new GeoReplicationConfig(
                GeoReplicationMode.DISABLED, ConflictStrategy.LAST_WRITER_WINS,
                0, 100, 1000, false);
    }

    /**
     * Active-Passive configuration with sensible defaults.
     */
    public static GeoReplicationConfig activePassive() {
        return new GeoReplicationConfig(
                GeoReplicationMode.ACTIVE_PASSIVE, ConflictStrategy.LAST_WRITER_WINS,
                30_000, 500, 1000, true);
    }

    /**
     * Active-Active configuration with last-writer-wins conflict resolution.
     */
    public static GeoReplicationConfig activeActiveLWW() {
        return new GeoReplicationConfig(
                GeoReplicationMode.ACTIVE_ACTIVE, ConflictStrategy.LAST_WRITER_WINS,
                30_000, 500, 1000, true);
    }

    /**
     * Active-Active configuration with vector clock conflict detection.
     */
    public static GeoReplicationConfig activeActiveVectorClock() {
        // The strategy is only recorded here; choosing the matching ConflictResolver is up to
        // whoever builds the replicator.
        return new GeoReplicationConfig(
                GeoReplicationMode.ACTIVE_ACTIVE, ConflictStrategy.VECTOR_CLOCK,
                30_000, 500, 1000, true);
    }

    /** Create a copy with a different replication mode. */
    public GeoReplicationConfig withMode(GeoReplicationMode newMode) {
        // Every other field is kept. disabled().withMode(ACTIVE_ACTIVE) keeps persistence off and
        // batch 100, unlike activeActiveLWW().
        return new GeoReplicationConfig(newMode, conflictStrategy, replicationLagMs, batchSize, flushIntervalMs, persistentBuffersEnabled);
    }

    /** Create a copy with a different conflict strategy. */
    public GeoReplicationConfig withConflictStrategy(ConflictStrategy strategy) {
        return new GeoReplicationConfig(mode, strategy, replicationLagMs, batchSize, flushIntervalMs, persistentBuffersEnabled);
    }

    /** @return true if geo-replication is enabled in any mode */
    public boolean isEnabled() {
        return mode != GeoReplicationMode.DISABLED;
    }
}
