package com.cydato.core.partition;

import com.cydato.common.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of all consumer groups across all topics. Thread-safe.
 * 
 * <p>This is the top-level coordination point for consumer group lifecycle.
 * It manages the creation, deletion, and lookup of {@link ConsumerGroup}
 * instances, and provides the primary API for join/leave/heartbeat operations.
 * 
 * <p>Also runs a background heartbeat checker thread that periodically calls
 * {@link ConsumerGroup#checkExpiredConsumers} on all groups, evicting
 * unresponsive consumers and triggering rebalances automatically.
 */
public class ConsumerGroupManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ConsumerGroupManager.class);

    /** Default interval between heartbeat expiry checks. */
    public static final long DEFAULT_EXPIRY_CHECK_INTERVAL_MS = 5000;

    /** Default interval between auto-commit flushes. */
    public static final long DEFAULT_AUTO_COMMIT_INTERVAL_MS = 5000;

    // ─── State ──────────────────────────────────────────────────────

    /** Composite key: "groupId:topic" -> ConsumerGroup. */
    private final Map<String, ConsumerGroup> groups = new ConcurrentHashMap<>();

    /** Topic-to-partition-count mapping. */
    private final Map<String, Integer> topicPartitionCounts = new ConcurrentHashMap<>();

    /** Offset persistence backend. Defaults to {@link GroupOffsetStore#NOOP}. */
    private final GroupOffsetStore offsetStore;

    /** Configurable intervals. */
    private final long expiryCheckIntervalMs;
    private final long autoCommitIntervalMs;

    // ─── Background tasks ───────────────────────────────────────────

    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * scheduler and the task handles are set only in start() and read in close(); a closed manager
     * can be started again, which builds a new executor and new tasks.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> expiryTask;
    private ScheduledFuture<?> autoCommitTask;

    // ─── Constructors ───────────────────────────────────────────────

    /** Create a manager with no persistence and default timing intervals. */
    public ConsumerGroupManager() {
        this(GroupOffsetStore.NOOP);
    }

    /**
     * Create a manager with the given offset store and default timing.
     *
     * @param offsetStore the persistence backend for committed offsets
     */
    public ConsumerGroupManager(GroupOffsetStore offsetStore) {
        this(offsetStore, DEFAULT_EXPIRY_CHECK_INTERVAL_MS, DEFAULT_AUTO_COMMIT_INTERVAL_MS);
    }

    /**
     * Create a manager with explicit offset store and timing configuration.
     *
     * @param offsetStore          the persistence backend for committed offsets
     * @param expiryCheckIntervalMs interval between heartbeat expiry checks
     * @param autoCommitIntervalMs  interval between auto-commit flushes
     */
    public ConsumerGroupManager(GroupOffsetStore offsetStore,
                                 long expiryCheckIntervalMs,
                                 long autoCommitIntervalMs) {
        this.offsetStore = Preconditions.requireNonNull(offsetStore, "offsetStore");
        // Non-positive intervals fall back to the defaults because scheduleAtFixedRate rejects a
        // period of zero or less; e.g. 0 or -1 becomes 5000.
        this.expiryCheckIntervalMs = expiryCheckIntervalMs > 0
                ? expiryCheckIntervalMs : DEFAULT_EXPIRY_CHECK_INTERVAL_MS;
        this.autoCommitIntervalMs = autoCommitIntervalMs > 0
                ? autoCommitIntervalMs : DEFAULT_AUTO_COMMIT_INTERVAL_MS;
    }

    // ─── Group lifecycle ────────────────────────────────────────────

    /**
     * Get or create a consumer group for the given groupId and topic.
     * If the group already exists, returns the existing instance.
     *
     * @param groupId the consumer group identifier
     * @param topic   the topic this group is consuming from
     * @return the existing or newly created ConsumerGroup
     */
    public ConsumerGroup getOrCreate(String groupId, String topic) {
        Preconditions.requireNonBlank(groupId, "groupId");
        Preconditions.requireNonBlank(topic, "topic");

        String key = compositeKey(groupId, topic);
        // computeIfAbsent runs the factory at most once per key, so persisted offsets are loaded
        // only when the group is first created, and concurrent callers for the same key receive
        // the same instance.
        return groups.computeIfAbsent(key, k -> {
            log.info("Created consumer group '{}' for topic '{}'", groupId, topic);
            ConsumerGroup group = new ConsumerGroup(groupId, topic);

            // Load persisted offsets into the new group
            Map<Integer, Long> persisted = offsetStore.load(groupId, topic);
            // Nothing is written back to the store, since these values came from it; a reset
            // stored as -1 loads as no commit.
            for (Map.Entry<Integer, Long> entry : persisted.entrySet()) {
                group.resetOffset(entry.getKey(), entry.getValue());
            }

            return group;
        });
    }

    /**
     * Get an existing consumer group, or empty if it does not exist.
     */
    public Optional<ConsumerGroup> get(String groupId, String topic) {
        return Optional.ofNullable(groups.get(compositeKey(groupId, topic)));
    }

    /**
     * Remove a consumer group entirely (e.g., when the topic is deleted).
     * Also clears any persisted offsets for this group.
     */
    public void remove(String groupId, String topic) {
        // Persisted offsets are deleted only if a group was registered in memory; for an unknown
        // key the store is left untouched.
        ConsumerGroup removed = groups.remove(compositeKey(groupId, topic));
        if (removed != null) {
            offsetStore.delete(groupId, topic);
            log.info("Removed consumer group '{}' for topic '{}'", groupId, topic);
        }
    }

    /** Number of active consumer groups. */
    public int size() {
        return groups.size();
    }

    // ─── Topic partition counts ─────────────────────────────────────

    /**
     * Register or update the partition count for a topic.
     * Must be called when a topic is created or its partition count changes.
     */
    public void registerTopicPartitions(String topic, int numPartitions) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requirePositive(numPartitions, "numPartitions");
        // Only the count is updated; existing groups are not rebalanced until their next join,
        // leave or expiry check.
        topicPartitionCounts.put(topic, numPartitions);
        log.info("Registered {} partitions for topic '{}'", numPartitions, topic);
    }

    /**
     * Get the number of partitions for a registered topic.
     * Returns -1 if the topic has not been registered.
     */
    public int getTopicPartitionCount(String topic) {
        return topicPartitionCounts.getOrDefault(topic, -1);
    }

    // ─── Consumer membership ────────────────────────────────────────

    /**
     * Join a consumer to a group. Creates the group if it doesn't exist.
     * Triggers an immediate rebalance after adding the consumer.
     */
    public void joinGroup(String groupId, String topic, String consumerId) {
        Preconditions.requireNonBlank(groupId, "groupId");
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonBlank(consumerId, "consumerId");

        // Unlike heartbeat, joining creates the group, loading any persisted offsets before the
        // consumer is added.
        ConsumerGroup group = getOrCreate(groupId, topic);
        group.addConsumer(consumerId);

        // Trigger rebalance — get partition count from registry
        Integer numPartitions = topicPartitionCounts.get(topic);
        // The consumer is still added when no count is registered; only the rebalance is skipped.
        if (numPartitions != null) {
            group.rebalance(numPartitions);
        } else {
            log.warn("No partition count registered for topic '{}'; skipping rebalance", topic);
        }
    }

    /**
     * Remove a consumer from a group (voluntary leave).
     * Triggers a rebalance after removal.
     */
    public void leaveGroup(String groupId, String topic, String consumerId) {
        Preconditions.requireNonBlank(groupId, "groupId");
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonBlank(consumerId, "consumerId");

        ConsumerGroup group = groups.get(compositeKey(groupId, topic));
        if (group == null) {
            log.warn("Consumer '{}' attempted to leave non-existent group '{}' for topic '{}'",
                    consumerId, groupId, topic);
            return;
        }

        group.removeConsumer(consumerId);

        // Rebalance among remaining consumers
        if (group.consumerCount() > 0) {
            Integer numPartitions = topicPartitionCounts.get(topic);
            if (numPartitions != null) {
                group.rebalance(numPartitions);
            }
        } else {
            log.info("Group '{}' for topic '{}' is now empty after consumer '{}' left",
                    groupId, topic, consumerId);
        }
    }

    /**
     * Record a heartbeat from a consumer. This must be called periodically
     * by each consumer to prove it is still alive.
     *
     * @throws IllegalStateException if the group does not exist
     */
    public void heartbeat(String groupId, String topic, String consumerId) {
        Preconditions.requireNonBlank(groupId, "groupId");
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonBlank(consumerId, "consumerId");

        ConsumerGroup group = groups.get(compositeKey(groupId, topic));
        // Heartbeats never create a group; a consumer must join before its first heartbeat.
        Preconditions.requireState(group != null,
                "Consumer group '" + groupId + "' for topic '" + topic + "' does not exist");

        group.updateHeartbeat(consumerId);
    }

    // ─── Offset management ──────────────────────────────────────────

    /**
     * Commit an offset for a consumer group. Persists the offset if the
     * group accepted the commit, and returns whether it did.
     */
    public boolean commitOffset(String groupId, String topic, int partition, long offset) {
        Preconditions.requireNonBlank(groupId, "groupId");
        Preconditions.requireNonBlank(topic, "topic");

        // Committing to an unknown group creates it, so persisted offsets are loaded before this
        // commit is applied.
        ConsumerGroup group = getOrCreate(groupId, topic);
        // The store is written only for commits the group accepts; a rejected commit is not
        // persisted. The lock keeps two accepted commits from reaching the store out of order.
        synchronized (group) {
            if (group.commitOffset(partition, offset)) {
                offsetStore.save(groupId, topic, partition, offset);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a group's position on a partition so that reading resumes at {@code nextOffset},
     * backwards too, and persists it.
     */
    public void resetOffset(String groupId, String topic, int partition, long nextOffset) {
        getOrCreate(groupId, topic).resetOffset(partition, nextOffset - 1);
        offsetStore.save(groupId, topic, partition, nextOffset - 1);
    }

    /**
     * Get the committed offset for a consumer group on a specific partition.
     * Returns -1 if the group does not exist.
     */
    public long getCommittedOffset(String groupId, String topic, int partition) {
        Preconditions.requireNonBlank(groupId, "groupId");
        Preconditions.requireNonBlank(topic, "topic");

        ConsumerGroup group = groups.get(compositeKey(groupId, topic));
        // Returns -1 without creating the group, unlike commitOffset.
        if (group == null) {
            return -1L;
        }
        return group.getCommittedOffset(partition);
    }

    // ─── Admin / monitoring ─────────────────────────────────────────

    /**
     * Return an unmodifiable map of consumer group IDs to the topics each group consumes.
     */
    public Map<String, List<String>> getAllGroups() {
        Map<String, List<String>> result = new HashMap<>();
        for (ConsumerGroup group : groups.values()) {
            result.computeIfAbsent(group.getGroupId(), k -> new ArrayList<>())
                    .add(group.getTopic());
        }
        // Only the outer map is unmodifiable; each topic list is a fresh ArrayList built on every
        // call from a point-in-time view of the concurrent map.
        return Collections.unmodifiableMap(result);
    }

    /**
     * Trigger an immediate heartbeat expiry check on all groups.
     * Any consumers that have missed their heartbeat deadline are removed
     * and groups are rebalanced.
     *
     * @return total number of expired consumers evicted across all groups
     */
    public int checkAllGroupsForExpiredConsumers() {
        int totalEvicted = 0;
        for (Map.Entry<String, ConsumerGroup> entry : groups.entrySet()) {
            ConsumerGroup group = entry.getValue();
            Integer numPartitions = topicPartitionCounts.get(group.getTopic());
            // Groups whose topic has no registered partition count are skipped, so their consumers
            // are not evicted until a count is registered.
            if (numPartitions == null) {
                continue;
            }
            List<String> evicted = group.checkExpiredConsumers(numPartitions);
            totalEvicted += evicted.size();
            if (!evicted.isEmpty()) {
                log.info("Evicted {} expired consumers from group '{}' for topic '{}': {}",
                        evicted.size(), group.getGroupId(), group.getTopic(), evicted);
            }
        }
        if (totalEvicted > 0) {
            log.info("Periodic expiry check complete: {} consumers evicted across all groups",
                    totalEvicted);
        }
        return totalEvicted;
    }

    // ─── Background scheduler lifecycle ─────────────────────────────

    /**
     * Start the background scheduler for heartbeat expiry checks and
     * auto-commit flushing. Safe to call multiple times — only the first
     * call takes effect.
     */
    public void start() {
        if (!running.compareAndSet(false, true)) {
            log.warn("ConsumerGroupManager already started");
            return;
        }

        // One daemon thread runs both tasks, so an expiry check and an auto-commit flush never
        // overlap, and the thread does not keep the JVM alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "consumer-group-manager");
            t.setDaemon(true);
            return t;
        });

        // Heartbeat expiry checker
        expiryTask = scheduler.scheduleAtFixedRate(
                () -> {
                    // Catching here keeps the schedule alive, because scheduleAtFixedRate
                    // suppresses all later runs once a run throws.
                    try {
                        checkAllGroupsForExpiredConsumers();
                    } catch (Exception e) {
                        log.error("Error during heartbeat expiry check", e);
                    }
                },
                expiryCheckIntervalMs,
                expiryCheckIntervalMs,
                TimeUnit.MILLISECONDS
        );

        // Auto-commit flusher
        autoCommitTask = scheduler.scheduleAtFixedRate(
                () -> {
                    try {
                        flushAllAutoCommits();
                    } catch (Exception e) {
                        log.error("Error during auto-commit flush", e);
                    }
                },
                autoCommitIntervalMs,
                autoCommitIntervalMs,
                TimeUnit.MILLISECONDS
        );

        log.info("ConsumerGroupManager started (expiryCheck={}ms, autoCommit={}ms)",
                expiryCheckIntervalMs, autoCommitIntervalMs);
    }

    /**
     * Stop the background scheduler and release resources.
     * Safe to call multiple times — only the first call takes effect.
     */
    @Override
    public void close() {
        // close() before start() does nothing, not even the final flush.
        if (!running.compareAndSet(true, false)) {
            return;
        }

        if (expiryTask != null) {
            // cancel(false) lets a run already in progress finish instead of interrupting it.
            expiryTask.cancel(false);
        }
        if (autoCommitTask != null) {
            autoCommitTask.cancel(false);
        }

        // Flush any pending auto-commits before shutdown
        flushAllAutoCommits();

        // Waits up to 5 seconds for running tasks, then interrupts them; an interrupt received
        // during the wait is restored on the caller's thread.
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        log.info("ConsumerGroupManager stopped ({} groups)", groups.size());
    }

    /** True if the background scheduler is running. */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Flush all pending auto-commit offsets for every consumer group.
     *
     * @return total number of partitions flushed across all groups
     */
    public int flushAllAutoCommits() {
        int totalFlushed = 0;
        for (Map.Entry<String, ConsumerGroup> entry : groups.entrySet()) {
            ConsumerGroup group = entry.getValue();
            if (group.isAutoCommitEnabled()) {
                // After a flush, every committed offset of the group is saved, not only the
                // flushed partitions; with the file store each save rewrites the whole snapshot,
                // e.g. 4 partitions mean 4 full rewrites.
                int flushed = group.flushPendingOffsets();
                if (flushed > 0) {
                    // Persist the flushed offsets
                    for (Map.Entry<Integer, Long> offset : group.getAllCommittedOffsets().entrySet()) {
                        offsetStore.save(group.getGroupId(), group.getTopic(),
                                offset.getKey(), offset.getValue());
                    }
                    // Counts partitions as reported flushed by the group, not the number of store
                    // writes.
                    totalFlushed += flushed;
                }
            }
        }
        return totalFlushed;
    }

    // ─── Internal ───────────────────────────────────────────────────

    private String compositeKey(String groupId, String topic) {
        // Same "groupId:topic" format as the file store's cache key.
        return groupId + ":" + topic;
    }
}
