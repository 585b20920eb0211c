package com.cydato.core.replication;

import com.cydato.common.util.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single follower peer in the Raft cluster, from the leader's perspective.
 *
 * <p>Tracks per-follower state:
 * <ul>
 *   <li>{@code matchIndex} — Highest log index known to be replicated on this follower.</li>
 *   <li>{@code nextIndex} — Next log index to send to this follower.</li>
 *   <li>{@code lastContactMs} — Time of last successful RPC response (for health monitoring).</li>
 * </ul>
 *
 * <h3>Replication flow:</h3>
 * <pre>
 * 1. Leader sends AppendEntries(prevLogIndex, entries, leaderCommit)
 * 2. Follower validates prevLogIndex/prevLogTerm match
 * 3. If match: append entries, update matchIndex
 * 4. If mismatch: leader decrements nextIndex, retries with shorter history
 * </pre>
 *
 * <p>Thread safety: All mutable fields are atomic or volatile.
 */
public class RaftPeer {

    private static final Logger log = LoggerFactory.getLogger(RaftPeer.class);

    /**
     * Maximum number of consecutive log consistency failures before the peer
     * is marked as unhealthy. Does NOT apply to network errors.
     */
    private static final int MAX_RETRIES = 10;

    /**
     * Maximum number of consecutive network-level errors (connection failures,
     * timeouts) before the peer is temporarily marked as dead.
     * These errors are not proof the peer is dead — they may be transient.
     */
    private static final int MAX_NETWORK_RETRIES = 3;

    /** Base delay between network retries. Doubles on each successive failure. */
    private static final long NETWORK_RETRY_BASE_DELAY_MS = 50;

    private final String peerId;
    private final RaftTransport transport;

    /** Highest log index replicated on this follower */
    private final AtomicLong matchIndex = new AtomicLong(-1);

    /** Next log index to send to this follower */
    private final AtomicLong nextIndex = new AtomicLong(0);

    /** Timestamp of last successful contact */
    private volatile long lastContactMs = 0;

    /** Returns the transport used to reach this peer. */
    public RaftTransport getTransport() { return transport; }

    /** Total successfully replicated entries */
    private final AtomicLong totalReplicated = new AtomicLong(0);

    /** Total replication failures */
    private final AtomicLong totalFailures = new AtomicLong(0);

    /** Whether this follower is considered alive */
    private volatile boolean alive = true;

    /** Timestamp when the peer was last marked dead (for half-open probe). */
    private volatile long deadSinceMs = 0;

    /** Minimum cooldown before the circuit breaker allows a probe request. */
    private static final long CIRCUIT_BREAKER_COOLDOWN_MS = 5_000;

    /** Per-node circuit breaker — prevents hammering fully unreachable targets. */
    private final NodeCircuitBreaker circuitBreaker;

    /** Callback for discovering a higher term from a peer (triggers leader step-down). */
    private volatile StepDownCallback stepDownCallback;

    /** Callback to get a snapshot of the current state machine for InstallSnapshot RPCs. */
    private volatile SnapshotSupplier snapshotSupplier;

    /**
     * Callback to create streaming snapshot chunks for this peer.
     * Provides chunked snapshot data for InstallSnapshot RPCs.
     */
    private volatile StreamingSnapshotSupplier streamingSnapshotSupplier;

    /**
     * Callback invoked when a peer responds with a higher term.
     */
    @FunctionalInterface
    public interface StepDownCallback {
        /**
         * Called on the thread that completes the appendEntries future. newTerm is always greater
         * than the term the leader sent.
         */
        void onHigherTermDiscovered(long newTerm);
    }

    /**
     * Supplies snapshot data to send to lagging followers.
     * Called as {@code snapshotSupplier.createSnapshot(lastIndex, lastTerm)}.
     */
    @FunctionalInterface
    public interface SnapshotSupplier {
        /**
         * A null return is treated as failure, and no RPC is sent.
         */
        byte[] createSnapshot(long lastIncludedIndex, long lastIncludedTerm);
    }

    /**
     * Supplies streaming snapshot chunks to send to lagging followers.
     * Returns a list of chunk data arrays.
     */
    @FunctionalInterface
    public interface StreamingSnapshotSupplier {
        /**
         * Creates the snapshot chunks to send.
         *
         * @param lastIncludedIndex the last log index in the snapshot
         * @param lastIncludedTerm the term of the last entry in the snapshot
         * @param chunkSize target bytes per chunk; non-positive uses the supplier's configured size
         * @return list of chunk data arrays
         */
        java.util.List<byte[]> createSnapshotChunks(long lastIncludedIndex,
                                                     long lastIncludedTerm, int chunkSize);
    }

    /**
     * Rejects a blank peerId or a null transport. The breaker is created per peer, keyed by
     * peerId.
     */
    public RaftPeer(String peerId, RaftTransport transport) {
        this.peerId = Preconditions.requireNonBlank(peerId, "peerId");
        this.transport = Preconditions.requireNonNull(transport, "transport");
        this.circuitBreaker = NodeCircuitBreaker.withDefaults(peerId);
    }

    /**
     * Registers a callback for when this peer discovers a higher term.
     * The callback triggers the leader to step down.
     */
    public void setStepDownCallback(StepDownCallback callback) {
        this.stepDownCallback = callback;
    }

    /**
     * Replicates all entries up to {@code targetIndex} to this follower.
     *
     * <p>Requests are refused while the circuit breaker is open, and while the
     * peer is marked dead until the cooldown has passed, after which a single
     * probe is let through.
     *
     * @return future that completes with true if replication succeeded
     */
    public CompletableFuture<Boolean> replicate(long targetIndex, long term,
                                                  String leaderId, DataRaftLog leaderLog) {
        // Check circuit breaker
        if (!circuitBreaker.allowRequest()) return CompletableFuture.completedFuture(false);

        // Two gates run in order: the circuit breaker first, then the dead-peer cooldown. For
        // example, a peer marked dead at t=1000 refuses every call until t=6000, and the first
        // call at or after 6000 goes through as a probe.
        if (!alive) {
            long elapsed = System.currentTimeMillis() - deadSinceMs;
            if (elapsed < CIRCUIT_BREAKER_COOLDOWN_MS) {
                return CompletableFuture.completedFuture(false);
            }
            // Half-open: allow a probe request through
            log.info("Circuit breaker probe for peer {} (dead for {}ms)", peerId, elapsed);
            // Once alive is set here, later calls skip the cooldown check until a failure path
            // marks the peer dead again and resets deadSinceMs.
            alive = true;
        }

        // Both attempt counters start at zero, so each replicate call gets a fresh retry budget.
        return sendBatchWithRetry(targetIndex, term, leaderId, leaderLog, 0, 0);
    }

    /**
     * Sets the snapshot supplier used for InstallSnapshot RPCs.
     */
    public void setSnapshotSupplier(SnapshotSupplier supplier) {
        this.snapshotSupplier = supplier;
    }

    /**
     * Sets the streaming snapshot supplier for chunked InstallSnapshot RPCs.
     */
    public void setStreamingSnapshotSupplier(StreamingSnapshotSupplier supplier) {
        this.streamingSnapshotSupplier = supplier;
    }

    /**
     * Sends an InstallSnapshot RPC to transfer the full state machine snapshot
     * when this follower is too far behind for normal log replication.
     *
     * <p>On success, updates matchIndex and nextIndex.
     *
     * @param term the leader's current term
     * @param leaderId the leader's node ID
     * @param lastIncludedIndex the last log index in the snapshot
     * @param lastIncludedTerm the term of the last entry in the snapshot
     * @return future that completes with true if the follower accepted the snapshot
     */
    public CompletableFuture<Boolean> installSnapshot(long term, String leaderId,
                                                        long lastIncludedIndex,
                                                        long lastIncludedTerm) {
        // Prefer streaming snapshot if available
        StreamingSnapshotSupplier streamingSupplier = this.streamingSnapshotSupplier;
        // The streaming supplier takes precedence, and the blob supplier is used only when none is
        // set. Reading the field into a local keeps one value even if a setter runs concurrently.
        if (streamingSupplier != null) {
            return installSnapshotStreaming(term, leaderId, lastIncludedIndex,
                    lastIncludedTerm, streamingSupplier);
        }

        // Fall back to single-blob snapshot
        SnapshotSupplier supplier = this.snapshotSupplier;
        if (supplier == null) {
            log.warn("No snapshot supplier for peer {} — cannot send snapshot", peerId);
            return CompletableFuture.completedFuture(false);
        }

        // The supplier runs synchronously on the calling thread, before any RPC is sent.
        byte[] snapshotData = supplier.createSnapshot(lastIncludedIndex, lastIncludedTerm);
        if (snapshotData == null) {
            log.warn("Snapshot supplier returned null for peer {} at index {}", peerId, lastIncludedIndex);
            return CompletableFuture.completedFuture(false);
        }

        return transport.installSnapshot(peerId, term, leaderId,
                lastIncludedIndex, lastIncludedTerm, snapshotData)
                .thenApply(accepted -> {
                    // An accepted snapshot covers everything through lastIncludedIndex. For
                    // example, lastIncludedIndex 99 gives matchIndex 99 and nextIndex 100. A
                    // rejection leaves the indices, alive and the failure count unchanged.
                    if (accepted) {
                        matchIndex.set(lastIncludedIndex);
                        nextIndex.set(lastIncludedIndex + 1);
                        lastContactMs = System.currentTimeMillis();
                        alive = true;
                        log.info("Peer {} accepted snapshot (lastIndex={}, lastTerm={})",
                                peerId, lastIncludedIndex, lastIncludedTerm);
                    } else {
                        log.warn("Peer {} rejected snapshot (lastIndex={})", peerId, lastIncludedIndex);
                    }
                    return accepted;
                })
                .exceptionally(ex -> {
                    // Transport failures surface as false, so callers only ever see true or false.
                    log.error("Failed to send snapshot to peer {}: {}", peerId, ex.getMessage());
                    return false;
                });
    }

    /**
     * Streams snapshot chunks to the follower sequentially.
     */
    private CompletableFuture<Boolean> installSnapshotStreaming(long term, String leaderId,
                                                                  long lastIncludedIndex,
                                                                  long lastIncludedTerm,
                                                                  StreamingSnapshotSupplier supplier) {
        java.util.List<byte[]> chunks;
        try {
            // Chunk size 0 asks for the configured chunk size. An exception from the supplier
            // becomes false instead of propagating.
            chunks = supplier.createSnapshotChunks(lastIncludedIndex, lastIncludedTerm, 0);
        } catch (Exception e) {
            log.error("Failed to create snapshot chunks for peer {}: {}", peerId, e.getMessage());
            return CompletableFuture.completedFuture(false);
        }

        // A null or empty chunk list counts as failure, and no chunk is sent.
        if (chunks == null || chunks.isEmpty()) {
            log.warn("Streaming snapshot supplier returned empty for peer {} at index {}",
                    peerId, lastIncludedIndex);
            return CompletableFuture.completedFuture(false);
        }

        int totalChunks = chunks.size();
        log.info("Streaming snapshot to peer {}: {} chunks, lastIndex={}, lastTerm={}",
                peerId, totalChunks, lastIncludedIndex, lastIncludedTerm);

        // Send chunks sequentially
        CompletableFuture<Boolean> chain = CompletableFuture.completedFuture(true);
        // Byte position of each chunk within the snapshot, summed from the lengths of the earlier
        // chunks. For example, chunks of 4096, 4096 and 100 bytes get offsets 0, 4096 and 8192.
        long offset = 0;
        for (int i = 0; i < totalChunks; i++) {
            final int chunkIdx = i;
            // Loop values are copied into finals because the lambda runs later, after the loop has
            // already moved on.
            final long chunkOffset = offset;
            final byte[] chunkData = chunks.get(i);
            // Only the last chunk carries done=true.
            final boolean isDone = (i == totalChunks - 1);

            // Each chunk waits on the previous chunk's result, so chunks go out one at a time and
            // in order. After the first refusal the later stages complete with false without
            // sending anything.
            chain = chain.thenCompose(prevOk -> {
                // A null result counts as a refusal, as false does.
                if (!Boolean.TRUE.equals(prevOk)) {
                    return CompletableFuture.completedFuture(false);
                }
                SnapshotChunk chunk = SnapshotChunk.of(term, leaderId,
                        lastIncludedIndex, lastIncludedTerm,
                        chunkOffset, chunkData, isDone, chunkIdx, totalChunks);
                return transport.installSnapshotChunk(peerId, chunk);
            });

            offset += chunkData.length;
        }

        // Indices advance only if every chunk was accepted. An exception while sending any chunk
        // skips the remaining stages and is turned into false here.
        return chain.thenApply(accepted -> {
            if (accepted) {
                matchIndex.set(lastIncludedIndex);
                nextIndex.set(lastIncludedIndex + 1);
                lastContactMs = System.currentTimeMillis();
                alive = true;
                log.info("Peer {} accepted streaming snapshot ({} chunks, lastIndex={}, lastTerm={})",
                        peerId, totalChunks, lastIncludedIndex, lastIncludedTerm);
            } else {
                log.warn("Peer {} rejected streaming snapshot at some chunk", peerId);
            }
            return accepted;
        }).exceptionally(ex -> {
            log.error("Failed to stream snapshot to peer {}: {}", peerId, ex.getMessage());
            return false;
        });
    }

    /**
     * Sends entries from nextIndex up to targetIndex in AppendEntries batches.
     *
     * <p>On a log consistency failure (prevLogTerm mismatch) nextIndex is backed off
     * and the call recurses to find the point of log divergence. After a successful
     * batch, the call recurses while entries up to targetIndex remain.
     *
     * <p>Network errors are retried separately with exponential backoff.
     *
     * @param targetIndex the inclusive upper bound
     * @param term the leader's current term
     * @param leaderId the leader's node ID
     * @param leaderLog the leader's log
     * @param consistencyAttempt number of consecutive consistency (prevLogTerm) failures
     * @param networkAttempt number of consecutive network-level failures
     */
    private CompletableFuture<Boolean> sendBatchWithRetry(long targetIndex, long term,
                                                            String leaderId, DataRaftLog leaderLog,
                                                            int consistencyAttempt, int networkAttempt) {
        // nextIndex is read fresh on every recursion, so backoff and success updates from earlier
        // rounds take effect. A follower that already holds targetIndex needs nothing more.
        // Every exit records its outcome on the breaker, so a half-open probe always settles it.
        long nextIdx = nextIndex.get();
        if (nextIdx > targetIndex) {
            circuitBreaker.recordSuccess();
            return CompletableFuture.completedFuture(true);
        }

        // Check if the entry we need has been compacted
        RaftLogEntry firstEntry = leaderLog.getEntry(nextIdx);
        if (firstEntry == null) {
            // The entry may have been compacted — follower needs a snapshot
            long compactedThrough = leaderLog.getCompactedThroughIndex();
            // A negative compactedThrough means nothing has been compacted.
            if (compactedThrough >= 0 && nextIdx <= compactedThrough) {
                log.info("Entry at index {} compacted for peer {} (compactedThrough={}), sending snapshot",
                        nextIdx, peerId, compactedThrough);
                // The snapshot holds the whole event log, so it is labelled with what the leader
                // applied, not the compaction point; later entries are then not sent again.
                return installSnapshot(term, leaderId, leaderLog.getLastAppliedIndex(), leaderLog.getLastAppliedTerm())
                        .thenCompose(accepted -> {
                            // After an accepted snapshot, nextIndex is the applied index + 1, and
                            // any entries left up to targetIndex are sent with fresh counters.
                            if (accepted && nextIndex.get() <= targetIndex) {
                                // After snapshot, try sending remaining entries
                                return sendBatchWithRetry(targetIndex, term, leaderId, leaderLog, 0, 0);
                            }
                            if (accepted) circuitBreaker.recordSuccess(); else circuitBreaker.recordFailure();
                            return CompletableFuture.completedFuture(accepted);
                        });
            }
            // The entry is neither present nor compacted: fail without changing indices, alive or
            // the failure count.
            log.warn("Entry at index {} not found in leader log for peer {}", nextIdx, peerId);
            circuitBreaker.recordFailure();
            return CompletableFuture.completedFuture(false);
        }

        // Build batch of consecutive entries from nextIdx to targetIndex
        List<RaftLogEntry> batch = new ArrayList<>();
        // One RPC carries the whole range up to targetIndex unless a gap ends the batch early. The
        // success path then recurses for the rest.
        for (long idx = nextIdx; idx <= targetIndex; idx++) {
            RaftLogEntry entry = leaderLog.getEntry(idx);
            if (entry == null) break;
            log.trace("Preparing replication for peer {} entry at index {}", peerId, entry.index());
            batch.add(entry);
        }

        // The batch is empty only if the first entry disappeared between the lookup above and this
        // loop.
        if (batch.isEmpty()) {
            circuitBreaker.recordFailure();
            return CompletableFuture.completedFuture(false);
        }

        long prevLogIndex = nextIdx - 1;
        // At the start of the log prevLogIndex is -1, and term 0 is sent with it.
        long prevLogTerm = prevLogIndex >= 0 ? leaderLog.getTermAt(prevLogIndex) : 0;
        long leaderCommit = leaderLog.getCommitIndex();

        return transport.appendEntries(peerId, term, leaderId, prevLogIndex, prevLogTerm,
                batch, leaderCommit)
                .thenCompose(response -> {
                    // If peer responded with a higher term, step down
                    if (response.term() > term) {
                        // On a higher term no peer state is changed, but the peer did answer. If no
                        // callback is registered, the call simply returns false.
                        circuitBreaker.recordSuccess();
                        StepDownCallback cb = stepDownCallback;
                        if (cb != null) {
                            log.info("Peer {} responded with higher term {} (ours={}), stepping down",
                                    peerId, response.term(), term);
                            cb.onHigherTermDiscovered(response.term());
                        }
                        return CompletableFuture.completedFuture(false);
                    }

                    if (response.success()) {
                        // Advance matchIndex past the entire batch
                        RaftLogEntry lastEntry = batch.get(batch.size() - 1);
                        matchIndex.set(lastEntry.index());
                        nextIndex.set(lastEntry.index() + 1);
                        lastContactMs = System.currentTimeMillis();
                        totalReplicated.addAndGet(batch.size());
                        alive = true;
                        circuitBreaker.recordSuccess();

                        log.debug("Peer {} acknowledged entry at index {} ({} entries)",
                                peerId, lastEntry.index(), batch.size());

                        // Recurse if there are more entries to send
                        if (lastEntry.index() < targetIndex) {
                            // The counters reset because the follower made progress.
                            return sendBatchWithRetry(targetIndex, term, leaderId, leaderLog, 0, 0);
                        }
                        return CompletableFuture.completedFuture(true);
                    } else {
                        // Log inconsistency — retry with progressively shorter history
                        if (consistencyAttempt < MAX_RETRIES) {
                            // Backs off one position per rejection and never goes below 0. With
                            // MAX_RETRIES = 10, nextIndex can move back at most 10 places per
                            // replicate call before the peer is marked dead. The network counter
                            // restarts at 0 because this RPC did reach the peer.
                            long newNext = nextIndex.updateAndGet(n -> Math.max(0, n - 1));
                            log.debug("Peer {} rejected at index {}, nextIndex decremented to {}, retry {}/{}",
                                    peerId, prevLogIndex, newNext,
                                    consistencyAttempt + 1, MAX_RETRIES);
                            return sendBatchWithRetry(targetIndex, term, leaderId, leaderLog,
                                    consistencyAttempt + 1, 0);
                        }
                        log.warn("Peer {} rejected after {} retries", peerId, MAX_RETRIES);
                        // Marking the peer dead starts the cooldown that replicate checks.
                        alive = false;
                        deadSinceMs = System.currentTimeMillis();
                        totalFailures.incrementAndGet();
                        circuitBreaker.recordFailure();
                        return CompletableFuture.completedFuture(false);
                    }
                })
                .exceptionally(ex -> null)  // signal: network error
                .thenCompose(result -> {
                    if (result != null) {
                        return CompletableFuture.completedFuture(result);
                    }
                    // Network error — retry with exponential backoff
                    if (networkAttempt < MAX_NETWORK_RETRIES) {
                        // The delay is 50 * 2^networkAttempt, so retries wait 50, 100 and 200 ms,
                        // and a fourth network failure marks the peer dead. The consistency
                        // counter is carried over unchanged across network retries.
                        long delayMs = NETWORK_RETRY_BASE_DELAY_MS * (1L << networkAttempt);
                        log.warn("Replication to peer {} failed (network), retry {}/{} in {}ms",
                                peerId, networkAttempt + 1, MAX_NETWORK_RETRIES, delayMs);
                        return delayedFuture(delayMs)
                                .thenCompose(ignored -> sendBatchWithRetry(
                                        targetIndex, term, leaderId, leaderLog,
                                        consistencyAttempt, networkAttempt + 1));
                    }
                    // After max network retries, mark peer as temporarily dead
                    log.warn("Replication to peer {} failed after {} network retries", peerId, MAX_NETWORK_RETRIES);
                    totalFailures.incrementAndGet();
                    alive = false;
                    deadSinceMs = System.currentTimeMillis();
                    circuitBreaker.recordFailure();
                    return CompletableFuture.completedFuture(false);
                });
    }

    /**
     * Returns a future that completes after the given delay in milliseconds.
     */
    private static CompletableFuture<Void> delayedFuture(long delayMs) {
        // delayedExecutor schedules the empty task, so no thread is blocked during the wait.
        return CompletableFuture.runAsync(() -> {}, CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS));
    }

    /**
     * Sends a heartbeat (empty AppendEntries) with the current commit index
     * to this follower, so followers learn about commit index advancement
     * even when no new client requests arrive.
     *
     * <p>This is fire-and-forget — failures are logged at debug level.
     * The main replication path via replicate() handles critical failures.
     *
     * @param term the leader's current term
     * @param leaderId the leader's node ID
     * @param leaderLog the leader's log (to read commit index and prevLog info)
     */
    public void broadcastCommitIndex(long term, String leaderId, DataRaftLog leaderLog) {
        // Uses the same prevLog position as the next replication would. The response is ignored,
        // so a heartbeat never changes indices, alive or the breaker, and a higher term in its
        // reply is not acted on.
        long prevLogIndex = nextIndex.get() - 1;
        long prevLogTerm = prevLogIndex >= 0 ? leaderLog.getTermAt(prevLogIndex) : 0;
        long leaderCommit = leaderLog.getCommitIndex();

        transport.appendEntries(peerId, term, leaderId, prevLogIndex, prevLogTerm,
                java.util.List.of(), leaderCommit)
                .exceptionally(ex -> {
                    log.debug("Commit broadcast to {} failed: {}", peerId, ex.getMessage());
                    return null;
                });
    }

    // ========================================================================
    // Accessors
    // ========================================================================

    public String getPeerId() { return peerId; }
    public long getMatchIndex() { return matchIndex.get(); }
    public long getNextIndex() { return nextIndex.get(); }
    public long getLastContactMs() { return lastContactMs; }
    public long getTotalReplicated() { return totalReplicated.get(); }
    public long getTotalFailures() { return totalFailures.get(); }
    public boolean isAlive() { return alive; }

    /**
     * Returns the circuit breaker for this peer.
     */
    public NodeCircuitBreaker getCircuitBreaker() { return circuitBreaker; }

    /**
     * Returns the replication lag in milliseconds (time since last successful contact),
     * or -1 if the peer has never been contacted.
     */
    public long getLagMs() {
        // 0 marks a peer that has never been contacted.
        return lastContactMs > 0 ? System.currentTimeMillis() - lastContactMs : -1;
    }

    /**
     * Resets the follower's replication progress, starting again at the given next index.
     */
    public void reset(long nextLogIndex) {
        // Only the indices and alive are reset. deadSinceMs, the counters and the circuit breaker
        // keep their state.
        nextIndex.set(nextLogIndex);
        matchIndex.set(-1);
        alive = true;
    }

    @Override
    public String toString() {
        return "RaftPeer{id='%s', matchIndex=%d, nextIndex=%d, alive=%s}"
                .formatted(peerId, matchIndex.get(), nextIndex.get(), alive);
    }
}
