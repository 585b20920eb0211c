package com.cydato.core.partition;

import com.cydato.common.util.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe tracker for consumer group offsets and membership within a topic.
 *
 * <p>A consumer group independently tracks which messages each consumer has
 * read from each partition. Multiple consumer groups can read from the same
 * topic independently, and each group maintains its own offset state.
 *
 * <h3>Thread Safety</h3>
 * <p>All offset operations and membership operations are thread-safe via
 * {@link ConcurrentHashMap}. Multiple consumer threads can commit offsets
 * for different partitions concurrently without duplication.
 *
 * <h3>Heartbeat / Session Timeout</h3>
 * <p>Each consumer tracks a <em>last-heartbeat</em> timestamp. A consumer
 * is considered <em>expired</em> and evicted from the group when its last
 * heartbeat is older than the configured <em>session timeout</em>
 * (default: {@value #DEFAULT_SESSION_TIMEOUT_MS} ms). Call
 * {@link #updateHeartbeat(String)} from your consumer loop to keep the
 * session alive. Call {@link #checkExpiredConsumers(int)} periodically
 * (e.g., from a scheduler) to evict dead consumers and trigger a rebalance.
 *
 * <h3>Partition Assignment</h3>
 * <p>When consumers join ({@link #addConsumer(String)}) or leave
 * ({@link #removeConsumer(String)}), a {@link #rebalance(int)} call should
 * be made to redistribute partitions across the current membership.
 *
 * <h3>Lag Metric</h3>
 * <p>{@link #getLag(int, long)} computes how far behind this group is
 * for a given partition: {@code latestOffset - committedOffset}.
 */
public class ConsumerGroup {

    private static final Logger log = LoggerFactory.getLogger(ConsumerGroup.class);

    /** Default session timeout in milliseconds (30 seconds). */
    public static final long DEFAULT_SESSION_TIMEOUT_MS = 30_000;

    private final String groupId;
    private final String topic;
    /**
     * Heartbeat stamps and expiry checks both read this clock, so they share one time base in
     * milliseconds.
     */
    private final java.util.function.LongSupplier clock;

    /**
     * Creates a consumer group that uses {@code System::currentTimeMillis} as its clock.
     *
     * @param groupId        unique identifier for this consumer group
     * @param topic          the topic this consumer group reads from
     */
    public ConsumerGroup(String groupId, String topic) {
        this(groupId, topic, System::currentTimeMillis);
    }

    /**
     * @param groupId        unique identifier for this consumer group
     * @param topic          the topic this consumer group reads from
     * @param clock          time source in milliseconds for heartbeat and expiry decisions (e.g., {@code System::currentTimeMillis})
     */
    public ConsumerGroup(String groupId, String topic, java.util.function.LongSupplier clock) {
        this.groupId = Preconditions.requireNonBlank(groupId, "groupId");
        this.topic = Preconditions.requireNonBlank(topic, "topic");
        this.clock = Preconditions.requireNonNull(clock, "clock");
    }

    /**
     * Current partition assignments, produced by the last rebalance.
     * The mapping is: {@code consumerId → assigned partition IDs}.
     */
    private final Map<String, List<Integer>> partitionAssignments = new ConcurrentHashMap<>();

    /**
     * Rebalance strategy for partition assignment.
     *
     * <ul>
     *   <li>{@link #ROUND_ROBIN} — partitions are distributed one-by-one in
     *       round-robin order across consumers. Provides even distribution
     *       when all partitions have similar load.</li>
     *   <li>{@link #RANGE} — partitions are distributed in contiguous ranges.
     *       Consumer 0 gets partitions [0..k), Consumer 1 gets [k..2k), etc.
     *       This is the default strategy.</li>
     *   <li>{@link #COOPERATIVE_STICKY} — incremental rebalancing that
     *       preserves existing assignments as much as possible, reassigning
     *       only the partitions needed to restore a fair share.</li>
     * </ul>
     */
    public enum RebalanceStrategy {
        /** Round-robin partition-to-consumer assignment. */
        ROUND_ROBIN,
        /** Range-based partition-to-consumer assignment. */
        RANGE,
        /** Incremental cooperative sticky rebalancing (minimises movement). */
        COOPERATIVE_STICKY
    }

    /**
     * Maps a partition ID to the highest offset committed so far; a partition with no entry has
     * nothing committed.
     */
    private final Map<Integer, Long> committedOffsets = new ConcurrentHashMap<>();
    /**
     * The key set doubles as group membership: a consumer is a member exactly while it has an
     * entry here.
     */
    private final Map<String, Long> consumerHeartbeats = new ConcurrentHashMap<>();
    /**
     * Serializes rebalance runs only; commits, heartbeats and membership changes do not take this
     * lock.
     */
    private final Object rebalanceLock = new Object();

    /** Current rebalance state machine state. Volatile for lock-free reads. */
    private volatile State state = State.STABLE;
    /**
     * Bumped once per completed rebalance. A rebalance with no consumers returns early and leaves
     * it unchanged.
     */
    private final AtomicInteger generationId = new AtomicInteger(0);
    private volatile long sessionTimeoutMs = DEFAULT_SESSION_TIMEOUT_MS;
    private volatile RebalanceStrategy rebalanceStrategy = RebalanceStrategy.RANGE;

    /**
     * Rebalance lifecycle states.
     *
     * <ul>
     *   <li>{@link #STABLE} — group membership is stable; consumers are
     *       actively polling their assigned partitions.</li>
     *   <li>{@link #PREPARING_REBALANCE} — a membership change was detected
     *       (join, leave, or expiry). Consumers should stop polling and
     *       re-join the group to get a new assignment. Offset commits are
     *       still accepted during this phase.</li>
     *   <li>{@link #COMPLETING_REBALANCE} — the new partition assignment has
     *       been computed and is being applied. Consumers receive their new
     *       assignments and should resume polling.</li>
     * </ul>
     *
     * <p>The expected transition sequence is:
     * <pre>
     * STABLE → PREPARING_REBALANCE (rebalance started)
     * PREPARING_REBALANCE → COMPLETING_REBALANCE (partitions assigned)
     * COMPLETING_REBALANCE → STABLE (assignments applied)
     * </pre>
     */
    public enum State {
        /** Membership is stable, consumers are polling their assigned partitions. */
        STABLE,
        /** Membership change detected; consumers should stop polling and re-join. */
        PREPARING_REBALANCE,
        /** Partitions are being assigned; will transition back to {@link #STABLE}. */
        COMPLETING_REBALANCE
    }

    /**
     * Commits an offset for a partition, indicating that the consumer has
     * processed all messages up to and including this offset.
     *
     * <p>Subsequent calls must have an offset {@code >=} the previously
     * committed offset for the same partition — offsets are forward-only.
     *
     * @param partition the partition ID
     * @param offset    the offset to commit
     * @return {@code true} if the commit succeeded, {@code false} if the offset regressed
     */
    public boolean commitOffset(int partition, long offset) {
        Preconditions.requireNonNegative(partition, "partition");
        Preconditions.requireNonNegative(offset, "offset");

        while (true) {
            Long previous = committedOffsets.get(partition);
            // Only strictly lower offsets are refused; committing the same offset again returns true.
            if (previous != null && offset < previous) {
                log.warn("Consumer group '{}' rejected backward offset commit for {}/{}: {} < {}",
                        groupId, topic, partition, offset, previous);
                return false;
            }
            if (previous == null
                    ? committedOffsets.putIfAbsent(partition, offset) == null
                    : committedOffsets.replace(partition, previous, offset)) {
                break;
            }
        }
        log.debug("Consumer group '{}' committed offset {} for {}/{}",
                groupId, offset, topic, partition);
        return true;
    }

    /**
     * Sets a partition's committed offset, backwards too, as an admin reset does; a negative
     * offset clears it, so reading starts at 0 again.
     */
    public void resetOffset(int partition, long offset) {
        pendingOffsets.remove(partition);
        if (offset < 0) {
            committedOffsets.remove(partition);
        } else {
            committedOffsets.put(partition, offset);
        }
        log.info("Consumer group '{}' offset for {}/{} reset to {}", groupId, topic, partition, offset);
    }

    /**
     * Gets the next offset to read (committed offset + 1).
     *
     * @param partition the partition ID
     * @return the next readable offset, or 0 if no offsets have been committed
     */
    public long getNextOffset(int partition) {
        Long committed = committedOffsets.get(partition);
        // Offsets are inclusive: committing 41 means 0..41 are done, so reading resumes at 42.
        return committed != null ? committed + 1 : 0L;
    }

    /**
     * Gets the last committed offset for a partition.
     *
     * @param partition the partition ID
     * @return the last committed offset, or -1 if none committed
     */
    public long getCommittedOffset(int partition) {
        // -1 is the sentinel for no commit; getNextOffset maps the same case to 0.
        return committedOffsets.getOrDefault(partition, -1L);
    }

    /**
     * Resets offsets for all partitions. Used when a consumer group restarts
     * from the beginning of the topic.
     */
    public void resetOffsets() {
        // After this, every partition reads from offset 0 again and getCommittedOffset returns -1.
        // Offsets staged in pendingOffsets are cleared too, so a later flush cannot commit them.
        pendingOffsets.clear();
        committedOffsets.clear();
        log.info("Consumer group '{}' offsets reset for topic '{}'", groupId, topic);
    }

    /**
     * Computes the lag of this consumer group behind the latest available offset.
     *
     * @param partition    the partition ID
     * @param latestOffset the latest offset available in the partition
     * @return the consumer lag (0 = fully caught up, never negative)
     */
    public long getLag(int partition, long latestOffset) {
        long nextOffset = getNextOffset(partition);
        // nextOffset - 1 is the committed offset, or -1 when none, so lag = latest - committed.
        // Example: committed 41 and latest 50 give 9; nothing committed and latest 50 give 51. A
        // latest below the committed offset is clamped to 0.
        return Math.max(0L, latestOffset - (nextOffset - 1));
    }

    // ── Consumer Membership ───────────────────────────────────────────

    /**
     * Registers a consumer in this group. Call {@link #rebalance(int)}
     * afterwards to update partition assignments.
     *
     * @param consumerId unique identifier for the consumer
     */
    public void addConsumer(String consumerId) {
        Preconditions.requireNonBlank(consumerId, "consumerId");
        // Re-adding an existing member only refreshes its heartbeat. Assignments are untouched
        // until rebalance runs.
        consumerHeartbeats.put(consumerId, clock.getAsLong());
        log.info("Consumer '{}' joined group '{}' for topic '{}'", consumerId, groupId, topic);
    }

    /**
     * Removes a consumer from this group. Call {@link #rebalance(int)}
     * afterwards to redistribute the consumer's partitions.
     *
     * @param consumerId the consumer to remove
     */
    public void removeConsumer(String consumerId) {
        Preconditions.requireNonBlank(consumerId, "consumerId");
        consumerHeartbeats.remove(consumerId);
        // The departing consumer's partitions become unowned at once; other members keep their
        // lists until the next rebalance.
        partitionAssignments.remove(consumerId);
        log.info("Consumer '{}' left group '{}' for topic '{}'", consumerId, groupId, topic);
    }

    /**
     * Returns the set of registered consumer IDs.
     *
     * @return an unmodifiable view of consumer IDs
     */
    public Set<String> getConsumers() {
        // A read-only view over the live key set, so it reflects later joins, leaves and expiries.
        return Collections.unmodifiableSet(consumerHeartbeats.keySet());
    }

    /**
     * Returns the number of active consumers in this group.
     */
    public int consumerCount() {
        return consumerHeartbeats.size();
    }

    // ── Heartbeat / Session Timeout ───────────────────────────────────

    /**
     * Updates the last-heartbeat timestamp for the given consumer.
     * Must be called periodically by each consumer to keep its session alive.
     *
     * @param consumerId the consumer sending the heartbeat
     * @throws IllegalStateException if the consumer is not registered
     */
    public void updateHeartbeat(String consumerId) {
        Preconditions.requireNonBlank(consumerId, "consumerId");
        // A heartbeat is not an implicit join: an unknown or already expired consumer must call
        // addConsumer again.
        Preconditions.requireState(
                consumerHeartbeats.containsKey(consumerId),
                "Consumer '" + consumerId + "' is not a member of group '" + groupId + "'");
        consumerHeartbeats.put(consumerId, clock.getAsLong());
        log.trace("Heartbeat received from consumer '{}' in group '{}'", consumerId, groupId);
    }

    /**
     * Returns the last-heartbeat timestamp (in milliseconds) for the given consumer.
     *
     * @param consumerId the consumer to query
     * @return the heartbeat timestamp in ms, or -1 if the consumer is not registered
     */
    public long getLastHeartbeat(String consumerId) {
        return consumerHeartbeats.getOrDefault(consumerId, -1L);
    }

    /**
     * Sets the session timeout for consumer expiry. Default is
     * {@value #DEFAULT_SESSION_TIMEOUT_MS} ms. Consumers whose
     * last-heartbeat is older than this timeout are considered expired.
     *
     * @param timeoutMs session timeout in milliseconds (must be positive)
     */
    public void setSessionTimeoutMs(long timeoutMs) {
        // Zero and negative values are rejected. The field is volatile, so the next
        // checkExpiredConsumers call uses the new value.
        Preconditions.requireState(timeoutMs > 0,
                "sessionTimeoutMs must be positive, got " + timeoutMs);
        this.sessionTimeoutMs = timeoutMs;
    }

    /**
     * Returns the current session timeout in milliseconds.
     */
    public long getSessionTimeoutMs() {
        return sessionTimeoutMs;
    }

    /**
     * Checks for consumers whose last heartbeat is older than the session
     * timeout and removes them. If any consumers were expired, triggers
     * a rebalance using the provided partition count.
     *
     * <p>Call this method periodically (e.g., every second) from a scheduler
     * or a watchdog thread — even if no consumers have expired, the operation
     * is cheap.
     *
     * @param numPartitions the total number of partitions in the topic
     * @return list of expired consumer IDs (empty if none expired)
     */
    public java.util.List<String> checkExpiredConsumers(int numPartitions) {
        // Required even when no consumer expires.
        Preconditions.requirePositive(numPartitions, "numPartitions");

        // The clock is read once, so every member in this pass is judged against the same instant.
        long now = clock.getAsLong();
        java.util.List<String> expired = new java.util.ArrayList<>();

        // The scan only collects IDs. Removal happens afterwards through removeConsumer, so each
        // expired member's assignment entry goes too.
        for (Map.Entry<String, Long> entry : consumerHeartbeats.entrySet()) {
            long elapsed = now - entry.getValue();
            // Strictly greater: with a 30 000 ms timeout and a heartbeat at 1 000, the consumer
            // survives at 31 000 and expires at 31 001.
            if (elapsed > sessionTimeoutMs) {
                expired.add(entry.getKey());
            }
        }

        if (!expired.isEmpty()) {
            for (String consumerId : expired) {
                removeConsumer(consumerId);
                log.warn("Consumer '{}' expired from group '{}' (no heartbeat for {}ms)",
                        consumerId, groupId, sessionTimeoutMs);
            }
            // Rebalance to redistribute the partitions of expired consumers
            if (!consumerHeartbeats.isEmpty()) {
                // Runs once for the whole batch of expiries, not once per expired consumer.
                rebalance(numPartitions);
            } else {
                // With no members left, rebalance would only log a warning and return, leaving any
                // stale entries in place. The map is therefore emptied here directly.
                partitionAssignments.clear();
                log.info("Group '{}' has no remaining consumers; assignments cleared", groupId);
            }
        }
        return expired;
    }

    // ── Partition Assignment & Rebalancing ───────────────────────────

    /**
     * Returns an unmodifiable snapshot of the current partition assignments.
     * Each entry maps consumer ID → list of partition IDs.
     */
    public Map<String, java.util.List<Integer>> getPartitionAssignments() {
        Map<String, java.util.List<Integer>> copy = new java.util.HashMap<>();
        // Each list is copied as well, so the snapshot does not change when a later rebalance or
        // removal replaces the map's contents.
        partitionAssignments.forEach((k, v) -> copy.put(k, java.util.List.copyOf(v)));
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Returns the partitions assigned to a specific consumer.
     *
     * @param consumerId the consumer to query
     * @return the list of assigned partition IDs, or an empty list
     */
    public java.util.List<Integer> getAssignedPartitions(String consumerId) {
        Preconditions.requireNonBlank(consumerId, "consumerId");
        java.util.List<Integer> assigned = partitionAssignments.get(consumerId);
        // A non-member, or a member without an assignment, gets an empty immutable list, not null.
        return assigned != null ? java.util.List.copyOf(assigned) : java.util.List.of();
    }

    /**
     * Configures the rebalance strategy. Call this before the first
     * {@link #rebalance(int)} call. Changing the strategy at runtime
     * takes effect on the next rebalance.
     *
     * @param strategy the assignment strategy to use
     */
    public void setRebalanceStrategy(RebalanceStrategy strategy) {
        // Null is rejected. The field is volatile, so the next rebalance sees the new strategy.
        this.rebalanceStrategy = Preconditions.requireNonNull(strategy, "rebalanceStrategy");
    }

    /**
     * Returns the currently configured rebalance strategy.
     */
    public RebalanceStrategy getRebalanceStrategy() {
        return rebalanceStrategy;
    }

    /**
     * Rebalances partition assignments across all registered consumers
     * using the configured {@link RebalanceStrategy}.
     *
     * <p>Each partition is assigned to exactly one consumer.
     *
     * @param numPartitions total partitions in the underlying topic
     */
    public void rebalance(int numPartitions) {
        Preconditions.requirePositive(numPartitions, "numPartitions");
        // Only one rebalance runs at a time; a concurrent caller waits here and then works from
        // the membership at that point.
        synchronized (rebalanceLock) {
        // Snapshot of the membership: a consumer that joins after this copy gets no partitions
        // until the next rebalance.
        java.util.List<String> consumers = new java.util.ArrayList<>(consumerHeartbeats.keySet());
        // With no members the method returns before touching state, generation or the existing
        // assignments.
        if (consumers.isEmpty()) {
            log.warn("Rebalance requested for group '{}' but no consumers are present", groupId);
            return;
        }

        // ── State machine: STABLE → PREPARING_REBALANCE ──────────────────────
        state = State.PREPARING_REBALANCE;
        log.info("Group '{}' entering PREPARING_REBALANCE (gen {})",
                groupId, generationId.get());

        // Sort for deterministic assignment
        Collections.sort(consumers);

        // ── Phase: assign partitions ─────────────────────────────────────────
        Map<String, java.util.List<Integer>> newAssignments;

        // The switch expression has no default, so adding a RebalanceStrategy constant without a
        // case here fails to compile.
        newAssignments = switch (rebalanceStrategy) {
            case ROUND_ROBIN -> assignRoundRobin(consumers, numPartitions);
            case RANGE -> assignRange(consumers, numPartitions);
            case COOPERATIVE_STICKY -> assignCooperativeSticky(consumers, numPartitions);
        };

        // ── Phase: DISTRIBUTE assignments ────────────────────────────────────
        state = State.COMPLETING_REBALANCE;
        log.info("Group '{}' entering COMPLETING_REBALANCE (gen {})",
                groupId, generationId.get());

        // Replace the previous assignments with the new ones
        partitionAssignments.clear();
        partitionAssignments.putAll(newAssignments);

        // ── Phase: COMPLETE — bump generation, transition to STABLE ──────────
        int newGeneration = generationId.incrementAndGet();
        // STABLE is written only after the generation bump, so a reader that sees STABLE after a
        // rebalance also sees the new generation.
        state = State.STABLE;

        log.info("Group '{}' rebalanced to generation {} with {} consumers and {} partitions (strategy={}): {}",
                groupId, newGeneration, consumers.size(), numPartitions,
                rebalanceStrategy, newAssignments);
        }
    }

    /**
     * Round-robin assignment: partitions cycle across consumers one at a time.
     *
     * <p>Example with 3 consumers and 7 partitions:
     * <pre>
     * consumer-0 → partitions 0, 3, 6
     * consumer-1 → partitions 1, 4
     * consumer-2 → partitions 2, 5
     * </pre>
     */
    private Map<String, java.util.List<Integer>> assignRoundRobin(java.util.List<String> consumers, int numPartitions) {
        Map<String, java.util.List<Integer>> assignments = new java.util.HashMap<>();
        // Every member gets a list, even an empty one when members outnumber partitions, so the
        // map's keys match the membership.
        for (String c : consumers) {
            assignments.put(c, new java.util.ArrayList<>());
        }
        for (int p = 0; p < numPartitions; p++) {
            // Consumers arrive sorted, so with n consumers the one at index i takes partitions i,
            // i + n, i + 2n and so on.
            String consumer = consumers.get(p % consumers.size());
            assignments.get(consumer).add(p);
        }
        return assignments;
    }

    /**
     * Range assignment: partitions are assigned in contiguous ranges.
     *
     * <p>Example with 3 consumers and 7 partitions:
     * <pre>
     * consumer-0 → partitions 0, 1, 2
     * consumer-1 → partitions 3, 4
     * consumer-2 → partitions 5, 6
     * </pre>
     * (quotient = 7 / 3 = 2, remainder = 7 % 3 = 1 → first consumer gets +1)
     */
    private Map<String, java.util.List<Integer>> assignRange(java.util.List<String> consumers, int numPartitions) {
        Map<String, java.util.List<Integer>> assignments = new java.util.HashMap<>();
        int numConsumers = consumers.size();
        int partitionsPerConsumer = numPartitions / numConsumers;
        int remainder = numPartitions % numConsumers;

        int currentPartition = 0;
        for (int i = 0; i < numConsumers; i++) {
            // The first remainder consumers take one extra. With 2 partitions and 5 consumers, the
            // quotient is 0 and the remainder 2, so the first two get one partition each and the
            // other three get empty lists.
            int count = partitionsPerConsumer + (i < remainder ? 1 : 0);
            var partitions = new java.util.ArrayList<Integer>(count);
            for (int p = 0; p < count; p++) {
                partitions.add(currentPartition++);
            }
            assignments.put(consumers.get(i), partitions);
        }
        return assignments;
    }

    /**
     * Cooperative sticky (incremental) assignment.
     *
     * <p>Algorithm:
     * <ol>
     *   <li>Preserve existing valid assignments for retained consumers.</li>
     *   <li>Collect partitions from departing consumers and unassigned partitions.</li>
     *   <li>Trim consumers holding more than their fair share, then reassign
     *       the collected partitions to consumers that have fewer than their
     *       fair share.</li>
     * </ol>
     *
     * <p>This minimises partition ownership transfer during rebalance.
     */
    private Map<String, java.util.List<Integer>> assignCooperativeSticky(java.util.List<String> consumers, int numPartitions) {
        Map<String, java.util.List<Integer>> assignments = new java.util.HashMap<>();
        for (String c : consumers) {
            assignments.put(c, new java.util.ArrayList<>());
        }

        // ── Phase 1: Preserve valid existing assignments ─────────────────────
        // Track which partitions are still assigned to valid consumers.
        Set<Integer> assignedPartitions = ConcurrentHashMap.newKeySet();
        for (String consumer : consumers) {
            // Departed consumers are not in this list, so their old partitions are never kept and
            // show up as unassigned below.
            java.util.List<Integer> existing = partitionAssignments.get(consumer);
            if (existing != null) {
                for (int p : existing) {
                    // Partitions at or above the new count are dropped, which handles a topic that
                    // shrank since the last assignment.
                    if (p < numPartitions) { // partition count may have changed
                        assignments.get(consumer).add(p);
                        assignedPartitions.add(p);
                    }
                }
            }
        }

        // ── Phase 2: Collect unassigned partitions ───────────────────────────
        java.util.List<Integer> unassigned = new java.util.ArrayList<>();
        for (int p = 0; p < numPartitions; p++) {
            if (!assignedPartitions.contains(p)) {
                unassigned.add(p);
            }
        }

        // ── Phase 3: Compute ideal distribution ──────────────────────────────
        int ideal = numPartitions / consumers.size();
        // Quotas sum to numPartitions: with 7 partitions and 3 consumers, ideal 2 and extra 1 give
        // quotas 3, 2, 2.
        int extra = numPartitions % consumers.size();

        // Trim assignments that exceed their fair share (rebalance skew)
        java.util.List<String> sortedConsumers = new java.util.ArrayList<>(consumers);

        for (int i = 0; i < sortedConsumers.size(); i++) {
            // The extra slot goes by sorted position, not by current holdings, so a member past
            // the first extra positions that held ideal + 1 gives one back.
            int maxForThis = ideal + (i < extra ? 1 : 0);
            java.util.List<Integer> assigned = assignments.get(sortedConsumers.get(i));
            while (assigned.size() > maxForThis) {
                // Stored assignment lists are always sorted, so removing from the end gives back
                // the highest-numbered partitions. removeLast is the List method from Java 21.
                unassigned.add(assigned.removeLast());
            }
        }

        // ── Phase 4: Distribute unassigned partitions ────────────────────────
        Collections.sort(unassigned); // Keep deterministic
        int idx = 0;
        // After trimming, each member holds at most its quota, and the quotas sum to
        // numPartitions. This pass therefore places every unassigned partition, lowest IDs first,
        // to the earliest members below quota.
        for (int i = 0; i < sortedConsumers.size() && idx < unassigned.size(); i++) {
            int maxForThis = ideal + (i < extra ? 1 : 0);
            java.util.List<Integer> assigned = assignments.get(sortedConsumers.get(i));
            while (assigned.size() < maxForThis && idx < unassigned.size()) {
                assigned.add(unassigned.get(idx++));
            }
        }

        // Sort each consumer's partitions for deterministic ordering
        for (java.util.List<Integer> parts : assignments.values()) {
            Collections.sort(parts);
        }

        return assignments;
    }

    // ── Rebalance Lifecycle Introspection ────────────────────────────

    /**
     * Returns the current rebalance state.
     *
     * <p>This is a lock-free volatile read — safe to call from any thread.
     *
     * @return the current {@link State}
     */
    public State getState() {
        return state;
    }

    /**
     * Returns the current generation ID (number of completed rebalances).
     *
     * <p>Each successful rebalance increments this counter. Consumers can use
     * this to detect that their partition assignment has changed since their
     * last poll cycle.
     *
     * @return the generation ID (0 = no rebalance has occurred yet)
     */
    public int getGenerationId() {
        return generationId.get();
    }

    // ── Offset Auto-Commit ────────────────────────────────────────────────────

    /** Pending offsets not yet committed. */
    private final Map<Integer, Long> pendingOffsets = new ConcurrentHashMap<>();

    /** Whether auto-commit is enabled. */
    private volatile boolean autoCommitEnabled = false;

    /**
     * Enables or disables auto-commit mode. The flag is recorded and
     * reported by {@link #isAutoCommitEnabled()}.
     *
     * @param enabled {@code true} to enable auto-commit
     */
    public void setAutoCommitEnabled(boolean enabled) {
        this.autoCommitEnabled = enabled;
        log.info("Consumer group '{}' auto-commit {}", groupId, enabled ? "enabled" : "disabled");
    }

    /**
     * Returns true if auto-commit is enabled.
     *
     * @return whether auto-commit is enabled
     */
    public boolean isAutoCommitEnabled() {
        return autoCommitEnabled;
    }

    /**
     * Stages an offset for deferred auto-commit. The offset will be committed
     * when {@link #flushPendingOffsets()} is called (typically by a periodic
     * timer). If auto-commit is disabled, the offset is stored in the pending
     * map but not committed until {@link #flushPendingOffsets()} is invoked.
     *
     * <p>Only the highest offset per partition is kept (monotonic).
     *
     * @param partition the partition ID
     * @param offset    the offset to stage
     */
    public void trackOffset(int partition, long offset) {
        Preconditions.requireNonNegative(partition, "partition");
        Preconditions.requireNonNegative(offset, "offset");

        // Keeps the highest staged offset per partition; a lower offset staged later is ignored.
        pendingOffsets.merge(partition, offset, Math::max);
    }

    /**
     * Flushes all staged pending offsets to the committed offsets map.
     * Typically called periodically by a timer or at the end of a batch.
     *
     * @return the number of partitions whose offsets were committed
     */
    public int flushPendingOffsets() {
        if (pendingOffsets.isEmpty()) {
            return 0;
        }
        int flushed = 0;
        for (Map.Entry<Integer, Long> entry : pendingOffsets.entrySet()) {
            // commitOffset refuses offsets below the committed one, so a staged offset overtaken
            // by a direct commit is not counted.
            if (commitOffset(entry.getKey(), entry.getValue())) {
                flushed++;
            }
            // Removed whether or not the commit succeeded, so refused offsets are dropped rather
            // than retried; an offset staged meanwhile stays for the next flush.
            pendingOffsets.remove(entry.getKey(), entry.getValue());
        }
        log.debug("Consumer group '{}' auto-committed {} partition offsets", groupId, flushed);
        return flushed;
    }

    // ── Metadata ──────────────────────────────────────────────────────────────

    public String getGroupId() {
        return groupId;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Returns an unmodifiable snapshot of committed offsets for every partition.
     */
    public Map<Integer, Long> getAllCommittedOffsets() {
        // Map.copyOf gives an immutable copy taken at this moment.
        return Map.copyOf(committedOffsets);
    }
}
