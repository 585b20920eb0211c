package com.cydato.core.engine;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.util.Preconditions;
import com.cydato.core.grpc.GrpcRaftTransport;
import com.cydato.core.replication.BatchRaftReplicator;
import com.cydato.core.replication.RaftPeer;
import com.cydato.core.storage.DirectIOSegmentedLog;
import com.cydato.core.storage.ShardArena;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core engine that maps partitions onto shards and replicates flat batches to follower peers.
 * Ties together:
 * - Shard workers
 * - Per-shard memory arenas
 * - Partition-to-shard mapping
 * - Raft-based replication of flat batches
 */
public class ShardedEventEngine implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ShardedEventEngine.class);

    private final int shardCount;
    private final Shard[] shards;
    private final EventLog eventLog;

    // Replication
    private final com.cydato.core.replication.BatchRaftReplicator replicator;
    // Highest replicated end offset per "topic:partition", advanced on follower acks.
    private final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicLong> replicatedHighWatermarks =
        new java.util.concurrent.ConcurrentHashMap<>();

    // Bounded inflight replication budget (bytes); permits are released once all sends settle.
    private final int replicationInflightBytesMax =
        (int) Math.min(Integer.MAX_VALUE, Math.max(1L * 1024 * 1024,
            Long.getLong("streamflow.replication.inflight.bytes.max", 128L * 1024 * 1024)));
    /**
     * One permit per byte. The budget is clamped to [1 MiB, Integer.MAX_VALUE] and defaults to 128
     * MiB.
     */
    private final java.util.concurrent.Semaphore replicationInflightPermits =
        new java.util.concurrent.Semaphore(replicationInflightBytesMax);

    // Fence backoff: when a follower rejects us FENCED (-1), skip it until the backoff
    // expires instead of sending to it on every batch.
    private final java.util.concurrent.ConcurrentHashMap<String, Long> peerBackoffUntilMs =
        new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Read once at class load; later property changes have no effect.
     */
    private static final long FENCE_BACKOFF_MS = Long.getLong(
        "streamflow.replication.fence.backoff.ms", 1_000L);

    // Number of follower acks required before the producer is acked.
    // 0 = require an ack from every peer that got an ack signal; k>0 = first k follower acks.
    private final int replicationRequiredFollowerAcks =
        Integer.getInteger("streamflow.replication.required.follower.acks", 0);

    // Upper bound on every produce's wait for follower acks. 0 disables the cap.
    private final long replicationAckTimeoutMs =
        Math.max(0L, Long.getLong("streamflow.replication.ack.timeout.ms", 30_000L));

    // Per-slot replica set supplier. When null, batches go to all replicator peers; when set,
    // only live peers in the slot's replica set are targeted.
    private volatile java.util.function.IntFunction<List<String>> replicasForSlot;

    // Leader-epoch supplier. When unset, outgoing replicate RPCs carry leaderEpoch=0.
    private volatile java.util.function.LongSupplier leaderEpochSupplier;

    // Per-topic write throughput tracker; may be null.
    private volatile com.cydato.core.partition.TopicMetricsCollector topicMetricsCollector;

    public void setReplicasForSlot(java.util.function.IntFunction<List<String>> fn) {
        this.replicasForSlot = fn;
        // Per-slot routing switches the replicator into per-slot mode.
        if (replicator != null && fn != null) {
            // Only a non-null supplier touches the replicator's mode.
            replicator.setPerSlotMode(true);
        }
    }
    public void setLeaderEpochSupplier(java.util.function.LongSupplier supplier) {
        this.leaderEpochSupplier = supplier;
    }
    public void setTopicMetricsCollector(com.cydato.core.partition.TopicMetricsCollector c) {
        this.topicMetricsCollector = c;
    }

    // Dynamic partition-to-shard assignment.
    // partitionShardTable[partitionId] → shard index, -1 when unassigned.
    private volatile int[] partitionShardTable;
    private final Object tableLock = new Object();  // guards table growth and pool creation
    private volatile boolean running = false;


    /**
     * Creates a new engine with one shard per available processor.
     */
    public ShardedEventEngine(EventLog eventLog, BatchRaftReplicator replicator) {
        // The shard count is fixed at the processor count seen at construction.
        this(eventLog, replicator, Runtime.getRuntime().availableProcessors());
    }

    public ShardedEventEngine(EventLog eventLog, BatchRaftReplicator replicator, int shardCount) {
        // 64 MiB default arena per shard.
        this(eventLog, replicator, shardCount, ShardArena.DEFAULT_ARENA_SIZE);
    }

    public ShardedEventEngine(EventLog eventLog, BatchRaftReplicator replicator,
                              int shardCount, int arenaSizeBytes) {
        this.eventLog = Preconditions.requireNonNull(eventLog, "eventLog");
        this.replicator = replicator;
        // shardCount is the modulus for every partition-to-shard mapping, so it must be positive.
        this.shardCount = Preconditions.requirePositive(shardCount, "shardCount");

        this.shards = new Shard[shardCount];
        // 256 entries initially; ensureTableCapacity grows the table.
        this.partitionShardTable = new int[256];  // grows on demand
        java.util.Arrays.fill(this.partitionShardTable, -1);  // -1 = unassigned

        for (int i = 0; i < shardCount; i++) {
            // Arena memory is shardCount × arenaSizeBytes: 8 shards at 64 MiB is 512 MiB.
            // Single and batch publishes go through the replicator's Raft data log when there is one.
            this.shards[i] = new Shard(i, eventLog, replicator, arenaSizeBytes);

            // Replication hooks: only the cluster leader, or any node in per-slot mode,
            // replicates to peers, and only when there are peers.
            if (replicator != null) {
                shards[i].setFlatBatchReplicationHook((topic, partition, batch, baseOffset) -> {
                    // replicasForSlot is read on every call, so setting it after construction
                    // changes which nodes replicate.
                    if (!replicator.isLeader() && replicasForSlot == null) return;
                    if (replicator.getPeers().isEmpty()) return;
                    replicateToFollowersAsync(topic, partition, batch, baseOffset);
                });

                // Gate the producer's ack on the follower quorum; completes immediately when
                // this node does not replicate or has no peers.
                shards[i].setFlatBatchDurabilityHook((topic, partition, batch, baseOffset) -> {
                    if (!replicator.isLeader() && replicasForSlot == null) {
                        return CompletableFuture.completedFuture(null);
                    }
                    if (replicator.getPeers().isEmpty()) {
                        return CompletableFuture.completedFuture(null); // no peers, nothing to ack
                    }
                    // durable=true lets an empty replica set fail the produce. The async hook
                    // passes false.
                    return replicateAndAwaitQuorum(topic, partition, batch, baseOffset, true);
                });
            }
        }
    }

    /**
     * Gets the highest offset of data that has been replicated.
     *
     * <p>Precedence:
     * <ol>
     *   <li>{@link IsrTracker} if wired and it reports a committed offset ({@code >= 0}).</li>
     *   <li>Per-partition replicated high watermark advanced on follower acks,
     *       or {@code -1L} if none is known.</li>
     * </ol>
     */
    public long getReplicatedHighWatermark(String topic, int partition) {
        // The volatile field is read once so the null check and the call use the same tracker.
        IsrTracker t = this.isrTracker;
        if (t != null) {
            long committed = t.committedOffset(topic, partition);
            // 0 is a valid committed offset; only negative values fall through.
            if (committed >= 0L) return committed;
        }
        // The key format must match the one built in the ack handler.
        AtomicLong hwm = replicatedHighWatermarks.get(topic + ":" + partition);
        return hwm != null ? hwm.get() : -1L;
    }

    /** Wires a per-partition ISR + quorum-committed-offset tracker. */
    public void setIsrTracker(IsrTracker isrTracker) {
        this.isrTracker = isrTracker;
    }

    public IsrTracker getIsrTracker() { return isrTracker; }
    private volatile IsrTracker isrTracker;

    /**
     * Produce/reconciliation gate switch.
     * When {@code true} (default), {@link #isProduceReady(String, int)} requires that the local
     * log end has reached the durable-committed offset before a produce is accepted. When
     * {@code false} the gate is bypassed.
     */
    private static final boolean PRODUCE_RECONCILE_GATE =
        !"false".equalsIgnoreCase(System.getProperty(
            "streamflow.produce.reconcile.gate", "true"));

    /** Lazily-created pool for {@link #ingestParallel}, reused across calls. */
    private volatile java.util.concurrent.ForkJoinPool parallelPool;

    /**
     * The durable-committed offset recorded for {@code (topic, partition)} in the
     * {@link DirectIOSegmentedLog}. Returns {@code -1L} when the event log is not a
     * {@link DirectIOSegmentedLog}.
     */
    public long getDurableCommittedOffset(String topic, int partitionId) {
        if (eventLog instanceof DirectIOSegmentedLog dl) {
            return dl.getCommittedOffset(topic, partitionId);
        }
        return -1L;
    }

    /** Returns {@code true} iff new produces for {@code (topic, partition)} should be
     *  accepted: the local log end must have reached the durable-committed offset.
     *  Disabled by setting {@code -Dstreamflow.produce.reconcile.gate=false}. */
    public boolean isProduceReady(String topic, int partitionId) {
        if (!PRODUCE_RECONCILE_GATE) return true;
        long known = getDurableCommittedOffset(topic, partitionId);
        // Negative covers event logs that are not DirectIOSegmentedLog, which always report -1.
        if (known < 0L) return true; // no committed offset known — accept
        // Latest offset 41 gives localEnd 42, which accepts any known committed offset up to 42.
        long localEnd = eventLog.getLatestOffset(topic, partitionId) + 1L; // next offset to write
        return localEnd >= known;
    }

    /**
     * The set of followers currently in the in-sync replica set for {@code (topic, partition)}.
     * Empty when no IsrTracker is wired.
     */
    public Set<String> inSyncReplicas(String topic, int partition) {
        IsrTracker t = this.isrTracker;
        return t != null ? t.inSyncFollowers(topic, partition) : Set.of();
    }

    /**
     * Starts all shard workers.
     */
    public void start() {
        // running is set before the shards start and before recovered partitions are routed.
        running = true;
        for (Shard shard : shards) {
            shard.start();
        }
        // Rebuild the partition→shard table for partitions the event log already knows,
        // so the read path finds recovered partitions.
        assignRecoveredPartitions();
        log.info("ShardedEventEngine started with {} shards", shardCount);
    }

    /**
     * Walks every {@code (topic, partitionId)} known to the event log and assigns a shard.
     * Partitions that already have a table entry keep it.
     */
    private void assignRecoveredPartitions() {
        int assigned = 0;
        for (String topic : eventLog.getTopics()) {
            int partitionCount = eventLog.getPartitionCount(topic);
            for (int p = 0; p < partitionCount; p++) {
                ensureTableCapacity(p);
                // The table is keyed by partition number alone, so partition p of every topic maps
                // to the same shard. The else branch registers each further topic with that shard.
                if (partitionShardTable[p] < 0) {
                    // With 4 shards, partition 6 goes to shard 2.
                    int shardIndex = p % shardCount;
                    partitionShardTable[p] = shardIndex;
                    shards[shardIndex].assignPartition(topic, p);
                    assigned++;
                } else {
                    // Table entry already set — make sure the shard knows this (topic, partition).
                    shards[partitionShardTable[p]].assignPartition(topic, p);
                }
            }
        }
        if (assigned > 0) {
            log.info("Assigned {} recovered partitions to shards at startup "
                + "(read-path routing restored)", assigned);
        }
    }


    // --- Partition assignment ---

    public Shard getShardForPartition(String topic, int partition) {
        int[] table = partitionShardTable;
        // A partition written to the event log directly (a follower's apply, migrated slot data,
        // a geo copy) gets its shard here; any other unassigned partition returns null.
        if (partition < 0 || partition >= table.length || table[partition] < 0) {
            return partition >= 0 && partition < eventLog.getPartitionCount(topic)
                    ? assignPartition(topic, partition) : null;
        }
        return shards[table[partition]];
    }

    public Shard assignPartition(String topic, int partition) {
        // This overwrites any existing entry, including one set by reassignPartition, without
        // unassigning the old shard.
        int shardId = partition % shardCount;
        ensureTableCapacity(partition);
        partitionShardTable[partition] = shardId;
        shards[shardId].assignPartition(topic, partition);
        log.debug("Assigned {}/{} to shard {}", topic, partition, shardId);
        return shards[shardId];
    }

    public void reassignPartition(String topic, int partition, int newShardId) {
        Preconditions.requireNonNegative(newShardId, "newShardId");
        // Valid shard ids run from 0 to shardCount-1.
        if (newShardId >= shardCount) {
            throw new IllegalArgumentException("Shard " + newShardId + " does not exist (max: " + (shardCount - 1) + ")");
        }
        ensureTableCapacity(partition);
        // This entry is shared by all topics with this partition number.
        int oldShardId = partitionShardTable[partition];
        partitionShardTable[partition] = newShardId;

        // oldShardId is -1 on the first-ever assignment.
        if (oldShardId >= 0 && oldShardId != newShardId) {
            shards[oldShardId].unassignPartition(topic, partition);
        }
        shards[newShardId].assignPartition(topic, partition);
        // The table entry is shared, so every other topic with this partition number moves too.
        for (String other : eventLog.getTopics()) {
            if (other.equals(topic) || partition >= eventLog.getPartitionCount(other)) continue;
            if (oldShardId >= 0 && oldShardId != newShardId) {
                shards[oldShardId].unassignPartition(other, partition);
            }
            shards[newShardId].assignPartition(other, partition);
        }
        log.info("Reassigned {}/{} from shard {} to shard {}", topic, partition, oldShardId, newShardId);
    }

    // --- Accessors ---

    public Shard getShard(int shardId) {
        // There is no range check; an invalid id throws ArrayIndexOutOfBoundsException.
        return shards[shardId];
    }

    public EventLog getEventLog() {
        return eventLog;
    }

    public int getShardCount() {
        return shardCount;
    }

    /**
     * Wires the fetch buffer appender on every shard.
     */
    public void setFetchBufferAppender(FetchBufferAppender appender) {
        for (Shard shard : shards) {
            shard.setFetchBufferAppender(appender);
        }
    }

    /**
     * Returns a snapshot of all registered topics and their partition counts.
     */
    public Map<String, Integer> getTopicPartitions() {
        Map<String, Integer> result = new HashMap<>();
        for (String topic : eventLog.getTopics()) {
            result.put(topic, eventLog.getPartitionCount(topic));
        }
        // This is a snapshot; topics created later are not reflected.
        return java.util.Collections.unmodifiableMap(result);
    }

    /**
     * Total events processed across all shards.
     */
    public long getTotalEventsProcessed() {
        long total = 0;
        for (Shard shard : shards) {
            total += shard.getEventsProcessed();
        }
        return total;
    }

    public long getTotalBytesProcessed() {
        long total = 0;
        for (Shard shard : shards) {
            total += shard.getBytesProcessed();
        }
        return total;
    }

    /**
     * Gets arena metrics for all shards.
     */
    public java.util.List<ShardArena.ShardArenaMetrics> getArenaMetrics() {
        ShardArena.ShardArenaMetrics[] snapshots = new ShardArena.ShardArenaMetrics[shardCount];
        for (int i = 0; i < shardCount; i++) {
            snapshots[i] = shards[i].getArenaMetrics();
        }
        // List.of throws if any shard returns null metrics.
        return java.util.List.of(snapshots);
    }

    /**
     * Returns aggregated arena metrics: total capacity, total used, total allocations,
     * total resets, and cumulative bytes allocated across all shard arenas.
     */
    public AggregatedArenaMetrics getAggregatedArenaMetrics() {
        long totalCapacity = 0;
        long totalUsed = 0;
        long totalAllocations = 0;
        long totalBytesAllocated = 0;
        long totalResets = 0;
        // This is the maximum, not the sum: each high-water mark is a per-arena peak.
        long maxHighWaterMark = 0;
        long totalFailures = 0;

        for (Shard shard : shards) {
            ShardArena.ShardArenaMetrics m = shard.getArenaMetrics();
            totalCapacity += m.capacityBytes();
            totalUsed += m.usedBytes();
            totalAllocations += m.totalAllocations();
            totalBytesAllocated += m.totalBytesAllocated();
            totalResets += m.totalResets();
            maxHighWaterMark = Math.max(maxHighWaterMark, m.highWaterMarkBytes());
            totalFailures += m.allocationFailures();
        }

        return new AggregatedArenaMetrics(shardCount, totalCapacity, totalUsed,
            totalAllocations, totalBytesAllocated, totalResets, maxHighWaterMark, totalFailures);
    }

    /**
     * Aggregated arena metrics across all shards.
     *
     * @param shardCount              number of shards
     * @param totalCapacityBytes      total arena capacity across all shards
     * @param totalUsedBytes          total bytes currently occupied across all arenas
     * @param totalAllocations        total allocation count across all arenas (lifetime)
     * @param totalBytesAllocated     total bytes allocated across all arenas (lifetime)
     * @param totalResets             total arena resets across all shards
     * @param maxHighWaterMarkBytes   max high-water mark across all shards
     * @param totalAllocationFailures total allocation failures across all shards (lifetime)
     */
    public record AggregatedArenaMetrics(
        int shardCount,
        long totalCapacityBytes,
        long totalUsedBytes,
        long totalAllocations,
        long totalBytesAllocated,
        long totalResets,
        long maxHighWaterMarkBytes,
        long totalAllocationFailures
    ) {
        /** Utilization as a ratio [0.0, 1.0]. */
        public double utilization() { return totalCapacityBytes == 0 ? 0 : (double) totalUsedBytes / totalCapacityBytes; }
        /** Average bytes per allocation across all shards. */
        public double avgAllocationBytes() { return totalAllocations == 0 ? 0 : (double) totalBytesAllocated / totalAllocations; }
    }

    /**
     * Routes and processes a batch with a pre-computed partition array.
     * Events are grouped by partition and each group is processed directly on its partition's shard.
     *
     * @return number of events processed
     */
    public long routeAndProcessBatch(String topic, int[] partitions, java.util.List<StreamEvent> events) {
        if (events.isEmpty()) return 0;
        int size = events.size();

        // Events are grouped by partition, so each partition's events are written under it.
        Map<Integer, List<StreamEvent>> byPartition = new java.util.LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            byPartition.computeIfAbsent(partitions[i], k -> new java.util.ArrayList<>()).add(events.get(i));
        }
        long totalProcessed = 0;
        for (Map.Entry<Integer, List<StreamEvent>> group : byPartition.entrySet()) {
            int partition = group.getKey();
            ensureTableCapacity(partition);
            int[] table = partitionShardTable; // volatile hoist, after growth
            if (table[partition] < 0) {
                table[partition] = partition % shardCount;
                shards[table[partition]].assignPartition(topic, partition);
            }
            shards[table[partition]].processBatchDirect(topic, partition, group.getValue());
            totalProcessed += group.getValue().size();
        }
        return totalProcessed;
    }

    /**
     * Direct ingestion — bypasses the shard queue entirely.
     * Events are appended to the event log on the calling thread, which blocks until the
     * append completes.
     *
     * @return number of events ingested
     */
    public long ingestBatchDirect(String topic, int partition, java.util.List<StreamEvent> events) {
        // A negative partition would give a negative shard index.
        int shardId = partition % shardCount;
        ensureTableCapacity(partition);
        if (partitionShardTable[partition] < 0) {
            partitionShardTable[partition] = shardId;
            shards[shardId].assignPartition(topic, partition);
        }
        // join blocks. An append failure surfaces as a CompletionException.
        eventLog.appendBatch(topic, partition, events).join();
        shards[shardId].countProcessed(events.size());
        return events.size();
    }

    /**
     * Ingests a FlatEventBatch through its shard with replication enabled.
     *
     * @return the base offset assigned to the batch
     */
    public long ingestFlatBatch(String topic, int partition, FlatEventBatch batch) {
        return ingestFlatBatch(topic, partition, batch, /*replicate*/ true);
    }

    /**
     * Ingests a FlatEventBatch through its shard. With {@code replicate=false} the batch is
     * appended locally without replication to followers and is not counted in topic metrics.
     *
     * @param replicate false skips replication; internal topics (prefixed "__") are never
     *                  replicated
     * @return the base offset assigned to the batch
     */
    public long ingestFlatBatch(String topic, int partition, FlatEventBatch batch, boolean replicate) {
        // An empty batch returns 0 without touching the shard.
        if (batch.isEmpty()) return 0;
        int shardId = partition % shardCount;
        ensureTableCapacity(partition);
        if (partitionShardTable[partition] < 0) {
            partitionShardTable[partition] = shardId;
            shards[shardId].assignPartition(topic, partition);
        }
        // Topics prefixed "__" are never replicated, whatever the flag says.
        long baseOffset = shards[shardId].submitFlatBatchSync(topic, partition, batch,
            replicate && !topic.startsWith("__"));
        // Count only replicated writes of non-internal topics.
        if (replicate && topicMetricsCollector != null && !topic.startsWith("__")) {
            // This counts events, not bytes.
            topicMetricsCollector.recordWrite(topic, batch.size());
        }
        return baseOffset;
    }

    /**
     * Appends a batch at the leader-assigned base offset.
     *
     * @return the base offset the events were assigned to
     */
    public long ingestFlatBatchAtOffset(String topic, int partition,
                                        FlatEventBatch batch, long leaderBaseOffset,
                                        boolean replicate) {
        if (batch.isEmpty()) return 0;
        int shardId = partition % shardCount;
        ensureTableCapacity(partition);
        if (partitionShardTable[partition] < 0) {
            partitionShardTable[partition] = shardId;
            shards[shardId].assignPartition(topic, partition);
        }
        long baseOffset = shards[shardId].submitFlatBatchAtOffsetSync(
            topic, partition, batch, leaderBaseOffset,
            replicate && !topic.startsWith("__"));
        // Count only replicated writes of non-internal topics.
        if (replicate && topicMetricsCollector != null && !topic.startsWith("__")) {
            topicMetricsCollector.recordWrite(topic, batch.size());
        }
        return baseOffset;
    }

    /** Counts {@code count} events written to {@code topic} for auto-partitioning; "__" topics are not counted. */
    void recordWrite(String topic, long count) {
        if (topicMetricsCollector != null && !topic.startsWith("__")) {
            topicMetricsCollector.recordWrite(topic, count);
        }
    }

    /**
     * Asynchronous raw replication to follower peers; the quorum result is not awaited.
     */
    private void replicateToFollowersAsync(String topic, int partition, FlatEventBatch batch, long baseOffset) {
        // The returned future is dropped, so quorum failures are not observed here.
        replicateAndAwaitQuorum(topic, partition, batch, baseOffset, /*durable*/ false);
    }

    // Every degrade edge is logged (rate-limited) and counted.
    private final AtomicLong ackDegradeEmptyReplicaSet = new AtomicLong(); // replica set empty
    private final AtomicLong ackDegradeNoLivePeer = new AtomicLong();      // replica set present, no live peer
    public long ackDegradeCount() {
        // The two counters are read separately, so the sum is not a single snapshot.
        return ackDegradeEmptyReplicaSet.get() + ackDegradeNoLivePeer.get();
    }

    // ackUnderReplicated: fewer ack signals than targets while all acks are required.
    // ackBelowMinInsync: durable copies (leader + live replica peers) < minInsyncReplicas,
    // so the produce fails with a retriable NotEnoughReplicasException.
    private final AtomicLong ackUnderReplicated = new AtomicLong();
    private final AtomicLong ackBelowMinInsync = new AtomicLong();
    // Minimum number of durable copies (leader included) on the per-slot path. Default 2.
    private final int minInsyncReplicas = Math.max(1, Integer.getInteger(
        "streamflow.replication.min.insync.replicas", 2));

    // Last time a degrade WARN was logged; WARNs are limited to one per 200 ms.
    private final java.util.concurrent.atomic.AtomicLong ackDegradeLogLastMs = new java.util.concurrent.atomic.AtomicLong();

    /**
     * With an empty replica set the leader holds the only durable copy, so a durable
     * produce must fail whenever more than one in-sync copy is required.
     */
    static boolean emptyReplicaSetMustFail(int minInsyncReplicas) {
        // The default of 2 returns true. Only a setting of 1 lets durable produces degrade to
        // leader-local.
        return minInsyncReplicas > 1;
    }

    /** Minimum durable copies were not met — the produce fails retriable. */
    public static final class NotEnoughReplicasException extends RuntimeException {
        public NotEnoughReplicasException(String message) { super(message); }
    }
    public long ackUnderReplicatedCount() { return ackUnderReplicated.get(); }

    /**
     * Sends the encoded batch to the target peers and resolves once the required number of
     * follower acks arrived. {@code durable} makes an empty replica set fail when
     * min.insync.replicas is above 1.
     */
    private CompletableFuture<Void> replicateAndAwaitQuorum(
            String topic, int partition, FlatEventBatch batch, long baseOffset,
            boolean durable) {
        int size = batch.size();
        if (size == 0) return CompletableFuture.completedFuture(null);

        // Per-slot mode: target only live peers in the slot's replica set.
        java.util.function.IntFunction<List<String>> rfs = replicasForSlot;
        List<RaftPeer> targets;
        if (rfs != null) {
            List<String> replicaIds;
            try {
                // The partition number is used as the slot.
                replicaIds = rfs.apply(partition);
            } catch (RuntimeException notReady) {
                // Replica set not available yet; treated as empty.
                replicaIds = null;
            }
            if (replicaIds == null || replicaIds.isEmpty()) {
                // Empty replica set: the leader-local copy is the only durable one.
                long n = ackDegradeEmptyReplicaSet.incrementAndGet();
                long now = System.currentTimeMillis();
                long last = ackDegradeLogLastMs.get();
                // Only the thread that wins the CAS logs. The counter always advances. All three
                // warning kinds share this single 200 ms window.
                boolean logNow = now - last >= 200L && ackDegradeLogLastMs.compareAndSet(last, now);

                // Only the durable hook can fail here. The async hook always degrades to
                // leader-local.
                if (durable && emptyReplicaSetMustFail(minInsyncReplicas)) {
                    if (logNow) {
                        log.warn("ACK-MININSYNC {}/{} baseOffset={} size={}: replica set EMPTY, "
                            + "durableCopies=1 < minInsync={} → produce fails retriable "
                            + "(no under-durable leader-local commit) [total {}]",
                            topic, partition, baseOffset, size, minInsyncReplicas, n);
                    }
                    java.util.concurrent.CompletableFuture<Void> failed =
                            new java.util.concurrent.CompletableFuture<>();
                    failed.completeExceptionally(new NotEnoughReplicasException(
                            "replica set empty for " + topic + "/" + partition
                            + ": 1 durable copy < min.insync.replicas " + minInsyncReplicas));
                    return failed;
                }
                if (logNow) {
                    log.warn("ACK-DEGRADE {}/{} baseOffset={} size={}: replica set EMPTY, "
                        + "durable={} minInsync={} → leader-local (only durable copy) [total {}]",
                        topic, partition, baseOffset, size, durable, minInsyncReplicas, n);
                }
                // The producer is acked with the leader-local copy only.
                return CompletableFuture.completedFuture(null);
            }
            targets = new java.util.ArrayList<>(replicaIds.size());
            int liveReplicaPeers = 0;
            for (var peer : replicator.getPeers()) {
                // Ids in the replica set that match no peer are ignored. So are peers that are not
                // alive.
                if (!replicaIds.contains(peer.getPeerId()) || !peer.isAlive()) continue;
                targets.add(peer);
                liveReplicaPeers++;
            }
            // Durable copies = leader (always 1) + live replica peers.
            int durableCopies = 1 + liveReplicaPeers;
            // This check runs before the empty-targets branch below. With minInsyncReplicas of 2
            // or more, zero live replica peers always fails here (1 copy < 2), so the no-live-peer
            // degrade below is reached only when minInsyncReplicas is 1. The durable flag is not
            // consulted, so the async hook gets the same failed future, which its caller discards.
            // Example: min 2 with one live replica peer gives 2 copies and passes.
            if (durableCopies < minInsyncReplicas) {
                long n = ackBelowMinInsync.incrementAndGet();
                long now = System.currentTimeMillis();
                long last = ackDegradeLogLastMs.get();
                if (now - last >= 200L && ackDegradeLogLastMs.compareAndSet(last, now)) {
                    log.warn("ACK-MININSYNC {}/{} baseOffset={} size={}: durableCopies={} < minInsync={} "
                        + "(live replica peers={}) → produce fails retriable (no under-durable commit) [total {}]",
                        topic, partition, baseOffset, size, durableCopies, minInsyncReplicas,
                        liveReplicaPeers, n);
                }
                java.util.concurrent.CompletableFuture<Void> failed =
                        new java.util.concurrent.CompletableFuture<>();
                failed.completeExceptionally(new NotEnoughReplicasException(
                    "min.insync.replicas not met: " + durableCopies + " durable copies < "
                    + minInsyncReplicas));
                return failed;
            }
            if (targets.isEmpty()) {
                long n = ackDegradeNoLivePeer.incrementAndGet();
                long now = System.currentTimeMillis();
                long last = ackDegradeLogLastMs.get();
                if (now - last >= 200L && ackDegradeLogLastMs.compareAndSet(last, now)) {
                    log.warn("ACK-DEGRADE {}/{} baseOffset={} size={} replicaIds={}: no live peer → "
                        + "acks=all committing LEADER-LOCAL (no follower copy) [total {}]",
                        topic, partition, baseOffset, size, replicaIds, n);
                }
                return CompletableFuture.completedFuture(null);
            }
        } else {
            // No per-slot placement: send to the replicator's current peer list.
            targets = replicator.getPeers();
        }

        // leaderEpoch carried on every outgoing replicate RPC; 0 when no supplier is wired.
        long leaderEpoch = 0L;
        java.util.function.LongSupplier es = this.leaderEpochSupplier;
        if (es != null) leaderEpoch = es.getAsLong();

        // The quorum-committed offset is piggybacked on the request; -1L means none known yet.
        int payloadLen = batch.payloadBytesUsed();
        IsrTracker isr = this.isrTracker;
        // -1 tells followers that no committed offset is known.
        long leaderCommitted = isr != null ? isr.committedOffset(topic, partition) : -1L;
        // Record the known committed offset in the local log before broadcasting it.
        if (leaderCommitted >= 0) {
            // The committed offset is stored locally before it is encoded into the request that
            // followers receive.
            if (eventLog instanceof DirectIOSegmentedLog dl) {
                dl.recordFollowerCommitted(topic, partition, leaderCommitted);
            }
        }
        // The request is encoded once, and the same bytes go to every peer.
        byte[] encodedRequest = com.cydato.core.grpc.GrpcRaftTransport.encodeReplicateRawBatch(
            topic, partition, leaderEpoch,
            batch.payloadBuffer(), payloadLen,
            batch.payloadOffsets(), batch.payloadLengths(), batch.timestamps(),
            size,
            batch.producerId(), batch.producerEpoch(), batch.baseSequence(),
            baseOffset,
            leaderCommitted);
        // This is the exclusive end, i.e. the next offset to write. Base 100 with 5 events gives
        // 105.
        final long batchEnd = baseOffset + size;
        // The leader end is recorded before any send, so no follower ack can be recorded ahead of
        // it.
        if (isr != null) {
            // Record the leader's local end so the tracker can compute the committed offset.
            isr.recordLeaderEnd(topic, partition, batchEnd);
        }
        // The encoded request size bounds the bytes in flight for this batch; the permit count
        // is capped at replicationInflightBytesMax so acquire cannot exceed the budget.
        int inflightPermits = Math.min(replicationInflightBytesMax,
            Math.max(1, encodedRequest.length));
        // This blocks the producing thread, uninterruptibly, until earlier batches release enough
        // bytes. For example, a 512 KiB request takes 524288 permits. A request larger than the
        // budget takes the whole budget, and an empty encoding still takes 1.
        replicationInflightPermits.acquireUninterruptibly(inflightPermits);

        List<java.util.concurrent.CompletableFuture<?>> sendFutures = new java.util.ArrayList<>(targets.size());
        // One ack signal per gRPC peer; the quorum is resolved from these.
        List<java.util.concurrent.CompletableFuture<Boolean>> ackSignals = new java.util.ArrayList<>(targets.size());
        for (var peer : targets) {
            var transport = peer.getTransport();
            // Unwrap CompressingRaftTransport to get the underlying transport
            if (transport instanceof com.cydato.core.replication.CompressingRaftTransport ct) {
                transport = ct.getDelegate();
            }
            if (transport instanceof GrpcRaftTransport grpc) {
                final String peerId = peer.getPeerId();
                // Fence backoff gate: skip peers that recently replied FENCED.
                Long backoffUntil = peerBackoffUntilMs.get(peerId);
                if (backoffUntil != null) {
                    if (System.currentTimeMillis() < backoffUntil) {
                        // Fenced peer is skipped and counts as a missing ack this round.
                        ackSignals.add(CompletableFuture.completedFuture(Boolean.FALSE));
                        continue;
                    }
                    // This is a two-argument remove, so a newer backoff written concurrently by a
                    // fenced reply survives the expiry of the old one.
                    peerBackoffUntilMs.remove(peerId, backoffUntil);
                }
                // Only real sends join sendFutures, so permit release never waits on skipped
                // peers.
                java.util.concurrent.CompletableFuture<Boolean> ackSignal = grpc
                    .sendReplicateRawBatchEncoded(peerId, encodedRequest)
                    .handle((writtenOffset, ex) -> {
                        // The reply is the base offset the follower wrote the batch at; -1 means
                        // the follower fenced us.
                        if (ex != null) {
                            log.warn("Raw batch replication to {} failed: {}", peerId, ex.getMessage());
                            return Boolean.FALSE;
                        }
                        // -1 starts a backoff of FENCE_BACKOFF_MS (default 1000 ms) for this peer.
                        if (writtenOffset == -1L) {
                            // Fenced — skip this peer for the backoff window.
                            peerBackoffUntilMs.put(peerId, System.currentTimeMillis() + FENCE_BACKOFF_MS);
                            return Boolean.FALSE;
                        }
                        // Any other negative value is a missing ack and does not start a backoff.
                        if (writtenOffset >= 0) {
                            if (isr != null) {
                                isr.recordFollowerAck(topic, partition, peerId, batchEnd);
                            }
                            // Advance the replicated high watermark for this (topic, partition).
                            String key = topic + ":" + partition;
                            // The watermark starts at 0 and only moves forward, so a late ack for
                            // an older batch cannot lower it.
                            replicatedHighWatermarks.computeIfAbsent(key,
                                k -> new java.util.concurrent.atomic.AtomicLong(0L))
                                .updateAndGet(current -> Math.max(current, batchEnd));
                            return Boolean.TRUE; // follower ack
                        }
                        return Boolean.FALSE; // follower refused the batch
                    });
                ackSignals.add(ackSignal);
                sendFutures.add(ackSignal);
            }
        }
        // Release inflight permits once every send has settled, success or failure.
        if (sendFutures.isEmpty()) {
            // Without this immediate release, a round with no gRPC sends would hold its permits
            // forever, because no completion would ever release them.
            replicationInflightPermits.release(inflightPermits);
        } else {
            java.util.concurrent.CompletableFuture
                .allOf(sendFutures.toArray(new java.util.concurrent.CompletableFuture[0]))
                .whenComplete((v, t) -> replicationInflightPermits.release(inflightPermits));
        }
        // ACK-UNDERREP: when every ack is required but some targets produced no ack signal,
        // the commit is under-replicated; count it and log a rate-limited WARN.
        int required = replicationRequiredFollowerAcks <= 0
            ? ackSignals.size()
            : Math.min(replicationRequiredFollowerAcks, ackSignals.size());
        // In all-acks mode, required equals the number of ack signals, not the number of targets.
        // A target whose transport is not gRPC (after unwrapping) produces no signal, which is why
        // required can fall below targets.size(); for example, 3 targets with one non-gRPC
        // transport give required=2 and count one under-replicated commit. A peer inside its fence
        // backoff still adds a FALSE signal, so in all-acks mode the quorum fails once the other
        // signals settle. With k>0, required is min(k, signals), so k=2 with one signal gives
        // required=1.
        if (replicationRequiredFollowerAcks <= 0 && required < targets.size()) {
            long n = ackUnderReplicated.incrementAndGet();
            long now = System.currentTimeMillis();
            long last = ackDegradeLogLastMs.get();
            if (now - last >= 200L && ackDegradeLogLastMs.compareAndSet(last, now)) {
                log.warn("ACK-UNDERREP {}/{} baseOffset={} size={}: required={} < replicaSet={} "
                    + "(peers fenced/skipped) → acks=all commits under-replicated [total {}]",
                    topic, partition, baseOffset, size, required, targets.size(), n);
            }
        }
        // Resolve once `required` follower acks arrived, bounded by the ack timeout.
        return awaitQuorum(ackSignals, required, replicationAckTimeoutMs);
    }

    /**
     * Resolves a future once {@code required} follower-ack signals are true:
     *   - resolves as soon as the {@code required}-th success lands;
     *   - {@code required <= 0} or no signals resolves immediately;
     *   - an errored or false signal contributes nothing but does not end the wait early;
     *   - if all signals settle with fewer than {@code required} successes the future
     *     completes exceptionally with {@link NotEnoughReplicasException};
     *   - {@code timeoutMs <= 0} disables the timeout; otherwise the wait times out.
     *
     * Package-private static for direct unit testing.
     */
    static CompletableFuture<Void> awaitQuorum(
            List<CompletableFuture<Boolean>> ackSignals,
            int required, long timeoutMs) {
        CompletableFuture<Void> quorum = new CompletableFuture<>();
        // Also reached when targets existed but none used a gRPC transport.
        if (required <= 0 || ackSignals.isEmpty()) {
            quorum.complete(null);
        } else {
            int total = ackSignals.size();
            AtomicInteger acked = new AtomicInteger(0);
            AtomicInteger settled = new AtomicInteger(0);
            for (var sig : ackSignals) {
                sig.whenComplete((ok, ex) -> {
                    if (ex == null && Boolean.TRUE.equals(ok)) {
                        if (acked.incrementAndGet() >= required) quorum.complete(null);
                    }
                    // Within one signal, acked is updated before settled, so a final success
                    // completes the future before the failure check runs. Whichever completion
                    // comes first wins. Example: required=2 with results T,F,F fails after the
                    // third signal with "1/2".
                    if (settled.incrementAndGet() == total && !quorum.isDone()) {
                        quorum.completeExceptionally(new NotEnoughReplicasException(
                            "replication quorum not met: " + acked.get() + "/" + required
                            + " followers acked (" + total + " targeted)"));
                    }
                });
            }
            // orTimeout completes the future with a TimeoutException. The sends continue, and
            // their permits are still released when they settle.
            if (timeoutMs > 0) quorum.orTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        }
        return quorum;
    }

    /**
     * Fast-path ingestion for FlatEventBatch: appends directly to the event log on the
     * calling thread.
     */
    public long ingestFlatBatchFastPath(String topic, int partition, FlatEventBatch batch) {
        if (batch.isEmpty()) return 0;
        int shardId = partition % shardCount;
        ensureTableCapacity(partition);
        if (partitionShardTable[partition] < 0) {
            partitionShardTable[partition] = shardId;
            shards[shardId].assignPartition(topic, partition);
        }
        // A shard-local log takes its own fast path.
        if (eventLog instanceof ShardLocalEventLog shardLog) {
            shardLog.appendFlatBatchFastPath(topic, partition, batch);
        } else {
            eventLog.appendFlatBatch(topic, partition, batch);
        }
        shards[shardId].countProcessed(batch.size());
        return batch.size();
    }

    // Thread-local routing state: grown once, reused across batches to avoid per-batch allocation
    private static final class RoutingState {
        int[] counts = new int[256];
        int[] cursors = new int[256];
        int[] writeCursors = new int[256];
        int[] indices = new int[100_000];
        // Cached routing of the previous batch, reused when the same partitions array and size
        // come in again. cachedBatchPartitions is null initially, so the first batch always
        // takes the full routing path.
        int[] cachedBatchPartitions;  // reference equality guard
        int cachedBatchSize;
        int cachedNumPartitions;
        int[] cachedCounts;           // snapshot of counts[] used in prior batch
        int[] cachedCursors;          // snapshot of cursors[] used in prior batch
        int[] cachedIndices;          // snapshot of indices[] used in prior batch
        boolean cachedIsMultiPartition;

        void ensureScratch(int numPartitions, int batchSize) {
            // The three per-partition arrays are always replaced together, so they keep the same
            // length. Grown arrays start zeroed, and counts is cleared before use anyway.
            if (numPartitions > counts.length) {
                counts = new int[numPartitions];
                cursors = new int[numPartitions];
                writeCursors = new int[numPartitions];
            }
            if (batchSize > indices.length) {
                indices = new int[batchSize];
            }
        }
    }
    /**
     * One routing state per engine per thread.
     */
    private final ThreadLocal<RoutingState> routingState = ThreadLocal.withInitial(RoutingState::new);

    /**
     * Routes a FlatEventBatch to per-partition appends. Single-partition batches are appended
     * in bulk; multi-partition batches are bucket-sorted into contiguous per-partition slices.
     * Routing of the previous batch is cached per thread.
     */
    public long routeAndProcessFlatBatch(String topic, FlatEventBatch batch) {
        if (batch.isEmpty()) return 0;
        int batchSize = batch.size();
        int[] batchPartitions = batch.partitions();

        // Fast single-shard path
        if (shardCount == 1) {
            int partition = batchPartitions[0];
            ensureTableCapacity(partition);
            if (partitionShardTable[partition] < 0) {
                partitionShardTable[partition] = 0;
                shards[0].assignPartition(topic, partition);
            }
            eventLog.appendFlatBatch(topic, partition, batch);
            shards[0].countProcessed(batchSize);
            return batchSize;
        }

        // Cache-hit path — same partitions array reference and size as the last batch:
        // skip routing and dispatch directly.
        RoutingState rs = routingState.get();
        // The cache key is array identity plus size; the array contents are not compared. A caller
        // that reuses one partitions array must not change its values between batches, or the
        // cached slices from the earlier layout are dispatched.
        if (batchPartitions == rs.cachedBatchPartitions && batchSize == rs.cachedBatchSize) {
            if (!rs.cachedIsMultiPartition) {
                // Single-partition — dispatch directly.
                int firstPartition = batchPartitions[0];
                int shardId = firstPartition % shardCount;
                ensureTableCapacity(firstPartition);
                if (partitionShardTable[firstPartition] < 0) {
                    partitionShardTable[firstPartition] = shardId;
                    shards[shardId].assignPartition(topic, firstPartition);
                }
                eventLog.appendFlatBatch(topic, firstPartition, batch);
                shards[shardId].countProcessed(batchSize);
                return batchSize;
            }
            // Multi-partition cache hit — dispatch using cached counts/cursors/indices.
            return dispatchCachedRouting(rs, topic, batch, batchSize);
        }

        // Detect whether all events share one partition and find the max partition.
        int firstPartition = batchPartitions[0];
        int maxPartition = firstPartition;
        int diffBits = 0;
        // The OR of XORs stays 0 only if every entry equals the first. For example, partitions
        // 3,3,5 give 3^5=6, which is non-zero.
        for (int i = 1; i < batchSize; i++) {
            int p = batchPartitions[i];
            diffBits |= p ^ firstPartition;
            maxPartition = Math.max(maxPartition, p);
        }
        ensureTableCapacity(maxPartition);

        if (diffBits == 0) {
            // All events go to the same partition — pure bulk append.
            int shardId = firstPartition % shardCount;
            if (partitionShardTable[firstPartition] < 0) {
                partitionShardTable[firstPartition] = shardId;
                shards[shardId].assignPartition(topic, firstPartition);
            }
            eventLog.appendFlatBatch(topic, firstPartition, batch);
            shards[shardId].countProcessed(batchSize);
            // Cache for subsequent batches with the same partition.
            rs.cachedBatchPartitions = batchPartitions;
            rs.cachedBatchSize = batchSize;
            rs.cachedIsMultiPartition = false;
            return batchSize;
        }

        // Multi-partition: bucket sort for contiguous per-partition slices.
        int numPartitions = maxPartition + 1;
        rs.ensureScratch(numPartitions, batchSize);
        int[] counts = rs.counts;
        int[] cursors = rs.cursors;
        // Only the first numPartitions slots are cleared; only they are read.
        java.util.Arrays.fill(counts, 0, numPartitions, 0);

        for (int i = 0; i < batchSize; i++) {
            counts[batchPartitions[i]]++;
        }
        int offset = 0;
        // This is an exclusive prefix sum: counts [2,0,3] give cursors [0,2,2].
        for (int p = 0; p < numPartitions; p++) {
            cursors[p] = offset;
            offset += counts[p];
        }
        int[] indices = rs.indices;
        int[] writeCursors = rs.writeCursors;
        // Placement advances a separate copy so that cursors keeps each slice's start for
        // dispatch.
        System.arraycopy(cursors, 0, writeCursors, 0, numPartitions);
        for (int i = 0; i < batchSize; i++) {
            int p = batchPartitions[i];
            // The placement is stable, so each slice keeps the original event order. Example:
            // partitions [2,0,2,0,0] give counts [3,0,2], cursors [0,3,3] and indices [1,3,4,0,2].
            indices[writeCursors[p]++] = i;
        }

        // Cache this routing state for the next batch.
        rs.cachedBatchPartitions = batchPartitions;
        rs.cachedBatchSize = batchSize;
        rs.cachedNumPartitions = numPartitions;
        rs.cachedIsMultiPartition = true;
        // Copies are required because counts, cursors and indices are per-thread scratch. The next
        // routing on this thread overwrites them, including the shared-payload and zero-copy
        // methods, which refill rs.counts.
        rs.cachedCounts = java.util.Arrays.copyOf(counts, numPartitions);
        rs.cachedCursors = java.util.Arrays.copyOf(cursors, numPartitions);
        rs.cachedIndices = java.util.Arrays.copyOf(indices, batchSize);

        return dispatchSlices(topic, batch, batchSize, numPartitions, counts, cursors, indices);
    }

    /**
     * Dispatches using the cached routing data.
     */
    private long dispatchCachedRouting(RoutingState rs, String topic, FlatEventBatch batch, int batchSize) {
        return dispatchSlices(topic, batch, batchSize,
            rs.cachedNumPartitions, rs.cachedCounts, rs.cachedCursors, rs.cachedIndices);
    }

    /**
     * Shared dispatch path — one slice append per non-empty partition.
     */
    private long dispatchSlices(String topic, FlatEventBatch batch, int batchSize,
                                 int numPartitions, int[] counts, int[] cursors, int[] indices) {
        boolean isShardLocal = eventLog instanceof ShardLocalEventLog;
        ShardLocalEventLog shardLog = isShardLocal ? (ShardLocalEventLog) eventLog : null;
        long totalProcessed = 0;
        for (int p = 0; p < numPartitions; p++) {
            int count = counts[p];
            if (count == 0) continue;
            int shardId = p % shardCount;
            // The table was already grown to maxPartition (or to the cached layout's maximum), so
            // no capacity check is needed.
            if (partitionShardTable[p] < 0) {
                partitionShardTable[p] = shardId;
                shards[shardId].assignPartition(topic, p);
            }
            int sliceStart = cursors[p];
            if (isShardLocal) {
                // A shard-local log gets the offset-based slice append; other logs get the generic
                // one.
                shardLog.appendFlatBatchSliceOffset(topic, p, batch, indices, sliceStart, count);
            } else {
                eventLog.appendFlatBatchSlice(topic, p, batch, indices, sliceStart, count);
            }
            shards[shardId].countProcessed(count);
            totalProcessed += count;
        }
        return totalProcessed;
    }

    /**
     * Dispatch through the shard-local bulk slice append.
     */
    private long dispatchSlicesFastPath(String topic, FlatEventBatch batch, int batchSize,
                                         int numPartitions, int[] counts, int[] cursors, int[] indices) {
        ShardLocalEventLog shardLog = (ShardLocalEventLog) eventLog;
        long totalProcessed = 0;
        for (int p = 0; p < numPartitions; p++) {
            int count = counts[p];
            if (count == 0) continue;
            int shardId = p % shardCount;
            if (partitionShardTable[p] < 0) {
                partitionShardTable[p] = shardId;
                shards[shardId].assignPartition(topic, p);
            }
            shardLog.appendFlatBatchSliceBulk(topic, p, batch, indices, cursors[p], count);
            shards[shardId].countProcessed(count);
            totalProcessed += count;
        }
        return totalProcessed;
    }

    /**
     * Batch routing through the shard-local fast-path appends; falls back to
     * {@link #routeAndProcessFlatBatch} for other event logs.
     */
    public long routeAndProcessFlatBatchFastPath(String topic, FlatEventBatch batch) {
        if (batch.isEmpty()) return 0;
        // Any event log that is not shard-local takes the generic routing instead.
        if (!(eventLog instanceof ShardLocalEventLog shardLog)) {
            return routeAndProcessFlatBatch(topic, batch);
        }
        int batchSize = batch.size();
        int[] batchPartitions = batch.partitions();

        if (shardCount == 1) {
            int partition = batchPartitions[0];
            ensureTableCapacity(partition);
            if (partitionShardTable[partition] < 0) {
                partitionShardTable[partition] = 0;
                shards[0].assignPartition(topic, partition);
            }
            shardLog.appendFlatBatchFastPath(topic, partition, batch);
            shards[0].countProcessed(batchSize);
            return batchSize;
        }

        // Cache-hit path — skip routing for stable batch layouts.
        RoutingState rs = routingState.get();
        if (batchPartitions == rs.cachedBatchPartitions && batchSize == rs.cachedBatchSize) {
            if (!rs.cachedIsMultiPartition) {
                int firstPartition = batchPartitions[0];
                int shardId = firstPartition % shardCount;
                shardLog.appendFlatBatchFastPath(topic, firstPartition, batch);
                shards[shardId].countProcessed(batchSize);
                return batchSize;
            }
            return dispatchSlicesFastPath(topic, batch, batchSize,
                rs.cachedNumPartitions, rs.cachedCounts, rs.cachedCursors, rs.cachedIndices);
        }

        // Fuses single-partition detection and max partition finding.
        int firstPartition = batchPartitions[0];
        int maxPartition = firstPartition;
        int diffBits = 0;
        for (int i = 1; i < batchSize; i++) {
            int p = batchPartitions[i];
            diffBits |= p ^ firstPartition;
            maxPartition = Math.max(maxPartition, p);
        }
        ensureTableCapacity(maxPartition);

        if (diffBits == 0) {
            int shardId = firstPartition % shardCount;
            if (partitionShardTable[firstPartition] < 0) {
                partitionShardTable[firstPartition] = shardId;
                shards[shardId].assignPartition(topic, firstPartition);
            }
            shardLog.appendFlatBatchFastPath(topic, firstPartition, batch);
            shards[shardId].countProcessed(batchSize);
            // Cache for same-partition batches.
            rs.cachedBatchPartitions = batchPartitions;
            rs.cachedBatchSize = batchSize;
            rs.cachedIsMultiPartition = false;
            return batchSize;
        }

        // Multi-partition: bucket sort.
        int numPartitions = maxPartition + 1;
        rs.ensureScratch(numPartitions, batchSize);
        int[] counts = rs.counts;
        int[] cursors = rs.cursors;
        java.util.Arrays.fill(counts, 0, numPartitions, 0);

        for (int i = 0; i < batchSize; i++) {
            counts[batchPartitions[i]]++;
        }
        int offset = 0;
        for (int p = 0; p < numPartitions; p++) {
            cursors[p] = offset;
            offset += counts[p];
        }
        int[] indices = rs.indices;
        int[] writeCursors = rs.writeCursors;
        System.arraycopy(cursors, 0, writeCursors, 0, numPartitions);
        for (int i = 0; i < batchSize; i++) {
            int p = batchPartitions[i];
            indices[writeCursors[p]++] = i;
        }

        // Cache multi-partition routing state.
        rs.cachedBatchPartitions = batchPartitions;
        rs.cachedBatchSize = batchSize;
        rs.cachedNumPartitions = numPartitions;
        rs.cachedIsMultiPartition = true;
        rs.cachedCounts = java.util.Arrays.copyOf(counts, numPartitions);
        rs.cachedCursors = java.util.Arrays.copyOf(cursors, numPartitions);
        rs.cachedIndices = java.util.Arrays.copyOf(indices, batchSize);

        return dispatchSlicesFastPath(topic, batch, batchSize,
            numPartitions, counts, cursors, indices);
    }

    /**
     * Zero-copy ingestion for a batch that belongs to a single partition.
     *
     * @return number of events ingested
     */
    public long ingestFlatBatchZeroCopy(String topic, int partition, FlatEventBatch batch) {
        if (batch.isEmpty()) return 0;
        int shardId = partition % shardCount;
        ensureTableCapacity(partition);
        if (partitionShardTable[partition] < 0) {
            partitionShardTable[partition] = shardId;
            shards[shardId].assignPartition(topic, partition);
        }
        ((ShardLocalEventLog) eventLog).appendFlatBatchZeroCopy(topic, partition, batch);
        shards[shardId].countProcessed(batch.size());
        return batch.size();
    }

    /**
     * Multi-partition ingestion that hands the shared payload buffer and per-partition
     * counts to the shard-local event log in one call.
     */
    public long routeAndProcessFlatBatchSharedPayload(String topic, FlatEventBatch batch) {
        if (batch.isEmpty()) return 0;

        // The cast throws ClassCastException for any other event log.
        ShardLocalEventLog shardLog = (ShardLocalEventLog) eventLog;
        int batchSize = batch.size();
        int[] batchPartitions = batch.partitions();

        // Find max partition from the array (single pass).
        int maxPartition = batchPartitions[0];
        for (int i = 1; i < batchSize; i++) {
            maxPartition = Math.max(maxPartition, batchPartitions[i]);
        }
        int numPartitions = maxPartition + 1;
        ensureTableCapacity(maxPartition);

        // Count events per partition.
        RoutingState rs = routingState.get();
        rs.ensureScratch(numPartitions, batchSize);
        int[] counts = rs.counts;
        java.util.Arrays.fill(counts, 0, numPartitions, 0);
        for (int i = 0; i < batchSize; i++) {
            counts[batchPartitions[i]]++;
        }

        // Assign unassigned, non-empty partitions to shards.
        for (int p = 0; p < numPartitions; p++) {
            // Partitions with no events stay unassigned.
            if (counts[p] > 0 && partitionShardTable[p] < 0) {
                int shardId = p % shardCount;
                partitionShardTable[p] = shardId;
                shards[shardId].assignPartition(topic, p);
            }
        }

        // counts may be longer than numPartitions; only the first numPartitions entries are valid.
        long total = shardLog.appendFlatBatchSharedPayload(
            topic, batch, counts, numPartitions);

        for (int p = 0; p < numPartitions; p++) {
            if (counts[p] > 0) shards[p % shardCount].countProcessed(counts[p]);
        }
        return total;
    }

    /**
     * Multi-partition zero-copy ingestion: counts events per partition, assigns shards,
     * then appends through appendFlatBatchZeroCopyShared.
     */
    public long routeAndProcessFlatBatchZeroCopy(String topic, FlatEventBatch batch) {
        if (batch.isEmpty()) return 0;

        ShardLocalEventLog shardLog = (ShardLocalEventLog) eventLog;
        int batchSize = batch.size();
        int[] batchPartitions = batch.partitions();

        // Find max partition from the array (single pass).
        int maxPartition = batchPartitions[0];
        for (int i = 1; i < batchSize; i++) {
            maxPartition = Math.max(maxPartition, batchPartitions[i]);
        }
        int numPartitions = maxPartition + 1;
        ensureTableCapacity(maxPartition);

        // Count events per partition.
        RoutingState rs = routingState.get();
        rs.ensureScratch(numPartitions, batchSize);
        int[] counts = rs.counts;
        java.util.Arrays.fill(counts, 0, numPartitions, 0);
        for (int i = 0; i < batchSize; i++) {
            counts[batchPartitions[i]]++;
        }

        // Assign unassigned, non-empty partitions to shards.
        for (int p = 0; p < numPartitions; p++) {
            if (counts[p] > 0 && partitionShardTable[p] < 0) {
                int shardId = p % shardCount;
                partitionShardTable[p] = shardId;
                shards[shardId].assignPartition(topic, p);
            }
        }

        long total = shardLog.appendFlatBatchZeroCopyShared(
            topic, batch, counts, numPartitions);

        for (int p = 0; p < numPartitions; p++) {
            if (counts[p] > 0) shards[p % shardCount].countProcessed(counts[p]);
        }
        return total;
    }

    /**
     * Parallel multi-shard ingestion. The batch is split into equal contiguous slices,
     * one per core; slice {@code c} is appended to partition {@code c}.
     *
     * @param batch the batch to ingest
     * @param numCores number of parallel slices to use (capped at shardCount)
     * @return total events ingested
     */
    public long ingestParallel(String topic, FlatEventBatch batch, int numCores) {
        if (batch.isEmpty()) return 0;
        int batchSize = batch.size();
        // Requests for more cores than shards are capped. One core or fewer sends everything to
        // partition 0.
        int cores = Math.min(numCores, shardCount);
        if (cores <= 1) return ingestFlatBatchFastPath(topic, 0, batch);

        // Ensure all target partitions are assigned to shards
        for (int c = 0; c < cores; c++) {
            // Targets are partitions 0..cores-1, whatever batch.partitions() holds. Since cores ≤
            // shardCount, c % shardCount is c.
            ensureTableCapacity(c);
            if (partitionShardTable[c] < 0) {
                partitionShardTable[c] = c % shardCount;
                shards[c % shardCount].assignPartition(topic, c);
            }
        }

        ShardLocalEventLog shardLog = (ShardLocalEventLog) eventLog;

        // Split input equally; the last slice takes the remainder.
        int sliceSize = batchSize / cores;
        java.util.concurrent.atomic.AtomicLong totalProcessed = new java.util.concurrent.atomic.AtomicLong(0);

        List<java.util.concurrent.Callable<Void>> tasks = new java.util.ArrayList<>(cores);
        for (int c = 0; c < cores; c++) {
            final int coreId = c;
            final int startIdx = c * sliceSize;
            // 10 events over 3 cores gives slices of 3, 3 and 4.
            final int endIdx = (c == cores - 1) ? batchSize : (c + 1) * sliceSize;
            final int count = endIdx - startIdx;

            tasks.add(() -> {
                shardLog.appendFlatBatchSliceRange(topic, coreId, batch, startIdx, count);
                shards[coreId % shardCount].countProcessed(count);
                totalProcessed.addAndGet(count);
                return null;
            });
        }

        try {
            // Reuse the pool across calls.
            ensureParallelPool(cores);
            // invokeAll waits for every task. get rethrows the first failure in task order.
            List<java.util.concurrent.Future<Void>> futures = parallelPool.invokeAll(tasks);
            for (java.util.concurrent.Future<Void> f : futures) {
                f.get();
            }
        } catch (java.lang.InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("ingestParallel interrupted with {} events remaining, cancelling in-flight tasks",
                batchSize - totalProcessed.get());
            // The pool is discarded and the partial count returned; the next call creates a new
            // pool.
            parallelPool.shutdownNow();
            parallelPool = null; // recreated on next call
        } catch (java.util.concurrent.ExecutionException e) {
            log.error("ingestParallel task failed", e.getCause());
            throw new RuntimeException("Parallel ingestion failed", e.getCause());
        }

        return totalProcessed.get();
    }

    private void ensureParallelPool(int minWorkers) {
        // Lazily create the pool with at least shardCount workers.
        if (parallelPool == null) {
            // The double-checked creation relies on parallelPool being volatile.
            synchronized (tableLock) {
                if (parallelPool == null) {
                    // Since cores never exceeds shardCount, this is effectively shardCount
                    // workers.
                    initParallelWorkers(Math.max(minWorkers, shardCount));
                }
            }
        }
    }

    /**
     * Initializes the parallel worker pool used by ingestParallel.
     *
     * @param numWorkers number of worker threads
     */
    public void initParallelWorkers(int numWorkers) {
        // This replaces the field without shutting down any pool already held.
        this.parallelPool = new java.util.concurrent.ForkJoinPool(numWorkers);
    }

    /**
     * Shut down the parallel worker pool.
     */
    public void shutdownParallelWorkers() {
        if (parallelPool != null) {
            // shutdown lets submitted tasks finish.
            parallelPool.shutdown();
            parallelPool = null;
        }
    }

    /**
     * Returns whether the engine is running.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Stops all shards and closes the event log.
     */
    @Override
    public void close() {
        running = false;

        // Shut down the ingestParallel pool before shards close.
        shutdownParallelWorkers();

        for (Shard shard : shards) {
            shard.close();
        }

        // Close the event log if it is closeable.
        if (eventLog instanceof Closeable c) {
            try {
                c.close();
            } catch (IOException e) {
                log.warn("Failed to close event log on engine shutdown: {}", e.getMessage());
            }
        }

        // The totals are read after the shards have closed.
        log.info("ShardedEventEngine stopped ({} shards, {} total events processed)",
            shardCount, getTotalEventsProcessed());
    }

    // --- Internal helpers ---

    private void ensureTableCapacity(int partition) {
        // Fast path: volatile read avoids synchronized on every call
        if (partition < partitionShardTable.length) return;
        synchronized (tableLock) {
            if (partition >= partitionShardTable.length) {
                // 256 entries with partition 300 grows to 512; partition 1000 grows to 1001.
                int newLen = Math.max(partitionShardTable.length * 2, partition + 1);
                int[] newTable = new int[newLen];
                System.arraycopy(partitionShardTable, 0, newTable, 0, partitionShardTable.length);
                java.util.Arrays.fill(newTable, partitionShardTable.length, newLen, -1);
                // The new table is filled with -1 before this write, so readers never see a fresh
                // slot as 0. A fresh 0 would read as "assigned to shard 0". The table only ever
                // grows, which the cached routing and dispatchSlices rely on when they index it
                // without growing it first.
                partitionShardTable = newTable; // single volatile write
            }
        }
    }
}
