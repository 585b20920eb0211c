package com.cydato.core.replication;

/**
 * Defines the acknowledgement policy for a replicated write.
 * Determines how many replicas must confirm the write before it is considered successful.
 */
public enum AckPolicy {

    /**
     * Only the leader acknowledges the write.
     * Lowest latency, lowest durability.
     */
    LEADER_ONLY,

    /**
     * A majority of replicas must acknowledge (including the leader).
     * Balance of latency and durability.
     */
    MAJORITY,

    /**
     * All replicas must acknowledge.
     * Highest durability, highest latency.
     */
    ALL;

    /**
     * Returns the number of acks required for the given number of replicas.
     *
     * @param replicationFactor total number of replicas (including leader)
     * @return number of acks needed
     */
    public int requiredAcks(int replicationFactor) {
        return switch (this) {
            case LEADER_ONLY -> 1;
            // Integer division gives a strict majority. A factor of 3 needs 2 acks, 4 needs 3, and
            // 5 needs 3. LEADER_ONLY needs 1 at any factor.
            case MAJORITY -> (replicationFactor / 2) + 1;
            case ALL -> replicationFactor;
        };
    }
}
