package com.cydato.core.replication;

import com.cydato.common.util.Preconditions;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages dynamic cluster membership changes for Raft consensus groups.
 *
 * <p>Maintains a 3-tier membership model per group:
 * <ul>
 *   <li>{@link MemberState#LEARNER} — receives replicated logs but does not vote</li>
 *   <li>{@link MemberState#VOTER} — participates in leader election quorum</li>
 *   <li>{@link MemberState#LEAVING} — being removed from the group</li>
 * </ul>
 *
 * <p>Single-server membership changes: only one add-learner, promote-to-voter,
 * or remove-member operation is in progress at a time.
 *
 * <p>When a configuration replicator is set, changes are applied once the
 * replicator reports them as committed.
 */
public class RaftGroupMembership {

    private static final Logger log = LoggerFactory.getLogger(RaftGroupMembership.class);

    /**
     * Membership state of a node in the Raft group.
     */
    public enum MemberState {
        /** Receives log entries, cannot vote. New joins start here. */
        LEARNER,
        /** Full voting member, counted in quorum. */
        VOTER,
        /** Being removed from the group. */
        LEAVING
    }

    /**
     * Immutable record of a group member.
     *
     * @param nodeId  the node identifier
     * @param state   the membership state
     * @param joinedAtEpoch timestamp when the node joined as learner
     */
    public record Member(String nodeId, MemberState state, long joinedAtEpoch) {}

    /**
     * Functional interface for replicating a configuration change as a log entry.
     */
    @FunctionalInterface
    public interface ConfigChangeReplicator {
        /**
         * Replicates a configuration change through Raft consensus.
         *
         * @param change the configuration change to replicate
         * @return a future that completes when the change is committed
         */
        CompletableFuture<Void> replicate(ConfigChange change);
    }

    /**
     * Record of a configuration change to be applied via Raft consensus.
     *
     * @param type      the change type
     * @param nodeId    the node being changed
     * @param epoch     configuration change epoch (creation time in epoch milliseconds)
     * @param newVoters the new voter set of a JOINT_CONFIG change, empty for the other types
     */
    public record ConfigChange(
            ConfigChangeType type,
            String nodeId,
            long epoch,
            Set<String> newVoters
    ) {
        public ConfigChange(ConfigChangeType type, String nodeId, long epoch) {
            this(type, nodeId, epoch, Set.of());
        }

        /** Types of configuration changes. */
        public enum ConfigChangeType {
            ADD_LEARNER, PROMOTE_TO_VOTER, REMOVE_MEMBER, JOINT_CONFIG
        }
    }

    /**
     * Represents the composite membership during a joint consensus transition.
     * Contains both old and new voter sets — commits require majority from both.
     *
     * @param oldVoters   the voter set before the change
     * @param newVoters   the voter set after the change
     * @param startedAtEpoch epoch when joint consensus began
     */
    public record JointConfig(
            Set<String> oldVoters,
            Set<String> newVoters,
            long startedAtEpoch
    ) {
        /**
         * Returns true if the given set of acknowledged nodes represents a majority
         * of BOTH old and new voter sets.
         *
         * @param acknowledgedNodes nodes that have acked the operation
         * @return true if dual-majority is satisfied
         */
        public boolean hasJointQuorum(Set<String> acknowledgedNodes) {
            // Acks are counted for each set separately. A node in both sets counts toward both,
            // and nodes in neither set are ignored.
            int oldCount = 0;
            int newCount = 0;
            for (String node : acknowledgedNodes) {
                if (oldVoters.contains(node)) oldCount++;
                if (newVoters.contains(node)) newCount++;
            }
            // Strict majority by integer division: 3 voters need 2 and 4 need 3. With old {a,b,c},
            // new {a,b,c,d} and acks {a,b}, the old set is met (2 of 2) but the new set is not (2
            // of 3), so the result is false. An empty set still needs 1 and can never be met.
            int oldMajority = (oldVoters.size() / 2) + 1;
            int newMajority = (newVoters.size() / 2) + 1;
            return oldCount >= oldMajority && newCount >= newMajority;
        }
    }

    /**
     * Listener invoked when the membership changes.
     */
    public interface MembershipChangeListener {
        void onMembershipChanged(Set<String> voters, Set<String> learners);
    }

    private final String localNodeId;
    /**
     * Keyed by node ID, so a node has at most one entry. Each update replaces the whole immutable
     * Member.
     */
    private final Map<String, Member> members = new ConcurrentHashMap<>();
    private final List<MembershipChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Enforces the single-change rule. It is taken by compareAndSet before a change starts and
     * cleared on every exit path, including replicator failures. If it is left set, every later
     * change is refused.
     */
    private final AtomicBoolean changeInProgress = new AtomicBoolean(false);
    private volatile ConfigChangeReplicator configChangeReplicator;
    /**
     * Non-null only from changeMembers until its JOINT_CONFIG change is applied or fails. On the
     * other nodes applyConfigChange takes the new voter set from the change record.
     */
    private volatile JointConfig activeJointConfig;

    /**
     * Creates a new RaftGroupMembership.
     *
     * @param localNodeId this node's identifier
     */
    public RaftGroupMembership(String localNodeId) {
        this.localNodeId = Preconditions.requireNonBlank(localNodeId, "localNodeId");
    }

    /**
     * Sets the configuration change replicator. When set, all membership changes
     * go through Raft consensus via this replicator instead of being applied directly.
     *
     * @param replicator the replicator that handles log entry creation and commit
     */
    public void setConfigChangeReplicator(ConfigChangeReplicator replicator) {
        this.configChangeReplicator = replicator;
    }

    /**
     * Applies a committed configuration change to the local membership state.
     *
     * @param change the committed configuration change
     */
    public void applyConfigChange(ConfigChange change) {
        // When called from the change methods, this runs on whatever thread completes the
        // replicator's future. Listeners are notified for every change type, even when nothing was
        // modified.
        switch (change.type()) {
            case ADD_LEARNER -> {
                // Overwrites any existing entry for the node and resets it to LEARNER.
                members.put(change.nodeId(), new Member(
                        change.nodeId(), MemberState.LEARNER, change.epoch()));
                log.info("[{}] Applied config change: added learner '{}'",
                        localNodeId, change.nodeId());
            }
            case PROMOTE_TO_VOTER -> {
                Member existing = members.get(change.nodeId());
                // A promotion for a node that is no longer present is ignored rather than
                // re-adding the node.
                if (existing != null) {
                    members.put(change.nodeId(), new Member(
                            change.nodeId(), MemberState.VOTER, existing.joinedAtEpoch()));
                    log.info("[{}] Applied config change: promoted '{}' to VOTER",
                            localNodeId, change.nodeId());
                }
            }
            case REMOVE_MEMBER -> {
                members.remove(change.nodeId());
                log.info("[{}] Applied config change: removed '{}'",
                        localNodeId, change.nodeId());
            }
            case JOINT_CONFIG -> {
                // Joint consensus committed — finalize to new voter set
                JointConfig joint = this.activeJointConfig;
                if (joint == null && !change.newVoters().isEmpty()) {
                    joint = new JointConfig(getVoters(), change.newVoters(), change.epoch());
                }
                if (joint != null) {
                    Set<String> newVoters = joint.newVoters();
                    // Remove members not in new config
                    Set<String> currentIds = new HashSet<>(members.keySet());
                    for (String id : currentIds) {
                        if (!newVoters.contains(id)) {
                            members.remove(id);
                            log.info("[{}] Joint consensus: removed '{}' (not in new config)",
                                    localNodeId, id);
                        }
                    }
                    // Ensure all new voters are in members
                    long epoch = joint.startedAtEpoch();
                    for (String id : newVoters) {
                        // Every new voter is written as VOTER with the joint start time, replacing
                        // any earlier join time.
                        members.put(id, new Member(id, MemberState.VOTER, epoch));
                    }
                    this.activeJointConfig = null;
                    log.info("[{}] Applied joint config change: transitioned to new config {}",
                            localNodeId, newVoters);
                } else {
                    log.warn("[{}] Received JOINT_CONFIG change but no active joint config",
                            localNodeId);
                }
            }
        }
        notifyListeners();
    }

    /**
     * Bootstraps the membership with the initial voter set.
     * Fails if the group already has members.
     *
     * @param nodeIds the initial voter node IDs
     */
    public void bootstrap(Set<String> nodeIds) {
        Preconditions.requireNonNull(nodeIds, "nodeIds");
        // An empty nodeIds leaves the map empty, so bootstrap can be called again afterwards.
        Preconditions.requireState(members.isEmpty(), "Group already bootstrapped");

        // All initial voters share one join time.
        long epoch = System.currentTimeMillis();
        for (String nodeId : nodeIds) {
            members.put(nodeId, new Member(nodeId, MemberState.VOTER, epoch));
        }

        log.info("[{}] Bootstrapped Raft group with {} members: {}",
                localNodeId, nodeIds.size(), nodeIds);
        notifyListeners();
    }

    /**
     * Adds a new node as a learner. The node will receive log entries but
     * cannot vote. Only one membership change may be in progress at a time.
     *
     * @param nodeId the node to add
     * @return a future that completes when the change is committed (or fails)
     */
    public CompletableFuture<Void> addLearner(String nodeId) {
        Preconditions.requireNonBlank(nodeId, "nodeId");

        // A concurrent change is reported by throwing. A duplicate or absent node is instead
        // reported through a failed future.
        if (!changeInProgress.compareAndSet(false, true)) {
            throw new IllegalStateException("A membership change is already in progress");
        }

        if (members.containsKey(nodeId)) {
            // Releases the flag taken just above. Without this, the early return would block every
            // later change.
            changeInProgress.set(false);
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Node '" + nodeId + "' is already a member"));
        }

        // Read once so a concurrent setConfigChangeReplicator cannot switch paths partway through
        // the call.
        ConfigChangeReplicator replicator = this.configChangeReplicator;
        ConfigChange change = new ConfigChange(
                ConfigChange.ConfigChangeType.ADD_LEARNER, nodeId, System.currentTimeMillis());

        if (replicator != null) {
            // The change is applied before the flag is cleared, so the next change sees the
            // committed state. The returned future completes with the replicator's outcome,
            // including a failure.
            return replicator.replicate(change).whenComplete((v, ex) -> {
                if (ex == null) {
                    applyConfigChange(change);
                }
                changeInProgress.set(false);
            });
        }

        // No replicator: apply directly
        members.put(nodeId, new Member(nodeId, MemberState.LEARNER, System.currentTimeMillis()));
        log.info("[{}] Added learner '{}' to Raft group (total: {})",
                localNodeId, nodeId, members.size());
        changeInProgress.set(false);
        notifyListeners();
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Promotes a learner to a full voter.
     * The node must currently be a learner.
     *
     * @param nodeId the learner to promote
     * @return a future that completes when the change is committed
     */
    public CompletableFuture<Void> promoteToVoter(String nodeId) {
        Preconditions.requireNonBlank(nodeId, "nodeId");

        // These checks run before the flag is taken, so a failed check has no flag to release.
        Member member = members.get(nodeId);
        if (member == null) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Node '" + nodeId + "' is not a member"));
        }
        if (member.state() != MemberState.LEARNER) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Node '" + nodeId + "' is not a learner (state: "
                            + member.state() + ")"));
        }

        if (!changeInProgress.compareAndSet(false, true)) {
            throw new IllegalStateException("A membership change is already in progress");
        }

        ConfigChangeReplicator replicator = this.configChangeReplicator;
        ConfigChange change = new ConfigChange(
                ConfigChange.ConfigChangeType.PROMOTE_TO_VOTER, nodeId, System.currentTimeMillis());

        if (replicator != null) {
            return replicator.replicate(change).whenComplete((v, ex) -> {
                if (ex == null) {
                    applyConfigChange(change);
                }
                changeInProgress.set(false);
            });
        }

        // No replicator: apply directly
        members.put(nodeId, new Member(nodeId, MemberState.VOTER, member.joinedAtEpoch()));
        log.info("[{}] Promoted '{}' to VOTER (voters: {})",
                localNodeId, nodeId, getVoterCount());
        changeInProgress.set(false);
        notifyListeners();
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Removes a member from the group.
     *
     * @param nodeId the node to remove
     * @return a future that completes when the change is committed
     */
    public CompletableFuture<Void> removeMember(String nodeId) {
        Preconditions.requireNonBlank(nodeId, "nodeId");

        if (!members.containsKey(nodeId)) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Node '" + nodeId + "' is not a member"));
        }

        if (!changeInProgress.compareAndSet(false, true)) {
            throw new IllegalStateException("A membership change is already in progress");
        }

        ConfigChangeReplicator replicator = this.configChangeReplicator;
        ConfigChange change = new ConfigChange(
                ConfigChange.ConfigChangeType.REMOVE_MEMBER, nodeId, System.currentTimeMillis());

        if (replicator != null) {
            return replicator.replicate(change).whenComplete((v, ex) -> {
                if (ex == null) {
                    applyConfigChange(change);
                }
                changeInProgress.set(false);
            });
        }

        // No replicator: apply directly
        Member existing = members.get(nodeId);
        if (existing == null) {
            changeInProgress.set(false);
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Node '" + nodeId + "' is not a member"));
        }
        members.put(nodeId, new Member(nodeId, MemberState.LEAVING, existing.joinedAtEpoch()));
        members.remove(nodeId);
        log.info("[{}] Removed '{}' from Raft group (remaining: {})",
                localNodeId, nodeId, members.size());
        changeInProgress.set(false);
        notifyListeners();
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Handles a join request from a new node. The node is added as a learner
     * here and in the election manager.
     *
     * @param nodeId          the joining node's identifier
     * @param electionManager the leader's election manager for adding peers
     * @return a future that completes when the node has been added
     */
    public CompletableFuture<Void> handleJoinRequest(String nodeId,
                                                     RaftElectionManager electionManager) {
        Preconditions.requireNonNull(electionManager, "electionManager");
        // Leadership is checked only when the request arrives.
        Preconditions.requireState(electionManager.isLeader(), "Only the leader can process join requests");

        // The election manager is updated only after the membership change succeeds. On failure
        // thenRun is skipped and the failure passes through to the caller.
        return addLearner(nodeId).thenRun(() -> {
            electionManager.addLearner(nodeId);
            log.info("[{}] Processed join request from '{}' (added as LEARNER)",
                    localNodeId, nodeId);
        });
    }

    /**
     * Handles a request to promote a learner to a full voter.
     * Updates both this membership and the underlying election manager.
     *
     * @param nodeId          the learner to promote
     * @param electionManager the leader's election manager
     * @return a future that completes when the promotion is committed
     */
    public CompletableFuture<Void> handlePromoteRequest(String nodeId,
                                                        RaftElectionManager electionManager) {
        Preconditions.requireNonNull(electionManager, "electionManager");
        Preconditions.requireState(electionManager.isLeader(), "Only the leader can process promote requests");

        return promoteToVoter(nodeId).thenRun(() -> {
            electionManager.promotePeerToVoter(nodeId);
            log.info("[{}] Promoted '{}' to VOTER in election manager", localNodeId, nodeId);
        });
    }

    /**
     * Handles a leave request from a node. Removes it from this membership
     * and from the election manager's peers.
     *
     * @param nodeId          the leaving node's identifier
     * @param electionManager the leader's election manager
     * @return a future that completes when the removal is committed
     */
    public CompletableFuture<Void> handleLeaveRequest(String nodeId,
                                                      RaftElectionManager electionManager) {
        Preconditions.requireNonNull(electionManager, "electionManager");
        Preconditions.requireState(electionManager.isLeader(), "Only the leader can process leave requests");

        return removeMember(nodeId).thenRun(() -> {
            electionManager.removePeer(nodeId);
            log.info("[{}] Processed leave request from '{}'", localNodeId, nodeId);
        });
    }

    // ── Joint consensus for multi-server config changes ──

    /**
     * Initiates a multi-server membership change via joint consensus.
     *
     * <p>A joint config containing both old and new voter sets is recorded and a
     * JOINT_CONFIG change is replicated. Once it is committed, the membership
     * switches to the new voter set; on failure the joint config is discarded.
     *
     * <p>During the transition, {@link #isInJointConsensus()} returns true and the
     * membership has a composite view ({@link #getActiveJointConfig()}).
     *
     * @param newVoterIds the desired new voter set
     * @return a future that completes when the joint config change has been replicated
     */
    public CompletableFuture<Void> changeMembers(Set<String> newVoterIds) {
        Preconditions.requireNonNull(newVoterIds, "newVoterIds");
        // These checks also run before the flag is taken, so failing them leaves the flag
        // unchanged.
        Preconditions.requireState(!newVoterIds.isEmpty(), "newVoterIds must not be empty");
        Preconditions.requireState(configChangeReplicator != null,
                "Joint consensus requires a ConfigChangeReplicator");
        Preconditions.requireState(activeJointConfig == null,
                "Already in joint consensus transition");

        if (!changeInProgress.compareAndSet(false, true)) {
            throw new IllegalStateException("A membership change is already in progress");
        }

        // The old set holds only members currently in VOTER state.
        Set<String> currentVoters = getVoters();
        long epoch = System.currentTimeMillis();

        // Record the joint config before proposing it
        JointConfig joint = new JointConfig(
                Set.copyOf(currentVoters), Set.copyOf(newVoterIds), epoch);
        // Published before replicate is called so that applyConfigChange finds it when the commit
        // completes, possibly on another thread.
        this.activeJointConfig = joint;

        log.info("[{}] Starting joint consensus transition: old={}, new={}",
                localNodeId, currentVoters, newVoterIds);

        // Carries the local node's ID because the change spans several nodes, and the new voter
        // set for the nodes that apply it without an activeJointConfig.
        ConfigChange jointChange = new ConfigChange(
                ConfigChange.ConfigChangeType.JOINT_CONFIG, localNodeId, epoch, joint.newVoters());

        ConfigChangeReplicator replicator = this.configChangeReplicator;
        return replicator.replicate(jointChange).whenComplete((v, ex) -> {
            if (ex == null) {
                // Committed: switch to the new voter set locally
                applyConfigChange(jointChange);
                log.info("[{}] Joint consensus transition completed: voters={}",
                        localNodeId, getVoters());
            } else {
                // Discarding the joint config makes isInJointConsensus false again and allows a
                // new transition.
                activeJointConfig = null;
                log.error("[{}] Joint consensus transition failed: {}",
                        localNodeId, ex.getMessage());
            }
            changeInProgress.set(false);
        });
    }

    /**
     * Returns the active joint config, or null if not in joint consensus.
     */
    public JointConfig getActiveJointConfig() {
        return activeJointConfig;
    }

    /**
     * Returns true if a joint consensus transition is in progress.
     */
    public boolean isInJointConsensus() {
        return activeJointConfig != null;
    }

    /**
     * Returns an unmodifiable view of all current members.
     */
    public Map<String, Member> getMembers() {
        // A live read-only view that reflects later changes but cannot be modified through.
        return Collections.unmodifiableMap(members);
    }

    /**
     * Returns the set of node IDs in VOTER state.
     */
    public Set<String> getVoters() {
        // Builds a fresh copy, so callers and listeners keep a stable set after later changes.
        Set<String> voters = new HashSet<>();
        for (Member m : members.values()) {
            if (m.state() == MemberState.VOTER) {
                voters.add(m.nodeId());
            }
        }
        return Collections.unmodifiableSet(voters);
    }

    /**
     * Returns the set of node IDs in LEARNER state.
     */
    public Set<String> getLearners() {
        Set<String> learners = new HashSet<>();
        for (Member m : members.values()) {
            if (m.state() == MemberState.LEARNER) {
                learners.add(m.nodeId());
            }
        }
        return Collections.unmodifiableSet(learners);
    }

    /**
     * Returns the total number of members.
     */
    public int getMemberCount() {
        return members.size();
    }

    /**
     * Returns the number of voters in the group.
     */
    public int getVoterCount() {
        return (int) members.values().stream()
                .filter(m -> m.state() == MemberState.VOTER)
                .count();
    }

    /**
     * Returns true if the given node is a current member.
     */
    public boolean isMember(String nodeId) {
        return members.containsKey(nodeId);
    }

    /**
     * Returns the membership state of the given node, or null if not a member.
     */
    public MemberState getMemberState(String nodeId) {
        Member m = members.get(nodeId);
        return m != null ? m.state() : null;
    }

    /**
     * Returns true if a membership change is currently in progress.
     */
    public boolean isChangeInProgress() {
        return changeInProgress.get();
    }

    /**
     * Registers a listener for membership changes.
     */
    public void addListener(MembershipChangeListener listener) {
        listeners.add(Preconditions.requireNonNull(listener, "listener"));
    }

    /**
     * Removes a previously registered listener.
     */
    public void removeListener(MembershipChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The sets are computed once so every listener sees the same snapshot.
     */
    private void notifyListeners() {
        Set<String> voters = getVoters();
        Set<String> learners = getLearners();
        // CopyOnWriteArrayList iterates over a snapshot, so listeners may be added or removed
        // during notification.
        for (MembershipChangeListener l : listeners) {
            // A failing listener is logged and skipped. The remaining listeners are still
            // notified, and the change is not undone.
            try {
                l.onMembershipChanged(voters, learners);
            } catch (Exception e) {
                log.warn("[{}] Membership listener error: {}", localNodeId, e.getMessage());
            }
        }
    }
}
