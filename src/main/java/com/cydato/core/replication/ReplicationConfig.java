/*
 * Holds immutable replication settings and validates them in the compact constructor, so every
 * instance has passed the same checks, whether it was built directly, through a shorter
 * constructor or through a factory method. The shorter constructors and the factories all delegate
 * to the canonical constructor. They fill omitted fields from the DEFAULT_ constants and leave
 * pipelining off unless the caller sets it. isReplicationEnabled and numReplicas derive the
 * follower count from replicationFactor, which counts the leader as one of the copies.
 */
package com.cydato.core.replication;

/**
 * Configuration for data replication.
 * Defines how many replicas to maintain, acknowledgment requirements,
 * compression settings, pipelining, and timeout behavior.
 *
 * @param replicationFactor  total number of copies including the leader
 * @param ackPolicy          when to acknowledge a write
 * @param replicaReadEnabled allow serving reads from replicas
 * @param maxReplicaLagMs    maximum acceptable replica lag in milliseconds
 * @param replicationTimeoutMs timeout for replication operations
 * @param compressionEnabled enable compression for Raft log entries
 * @param compactionThreshold applied entries before compacting Raft log
 * @param pipeliningEnabled  enable pipelined replication
 * @param maxInflightEntries max Raft entries sent to followers before waiting for acks
 * @param snapshotChunkSize  max bytes per InstallSnapshot chunk for follower catch-up
 */
public record ReplicationConfig(
        int replicationFactor,
        AckPolicy ackPolicy,
        boolean replicaReadEnabled,
        long maxReplicaLagMs,
        long replicationTimeoutMs,
        boolean compressionEnabled,
        int compactionThreshold,
        boolean pipeliningEnabled,
        int maxInflightEntries,
        int snapshotChunkSize) {

    /**
     * The shorter constructors and the defaults, strong and of factories use this value, while
     * none() passes 0 instead, which the >= 0 check accepts.
     */
    public static final int DEFAULT_COMPACTION_THRESHOLD = 1000;
    public static final int DEFAULT_MAX_INFLIGHT = 64;
    /**
     * 1024 * 1024 bytes is 1 MiB, far above the 1024-byte minimum enforced in the compact
     * constructor.
     */
    public static final int DEFAULT_SNAPSHOT_CHUNK_SIZE = 1024 * 1024;

    /**
     * Every other constructor and factory delegates here, so these checks run on every
     * construction path, and a failing check throws IllegalArgumentException before any instance
     * exists. The lag, timeout and compaction-threshold bounds accept 0, which none() relies on.
     */
    public ReplicationConfig {
        if (replicationFactor < 1) {
            throw new IllegalArgumentException(
                    "replicationFactor must be >= 1, got " + replicationFactor);
        }
        if (ackPolicy == null) {
            throw new IllegalArgumentException("ackPolicy must not be null");
        }
        if (maxReplicaLagMs < 0) {
            throw new IllegalArgumentException("maxReplicaLagMs must be >= 0");
        }
        if (replicationTimeoutMs < 0) {
            throw new IllegalArgumentException("replicationTimeoutMs must be >= 0");
        }
        if (compactionThreshold < 0) {
            throw new IllegalArgumentException(
                    "compactionThreshold must be >= 0, got " + compactionThreshold);
        }
        // Unlike the other numeric fields, maxInflightEntries and snapshotChunkSize have positive
        // minimums of 1 and 1024. The default constants satisfy both, so constructors that use the
        // defaults never fail on these two checks.
        if (maxInflightEntries < 1) {
            throw new IllegalArgumentException(
                    "maxInflightEntries must be >= 1, got " + maxInflightEntries);
        }
        if (snapshotChunkSize < 1024) {
            throw new IllegalArgumentException(
                    "snapshotChunkSize must be >= 1024, got " + snapshotChunkSize);
        }
    }

    // Shorter constructors filling in defaults

    public ReplicationConfig(int replicationFactor, AckPolicy ackPolicy,
                              boolean replicaReadEnabled, long maxReplicaLagMs,
                              long replicationTimeoutMs, boolean compressionEnabled) {
        // Pipelining stays off, and the compaction threshold, in-flight limit and chunk size all
        // take their defaults.
        this(replicationFactor, ackPolicy, replicaReadEnabled,
                maxReplicaLagMs, replicationTimeoutMs, compressionEnabled,
                DEFAULT_COMPACTION_THRESHOLD, false, DEFAULT_MAX_INFLIGHT, DEFAULT_SNAPSHOT_CHUNK_SIZE);
    }

    public ReplicationConfig(int replicationFactor, AckPolicy ackPolicy,
                              boolean replicaReadEnabled, long maxReplicaLagMs,
                              long replicationTimeoutMs, boolean compressionEnabled,
                              int compactionThreshold) {
        // This is the six-argument form plus a caller-chosen compaction threshold, which must
        // still be >= 0.
        this(replicationFactor, ackPolicy, replicaReadEnabled,
                maxReplicaLagMs, replicationTimeoutMs, compressionEnabled,
                compactionThreshold, false, DEFAULT_MAX_INFLIGHT, DEFAULT_SNAPSHOT_CHUNK_SIZE);
    }

    public ReplicationConfig(int replicationFactor, AckPolicy ackPolicy,
                              boolean replicaReadEnabled, long maxReplicaLagMs,
                              long replicationTimeoutMs, boolean compressionEnabled,
                              int compactionThreshold, boolean pipeliningEnabled,
                              int maxInflightEntries) {
        // Only the snapshot chunk size is defaulted here, so a caller-supplied maxInflightEntries
        // below 1 still fails in the canonical constructor.
        this(replicationFactor, ackPolicy, replicaReadEnabled,
                maxReplicaLagMs, replicationTimeoutMs, compressionEnabled,
                compactionThreshold, pipeliningEnabled,
                maxInflightEntries, DEFAULT_SNAPSHOT_CHUNK_SIZE);
    }

    // Factory methods

    public static ReplicationConfig defaults() {
        // Three copies (the leader plus two followers) with majority acknowledgement, replica
        // reads allowed within 5000 ms of lag, a 2000 ms timeout and compression on.
        return new ReplicationConfig(3, AckPolicy.MAJORITY, true, 5000, 2000, true,
                DEFAULT_COMPACTION_THRESHOLD, false, DEFAULT_MAX_INFLIGHT, DEFAULT_SNAPSHOT_CHUNK_SIZE);
    }

    public static ReplicationConfig none() {
        // A single copy acknowledged by the leader only, so isReplicationEnabled() is false and
        // numReplicas() is 0. The zero lag, timeout and threshold pass the >= 0 checks.
        return new ReplicationConfig(1, AckPolicy.LEADER_ONLY, false, 0, 0, false,
                0, false, DEFAULT_MAX_INFLIGHT, DEFAULT_SNAPSHOT_CHUNK_SIZE);
    }

    public static ReplicationConfig strong(int replicationFactor) {
        // Requires acknowledgement from ALL copies, disables replica reads and allows a 5000 ms
        // timeout. The factor is still validated, so strong(0) throws.
        return new ReplicationConfig(replicationFactor, AckPolicy.ALL, false, 0, 5000, true,
                DEFAULT_COMPACTION_THRESHOLD, false, DEFAULT_MAX_INFLIGHT, DEFAULT_SNAPSHOT_CHUNK_SIZE);
    }

    public static ReplicationConfig of(int replicationFactor, AckPolicy ackPolicy,
                                       boolean replicaReadEnabled, long maxReplicaLagMs,
                                       long replicationTimeoutMs) {
        // Compression is off here, unlike in defaults() and strong(), and everything after the
        // timeout takes its default.
        return new ReplicationConfig(replicationFactor, ackPolicy, replicaReadEnabled,
                maxReplicaLagMs, replicationTimeoutMs, false,
                DEFAULT_COMPACTION_THRESHOLD, false, DEFAULT_MAX_INFLIGHT, DEFAULT_SNAPSHOT_CHUNK_SIZE);
    }

    public boolean isReplicationEnabled() {
        // A factor of 1 means only the leader holds the data, so a factor of 1 yields false and a
        // factor of 3 yields true.
        return replicationFactor > 1;
    }

    public int numReplicas() {
        // Counts followers only, so a factor of 3 gives 2. The result is never negative because
        // the constructor rejects factors below 1.
        return replicationFactor - 1;
    }
}
