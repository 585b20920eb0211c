package com.cydato.core.replication;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Transport abstraction for inter-node communication in the Raft cluster.
 *
 * <p>This interface decouples the consensus protocol from the underlying
 * transport mechanism. An in-memory implementation is available via {@link #inMemory()}.
 *
 * <p>All methods return futures to support asynchronous communication patterns.
 */
public interface RaftTransport {

    /**
     * The prevLogIndex an election heartbeat carries when it travels as an empty AppendEntries
     * (with leaderCommit -1). Data-path AppendEntries, commit broadcasts included, never go below
     * -1, so a receiver tells the two apart by this value.
     */
    long HEARTBEAT_PREV_LOG_INDEX = -2;

    /**
     * Sends an AppendEntries RPC to a follower.
     *
     * @param peerId the target follower's node ID
     * @param term the leader's current term
     * @param leaderId the leader's node ID
     * @param prevLogIndex index of the log entry immediately preceding the new ones
     * @param prevLogTerm term of the prevLogIndex entry
     * @param entries log entries to replicate (may be empty for heartbeat)
     * @param leaderCommit the leader's commit index
     * @return future that completes with the follower's response
     */
    CompletableFuture<AppendEntriesResponse> appendEntries(
            String peerId, long term, String leaderId,
            long prevLogIndex, long prevLogTerm,
            List<RaftLogEntry> entries, long leaderCommit);

    /**
     * Sends a RequestVote RPC to a peer during leader election.
     *
     * @param peerId the target peer's node ID
     * @param candidateId the candidate requesting the vote
     * @param term the candidate's current term
     * @param lastLogIndex the index of the candidate's last log entry
     * @param lastLogTerm the term of the candidate's last log entry
     * @return future that completes with true if vote was granted
     */
    CompletableFuture<Boolean> requestVote(
            String peerId, String candidateId, long term,
            long lastLogIndex, long lastLogTerm);

    /**
     * Sends a heartbeat to a follower. The default implementation is
     * unsupported and completes with false.
     */
    default CompletableFuture<Boolean> sendHeartbeat(String peerId, long term, String leaderId) {
        // Unsupported optional RPCs complete with false instead of throwing, so callers treat them
        // as a refusal.
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Sends a PreVote RPC to a peer during the pre-vote phase.
     *
     * <p>Pre-votes are non-binding: they do NOT increment the follower's term.
     * This prevents a partitioned node from disrupting the cluster when it
     * rejoins — it must first win a pre-vote before a real election.
     *
     * @param peerId the target peer's node ID
     * @param candidateId the node requesting the pre-vote
     * @param term the candidate's term + 1 (proposed, not incremented)
     * @param lastLogIndex the index of the candidate's last log entry
     * @param lastLogTerm the term of the candidate's last log entry
     * @return future that completes with true if pre-vote was granted
     */
    default CompletableFuture<Boolean> preRequestVote(
            String peerId, String candidateId, long term,
            long lastLogIndex, long lastLogTerm) {
        // Default: unsupported
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Sends an InstallSnapshot RPC to a follower.
     *
     * <p>Used when a follower is too far behind for normal AppendEntries —
     * the leader sends its state machine snapshot instead.
     *
     * @param peerId the target follower's node ID
     * @param term the leader's current term
     * @param leaderId the leader's node ID
     * @param lastIncludedIndex the last log index covered by the snapshot
     * @param lastIncludedTerm the term of the last included entry
     * @param snapshotData the complete snapshot as a byte array
     * @return future that completes with true if the follower accepted the snapshot
     */
    default CompletableFuture<Boolean> installSnapshot(
            String peerId, long term, String leaderId,
            long lastIncludedIndex, long lastIncludedTerm,
            byte[] snapshotData) {
        // Default: unsupported
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Sends a streaming snapshot chunk to a follower.
     *
     * <p>Used for snapshots sent in several messages. Each call sends one chunk.
     *
     * @param peerId the target follower's node ID
     * @param chunk the snapshot chunk to send
     * @return future that completes with true if the follower accepted the chunk
     */
    default CompletableFuture<Boolean> installSnapshotChunk(
            String peerId, com.cydato.core.replication.SnapshotChunk chunk) {
        // Default: unsupported
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Sends a TimeoutNow RPC to a target peer for leadership transfer.
     *
     * <p>The target should immediately start an election (skipping PreVote)
     * with a term higher than the leader's current term.
     *
     * @param peerId the target peer's node ID
     * @param term the leader's current term (for validation)
     * @return future that completes with true if the target accepted the signal
     */
    default CompletableFuture<Boolean> sendTimeoutNow(String peerId, long term) {
        // False means the target was not signalled to start an election.
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Appends a controller log entry to a follower.
     *
     * <p>The entry data is opaque bytes of a controller command.
     *
     * @param peerId the target peer's node ID
     * @param term the leader's current term
     * @param leaderId the leader's node ID
     * @param prevLogIndex index of the log entry immediately preceding the new one
     * @param prevLogTerm term of the prevLogIndex entry
     * @param entryData opaque bytes of the controller command
     * @param leaderCommit the leader's commit index
     * @return future that completes with true if the follower accepted the entry
     */
    default CompletableFuture<Boolean> appendControllerEntry(
            String peerId, long term, String leaderId,
            long prevLogIndex, long prevLogTerm,
            byte[] entryData, long leaderCommit) {
        // False means the follower did not accept the entry.
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Sends encoded replicated offsets to a peer.
     */
    default CompletableFuture<Boolean> reportReplicatedOffsets(
            String peerId, byte[] encoded) {
        // False means the offsets were not delivered.
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Queries the remote peer for its log end offset for a topic/partition.
     * The default implementation returns -1.
     */
    default CompletableFuture<Long> queryLogEnd(
            String peerId, String topic, int partition) {
        // -1 marks the log end as unknown.
        return CompletableFuture.completedFuture(-1L);
    }

    /**
     * Creates an in-memory transport.
     */
    static RaftTransport inMemory() {
        // Each call creates a new transport instance.
        return new InMemoryRaftTransport();
    }
}
