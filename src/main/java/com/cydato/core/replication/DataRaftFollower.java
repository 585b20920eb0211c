package com.cydato.core.replication;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.EventLog;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follower-side handler for the data-path Raft protocol.
 * <p>
 * Processes AppendEntries RPCs from the leader, appending
 * entries to the local DataRaftLog and advancing the commit index.
 * Committed entries are applied through the state machine.
 *
 * <p>Also supports {@link #handleInstallSnapshot} for catching up lagging
 * followers via data-path snapshots (event history per partition)
 * when the leader has compacted log entries that the follower would
 * otherwise have received via {@link #handleAppendEntries}.
 */
public final class DataRaftFollower {

    private static final Logger log = LoggerFactory.getLogger(DataRaftFollower.class);

    private final DataRaftLog raftLog;
    private final EventLog eventLog;
    private final AsyncRaftStateMachine stateMachine;
    /**
     * Compaction runs only once the in-memory log holds more than this many entries.
     */
    private final int followerCompactionThreshold = 1000;
    /**
     * Replaced on a first chunk and cleared on completion; handleInstallSnapshotChunk reads it
     * once into a local so one call works on a single session.
     */
    private volatile StreamingSnapshotSession snapshotSession;

    /**
     * Creates a new DataRaftFollower with its own internal DataRaftLog
     * and state machine backed by the given EventLog.
     *
     * @param eventLog the local EventLog to apply committed entries to and
     *                 install snapshots into
     */
    public DataRaftFollower(final EventLog eventLog) {
        this.raftLog = new DataRaftLog();
        this.eventLog = eventLog;
        this.stateMachine = new AsyncRaftStateMachine(eventLog);
    }

    /**
     * Creates a new DataRaftFollower with an existing state machine and no
     * EventLog.  Snapshot installation is not supported in this mode.
     *
     * @param stateMachine the async state machine for applying committed entries
     */
    public DataRaftFollower(final AsyncRaftStateMachine stateMachine) {
        this.raftLog = new DataRaftLog();
        // With no EventLog, handleInstallSnapshot fails for any snapshot newer than lastApplied.
        this.eventLog = null;
        this.stateMachine = stateMachine;
    }

    /**
     * Handles an AppendEntries RPC from the leader.
     * Appends entries to the local log, matches prevLog entry,
     * advances commit index, and triggers state machine apply for
     * newly committed entries.
     * <p>
     * Follower-side log compaction is performed eagerly inside
     * {@link #applyCommittedEntries()} after every apply batch, so the
     * follower's in-memory log stays bounded without a background task.
     *
     * @param term         the leader's current term
     * @param leaderId     the leader's node ID
     * @param prevLogIndex the log index in the leader's log immediately preceding the
     *                     new entries
     * @param prevLogTerm  the term of the prevLogIndex entry
     * @param entries      the log entries to append
     * @param leaderCommit the leader's commitIndex
     * @return true if entries were successfully appended; false if prevLogIndex/prevLogTerm check failed
     */
    public boolean handleAppendEntries(final long term,
                                       final String leaderId,
                                       final long prevLogIndex,
                                       final long prevLogTerm,
                                       final List<RaftLogEntry> entries,
                                       final long leaderCommit) {
        // Step 1: Consistency check — verify prevLogIndex/prevLogTerm match
        if (prevLogIndex >= 0) {
            // A term of 0 is taken to mean there is no entry at that index, either never received
            // or already compacted after apply.
            final long localTerm = raftLog.getTermAt(prevLogIndex);
            if (localTerm == 0) {
                // Entry not in log — accept if already applied (compacted
                // after a prior apply), reject if not yet received
                if (prevLogIndex > raftLog.getLastAppliedIndex()) {
                    log.debug("Rejected AppendEntries from {}: prevLogIndex {} not in log and not yet applied (lastApplied={})",
                            leaderId, prevLogIndex, raftLog.getLastAppliedIndex());
                    // A rejected request leaves the log, commit index and applied state untouched.
                    return false;
                }
            } else if (prevLogTerm > 0 && localTerm != prevLogTerm) {
                // Entry exists but term mismatch — reject
                log.debug("Rejected AppendEntries from {}: term mismatch at index {} (local={}, leader={})",
                        leaderId, prevLogIndex, localTerm, prevLogTerm);
                // A prevLogTerm of 0 or below skips the term comparison even when the local entry
                // exists.
                return false;
            }
        }

        // Step 2: Append entries
        for (final RaftLogEntry entry : entries) {
            // If an existing entry conflicts with a new one (same index, different term),
            // delete the existing entry and all that follow
            final RaftLogEntry existing = raftLog.getEntry(entry.index());
            // Only a term conflict truncates; that index and everything after it are dropped
            // before the new entry is appended.
            if (existing != null && existing.term() != entry.term()) {
                raftLog.truncateFrom(entry.index());
            }

            // Entries are appended in list order, and append is called even when an identical
            // entry is already present.
            raftLog.append(entry);
            log.debug("Follower appended entry: index={}, term={}, topic={}/{}",
                    entry.index(), entry.term(), entry.topic(), entry.partition());
        }

        // Step 3: Advance commitIndex
        if (leaderCommit > raftLog.getCommitIndex()) {
            // Commit is capped at the last entry covered by this request, since later local entries
            // may be stale; with leaderCommit 50 and last new entry 42 it becomes 42. A log that
            // ends in the leader's own term holds only what this leader sent, so it is covered
            // whole. It never drops below what was already applied or committed, so a commit
            // broadcast ahead of the entries commits nothing.
            final long lastNewIndex = raftLog.getLastTerm() == term ? raftLog.getLastIndex()
                    : entries.isEmpty() ? prevLogIndex : entries.get(entries.size() - 1).index();
            final long newCommitIndex = Math.min(leaderCommit,
                    Math.max(lastNewIndex, Math.max(raftLog.getLastAppliedIndex(), raftLog.getCommitIndex())));
            raftLog.setCommitIndex(newCommitIndex);

            // Apply newly committed entries to the state machine
            applyCommittedEntries();
        }

        // Also returns true for an empty entry list, which acts as a heartbeat.
        return true;
    }

    /**
     * Applies committed entries from lastApplied to commitIndex.
     * <p>
     * After applying, performs follower-side log compaction if the log
     * exceeds {@code followerCompactionThreshold}.  Entries before
     * {@code lastApplied} have already been applied, so they are safe to
     * discard from memory.
     */
    private void applyCommittedEntries() {
        final long commitIndex = raftLog.getCommitIndex();
        final long applied = raftLog.getLastAppliedIndex();

        // With applied 4 and commit 7, indices 5, 6 and 7 are applied in order.
        for (long i = applied + 1; i <= commitIndex; i++) {
            final RaftLogEntry entry = raftLog.getEntry(i);
            // A missing index is skipped, and lastApplied still jumps to any later index that is
            // present.
            if (entry != null) {
                stateMachine.apply(entry);
                // lastApplied advances after each entry, so if apply throws, it stays at the last
                // entry that succeeded.
                raftLog.setLastAppliedIndex(i);
                raftLog.setLastAppliedTerm(entry.term());
                log.debug("Follower applied entry: index={}, term={}",
                        i, entry.term());
            }
        }

        // Eager follower-side log compaction: truncate entries already
        // applied, keeping only the unapplied tail.
        final long lastApplied = raftLog.getLastAppliedIndex();
        // Nothing is compacted until something has been applied and the log exceeds the threshold.
        if (lastApplied > 0 && raftLog.size() > followerCompactionThreshold) {
            // Indices compacted here are what the consistency check treats as "not in log but
            // already applied".
            final int truncated = raftLog.truncateBefore(lastApplied);
            if (truncated > 0) {
                log.debug("Follower compacted {} entries (through index {})",
                        truncated, lastApplied);
            }
        }
    }

    /**
     * Handles an InstallSnapshot RPC for catching up a lagging follower.
     * <p>
     * The follower deserializes the data-path snapshot and appends every
     * event not yet present locally via
     * {@link EventLog#append(String, int, StreamEvent)}.
     * <p>
     * If this follower has no {@link EventLog}, the snapshot is rejected.
     *
     * @param term        the leader's current term
     * @param leaderId    the leader's node ID
     * @param lastIndex   last included log index
     * @param lastTerm    last included log term
     * @param snapshotData data-path snapshot of the leader's EventLog
     * @return true if the snapshot was successfully installed
     */
    public synchronized boolean handleInstallSnapshot(final long term,
                                         final String leaderId,
                                         final long lastIndex,
                                         final long lastTerm,
                                         final byte[] snapshotData) {
        // A snapshot at or behind lastApplied succeeds with no change, so resent snapshots are
        // harmless.
        if (lastIndex <= raftLog.getLastAppliedIndex()) {
            log.debug("Ignoring InstallSnapshot: lastIndex {} <= our lastApplied {}",
                    lastIndex, raftLog.getLastAppliedIndex());
            return true; // Already up to date
        }

        // Checked after the staleness test, so stale snapshots still succeed without an EventLog.
        if (eventLog == null) {
            log.warn("Cannot install snapshot: no EventLog available");
            return false;
        }

        try {
            // Deserialize the data-path snapshot sent by the leader
            final DataPathSnapshot snapshot = DataPathSnapshot.deserialize(snapshotData);
            for (final DataPathSnapshot.PartitionSnapshot ps : snapshot.partitions()) {
                final String topic = ps.topic();
                final int partition = ps.partition();
                // Ensure the partition exists in the local EventLog
                // before appending (the partition may not have been
                // created on this follower if it received no entries yet).
                eventLog.ensureTopicPartition(topic, partition);
                // Read once per partition before appending, so events appended in this loop do not
                // move the skip boundary.
                final long localLatest = eventLog.getLatestOffset(topic, partition);
                for (final StreamEvent event : ps.events()) {
                    // Skip events we already have (idempotent)
                    if (event.getOffset() >= 0 && event.getOffset() <= localLatest) {
                        continue;
                    }
                    eventLog.append(topic, partition, event);
                }
            }

            // Update our raft log to reflect the snapshot baseline
            raftLog.resetToSnapshot(lastIndex, lastTerm);

            log.info("Installed data-path snapshot from leader '{}': lastIndex={}, lastTerm={}, partitions={}",
                    leaderId, lastIndex, lastTerm, snapshot.partitions().size());
            return true;
        } catch (final Exception e) {
            // Any failure, including a malformed snapshot from deserialize, is reported as false
            // rather than thrown.
            log.error("Failed to install data-path snapshot from leader '{}': {}",
                    leaderId, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Handles a streaming snapshot chunk from the leader.
     * <p>
     * Chunks are buffered in a {@link StreamingSnapshotSession}. Each chunk is
     * a {@link DataPathSnapshot} of its own holding some of the partitions; when
     * the final chunk arrives (done=true), the partitions of all chunks are
     * installed together.
     *
     * @param chunk the snapshot chunk from the leader
     * @return true if the chunk was accepted (or the snapshot was fully installed)
     */
    public synchronized boolean handleInstallSnapshotChunk(final SnapshotChunk chunk) {
        // Stale chunks are acknowledged before touching the session, so they cannot disturb one in
        // progress.
        if (chunk.lastIndex() <= raftLog.getLastAppliedIndex()) {
            log.debug("Ignoring snapshot chunk: lastIndex {} <= our lastApplied {}",
                    chunk.lastIndex(), raftLog.getLastAppliedIndex());
            return true;
        }

        // First chunk — initialize or reset the streaming session
        if (chunk.isFirst()) {
            // A first chunk replaces any session in progress and drops its buffered data.
            snapshotSession = new StreamingSnapshotSession(
                    chunk.lastIndex(), chunk.lastTerm(), chunk.leaderId(), chunk.totalChunks());
            log.info("Started streaming snapshot session from leader '{}': lastIndex={}, lastTerm={}, expectedChunks={}",
                    chunk.leaderId(), chunk.lastIndex(), chunk.lastTerm(), chunk.totalChunks());
        }

        final StreamingSnapshotSession session = snapshotSession;
        // A non-first chunk with no session started by a first chunk is refused.
        if (session == null) {
            log.warn("Received snapshot chunk {} but no active session", chunk.chunkIndex());
            return false;
        }

        // Verify chunk metadata matches the active session
        if (chunk.lastIndex() != session.lastIndex || chunk.lastTerm() != session.lastTerm) {
            // Chunks from a different snapshot are refused without discarding the active session.
            log.warn("Chunk lastIndex/lastTerm mismatch: chunk({}/{}) vs session({}/{})",
                    chunk.lastIndex(), chunk.lastTerm(), session.lastIndex, session.lastTerm);
            return false;
        }

        // Append chunk data
        session.appendChunk(chunk.data());
        // Counted for logging only; chunkIndex and expectedChunks are not compared, so chunks are
        // kept in arrival order and completion depends solely on done.
        session.chunksReceived++;

        log.debug("Received snapshot chunk {}/{} ({} bytes, total accumulated: {} bytes)",
                chunk.chunkIndex() + 1, chunk.totalChunks(), chunk.size(), session.dataSize());

        // If not the last chunk, keep accumulating
        if (!chunk.done()) {
            return true;
        }

        // Last chunk — assemble and install
        try {
            // Cleared before installing, so the next first chunk starts fresh even if the install
            // returns false.
            snapshotSession = null; // Release session
            final List<DataPathSnapshot.PartitionSnapshot> partitions = new ArrayList<>();
            for (final byte[] part : session.chunks) {
                partitions.addAll(DataPathSnapshot.deserialize(part).partitions());
            }

            log.info("Streaming snapshot complete: {} chunks, {} bytes total — installing",
                    session.chunksReceived, session.dataSize());

            // Delegate to the standard install path with the partitions of every chunk
            return handleInstallSnapshot(chunk.term(), chunk.leaderId(), chunk.lastIndex(), chunk.lastTerm(),
                    new DataPathSnapshot(chunk.lastIndex(), chunk.lastTerm(), partitions).serialize());
        } catch (final Exception e) {
            log.error("Failed to install streaming snapshot from leader '{}': {}",
                    chunk.leaderId(), e.getMessage(), e);
            // Also cleared here in case the failure happened before the earlier reset.
            snapshotSession = null;
            return false;
        }
    }

    // ============================================================================
    // Streaming Snapshot Session
    // ============================================================================

    /**
     * Tracks state for an in-progress streaming snapshot installation.
     * Keeps each chunk's serialized {@link DataPathSnapshot} until the last
     * chunk arrives.
     */
    private static final class StreamingSnapshotSession {
        final long lastIndex;
        final long lastTerm;
        final String leaderId;
        final int expectedChunks;
        final List<byte[]> chunks = new ArrayList<>();
        int chunksReceived;

        StreamingSnapshotSession(final long lastIndex, final long lastTerm,
                                 final String leaderId, final int expectedChunks) {
            this.lastIndex = lastIndex;
            this.lastTerm = lastTerm;
            this.leaderId = leaderId;
            this.expectedChunks = expectedChunks;
            this.chunksReceived = 0;
        }

        /**
         * Keeps one chunk's data.
         */
        void appendChunk(final byte[] chunkData) {
            // Null or empty chunks add no data but are still counted as received.
            if (chunkData != null && chunkData.length > 0) {
                chunks.add(chunkData);
            }
        }

        /** Returns the current accumulated data size in bytes. */
        int dataSize() {
            return chunks.stream().mapToInt(c -> c.length).sum();
        }
    }

    /**
     * Returns the internal DataRaftLog.
     *
     * @return the data-path Raft log
     */
    public DataRaftLog getRaftLog() {
        return raftLog;
    }

    /**
     * Returns the async state machine.
     *
     * @return the state machine
     */
    public AsyncRaftStateMachine getStateMachine() {
        return stateMachine;
    }
}
