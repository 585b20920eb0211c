package com.cydato.core.replication;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.util.Preconditions;
import com.cydato.core.engine.EventLog;
import com.cydato.core.observability.StreamFlowMetrics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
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
 * Raft-inspired replicator with batching and optional pipelining.
 * 
 * <p>This class combines:
 * <ul>
 *   <li>BatchWriteBuffer - collects events for batch writes</li>
 *   <li>AsyncRaftStateMachine - applies committed entries to the underlying EventLog</li>
 *   <li>DataRaftLog - Raft log of replicated entries (§5.3)</li>
 *   <li>Ack waiting - commits only after the ack policy is satisfied (§5.2)</li>
 *   <li>RaftElectionManager - optional leader election (§5.2)</li>
 * </ul>
 * 
 * <h3>Architecture:</h3>
 * <pre>
 * Producer → BatchWriteBuffer → [batch ready] → BatchRaftReplicator
 *                                                      │
 *                                     ┌────────────────┴────────────────┐
 *                                     │           DataRaftLog            │
 *                                     │  • append entry w/ term+index    │
 *                                     │  • leader: replicate to followers│
 *                                     │    and wait for required acks    │
 *                                     └────────────────┬────────────────┘
 *                                                      │
 *                                              AsyncRaftStateMachine
 *                                                      │
 *                                                  EventLog
 * </pre>
 * 
 * <h3>Batching Benefits:</h3>
 * <ul>
 *   <li>Amortize replication overhead across more events</li>
 *   <li>Reduce network round trips</li>
 * </ul>
 * 
 * <h3>Further features:</h3>
 * <ul>
 *   <li>Pipelined replication via {@link ReplicationPipeline} when enabled</li>
 *   <li>Chunked snapshots for follower catch-up</li>
 *   <li>Transport compression via {@link CompressingRaftTransport}</li>
 * </ul>
 * 
 * @see BatchWriteBuffer
 * @see AsyncRaftStateMachine
 * @see DataRaftLog
 * @see ReplicationPipeline
 */
public class BatchRaftReplicator implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(BatchRaftReplicator.class);

    private final AsyncRaftStateMachine asyncStateMachine;
    private final BatchWriteBuffer writeBuffer;
    private final ReplicationConfig config;
    private final ScheduledExecutorService timerService;

    // Raft log of replicated entries (§5.3)
    private final DataRaftLog dataLog = new DataRaftLog();

    // Raft peers for replication (§5.2)
    private final List<RaftPeer> peers = new CopyOnWriteArrayList<>();

    // Leader state
    private final AtomicLong currentTerm = new AtomicLong(1);
    /**
     * Indexes start at 0 and are handed out by getAndIncrement, so each proposal gets a distinct
     * index.
     */
    private final AtomicLong nextLogIndex = new AtomicLong(0);
    private volatile boolean isLeader = false;
    /** Entries whose acks fell short; a later commit covers them, and they are applied with it. */
    private final Queue<RaftLogEntry> unackedEntries = new ConcurrentLinkedQueue<>();
    private volatile String localNodeId = "leader";

    // Raft election integration (§5.2)
    private volatile RaftElectionManager electionManager;
    private volatile String knownLeaderId;

    // Per-slot mode: leader transitions skip the no-op entry and pipeline
    // setup, and step-down skips draining pending work.
    private volatile boolean perSlotMode = false;

    // Metrics
    private final AtomicLong totalBatchesProposed = new AtomicLong(0);
    private final AtomicLong totalBatchesCommitted = new AtomicLong(0);

    /** Where entries sent to followers are recorded; a no-op until set. */
    private volatile StreamFlowMetrics metrics = StreamFlowMetrics.noop();

    public void setMetrics(StreamFlowMetrics metrics) {
        this.metrics = Preconditions.requireNonNull(metrics, "metrics");
    }

    // EventLog reference for snapshot serialization
    private final EventLog eventLog;

    // Pipelined replicator (created on becomeLeader())
    private volatile ReplicationPipeline pipeline;

    // Log compaction — snapshot tracking
    private final AtomicLong lastSnapshotIndex = new AtomicLong(-1);
    private volatile int compactionThreshold;

    /**
     * Creates a new BatchRaftReplicator.
     * 
     * @param eventLog the underlying event log
     * @param config replication configuration
     * @param batchSize max events per batch
     * @param batchDelayMs max time before flush
     */
    public BatchRaftReplicator(EventLog eventLog, ReplicationConfig config, 
                                int batchSize, long batchDelayMs) {
        this.config = Preconditions.requireNonNull(config, "config");
        this.eventLog = Preconditions.requireNonNull(eventLog, "eventLog");
        this.compactionThreshold = config.compactionThreshold();
        
        this.asyncStateMachine = new AsyncRaftStateMachine(eventLog);
        this.writeBuffer = new BatchWriteBuffer(batchSize, batchDelayMs, this::onBatchReady);
        
        this.timerService = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "batch-raft-timer");
            // Daemon, so the timer does not keep the JVM alive if close is never called.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Creates with an adaptive batch size and a 2 ms batch delay.
     *
     * <p>Batch size automatically scales based on replication factor:
     * <ul>
     *   <li>RF=3 → 15,000 entries/batch</li>
     *   <li>RF=5 → 25,000 entries/batch</li>
     *   <li>RF=7 → 35,000 entries/batch</li>
     *   <li>Min: 1,000, Max: 50,000</li>
     * </ul>
     */
    public BatchRaftReplicator(EventLog eventLog, ReplicationConfig config) {
        // The fixed 2 ms delay is also the period of the time-flush check.
        this(eventLog, config, adaptiveBatchSize(config.replicationFactor()), 2);
    }

    /**
     * Creates with default batch size/delay and election manager for leader tracking.
     */
    public BatchRaftReplicator(EventLog eventLog, ReplicationConfig config,
                                RaftElectionManager electionManager) {
        this(eventLog, config);
        wireElectionManager(electionManager);
    }

    /**
     * Attaches a WAL to the data-path log for crash recovery.
     * Recovers the entries it holds (new entries are appended after them),
     * wires term/vote persistence to the election manager if linked,
     * and hydrates {@code currentTerm} from the WAL.
     *
     * @param wal the WAL to attach
     */
    public void attachWal(DataRaftWal wal) {
        dataLog.attachWal(wal);
        try {
            dataLog.recoverFromWal();
        } catch (IOException e) {
            throw new DataRaftLog.DataRaftWalException("Failed to recover data-path WAL", e);
        }
        nextLogIndex.updateAndGet(n -> Math.max(n, dataLog.getLastIndex() + 1));
        if (electionManager != null) {
            // attachWal and wireElectionManager each check for the other, so term/vote persistence
            // is wired whichever is called first.
            wireTermPersistence(wal);
        }
        // Recover the term from the WAL so currentTerm never goes backwards after a restart.
        long walTerm = wal.getCurrentTerm();
        // A recovered term of 0 or less leaves currentTerm unchanged, which is 1 on a fresh
        // replicator.
        if (walTerm > 0) {
            // max keeps the higher of the in-memory and persisted term, so attaching a WAL never
            // lowers currentTerm.
            currentTerm.updateAndGet(t -> Math.max(t, walTerm));
        }
        log.info("WAL attached to BatchRaftReplicator (recovered term={})", walTerm);
    }

    /**
     * Wires elected-leader term/vote persistence to the data-path WAL.
     */
    private void wireTermPersistence(DataRaftWal wal) {
        electionManager.setTermPersistenceCallback((term, votedFor) -> {
            try {
                wal.persistTermAndVote(term, votedFor);
            } catch (IOException e) {
                // A persistence failure is only logged, and the callback returns normally to the
                // election manager.
                log.error("Failed to persist term/vote to data-path WAL: {}", e.getMessage());
            }
        });
    }

    /**
     * Wires a RaftElectionManager to this replicator, connecting leader
     * state transitions to batch replication behavior.
     */
    public void wireElectionManager(RaftElectionManager electionManager) {
        this.electionManager = electionManager;

        // Wire term/vote persistence to data-path WAL if already attached
        DataRaftWal wal = dataLog.getWal();
        if (wal != null) {
            wireTermPersistence(wal);
        }

        electionManager.addListener(new RaftElectionManager.RaftLeaderChangeListener() {
            @Override
            public void onBecomeLeader(long term) {
                becomeLeader(term);
            }

            @Override
            public void onStepDown(long newTerm) {
                // stepDown runs before knownLeaderId is cleared. The NotLeaderException it gives
                // pending writes therefore still names the previously known leader.
                stepDown();
                knownLeaderId = null;
            }

            @Override
            public void onLeaderDiscovered(String leaderId, long term) {
                knownLeaderId = leaderId;
            }
        });
    }

    /**
     * Computes adaptive batch size based on replication factor.
     * Scales linearly: batch = min(50000, max(1000, RF * 5000)).
     */
    private static int adaptiveBatchSize(int replicationFactor) {
        // Example: RF 3 gives 15,000. RF 0 gives the floor of 1,000. RF 11 would give 55,000 and
        // is capped at 50,000.
        int batchSize = Math.min(50_000, Math.max(1_000, replicationFactor * 5_000));
        LoggerFactory.getLogger(BatchRaftReplicator.class)
                .info("Adaptive batch size: {} (RF={})", batchSize, replicationFactor);
        return batchSize;
    }

    /**
     * Sets the local node identifier (used as leaderId in replication RPCs).
     */
    public void setLocalNodeId(String nodeId) {
        this.localNodeId = nodeId;
    }

    /**
     * Adds a raw peer for replication using a pre-built {@link RaftPeer}.
     * <p>Wires snapshot suppliers so a snapshot can be sent when a follower
     * is too far behind for regular log replication.
     */
    public void addPeer(RaftPeer peer) {
        Preconditions.requireNonNull(peer, "peer");
        peer.setSnapshotSupplier(this::createSnapshotData);
        peer.setStreamingSnapshotSupplier(this::createSnapshotChunks);
        // §5.1: a follower with a higher term rejected our entries, so step down.
        peer.setStepDownCallback(higherTerm -> {
            log.warn("Follower {} has higher term {} — stepping down", peer.getPeerId(), higherTerm);
            // The higher term is recorded before stepping down, so later entries are not stamped
            // with the stale term.
            currentTerm.updateAndGet(t -> Math.max(t, higherTerm));
            stepDown();
        });
        peers.add(peer);
        // A new peer starts at the next index to be assigned, not at the start of the log.
        peer.reset(nextLogIndex.get());
        log.info("Added peer {} (total peers: {})", peer.getPeerId(), peers.size());
    }

    /**
     * Adds a Raft peer for network replication.
     * <p>When compression is enabled in the config, wraps the transport
     * with {@link CompressingRaftTransport}.
     */
    public void addPeer(String peerId, RaftTransport transport) {
        RaftTransport effectiveTransport = config.compressionEnabled()
                ? new CompressingRaftTransport(transport)
                : transport;
        addPeer(new RaftPeer(peerId, effectiveTransport));
    }

    /**
     * Removes a Raft peer.
     */
    public boolean removePeer(String peerId) {
        // Removes every peer with this id.
        boolean removed = peers.removeIf(p -> p.getPeerId().equals(peerId));
        if (removed) {
            log.info("Removed peer {} (total peers: {})", peerId, peers.size());
        }
        return removed;
    }

    /**
     * Gets all configured peers.
     */
    public List<RaftPeer> getPeers() {
        // Callers get an unmodifiable copy, and changes to the peer set after the call do not show
        // in it.
        return List.copyOf(peers);
    }

    /** Background compaction check interval in milliseconds */
    private volatile long logCompactionIntervalMs = 30_000;

    /**
     * Updates the background compaction check interval.
     */
    public void setCompactionIntervalMs(long intervalMs) {
        this.logCompactionIntervalMs = intervalMs;
    }

    /** Returns the current background compaction interval in ms. */
    public long getCompactionIntervalMs() { return logCompactionIntervalMs; }

    /**
     * Starts the replicator.
     * Begins timer checks for flushing partial batches and starts background compaction.
     */
    public void start() {
        // The time-flush check runs every batch-delay milliseconds on the single timer thread. A
        // delay of zero or less makes scheduleAtFixedRate throw IllegalArgumentException.
        timerService.scheduleAtFixedRate(
            writeBuffer::checkTimeFlush,
            writeBuffer.getMaxBatchDelayMs(),
            writeBuffer.getMaxBatchDelayMs(),
            TimeUnit.MILLISECONDS
        );

        // Background compaction — periodically compact based on threshold
        if (compactionThreshold > 0 && logCompactionIntervalMs > 0) {
            timerService.scheduleAtFixedRate(
                this::backgroundCompaction,
                logCompactionIntervalMs,
                logCompactionIntervalMs,
                TimeUnit.MILLISECONDS
            );
        }

        log.info("Batch Raft Replicator started (batchSize={}, batchDelayMs={}, RF={}, peers={}, ackPolicy={}, compactionThreshold={}, bgCompaction={})",
            writeBuffer.getMaxBatchSize(), writeBuffer.getMaxBatchDelayMs(),
            config.replicationFactor(), peers.size(), config.ackPolicy(),
            compactionThreshold, compactionThreshold > 0 && logCompactionIntervalMs > 0
                ? "every " + logCompactionIntervalMs + "ms" : "disabled");
    }

    /**
     * Background compaction: checks if applied entries since last snapshot
     * exceed the threshold and compacts the log if so.
     */
    private void backgroundCompaction() {
        try {
            int threshold = compactionThreshold;
            if (threshold <= 0) return;

            long applied = dataLog.getLastAppliedIndex();
            long lastSnapshot = lastSnapshotIndex.get();
            // lastSnapshotIndex starts at -1, so the first compaction triggers once applied + 1
            // reaches the threshold. With threshold 1000 that is applied index 999.
            long pendingEntries = applied - lastSnapshot;

            if (pendingEntries >= threshold) {
                int removed = compact();
                if (removed > 0) {
                    log.info("Background compaction: removed {} entries (pending was {}, threshold={})",
                            removed, pendingEntries, threshold);
                }
            }
        } catch (Exception e) {
            log.warn("Background compaction error: {}", e.getMessage());
        }
    }

    /**
     * Proposes an event to be replicated.
     * 
     * @param topic target topic
     * @param partition target partition
     * @param event the event to propose
     * @return future that completes with offset when committed
     */
    public CompletableFuture<Long> propose(String topic, int partition, StreamEvent event) {
        // Fence: if we have an election manager and are not leader, reject
        requireLeaderIfManaged();
        return writeBuffer.add(topic, partition, event);
    }

    /**
     * Proposes a batch of events directly (bypasses write buffer).
     * Waits for the required acks (§5.2) when peers are configured.
     * 
     * @param topic target topic
     * @param partition target partition
     * @param events events to propose
     * @return future that completes with list of assigned offsets
     */
    public CompletableFuture<List<Long>> proposeBatchDirect(String topic, int partition, List<StreamEvent> events) {
        // Fence: if we have an election manager and are not leader, reject
        requireLeaderIfManaged();

        // The index is consumed before replication. If the acks fail, the entry stays appended and
        // the index is not reused.
        long logIndex = nextLogIndex.getAndIncrement();
        long term = currentTerm.get();
        RaftLogEntry entry = RaftLogEntry.of(term, logIndex, topic, partition, events);
        totalBatchesProposed.incrementAndGet();
        
        // Append to data log (§5.3)
        dataLog.append(entry);
        
        // Replicate to followers and wait for the required acks before applying (§5.2)
        boolean hasPeers = !peers.isEmpty() && config.isReplicationEnabled();
        if (hasPeers) {
            // Blocks the calling thread until the acks arrive or every retry round has ended.
            boolean committed = replicateToFollowers(entry);
            if (!committed) {
                unackedEntries.add(entry);
                return CompletableFuture.failedFuture(
                    new ReplicationException("Failed to achieve " + config.ackPolicy() +
                        " acknowledgement for Raft index " + logIndex));
            }
        } else {
            // Without peers the entry is committed locally, then applied through the same async
            // path as the replicated case.
            dataLog.commitAndApply(logIndex);
        }
        
        // Apply to state machine
        applyUnacked();
        CompletableFuture<List<Long>> result = asyncStateMachine.applyAsync(entry);
        // Runs only when applying succeeds. On failure, markApplied and the committed counter are
        // skipped, while the error still reaches the returned future.
        result.thenRun(() -> {
            dataLog.markApplied(logIndex, term);
            totalBatchesCommitted.incrementAndGet();
        });
        return result;
    }
    
    /**
     * Notifies the replicator that this node has become leader.
     * Sets leader state, resets followers to the current log tip, and sends
     * a no-op entry to commit prior-term entries (Raft §5.4.2).
     *
     * @param term the new leader's term (from election manager)
     */
    public void becomeLeader(long term) {
        // The term is taken from the election manager as given, not merged with max.
        this.currentTerm.set(term);
        this.isLeader = true;

        // Per-slot mode: no no-op entry and no pipeline
        if (perSlotMode) {
            // Same fallback as in normal mode: batches go through replicateToFollowers when peers
            // exist.
            this.pipeline = null;
            log.info("Batch Raft Replicator became leader in PER-SLOT mode (term={}, peers={}, dataLogSize={}, no §5.4.2 no-op replicated — data flows via replicateRawBatch from each slot owner)",
                term, peers.size(), dataLog.size());
            return;
        }

        // Set each follower's nextIndex past our log tip
        long lastIdx = dataLog.getLastIndex();
        long peerNextIdx = lastIdx + 1;
        for (RaftPeer peer : peers) {
            peer.reset(peerNextIdx);
        }

        // Send no-op entry to commit prior-term entries (§5.4.2)
        long noopIdx = nextLogIndex.getAndIncrement();
        RaftLogEntry noop = RaftLogEntry.noOp(term, noopIdx);
        dataLog.append(noop);
        // The no-op commits once the ack policy is met, the leader's own copy counting as one.
        // The sends are not awaited, since this runs on the election thread.
        int acksNeeded = config.ackPolicy().requiredAcks(config.replicationFactor()) - 1;
        if (acksNeeded <= 0 || peers.isEmpty() || !config.isReplicationEnabled()) {
            dataLog.commitAndApply(noopIdx);
        }
        java.util.concurrent.atomic.AtomicInteger acks = new java.util.concurrent.atomic.AtomicInteger();
        for (RaftPeer peer : peers) {
            peer.replicate(noopIdx, term, localNodeId, dataLog).thenAccept(ack -> {
                if (Boolean.TRUE.equals(ack) && acks.incrementAndGet() == acksNeeded) {
                    log.debug("No-op at index {} acknowledged by {} peers", noopIdx, acksNeeded);
                    dataLog.commitAndApply(noopIdx);
                    peers.forEach(p -> p.broadcastCommitIndex(term, localNodeId, dataLog));
                }
            });
        }

        // Create pipelined replicator if pipelining enabled and peers exist
        if (config.pipeliningEnabled() && !peers.isEmpty()) {
            this.pipeline = new ReplicationPipeline(
                config.maxInflightEntries(), peers, config, dataLog, asyncStateMachine);
            log.info("Pipelined replication enabled (maxInflight={})",
                config.maxInflightEntries());
        } else {
            // With no pipeline, onBatchReady falls back to replicateToFollowers when peers exist.
            this.pipeline = null;
        }

        log.info("Batch Raft Replicator became leader (term={}, peers={}, logSize={}, noopIndex={}, pipelining={})",
            term, peers.size(), dataLog.size(), noopIdx, pipeline != null);
    }
    
    /**
     * Continues the data log after {@code index}, which this node applied as a follower of an
     * earlier leader: when its own log ends before it, the log restarts there as from a snapshot
     * (new entries and each peer's next index follow it), so no committed index is written again.
     */
    public void continueAfter(long index, long term) {
        if (index < nextLogIndex.get()) return;
        dataLog.clear();
        dataLog.resetToSnapshot(index, term);
        nextLogIndex.set(index + 1);
        peers.forEach(p -> p.reset(index + 1));
    }

    /**
     * Notifies the replicator that this node is no longer leader.
     * Stops accepting new proposals and rejects pending write-buffer events.
     */
    public void stepDown() {
        // The flag is cleared first, so a batch flushed during draining is rejected by the leader
        // check in onBatchReady.
        this.isLeader = false;
        // The next leader settles the entries whose acks fell short.
        unackedEntries.clear();

        // Per-slot mode: nothing to drain
        if (perSlotMode) {
            this.pipeline = null;
            log.info("Batch Raft Replicator stepped down (PER-SLOT mode, dataLogSize={})",
                dataLog.size());
            return;
        }

        // Drain the replication pipeline: reject all in-flight entries
        ReplicationPipeline p = this.pipeline;
        if (p != null) {
            // In-flight pipeline entries are failed before buffered events, and both carry the
            // known leader id.
            p.failAll(new NotLeaderException(knownLeaderId));
            this.pipeline = null;
        }

        // Reject pending buffered events with NotLeaderException
        NotLeaderException cause = new NotLeaderException(knownLeaderId);
        int rejected = writeBuffer.rejectPending(cause);
        
        log.info("Batch Raft Replicator stepped down from leader (rejected {} pending events, log kept with {} entries)",
            rejected, dataLog.size());
    }

    /**
     * Enables per-slot mode: becoming leader skips the no-op entry and
     * pipeline setup, and stepping down skips draining pending work.
     */
    public void setPerSlotMode(boolean enabled) {
        this.perSlotMode = enabled;
    }

    /** Returns whether this replicator runs in per-slot applicator mode. */
    public boolean isPerSlotMode() {
        return perSlotMode;
    }

    /**
     * Returns the underlying async state machine for direct access.
     */
    public AsyncRaftStateMachine getAsyncStateMachine() {
        return asyncStateMachine;
    }

    /**
     * Returns the underlying Raft state machine.
     */
    public AsyncRaftStateMachine getStateMachine() {
        return asyncStateMachine;
    }

    /**
     * Returns the batch write buffer.
     */
    public BatchWriteBuffer getWriteBuffer() {
        return writeBuffer;
    }

    /**
     * Returns the data-path Raft log.
     */
    public DataRaftLog getDataLog() {
        return dataLog;
    }

    /**
     * Returns true if this replicator's node is the Raft leader.
     */
    public boolean isLeader() {
        return isLeader;
    }

    /**
     * Returns the current Raft term.
     */
    public long getCurrentTerm() {
        return currentTerm.get();
    }

    /**
     * Returns the next log index that will be assigned.
     */
    public long getNextLogIndex() {
        return nextLogIndex.get();
    }

    /**
     * Returns total number of batches proposed.
     */
    public long getTotalBatchesProposed() {
        return totalBatchesProposed.get();
    }
    
    /**
     * Replicates a single log entry asynchronously to all peers via AppendEntries.
     * Fire-and-forget — does not wait for acknowledgement, then advances the local commit index.
     *
     * @param entry the log entry to replicate
     */
    public void replicateEntryAsync(RaftLogEntry entry) {
        // When not leader or without peers, the entry is not appended locally either.
        if (!isLeader || peers.isEmpty()) {
            return;
        }

        // Append to data log (§5.3)
        dataLog.append(entry);
        metrics.recordReplication(entry.topic(), entry.partition(), 1);

        long term = currentTerm.get();
        // The commit index advances right after the sends, without waiting for any ack.
        for (RaftPeer peer : peers) {
            peer.replicate(entry.index(), term, localNodeId, dataLog);
        }

        // Advance local commit index now that we've appended + replicated
        dataLog.setCommitIndex(entry.index());

        // Broadcast the new commit index so followers apply the entry
        for (RaftPeer peer : peers) {
            peer.broadcastCommitIndex(term, localNodeId, dataLog);
        }
    }

    /**
     * Returns total number of batches committed.
     */
    public long getTotalBatchesCommitted() {
        return totalBatchesCommitted.get();
    }

    /**
     * Returns the replication configuration.
     */
    public ReplicationConfig getConfig() {
        return config;
    }

    /**
     * Sets the compaction threshold (number of entries between snapshots).
     */
    public void setCompactionThreshold(int threshold) {
        this.compactionThreshold = threshold;
    }

    /**
     * Compacts the Raft data log by removing entries up to the minimum of
     * the last applied index and the lowest matchIndex among live followers.
     * This prevents compacting entries that a follower might still need.
     *
     * @return number of entries removed
     */
    public int compact() {
        long appliedIdx = dataLog.getLastAppliedIndex();
        // A negative applied index means nothing has been applied yet, so there is nothing to
        // drop.
        if (appliedIdx < 0) return 0;

        // Safe compaction point: min(lastApplied, min(live follower matchIndexes))
        long safeCompactIndex = appliedIdx;
        if (!peers.isEmpty()) {
            long minMatch = getMinMatchIndexOfLivePeers();
            // When the live-peer scan returns -1, no follower bound applies and compaction runs up
            // to the applied index alone.
            if (minMatch >= 0) {
                safeCompactIndex = Math.min(appliedIdx, minMatch);
            }
        }

        if (safeCompactIndex < 0) return 0;

        int removed = dataLog.truncateBefore(safeCompactIndex);
        if (removed > 0) {
            // The marker moves only when entries were actually removed, so the threshold check
            // keeps triggering until a truncation removes something.
            lastSnapshotIndex.set(safeCompactIndex);
            log.info("DataRaftLog compacted: removed {} entries through index {} "
                + "(lastApplied={}, minMatch={})",
                removed, safeCompactIndex, appliedIdx,
                peers.isEmpty() ? "N/A" : getMinMatchIndex());
        }
        return removed;
    }

    /**
     * Checks if compaction threshold is reached and compacts if so.
     * Called after a batch is applied or submitted to the pipeline.
     */
    void maybeAutoCompact() {
        int threshold = compactionThreshold;
        if (threshold <= 0) return;

        long applied = dataLog.getLastAppliedIndex();
        long lastSnapshot = lastSnapshotIndex.get();
        if (applied - lastSnapshot >= threshold) {
            compact();
        }
    }

    /**
     * Creates serialized snapshot data for follower catch-up.
     * Gathers partition contents from the EventLog and serializes
     * a {@link DataPathSnapshot}.
     *
     * @param lastIndex the last log index to snapshot
     * @param lastTerm the term of the last log entry
     * @return serialized snapshot bytes, or null if serialization fails
     */
    byte[] createSnapshotData(long lastIndex, long lastTerm) {
        // The snapshot lock stays held across all partition reads and serialization. It is
        // released in finally, also when reading or serializing fails.
        asyncStateMachine.acquireSnapshotLock();
        try {
            // The snapshot holds the whole event log: labelled behind what was applied, the entries
            // after the label would be sent again, so it is made once the label reaches that.
            if (asyncStateMachine.getLastAppliedIndex() > lastIndex) {
                return null;
            }
            // Never claim more than the state machine has actually applied
            long safeIndex = Math.min(lastIndex, asyncStateMachine.getLastAppliedIndex());
            long safeTerm = (safeIndex < lastIndex) ? asyncStateMachine.getLastAppliedTerm() : lastTerm;
            List<DataPathSnapshot.PartitionSnapshot> partitions = new ArrayList<>();
            for (String topic : eventLog.getTopics()) {
                int partCount = eventLog.getPartitionCount(topic);
                for (int p = 0; p < partCount; p++) {
                    long baseOffset = eventLog.getBaseOffset(topic, p);
                    long latestOffset = eventLog.getLatestOffset(topic, p);
                    // A latest offset below 0 marks a partition with no events, which is left out
                    // of the snapshot.
                    if (latestOffset >= 0) {
                        // Read all events of the partition while the snapshot lock is held
                        List<StreamEvent> events = eventLog.read(topic, p, baseOffset,
                            (int) (latestOffset - baseOffset + 1));
                        partitions.add(new DataPathSnapshot.PartitionSnapshot(
                            topic, p, events, baseOffset, latestOffset));
                    }
                }
            }
            DataPathSnapshot snapshot = new DataPathSnapshot(safeIndex, safeTerm, partitions);
            byte[] data = snapshot.serialize();
            log.info("Created data-path snapshot: lastIndex={}, lastTerm={}, partitions={}, size={}B",
                safeIndex, safeTerm, partitions.size(), data.length);
            return data;
        } catch (Exception e) {
            log.error("Failed to create data-path snapshot: {}", e.getMessage(), e);
            // Failure is reported to the snapshot supplier's caller as null, not as an exception.
            return null;
        } finally {
            asyncStateMachine.releaseSnapshotLock();
        }
    }

    /**
     * Creates streaming snapshot chunks for transfer.
     * <p>Instead of serializing the entire state into a single byte array,
     * this method produces a list of smaller chunks. Each chunk contains
     * a subset of partitions, cut once its estimated size reaches the
     * chunk size.</p>
     *
     * @param lastIndex the last log index to snapshot
     * @param lastTerm  the term of the last log entry
     * @param chunkSize target bytes per chunk; non-positive uses the configured size
     * @return list of serialized chunk byte arrays, or null on failure
     */
    List<byte[]> createSnapshotChunks(long lastIndex, long lastTerm, int chunkSize) {
        // A chunk size of zero or less falls back to config.snapshotChunkSize().
        int effectiveChunkSize = chunkSize > 0 ? chunkSize : config.snapshotChunkSize();
        asyncStateMachine.acquireSnapshotLock();
        try {
            // The snapshot holds the whole event log: labelled behind what was applied, the entries
            // after the label would be sent again, so it is made once the label reaches that.
            if (asyncStateMachine.getLastAppliedIndex() > lastIndex) {
                return null;
            }
            // Never claim more than the state machine has actually applied
            long safeIndex = Math.min(lastIndex, asyncStateMachine.getLastAppliedIndex());
            long safeTerm = (safeIndex < lastIndex) ? asyncStateMachine.getLastAppliedTerm() : lastTerm;
            List<byte[]> chunks = new ArrayList<>();
            List<DataPathSnapshot.PartitionSnapshot> currentBatch = new ArrayList<>();
            int currentBatchEstimate = 0;

            // Topics are copied once so the loop runs over a fixed list.
            List<String> topics = new ArrayList<>(eventLog.getTopics());
            for (String topic : topics) {
                int partCount = eventLog.getPartitionCount(topic);
                for (int p = 0; p < partCount; p++) {
                    long baseOffset = eventLog.getBaseOffset(topic, p);
                    long latestOffset = eventLog.getLatestOffset(topic, p);
                    if (latestOffset >= 0) {
                        List<StreamEvent> events = eventLog.read(topic, p, baseOffset,
                            (int) (latestOffset - baseOffset + 1));
                        DataPathSnapshot.PartitionSnapshot ps =
                            new DataPathSnapshot.PartitionSnapshot(topic, p, events, baseOffset, latestOffset);
                        currentBatch.add(ps);
                        // Rough estimate: ~256 bytes per event + overhead
                        currentBatchEstimate += events.size() * 256 + 64;

                        if (currentBatchEstimate >= effectiveChunkSize) {
                            DataPathSnapshot partial = new DataPathSnapshot(
                                safeIndex, safeTerm, currentBatch);
                            chunks.add(partial.serialize());
                            currentBatch = new ArrayList<>();
                            currentBatchEstimate = 0;
                        }
                    }
                }
            }

            // Flush remaining partitions
            if (!currentBatch.isEmpty()) {
                DataPathSnapshot partial = new DataPathSnapshot(
                    safeIndex, safeTerm, currentBatch);
                chunks.add(partial.serialize());
            }

            // If no chunks were created (empty log), create one empty chunk
            if (chunks.isEmpty()) {
                DataPathSnapshot empty = new DataPathSnapshot(safeIndex, safeTerm, List.of());
                chunks.add(empty.serialize());
            }

            int totalBytes = chunks.stream().mapToInt(c -> c.length).sum();
            log.info("Created streaming snapshot: {} chunks, {} total bytes (chunkSize={}B, lastIndex={}, lastTerm={})",
                chunks.size(), totalBytes, effectiveChunkSize, safeIndex, safeTerm);
            return chunks;
        } catch (Exception e) {
            log.error("Failed to create streaming snapshot: {}", e.getMessage(), e);
            return null;
        } finally {
            asyncStateMachine.releaseSnapshotLock();
        }
    }

    /**
     * Returns the minimum matchIndex across all peers, or -1 if no peer
     * has a match yet.
     */
    public long getMinMatchIndex() {
        long min = Long.MAX_VALUE;
        boolean anyMatch = false;
        for (RaftPeer peer : peers) {
            long m = peer.getMatchIndex();
            if (m >= 0) {
                min = Math.min(min, m);
                anyMatch = true;
            }
        }
        // Also -1 when there are no peers.
        return anyMatch ? min : -1;
    }

    /** Peers silent longer than this are excluded from the compaction minimum. */
    static final long COMPACTION_LIVENESS_TIMEOUT_MS =
        Long.getLong("streamflow.raft.compaction.livenessTimeoutMs", 300_000L);

    /** Number of additional replication rounds for peers that have not acked. */
    private static final int MAX_BATCH_RETRIES = 2;

    /**
     * Returns the minimum matchIndex across live peers (those seen recently).
     * A peer is considered dead if its lastContactMs is older than
     * {@link #COMPACTION_LIVENESS_TIMEOUT_MS}. This prevents indefinite compaction
     * stall from a silently dead follower while healthy followers have moved on.
     */
    long getMinMatchIndexOfLivePeers() {
        int n = peers.size();
        long[] matchIndexes = new long[n];
        long[] lastContactMs = new long[n];
        boolean[] alive = new boolean[n];
        int i = 0;
        for (RaftPeer peer : peers) {
            matchIndexes[i] = peer.getMatchIndex();
            lastContactMs[i] = peer.getLastContactMs();
            alive[i] = peer.isAlive();
            i++;
        }
        return minLiveMatchIndex(
            matchIndexes, lastContactMs, alive,
            System.currentTimeMillis(), COMPACTION_LIVENESS_TIMEOUT_MS);
    }

    /**
     * Pure function that computes the minimum match index across live peers.
     * A peer is live when its {@code isAlive} flag is true AND its last contact
     * was within {@code livenessTimeoutMs}. Separated from the instance method
     * so liveness logic can be unit-tested without constructing a full replicator.
     *
     * @param matchIndexes   per-peer match indexes (−1 = no entries applied yet)
     * @param lastContactMs  per-peer last-contact timestamps (0 = never)
     * @param alive          per-peer alive flags
     * @param nowMs          current epoch millis (injectable for tests)
     * @param livenessTimeoutMs peers silent longer than this are ignored
     * @return minimum live match index, or −1 if no live peer has any match
     */
    static long minLiveMatchIndex(
            long[] matchIndexes, long[] lastContactMs, boolean[] alive,
            long nowMs, long livenessTimeoutMs) {
        // Example: match indexes {5, 9, -1}, last contacts {now-1000, now-400000, 0}, all alive,
        // timeout 300000. The second peer has been silent too long and the third has no match, so
        // the result is 5. With no qualifying peer the result is -1.
        long min = Long.MAX_VALUE;
        boolean any = false;
        for (int i = 0; i < matchIndexes.length; i++) {
            if (matchIndexes[i] < 0) continue;
            // A last contact of 0 means the peer was never heard from, so it never counts as live
            // even if its alive flag is set.
            boolean live = alive[i] && lastContactMs[i] > 0
                && (nowMs - lastContactMs[i]) <= livenessTimeoutMs;
            if (live) {
                min = Math.min(min, matchIndexes[i]);
                any = true;
            }
        }
        return any ? min : -1;
    }

    @Override
    public void close() {
        // Flush pending batches
        writeBuffer.flush();
        
        // Wait for async application to complete
        try {
            // The buffer is flushed first so its last batches reach the state machine. Up to 10
            // seconds are then allowed for applying, before the timer and state machine stop.
            asyncStateMachine.awaitCompletion(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        timerService.shutdown();
        try {
            // Running timer tasks get 5 seconds before shutdownNow interrupts them.
            if (!timerService.awaitTermination(5, TimeUnit.SECONDS)) {
                timerService.shutdownNow();
            }
        } catch (InterruptedException e) {
            timerService.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        asyncStateMachine.close();
        
        log.info("Batch Raft Replicator stopped. Batches proposed: {}, committed: {}, applied: {}",
            totalBatchesProposed.get(), totalBatchesCommitted.get(),
            asyncStateMachine.getTotalBatchesApplied());
    }

    /**
     * Called when a batch is ready to be replicated.
     *
     * <p>Without replicating peers the entry is committed and applied
     * synchronously. With a pipeline the entry is submitted to it; otherwise
     * it is replicated via {@link #replicateToFollowers} and, once the
     * required acks are in, applied asynchronously. If the acks cannot be
     * gathered, every pending future fails with a {@link ReplicationException}.
     */
    private void onBatchReady(BatchWriteBuffer.PendingBatch pendingBatch) {
        List<BatchWriteBuffer.PendingEvent> pendingEvents = pendingBatch.events();
        if (pendingEvents.isEmpty()) {
            return;
        }

        // If we're no longer the leader, reject all pending events immediately
        if (!isLeader) {
            // Events accepted while leader but flushed after a step-down end here, carrying the
            // known leader id.
            NotLeaderException cause = new NotLeaderException(knownLeaderId);
            for (BatchWriteBuffer.PendingEvent pe : pendingEvents) {
                pe.future().completeExceptionally(cause);
            }
            return;
        }

        // A buffered batch may mix topics/partitions; each goes out as its own entry.
        var groups = pendingBatch.byTopicPartition();
        if (groups.size() > 1) {
            groups.forEach(this::onBatchReady);
            return;
        }
        BatchWriteBuffer.PendingEvent first = pendingEvents.get(0);
        String topic = first.topic();
        int partition = first.partition();

        int size = pendingEvents.size();
        List<StreamEvent> events = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            events.add(pendingEvents.get(i).event());
        }

        long logIndex = nextLogIndex.getAndIncrement();
        long term = currentTerm.get();
        RaftLogEntry entry = RaftLogEntry.of(term, logIndex, topic, partition, events);
        totalBatchesProposed.incrementAndGet();

        // Append to data log (§5.3)
        dataLog.append(entry);

        // Fast path: no peers to replicate to — commit locally synchronously
        boolean hasPeers = !peers.isEmpty() && config.isReplicationEnabled();
        if (!hasPeers) {
            // Commit and apply run on the flushing thread, which waits in join until the offsets
            // are known.
            dataLog.commitAndApply(logIndex);
            try {
                CompletableFuture<List<Long>> result = asyncStateMachine.applySynchronous(entry);
                // join wraps a failure in CompletionException, and the catch hands that to every
                // future.
                List<Long> offsets = result.join();
                totalBatchesCommitted.incrementAndGet();
                // Offsets are matched to futures by position in the batch.
                for (int i = 0; i < size && i < offsets.size(); i++) {
                    pendingEvents.get(i).future().complete(offsets.get(i));
                }
            } catch (Exception e) {
                log.error("Failed to apply batch at Raft index {}", logIndex, e);
                for (int i = 0; i < size; i++) {
                    pendingEvents.get(i).future().completeExceptionally(e);
                }
            }
            return;
        }

        // Pipelined path: submit to pipeline for overlapping replication
        ReplicationPipeline p = this.pipeline;
        if (p != null) {
            // A false return means the pipeline took nothing, so every future fails here.
            // Compaction is checked only after a successful submit.
            boolean submitted = p.submit(entry, pendingEvents, term, localNodeId);
            metrics.recordReplication(topic, partition, submitted ? 1 : 0);
            if (!submitted) {
                ReplicationException ex = new ReplicationException(
                    "Pipeline full or interrupted for Raft index " + logIndex);
                for (int i = 0; i < size; i++) {
                    pendingEvents.get(i).future().completeExceptionally(ex);
                }
            } else {
                maybeAutoCompact();
            }
            return;
        }

        boolean committed = replicateToFollowers(entry);

        if (!committed) {
            log.error("Failed to achieve {} ack for batch at Raft index {}",
                config.ackPolicy(), logIndex);
            ReplicationException ex = new ReplicationException(
                "Failed to achieve " + config.ackPolicy() +
                " acknowledgement for Raft index " + logIndex);
            for (int i = 0; i < size; i++) {
                pendingEvents.get(i).future().completeExceptionally(ex);
            }
            unackedEntries.add(entry);
            return;
        }

        // Required acks received — apply to state machine asynchronously
        applyUnacked();
        asyncStateMachine.applyAsync(entry).whenComplete((offsets, throwable) -> {
            if (throwable != null) {
                log.error("Failed to apply committed batch at Raft index {}", logIndex, throwable);
                for (int i = 0; i < size; i++) {
                    pendingEvents.get(i).future().completeExceptionally(throwable);
                }
            } else {
                dataLog.markApplied(logIndex, term);
                totalBatchesCommitted.incrementAndGet();
                for (int i = 0; i < size && i < offsets.size(); i++) {
                    pendingEvents.get(i).future().complete(offsets.get(i));
                }
                log.debug("Batch committed: {} events at Raft index {} (acks={})",
                    size, logIndex, config.ackPolicy());
                // Compaction is checked after markApplied, so the check includes this entry.
                maybeAutoCompact();
            }
        });
    }

    /** Applies the entries whose acks fell short, now that a later commit covers them, as the followers do. */
    private void applyUnacked() {
        for (RaftLogEntry entry; (entry = unackedEntries.poll()) != null; ) {
            RaftLogEntry missed = entry;
            asyncStateMachine.applyAsync(missed).thenRun(() -> dataLog.markApplied(missed.index(), missed.term()));
        }
    }

    /**
     * Replicates a log entry to the peers and waits until the ack policy is
     * satisfied, re-sending to peers that have not acked up to
     * {@link #MAX_BATCH_RETRIES} more times. On success the commit index is
     * advanced and broadcast to all peers.
     *
     * @return true if the entry was committed (required acks received)
     */
    private boolean replicateToFollowers(RaftLogEntry entry) {
        metrics.recordReplication(entry.topic(), entry.partition(), 1);
        long term = currentTerm.get();
        // The leader counts as one ack, so only requiredAcks minus one follower acks are awaited.
        // With requiredAcks 3, two followers must answer true.
        int requiredAcks = config.ackPolicy().requiredAcks(config.replicationFactor());
        // Leader itself counts as 1 ack (already has the entry in its log)
        int leaderAck = 1;

        // When the leader's own copy meets the policy, the entry commits without waiting. The
        // replicate futures are dropped and their outcome has no effect on the result.
        if (leaderAck >= requiredAcks) {
            // Already have enough acks for single-node / low-RF
            for (RaftPeer peer : peers) {
                peer.replicate(entry.index(), term, localNodeId, dataLog);
            }
            dataLog.setCommitIndex(entry.index());
            // Even on fast path, broadcast commit index to all peers
            for (RaftPeer peer : peers) {
                peer.broadcastCommitIndex(term, localNodeId, dataLog);
            }
            return true;
        }

        // Need to wait for follower acks before committing.
        // Collect futures with a deadline to avoid blocking indefinitely,
        // and track which peers failed so we can retry them.
        int additionalAcksNeeded = requiredAcks - leaderAck;
        int totalAcksReceived = 0;

        List<RaftPeer> pendingPeers = new ArrayList<>(peers);
        // Up to MAX_BATCH_RETRIES + 1 rounds run, three with the current value. Acks add up across
        // rounds. With two acks needed, one ack in round 0 and one from a resent peer in round 1
        // commits the entry.
        for (int batchAttempt = 0; batchAttempt <= MAX_BATCH_RETRIES && !pendingPeers.isEmpty(); batchAttempt++) {
            if (batchAttempt > 0) {
                log.info("Batch retry {}/{} for entry index {} ({} peers pending)",
                    batchAttempt, MAX_BATCH_RETRIES, entry.index(), pendingPeers.size());
            }

            // Fire replicate to all pending peers
            List<CompletableFuture<Boolean>> replicationFutures = new ArrayList<>(pendingPeers.size());
            for (RaftPeer peer : pendingPeers) {
                replicationFutures.add(peer.replicate(entry.index(), term, localNodeId, dataLog));
            }

            // Scanning-pattern drain loop: check each future sequentially,
            // but bail out if the global deadline (replicationTimeoutMs) is hit
            // rather than blocking on every straggling peer individually.
            List<RaftPeer> stillPending = new ArrayList<>();
            // The deadline is reset for each round. A call that never reaches enough acks can
            // block the caller for about three times replicationTimeoutMs before returning false.
            long deadline = System.currentTimeMillis() + config.replicationTimeoutMs();
            for (int i = 0; i < replicationFutures.size(); i++) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    // Global deadline reached — mark all remaining as failed
                    for (int j = i; j < replicationFutures.size(); j++) {
                        stillPending.add(pendingPeers.get(j));
                    }
                    log.warn("Replication timeout waiting for ack (entry index={})", entry.index());
                    break;
                }
                try {
                    // Futures are awaited in peer order against the shared deadline. Time spent
                    // waiting on an early slow peer is taken from the later ones. Once the budget
                    // is used up, every peer from that position on counts as not having acked.
                    Boolean ack = replicationFutures.get(i).get(remaining, TimeUnit.MILLISECONDS);
                    if (!Boolean.TRUE.equals(ack)) {
                        stillPending.add(pendingPeers.get(i));
                    } else {
                        totalAcksReceived++;
                        // Early-exit as soon as the required acks are in
                        if (totalAcksReceived >= additionalAcksNeeded) {
                            dataLog.setCommitIndex(entry.index());
                            for (RaftPeer p : peers) {
                                p.broadcastCommitIndex(term, localNodeId, dataLog);
                            }
                            return true;
                        }
                    }
                } catch (TimeoutException e) {
                    // Remaining peers are stragglers — give up on them
                    for (int j = i; j < replicationFutures.size(); j++) {
                        stillPending.add(pendingPeers.get(j));
                    }
                    log.warn("Replication timeout waiting for ack (entry index={})", entry.index());
                    break;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Interruption ends replication at once with false and restores the flag for
                    // the caller.
                    return false;
                } catch (ExecutionException e) {
                    stillPending.add(pendingPeers.get(i));
                    log.warn("Replication to peer {} failed: {}", pendingPeers.get(i).getPeerId(), e.getCause().getMessage());
                }
            }

            // Only peers that answered false, failed or ran out of time are resent in the next
            // round. Peers that acked are not contacted again.
            pendingPeers = stillPending;

            // Already have the required acks — no need to retry
            if (totalAcksReceived >= additionalAcksNeeded) {
                dataLog.setCommitIndex(entry.index());
                for (RaftPeer p : peers) {
                    p.broadcastCommitIndex(term, localNodeId, dataLog);
                }
                return true;
            }
        }

        // After the last round the entry stays appended in dataLog but uncommitted, and its index
        // is not reused.
        return false; // Not all required acks received
    }

    /**
     * Returns the known leader's node ID, or null if unknown.
     */
    public String getKnownLeaderId() {
        return knownLeaderId;
    }

    /**
     * Returns the wired election manager, if any.
     */
    public RaftElectionManager getElectionManager() {
        return electionManager;
    }

    /**
     * If an election manager is wired, ensures this node is the leader.
     * Throws NotLeaderException otherwise. If no election manager is
     * wired, this is a no-op.
     */
    private void requireLeaderIfManaged() {
        // Without an election manager this check passes regardless of isLeader. Buffered batches
        // are still rejected in onBatchReady unless becomeLeader has set isLeader.
        // proposeBatchDirect has no such later check.
        if (electionManager != null && !isLeader) {
            throw new NotLeaderException(knownLeaderId);
        }
    }

    /**
     * Exception thrown when replication fails.
     */
    public static class ReplicationException extends RuntimeException {
        public ReplicationException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown when a write is attempted on a non-leader node.
     * Carries the known leader ID so callers can redirect.
     */
    public static class NotLeaderException extends RuntimeException {
        private final String leaderId;

        public NotLeaderException(String leaderId) {
            // The message names the leader only when it is known; getLeaderId returns null
            // otherwise.
            super("Not the leader" + (leaderId != null ? ". Leader is: " + leaderId : ""));
            this.leaderId = leaderId;
        }

        public String getLeaderId() {
            return leaderId;
        }
    }
}
