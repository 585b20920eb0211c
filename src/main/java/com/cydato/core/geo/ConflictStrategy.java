package com.cydato.core.geo;

/**
 * Conflict resolution strategy for active-active geo-replication.
 * <p>
 * When the same partition can be written in multiple regions, conflicts
 * must be resolved deterministically so all regions converge.
 */
public enum ConflictStrategy {
    /**
     * Last-writer-wins.
     */
    LAST_WRITER_WINS,

    /**
     * Vector clock based conflict detection.
     */
    VECTOR_CLOCK
}
