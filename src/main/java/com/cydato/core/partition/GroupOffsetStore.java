package com.cydato.core.partition;

import java.util.Map;

/**
 * Interface for persisting committed consumer group offsets.
 * Implementations can write to disk, a database, or an external store.
 */
public interface GroupOffsetStore {

    /**
     * Persist a committed offset for a consumer group on a specific partition.
     *
     * @param groupId   the consumer group identifier
     * @param topic     the topic name
     * @param partition the partition ID
     * @param offset    the committed offset
     */
    void save(String groupId, String topic, int partition, long offset);

    /**
     * Load all committed offsets for a consumer group and topic.
     *
     * @param groupId the consumer group identifier
     * @param topic   the topic name
     * @return map of partitionId -> committedOffset, empty if none saved
     */
    Map<Integer, Long> load(String groupId, String topic);

    /**
     * Delete all committed offsets for a consumer group and topic.
     *
     * @param groupId the consumer group identifier
     * @param topic   the topic name
     */
    void delete(String groupId, String topic);

    /**
     * A no-op implementation that discards all persisted data.
     * Useful for in-memory/test scenarios.
     */
    GroupOffsetStore NOOP = new GroupOffsetStore() {
        // Saves and deletes are dropped and load always returns an empty immutable map, so groups
        // start with no committed offsets and nothing survives a restart.
        @Override public void save(String g, String t, int p, long o) {}
        @Override public Map<Integer, Long> load(String g, String t) { return Map.of(); }
        @Override public void delete(String g, String t) {}
    };
}
