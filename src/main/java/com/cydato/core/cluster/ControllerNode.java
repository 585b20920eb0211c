package com.cydato.core.cluster;

import com.cydato.common.util.Preconditions;
import com.cydato.core.partition.SlotManager;
import com.cydato.core.partition.SlotMigrationPlan;
import com.cydato.core.partition.SlotRange;
import com.cydato.core.partition.SlotTable;
import com.cydato.core.replication.InMemoryRaftTransport;
import com.cydato.core.replication.RaftElectionConfig;
import com.cydato.core.replication.RaftElectionManager;
import com.cydato.core.replication.RaftGroupMembership;
import com.cydato.core.replication.RaftTransport;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller node of the StreamFlow cluster.
 *
 * <p>Owns the canonical metadata state ({@link ControllerState}), validates
 * all mutations, and serves metadata to brokers and clients. In a controller
 * group, one node is the <b>leader</b> (accepts writes) and the others are
 * <b>followers</b> (replicate the Raft-like log).
 *
 * <h3>Write path</h3>
 * <pre>
 *   Client → ControllerNode.createTopic("orders", 12)
 *     → propose log entry (leader only)
 *     → append to WAL, replicate to followers when a replicator exists
 *     → apply to ControllerState
 *     → notify listeners
 * </pre>
 *
 * <p>Without an election manager the node runs in single-node mode: it
 * becomes leader on start and applies entries immediately.
 */
public class ControllerNode {

    private static final Logger log =
            LoggerFactory.getLogger(ControllerNode.class);

    // ── lifecycle ───────────────────────────────────────────────────────

    public enum State {
        CREATED, STARTING, LEADER, FOLLOWER,
        STOPPING, STOPPED, FAILED
    }

    private final String nodeId;
    /**
     * Written by start, stop and the election callbacks; isLeader and requireLeader read it.
     */
    private final AtomicReference<State> lifecycle =
            new AtomicReference<>(State.CREATED);

    // ── state + log ─────────────────────────────────────────────────────

    private final ControllerState state;
    /**
     * notifyListeners can iterate this list while other threads add or remove listeners.
     */
    private final List<MetadataChangeListener> listeners =
            new CopyOnWriteArrayList<>();

    // ── election ────────────────────────────────────────────────────────

    private volatile RaftElectionManager electionManager;

    // ── replication ─────────────────────────────────────────────────────

    private volatile ControllerRaftLog raftLog;
    private volatile ControllerSnapshotFile snapshotFile;
    private volatile ControllerReplicator replicator;
    private volatile RaftTransport transport;
    private volatile java.util.List<String> peerIds;
    /** Next log index for entries appended by this controller. */
    private final AtomicLong nextLogIndex = new AtomicLong(0);
    /** Last log index applied to the state machine. */
    private final AtomicLong lastAppliedIndex = new AtomicLong(-1);
    /** Last snapshot index (entries before this are snapshotted). */
    private final AtomicLong lastSnapshotIndex = new AtomicLong(-1);
    /**
     * Automatic snapshot threshold. After {@code snapshotThreshold} entries
     * are applied since the last snapshot, a new snapshot is taken and
     * the WAL is compacted. Default: 1000.
     */
    private volatile int snapshotThreshold = 1000;

    /** Periodic snapshot scheduler (optional, started via startPeriodicSnapshots). */
    private volatile java.util.concurrent.ScheduledExecutorService snapshotScheduler;
    private volatile java.util.concurrent.ScheduledFuture<?> snapshotTask;

    /** Dedup guard: topic names for in-flight CREATE_TOPIC proposals. */
    private final Set<String> pendingTopicCreates = ConcurrentHashMap.newKeySet();

    // ── replication offset view ─────────────────────────────────────────

    /**
     * Per-partition replication progress as last reported to this controller.
     *
     * <p>This view is <i>not</i> part of the Raft state machine: it is kept
     * only in memory on this node and is not replicated or persisted.
     * Keyed by {@code "topic:partition"}.
     */
    public record ReplicaOffsets(
            long committed,
            long leaderEnd,
            Map<String, Long> followerOffsets,
            long reportedAtMs) {}

    /**
     * Callback invoked when a CREATE_TOPIC entry is applied and the topic
     * did not exist yet, so the data plane can create the partition logs.
     */
    @FunctionalInterface
    public interface TopicCreationCallback {
        /**
         * Called while the entry is applied, on every node that applies it, and only when the
         * topic was new. Exceptions are logged and do not stop the apply.
         */
        void onCreate(String topic, int partitions, com.cydato.core.engine.TopicConfig config);
    }

    /**
     * Callback invoked when a MIGRATE_SLOTS entry with phase BEGIN is applied,
     * so the data plane can prepare the new leader for the promotion.
     * Must be idempotent: replaying the log may apply BEGIN again.
     */
    @FunctionalInterface
    public interface PromotionBeginCallback {
        /**
         * Runs inside the apply, on every node that applies the entry. Exceptions are logged and
         * do not stop the apply.
         */
        void onBeginPromotion(String topic, int partition, String newLeader,
                              long targetHW, String source);
    }

    /**
     * Non-replicated per-partition replication progress view. See
     * {@link ReplicaOffsets}. Updated via {@link #recordReplicaOffsets}.
     */
    private final ConcurrentHashMap<String, ReplicaOffsets> replicaOffsetView =
            new ConcurrentHashMap<>();

    /** Slot manager for consensus-gated slot migration (optional). */
    private volatile SlotManager slotManager;

    /** Data-plane callback for cascading topic deletion (optional). */
    private volatile java.util.function.Consumer<String> topicDeletionCallback;

    /** Data-plane callback fired when a new topic is applied (optional). */
    private volatile TopicCreationCallback topicCreationCallback;

    /** Data-plane callback for promotion-begin (optional). */
    private volatile PromotionBeginCallback promotionBeginCallback;

    /** Set the data-plane callback that fires on BEGIN slot migrations. */
    public void setPromotionBeginCallback(PromotionBeginCallback callback) {
        this.promotionBeginCallback = callback;
    }

    /** Serialize concurrent applyCommittedEntries calls to prevent double-apply. */
    private final Object applyLock = new Object();

    // ── constructor ─────────────────────────────────────────────────────

    /**
     * Creates a controller node (in-memory only, no WAL).
     *
     * @param nodeId unique controller node identifier
     */
    public ControllerNode(String nodeId) {
        this.nodeId = Preconditions.requireNonBlank(nodeId, "nodeId");
        this.state = new ControllerState();
    }

    /**
     * Creates a controller node with a persistent WAL and snapshots.
     * On creation, replays any existing WAL entries to restore state.
     * If a snapshot exists, state is restored from it first, then only
     * WAL entries after the snapshot index are replayed.
     *
     * @param nodeId  unique controller node identifier
     * @param dataDir data directory for the WAL and snapshots
     */
    public ControllerNode(String nodeId, Path dataDir) throws IOException {
        this.nodeId = Preconditions.requireNonBlank(nodeId, "nodeId");
        this.state = new ControllerState();
        this.raftLog = new ControllerRaftLog(dataDir.resolve("wal"));
        this.snapshotFile = new ControllerSnapshotFile(dataDir.resolve("snapshots"));
        // Recovery finishes before the constructor returns, so the node starts with its state
        // already restored.
        recover();
    }

    // ── membership ──────────────────────────────────────────────────────

    /**
     * Join a controller group. Creates the election manager and wires
     * leader change handling. The election timer is started by
     * {@link #start()}.
     *
     * <p>Replication is handled by a {@link ControllerReplicator} that is
     * created when this node becomes leader.
     *
     * @param config    election timing config
     * @param transport transport used for Raft RPCs
     * @param peerIds   the other controller node IDs; this node's own ID is dropped if present
     */
    public void joinGroup(RaftElectionConfig config,
                          RaftTransport transport,
                          java.util.List<String> peerIds) {
        // Only allowed before start; once started, the lifecycle is no longer CREATED.
        Preconditions.requireState(lifecycle.get() == State.CREATED,
                "Cannot join group after start");

        // Store replication deps — replicator is created in onBecameLeader()
        this.transport = transport;
        // Copied so later changes to the caller's list do not affect election or replication. Self is
        // dropped: the election manager and the replicator both count peers + 1.
        this.peerIds = peerIds.stream().filter(id -> !id.equals(nodeId)).toList();

        // ── Auto-create WAL for distributed clusters ───────────────
        // Without a WAL (ControllerRaftLog), proposeEntry() falls back to
        // single-node mode and calls applyEntry() directly on the leader.
        // For multi-node clusters the entry never reaches followers via
        // the replicator, causing state divergence.  Always ensure a
        // WAL exists so the leader path goes through replicator.replicate().
        if (raftLog == null) {
            // A node built without a data directory gets its WAL and snapshots under a new temp
            // directory, so the multi-node path always has a WAL.
            try {
                java.nio.file.Path tempDir = java.nio.file.Files.createTempDirectory(
                        "streamflow-ctrl-" + nodeId);
                this.raftLog = new ControllerRaftLog(tempDir.resolve("wal"));
                this.snapshotFile = new ControllerSnapshotFile(tempDir.resolve("snapshots"));
                log.info("Created temporary WAL for distributed consensus: {}", tempDir);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException("Failed to create WAL for distributed consensus", e);
            }
        }

        // Election manager handles vote RPCs + leader election
        // No heartbeat response handler — commit index propagates via
        // AppendControllerEntry carrying the leader's commit index.
        this.electionManager = new RaftElectionManager(
                nodeId, config, transport, this.peerIds);
        // Term and vote from before a restart, and the log position votes are compared with.
        electionManager.restoreTermAndVote(raftLog.getCurrentTerm(), raftLog.getVotedFor());
        syncLastLog();

        // Wire term/vote persistence to WAL (crash-safe Raft)
        electionManager.setTermPersistenceCallback((term, votedFor) -> {
            try {
                // A failed write is only logged; the election goes on with the new term and vote
                // held in memory.
                raftLog.persistTermAndVote(term, votedFor);
            } catch (java.io.IOException e) {
                log.error("Failed to persist term/vote to WAL: {}", e.getMessage());
            }
        });

        // Register leader change listener so the controller
        // knows when it becomes leader and should start replicating.
        electionManager.addListener(
                new RaftElectionManager.RaftLeaderChangeListener() {
                    @Override
                    public void onBecomeLeader(long newTerm) {
                        log.info("Controller node '{}' is now LEADER (term={})",
                                nodeId, newTerm);
                        ControllerNode.this.onBecameLeader(newTerm);
                    }

                    @Override
                    public void onStepDown(long formerTerm) {
                        lifecycle.set(State.FOLLOWER);
                        // Dropping the replicator means the next election builds a new one in
                        // onBecameLeader.
                        replicator = null;
                        // Remove heartbeat extension so old leader doesn't
                        // keep sending catch-up entries after stepping down
                        if (electionManager != null) {
                            electionManager.setHeartbeatExtension(null);
                        }
                        // Entries appended while leading count in the votes it now answers.
                        syncLastLog();
                        log.info("Controller node '{}' stepped down to FOLLOWER (term={})",
                                nodeId, formerTerm);
                    }

                    @Override
                    public void onLeaderDiscovered(String leaderId, long term) {
                        lifecycle.set(State.FOLLOWER);
                        replicator = null;
                        log.info("Controller node '{}' discovered leader '{}' (term={})",
                                nodeId, leaderId, term);
                    }
                });

        // Register self in transport for AppendControllerEntry RPCs
        if (transport instanceof InMemoryRaftTransport memTransport) {
            memTransport.registerElectionManager(nodeId, electionManager);
            memTransport.registerControllerHandler(nodeId,
                    this::handleAppendControllerEntry);

            // Register InstallSnapshot handler for follower snapshot transfer
            memTransport.registerInstallSnapshotHandler(nodeId,
                    this::handleInstallSnapshot);
        }
    }

    /**
     * Admits a controller that joined the running group, once the leader's log names it. On the
     * leader a learner first, then a voter, through {@code membership}, and the replicator learns of
     * it; on a follower a voter at once, so a later leader replicates to it.
     */
    public CompletableFuture<Void> admitPeer(String peerId, RaftGroupMembership membership) {
        peerIds = java.util.stream.Stream.concat(peerIds.stream(), java.util.stream.Stream.of(peerId)).toList();
        if (!isLeader()) {
            electionManager.addPeer(peerId);
            return CompletableFuture.completedFuture(null);
        }
        return membership.handleJoinRequest(peerId, electionManager).thenRun(() -> {
            ControllerReplicator r = replicator;
            if (r != null) r.addPeer(peerId);
        }).thenCompose(v -> membership.handlePromoteRequest(peerId, electionManager));
    }

    // ── lifecycle ───────────────────────────────────────────────────────

    /**
     * Starts the controller node. In a group, starts the election timer;
     * without a group, becomes leader immediately (single-node).
     *
     * @return completed future
     */
    public CompletableFuture<Void> start() {
        Preconditions.requireState(
                lifecycle.get() == State.CREATED,
                "ControllerNode already started or stopped");
        lifecycle.set(State.STARTING);
        log.info("Starting controller node '{}'", nodeId);

        if (electionManager != null) {
            // Multi-node: start election timer
            electionManager.start();
            // If the election already made this node leader during start, the LEADER state set by
            // the listener is kept.
            if (!electionManager.isLeader()) {
                // Not leader yet, but a leader may exist already.
                // onLeaderDiscovered will have set FOLLOWER, but if no
                // election has happened yet we need to know.
                lifecycle.set(State.FOLLOWER);
            }
        } else {
            // Single-node: immediately become leader
            lifecycle.set(State.LEADER);
            log.info("Controller node '{}' is now LEADER (single-node mode)",
                    nodeId);
            // Resume any pending migration from checkpoint
            resumePendingMigration();
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Stops the controller node, takes a final snapshot, and compacts the WAL.
     */
    public CompletableFuture<Void> stop() {
        // There is no state check; stop can be called from any state, including before start.
        lifecycle.set(State.STOPPING);
        log.info("Stopping controller node '{}'", nodeId);
        // Stop periodic snapshots if running
        stopPeriodicSnapshots();
        // Close election manager if present
        if (electionManager != null) {
            electionManager.close();
        }
        // Snapshot first, then compact WAL, then close
        if (raftLog != null) {
            try {
                // Snapshot and compaction happen before close, because both write to the WAL.
                takeSnapshotAndCompact();
                raftLog.close();
            } catch (java.io.IOException e) {
                log.warn("Error closing WAL on stop: {}", e.getMessage());
            }
        }
        lifecycle.set(State.STOPPED);
        return CompletableFuture.completedFuture(null);
    }

    // ── automatic snapshot ──────────────────────────────────────────────

    /**
     * Configures the number of applied entries before an automatic snapshot
     * and WAL compaction. Set to 0 to disable automatic snapshots.
     *
     * @param threshold number of entries between snapshots (>0), or 0 to disable
     */
    public void setSnapshotThreshold(int threshold) {
        this.snapshotThreshold = threshold;
    }

    /** Returns the current automatic snapshot threshold. */
    public int getSnapshotThreshold() {
        return snapshotThreshold;
    }

    /**
     * Starts a periodic snapshot scheduler that takes snapshots at a fixed
     * rate regardless of entry count. The scheduler runs on a dedicated daemon
     * thread. Shut down via {@link #stopPeriodicSnapshots()} or {@link #stop()}.
     *
     * @param interval time between snapshot attempts
     * @param unit     time unit
     */
    public void startPeriodicSnapshots(long interval, java.util.concurrent.TimeUnit unit) {
        // Calling this while a scheduler is running does nothing, and the new interval is ignored.
        if (snapshotScheduler != null) return; // already running
        snapshotScheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ctrl-snapshot-" + nodeId);
            // A daemon thread, so it does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        snapshotTask = snapshotScheduler.scheduleAtFixedRate(() -> {
            try {
                takeSnapshotAndCompact();
            } catch (Exception e) {
                log.warn("Periodic snapshot failed: {}", e.getMessage());
            }
        }, interval, interval, unit);
        log.info("Periodic snapshot scheduler started: interval={} {}", interval, unit);
    }

    /**
     * Stops the periodic snapshot scheduler, if running.
     */
    public void stopPeriodicSnapshots() {
        if (snapshotTask != null) {
            // cancel(false) lets a snapshot already in progress finish.
            snapshotTask.cancel(false);
            snapshotTask = null;
        }
        if (snapshotScheduler != null) {
            snapshotScheduler.shutdown();
            snapshotScheduler = null;
        }
    }

    // ── topic operations ────────────────────────────────────────────────

    /**
     * Creates a topic. Only the leader accepts writes.
     *
     * @param topic      topic name
     * @param partitions number of partitions
     * @return future completing when the entry is committed; fails with
     *         {@link IllegalStateException} if the topic already exists
     * @throws IllegalStateException if not the leader
     */
    public CompletableFuture<Void> createTopic(String topic, int partitions) {
        return createTopic(topic, partitions,
                com.cydato.core.engine.TopicConfig.defaults());
    }

    /**
     * Creates a topic with a specific TopicConfig. Only the leader accepts writes.
     *
     * <p>When a {@link TopicCreationCallback} is wired, it is invoked when the
     * CREATE_TOPIC entry is applied and the topic is new. A null config falls
     * back to the defaults.
     */
    public CompletableFuture<Void> createTopic(String topic, int partitions,
                                                com.cydato.core.engine.TopicConfig config) {
        requireLeader();
        // Every rejection here happens before a log index is taken, so nothing is written for a
        // rejected request.
        if (partitions > 10_000) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException(
                            "Partition count " + partitions + " exceeds maximum 10,000"));
        }
        if (state.getTopics().size() >= 100_000) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException(
                            "Maximum topic count (100,000) reached"));
        }
        if (state.topicExists(topic)) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException(
                            "Topic '" + topic + "' already exists"));
        }
        // Dedup guard
        if (!pendingTopicCreates.add(topic)) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException(
                            "Topic '" + topic + "' creation already in progress"));
        }

        com.cydato.core.engine.TopicConfig effectiveConfig =
                (config != null) ? config : com.cydato.core.engine.TopicConfig.defaults();

        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.createTopic(
                term, index, topic, partitions, effectiveConfig);

        return proposeEntry(entry)
                .whenComplete((v, ex) -> {
                    // Removed on success and on failure alike, so a failed create can be retried.
                    // whenComplete passes the original outcome on to the caller unchanged.
                    pendingTopicCreates.remove(topic);
                    if (ex == null) {
                        log.info("Controller: created topic '{}' with {} partitions", topic, partitions);
                        notifyListeners(MetadataChangeType.TOPIC_CREATED, topic);
                    }
                });
    }

    /**
     * Updates the partition count for an existing topic.
     */
    public CompletableFuture<Void> updateTopic(String topic, int newPartitions) {
        requireLeader();
        if (!state.topicExists(topic)) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException(
                            "Topic '" + topic + "' not found"));
        }

        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.updateTopic(
                term, index, topic, newPartitions);

        return proposeEntry(entry).thenRun(() -> {
            log.info("Controller: updated topic '{}' partitions to {}", topic, newPartitions);
            notifyListeners(MetadataChangeType.TOPIC_UPDATED, topic);
        });
    }

    /**
     * Deletes a topic.
     */
    public CompletableFuture<Void> deleteTopic(String topic) {
        requireLeader();
        if (!state.topicExists(topic)) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException(
                            "Topic '" + topic + "' not found"));
        }

        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.deleteTopic(term, index, topic);

        return proposeEntry(entry).thenRun(() -> {
            log.info("Controller: deleted topic '{}'", topic);
            notifyListeners(MetadataChangeType.TOPIC_DELETED, topic);
        });
    }

    /** Cascade: notify data plane so it cleans up partition logs. */
    private void cascadeDeletion(String topic) {
        if (topicDeletionCallback != null) {
            try {
                topicDeletionCallback.accept(topic);
                log.info("Controller: cascaded deletion of topic '{}' to data plane", topic);
            } catch (Exception e) {
                log.warn("Failed to cascade topic deletion for '{}': {}", topic, e.getMessage());
            }
        }
    }

    /**
     * Registers a callback that fires when a DELETE_TOPIC entry is applied and removes the
     * topic, on every node that applies it. If unset, deletion only updates controller metadata.
     */
    public void setTopicDeletionCallback(java.util.function.Consumer<String> callback) {
        this.topicDeletionCallback = callback;
    }

    /**
     * Registers a callback that fires when a CREATE_TOPIC entry is applied
     * and the topic is new. The callback receives (topic, partitions, config)
     * and should create the backend partition logs.
     */
    public void setTopicCreationCallback(TopicCreationCallback callback) {
        this.topicCreationCallback = callback;
    }

    // ── broker management ───────────────────────────────────────────────

    /**
     * Registers a broker joining the cluster.
     */
    public CompletableFuture<Void> addBroker(String brokerId) {
        requireLeader();
        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.addBroker(term, index, brokerId);

        return proposeEntry(entry).thenRun(() -> {
            log.info("Controller: broker '{}' joined cluster. Active: {}",
                    brokerId, state.getActiveBrokers());
            notifyListeners(MetadataChangeType.BROKER_ADDED, brokerId);
        });
    }

    /**
     * Registers a broker leaving the cluster.
     */
    public CompletableFuture<Void> removeBroker(String brokerId) {
        requireLeader();
        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.removeBroker(term, index, brokerId);

        return proposeEntry(entry).thenRun(() -> {
            log.info("Controller: broker '{}' left cluster. Active: {}",
                    brokerId, state.getActiveBrokers());
            notifyListeners(MetadataChangeType.BROKER_REMOVED, brokerId);
        });
    }

    // ── slot table operations ───────────────────────────────────────────

    /**
     * Initializes the slot table. Called once during cluster bootstrap.
     *
     * @param ranges slot ranges covering [0, 16384) end-to-end
     * @return future completing when committed
     * @throws IllegalStateException if not the leader
     */
    public CompletableFuture<Void> initializeSlotTable(
            java.util.List<SlotRange> ranges) {
        requireLeader();
        // Invalid ranges throw before a log index is taken and before anything reaches the WAL.
        SlotTable.validate(ranges); // validate before committing
        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.initSlotTable(
                term, index, ranges);

        return proposeEntry(entry).thenRun(() -> {
            log.info("Controller: initialized slot table with {} ranges (slots={})",
                    ranges.size(), 16384);
            notifyListeners(MetadataChangeType.SLOT_TABLE_CHANGED, "initialized");
        });
    }

    /**
     * Commits a batch of slot migrations via Raft consensus.
     *
     * <p>After the entry is committed, the controller state's slot table is
     * updated for all affected slots. A null or empty list completes
     * immediately.</p>
     *
     * @param migrations list of slot ownership changes
     * @return future completing when committed
     */
    public CompletableFuture<Void> migrateSlots(
            java.util.List<ControllerLogEntry.SlotMigration> migrations) {
        requireLeader();
        // Returns before taking a log index, so an empty batch writes nothing and notifies no one.
        if (migrations == null || migrations.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.migrateSlots(
                term, index, migrations);

        return proposeEntry(entry).thenRun(() -> {
            log.info("Controller: migrated {} partition leader(s) via consensus (O(1) failover)",
                    migrations.size());
            notifyListeners(MetadataChangeType.SLOT_TABLE_CHANGED, "migrated");
        });
    }

    /**
     * Injects the data-plane {@link SlotManager} used to execute slot
     * migration plans and to resume pending migrations.
     *
     * @param slotManager the slot manager instance
     */
    public void setSlotManager(SlotManager slotManager) {
        this.slotManager = slotManager;
    }

    /**
     * Returns the injected {@link SlotManager}, or null if not set.
     *
     * @return the slot manager (may be null)
     */
    public SlotManager getSlotManager() {
        return slotManager;
    }

    /**
     * Triggers data migration for a slot migration plan.
     *
     * <p>Tells the data plane ({@link com.cydato.core.partition.SlotManager})
     * to physically move data from old owners to new owners.</p>
     *
     * @param plan what data to move (from old → to new)
     * @return future completing when data migration is done
     */
    public CompletableFuture<Void> triggerSlotMigration(SlotMigrationPlan plan) {
        requireLeader();
        if (slotManager == null) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("No SlotManager configured on controller"));
        }
        // An empty plan completes without notifying listeners.
        if (plan.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        log.info("Controller triggering slot migration: {} migrations, {} slots",
                plan.getMigrations().size(), plan.totalSlots());
        notifyListeners(MetadataChangeType.SLOT_MIGRATION_STARTED,
                "migrations=" + plan.getMigrations().size());
        return slotManager.getMigrationService().executePlan(plan)
                .thenRun(() -> {
                    log.info("Controller: slot migration completed, new epoch={}", slotManager.getEpoch());
                    notifyListeners(MetadataChangeType.SLOT_MIGRATION_COMPLETED,
                            "epoch=" + slotManager.getEpoch());
                })
                .exceptionally(ex -> {
                    log.error("Controller: slot migration failed: {}", ex.getMessage(), ex);
                    notifyListeners(MetadataChangeType.SLOT_MIGRATION_FAILED,
                            "error=" + ex.getMessage());
                    // Rethrows after listeners have heard of the failure, so the returned future
                    // still fails. A cause that is not a RuntimeException is wrapped in one.
                    throw ex instanceof RuntimeException re ? re : new RuntimeException(ex);
                });
    }


    /**
     * Sets a cluster config value.
     */
    public void setConfig(String key, String value) {
        requireLeader();
        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.setConfig(
                term, index, key, value);
        // Blocks the caller until the entry is committed. A failure surfaces as the exception
        // thrown by join.
        proposeEntry(entry).join();
        log.info("Controller: config set {}={}", key, value);
    }

    // ── query ───────────────────────────────────────────────────────────

    /**
     * Records the latest replication state for a partition.
     *
     * @param topicPartition canonical "topic:partition" key
     * @param committed committed offset
     * @param leaderEnd leader log end offset
     * @param followerOffsets per-follower offsets
     */
    public void recordReplicaOffsets(String topicPartition,
                                      long committed,
                                      long leaderEnd,
                                      Map<String, Long> followerOffsets) {
        // Replaces any earlier report for the key. The timestamp is this node's clock at the time
        // of recording.
        replicaOffsetView.put(topicPartition, new ReplicaOffsets(
                committed, leaderEnd, followerOffsets,
                System.currentTimeMillis()));
    }

    /**
     * Returns the latest per-follower offset progress for the given
     * partition key, or {@code null} when none has been recorded.
     */
    public ReplicaOffsets replicaOffsetsFor(String topicPartition) {
        return replicaOffsetView.get(topicPartition);
    }

    /** Returns the controller state (read-only). */
    public ControllerState getState() { return state; }

    /** Returns this controller node's ID. */
    public String getNodeId() { return nodeId; }

    /** Returns the lifecycle state. */
    public State getLifecycleState() { return lifecycle.get(); }

    /** Returns true if this node is the controller leader. */
    public boolean isLeader() {
        return lifecycle.get() == State.LEADER;
    }

    /** Returns the current epoch. */
    public long getEpoch() { return state.getEpoch(); }

    /** Returns the election manager (null if not part of a group). */
    public RaftElectionManager getElectionManager() { return electionManager; }

    /** Returns the WAL log (null if no persistence configured). */
    public ControllerRaftLog getRaftLog() { return raftLog; }

    /**
     * Returns the leader ID, or null if unknown.
     */
    public String getLeaderId() {
        if (electionManager != null) {
            return electionManager.getLeaderId();
        }
        // Without an election manager, the node names itself only while it is leader.
        return isLeader() ? nodeId : null;
    }

    // ── membership snapshot helpers (cluster bootstrap) ─────────────────

    /**
     * Serializes the current {@link #getState() cluster metadata} so a
     * newly-joined follower can apply it via
     * {@link #applyMembershipSnapshot(byte[], String)}.
     *
     * @return the snapshot bytes
     */
    public byte[] membershipSnapshotBytes() {
        return ControllerWireProtocol.serializeSnapshot(state.snapshot());
    }

    /**
     * Applies a controller membership snapshot pulled from a leader.
     * Restores the in-memory {@link #state} from it; null or empty
     * bytes are ignored.
     *
     * @param snapshotBytes the bytes returned by
     *        {@link #membershipSnapshotBytes()} on a peer
     * @param selfId the local controller node id (auto-added to the
     *        active broker set after restore)
     */
    public void applyMembershipSnapshot(byte[] snapshotBytes, String selfId) {
        // Null or empty input leaves the state untouched.
        if (snapshotBytes == null || snapshotBytes.length == 0) return;
        ControllerState.ControllerSnapshot snap =
                ControllerWireProtocol.deserializeSnapshot(snapshotBytes);
        restoreFromLeader(snap);
        if (selfId != null && !selfId.isBlank()) {
            // Added after the restore, so the local node is in the active broker set whatever the
            // snapshot contained.
            state.addBroker(selfId);
        }
    }

    // ── internal: entry proposal ────────────────────────────────────────

    /**
     * Proposes a log entry.
     *
     * <h3>Single-node mode (no replicator)</h3>
     * Appends + applies + commits immediately.
     *
     * <h3>Multi-node mode (with replicator)</h3>
     * Appends to WAL → replicates to followers → applies committed entries
     * to the state machine.
     *
     * @param entry the log entry
     * @return future completing when the entry is committed and applied
     */
    private CompletableFuture<Void> proposeEntry(ControllerLogEntry entry) {
        // Always append to WAL first (if available)
        if (raftLog != null) {
            // The WAL append comes first in both modes, so the entry is on disk before it is
            // replicated or applied. On failure nothing is applied.
            try {
                // Proposers take their indexes concurrently. The entry is numbered after the WAL's
                // last one as it is appended, because followers refuse an entry past a gap.
                synchronized (raftLog) {
                    entry = new ControllerLogEntry(entry.term(), raftLog.getLastIndex() + 1, entry.command(),
                            entry.payload());
                    raftLog.append(entry);
                }
            } catch (java.io.IOException e) {
                log.error("Failed to append entry to WAL: {}", e.getMessage());
                return CompletableFuture.failedFuture(e);
            }
        }

        // With a replicator, the entry is only in the WAL at this point. It reaches the state
        // machine when applyCommittedEntries sees it committed.
        if (replicator != null) {
            // Multi-node: replicate to followers, then apply committed entries.
            // NOTE: entry is NOT applied here — applyCommittedEntries() reads
            // from the WAL which now contains the entry, and advances through
            // ALL committed entries (catching up on any previous entries).
            return replicator.replicate(entry, getCurrentTerm())
                    .thenRun(() -> applyCommittedEntries());
        }

        // Single-node mode: apply immediately + persist commit index
        applyEntry(entry);
        if (raftLog != null) {
            try {
                raftLog.setCommitIndex(entry.index());
            } catch (java.io.IOException e) {
                log.warn("Failed to persist commit index: {}", e.getMessage());
            }
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Applies all newly committed entries to the state machine.
     * Called from:
     *   1. The leader after replication in proposeEntry() and on commit advances
     *   2. Followers when they receive AppendControllerEntry with updated leaderCommit
     */
    private void applyCommittedEntries() {
        if (raftLog == null) return;
        // Several callers can get here at once: the proposer's thenRun, the replicator's commit
        // listener and follower RPCs. Without the lock, two of them could read the same
        // lastAppliedIndex and apply the same entries twice.
        synchronized (applyLock) {
            long commitIndex = raftLog.getCommitIndex();
            long applied = lastAppliedIndex.get();
            // Walks every index between last applied and commit index, in order. Example: applied
            // 4 and commit 7 applies 5, 6 and 7. An index the WAL returns no entry for is skipped,
            // and lastAppliedIndex keeps the last index actually applied.
            for (long i = applied + 1; i <= commitIndex; i++) {
                ControllerLogEntry entry = raftLog.getEntry(i);
                if (entry != null) {
                    applyEntry(entry);
                }
            }
        }
    }

    // ── internal: entry application ─────────────────────────────────────

    private void applyEntry(ControllerLogEntry entry) {
        switch (entry.command()) {
            case CREATE_TOPIC -> {
                String t = entry.decodeTopic();
                int p = entry.decodePartitions();
                com.cydato.core.engine.TopicConfig cfg = entry.decodeTopicConfig();
                boolean created = state.createTopic(t, p, cfg);
                // Only fire creation callback when the topic is actually
                // new. WAL replay may re-apply the same entries on
                // startup — the state machine's createTopic returns false
                // for duplicates, and we must NOT re-invoke the callback
                // either or the engine would attempt to recreate existing
                // partition logs.
                if (created) {
                    cascadeCreation(t, p, cfg);
                }
            }
            case UPDATE_TOPIC -> state.updateTopic(entry.decodeTopic(),
                    entry.decodePartitions());
            case DELETE_TOPIC -> {
                String t = entry.decodeTopic();
                if (state.deleteTopic(t)) {
                    cascadeDeletion(t);
                }
            }
            case ADD_BROKER -> state.addBroker(entry.decodeBrokerId());
            case REMOVE_BROKER -> state.removeBroker(entry.decodeBrokerId());
            case INIT_SLOT_TABLE -> state.initializeSlotTable(
                    entry.decodeSlotRanges());
            case MIGRATE_SLOTS -> {
                // Dispatch per-migration phase. BEGIN → record pending
                // promotion; COMPLETE → flip ownership.
                java.util.List<ControllerLogEntry.SlotMigration> migs =
                        entry.decodeMigrations();
                for (ControllerLogEntry.SlotMigration m : migs) {
                    switch (m.phase()) {
                        case BEGIN -> {
                            state.beginSlotPromotion(m.topic(), m.partition(),
                                    m.newLeader(), m.targetHW(), m.source());
                            // Notify the data plane of the promotion start
                            PromotionBeginCallback cb = promotionBeginCallback;
                            if (cb != null) {
                                try {
                                    cb.onBeginPromotion(m.topic(), m.partition(),
                                            m.newLeader(), m.targetHW(), m.source());
                                } catch (Exception e) {
                                    log.warn("Promotion-begin callback failed for {}-{}: {}",
                                            m.topic(), m.partition(), e.getMessage());
                                }
                            }
                        }
                        case COMPLETE -> state.completeSlotPromotion(m.topic(),
                                m.partition(), m.newLeader());
                    }
                }
            }
            case SET_CONFIG -> state.setConfig(entry.decodeConfigKey(),
                    entry.decodeConfigValue());
            case CREATE_TENANT -> {
                String json = entry.decodeJsonPayload();
                state.createTenant(extractJsonField(json, "id"), json);
            }
            case UPDATE_TENANT -> {
                String json = entry.decodeJsonPayload();
                state.updateTenant(extractJsonField(json, "id"), json);
            }
            case DELETE_TENANT -> {
                String id = entry.decodeStringPayload();
                state.deleteTenant(id);
            }
            case REGISTER_USER -> {
                String json = entry.decodeJsonPayload();
                state.registerUser(extractJsonField(json, "providerKey"), json);
            }
            case UPDATE_USER -> {
                String json = entry.decodeJsonPayload();
                state.updateUser(extractJsonField(json, "providerKey"), json);
            }
            case CREATE_CLUSTER -> {
                String json = entry.decodeJsonPayload();
                state.createCluster(extractJsonField(json, "id"), json);
            }
            case UPDATE_CLUSTER -> {
                String json = entry.decodeJsonPayload();
                state.updateCluster(extractJsonField(json, "id"), json);
            }
            // Other commands (e.g. NOOP) do not change state
        }
        // Runs for every command, including ones that change no state, so lastAppliedIndex follows
        // every applied index.
        state.updateLastApplied(entry.index(), entry.term());
        lastAppliedIndex.set(entry.index());
        log.trace("Applied entry: index={}, term={}, cmd={}",
                entry.index(), entry.term(), entry.command());

        // The proposing leader notifies its listeners when the proposal completes; every other
        // node does here, so brokers attached to a follower hear of the change as well.
        MetadataChangeType change = changeOf(entry.command());
        if (change != null && lifecycle.get() != State.LEADER) {
            notifyListeners(change, switch (entry.command()) {
                case CREATE_TOPIC, UPDATE_TOPIC, DELETE_TOPIC -> entry.decodeTopic();
                case ADD_BROKER, REMOVE_BROKER -> entry.decodeBrokerId();
                default -> entry.command().name();
            });
        }

        // Auto-snapshot: snapshot when enough entries have been applied since last snapshot
        maybeAutoSnapshot(entry.index());
    }

    /** Fires the data-plane creation callback; exceptions are logged, so the entry still counts as applied. */
    private void cascadeCreation(String topic, int partitions, com.cydato.core.engine.TopicConfig cfg) {
        if (topicCreationCallback != null) {
            try {
                topicCreationCallback.onCreate(topic, partitions, cfg);
            } catch (Exception e) {
                log.warn("Topic creation callback failed for '{}': {}", topic, e.getMessage());
            }
        }
    }

    /** The listener change type of an applied command; null for commands that change nothing. */
    private static MetadataChangeType changeOf(ControllerLogEntry.Command command) {
        return switch (command) {
            case CREATE_TOPIC -> MetadataChangeType.TOPIC_CREATED;
            case UPDATE_TOPIC -> MetadataChangeType.TOPIC_UPDATED;
            case DELETE_TOPIC -> MetadataChangeType.TOPIC_DELETED;
            case ADD_BROKER -> MetadataChangeType.BROKER_ADDED;
            case REMOVE_BROKER -> MetadataChangeType.BROKER_REMOVED;
            case INIT_SLOT_TABLE, MIGRATE_SLOTS -> MetadataChangeType.SLOT_TABLE_CHANGED;
            case CREATE_TENANT -> MetadataChangeType.TENANT_CREATED;
            case UPDATE_TENANT -> MetadataChangeType.TENANT_UPDATED;
            case DELETE_TENANT -> MetadataChangeType.TENANT_DELETED;
            case REGISTER_USER -> MetadataChangeType.USER_REGISTERED;
            case UPDATE_USER -> MetadataChangeType.USER_UPDATED;
            case CREATE_CLUSTER -> MetadataChangeType.CLUSTER_CREATED;
            case UPDATE_CLUSTER -> MetadataChangeType.CLUSTER_UPDATED;
            default -> null;
        };
    }

    /**
     * Restores a snapshot sent by the leader and cascades each topic it adds or drops to the data
     * plane, as applying the entries would have.
     */
    private void restoreFromLeader(ControllerState.ControllerSnapshot snapshot) {
        Set<String> before = Set.copyOf(state.getTopics().keySet());
        state.restore(snapshot);
        snapshot.topics().forEach((t, p) -> {
            if (!before.contains(t)) cascadeCreation(t, p, state.getTopicConfig(t));
        });
        before.stream().filter(t -> !state.topicExists(t)).forEach(this::cascadeDeletion);
    }

    /** Tells the election manager this log's last index and term, for the up-to-date check of votes. */
    private void syncLastLog() {
        RaftElectionManager em = electionManager;
        if (em != null && raftLog != null) {
            em.updateLastLog(raftLog.getLastIndex(), raftLog.getLastTerm());
        }
    }

    /**
     * Checks if an automatic snapshot should be taken after applying an entry.
     * Takes a snapshot and compacts the WAL when the number of applied entries
     * since the last snapshot reaches {@link #snapshotThreshold}.
     * Failures are logged but do not impact the commit path.
     *
     * @param appliedIndex the index of the most recently applied entry
     */
    private void maybeAutoSnapshot(long appliedIndex) {
        int threshold = this.snapshotThreshold;
        if (threshold <= 0 || snapshotFile == null || raftLog == null) return;
        // Counts from the last snapshot index, which starts at -1. Example: with threshold 1000
        // and no snapshot yet, the first snapshot is taken once index 999 is applied, since 999 -
        // (-1) = 1000.
        long sinceLastSnapshot = appliedIndex - lastSnapshotIndex.get();
        if (sinceLastSnapshot >= threshold) {
            try {
                takeSnapshotAndCompact();
            } catch (java.io.IOException e) {
                log.warn("Auto-snapshot failed at index {}: {}", appliedIndex, e.getMessage());
            }
        }
    }

    // ── follower: handle AppendControllerEntry from leader ──────────────

    /**
     * Handles an AppendControllerEntry RPC from the leader.
     * Returns true to acknowledge, false to reject (stale term or log conflict).
     *
     * <p>On success:
     * <ol>
     *   <li>Validate term and resolve any log conflict.</li>
     *   <li>Append the entry to our local WAL.</li>
     *   <li>Advance our commit index to match the leader.</li>
     *   <li>Apply committed entries to our state machine.</li>
     * </ol>
     *
     * @param term        leader's current term
     * @param leaderId    leader's ID
     * @param prevLogIndex index of the entry preceding the new one
     * @param prevLogTerm  term of the entry at prevLogIndex
     * @param entryData   serialized entry (null for heartbeats)
     * @param leaderCommit the leader's current commit index
     * @return true if the entry was accepted
     */
    public boolean handleAppendControllerEntry(
            long term, String leaderId, long prevLogIndex, long prevLogTerm,
            byte[] entryData, long leaderCommit) {

        long currentTerm = getCurrentTerm();

        // 1. Reject stale leader (Raft §5.1)
        if (term < currentTerm) {
            // Rejected without resetting the election timer or touching the log.
            return false;
        }

        // Recognize the leader and reset the election timer
        RaftElectionManager em = electionManager;
        if (em != null) {
            // Runs before the log-consistency check, so an RPC that is rejected below for a
            // mismatch still resets the election timer and records the leader.
            em.handleHeartbeat(leaderId, term);
        }

        // 2. Verify previous log entry matches (Raft §5.3 consistency check).
        //    After WAL compaction, entries before the compaction boundary are
        //    not in the WAL. If prevLogIndex is within the compacted range,
        //    we cannot verify the term but the snapshot guarantees correctness.
        if (raftLog != null && prevLogIndex >= 0) {
            long compactedThrough = raftLog.getCompactedThroughIndex();
            // Entries at or before the compaction boundary are no longer in the WAL, so their
            // terms cannot be read. The term check is skipped and the append goes ahead. Example:
            // with compactedThrough 499, a prevLogIndex of 480 is accepted without comparing
            // terms, while a prevLogIndex of 500 must match the local term at 500.
            if (prevLogIndex <= compactedThrough) {
                // Previous entry is within the compacted (snapshotted) region.
                // We cannot verify the term, but we trust the leader because
                // our state was snapshotted from a valid leader state.
                log.trace("prevLogIndex {} is at or before compaction boundary {} — accepting",
                        prevLogIndex, compactedThrough);
            } else {
                long localTerm = raftLog.getTermAt(prevLogIndex);
                if (localTerm != prevLogTerm) {
                    log.debug("Log inconsistency at index {}: local term={}, leader term={}",
                            prevLogIndex, localTerm, prevLogTerm);
                    // On a mismatch nothing is appended and the commit index is unchanged.
                    return false;
                }
            }
        }

        // 3. Append the entry (if non-null)
        long lastNewIndex = prevLogIndex;
        if (entryData != null) {
            ControllerLogEntry entry =
                    ControllerLogEntry.deserialize(entryData);
            lastNewIndex = entry.index();
            if (raftLog != null) {
                // Handle log conflict (Raft §5.3 truncation rule):
                // If an existing entry conflicts, truncate from that point.
                ControllerLogEntry existing = raftLog.getEntry(entry.index());
                // The same index with a different term means the local copy is stale. Everything
                // from that index on is dropped before the append, so the WAL never holds two
                // entries for one index. The same index with the same term is not truncated and
                // goes straight to append.
                if (existing != null && existing.term() != entry.term()) {
                    try {
                        raftLog.truncateFrom(entry.index());
                    } catch (java.io.IOException e) {
                        log.error("Failed to truncate WAL: {}", e.getMessage());
                        // If truncation fails, the entry is refused and the commit index is left
                        // unchanged.
                        return false;
                    }
                }
                try {
                    raftLog.append(entry);
                } catch (java.io.IOException e) {
                    log.error("Failed to append entry to follower WAL: {}",
                            e.getMessage());
                    return false;
                }
            }
            // Keeps this node's index counter past every entry it has received, so if it is later
            // elected, its NOOP takes the next free index. Math.max stops the counter moving
            // backwards when an older entry is sent again.
            nextLogIndex.updateAndGet(v ->
                    Math.max(v, entry.index() + 1));
            syncLastLog();
        }

        // 4. Advance commit index and apply (Raft §5.3 step 5).
        //    The leader sends its commitIndex explicitly, allowing followers
        //    to advance even when they have no new entries to receive
        //    (pure heartbeat commit propagation).
        if (leaderCommit > (raftLog != null ? raftLog.getCommitIndex() : -1)) {
            // Capped at the last entry this request covers, because later local entries may be
            // stale and the leader may have committed entries this node has not received yet.
            // Example: leaderCommit 10 with index 7 covered gives commit index 7. The rest are
            // committed when they arrive on later RPCs. A log that ends in the leader's own term
            // holds only what this leader sent, so it is covered whole.
            if (raftLog != null && raftLog.getLastTerm() == term) {
                lastNewIndex = raftLog.getLastIndex();
            }
            long newCommitIndex = raftLog != null
                    ? Math.min(leaderCommit, Math.max(lastNewIndex, raftLog.getCommitIndex()))
                    : leaderCommit;
            if (raftLog != null) {
                try {
                    raftLog.setCommitIndex(newCommitIndex);
                } catch (java.io.IOException e) {
                    log.warn("Failed to update commit index: {}", e.getMessage());
                }
            }
            applyCommittedEntries();
        }

        return true;
    }

    /**
     * Handles an InstallSnapshot RPC from the leader (§7 of the Raft paper).
     *
     * <p>This is called when a follower is too far behind for WAL-based
     * catch-up — the entries it needs have already been compacted away.
     * The leader sends its full snapshot, which the follower applies
     * to catch up in a single RPC.</p>
     *
     * <p>On success the follower:
     * <ol>
     *   <li>Deserializes the snapshot into {@link ControllerState.ControllerSnapshot}.</li>
     *   <li>Applies it via {@link ControllerState#restore}.</li>
     *   <li>Updates lastAppliedIndex to match the snapshot.</li>
     *   <li>Saves the snapshot to disk and compacts the local WAL.</li>
     * </ol></p>
     *
     * @param term         leader's current term
     * @param leaderId     leader's ID
     * @param lastIndex    the last log index included in the snapshot
     * @param lastTerm     the term of the entry at lastIndex
     * @param snapshotData serialized ControllerSnapshot bytes
     * @return true if the snapshot was installed or is already covered
     */
    boolean handleInstallSnapshot(
            long term, String leaderId, long lastIndex, long lastTerm,
            byte[] snapshotData) {
        // One at a time, and not while entries are applied or a snapshot is taken: the leader can
        // send the same snapshot from a heartbeat and from a retry at once.
        synchronized (applyLock) {
            return installSnapshot(term, leaderId, lastIndex, lastTerm, snapshotData);
        }
    }

    private boolean installSnapshot(
            long term, String leaderId, long lastIndex, long lastTerm,
            byte[] snapshotData) {

        long currentTerm = getCurrentTerm();

        // 1. Reject stale leader (Raft §7 rule)
        if (term < currentTerm) {
            log.debug("Rejected InstallSnapshot from {} (term {} < currentTerm {})",
                    leaderId, term, currentTerm);
            return false;
        }

        // Step down on a higher term
        if (term > currentTerm && electionManager != null) {
            // Only a strictly higher term is passed to the election manager here. The append
            // handler, by contrast, passes every term it accepts.
            electionManager.handleHeartbeat(leaderId, term);
        }

        // 2. Ignore if we've already applied past this snapshot index
        if (lastIndex <= lastAppliedIndex.get()) {
            // An equal or older snapshot is acknowledged rather than refused; nothing is changed
            // locally.
            log.debug("Ignoring InstallSnapshot: lastIndex {} <= our lastApplied {}",
                    lastIndex, lastAppliedIndex.get());
            return true; // We're already caught up — accept gracefully
        }

        // 3. Deserialize and apply the snapshot
        try {
            ControllerState.ControllerSnapshot snapshot =
                    ControllerWireProtocol.deserializeSnapshot(snapshotData);
            // State is restored before any index counter moves. If deserializing or restoring
            // throws, the indexes are left untouched and the method returns false.
            restoreFromLeader(snapshot);
            state.updateLastApplied(lastIndex, lastTerm);
            lastAppliedIndex.set(lastIndex);
            lastSnapshotIndex.set(lastIndex);
            // The next proposal from this node follows the snapshot, whatever the local WAL held
            // before.
            nextLogIndex.set(lastIndex + 1);

            // 4. Persist to disk and compact WAL
            if (snapshotFile != null) {
                snapshotFile.save(snapshot, lastIndex, lastTerm);
            }
            if (raftLog != null) {
                // Drops WAL entries covered by the snapshot, then raises the commit index to the
                // snapshot index so it is not behind lastAppliedIndex.
                raftLog.truncateBefore(lastIndex, lastTerm);
                raftLog.setCommitIndex(lastIndex);
                // Also persist the current term
                raftLog.persistTermAndVote(term,
                        term == raftLog.getCurrentTerm() ? raftLog.getVotedFor() : null);
                syncLastLog();
            }

            log.info("Installed snapshot from leader '{}': lastIndex={}, lastTerm={}, epoch={}",
                    leaderId, lastIndex, lastTerm, snapshot.version());
            return true;
        } catch (Exception e) {
            log.error("Failed to install snapshot from leader '{}': {}",
                    leaderId, e.getMessage(), e);
            return false;
        }
    }

    // ── internal: leader promotion ──────────────────────────────────────

    /**
     * Called when this node becomes the Raft leader.
     * Creates the ControllerReplicator if distributed mode is configured,
     * appends a NOOP entry to commit any prior-term entries.
     */
    private void onBecameLeader(long term) {
        // A replicator is built only when there is a WAL, a transport and a non-empty peer list.
        // Otherwise the node leads without one, and proposeEntry applies entries directly.
        if (raftLog != null && transport != null && peerIds != null && !peerIds.isEmpty()) {
            replicator = new ControllerReplicator(nodeId, raftLog, transport, peerIds);

            // When the replicator advances the commit index, apply committed entries
            // to our state machine (immediate application on the leader).
            replicator.addCommitListener(commitIndex -> applyCommittedEntries());

            // Set snapshot supplier for InstallSnapshot catch-up (§7 Raft paper).
            // When a follower is too far behind for WAL-based catch-up,
            // the replicator sends the full state machine snapshot instead.
            replicator.setSnapshotSupplier(() -> {
                // No snapshot has been taken yet, so nothing was compacted. Returning null leaves
                // catch-up to the WAL.
                if (lastSnapshotIndex.get() < 0) return null; // No snapshot yet — fall back to WAL
                try {
                    // The bytes are a fresh serialization of the live state, paired with the index
                    // and term last applied to it; the apply lock keeps the three together.
                    synchronized (applyLock) {
                        byte[] data = ControllerWireProtocol.serializeSnapshot(state.snapshot());
                        return new ControllerReplicator.SnapshotData(
                                lastAppliedIndex.get(), state.getLastAppliedTerm(), data);
                    }
                } catch (Exception e) {
                    log.warn("Failed to prepare snapshot for InstallSnapshot: {}", e.getMessage());
                    return null;
                }
            });

            // Set up heartbeat extension so leader re-sends catch-up entries
            if (electionManager != null) {
                // The lambda reads the replicator field on every heartbeat. onStepDown removes the
                // extension.
                electionManager.setHeartbeatExtension(() ->
                        replicator.sendHeartbeats(electionManager.getCurrentTerm()));
            }
            // No-op entry to commit entries from previous terms (Raft §5.4.2)
            long index = nextLogIndex.getAndIncrement();
            ControllerLogEntry noop = ControllerLogEntry.noop(term, index);
            // Appended and replicated at once, in order with the proposals
            proposeEntry(noop);
        }
        lifecycle.set(State.LEADER);
        // Resume any pending migration from checkpoint
        resumePendingMigration();
    }

    /**
     * Checks for a pending migration checkpoint and resumes it.
     * Called on startup (single-node) and on leader election (multi-node).
     */
    private void resumePendingMigration() {
        if (slotManager == null) return;
        com.cydato.core.partition.MigrationCheckpoint checkpoint =
                state.getMigrationCheckpoint();
        if (checkpoint != null && checkpoint.hasPendingWork()) {
            log.info("Resuming pending slot migration: {} remaining",
                    checkpoint.remainingMigrations().size());
            // The checkpoint is cleared only on success. After a failure it stays, to be retried
            // on the next startup or election.
            slotManager.resumeMigration(checkpoint)
                    .whenComplete((v, ex) -> {
                        if (ex != null) {
                            log.error("Failed to resume migration from checkpoint: {}",
                                    ex.getMessage());
                        } else {
                            state.clearMigrationCheckpoint();
                            log.info("Migration resumed and completed successfully");
                        }
                    });
        }
    }

    /** Returns the current Raft term from the election manager, the WAL, or zero. */
    private long getCurrentTerm() {
        // Prefers the election manager's term. The WAL term is used only without a group, and 0
        // with neither.
        if (electionManager != null) {
            return electionManager.getCurrentTerm();
        }
        // Fallback: use WAL persisted term when no election manager is configured
        if (raftLog != null) {
            return raftLog.getCurrentTerm();
        }
        return 0;
    }

    // ── internal: crash recovery via WAL replay ─────────────────────────

    /**
     * Recovers state on startup:
     *   1. Restore from snapshot (if exists).
     *   2. Replay only committed WAL entries after the snapshot index.
     */
    private void recover() throws java.io.IOException {
        // Step 1: Try to restore from snapshot
        if (snapshotFile != null) {
            ControllerSnapshotFile.SnapshotInfo info = snapshotFile.load();
            if (info != null) {
                state.restore(info.snapshot());
                state.updateLastApplied(info.lastIndex(), info.lastTerm());
                lastAppliedIndex.set(info.lastIndex());
                lastSnapshotIndex.set(info.lastIndex());
                log.info("Restored from snapshot: lastIndex={}, lastTerm={}, epoch={}",
                        info.lastIndex(), info.lastTerm(), info.snapshot().version());
            }
        }

        // Step 2: Replay committed WAL entries after snapshot index
        if (raftLog != null) {
            // Read after the snapshot restore, so it holds the snapshot's last index, or -1 when
            // there is no snapshot.
            long snapshotIndex = lastAppliedIndex.get();
            List<ControllerLogEntry> committed = raftLog.getCommittedEntries();
            int replayed = 0;
            for (ControllerLogEntry entry : committed) {
                // Entries at or below the snapshot index are already part of the restored state.
                // With no snapshot the bound is -1, and every committed entry is replayed.
                if (entry.index() > snapshotIndex) {
                    // Runs from the constructor, before any callback or listener can be
                    // registered. Topic-creation and promotion callbacks therefore never fire for
                    // replayed entries. Automatic snapshots can still be taken during the replay.
                    applyEntry(entry);
                    replayed++;
                }
                // Entries <= snapshotIndex are already included in the snapshot
            }
            // Restore next log index, past the snapshot even when compaction emptied the WAL
            nextLogIndex.set(Math.max(raftLog.getLastIndex(), lastAppliedIndex.get()) + 1);
            log.info("WAL replay: {} entries replayed (from index {} to {})",
                    replayed, snapshotIndex + 1, raftLog.getLastIndex());
        }
    }

    // ── internal: snapshot creation ───────────────────────────────────────

    /**
     * Takes a snapshot of the current state machine and persists it to disk.
     *
     * @throws java.io.IOException if the snapshot cannot be written
     */
    public void takeSnapshot() throws java.io.IOException {
        if (snapshotFile == null) return;
        // The index is read before the state is captured. It is -1 when nothing has been applied,
        // and the snapshot is still written.
        // The apply lock keeps index, term and state together while entries are applied, and
        // keeps an older snapshot from being saved over one an InstallSnapshot just saved.
        synchronized (applyLock) {
            long lastIndex = lastAppliedIndex.get();
            long lastTerm = state.getLastAppliedTerm();
            ControllerState.ControllerSnapshot snapshot = state.snapshot();
            snapshotFile.save(snapshot, lastIndex, lastTerm);
            lastSnapshotIndex.set(lastIndex);
            log.info("Snapshot taken: lastIndex={}, lastTerm={}, epoch={}",
                    lastIndex, lastTerm, snapshot.version());
        }
    }

    /**
     * Takes a snapshot and compacts the WAL, removing entries that are
     * already included in the snapshot.
     *
     * @return number of WAL entries removed
     */
    public int takeSnapshotAndCompact() throws java.io.IOException {
        takeSnapshot();
        if (raftLog == null) return 0;
        long snapshotIdx = lastSnapshotIndex.get();
        // Nothing has been applied yet, so there are no WAL entries to drop.
        if (snapshotIdx < 0) return 0;

        // ── Follower-aware compaction ─────────────────────────────────
        // Never compact past the minimum match index across all followers.
        // Compacting past a follower's matchIndex would prevent catch-up.
        long safeCompactIndex = snapshotIdx;
        if (replicator != null) {
            long minMatch = replicator.getMinMatchIndex();
            // A leader whose followers have not acknowledged anything keeps its whole WAL. The
            // snapshot file above has still been written.
            if (minMatch < 0) {
                // No follower has acknowledged any entries yet — skip compaction.
                // This prevents a newly-elected leader from destroying the WAL
                // before any follower can catch up.
                log.debug("Skipping WAL compaction: no follower has acknowledged entries yet");
                return 0;
            }
            safeCompactIndex = Math.min(snapshotIdx, minMatch);
        }
        if (safeCompactIndex < 0) return 0;
        // The term recorded with the compaction boundary is that of the entry at the boundary.
        int removed = raftLog.truncateBefore(safeCompactIndex);
        if (removed > 0) {
            log.info("WAL compacted after snapshot: removed {} entries through index {} "
                    + "(safe boundary: min matchIndex={})",
                    removed, safeCompactIndex,
                    replicator != null ? replicator.getMinMatchIndex() : "N/A");
        }
        return removed;
    }

    // ── internal: listeners ─────────────────────────────────────────────

    public void addListener(MetadataChangeListener listener) {
        listeners.add(Preconditions.requireNonNull(listener, "listener"));
    }

    public void removeListener(MetadataChangeListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(MetadataChangeType type, String subject) {
        for (MetadataChangeListener l : listeners) {
            // Each listener gets the epoch current when it is called. One listener's exception is
            // logged, and the rest are still called.
            try { l.onMetadataChange(type, subject, state.getEpoch()); }
            catch (Exception e) {
                log.warn("Listener error on {}: {}", type, e.getMessage());
            }
        }
    }

    private void requireLeader() {
        Preconditions.requireState(
                lifecycle.get() == State.LEADER,
                "Not the controller leader. Current state: " + lifecycle.get());
    }

    /**
     * Extracts a string field from a JSON object without requiring any library.
     *
     * <p>Only handles the pattern {@code "fieldName":"value"}. No escape
     * sequences, no nested objects; it is meant for simple metadata values.</p>
     *
     * @param json      the JSON string to search
     * @param fieldName the field name to extract
     * @return the string value
     * @throws IllegalArgumentException if the field is not found or malformed
     */
    static String extractJsonField(String json, String fieldName) {
        // Example: for {"id":"t-1","name":"a"} and field id, the pattern "id" is found, then the
        // colon after it, then the quotes around t-1, giving t-1. The first textual match of the
        // pattern wins, wherever it sits in the blob.
        String pattern = "\"" + fieldName + "\"";
        int fieldIdx = json.indexOf(pattern);
        if (fieldIdx < 0) {
            throw new IllegalArgumentException(
                    "Field '" + fieldName + "' not found in JSON: " + json);
        }
        // Skip past the field name and colon to find the value's opening quote
        int colonIdx = json.indexOf(':', fieldIdx + pattern.length());
        if (colonIdx < 0) {
            throw new IllegalArgumentException(
                    "Malformed JSON: no colon after '" + fieldName + "'");
        }
        int valueStart = json.indexOf('"', colonIdx + 1);
        if (valueStart < 0) {
            throw new IllegalArgumentException(
                    "Malformed JSON: no value for '" + fieldName + "'");
        }
        int valueEnd = json.indexOf('"', valueStart + 1);
        if (valueEnd < 0) {
            throw new IllegalArgumentException(
                    "Malformed JSON: unterminated value for '" + fieldName + "'");
        }
        // Returns the text between the first two quotes after the colon; an empty value gives the
        // empty string.
        return json.substring(valueStart + 1, valueEnd);
    }

    // ── tenant operations ───────────────────────────────────────────────

    /**
     * Proposes creating a tenant. Only the leader accepts writes.
     *
     * @param tenantJson the tenant JSON blob (must contain "id" field)
     * @return future completing when committed
     * @throws IllegalStateException if not the leader
     */
    public CompletableFuture<Void> proposeTenantCreate(String tenantJson) {
        requireLeader();
        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.createTenant(
                term, index, tenantJson);
        return proposeEntry(entry).thenRun(() -> {
            // The id is parsed from the blob again after commit, for the log line and the
            // listeners.
            String tenantId = extractJsonField(tenantJson, "id");
            log.info("Controller: created tenant '{}'", tenantId);
            notifyListeners(MetadataChangeType.TENANT_CREATED, tenantId);
        });
    }

    /**
     * Proposes updating a tenant. Only the leader accepts writes.
     *
     * @param tenantJson the updated tenant JSON blob
     * @return future completing when committed
     * @throws IllegalStateException if not the leader
     */
    public CompletableFuture<Void> proposeTenantUpdate(String tenantJson) {
        requireLeader();
        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.updateTenant(
                term, index, tenantJson);
        return proposeEntry(entry).thenRun(() -> {
            String tenantId = extractJsonField(tenantJson, "id");
            log.info("Controller: updated tenant '{}'", tenantId);
            notifyListeners(MetadataChangeType.TENANT_UPDATED, tenantId);
        });
    }

    /**
     * Proposes deleting a tenant. Only the leader accepts writes.
     *
     * @param tenantId the ID of the tenant to delete
     * @return future completing when committed
     * @throws IllegalStateException if not the leader
     */
    public CompletableFuture<Void> proposeTenantDelete(String tenantId) {
        requireLeader();
        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.deleteTenant(
                term, index, tenantId);
        return proposeEntry(entry).thenRun(() -> {
            log.info("Controller: deleted tenant '{}'", tenantId);
            notifyListeners(MetadataChangeType.TENANT_DELETED, tenantId);
        });
    }

    // ── user operations ─────────────────────────────────────────────────

    /**
     * Proposes registering a user. Only the leader accepts writes.
     *
     * @param userJson the user JSON blob (must contain "providerKey")
     * @return future completing when committed
     */
    public CompletableFuture<Void> proposeUserRegister(String userJson) {
        requireLeader();
        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.registerUser(
                term, index, userJson);
        return proposeEntry(entry).thenRun(() -> {
            String key = extractJsonField(userJson, "providerKey");
            log.info("Controller: registered user '{}'", key);
            notifyListeners(MetadataChangeType.USER_REGISTERED, key);
        });
    }

    /**
     * Proposes updating a user. Only the leader accepts writes.
     *
     * @param userJson the updated user JSON blob
     * @return future completing when committed
     */
    public CompletableFuture<Void> proposeUserUpdate(String userJson) {
        requireLeader();
        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.updateUser(
                term, index, userJson);
        return proposeEntry(entry).thenRun(() -> {
            String key = extractJsonField(userJson, "providerKey");
            log.info("Controller: updated user '{}'", key);
            notifyListeners(MetadataChangeType.USER_UPDATED, key);
        });
    }

    // ── cluster operations ──────────────────────────────────────────────

    /**
     * Proposes creating a cluster. Only the leader accepts writes.
     *
     * @param clusterJson the cluster JSON blob (must contain "id" field)
     * @return future completing when committed
     * @throws IllegalStateException if not the leader
     */
    public CompletableFuture<Void> proposeClusterCreate(String clusterJson) {
        requireLeader();
        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.createCluster(
                term, index, clusterJson);
        return proposeEntry(entry).thenRun(() -> {
            String clusterId = extractJsonField(clusterJson, "id");
            log.info("Controller: created cluster '{}'", clusterId);
            notifyListeners(MetadataChangeType.CLUSTER_CREATED, clusterId);
        });
    }

    /**
     * Proposes updating a cluster. Only the leader accepts writes.
     *
     * @param clusterJson the updated cluster JSON blob
     * @return future completing when committed
     * @throws IllegalStateException if not the leader
     */
    public CompletableFuture<Void> proposeClusterUpdate(String clusterJson) {
        requireLeader();
        long term = getCurrentTerm();
        long index = nextLogIndex.getAndIncrement();
        ControllerLogEntry entry = ControllerLogEntry.updateCluster(
                term, index, clusterJson);
        return proposeEntry(entry).thenRun(() -> {
            String clusterId = extractJsonField(clusterJson, "id");
            log.info("Controller: updated cluster '{}'", clusterId);
            notifyListeners(MetadataChangeType.CLUSTER_UPDATED, clusterId);
        });
    }

    // ── listener types ──────────────────────────────────────────────────

    public enum MetadataChangeType {
        TOPIC_CREATED, TOPIC_UPDATED, TOPIC_DELETED,
        BROKER_ADDED, BROKER_REMOVED, SLOT_TABLE_CHANGED,
        SLOT_MIGRATION_STARTED, SLOT_MIGRATION_COMPLETED, SLOT_MIGRATION_FAILED,
        TENANT_CREATED, TENANT_UPDATED, TENANT_DELETED,
        USER_REGISTERED, USER_UPDATED,
        CLUSTER_CREATED, CLUSTER_UPDATED
    }

    /**
     * Called after commit: on the proposing leader on the thread that completes the proposal, and
     * on every other node on the thread that applies the entry.
     */
    public interface MetadataChangeListener {
        void onMetadataChange(MetadataChangeType type, String subject, long epoch);
    }
}
