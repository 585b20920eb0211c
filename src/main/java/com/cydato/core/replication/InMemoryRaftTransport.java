package com.cydato.core.replication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory RaftTransport implementation for Raft clusters whose peers live in one process.
 *
 * <p>When all peers live in the same JVM process, this transport provides
 * direct method-call replication without serialization overhead or TCP overhead.
 * Each peer is registered by its node-id and can be independently managed.</p>
 *
 * <p><b>Usage pattern:</b></p>
 * <pre>
 * InMemoryRaftTransport transport = new InMemoryRaftTransport();
 *
 * // Register state machines
 * transport.registerPeer("node1", stateMachine1);
 * transport.registerPeer("node2", stateMachine2);
 *
 * // Wire elections
 * transport.registerElectionManager("node1", electionMgr1);
 * transport.registerElectionManager("node2", electionMgr2);
 * </pre>
 *
 * @see RaftTransport
 */
public final class InMemoryRaftTransport implements RaftTransport {

    private static final Logger log = LoggerFactory.getLogger(InMemoryRaftTransport.class);

    /**
     * All registries are concurrent maps, so peers can be registered or removed while RPCs run.
     * Registering an id again replaces its earlier entry. The maps are independent, so an id may
     * have any subset of handlers.
     */
    private final Map<String, RaftStateMachine> peers = new ConcurrentHashMap<>();
    private final Map<String, RaftElectionManager> electionManagers = new ConcurrentHashMap<>();
    private final Map<String, ControllerEntryHandler> controllerHandlers = new ConcurrentHashMap<>();
    private final Map<String, InstallSnapshotHandler> installSnapshotHandlers = new ConcurrentHashMap<>();
    private final Map<String, StreamingSnapshotHandler> streamingSnapshotHandlers = new ConcurrentHashMap<>();
    private final Map<String, DataEntryHandler> dataEntryHandlers = new ConcurrentHashMap<>();

    /**
     * Registers a peer node's state machine.
     */
    public void registerPeer(String peerId, RaftStateMachine stateMachine) {
        peers.put(peerId, stateMachine);
        log.info("Registered in-memory peer: {}", peerId);
    }

    /**
     * Registers a peer's election manager for vote/heartbeat handling.
     */
    public void registerElectionManager(String peerId, RaftElectionManager electionManager) {
        electionManagers.put(peerId, electionManager);
        log.info("Registered in-memory election manager: {}", peerId);
    }

    /**
     * Registers a handler for Raft controller entries on a peer.
     */
    public void registerControllerHandler(String peerId, ControllerEntryHandler handler) {
        controllerHandlers.put(peerId, handler);
        log.info("Registered controller entry handler: {}", peerId);
    }

    /**
     * Registers a handler for data log entries on a peer.
     * This enables replication of data entries via {@link #appendEntries}.
     */
    public void registerDataEntryHandler(String peerId, DataEntryHandler handler) {
        dataEntryHandlers.put(peerId, handler);
        log.info("Registered data entry handler: {}", peerId);
    }

    /**
     * Registers a handler for monolithic install snapshot RPCs.
     */
    public void registerInstallSnapshotHandler(String peerId, InstallSnapshotHandler handler) {
        installSnapshotHandlers.put(peerId, handler);
        log.info("Registered install snapshot handler: {}", peerId);
    }

    /**
     * Registers a handler for streaming install snapshot RPCs.
     */
    public void registerStreamingSnapshotHandler(String peerId, StreamingSnapshotHandler handler) {
        streamingSnapshotHandlers.put(peerId, handler);
        log.info("Registered streaming snapshot handler: {}", peerId);
    }

    /**
     * Removes a peer registration.
     */
    public void removePeer(String peerId) {
        // Removal works map by map and is not atomic across them. A call racing with it may find
        // the data handler gone but still reach the state machine fallback.
        peers.remove(peerId);
        electionManagers.remove(peerId);
        controllerHandlers.remove(peerId);
        installSnapshotHandlers.remove(peerId);
        streamingSnapshotHandlers.remove(peerId);
        dataEntryHandlers.remove(peerId);
    }

    // ==================== RaftTransport Implementation ====================

    @Override
    public CompletableFuture<AppendEntriesResponse> appendEntries(
            String peerId, long term, String leaderId,
            long prevLogIndex, long prevLogTerm,
            List<RaftLogEntry> entries, long leaderCommit) {

        // Check if there's a data-entry handler registered for this peer
        DataEntryHandler handler = dataEntryHandlers.get(peerId);
        // A registered data handler takes precedence over the state machine, which is used only
        // when no handler exists for the id. Every future returned here is already complete,
        // because the handler runs on the caller's thread.
        if (handler != null) {
            try {
                boolean success = handler.handleAppendEntries(
                        term, leaderId, prevLogIndex, prevLogTerm, entries, leaderCommit);
                // The response echoes the leader's term from the request.
                return CompletableFuture.completedFuture(new AppendEntriesResponse(success, term));
            } catch (Exception e) {
                // Any exception becomes a rejected response, and only its message is logged.
                log.error("Data entry handler failed for peer {}: {}", peerId, e.getMessage());
                return CompletableFuture.completedFuture(AppendEntriesResponse.rejected(term));
            }
        }

        // Fallback: apply directly to the peer's state machine
        RaftStateMachine sm = peers.get(peerId);
        // This fallback applies entries in list order and ignores prevLogIndex, prevLogTerm and
        // leaderCommit. If apply throws partway, the earlier entries have already been applied,
        // yet the whole call reports rejection.
        if (sm != null) {
            try {
                for (RaftLogEntry entry : entries) {
                    sm.apply(entry);
                }
                return CompletableFuture.completedFuture(AppendEntriesResponse.accepted(term));
            } catch (Exception e) {
                log.error("In-memory replication to peer {} failed: {}", peerId, e.getMessage());
                return CompletableFuture.completedFuture(AppendEntriesResponse.rejected(term));
            }
        }

        // If no entries and no peer, just return success (heartbeat-only)
        if (entries.isEmpty()) {
            // With no handler and no state machine, an empty batch is still accepted. So
            // heartbeats to an unknown id succeed, while a non-empty batch to it is rejected.
            return CompletableFuture.completedFuture(AppendEntriesResponse.accepted(term));
        }

        log.warn("Peer {} not found in in-memory transport", peerId);
        return CompletableFuture.completedFuture(AppendEntriesResponse.rejected(term));
    }

    @Override
    public CompletableFuture<Boolean> requestVote(
            String peerId, String candidateId, long term,
            long lastLogIndex, long lastLogTerm) {

        RaftElectionManager em = electionManagers.get(peerId);
        // Without an election manager, the vote is granted exactly when a state machine is
        // registered for the id, whatever the term or log position.
        if (em != null) {
            // Exceptions from the election manager are not caught here. They are thrown from this
            // call instead of completing the future.
            boolean granted = em.handleVoteRequest(candidateId, term, lastLogIndex, lastLogTerm);
            return CompletableFuture.completedFuture(granted);
        }

        // Fallback: auto-grant if peer exists
        return CompletableFuture.completedFuture(peers.containsKey(peerId));
    }

    @Override
    public CompletableFuture<Boolean> sendHeartbeat(
            String peerId, long term, String leaderId) {

        RaftElectionManager em = electionManagers.get(peerId);
        if (em != null) {
            boolean accepted = em.handleHeartbeat(leaderId, term);
            return CompletableFuture.completedFuture(accepted);
        }

        // Unlike requestVote, a missing election manager rejects the heartbeat even when the peer
        // has a state machine.
        return CompletableFuture.completedFuture(false);
    }

    @Override
    public CompletableFuture<Boolean> preRequestVote(
            String peerId, String candidateId, long term,
            long lastLogIndex, long lastLogTerm) {

        RaftElectionManager em = electionManagers.get(peerId);
        if (em != null) {
            boolean granted = em.handlePreVoteRequest(candidateId, term, lastLogIndex, lastLogTerm);
            return CompletableFuture.completedFuture(granted);
        }

        // No election manager — reject pre-vote
        return CompletableFuture.completedFuture(false);
    }

    @Override
    public CompletableFuture<Boolean> appendControllerEntry(
            String peerId, long term, String leaderId,
            long prevLogIndex, long prevLogTerm,
            byte[] entryData, long leaderCommit) {

        ControllerEntryHandler handler = controllerHandlers.get(peerId);
        // A missing handler and a handler exception both yield false. The caller cannot tell an
        // unregistered peer from a rejected entry.
        if (handler == null) {
            log.warn("No controller entry handler for peer {}", peerId);
            return CompletableFuture.completedFuture(false);
        }

        try {
            boolean success = handler.handleAppendControllerEntry(
                    term, leaderId, prevLogIndex, prevLogTerm, entryData, leaderCommit);
            return CompletableFuture.completedFuture(success);
        } catch (Exception e) {
            log.error("Controller entry handler failed for peer {}: {}", peerId, e.getMessage());
            return CompletableFuture.completedFuture(false);
        }
    }

    @Override
    public CompletableFuture<Boolean> installSnapshot(
            String peerId, long term, String leaderId,
            long lastIndex, long lastTerm, byte[] snapshotData) {
        InstallSnapshotHandler handler = installSnapshotHandlers.get(peerId);
        // Same contract as appendControllerEntry: false for no handler, handler failure or
        // rejection.
        if (handler == null) {
            log.warn("No install snapshot handler for peer {}", peerId);
            return CompletableFuture.completedFuture(false);
        }
        try {
            boolean success = handler.handleInstallSnapshot(
                    term, leaderId, lastIndex, lastTerm, snapshotData);
            return CompletableFuture.completedFuture(success);
        } catch (Exception e) {
            log.error("Install snapshot handler failed for peer {}: {}", peerId, e.getMessage());
            return CompletableFuture.completedFuture(false);
        }
    }

    @Override
    public CompletableFuture<Boolean> installSnapshotChunk(
            String peerId, SnapshotChunk chunk) {
        StreamingSnapshotHandler handler = streamingSnapshotHandlers.get(peerId);
        if (handler == null) {
            log.warn("No streaming snapshot handler for peer {}", peerId);
            return CompletableFuture.completedFuture(false);
        }
        try {
            boolean success = handler.handleInstallSnapshotChunk(chunk);
            return CompletableFuture.completedFuture(success);
        } catch (Exception e) {
            log.error("Streaming snapshot handler failed for peer {}: {}", peerId, e.getMessage());
            return CompletableFuture.completedFuture(false);
        }
    }

    @Override
    public CompletableFuture<Boolean> sendTimeoutNow(String peerId, long term) {
        RaftElectionManager em = electionManagers.get(peerId);
        if (em != null) {
            // Notify the target peer through its election manager
            return CompletableFuture.completedFuture(em.handleTimeoutNow(term));
        }
        return CompletableFuture.completedFuture(false);
    }

    // ==================== Handler Interfaces ====================

    /**
     * Handler for Raft controller (metadata) entries.
     */
    @FunctionalInterface
    public interface ControllerEntryHandler {
        boolean handleAppendControllerEntry(
                long term, String leaderId,
                long prevLogIndex, long prevLogTerm,
                byte[] entryData, long leaderCommit);
    }

    /**
     * Handler for data log entries.
     */
    @FunctionalInterface
    public interface DataEntryHandler {
        boolean handleAppendEntries(
                long term, String leaderId,
                long prevLogIndex, long prevLogTerm,
                List<RaftLogEntry> entries, long leaderCommit);
    }

    /**
     * Handler for monolithic install snapshot RPCs.
     */
    @FunctionalInterface
    public interface InstallSnapshotHandler {
        boolean handleInstallSnapshot(
                long term, String leaderId,
                long lastIncludedIndex, long lastIncludedTerm,
                byte[] data);
    }

    /**
     * Handler for streaming install snapshot RPCs.
     */
    @FunctionalInterface
    public interface StreamingSnapshotHandler {
        boolean handleInstallSnapshotChunk(SnapshotChunk chunk);
    }

    /** Returns the largest registration count across peers, election managers, controller and data handlers. */
    public int peerCount() {
        // Takes the maximum rather than the sum because one id normally appears in several maps.
        // For example, three ids each with a state machine and an election manager give 3.
        // Snapshot handler registrations are not counted.
        return Math.max(Math.max(Math.max(peers.size(), electionManagers.size()),
                controllerHandlers.size()), dataEntryHandlers.size());
    }
}
