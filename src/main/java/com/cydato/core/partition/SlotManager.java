package com.cydato.core.partition;

import com.cydato.common.util.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top-level orchestrator for hash-slot allocation and rebalancing.
 *
 * <p>Responsibilities:</p>
 * <ul>
 *   <li>Bootstrap: assign slots to initial members</li>
 *   <li>Join/Leave: update the hash ring and trigger a rebalance when membership changes</li>
 *   <li>Query: resolve key → slot → owner node</li>
 *   <li>Rebalance: compute a migration plan and hand it to the migration service</li>
 * </ul>
 *
 * <p>Rebalance requests are guarded by a lock — a request arriving while another
 * one holds the lock is skipped.</p>
 */
public class SlotManager {

    private static final Logger log = LoggerFactory.getLogger(SlotManager.class);

    private final HashRing hashRing;
    private final SlotTable slotTable;
    private final WriteAheadBuffer writeAheadBuffer;
    private final RebalanceStrategy rebalanceStrategy;
    private final SlotMigrationService migrationService;

    private final ReentrantLock rebalanceLock = new ReentrantLock();
    private volatile boolean initialized = false;
    private volatile int numReplicas = 0;

    public SlotManager(HashRing hashRing,
                       SlotTable slotTable,
                       WriteAheadBuffer writeAheadBuffer,
                       RebalanceStrategy rebalanceStrategy,
                       SlotMigrationService migrationService) {
        this.hashRing = Preconditions.requireNonNull(hashRing, "hashRing");
        this.slotTable = Preconditions.requireNonNull(slotTable, "slotTable");
        this.writeAheadBuffer = Preconditions.requireNonNull(writeAheadBuffer, "writeAheadBuffer");
        this.rebalanceStrategy = Preconditions.requireNonNull(rebalanceStrategy, "rebalanceStrategy");
        this.migrationService = Preconditions.requireNonNull(migrationService, "migrationService");
    }

    /** Sets the data transport for migrations. */
    public void setTransport(SlotDataTransport transport) {
        migrationService.setTransport(transport);
    }

    /** Registers a progress listener for migrations. */
    public void addMigrationProgressListener(SlotMigrationService.MigrationProgressListener listener) {
        migrationService.addProgressListener(listener);
    }

    /** Cancels any in-progress migration. */
    public void cancelMigration() {
        migrationService.cancel();
    }

    /** Returns the migration service. */
    public SlotMigrationService getMigrationService() {
        return migrationService;
    }

    /**
     * Sets the replication factor (negative values are clamped to zero)
     * and passes it to the migration service together with the hash ring.
     */
    public void setNumReplicas(int numReplicas) {
        // A negative value is clamped, e.g. -2 becomes 0, and the migration service receives the
        // clamped value.
        this.numReplicas = Math.max(0, numReplicas);
        migrationService.setReplicationContext(hashRing, this.numReplicas);
    }

    /**
     * Bootstraps the slot manager with the initial set of members.
     * Assigns slots to members using the ranges computed by the hash ring.
     *
     * @param initialMembers the initial cluster membership
     */
    public void bootstrap(Set<String> initialMembers) {
        // An empty set throws here, and a null set fails at isEmpty, both before any state
        // changes.
        Preconditions.requireState(!initialMembers.isEmpty(),
                "At least one member required");

        // Holding the lock makes any rebalance started meanwhile skip rather than plan against a
        // half-filled ring or table.
        rebalanceLock.lock();
        try {
            log.info("Bootstrapping SlotManager with {} members, {} replicas: {}",
                    initialMembers.size(), numReplicas, initialMembers);

            // Populate consistent hash ring
            for (String member : initialMembers) {
                hashRing.addNode(member);
            }

            // Initialize slot table from the hash ring's slot ranges
            List<SlotRange> ranges = hashRing.computeSlotRanges(numReplicas);
            slotTable.initialize(ranges);

            // Bind hash ring and replication factor to migration service
            migrationService.setReplicationContext(hashRing, numReplicas);

            // Set only after the slot table is filled. Rebalance checks it under the same lock, so
            // it never plans before bootstrap completes.
            initialized = true;
            logDistribution();
        } finally {
            rebalanceLock.unlock();
        }
    }

    /**
     * Handles a new node joining the cluster.
     * Adds it to the hash ring and triggers a rebalance.
     *
     * @param nodeId the joining node
     * @return future completing when migration finishes
     */
    public CompletableFuture<Void> onNodeJoined(String nodeId) {
        Preconditions.requireNonBlank(nodeId, "nodeId");
        log.info("Node joined: {}. Triggering rebalance.", nodeId);

        // The ring is changed before and outside the rebalance lock. The change stays even when
        // the rebalance below is skipped, and only a later rebalance acts on it.
        hashRing.addNode(nodeId);

        return rebalance()
                .whenComplete((v, ex) -> {
                    if (ex != null) {
                        log.error("Rebalance failed after node joined '{}': {}",
                                nodeId, ex.getMessage(), ex);
                    }
                });
    }

    /**
     * Handles a node leaving the cluster.
     * Removes it from the hash ring and triggers a rebalance.
     *
     * @param nodeId the leaving node
     * @return future completing when migration finishes
     */
    public CompletableFuture<Void> onNodeLeft(String nodeId) {
        Preconditions.requireNonBlank(nodeId, "nodeId");
        log.info("Node left: {}. Triggering rebalance.", nodeId);

        // As in onNodeJoined, the removal stays in the ring even if the rebalance is skipped.
        hashRing.removeNode(nodeId);

        return rebalance()
                .whenComplete((v, ex) -> {
                    if (ex != null) {
                        log.error("Rebalance failed after node left '{}': {}",
                                nodeId, ex.getMessage(), ex);
                    }
                });
    }

    /**
     * Executes a rebalance based on the current hash ring membership.
     * Computes a migration plan via the rebalance strategy and executes it.
     * Skips when another rebalance holds the lock, before bootstrap, without
     * members, or when the plan is empty.
     */
    public CompletableFuture<Void> rebalance() {
        // tryLock never waits. A request made while bootstrap or another rebalance holds the lock
        // gets an already completed future, so callers cannot tell a skipped rebalance from a
        // finished one.
        if (!rebalanceLock.tryLock()) {
            log.warn("Rebalance already in progress, skipping");
            return CompletableFuture.completedFuture(null);
        }
        try {
            if (!initialized) {
                log.warn("SlotManager not bootstrapped yet, skipping rebalance");
                return CompletableFuture.completedFuture(null);
            }

            Set<String> currentMembers = hashRing.getMembers();
            if (currentMembers.isEmpty()) {
                log.warn("No members in hash ring, skipping rebalance");
                return CompletableFuture.completedFuture(null);
            }

            SlotMigrationPlan plan = rebalanceStrategy.computePlan(slotTable, currentMembers, hashRing);
            // An empty plan ends here without calling the migration service and without logging
            // the distribution.
            if (plan.isEmpty()) {
                log.info("Rebalance: already balanced, no migrations needed");
                return CompletableFuture.completedFuture(null);
            }

            // The lock is released as soon as executePlan returns its future. It covers planning
            // and the start of migration, not the migration itself, so a second rebalance may
            // begin while this plan is still running.
            return migrationService.executePlan(plan)
                    .thenRun(this::logDistribution);
        } finally {
            rebalanceLock.unlock();
        }
    }

    /**
     * Resumes a previously interrupted migration from a checkpoint.
     * Does nothing when the checkpoint is null or has no pending work.
     */
    public CompletableFuture<Void> resumeMigration(MigrationCheckpoint checkpoint) {
        // No rebalanceLock is taken here, so a resume can overlap a rebalance.
        if (checkpoint == null || !checkpoint.hasPendingWork()) {
            log.info("No pending migration to resume on startup");
            return CompletableFuture.completedFuture(null);
        }

        log.info("Resuming pending migration from checkpoint: {} remaining migrations",
                checkpoint.remainingMigrations().size());

        return migrationService.resumeFromCheckpoint(checkpoint);
    }

    /**
     * Routes a key to the node that owns its slot.
     *
     * @param key the routing key
     * @return the owning node ID
     */
    public String ownerForKey(String key) {
        // Reads the slot table without the rebalance lock, so during a migration the result is
        // whatever owner the table holds at that moment.
        int slot = HashSlot.slotForKey(key);
        return slotTable.getOwner(slot);
    }

    /**
     * Returns the slot index for a key without routing.
     */
    public int slotForKey(String key) {
        return HashSlot.slotForKey(key);
    }

    /**
     * Routes a slot to its owning node.
     */
    public String ownerForSlot(int slot) {
        return slotTable.getOwner(slot);
    }

    /**
     * Returns the full assignment for a slot.
     */
    public SlotAssignment getSlotAssignment(int slot) {
        return slotTable.getAssignment(slot);
    }

    /**
     * Returns whether the slot is currently migrating.
     */
    public boolean isSlotMigrating(int slot) {
        return slotTable.getAssignment(slot).isMigrating();
    }

    /**
     * Returns the WriteAheadBuffer.
     */
    public WriteAheadBuffer getWriteAheadBuffer() {
        return writeAheadBuffer;
    }

    public SlotTable getSlotTable() {
        return slotTable;
    }

    public HashRing getHashRing() {
        return hashRing;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public long getEpoch() {
        return slotTable.getEpoch();
    }

    // ─── Internal ──────────────────────────────────────────────────────────

    private void logDistribution() {
        Map<String, Integer> dist = slotTable.getDistribution();
        log.info("Slot distribution (epoch={}): {}", slotTable.getEpoch(), dist);
    }
}
