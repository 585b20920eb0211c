package com.cydato.core.replication;

import com.cydato.common.util.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raft leader election manager — implements the election protocol for high availability.
 * <p>
 * Handles role transitions (Follower → Candidate → Leader), vote request processing,
 * and heartbeat monitoring. Uses the CompletableFuture-based RaftTransport for async RPCs.
 * <p>
 * Role transitions are guarded by synchronized blocks on this instance.
 */
public class RaftElectionManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(RaftElectionManager.class);

    private final String nodeId;
    private final RaftElectionConfig config;
    private final RaftTransport transport;
    private final List<String> peerIds;

    // Learner nodes — receive heartbeats but excluded from elections and quorum
    private final Set<String> learnerIds = ConcurrentHashMap.newKeySet();

    // Raft persistent state
    private final AtomicLong currentTerm = new AtomicLong(0);
    private volatile String votedFor;

    // Volatile state
    private final AtomicReference<RaftRole> role = new AtomicReference<>(RaftRole.FOLLOWER);
    private volatile String leaderId;
    private final AtomicLong lastLogIndex = new AtomicLong(-1);
    private final AtomicLong lastLogTerm = new AtomicLong(0);

    // Election round counter for randomized backoff
    private volatile int failedElectionRounds = 0;

    // Scheduler for election timeouts and heartbeats
    private final ScheduledExecutorService scheduler;
    private volatile ScheduledFuture<?> electionTimeoutTask;
    private volatile ScheduledFuture<?> heartbeatTask;

    // Optional persistence callback — called when term or votedFor changes
    private volatile TermPersistenceCallback termPersistenceCallback;

    // Optional extension point — allows callers to piggyback on the heartbeat's
    // single-threaded interval. Called on every heartbeat cycle when this node is
    // leader. MUST be fast (offload heavy work to a separate executor).
    private volatile Runnable heartbeatExtension;

    // Listeners
    private final List<RaftLeaderChangeListener> listeners = new CopyOnWriteArrayList<>();

    private volatile boolean started = false;
    private volatile boolean closed = false;

    public RaftElectionManager(String nodeId, RaftElectionConfig config,
                                RaftTransport transport, List<String> peerIds) {
        this.nodeId = Preconditions.requireNonBlank(nodeId, "nodeId");
        this.config = Preconditions.requireNonNull(config, "config");
        this.transport = Preconditions.requireNonNull(transport, "transport");
        // Copied into a copy-on-write list so election and heartbeat loops can iterate while peers
        // are added or removed.
        this.peerIds = new CopyOnWriteArrayList<>(Preconditions.requireNonNull(peerIds, "peerIds"));
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
                r -> {
                    Thread t = new Thread(r, "raft-election-" + nodeId);
                    // Daemon, so this thread does not keep the JVM alive when close() is never
                    // called.
                    t.setDaemon(true);
                    // Higher priority for heartbeat threads to reduce preemption by GC/CPU pressure.
                    t.setPriority(Thread.MAX_PRIORITY);
                    return t;
                });
    }

    /**
     * Starts the election manager. In single-node mode (no peers), immediately
     * becomes leader. Otherwise, starts as follower with randomized election timeout.
     */
    public void start() {
        // Repeated calls do nothing. There is no path back to unstarted except close().
        if (started) return;
        started = true;

        if (peerIds.isEmpty()) {
            // Single-node: immediately become leader, no election needed
            log.info("[{}] Single-node mode — becoming leader immediately (term={})", nodeId, currentTerm.get() + 1);
            // The next term (1 on a fresh node) is persisted before becoming leader so listeners see it.
            currentTerm.incrementAndGet();
            persistState();
            transitionToLeader();
            return;
        }

        // Multi-node: start as follower, await heartbeats or timeout
        log.info("[{}] Starting as FOLLOWER with {} peers", nodeId, peerIds.size());
        role.set(RaftRole.FOLLOWER);
        resetElectionTimeout();
    }

    /**
     * Restores the term and vote persisted before a restart, so this node neither votes twice in a
     * term nor goes back to term 0. Call before {@link #start()}.
     */
    public synchronized void restoreTermAndVote(long term, String votedFor) {
        currentTerm.set(term);
        this.votedFor = votedFor;
    }

    // ==================== Listener Registration ====================

    public void addListener(RaftLeaderChangeListener listener) {
        listeners.add(Preconditions.requireNonNull(listener, "listener"));
    }

    public void removeListener(RaftLeaderChangeListener listener) {
        listeners.remove(listener);
    }

    // ==================== Vote Request Handling ====================

    /**
     * Processes an incoming vote request from a candidate.
     * <p>
     * Grants the vote if:
     * <ol>
     *   <li>The candidate's term is at least as new as ours</li>
     *   <li>We haven't voted in this term, or already voted for this candidate</li>
     *   <li>The candidate's log is at least as up-to-date as ours (§5.4)</li>
     * </ol>
     *
     * @param candidateId     the candidate requesting the vote
     * @param term            the candidate's term
     * @param candidateLastLogIndex the candidate's last log index
     * @param candidateLastLogTerm  the candidate's last log term
     * @return true if the vote was granted
     */
    public synchronized boolean handleVoteRequest(String candidateId, long term,
                                                   long candidateLastLogIndex,
                                                   long candidateLastLogTerm) {
        if (closed) return false;

        // If the term is newer, step down to follower
        if (term > currentTerm.get()) {
            // Stepping down first clears votedFor for the new term. A candidate with a higher term
            // can then be granted a vote even if this node voted in an older term.
            stepDownToFollower(term, null);
        }

        // Deny if term is stale
        if (term < currentTerm.get()) {
            log.debug("[{}] Rejecting vote for {} (stale term {} < {})",
                    nodeId, candidateId, term, currentTerm.get());
            return false;
        }

        // Deny if already voted for someone else in this term
        if (votedFor != null && !votedFor.equals(candidateId)) {
            log.debug("[{}] Rejecting vote for {} (already voted for {} in term {})",
                    nodeId, candidateId, votedFor, term);
            return false;
        }

        // Deny if candidate's log is not at least as up-to-date (§5.4)
        if (!isLogUpToDate(candidateLastLogIndex, candidateLastLogTerm)) {
            log.debug("[{}] Rejecting vote for {} (log not up-to-date)", nodeId, candidateId);
            return false;
        }

        // Grant vote and persist the decision BEFORE returning true to the candidate.
        // Without persistence, a crash after granting would allow double-voting on recovery.
        votedFor = candidateId;
        persistState();
        // Restarts the timer so this node does not start a competing election while the candidate
        // it voted for is collecting votes.
        resetElectionTimeout();

        log.info("[{}] Granted vote to {} for term {}", nodeId, candidateId, term);
        return true;
    }

    /**
     * Processes an incoming pre-vote request (Raft pre-vote extension).
     * <p>
     * Does NOT modify any state. Simply checks if the candidate could win
     * an election if one were held now. Deny if we're still receiving valid
     * heartbeats from a leader.
     *
     * @param candidateId           the pre-candidate requesting pre-vote
     * @param term                  the term the candidate would run in (currentTerm + 1)
     * @param candidateLastLogIndex the candidate's last log index
     * @param candidateLastLogTerm  the candidate's last log term
     * @return true if we would vote for this candidate
     */
    public boolean handlePreVoteRequest(String candidateId, long term,
                                         long candidateLastLogIndex,
                                         long candidateLastLogTerm) {
        if (closed) return false;

        // If we have recently heard from a leader, reject (stability rule)
        if (role.get() == RaftRole.FOLLOWER && leaderId != null
                && electionTimeoutTask != null && !electionTimeoutTask.isDone()) {
            log.debug("[{}] Rejecting pre-vote for {} (have active leader {})",
                    nodeId, candidateId, leaderId);
            return false;
        }

        // Deny if candidate's term is behind our current term
        if (term < currentTerm.get()) {
            return false;
        }

        // Deny if candidate's log is stale
        return isLogUpToDate(candidateLastLogIndex, candidateLastLogTerm);
    }

    // ==================== Heartbeat Handling ====================

    /**
     * Processes an incoming heartbeat from the leader.
     * Resets the election timeout if the leader is valid.
     *
     * @param leaderNodeId the leader sending the heartbeat
     * @param term         the leader's term
     * @return true if the heartbeat was accepted
     */
    public synchronized boolean handleHeartbeat(String leaderNodeId, long term) {
        if (closed) return false;

        // Reject stale heartbeats
        if (term < currentTerm.get()) {
            log.debug("[{}] Rejecting heartbeat from {} (stale term {} < {})",
                    nodeId, leaderNodeId, term, currentTerm.get());
            return false;
        }

        // Accept the leader
        if (term > currentTerm.get() || role.get() != RaftRole.FOLLOWER) {
            stepDownToFollower(term, leaderNodeId);
        } else {
            leaderId = leaderNodeId;
        }

        // Every accepted heartbeat pushes the election timeout back by a fresh randomized delay.
        resetElectionTimeout();
        return true;
    }

    // ==================== State Accessors ====================

    public RaftRole getRole() {
        return role.get();
    }

    public long getCurrentTerm() {
        return currentTerm.get();
    }

    public String getLeaderId() {
        return leaderId;
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Returns who this node voted for in the current term, or null if no vote granted.
     */
    public String getVotedFor() {
        return votedFor;
    }

    public boolean isLeader() {
        return role.get() == RaftRole.LEADER;
    }

    public boolean isStarted() {
        return started;
    }

    /** Consecutive heartbeat rounds in which this leader could not reach quorum. */
    public int getConsecutiveQuorumLossRounds() {
        return consecutiveQuorumLossRounds.get();
    }

    /** The (voter) peers this node heartbeats — the cluster's other members. */
    public List<String> getPeerIds() {
        // Returns a copy, so callers cannot change membership through it.
        return List.copyOf(peerIds);
    }

    /**
     * The voter peers this (leader) node has received a heartbeat ack from within
     * the liveness window. Returns an empty set when this node is not the leader.
     *
     * @return the leader's live peers, or empty when this node is not the leader
     */
    public Set<String> getLivePeerIds() {
        if (role.get() != RaftRole.LEADER) {
            return Set.of();
        }
        // Example: electionTimeoutMaxMs 300 gives max(1000, 900) = 1000 ms, and 500 gives 1500 ms.
        // Times are wall-clock milliseconds.
        long window = livenessWindowMs();
        long now = System.currentTimeMillis();
        Set<String> live = new HashSet<>();
        for (Map.Entry<String, Long> e : lastPeerAckMs.entrySet()) {
            // Entries for removed peers stay in the map and are filtered out here. Peers never
            // acked have no entry and are not live.
            if (peerIds.contains(e.getKey()) && now - e.getValue() <= window) {
                live.add(e.getKey());
            }
        }
        return live;
    }

    /** True if {@code peerId} is currently live per this (leader) node's heartbeat-ack window. */
    public boolean isPeerLive(String peerId) {
        return getLivePeerIds().contains(peerId);
    }

    private long livenessWindowMs() {
        // Three election-timeout spans, but never below one second.
        return Math.max(1000L, 3 * config.electionTimeoutMaxMs());
    }

    /**
     * Updates the last log info for election comparisons.
     */
    public void updateLastLog(long index, long term) {
        lastLogIndex.set(index);
        lastLogTerm.set(term);
    }

    public long getLastLogIndex() {
        return lastLogIndex.get();
    }

    public long getLastLogTerm() {
        return lastLogTerm.get();
    }

    /**
     * Adds a peer to the cluster. The node starts as a VOTER.
     * Safe to call at runtime for dynamic membership changes.
     *
     * @param peerId the peer to add
     */
    public void addPeer(String peerId) {
        // This node is never added as its own peer, and a peer is not added twice. A learner with
        // this ID is promoted.
        if (!peerIds.contains(peerId) && !peerId.equals(nodeId)) {
            // Remove from learners if it was there (promotion from learner to voter)
            learnerIds.remove(peerId);
            peerIds.add(peerId);
            log.info("[{}] Added voter peer {} (voters: {}, learners: {})",
                    nodeId, peerId, peerIds.size(), learnerIds.size());
        }
    }

    /**
     * Removes a peer from the cluster.
     * Safe to call at runtime for dynamic membership changes.
     *
     * @param peerId the peer to remove
     */
    public void removePeer(String peerId) {
        // Removes the ID from voters and learners only. An observer with this ID stays.
        peerIds.remove(peerId);
        learnerIds.remove(peerId);
        log.info("[{}] Removed peer {} (voters: {}, learners: {})",
                nodeId, peerId, peerIds.size(), learnerIds.size());
    }

    /**
     * Adds a LEARNER node — a non-voting member that does not participate
     * in elections or quorum.
     * <p>
     * A learner can later be promoted to voter via {@link #promotePeerToVoter}.
     *
     * @param peerId the node to add as a learner
     */
    public void addLearner(String peerId) {
        // An existing voter is never demoted to learner.
        if (!peerId.equals(nodeId) && !peerIds.contains(peerId)) {
            if (learnerIds.add(peerId)) {
                log.info("[{}] Added learner {} (voters: {}, learners: {})",
                        nodeId, peerId, peerIds.size(), learnerIds.size());
            }
        }
    }

    /**
     * Promotes a learner to a full Raft voter.
     * The node will now participate in elections and count toward quorum.
     *
     * @param peerId the learner to promote
     * @throws IllegalStateException if peerId is not a learner
     */
    public void promotePeerToVoter(String peerId) {
        // Calling this for an existing voter does nothing. An ID that is neither learner nor voter
        // throws.
        if (!learnerIds.remove(peerId)) {
            if (peerIds.contains(peerId)) {
                log.debug("[{}] {} is already a voter", nodeId, peerId);
                return;
            }
            throw new IllegalStateException("Node '" + peerId + "' is not a learner");
        }
        peerIds.add(peerId);
        log.info("[{}] Promoted learner {} to voter (voters: {}, learners: {})",
                nodeId, peerId, peerIds.size(), learnerIds.size());
    }

    /**
     * Returns true if the peer is a non-voting learner.
     */
    public boolean isLearner(String peerId) {
        return learnerIds.contains(peerId);
    }

    /**
     * Returns an immutable snapshot of all learner IDs.
     */
    public Set<String> getLearnerIds() {
        return Set.copyOf(learnerIds);
    }

    // ==================== Observer Nodes (read-only fan-out) ====================

    /**
     * Read-only observers — they receive the leader's heartbeats but never vote,
     * never count toward quorum and never become leader.
     */
    private final Set<String> observerIds = ConcurrentHashMap.newKeySet();

    /**
     * Adds an observer node. Idempotent. The observer is excluded from elections,
     * quorum, and the voter list.
     */
    public void addObserver(String peerId) {
        if (peerId.equals(nodeId)) return;
        // An ID already held as voter or learner is not added as an observer.
        if (peerIds.contains(peerId) || learnerIds.contains(peerId)) return; // already promoted/present
        if (observerIds.add(peerId)) {
            log.info("[{}] Added observer {} (voters: {}, learners: {}, observers: {})",
                    nodeId, peerId, peerIds.size(), learnerIds.size(), observerIds.size());
        }
    }

    /** Removes an observer. */
    public void removeObserver(String peerId) {
        observerIds.remove(peerId);
    }

    /** True if the peer is a read-only observer. */
    public boolean isObserver(String peerId) {
        return observerIds.contains(peerId);
    }

    /** Immutable snapshot of observer IDs. */
    public Set<String> getObserverIds() {
        return Set.copyOf(observerIds);
    }

    // ==================== Leadership Transfer ====================

    /**
     * Voluntarily transfers leadership to a specific target node.
     * The current leader sends a TimeoutNow RPC to the target, causing it to
     * immediately start an election. Then the current leader steps down.
     * <p>
     * Use cases: graceful shutdown, planned maintenance, rolling upgrades.
     *
     * @param targetNodeId the node to transfer leadership to (must be a known peer/learner)
     * @throws IllegalStateException if this node is not the leader
     */
    public void transferLeadership(String targetNodeId) {
        if (role.get() != RaftRole.LEADER) {
            throw new IllegalStateException("Only the leader can transfer leadership");
        }
        // A learner is accepted as a target here as well as a voter.
        if (!peerIds.contains(targetNodeId) && !learnerIds.contains(targetNodeId)) {
            throw new IllegalStateException("Target '" + targetNodeId + "' is not a known peer");
        }

        long term = currentTerm.get();
        log.info("[{}] Transferring leadership to {} (term={})", nodeId, targetNodeId, term);

        // Send TimeoutNow to target — it will start an election immediately
        transport.sendTimeoutNow(targetNodeId, term).whenComplete((accepted, ex) -> {
            if (ex != null) {
                log.warn("[{}] TimeoutNow to {} failed: {}", nodeId, targetNodeId, ex.getMessage());
            }
        });

        // Step down — let the target win the election
        synchronized (this) {
            if (role.get() == RaftRole.LEADER) {
                // Keeps the current term. The target wins by starting the next term.
                stepDownToFollower(term, null);
                log.info("[{}] Stepped down after leadership transfer to {}", nodeId, targetNodeId);
            }
        }
    }

    /**
     * Handles a leader's TimeoutNow: unless its term is stale, this node starts an election at
     * once, skipping PreVote, in a term above the leader's.
     *
     * @return true if the election was started
     */
    public boolean handleTimeoutNow(long term) {
        synchronized (this) {
            if (closed || term < currentTerm.get()) return false;
            if (term > currentTerm.get()) stepDownToFollower(term, null);
        }
        startElection();
        return true;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        started = false;

        // Tasks are cancelled before shutdown. closed is already set, so a concurrent reschedule
        // returns early or is rejected.
        cancelElectionTimeout();
        cancelHeartbeat();

        scheduler.shutdown();
        try {
            // Waits up to five seconds for running tasks, then interrupts them.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag for the caller after forcing shutdown.
            Thread.currentThread().interrupt();
        }

        log.info("[{}] Election manager closed (was {} in term {})", nodeId, role.get(), currentTerm.get());
    }

    // ==================== Internal ====================

    // ==================== Pre-Vote Protocol ====================

    private void onElectionTimeout() {
        // Runs on the scheduler thread. A leader ignores a timeout that fired just before it was
        // cancelled.
        if (closed || role.get() == RaftRole.LEADER) return;

        // No leader heard from within the timeout — clear the stale leader.
        leaderId = null;

        if (config.preVoteEnabled()) {
            startPreVote();
        } else {
            startElection();
        }
    }

    private void startPreVote() {
        // Set without the monitor. Pre-vote callbacks and the failure path check for this role
        // before acting.
        role.set(RaftRole.PRE_CANDIDATE);

        long preVoteTerm = currentTerm.get() + 1;
        long myLastLogIndex = lastLogIndex.get();
        long myLastLogTerm = lastLogTerm.get();

        log.info("[{}] Starting pre-vote for term {} (peers: {})", nodeId, preVoteTerm, peerIds.size());

        int votesNeeded = majority();
        // Counts this node as its first grant. Pre-vote changes no term and sets no votedFor, so
        // nothing needs persisting.
        AtomicInteger votesGranted = new AtomicInteger(1); // self-vote always granted

        // Pre-voters don't become candidates until they hit quorum.
        List<CompletableFuture<Boolean>> futures = new CopyOnWriteArrayList<>();
        for (String peerId : peerIds) {
            CompletableFuture<Boolean> future = transport.preRequestVote(
                    peerId, nodeId, preVoteTerm, myLastLogIndex, myLastLogTerm);
            futures.add(future);

            future.whenComplete((granted, ex) -> {
                // Late replies are dropped once this node has left PRE_CANDIDATE, for example
                // after being promoted, demoted or timed out.
                if (closed || role.get() != RaftRole.PRE_CANDIDATE) return;
                if (ex != null) {
                    log.debug("[{}] Pre-vote request to {} failed: {}", nodeId, peerId, ex.getMessage());
                    return;
                }

                if (Boolean.TRUE.equals(granted)) {
                    boolean shouldStartElection = false;
                    synchronized (this) {
                        int responses = votesGranted.incrementAndGet();
                        if (responses == votesNeeded && role.get() == RaftRole.PRE_CANDIDATE) {
                            log.info("[{}] Pre-vote succeeded ({}/{}), starting election", 
                                    nodeId, responses, totalNodes());
                            shouldStartElection = true;
                        }
                    }
                    if (shouldStartElection) {
                        // Called outside the monitor. startElection takes the monitor itself for
                        // the term increment.
                        startElection();
                    }
                }
            });
        }

        // Cancel pre-vote and reset timeout on failure
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .orTimeout(config.electionTimeoutMaxMs(), TimeUnit.MILLISECONDS)
                .whenComplete((v, ex) -> {
                    if (role.get() == RaftRole.PRE_CANDIDATE) {
                        log.info("[{}] Pre-vote failed ({}/{}), resetting to follower",
                                nodeId, votesGranted.get(), votesNeeded);
                        failedElectionRounds++;
                        synchronized (this) {
                            // Re-checked under the monitor because a success callback may have
                            // started the election between the outer check and here.
                            if (role.get() == RaftRole.PRE_CANDIDATE) {
                                role.set(RaftRole.FOLLOWER);
                                resetElectionTimeout();
                            }
                        }
                    }
                });
    }

    private void startElection() {
        long newTerm;
        int votesNeeded;
        long myLastLogIndex;
        long myLastLogTerm;
        
        // Term increment, self-vote and persist happen together under the monitor. A vote request
        // handled concurrently therefore sees either the old term or the new term with votedFor
        // already set.
        synchronized (this) {
            if (closed) return;

            // Transition to candidate and increment term
            newTerm = currentTerm.incrementAndGet();
            role.set(RaftRole.CANDIDATE);
            votedFor = nodeId; // Vote for self
            leaderId = null;
            persistState(); // vote-for-self must survive a crash

            votesNeeded = majority();
            // A majority of 1 occurs only when there are no voter peers, so self-vote alone wins.
            if (1 >= votesNeeded) { // 1 is votesGranted by self
                transitionToLeader();
                return;
            }
            
            // The log position is snapshotted under the monitor so every vote request in this
            // round carries the same values.
            myLastLogIndex = lastLogIndex.get();
            myLastLogTerm = lastLogTerm.get();
        }

        log.info("[{}] Starting election for term {} (peers: {})", nodeId, newTerm, peerIds.size());

        // Convert to array for mutable access from lambda
        int[] votesGranted = {1};
        int needed = votesNeeded;
        long electionTerm = newTerm;

        // Send vote requests to all peers only after self-vote tallied
        List<CompletableFuture<Boolean>> futures = new CopyOnWriteArrayList<>();
        for (String peerId : peerIds) {
            CompletableFuture<Boolean> future = transport.requestVote(
                    peerId, nodeId, newTerm, myLastLogIndex, myLastLogTerm);
            futures.add(future);

            future.whenComplete((granted, ex) -> {
                if (closed || role.get() != RaftRole.CANDIDATE) return;
                if (ex != null) {
                    log.debug("[{}] Vote request to {} failed: {}", nodeId, peerId, ex.getMessage());
                    return;
                }

                if (Boolean.TRUE.equals(granted)) {
                    synchronized (this) {
                        votesGranted[0]++;
                        log.debug("[{}] Vote granted by {} ({}/{})",
                                nodeId, peerId, votesGranted[0], needed);

                        // The role check stops a late grant from promoting a node that has already
                        // stepped down or timed out this round.
                        if (votesGranted[0] >= needed && role.get() == RaftRole.CANDIDATE
                                && currentTerm.get() == electionTerm) {
                            transitionToLeader();
                        }
                    }
                }
            });
        }

        // Cancel election and reset timeout on failure
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .orTimeout(config.electionTimeoutMaxMs(), TimeUnit.MILLISECONDS)
                .whenComplete((v, ex) -> {
                    if (role.get() == RaftRole.CANDIDATE) {
                        failedElectionRounds++; // Increase backoff on unresolved vote
                        log.info("[{}] Election for term {} failed ({}/{}), will retry",
                                nodeId, electionTerm, votesGranted[0], needed);
                        synchronized (this) {
                            // Re-checked under the monitor because a grant may have promoted this
                            // node between the outer check and here.
                            if (role.get() == RaftRole.CANDIDATE) {
                                role.set(RaftRole.FOLLOWER);
                                resetElectionTimeout();
                            }
                        }
                    }
                });
    }

    private void transitionToLeader() {
        // Every caller holds the monitor, except start() on a node with no peers.
        role.set(RaftRole.LEADER);
        leaderId = nodeId;
        failedElectionRounds = 0; // reset backoff on successful election
        consecutiveQuorumLossRounds.set(0);

        // Cancelled before heartbeats start so a leader never runs its own election timeout. The
        // heartbeat's first run has zero delay, so followers hear from the new leader at once.
        cancelElectionTimeout();
        startHeartbeat();

        log.info("[{}] Became LEADER for term {}", nodeId, currentTerm.get());

        // Notify listeners
        for (RaftLeaderChangeListener listener : listeners) {
            // Each listener is isolated. One that throws does not stop the others or undo the
            // transition.
            try {
                listener.onBecomeLeader(currentTerm.get());
            } catch (Exception e) {
                log.warn("[{}] Leader change listener error: {}", nodeId, e.getMessage());
            }
        }
    }

    /**
     * Every caller holds the monitor. votedFor is cleared when the term advances, and the term
     * persisted before listeners run.
     */
    private void stepDownToFollower(long newTerm, String newLeaderId) {
        RaftRole previousRole = role.get();
        if (newTerm > currentTerm.get()) {
            votedFor = null;
        }
        currentTerm.set(newTerm);
        role.set(RaftRole.FOLLOWER);
        leaderId = newLeaderId;
        persistState();

        cancelHeartbeat();
        resetElectionTimeout();

        log.info("[{}] Stepped down from {} to FOLLOWER (term={}, leader={})",
                nodeId, previousRole, newTerm, newLeaderId);

        // onStepDown fires only when leaving LEADER. onLeaderDiscovered fires only when the new
        // leader is known.
        if (previousRole == RaftRole.LEADER) {
            // Notify listeners of step-down
            for (RaftLeaderChangeListener listener : listeners) {
                try {
                    listener.onStepDown(newTerm);
                } catch (Exception e) {
                    log.warn("[{}] Leader change listener error: {}", nodeId, e.getMessage());
                }
            }
        }

        if (newLeaderId != null) {
            for (RaftLeaderChangeListener listener : listeners) {
                try {
                    listener.onLeaderDiscovered(newLeaderId, newTerm);
                } catch (Exception e) {
                    log.warn("[{}] Leader change listener error: {}", nodeId, e.getMessage());
                }
            }
        }
    }

    private void resetElectionTimeout() {
        // Cancelled first so at most one election timeout is ever pending.
        cancelElectionTimeout();
        if (closed) return;

        long timeout = randomizedElectionTimeout();
        try {
            electionTimeoutTask = scheduler.schedule(this::onElectionTimeout,
                    timeout, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // Scheduler shut down — close() raced with this call
        }
    }

    private void cancelElectionTimeout() {
        ScheduledFuture<?> task = electionTimeoutTask;
        if (task != null) {
            // A run already in progress finishes rather than being interrupted.
            task.cancel(false);
            electionTimeoutTask = null;
        }
    }

    private void startHeartbeat() {
        cancelHeartbeat();
        if (closed) return;
        try {
            heartbeatTask = scheduler.scheduleAtFixedRate(this::sendHeartbeats,
                    0, config.heartbeatIntervalMs(), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // Scheduler shut down — close() raced with this call
        }
    }

    private void cancelHeartbeat() {
        ScheduledFuture<?> task = heartbeatTask;
        if (task != null) {
            task.cancel(false);
            heartbeatTask = null;
        }
    }

    private final AtomicInteger consecutiveQuorumLossRounds = new AtomicInteger(0);

    /**
     * Minimum consecutive quorum-loss heartbeat rounds before this leader steps down.
     * Guards against one-off network hiccups while still bounding how long a
     * partitioned-minority leader can serve stale reads.
     */
    static final int QUORUM_LOSS_THRESHOLD = 2;

    // Last SUCCESSFUL ack time per voter peer. Peers absent from this map are
    // considered NOT live — we must not assume they are alive before we've ever heard
    // from them.
    private final ConcurrentHashMap<String, Long> lastPeerAckMs = new ConcurrentHashMap<>();

    // ==================== Quorum Continuity ====================
    //
    // The leader must step down when it loses quorum — a partitioned-minority
    // leader keeps accepting client writes.
    //
    // The rule is time-based with a starvation guard:
    //
    //   1. TOTAL quorum loss for a wall-clock window → step down, regardless of how
    //      many ticks actually fired.
    //
    //   2. A round in which the scheduler was provably starved is NOT evidence of a
    //      dead peer set — the leader also could not have processed any ack. Such
    //      rounds neither bump the streak nor reset the loss window: the check is
    //      INCONCLUSIVE, never a success.

    /**
     * A scheduling gap this many multiples of the heartbeat interval proves the
     * leader was starved — it slept through several ticks that would otherwise
     * each have counted as a quorum-loss round.
     */
    static final long STARVED_ROUND_GAP_MULTIPLE = 3;

    private volatile long quorumLossSinceNs = 0;
    private volatile long lastHeartbeatNs = 0;

    /**
     * True when the gap since the previous heartbeat run is small enough for the
     * round's quorum check to be trusted — i.e. the scheduler was not starved.
     * A round with no previous run ({@code prevRunNs <= 0}) is conclusive.
     *
     * @param prevRunNs   System.nanoTime() of the previous heartbeat run (0 if none)
     * @param nowNs       System.nanoTime() of the current run
     * @param intervalMs  heartbeat interval
     * @return true if the round's quorum-check result should be trusted
     */
    static boolean roundIsConclusive(long prevRunNs, long nowNs, long intervalMs) {
        if (prevRunNs <= 0) {
            return true; // no previous run — nothing to miss
        }
        // Integer division truncates. With a 100 ms interval, a gap of 300.9 ms counts as 300 and
        // is conclusive, while 301 ms is not. Math.max guards against a zero interval.
        long gapMs = (nowNs - prevRunNs) / 1_000_000L;
        return gapMs <= STARVED_ROUND_GAP_MULTIPLE * Math.max(1, intervalMs);
    }

    /**
     * Decides whether a leader that has lost quorum must step down.
     * <p>
     * Steps down only when the loss is both (a) sustained across enough consecutive
     * CONCLUSIVE rounds and (b) old enough on the wall clock.
     *
     * @param lossRounds       consecutive conclusive quorum-loss rounds, incl. this one
     * @param thresholdRounds  minimum rounds before stepping down (>= 1)
     * @param lostForMs        how long the loss has been total
     * @param intervalMs       heartbeat interval
     * @param electionTimeoutMaxMs upper bound of the follower election timeout
     * @return true if the leader must step down now
     */
    static boolean shouldStepDownForQuorumLoss(int lossRounds, int thresholdRounds, long lostForMs,
                                               long intervalMs, long electionTimeoutMaxMs) {
        if (lossRounds < thresholdRounds) {
            return false;
        }
        // Allow thresholdRounds ticks of grace, but never less than one election timeout.
        long minWindowMs = Math.max(thresholdRounds * Math.max(1, intervalMs), electionTimeoutMaxMs);
        return lostForMs >= minWindowMs;
    }

    private void sendHeartbeats() {
        if (closed || role.get() != RaftRole.LEADER) return;

        // --- Starvation guard (see roundIsConclusive) ---
        long nowNs = System.nanoTime();
        // Measured before lastHeartbeatNs is overwritten. The gap is between consecutive runs of
        // this task, so a long pause of the scheduler thread marks the round inconclusive.
        boolean conclusiveRound = roundIsConclusive(lastHeartbeatNs, nowNs, config.heartbeatIntervalMs());
        lastHeartbeatNs = nowNs;

        long term = currentTerm.get();
        int totalPeers = peerIds.size();

        // With no voter peers this node is its own quorum, so no check is scheduled.
        if (totalPeers == 0) {
            // Single-node — always has quorum with itself
            consecutiveQuorumLossRounds.set(0);
        } else {
            int needed = majority();
            // The leader counts as its own ack
            AtomicInteger acksThisRound = new AtomicInteger(1);
            // Counted down on success, on refusal and on failure alike, so await returns as soon
            // as every peer has answered.
            CountDownLatch allDone = new CountDownLatch(totalPeers);

            // Fire all heartbeats concurrently and count confirmed acks
            for (String peerId : peerIds) {
                // The acked value is read on whatever thread completes the transport future. This
                // is why the counter and the ack map are concurrent types.
                transport.sendHeartbeat(peerId, term, nodeId).whenComplete((acked, ex) -> {
                    if (ex == null && Boolean.TRUE.equals(acked)) {
                        acksThisRound.incrementAndGet();
                        // Record per-peer liveness from the heartbeat-ack outcome itself
                        lastPeerAckMs.put(peerId, System.currentTimeMillis());
                    } else if (ex != null) {
                        log.debug("[{}] Heartbeat to {} failed: {}", nodeId, peerId, ex.getMessage());
                    }
                    allDone.countDown();
                });
            }

            // Quorum check runs as a separate task on the scheduler
            CompletableFuture.runAsync(() -> {
                try {
                    // This wait blocks the single scheduler thread for up to one heartbeat
                    // interval. Acks that arrive later are left out of this round's count but
                    // still refresh lastPeerAckMs. A false return on timeout is ignored on
                    // purpose: whatever acks were counted by then decide the round.
                    allDone.await(config.heartbeatIntervalMs(), TimeUnit.MILLISECONDS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }

                // Only act if we're still leader when the results come back
                if (closed || role.get() != RaftRole.LEADER) return;

                int acks = acksThisRound.get();
                if (acks >= needed) {
                    int prev = consecutiveQuorumLossRounds.getAndSet(0);
                    quorumLossSinceNs = 0;
                    if (prev > 0) {
                        log.info("[{}] Quorum restored ({}/{} acks, term={})", nodeId, acks, totalNodes(), term);
                    }
                } else if (!conclusiveRound) {
                    // The scheduler was starved: peers could not ack because this leader
                    // never heartbeat them, not because they are down. Don't count it.
                    log.warn("[{}] Quorum check inconclusive (starved round, {}/{} acks): scheduler was preempted — not counting toward step-down",
                            nodeId, acks, totalNodes());
                } else {
                    // Only conclusive failing rounds reach this branch. Starved rounds leave both
                    // the streak and quorumLossSinceNs untouched, and a round with enough acks
                    // resets both.
                    int lossRounds = consecutiveQuorumLossRounds.incrementAndGet();
                    // The loss window only starts from a CONCLUSIVE failing round, so a
                    // preemption gap can never be booked as time without quorum.
                    long sinceNs = quorumLossSinceNs;
                    // Zero means no loss window is open. The window opens at the first conclusive
                    // failing round, not when the quorum was last seen.
                    if (sinceNs == 0) {
                        sinceNs = System.nanoTime();
                        quorumLossSinceNs = sinceNs;
                    }
                    long lostForMs = (System.nanoTime() - sinceNs) / 1_000_000L;
                    // Computed only for the log line. It uses the same formula as minWindowMs in
                    // shouldStepDownForQuorumLoss: with a 100 ms interval and a 300 ms election
                    // timeout max, the result is max(2 × 100, 300) = 300 ms.
                    long stepDownAfterMs = Math.max(QUORUM_LOSS_THRESHOLD * Math.max(1, config.heartbeatIntervalMs()),
                            config.electionTimeoutMaxMs());
                    log.warn("[{}] Quorum check failed: {}/{} acks (need {}), losses={} lostFor={}ms (step-down after {}ms)",
                            nodeId, acks, totalNodes(), needed, lossRounds, lostForMs, stepDownAfterMs);
                    // Both conditions must hold. There must be at least QUORUM_LOSS_THRESHOLD
                    // conclusive losses in a row, and the loss must have lasted at least one
                    // election-timeout span.
                    if (shouldStepDownForQuorumLoss(lossRounds, QUORUM_LOSS_THRESHOLD, lostForMs,
                            config.heartbeatIntervalMs(), config.electionTimeoutMaxMs())) {
                        log.error("[{}] Lost quorum for {} rounds / {}ms — stepping down to prevent split-brain (term={})",
                                nodeId, lossRounds, lostForMs, term);
                        synchronized (this) {
                            if (role.get() == RaftRole.LEADER) {
                                // Uses the term captured when the round started. The role is
                                // re-checked under the monitor because a heartbeat or vote request
                                // may already have demoted this node.
                                stepDownToFollower(term, null);
                            }
                        }
                    }
                }
            }, scheduler);
        }

        // 1. Learner heartbeats — NOT part of quorum count
        for (String learnerId : learnerIds) {
            transport.sendHeartbeat(learnerId, term, nodeId)
                    .exceptionally(ex -> {
                        log.debug("[{}] Learner heartbeat to {} failed: {}", nodeId, learnerId, ex.getMessage());
                        return false;
                    });
        }

        // 2. Observer heartbeats — NOT part of quorum count
        for (String observerId : observerIds) {
            transport.sendHeartbeat(observerId, term, nodeId)
                    .exceptionally(ex -> {
                        log.debug("[{}] Observer heartbeat to {} failed: {}",
                                nodeId, observerId, ex.getMessage());
                        return false;
                    });
        }

        // 3. Optional heartbeat extension
        Runnable ext = heartbeatExtension;
        if (ext != null) {
            try {
                // Runs on the scheduler thread. An exception escaping the run would suppress all
                // later fixed-rate heartbeat runs, so it is caught here.
                ext.run();
            } catch (Exception e) {
                log.debug("[{}] Heartbeat extension error: {}", nodeId, e.getMessage());
            }
        }
    }

    /**
     * Returns the election timeout with randomized jitter (Raft §5.2).
     * Backs off on failed election rounds to prevent repeated split votes
     * from cycling in lock-step.
     */
    private long randomizedElectionTimeout() {
        long min = config.electionTimeoutMinMs();
        long max = config.electionTimeoutMaxMs();

        // Backoff: 2x the timeout range after one failed round, 4x after more
        if (failedElectionRounds > 0) {
            // The multiplier is 2 after one failed round and 4 after two or more. With a 150–300
            // ms range this gives 300–600 ms, then 600–1200 ms.
            int backoffMultiplier = Math.min(1 << Math.min(failedElectionRounds, 2), 4);
            min *= backoffMultiplier;
            max *= backoffMultiplier;
        }

        // The bound is max − min + 1, so both ends are reachable. For 150–300 ms that is
        // nextLong(151).
        return min + ThreadLocalRandom.current().nextLong(max - min + 1);
    }

    /**
     * Majority of the voting members (voter peers plus this node).
     */
    private int majority() {
        // Examples: 4 voter peers give 5 nodes and a majority of 3; 3 voter peers give 4 nodes and
        // also a majority of 3. Learners and observers never count.
        return (totalNodes() / 2) + 1;
    }

    /**
     * Total nodes in the cluster (voter peers + this node).
     */
    private int totalNodes() {
        return peerIds.size() + 1;
    }

    private void persistState() {
        TermPersistenceCallback cb = termPersistenceCallback;
        if (cb != null) {
            try {
                // Exceptions are logged and swallowed, so the in-memory term and vote go ahead
                // even when persisting fails. With no callback set, nothing is persisted.
                cb.persistTermAndVote(currentTerm.get(), votedFor);
            } catch (Exception e) {
                log.error("[{}] Failed to persist term/vote: {}", nodeId, e.getMessage());
            }
        }
    }

    /**
     * A candidate's log is up-to-date if its last term is newer, or the terms
     * match and its last index is at least ours (§5.4).
     */
    private boolean isLogUpToDate(long candidateLastLogIndex, long candidateLastLogTerm) {
        long myLastTerm = lastLogTerm.get();
        long myLastIndex = lastLogIndex.get();
        // Term decides first. Candidate (index 5, term 3) beats ours (index 9, term 2). Only equal
        // terms compare indexes.
        if (candidateLastLogTerm != myLastTerm) {
            return candidateLastLogTerm > myLastTerm;
        }
        return candidateLastLogIndex >= myLastIndex;
    }

    public void setTermPersistenceCallback(TermPersistenceCallback callback) {
        termPersistenceCallback = callback;
    }

    public void setHeartbeatExtension(Runnable extension) {
        heartbeatExtension = extension;
    }

    /** Persists the current term and vote whenever either changes. */
    @FunctionalInterface
    public interface TermPersistenceCallback {
        void persistTermAndVote(long term, String votedFor);
    }

    /** Notified on leadership changes of this node. */
    public interface RaftLeaderChangeListener {
        void onBecomeLeader(long term);

        void onStepDown(long term);

        /**
         * Defaults to a no-op, so listeners need not implement it.
         */
        default void onLeaderDiscovered(String leaderId, long term) {}
    }
}
