package com.cydato.core.cluster;

import com.cydato.core.replication.RaftTransport;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Leader-side class that replicates controller log entries and snapshots to followers.
 *
 * <p>Protocol:
 * <ol>
 *   <li>Leader appends entry to local ControllerRaftLog</li>
 *   <li>For each peer: sends ControllerAppendEntries from peer's nextIndex</li>
 *   <li>If peer is too far behind, sends InstallSnapshot instead</li>
 *   <li>When majority acks an index, advance commitIndex</li>
 *   <li>Broadcast updated commitIndex to all followers</li>
 * </ol>
 */
public final class ControllerReplicator {

    private static final Logger log = LoggerFactory.getLogger(ControllerReplicator.class);

    /**
     * When true (default), a follower's rejected heartbeat causes the
     * leader to back {@code nextIndex} toward zero so a previously
     * partitioned follower can catch up the entries it missed. Disable
     * with {@code -Dstreamflow.controller.rejoin.enabled=false}.
     */
    private static final boolean REJOIN_HEAL = !"false".equalsIgnoreCase(
            System.getProperty("streamflow.controller.rejoin.enabled", "true"));

    private final String localNodeId;
    private final ControllerRaftLog raftLog;
    private final RaftTransport transport;
    private final CopyOnWriteArrayList<String> peerIds;

    /** Supplier for snapshot data. */
    private volatile SnapshotSupplier snapshotSupplier;

    /** Per-peer tracking. */
    private final Map<String, Long> nextIndex = new ConcurrentHashMap<>();
    /**
     * -1 means no entry is confirmed on that peer.
     */
    private final Map<String, Long> matchIndex = new ConcurrentHashMap<>();

    /** Listeners notified on commit index advancement. */
    private final List<CommitListener> commitListeners = new CopyOnWriteArrayList<>();

    /**
     * These are extra attempts after the first, so one append round makes at most 11 sends per
     * peer. Each retry starts from the nextIndex that the previous rejection lowered.
     */
    private static final int MAX_RETRIES = 10;

    public ControllerReplicator(String localNodeId, ControllerRaftLog raftLog,
                                 RaftTransport transport, List<String> peerIds) {
        this.localNodeId = localNodeId;
        this.raftLog = raftLog;
        this.transport = transport;
        // A copy, so later changes to the caller's list are not seen; addPeer adds joined nodes.
        this.peerIds = new CopyOnWriteArrayList<>(peerIds);

        // Initialize nextIndex/matchIndex for all peers
        long lastIndex = raftLog.getLastIndex();
        for (String peer : peerIds) {
            // nextIndex starts optimistically at the leader's tail. A lagging follower is found
            // through rejections that walk nextIndex back.
            nextIndex.put(peer, lastIndex + 1);
            matchIndex.put(peer, -1L);
        }
    }

    /**
     * Set the snapshot supplier.
     */
    public void setSnapshotSupplier(SnapshotSupplier supplier) {
        this.snapshotSupplier = supplier;
    }

    /**
     * Replicate a newly appended entry to all peers. Returns when a
     * majority of nodes (including leader) have acknowledged.
     *
     * @param entry the entry to replicate (already appended to raftLog)
     * @param term  current controller term (leader's own)
     * @return future that completes when majority ack received
     */
    public CompletableFuture<Void> replicate(ControllerLogEntry entry, long term) {
        // With no peers the leader alone is a majority, so this commits the highest entry of the
        // current term without any network call.
        if (peerIds.isEmpty()) {
            // Single-node: the leader alone forms the majority
            return advanceCommitIndex(term);
        }

        // One read of the peers, so a peer added meanwhile cannot change the count mid-loop.
        CompletableFuture<?>[] futures = peerIds.stream()
                .map(peer -> sendAppendEntries(peer, term)).toArray(CompletableFuture[]::new);

        // Wait for majority — leader counts as one (itself)
        int majority = (futures.length + 1) / 2;
        // The majority count covers followers only, because the leader is counted implicitly. With
        // 2 peers, (3)/2 = 1 follower ack gives 2 of 3. With 4 peers, 5/2 = 2 follower acks gives
        // 3 of 5.
        return waitForMajority(futures, majority, term);
    }

    /**
     * Send AppendEntries to a single peer, sending all entries from peer's
     * nextIndex to the current head of the log.
     */
    private CompletableFuture<Boolean> sendAppendEntries(String peerId, long term) {
        return sendAppendEntriesWithRetry(peerId, term, 0);
    }

    private CompletableFuture<Boolean> sendAppendEntriesWithRetry(String peerId, long term, int attempt) {
        long nextIdx = nextIndex.getOrDefault(peerId, 0L);
        long prevLogIndex = nextIdx - 1;
        long prevLogTerm = prevLogIndex >= 0 ? raftLog.getTermAt(prevLogIndex) : 0;

        // If we need an entry that's been compacted, send InstallSnapshot instead
        if (prevLogIndex > 0 && prevLogTerm == 0 && prevLogIndex < raftLog.getCompactedThroughIndex()) {
            // A zero term at a positive index below the compaction point is taken to mean the
            // entry is no longer in the log. Only a snapshot can then move the peer forward.
            return sendInstallSnapshot(peerId, term);
        }

        // Get all entries to send
        List<ControllerLogEntry> entriesToSend = raftLog.getEntries(nextIdx);

        // This is read once before the chain, so every entry in this round carries the same commit
        // index even if it advances meanwhile.
        long leaderCommit = raftLog.getCommitIndex();

        if (entriesToSend.isEmpty()) {
            // No entries to send — this is a commit index broadcast
            return transport.appendControllerEntry(peerId, term, localNodeId,
                prevLogIndex, prevLogTerm, null, leaderCommit);
        }

        // Send entries one at a time (sequentially, not in parallel)
        CompletableFuture<Boolean> chain = CompletableFuture.completedFuture(true);
        for (ControllerLogEntry entry : entriesToSend) {
            // Each send starts only after the previous one was accepted. The first rejection turns
            // every later step into an immediate false, so no entry is sent past a gap.
            chain = chain.thenCompose(accepted -> {
                if (!accepted) return CompletableFuture.completedFuture(false);
                long entryPrevIndex = entry.index() - 1;
                // Each entry carries its own predecessor. For index 0 the predecessor is -1 with
                // term 0.
                long entryPrevTerm = entryPrevIndex >= 0 ? raftLog.getTermAt(entryPrevIndex) : 0;
                byte[] data = entry.serialize();
                return transport.appendControllerEntry(peerId, term, localNodeId,
                    entryPrevIndex, entryPrevTerm, data, leaderCommit)
                    .thenApply(success -> {
                        if (success) {
                            // Both indexes move only on acceptance, and only up to this entry.
                            nextIndex.put(peerId, entry.index() + 1);
                            matchIndex.put(peerId, entry.index());
                            log.debug("Replicated entry {} to {}", entry.index(), peerId);
                        } else {
                            // Decrement nextIndex and retry
                            long current = nextIndex.getOrDefault(peerId, 1L);
                            // Clamped at 0. The retry below resends from this lower index.
                            nextIndex.put(peerId, Math.max(0, current - 1));
                            log.debug("Entry rejected by {}, decremented nextIndex to {}", peerId, nextIndex.get(peerId));
                        }
                        return success;
                    });
            });
        }

        // After chain completes, retry if needed
        return chain.thenCompose(success -> {
            // A transport exception skips this step and propagates as is. Only a false reply is
            // retried.
            if (!success && attempt < MAX_RETRIES) {
                log.debug("Retrying AppendEntries to {} (attempt {}/{})", peerId, attempt + 1, MAX_RETRIES);
                return sendAppendEntriesWithRetry(peerId, term, attempt + 1);
            }
            return CompletableFuture.completedFuture(success);
        });
    }

    /**
     * Wait for majority of futures to complete successfully.
     */
    private CompletableFuture<Void> waitForMajority(CompletableFuture<?>[] futures,
                                                      int required, long term) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        AtomicInteger successes = new AtomicInteger(0);
        AtomicInteger completed = new AtomicInteger(0);
        int total = futures.length;

        if (total == 0) {
            result.complete(null);
            return result;
        }

        for (CompletableFuture<?> future : futures) {
            future.whenComplete((v, ex) -> {
                // A failed or rejected send still counts toward completed, so the result waits on
                // no peer beyond its own future.
                if (ex == null && Boolean.TRUE.equals(v)) {
                    successes.incrementAndGet();
                }
                int done = completed.incrementAndGet();

                // Check if we have majority (including leader's own implicit success)
                boolean reachedMajority = successes.get() >= required;
                // This also fires once every peer has answered without reaching the required
                // count. advanceCommitIndex then decides from matchIndex alone whether anything
                // commits, and the result fails because no majority acknowledged.
                if (!result.isDone() && (reachedMajority || done == total)) {
                    // Advance commit index before completing
                    advanceCommitIndex(term).whenComplete((r, e) -> {
                        if (e != null) {
                            result.completeExceptionally(e);
                        } else if (!reachedMajority) {
                            result.completeExceptionally(new IllegalStateException(
                                "Entry not acknowledged by a majority of peers"));
                        } else {
                            result.complete(null);
                        }
                    });
                }
            });
        }

        return result;
    }

    /**
     * Try to advance the commit index based on matchIndex from followers.
     * Finds the highest index N where a majority of nodes have matchIndex >= N
     * and log[N].term == currentTerm.
     */
    private CompletableFuture<Void> advanceCommitIndex(long term) {
        long lastIndex = raftLog.getLastIndex();
        long currentCommit = raftLog.getCommitIndex();

        // The scan runs downward, so the first index that qualifies is the highest, and the break
        // stops there.
        for (long n = lastIndex; n > currentCommit; n--) {
            // Only commit entries from our current term (Raft safety rule)
            if (raftLog.getTermAt(n) != term) continue;

            // Count how many nodes have this index
            int replicatedCount = 1; // leader itself
            for (String peer : peerIds) {
                if (matchIndex.getOrDefault(peer, -1L) >= n) {
                    replicatedCount++;
                }
            }

            int clusterSize = peerIds.size() + 1;
            // This is a strict majority. With 5 nodes, replicatedCount must exceed 2, so the
            // leader plus 2 peers. With no peers, 1 > 0 commits on the leader alone.
            if (replicatedCount > clusterSize / 2) {
                try {
                    raftLog.setCommitIndex(n);
                    log.info("Commit index advanced to {} (replicated to {}/{})",
                        n, replicatedCount, clusterSize);
                    // Listeners run only after the index is persisted, and before the broadcast. A
                    // failed persist skips both.
                    notifyCommitListeners(n);

                    // Broadcast the new commit index to followers
                    broadcastCommitIndex(term);
                } catch (IOException e) {
                    log.error("Failed to persist commit index: {}", e.getMessage());
                    // The failure reaches the replicate() caller through waitForMajority.
                    return CompletableFuture.failedFuture(e);
                }
                break;
            }
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Broadcast the current commit index to all followers (via empty AppendEntries).
     */
    private void broadcastCommitIndex(long term) {
        long leaderCommit = raftLog.getCommitIndex();
        for (String peerId : peerIds) {
            // Each peer gets the prevLogIndex that matches its current nextIndex, so the
            // consistency check lines up with what was last sent.
            long nextIdx = nextIndex.getOrDefault(peerId, 0L);
            long prevLogIndex = nextIdx - 1;
            long prevLogTerm = prevLogIndex >= 0 ? raftLog.getTermAt(prevLogIndex) : 0;

            // Fire and forget — commit index will also be carried by next real entry
            transport.appendControllerEntry(peerId, term, localNodeId,
                prevLogIndex, prevLogTerm, null, leaderCommit)
                .exceptionally(ex -> {
                    log.debug("Commit broadcast to {} failed: {}", peerId, ex.getMessage());
                    return false;
                });
        }
    }

    /**
     * Send empty AppendEntries as heartbeat to all peers.
     *
     * <p>If a peer is behind (nextIndex &lt;= lastIndex), sends the pending entries
     * to catch it up. Only falls back to an empty heartbeat when the peer is fully
     * caught up. If {@code prevLogIndex < compactedThroughIndex}, sends
     * InstallSnapshot instead.
     */
    public void sendHeartbeats(long term) {
        long leaderCommit = raftLog.getCommitIndex();
        for (String peerId : peerIds) {
            long nextIdx = nextIndex.getOrDefault(peerId, 0L);
            long prevLogIndex = nextIdx - 1;
            long prevLogTerm = prevLogIndex >= 0 ? raftLog.getTermAt(prevLogIndex) : 0;

            // If prevLogIndex was compacted, send InstallSnapshot instead
            long compactedThrough = raftLog.getCompactedThroughIndex();
            // A negative compaction point never triggers a snapshot here.
            if (prevLogIndex > 0 && prevLogTerm == 0 && compactedThrough >= 0 && prevLogIndex < compactedThrough) {
                sendInstallSnapshot(peerId, term).exceptionally(ex -> {
                    log.debug("InstallSnapshot to {} during heartbeat failed: {}", peerId, ex.getMessage());
                    return false;
                });
                continue;
            }

            // If peer is behind, send pending entries to catch it up
            List<ControllerLogEntry> pending = raftLog.getEntries(nextIdx);
            if (!pending.isEmpty()) {
                // Retries and nextIndex backoff happen inside sendAppendEntries. The heartbeat
                // commits what the caught-up peer now completes a majority for, and logs failures.
                sendAppendEntries(peerId, term).thenCompose(ok -> advanceCommitIndex(term)).exceptionally(ex -> {
                    log.debug("Catch-up AppendEntries to {} during heartbeat failed: {}", peerId, ex.getMessage());
                    return null;
                });
                continue;
            }

            // Peer is caught up — send empty heartbeat (still checking the return
            // value so we can detect consistency-check rejections and heal them).
            transport.appendControllerEntry(peerId, term, localNodeId,
                prevLogIndex, prevLogTerm, null, leaderCommit)
                .whenComplete((accepted, ex) -> {
                    if (ex != null) {
                        log.debug("Controller heartbeat to {} failed: {}", peerId, ex.getMessage());
                        return;
                    }
                    // If the follower rejected the heartbeat (its log is
                    // missing our prevLogIndex), back nextIndex up one slot
                    // so a later send can backfill from there.
                    if (REJOIN_HEAL && Boolean.FALSE.equals(accepted)) {
                        // nextIndex moves back one slot per heartbeat round. The next round then
                        // finds pending entries from the lowered index and takes the catch-up
                        // branch above.
                        long current = nextIndex.getOrDefault(peerId, 1L);
                        long decremented = Math.max(0, current - 1);
                        nextIndex.put(peerId, decremented);
                        log.debug("Heartbeat rejected by {} (log inconsistent at {}), decremented nextIndex to {} for backfill",
                            peerId, prevLogIndex, decremented);
                    }
                });
        }
    }

    /**
     * Adds a peer that joined the group. Like the others at construction, it starts at the log's
     * tail, and rejections walk it back, to InstallSnapshot if the entries it needs are compacted.
     */
    public void addPeer(String peerId) {
        nextIndex.putIfAbsent(peerId, raftLog.getLastIndex() + 1);
        matchIndex.putIfAbsent(peerId, -1L);
        peerIds.addIfAbsent(peerId);
    }

    /**
     * Reinitialize all peer tracking state.
     */
    public void reinitialize() {
        long lastIndex = raftLog.getLastIndex();
        for (String peer : peerIds) {
            // This resets to the same state as the constructor, discarding all progress learned
            // from peers.
            nextIndex.put(peer, lastIndex + 1);
            matchIndex.put(peer, -1L);
        }
    }

    /**
     * Get match index for a peer.
     */
    public long getMatchIndex(String peerId) {
        return matchIndex.getOrDefault(peerId, -1L);
    }

    /**
     * Get next index for a peer.
     */
    public long getNextIndex(String peerId) {
        return nextIndex.getOrDefault(peerId, 0L);
    }

    /**
     * Get the minimum matchIndex across all peers, or -1 if there are none.
     */
    public long getMinMatchIndex() {
        long min = Long.MAX_VALUE;
        for (String peer : peerIds) {
            long m = matchIndex.getOrDefault(peer, -1L);
            if (m < min) min = m;
        }
        // An unmatched peer also yields -1, so -1 means either there are no peers or some peer has
        // nothing confirmed.
        return min == Long.MAX_VALUE ? -1 : min;
    }

    /**
     * Register a listener to be notified when the commit index advances.
     */
    public void addCommitListener(CommitListener listener) {
        commitListeners.add(listener);
    }

    private void notifyCommitListeners(long commitIndex) {
        for (CommitListener l : commitListeners) {
            // A throwing listener is logged and skipped. It neither stops the others nor fails the
            // commit.
            try {
                l.onCommit(commitIndex);
            } catch (Exception e) {
                log.warn("Commit listener error: {}", e.getMessage());
            }
        }
    }

    /**
     * Send an InstallSnapshot RPC to a peer that is too far behind
     * (its log has been compacted past the point it needs).
     */
    private CompletableFuture<Boolean> sendInstallSnapshot(String peerId, long term) {
        // The volatile field is read once, so the null check and the use see the same supplier.
        SnapshotSupplier supplier = this.snapshotSupplier;
        if (supplier == null) {
            log.warn("Cannot send InstallSnapshot to {}: no snapshot supplier configured", peerId);
            // This is reported as false rather than as an exception, so callers treat it like a
            // rejection and nextIndex stays where it was.
            return CompletableFuture.completedFuture(false);
        }

        SnapshotData snapshot = supplier.getSnapshot();
        if (snapshot == null) {
            log.warn("Cannot send InstallSnapshot to {}: no snapshot available", peerId);
            return CompletableFuture.completedFuture(false);
        }

        log.info("Sending InstallSnapshot to {}: lastIndex={}, lastTerm={}, size={} bytes",
            peerId, snapshot.lastIndex(), snapshot.lastTerm(), snapshot.data().length);

        return transport.installSnapshot(peerId, term, localNodeId,
            snapshot.lastIndex(), snapshot.lastTerm(), snapshot.data())
            .thenApply(accepted -> {
                if (accepted) {
                    // After successful snapshot install, update peer tracking
                    nextIndex.put(peerId, snapshot.lastIndex() + 1);
                    matchIndex.put(peerId, snapshot.lastIndex());
                    log.info("InstallSnapshot accepted by {}: nextIndex={}", peerId, snapshot.lastIndex() + 1);
                } else {
                    log.warn("InstallSnapshot rejected by {}", peerId);
                }
                return accepted;
            });
    }

    @FunctionalInterface
    public interface SnapshotSupplier {
        SnapshotData getSnapshot();
    }

    public record SnapshotData(long lastIndex, long lastTerm, byte[] data) {}

    @FunctionalInterface
    public interface CommitListener {
        void onCommit(long commitIndex);
    }
}
