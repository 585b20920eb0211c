/*
 * Lets a leader replicate several Raft log entries at once, bounded by a semaphore with
 * maxInflight permits. submit takes a permit, records the entry in a map keyed by log index and
 * sends it to every peer. Peer acknowledgements arrive on other threads through onPeerAck, which
 * counts them until the required number is reached. onMajorityAcked then advances and broadcasts
 * the commit index, frees the slot, drains and applies earlier entries still waiting, and applies
 * the entry itself, completing each producer future with its offset. failAll fails and clears
 * everything and restores all permits.
 */
package com.cydato.core.replication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipelined replication manager.
 *
 * <p>Instead of waiting for each batch to complete full replication cycle
 * before sending the next one, the pipeline allows multiple batches to be
 * in-flight simultaneously.
 *
 * <p><b>Flow:</b>
 * <pre>
 * Submit batch N+1 ──► replicate to followers ──► ACK
 *                    ▲
 *           while batch N is being committed
 * </pre>
 *
 * <p><b>Backpressure:</b> A semaphore limits the number of in-flight entries.
 *
 * <p><b>Ordering:</b> In-flight entries are kept in a
 * {@link ConcurrentSkipListMap} ordered by Raft log index; when an entry
 * commits, earlier entries at the head of the map are drained
 * in index order.
 *
 * <p><b>Thread safety:</b> ACK callbacks may run on other threads than
 * {@link #submit}. The ConcurrentSkipListMap provides thread-safe ordered access.
 */
final class ReplicationPipeline {

    private static final Logger log = LoggerFactory.getLogger(ReplicationPipeline.class);

    /**
     * Kept alongside the semaphore so that failAll can work out how many permits are currently
     * held.
     */
    private final int maxInflight;
    private final Semaphore inflightSlots;
    /**
     * Keyed by log index so that firstEntry always returns the oldest uncommitted entry. An entry
     * leaves the map when it commits, when a later commit drains it, or when failAll clears the
     * map.
     */
    private final ConcurrentSkipListMap<Long, InflightEntry> inflight = new ConcurrentSkipListMap<>();

    /** Leader ID used for commit index broadcast. Updated on each submit. */
    private volatile String leaderId;
    private final List<RaftPeer> peers;
    private final ReplicationConfig config;
    private final DataRaftLog dataLog;
    private final AsyncRaftStateMachine stateMachine;

    /** Metrics */
    private final AtomicLong totalPipelined = new AtomicLong(0);
    private final AtomicLong totalCommitted = new AtomicLong(0);

    /**
     * Holds state for an in-flight Raft entry being replicated.
     */
    static final class InflightEntry {
        final RaftLogEntry entry;
        final List<BatchWriteBuffer.PendingEvent> pendingEvents;
        final int requiredAcks;
        /**
         * Starts at 1 to count the leader's own copy, so with requiredAcks of 2 the first peer ack
         * is enough to commit.
         */
        final AtomicInteger acksReceived = new AtomicInteger(1); // leader self-ACK
        /**
         * Wall-clock creation time, used only for the latency figure in the commit debug log.
         */
        final long createdAtMs;

        InflightEntry(RaftLogEntry entry, List<BatchWriteBuffer.PendingEvent> pendingEvents, int requiredAcks) {
            this.entry = entry;
            this.pendingEvents = pendingEvents;
            this.requiredAcks = requiredAcks;
            this.createdAtMs = System.currentTimeMillis();
        }
    }

    /**
     * @param maxInflight  max concurrent in-flight Raft entries
     * @param peers        follower peers for replication
     * @param config       replication configuration
     * @param dataLog      leader's data Raft log
     * @param stateMachine async state machine for committing entries
     */
    ReplicationPipeline(int maxInflight, List<RaftPeer> peers,
                         ReplicationConfig config, DataRaftLog dataLog,
                         AsyncRaftStateMachine stateMachine) {
        this.maxInflight = maxInflight;
        // Each submitted entry holds one permit from acquisition until it commits, is drained or
        // is cleared by failAll.
        this.inflightSlots = new Semaphore(maxInflight);
        this.peers = peers;
        this.config = config;
        this.dataLog = dataLog;
        this.stateMachine = stateMachine;

        log.info("ReplicationPipeline created (maxInflight={}, peers={}, ackPolicy={})",
                maxInflight, peers.size(), config.ackPolicy());
    }

    /**
     * Submit a Raft entry for pipelined replication.
     *
     * <p>If the pipeline is full (all inflight slots occupied), this call
     * blocks until a slot opens or the replication timeout expires.
     *
     * @param entry         the Raft log entry to replicate
     * @param pendingEvents the buffered events
     * @param term          current Raft term
     * @param leaderId      current leader ID
     * @return true if submitted, false if timed out waiting for a slot
     */
    boolean submit(RaftLogEntry entry, List<BatchWriteBuffer.PendingEvent> pendingEvents,
                    long term, String leaderId) {
        // Store leader ID for commit index broadcast
        this.leaderId = leaderId;

        // 1. Acquire inflight slot (backpressure)
        try {
            // Waits at most replicationTimeoutMs. With a timeout of 0, as none() sets, the call
            // fails at once when no permit is free.
            if (!inflightSlots.tryAcquire(config.replicationTimeoutMs(), TimeUnit.MILLISECONDS)) {
                log.warn("Pipeline full ({} in-flight), timeout waiting for slot", maxInflight);
                return false;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still observe it. No permit was taken,
            // so nothing needs releasing.
            Thread.currentThread().interrupt();
            return false;
        }

        // Recomputed from the ack policy and replication factor on every submit, and the leader's
        // self-ack already counts toward this total.
        int requiredAcks = config.ackPolicy().requiredAcks(config.replicationFactor());
        var inflightEntry = new InflightEntry(entry, pendingEvents, requiredAcks);
        // The entry must be in the map before any peer is contacted, because onPeerAck looks
        // entries up by index and ignores indexes that are absent.
        inflight.put(entry.index(), inflightEntry);
        totalPipelined.incrementAndGet();

        // With a single required ack (the leader's own), commit immediately,
        // then still replicate to all peers without waiting for their acks.
        if (requiredAcks <= 1) {
            // Commits synchronously on the caller's thread before any peer is contacted, so the
            // permit is already returned when submit returns.
            onMajorityAcked(inflightEntry);
            // Still replicate to all peers in background (fire-and-forget)
            for (RaftPeer peer : peers) {
                // The returned futures are discarded, so peer outcomes on this path are neither
                // counted nor logged.
                peer.replicate(entry.index(), term, leaderId, dataLog);
            }
            return true;
        }

        // 2. Replicate to all peers asynchronously
        for (RaftPeer peer : peers) {
            // A false ack without an exception is neither logged nor counted, and only a TRUE ack
            // moves the entry toward requiredAcks.
            peer.replicate(entry.index(), term, leaderId, dataLog).whenComplete((ack, ex) -> {
                if (Boolean.TRUE.equals(ack)) {
                    onPeerAck(entry.index());
                } else if (ex != null) {
                    log.debug("Pipeline: peer replication failed for index {}: {}",
                            entry.index(), ex.getMessage());
                }
            });
        }

        return true;
    }

    /**
     * Called when a peer ACKs replication for a given log index.
     * When the required ack count is reached, commit the entry.
     *
     * <p>This callback may run on other threads — all mutations are
     * thread-safe via ConcurrentSkipListMap and AtomicInteger.
     */
    private void onPeerAck(long logIndex) {
        // Lookups miss for entries that were committed, drained by a later commit or cleared, so
        // late acks do nothing.
        InflightEntry inflightEntry = inflight.get(logIndex);
        if (inflightEntry == null) return; // Already committed or cleared

        int acks = inflightEntry.acksReceived.incrementAndGet();
        // Strict equality means only the ack that reaches the threshold commits the entry. With
        // requiredAcks 2 and three peers, the first peer ack commits, and the remaining acks find
        // the entry gone from the map and return early.
        if (acks == inflightEntry.requiredAcks) {
            onMajorityAcked(inflightEntry);
        }
    }

    /**
     * Called when the required ack count is reached for an entry.
     * Commits the entry, drains earlier entries from the head
     * of the inflight map, then applies the entry.
     */
    private synchronized void onMajorityAcked(InflightEntry entry) {
        // Already drained when a later entry committed
        if (!inflight.containsKey(entry.entry.index())) return;

        // The method is synchronized, so the containsKey check above cannot interleave with
        // another commit's removals. That check stops an entry drained by a later commit from
        // being committed or applied twice.
        long logIndex = entry.entry.index();
        long term = entry.entry.term();

        // Advance leader's data commit index
        dataLog.setCommitIndex(logIndex);

        // Broadcast leader's new commit index to all followers.
        String leader = this.leaderId;
        for (RaftPeer peer : peers) {
            // The commit index is set before this broadcast so that followers receive the new
            // value. If no submit has stored a leader ID yet, the literal "leader" is sent
            // instead.
            peer.broadcastCommitIndex(term, leader != null ? leader : "leader", dataLog);
        }

        // Remove from inflight map and release the inflight slot
        inflight.remove(logIndex);
        // The slot is released before applying, so a blocked submit can proceed while the apply is
        // still running.
        inflightSlots.release();

        // Drain earlier entries in-order
        drainCommitted(logIndex);

        // By this point drainCommitted has already handed every earlier entry to applyEntry, so
        // their applies are started before this entry's.
        if (entry.entry.isNoOp()) {
            // No-op entry: just mark applied
            dataLog.markApplied(logIndex, term);
            totalCommitted.incrementAndGet();
            return;
        }

        // Apply single entry to state machine
        stateMachine.applyAsync(entry.entry).whenComplete((offsets, throwable) -> {
            // On failure the entry is not marked applied and not counted, and every producer in
            // its batch receives the same exception.
            if (throwable != null) {
                log.error("Failed to apply committed pipeline entry at Raft index {}",
                        logIndex, throwable);
                for (BatchWriteBuffer.PendingEvent pe : entry.pendingEvents) {
                    pe.future().completeExceptionally(throwable);
                }
                return;
            }

            dataLog.markApplied(logIndex, term);
            totalCommitted.incrementAndGet();

            // Complete individual producer futures (1:1 with pending events)
            List<BatchWriteBuffer.PendingEvent> pending = entry.pendingEvents;
            // Pairs the i-th pending event with the i-th offset and stops at the end of the
            // shorter list.
            for (int i = 0; i < pending.size() && i < offsets.size(); i++) {
                pending.get(i).future().complete(offsets.get(i));
            }

            log.debug("Pipeline committed: {} events at Raft index {} (latency={}ms)",
                    pending.size(), logIndex,
                    System.currentTimeMillis() - entry.createdAtMs);
        });
    }

    /**
     * Drain consecutive entries up to the committed index,
     * starting from the head of the inflight map, and apply the earlier ones
     * in index order.
     */
    private void drainCommitted(long committedIndex) {
        // For example, with entries 5, 6 and 7 in flight, entry 7 commits first and has already
        // been removed. This loop removes 5 and 6, releases two permits and applies both, then
        // exits on the empty map.
        while (!inflight.isEmpty()) {
            var first = inflight.firstEntry();
            // Stops at the first entry beyond the committed index, leaving later entries to wait
            // for their own acks.
            if (first == null || first.getKey() > committedIndex) break;

            // A peer acks an index only once its log matches the leader's through it, so the
            // majority that acked committedIndex holds every earlier entry too.
            var entry = first.getValue();

            // Remove and release slot
            inflight.pollFirstEntry(); // Atomic remove-first
            // Releases one permit per drained entry, matching the one that submit acquired for it.
            inflightSlots.release();

            // Apply this entry (it was committed before the triggering entry)
            if (entry.entry.index() < committedIndex) {
                // Apply without re-advancing commit index (already advanced above)
                applyEntry(entry);
            }
        }
    }

    /**
     * Apply a committed entry to the async state machine.
     */
    private void applyEntry(InflightEntry entry) {
        // Repeats the apply tail of onMajorityAcked without updating or broadcasting the commit
        // index, because the triggering entry already did that for a higher index.
        if (entry.entry.isNoOp()) {
            dataLog.markApplied(entry.entry.index(), entry.entry.term());
            totalCommitted.incrementAndGet();
            return;
        }

        stateMachine.applyAsync(entry.entry).whenComplete((offsets, throwable) -> {
            if (throwable != null) {
                // Unlike onMajorityAcked, no error is logged here, so the failure reaches
                // producers only through their futures.
                for (BatchWriteBuffer.PendingEvent pe : entry.pendingEvents) {
                    pe.future().completeExceptionally(throwable);
                }
                return;
            }

            dataLog.markApplied(entry.entry.index(), entry.entry.term());
            totalCommitted.incrementAndGet();

            List<BatchWriteBuffer.PendingEvent> pending = entry.pendingEvents;
            for (int i = 0; i < pending.size() && i < offsets.size(); i++) {
                pending.get(i).future().complete(offsets.get(i));
            }
        });
    }

    /**
     * Fail all inflight entries and clear the pipeline.
     */
    void failAll(Exception cause) {
        // Producer futures are failed before the map is cleared, so no waiting producer is
        // dropped. Entries already committed have left the map and keep their in-progress applies.
        for (var entry : inflight.values()) {
            for (BatchWriteBuffer.PendingEvent pe : entry.pendingEvents) {
                pe.future().completeExceptionally(cause);
            }
        }
        // After clearing, the semaphore is topped back up to maxInflight: with 64 permits of which
        // 60 are free, 4 are released. Acks arriving afterwards find no entry and are ignored.
        inflight.clear();
        // Restore all semaphore permits
        inflightSlots.release(maxInflight - inflightSlots.availablePermits());
    }

    /** Current number of in-flight entries. */
    int inflightCount() {
        // Read from the map, so it counts only entries not yet committed, drained or cleared.
        return inflight.size();
    }

    /** Total entries submitted to the pipeline. */
    long getTotalPipelined() { return totalPipelined.get(); }

    /** Total entries committed and applied. */
    long getTotalCommitted() { return totalCommitted.get(); }

    /** Maximum allowed in-flight entries. */
    int getMaxInflight() { return maxInflight; }
}
