package com.cydato.core.admin;

import com.cydato.core.engine.EventLog;
import com.cydato.core.engine.ShardedEventEngine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin operations for cluster management: offset resets, partition
 * reassignment, preferred leader election, and force topic deletion.
 *
 * <p>Provides the server-side implementation for CLI admin commands.
 */
public final class AdminOperations {

    /**
     * One logger for every admin action, so resets, reassignments and deletes can be traced in the
     * same log.
     */
    private static final Logger log = LoggerFactory.getLogger(AdminOperations.class);

    /** Callback for resetting consumer group offsets. */
    @FunctionalInterface
    public interface OffsetResetter {
        void resetOffset(String groupId, String topic, int partition, long offset);
    }

    /** Callback for querying the latest offset on a partition. */
    @FunctionalInterface
    public interface LatestOffsetProvider {
        long getLatestOffset(String topic, int partition);
    }

    private final EventLog eventLog;
    /**
     * The setters may run after construction, so these fields are volatile. Methods copy the
     * engine into a local once so the null check and the later use see the same instance.
     */
    private volatile ShardedEventEngine engine;
    private volatile OffsetResetter offsetResetter;
    private volatile LatestOffsetProvider latestOffsetProvider;
    /** Where {@link #forceDeleteTopic} deletes; the event log unless set. */
    private volatile Consumer<String> topicDeleter;

    /**
     * Only the event log is required. The engine, resetter and latest-offset provider are
     * optional, and each method checks for the ones it needs.
     */
    public AdminOperations(EventLog eventLog) {
        this.eventLog = eventLog;
        this.topicDeleter = topic -> eventLog.deleteTopic(topic, true);
    }

    /** Setter injection for the engine. */
    public void setEngine(ShardedEventEngine engine) {
        this.engine = engine;
    }

    /** Setter injection for offset resetter callback. */
    public void setOffsetResetter(OffsetResetter resetter) {
        this.offsetResetter = resetter;
    }

    /** Setter injection for latest offset provider. */
    public void setLatestOffsetProvider(LatestOffsetProvider provider) {
        this.latestOffsetProvider = provider;
    }

    /** Setter injection for the call that deletes a topic (such as the controller's). */
    public void setTopicDeleter(Consumer<String> deleter) {
        this.topicDeleter = deleter;
    }

    // ── Offset Reset ─────────────────────────────────────────────────────

    /**
     * Reset a consumer group's offsets on every partition of a topic.
     *
     * @param strategy "to-earliest", "to-latest" or "to-offset:NNN"
     * @return map of partition → new offset
     */
    public Map<Integer, Long> resetOffsets(String groupId, String topic, String strategy) {
        Objects.requireNonNull(groupId, "groupId");
        Objects.requireNonNull(topic, "topic");
        Objects.requireNonNull(strategy, "strategy");

        if (!eventLog.topicExists(topic)) {
            throw new IllegalArgumentException("Topic does not exist: " + topic);
        }

        int partitionCount = eventLog.getPartitionCount(topic);
        Map<Integer, Long> result = new LinkedHashMap<>();

        // Partitions are numbered 0 to count-1. A topic with zero partitions returns an empty map.
        // If resolving throws partway, the partitions already handed to the resetter stay reset.
        for (int p = 0; p < partitionCount; p++) {
            long newOffset = resolveOffset(topic, p, strategy);
            // With no resetter set, nothing is applied. The computed offsets are still returned
            // and logged.
            if (offsetResetter != null) {
                offsetResetter.resetOffset(groupId, topic, p, newOffset);
            }
            result.put(p, newOffset);
        }

        log.info("Reset offsets: group={}, topic={}, strategy={}, partitions={}",
                groupId, topic, strategy, result);
        return result;
    }

    private long resolveOffset(String topic, int partition, String strategy) {
        // strategy cannot be null here because the caller has already checked it, so the switch
        // cannot throw NullPointerException.
        switch (strategy) {
            case "to-latest" -> {
                // Use the latest offset provider if set, otherwise EventLog
                if (latestOffsetProvider != null) {
                    // The reset goes one past the latest offset, so the group reads only events
                    // written afterwards. For example, latest 41 gives 42.
                    return latestOffsetProvider.getLatestOffset(topic, partition) + 1;
                }
                return eventLog.getLatestOffset(topic, partition) + 1;
            }
            case "to-earliest" -> {
                return eventLog.getBaseOffset(topic, partition);
            }
            default -> {
                // "to-offset:NNN" format
                if (strategy.startsWith("to-offset:")) {
                    // The same offset is used for every partition. A missing or non-numeric suffix
                    // throws NumberFormatException, which is an IllegalArgumentException, before
                    // any partition is reset.
                    return Long.parseLong(strategy.substring("to-offset:".length()));
                }
                throw new IllegalArgumentException("Unknown reset strategy: " + strategy);
            }
        }
    }

    // ── Partition Reassignment ───────────────────────────────────────────

    /**
     * Reassign partitions to target shards.
     *
     * @param assignments map of "topic:partition" → targetShard
     * @return list of results for each reassignment
     */
    public List<ReassignmentResult> reassignPartitions(Map<String, Integer> assignments) {
        ShardedEventEngine eng = this.engine;
        if (eng == null) {
            throw new IllegalStateException("Engine not available for partition reassignment");
        }

        List<ReassignmentResult> results = new ArrayList<>();

        for (var entry : assignments.entrySet()) {
            String key = entry.getKey();
            // A null target shard fails on unboxing and aborts the whole batch instead of
            // producing a failed result.
            int targetShard = entry.getValue();

            // A topic name containing ':' splits into more than two parts and is rejected.
            // "orders:" splits into one part because the trailing empty string is dropped.
            String[] parts = key.split(":");
            if (parts.length != 2) {
                results.add(new ReassignmentResult(key, targetShard, false,
                        "Invalid key format (expected topic:partition)"));
                continue;
            }

            String topic = parts[0];
            int partition;
            try {
                partition = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                results.add(new ReassignmentResult(key, targetShard, false,
                        "Invalid partition number"));
                continue;
            }

            // Each entry succeeds or fails on its own. Earlier successes are not undone, and
            // entries run in the map's iteration order.
            try {
                eng.reassignPartition(topic, partition, targetShard);
                results.add(new ReassignmentResult(key, targetShard, true, "OK"));
                log.info("Reassigned {}/{} to shard {}", topic, partition, targetShard);
            } catch (Exception e) {
                // The message may be null if the exception carries none.
                results.add(new ReassignmentResult(key, targetShard, false, e.getMessage()));
                log.error("Failed to reassign {}/{} to shard {}: {}",
                        topic, partition, targetShard, e.getMessage());
            }
        }

        return results;
    }

    /** Record for partition reassignment result. */
    public record ReassignmentResult(
            String topicPartition, int targetShard,
            boolean success, String message) {}

    // ── Preferred Leader Election ────────────────────────────────────────

    /**
     * Trigger preferred leader election — rebalance all partitions of a topic
     * evenly across shards using round-robin.
     *
     * @param topic the topic to rebalance
     * @return map of partition → new shard assignment
     */
    public Map<Integer, Integer> preferredLeaderElection(String topic) {
        ShardedEventEngine eng = this.engine;
        if (eng == null) {
            throw new IllegalStateException("Engine not available");
        }

        if (!eventLog.topicExists(topic)) {
            throw new IllegalArgumentException("Topic does not exist: " + topic);
        }

        int partitionCount = eventLog.getPartitionCount(topic);
        int shardCount = eng.getShardCount();
        Map<Integer, Integer> assignments = new LinkedHashMap<>();

        for (int p = 0; p < partitionCount; p++) {
            // Round-robin placement: 5 partitions on 2 shards gives 0,1,0,1,0. A shard count of
            // zero throws ArithmeticException. Unlike reassignPartitions, a failure here
            // propagates, and partitions moved before it stay moved.
            int preferredShard = p % shardCount;
            eng.reassignPartition(topic, p, preferredShard);
            assignments.put(p, preferredShard);
        }

        log.info("Preferred leader election: topic={}, partitions={}, shards={}",
                topic, partitionCount, shardCount);
        return assignments;
    }

    // ── Force Topic Delete ───────────────────────────────────────────────

    /**
     * Force-delete a topic.
     *
     * @param topic the topic name
     * @return number of partitions removed
     */
    public int forceDeleteTopic(String topic) {
        if (!eventLog.topicExists(topic)) {
            throw new IllegalArgumentException("Topic does not exist: " + topic);
        }

        // The partition count is read before deleting, because it cannot be looked up once the
        // topic is gone.
        int partitions = eventLog.getPartitionCount(topic);
        topicDeleter.accept(topic);
        log.info("Force-deleted topic '{}' ({} partitions)", topic, partitions);
        return partitions;
    }

    // ── Cluster State ────────────────────────────────────────────────────

    /**
     * Get the full cluster state for administrative display.
     */
    public Map<String, Object> describeCluster() {
        Map<String, Object> state = new LinkedHashMap<>();
        // The topic list is copied so the returned state does not share the collection returned by
        // the log.
        state.put("topics", new ArrayList<>(eventLog.getTopics()));
        state.put("topicCount", eventLog.getTopics().size());

        ShardedEventEngine eng = this.engine;
        // The shard keys are only present when an engine is set. Callers must treat them as
        // optional.
        if (eng != null) {
            state.put("shardCount", eng.getShardCount());
            state.put("totalEventsProcessed", eng.getTotalEventsProcessed());
        }

        // Topic details
        List<Map<String, Object>> topicDetails = new ArrayList<>();
        for (String topic : eventLog.getTopics()) {
            Map<String, Object> td = new LinkedHashMap<>();
            td.put("name", topic);
            td.put("partitions", eventLog.getPartitionCount(topic));
            // The total is a long, so summing many partition sizes does not overflow an int.
            long totalSize = 0;
            int pc = eventLog.getPartitionCount(topic);
            for (int p = 0; p < pc; p++) {
                totalSize += eventLog.getPartitionSizeBytes(topic, p);
            }
            td.put("totalSizeBytes", totalSize);
            topicDetails.add(td);
        }
        state.put("topicDetails", topicDetails);

        return state;
    }
}
