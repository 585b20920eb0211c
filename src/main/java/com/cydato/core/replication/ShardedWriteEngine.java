package com.cydato.core.replication;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.util.Preconditions;
import com.cydato.core.engine.EventLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharded write engine that buffers producer writes, batches them per shard,
 * and replicates each batch as a single Raft log entry.
 *
 * <h3>Architecture</h3>
 * <pre>
 * Producer → partition → shard = partition % shardCount
 *                                   ↓
 *          ┌──────────────────────────────────────────┐
 *          │     BatchWriteBuffer (per shard)          │
 *          │  flush on batch size OR batch delay       │
 *          └──────────────────┬───────────────────────┘
 *                             ↓ (batch ready)
 *          ┌──────────────────────────────────────────┐
 *          │     DataRaftLog + RaftPeer replication    │
 *          │  1 batch = 1 log entry                    │
 *          └──────────────────┬───────────────────────┘
 *                             ↓ (ack policy satisfied)
 *          ┌──────────────────────────────────────────┐
 *          │     AsyncRaftStateMachine                 │
 *          │  applies the batch asynchronously         │
 *          │  futures resolve with offsets             │
 *          └──────────────────────────────────────────┘
 * </pre>
 *
 * <h3>Replication Semantics</h3>
 * <ul>
 *   <li>One Raft log entry per batch</li>
 *   <li>ACK policy (from config) decides how many peer acks a batch needs</li>
 *   <li>Durability: log entry replicated before future resolves</li>
 * </ul>
 */
public class ShardedWriteEngine implements AutoCloseable {

    /**
     * Shared by the engine and the callbacks it installs, so every failure path logs under this
     * class.
     */
    private static final Logger log = LoggerFactory.getLogger(ShardedWriteEngine.class);

    private final int shardCount;
    private final BatchWriteBuffer[] shardBuffers;
    private final ScheduledExecutorService[] shardTimers;
    private final AsyncRaftStateMachine asyncStateMachine;

    /**
     * Indexes come from getAndIncrement, so the first entry gets index 0. Concurrent shard flushes
     * and no-op entries always draw distinct indexes from this one counter.
     */
    private final AtomicLong nextLogIndex = new AtomicLong(0);
    /**
     * Holds 1 until becomeLeader stores the term passed in. New batch entries are stamped with
     * whatever value is here when they are built.
     */
    private final AtomicLong currentTerm = new AtomicLong(1);

    // Per-shard batch counters for metrics
    private final AtomicLong[] shardBatchesProposed;
    private final AtomicLong[] shardBatchesCommitted;

    // Peers and replication
    private final List<RaftPeer> peers = new CopyOnWriteArrayList<>();
    private final ReplicationConfig config;
    private final DataRaftLog dataLog;

    private volatile String localNodeId = "leader";
    /**
     * Volatile because shard timer threads read it in onShardBatchReady while other threads call
     * becomeLeader and stepDown.
     */
    private volatile boolean isLeader = false;
    /**
     * Only reported by isRunning. Nothing in this class checks it before accepting or flushing
     * writes.
     */
    private volatile boolean running = false;

    /** Maximum number of retry attempts for failed batch replication. */
    private static final int MAX_BATCH_RETRIES = 2;

    /**
     * Construct a sharded write engine.
     *
     * @param eventLog        the underlying partition log
     * @param config          replication config
     * @param shardCount      number of shards (usually availableProcessors)
     * @param batchSize       max events per shard batch
     * @param batchDelayMs    max ms to wait before flushing a partial batch
     */
    public ShardedWriteEngine(EventLog eventLog, ReplicationConfig config,
                              int shardCount, int batchSize, long batchDelayMs) {
        this.config = Preconditions.requireNonNull(config, "config");
        this.shardCount = Preconditions.requirePositive(shardCount, "shardCount");
        this.asyncStateMachine = new AsyncRaftStateMachine(eventLog, shardCount);
        this.dataLog = new DataRaftLog();

        this.shardBuffers = new BatchWriteBuffer[shardCount];
        this.shardTimers = new ScheduledExecutorService[shardCount];
        this.shardBatchesProposed = new AtomicLong[shardCount];
        this.shardBatchesCommitted = new AtomicLong[shardCount];

        for (int i = 0; i < shardCount; i++) {
            // Effectively final copy of the loop index, so each buffer callback and timer thread
            // captures its own shard.
            int shardId = i;
            shardBuffers[i] = new BatchWriteBuffer(
                    batchSize,
                    batchDelayMs,
                    batch -> onShardBatchReady(shardId, batch)
            );

            // Daemon timer thread per shard — checks for expired time triggers
            shardTimers[i] = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "shard-write-timer-" + shardId);
                // Daemon threads cannot keep the JVM alive if close() is never called.
                t.setDaemon(true);
                return t;
            });

            shardBatchesProposed[i] = new AtomicLong(0);
            shardBatchesCommitted[i] = new AtomicLong(0);
        }
    }

    /**
     * Construct with default sharding (one shard per available processor).
     */
    public ShardedWriteEngine(EventLog eventLog, ReplicationConfig config) {
        // Defaults are 1000 events per batch and 5 ms delay. An 8-core machine gets 8 shards.
        this(eventLog, config, Runtime.getRuntime().availableProcessors(), 1000, 5);
    }

    // ===== Lifecycle =====

    /**
     * Initialize the engine. Starts the shard timers.
     */
    public void start() {
        running = true;
        // Start shard timers
        for (int i = 0; i < shardCount; i++) {
            // The first check runs after one delay, then every delay. A single-threaded fixed-rate
            // executor never runs two checks of the same shard at once.
            long delay = shardBuffers[i].getMaxBatchDelayMs();
            shardTimers[i].scheduleAtFixedRate(
                    shardBuffers[i]::checkTimeFlush,
                    delay, delay,
                    TimeUnit.MILLISECONDS
            );
        }
        // Shard 0 stands for all shards, since every buffer was built with the same batchSize and
        // batchDelayMs.
        log.info("ShardedWriteEngine started ({} shards, batchSize={}, batchDelayMs={})",
                shardCount, shardBuffers[0].getMaxBatchSize(), shardBuffers[0].getMaxBatchDelayMs());
    }

    /**
     * Propose a write to the appropriate shard. Returns a future that resolves
     * when the batch containing this write is durably committed (Raft + state machine).
     *
     * @param topic     topic name
     * @param partition partition number
     * @param event     the event to write
     * @return future resolving to the assigned offset
     */
    public CompletableFuture<Long> propose(String topic, int partition, StreamEvent event) {
        int shardId = shardForPartition(partition);
        return shardBuffers[shardId].add(topic, partition, event);
    }

    /**
     * Determine which shard owns a given partition.
     */
    public int shardForPartition(int partition) {
        // Partition 7 with 4 shards maps to shard 3. Partitions 3, 7 and 11 share that shard's
        // buffer. A given partition always lands in the same buffer.
        return partition % shardCount;
    }

    /**
     * Force-flush all shard buffers.
     */
    public void flush() {
        for (BatchWriteBuffer buf : shardBuffers) {
            buf.flush();
        }
    }

    /**
     * Add a follower peer.
     */
    public void addPeer(RaftPeer peer) {
        peers.add(Preconditions.requireNonNull(peer, "peer"));
        log.info("Added peer {} (total peers: {})", peer.getPeerId(), peers.size());
    }

    /**
     * Become leader: sync term, reset peers and commit a no-op entry.
     */
    public void becomeLeader(long term) {
        // The term is written before the volatile isLeader flag. A thread that sees isLeader true
        // therefore also sees the new term.
        currentTerm.set(term);
        isLeader = true;

        // Initialize all peers
        long lastIdx = dataLog.getLastIndex();
        // Every peer restarts replication from the entry after the leader's last local one.
        long peerNextIdx = lastIdx + 1;
        for (RaftPeer peer : peers) {
            peer.reset(peerNextIdx);
        }

        // Append a no-op entry in current term (standard Raft: leader commits
        // a blank entry to establish commit index for all uncommitted entries)
        long noopIdx = nextLogIndex.getAndIncrement();
        RaftLogEntry noop = RaftLogEntry.noOp(term, noopIdx);
        dataLog.append(noop);

        // Replicate no-op to peers
        if (!peers.isEmpty()) {
            if (!replicateToFollowers(noop)) {
                log.warn("No-op entry at index {} did not reach {} ack (term={})",
                        noopIdx, config.ackPolicy(), term);
            }
        } else {
            dataLog.commitAndApply(noopIdx);
        }

        log.info("ShardedWriteEngine became leader (term={}, shards={}, logSize={}, noopIndex={})",
                term, shardCount, dataLog.size(), noopIdx);
    }

    /**
     * Step down from leadership. Reject all pending batches.
     * The data log is intentionally NOT cleared — committed entries must survive
     * leadership transitions.
     */
    public void stepDown() {
        // Cleared first, so any batch flushed from now on is failed in onShardBatchReady instead
        // of being appended.
        isLeader = false;
        BatchRaftReplicator.NotLeaderException cause =
                new BatchRaftReplicator.NotLeaderException(null);
        int totalRejected = 0;
        for (BatchWriteBuffer buf : shardBuffers) {
            // rejectPending returns the number of events it failed. The sum is only used for the
            // log line.
            totalRejected += buf.rejectPending(cause);
        }
        // NOTE: dataLog is NOT cleared. In Raft, committed entries must persist
        // across leadership changes.
        log.info("ShardedWriteEngine stepped down from leader (rejected {} pending events, log kept with {} entries)",
                totalRejected, dataLog.size());
    }

    // ===== Inspection =====

    public int getShardCount() { return shardCount; }
    public long getTotalBatchesProposed() {
        long total = 0;
        for (AtomicLong c : shardBatchesProposed) total += c.get();
        return total;
    }
    public long getTotalBatchesCommitted() {
        long total = 0;
        for (AtomicLong c : shardBatchesCommitted) total += c.get();
        return total;
    }
    public int[] getShardBufferSizes() {
        int[] sizes = new int[shardCount];
        for (int i = 0; i < shardCount; i++) sizes[i] = shardBuffers[i].size();
        return sizes;
    }
    public int getTotalBuffered() {
        int total = 0;
        for (BatchWriteBuffer buf : shardBuffers) total += buf.size();
        return total;
    }
    public AsyncRaftStateMachine getAsyncStateMachine() { return asyncStateMachine; }
    public boolean isLeader() { return isLeader; }
    public boolean isRunning() { return running; }
    public ReplicationConfig getConfig() { return config; }

    // ===== AutoCloseable =====

    @Override
    public void close() {
        // Buffers are flushed before anything is shut down. If this node is still leader, the last
        // partial batches go through the normal replication path.
        running = false;

        // Flush all buffers
        for (BatchWriteBuffer buf : shardBuffers) {
            buf.flush();
        }

        // Wait for async state machine to drain
        try {
            // Bounded wait. On interrupt the flag is restored and shutdown continues instead of
            // aborting.
            asyncStateMachine.awaitCompletion(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Stop timers
        for (ScheduledExecutorService timer : shardTimers) {
            // Orderly shutdown gets 5 s per timer, then pending checks are cancelled.
            timer.shutdown();
            try {
                if (!timer.awaitTermination(5, TimeUnit.SECONDS)) {
                    timer.shutdownNow();
                }
            } catch (InterruptedException e) {
                timer.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // Closed last, after the timers are stopped, so no timer flush can hand it another batch.
        asyncStateMachine.close();
        log.info("ShardedWriteEngine stopped ({} shards, proposed={}, committed={}, applied={})",
                shardCount, getTotalBatchesProposed(), getTotalBatchesCommitted(),
                asyncStateMachine.getTotalBatchesApplied());
    }

    // ===== Internal: Shard Batch Pipeline =====

    /**
     * Callback when a shard's batch is ready for replication.
     */
    private void onShardBatchReady(int shardId, BatchWriteBuffer.PendingBatch pendingBatch) {
        // This also guarantees that get(0) below has an element.
        if (pendingBatch.events().isEmpty()) return;

        // A non-leader consumes no log index and appends nothing. Every event in the batch fails
        // with the same exception.
        if (!isLeader) {
            BatchRaftReplicator.NotLeaderException cause =
                    new BatchRaftReplicator.NotLeaderException(null);
            for (BatchWriteBuffer.PendingEvent pe : pendingBatch.events()) {
                pe.future().completeExceptionally(cause);
            }
            return;
        }

        // A shard's buffer may mix topics/partitions; each goes out as its own entry.
        var groups = pendingBatch.byTopicPartition();
        if (groups.size() > 1) {
            groups.forEach(g -> onShardBatchReady(shardId, g));
            return;
        }

        // Convert pending events to a batch RaftLogEntry
        BatchWriteBuffer.PendingEvent first = pendingBatch.events().get(0);
        String topic = first.topic();
        int partition = first.partition();
        int size = pendingBatch.events().size();
        List<StreamEvent> events = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            events.add(pendingBatch.events().get(i).event());
        }

        long logIndex = nextLogIndex.getAndIncrement();
        long term = currentTerm.get();
        RaftLogEntry entry = RaftLogEntry.of(term, logIndex, topic, partition, events);
        // Counted before replication. Proposed minus committed therefore includes batches in
        // flight and batches that failed.
        shardBatchesProposed[shardId].incrementAndGet();

        // Leader always appends locally to data log — regardless of peer availability.
        // In Raft, the leader's own log IS part of the log; followers receive
        // entries from the leader's log only.
        dataLog.append(entry);

        // With peers registered but replication disabled in config, the single-node path is still
        // taken.
        boolean hasPeers = !peers.isEmpty() && config.isReplicationEnabled();

        if (!hasPeers) {
            // Single-node mode: commit locally, then apply via the async state machine.
            dataLog.commitAndApply(logIndex);
            // The callback runs on whichever thread completes the apply future, not on the
            // flushing thread.
            asyncStateMachine.applyAsync(entry).whenComplete((offsets, throwable) -> {
                if (throwable != null) {
                    log.error("Shard {} failed to apply batch at index {}", shardId, logIndex, throwable);
                    for (BatchWriteBuffer.PendingEvent pe : pendingBatch.events()) {
                        pe.future().completeExceptionally(throwable);
                    }
                    return;
                }
                shardBatchesCommitted[shardId].incrementAndGet();
                List<BatchWriteBuffer.PendingEvent> pendingEvents = pendingBatch.events();
                // Offset i resolves event i. The loop stops at the shorter of the batch and the
                // offset list.
                for (int i = 0; i < size && i < offsets.size(); i++) {
                    pendingEvents.get(i).future().complete(offsets.get(i));
                }
            });
            return;
        }

        // Multi-node mode: commit through peers
        boolean committed = replicateToFollowers(entry);

        // The entry stays in dataLog. Only the callers' futures are failed.
        if (!committed) {
            log.error("Shard {} failed to achieve {} ack for batch at index {}",
                    shardId, config.ackPolicy(), logIndex);
            BatchRaftReplicator.ReplicationException ex =
                    new BatchRaftReplicator.ReplicationException(
                            "Failed to achieve " + config.ackPolicy() + " ack for shard " + shardId);
            for (BatchWriteBuffer.PendingEvent pe : pendingBatch.events()) {
                pe.future().completeExceptionally(ex);
            }
            return;
        }

        // Apply committed batch asynchronously via state machine
        asyncStateMachine.applyAsync(entry).whenComplete((offsets, throwable) -> {
            if (throwable != null) {
                log.error("Shard {} failed to apply committed batch at index {}", shardId, logIndex, throwable);
                for (BatchWriteBuffer.PendingEvent pe : pendingBatch.events()) {
                    pe.future().completeExceptionally(throwable);
                }
                return;
            }

            // Mark applied in data log
            dataLog.markApplied(logIndex, term);

            shardBatchesCommitted[shardId].incrementAndGet();

            // Resolve all pending futures with their offsets
            List<BatchWriteBuffer.PendingEvent> pendingEvents = pendingBatch.events();
            for (int i = 0; i < size && i < offsets.size(); i++) {
                pendingEvents.get(i).future().complete(offsets.get(i));
            }

            log.debug("Shard {} batch committed: {} events at index {} (offsets [{}, {}])",
                    shardId, events.size(), logIndex,
                    offsets.isEmpty() ? -1 : offsets.get(0),
                    offsets.isEmpty() ? -1 : offsets.get(offsets.size() - 1));
        });
    }

    /**
     * Replicate a batch entry to followers and wait for the configured ack policy.
     * Returns true if committed (required acks reached); false otherwise.
     *
     * <p>Each attempt sends to all still-pending peers and waits on them with a
     * single shared deadline; later attempts retry only the peers that did not ack.</p>
     */
    private boolean replicateToFollowers(RaftLogEntry entry) {
        long term = currentTerm.get();
        // requiredAcks includes the leader. With requiredAcks 2, one peer ack is enough.
        int requiredAcks = config.ackPolicy().requiredAcks(config.replicationFactor());
        int leaderAck = 1; // leader itself counts

        // With requiredAcks of 1 or less, the entry is committed without waiting on any replicate
        // future.
        if (leaderAck >= requiredAcks) {
            // Leader-only ack — no need to wait for peers, but still send the entry
            for (RaftPeer peer : peers) {
                peer.replicate(entry.index(), term, localNodeId, dataLog);
            }
            dataLog.commitAndApply(entry.index(), entry.term());
            // Broadcast commit index so followers can apply
            for (RaftPeer peer : peers) {
                peer.broadcastCommitIndex(term, localNodeId, dataLog);
            }
            return true;
        }

        int additionalAcksNeeded = requiredAcks - leaderAck;
        // Acks accumulate across attempts. A peer that acked is not put back in stillPending, so
        // it is never counted twice.
        int totalAcksReceived = 0;

        // Track which peers we still need to retry
        List<RaftPeer> pendingPeers = new ArrayList<>(peers);

        // At most MAX_BATCH_RETRIES + 1 = 3 attempts. The loop also ends when no peer is left
        // pending, even if the acks fall short.
        for (int batchAttempt = 0; batchAttempt <= MAX_BATCH_RETRIES && !pendingPeers.isEmpty(); batchAttempt++) {
            if (batchAttempt > 0) {
                log.info("Batch retry {}/{} for entry index {} ({} peers pending)",
                        batchAttempt, MAX_BATCH_RETRIES, entry.index(), pendingPeers.size());
            }

            // Submit replication to all pending peers
            List<CompletableFuture<Boolean>> futures = new ArrayList<>(pendingPeers.size());
            for (RaftPeer peer : pendingPeers) {
                futures.add(peer.replicate(entry.index(), term, localNodeId, dataLog));
            }

            // Wait on all futures with a single shared deadline
            List<RaftPeer> stillPending = new ArrayList<>();
            // The deadline starts after every send, and futures are awaited in list order. With
            // 500 ms, a first peer taking 400 ms leaves 100 ms for the rest.
            long deadline = System.currentTimeMillis() + config.replicationTimeoutMs();

            for (int i = 0; i < futures.size(); i++) {
                long remaining = deadline - System.currentTimeMillis();
                // Peers not yet awaited are carried to the next attempt without being waited on.
                if (remaining <= 0) {
                    // Deadline expired — remaining peers are still pending
                    for (int j = i; j < futures.size(); j++) {
                        stillPending.add(pendingPeers.get(j));
                    }
                    break;
                }
                try {
                    Boolean ack = futures.get(i).get(remaining, TimeUnit.MILLISECONDS);
                    // A false or null reply counts as no ack, and the peer is retried.
                    if (Boolean.TRUE.equals(ack)) {
                        totalAcksReceived++;
                        // Returns as soon as the quorum is reached. Later futures of this attempt
                        // are not awaited.
                        if (totalAcksReceived >= additionalAcksNeeded) {
                            dataLog.commitAndApply(entry.index(), entry.term());
                            // Broadcast commit index to followers
                            for (RaftPeer peer : peers) {
                                peer.broadcastCommitIndex(term, localNodeId, dataLog);
                            }
                            return true;
                        }
                    } else {
                        stillPending.add(pendingPeers.get(i));
                    }
                } catch (TimeoutException e) {
                    // This peer (and all remaining in this batch) timed out
                    for (int j = i; j < futures.size(); j++) {
                        stillPending.add(pendingPeers.get(j));
                    }
                    break;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // The interrupt flag is restored. The caller then fails the whole batch with
                    // ReplicationException.
                    return false;
                } catch (ExecutionException e) {
                    stillPending.add(pendingPeers.get(i));
                    log.warn("Replication failed: {}", e.getCause().getMessage());
                }
            }

            pendingPeers = stillPending;
            if (totalAcksReceived >= additionalAcksNeeded) {
                dataLog.commitAndApply(entry.index(), entry.term());
                for (RaftPeer peer : peers) {
                    peer.broadcastCommitIndex(term, localNodeId, dataLog);
                }
                return true;
            }
        }

        // Reached when all attempts run out, or every peer acked but there were too few to meet
        // requiredAcks.
        return false;
    }
}
