package com.cydato.core.partition;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.util.Preconditions;
import com.cydato.core.engine.EventLog;
import com.cydato.core.grpc.migration.GrpcSlotDataTransport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates the migration of slots between nodes using a write-fenced
 * protocol:
 *
 * <ol>
 *   <li>Record final event log offsets per topic in migrating slots</li>
 *   <li>Fence slots: mark MIGRATING in SlotTable</li>
 *   <li>Transfer events up to recorded offsets to target node</li>
 *   <li>Complete transfer for each topic</li>
 *   <li>Mark targets as IMPORTING, then activate with new owner + replicas</li>
 * </ol>
 *
 * If a migration fails mid-transfer, the slots of that migration are rolled back
 * on their source node via {@link SlotTable#unfenceSlots(Set)}.
 *
 * <p>Transport is pluggable via {@link SlotDataTransport}. Without a
 * transport, no network transfer takes place and buffered writes are applied
 * to the local EventLog.</p>
 *
 * <p>After each migration, a {@link MigrationCheckpoint} is persisted
 * via the checkpoint callback. On restart, {@link #resumeFromCheckpoint} can
 * pick up from where execution left off via
 * {@link #executePlanFromIndex(SlotMigrationPlan, int)}.</p>
 */
public class SlotMigrationService {

    private static final Logger log = LoggerFactory.getLogger(SlotMigrationService.class);

    private final int migrationBatchSize;

    /**
     * Default number of seconds each awaitFuture call may block before the migration fails and its
     * slots are unfenced.
     */
    private static final long DEFAULT_TRANSFER_TIMEOUT_SECONDS = 30;

    /**
     * Volatile so a new value from setTransferTimeoutSeconds reaches migration worker threads. It
     * is read on every awaitFuture call, so a change applies from the next wait onward.
     */
    private volatile long transferTimeoutSeconds = DEFAULT_TRANSFER_TIMEOUT_SECONDS;

    private final EventLog eventLog;
    private final SlotTable slotTable;
    private final WriteAheadBuffer writeAheadBuffer;
    /**
     * Listeners may be added or removed while a notify loop is iterating. Each loop walks a
     * snapshot, so a listener added mid-loop misses that one event.
     */
    private final List<MigrationProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    /**
     * Set from any thread and read once into a local, so one migration never sees two different
     * contexts.
     */
    private volatile ReplicationContext replicationContext;
    private volatile SlotDataTransport transport;
    private volatile CheckpointCallback checkpointCallback;
    private volatile boolean cancelled;

    /**
     * These counters are updated from the async migration threads and read through the getters
     * without locking.
     */
    private final LongAdder totalMigrationsCompleted = new LongAdder();
    private final LongAdder totalMigrationsFailed = new LongAdder();
    private final LongAdder totalSlotsTransferred = new LongAdder();
    private final LongAdder totalEventsTransferred = new LongAdder();
    private final LongAdder totalBytesTransferred = new LongAdder();
    private final AtomicLong lastMigrationDurationMs = new AtomicLong(0);
    private final AtomicLong totalMigrationTimeMs = new AtomicLong(0);

    /**
     * Observer interface for tracking migration progress.
     */
    public interface MigrationProgressListener {
        default void onPlanStarted(int totalMigrations, int totalSlots, long planEpoch) {}
        default void onMigrationCompleted(String sourceNode, String targetNode,
                                           int slotsInMigration, int completedCount, int totalCount) {}
        default void onSlotTransferred(int slot, String targetNode, long eventsTransferred, long finalOffset) {}
        default void onPlanCompleted(long planEpoch, long newEpoch) {}
    }

    /**
     * Holding both values in one record means setReplicationContext swaps ring and replica count
     * in a single volatile write. A reader can never pair the new ring with the old count.
     */
    private record ReplicationContext(HashRing hashRing, int numReplicas) {}

    /**
     * Callback for persisting migration checkpoints. Implementations should
     * persist the checkpoint atomically (write-then-rename) so that on
     * restart the latest valid checkpoint can be read.
     */
    @FunctionalInterface
    public interface CheckpointCallback {
        void saveCheckpoint(MigrationCheckpoint checkpoint);
    }

    public SlotMigrationService(EventLog eventLog, SlotTable slotTable,
                                WriteAheadBuffer writeAheadBuffer) {
        this(eventLog, slotTable, writeAheadBuffer, 1000);
    }

    public SlotMigrationService(EventLog eventLog, SlotTable slotTable,
                                WriteAheadBuffer writeAheadBuffer, int migrationBatchSize) {
        this.eventLog = Preconditions.requireNonNull(eventLog, "eventLog");
        this.slotTable = Preconditions.requireNonNull(slotTable, "slotTable");
        this.writeAheadBuffer = Preconditions.requireNonNull(writeAheadBuffer, "writeAheadBuffer");
        // A non-positive batch size falls back to the default, so both 0 and -5 become 1000.
        this.migrationBatchSize = migrationBatchSize > 0 ? migrationBatchSize : 1000;
    }

    /**
     * Sets the pluggable transport for sending event data to target nodes.
     * If not set, no network transfer takes place.
     */
    public void setTransport(SlotDataTransport transport) {
        this.transport = transport;
    }

    /**
     * Configures a gRPC-based slot migration transport. Registers all target
     * nodes from the provided address map (nodeId → "host:port") before
     * installing the transport.
     *
     * @param grpcTransport the gRPC transport instance to configure
     * @param nodeAddresses map of nodeId → "host:port" strings
     */
    public void configureGrpcTransport(
            GrpcSlotDataTransport grpcTransport,
            Map<String, String> nodeAddresses) {
        Preconditions.requireNonNull(grpcTransport, "grpcTransport");
        Preconditions.requireNonNull(nodeAddresses, "nodeAddresses");

        for (var entry : nodeAddresses.entrySet()) {
            String nodeId = entry.getKey();
            // "host:" splits to ["host"] because trailing empty strings are dropped. Any address
            // with more than one colon splits into more than two parts. Both cases are skipped
            // with a warning.
            String[] parts = entry.getValue().split(":");
            if (parts.length != 2) {
                log.warn("Invalid node address for '{}': '{}' (expected host:port)", nodeId, entry.getValue());
                continue;
            }
            // A non-numeric port throws NumberFormatException and ends the loop. Nodes registered
            // earlier stay registered, and setTransport is never reached.
            grpcTransport.registerNode(nodeId, parts[0], Integer.parseInt(parts[1]));
        }

        setTransport(grpcTransport);
        log.info("Configured gRPC slot migration transport with {} nodes", nodeAddresses.size());
    }

    /**
     * Configures replica assignment using the HashRing. After each migration's
     * slots are activated, replicas will be assigned for the first slot in
     * the range (all slots in a migration share the same replica topology).
     */
    public void setReplicationContext(HashRing hashRing, int numReplicas) {
        this.replicationContext = new ReplicationContext(hashRing, numReplicas);
    }

    /**
     * Sets a callback for persisting migration checkpoints after each migration.
     * The callback should store the checkpoint durably so that on restart
     * {@link #resumeFromCheckpoint} can recover the partial state.
     */
    public void setCheckpointCallback(CheckpointCallback callback) {
        this.checkpointCallback = callback;
    }

    /**
     * Configures the transfer timeout for gRPC/network transport operations.
     *
     * @param seconds timeout in seconds (default 30)
     */
    public void setTransferTimeoutSeconds(long seconds) {
        // Zero or negative values are rejected, and the previous timeout stays in effect.
        Preconditions.requireState(seconds > 0, "Transfer timeout must be positive");
        this.transferTimeoutSeconds = seconds;
    }

    /**
     * Signals that the current migration should be cancelled. The running
     * {@link #executePlan} or {@link #executePlanFromIndex} will abort at
     * the next cancellation check.
     */
    public void cancel() {
        // Only the flag is set here. It is read before each migration starts, before fencing
        // inside a migration, and before each batch read. A transport wait in progress runs until
        // it completes or times out.
        this.cancelled = true;
        log.info("Migration cancellation requested");
    }

    /**
     * Returns {@code true} if cancellation has been requested via {@link #cancel()}.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Registers a listener for migration progress notifications.
     */
    public void addProgressListener(MigrationProgressListener listener) {
        progressListeners.add(Preconditions.requireNonNull(listener, "listener"));
    }

    /**
     * Removes a previously registered progress listener.
     */
    public void removeProgressListener(MigrationProgressListener listener) {
        progressListeners.remove(listener);
    }

    /**
     * Executes a complete migration plan asynchronously. Migrations are executed
     * sequentially.
     *
     * <p>Each completed migration is recorded in a checkpoint via the
     * {@link CheckpointCallback}. If the plan fails midway, the checkpoint
     * records which migrations completed so {@link #resumeFromCheckpoint}
     * can resume from that point.</p>
     *
     * @param plan the migration plan to execute
     * @return a future that completes when all migrations are done
     */
    public CompletableFuture<Void> executePlan(SlotMigrationPlan plan) {
        return executePlanFromIndex(plan, 0);
    }

    /**
     * Executes a migration plan starting from the given migration index.
     * Used by {@link #executePlan} (starting at 0) and
     * {@link #resumeFromCheckpoint} (starting at checkpoint's
     * completedMigrations).
     *
     * @param plan       the migration plan to execute
     * @param fromIndex  zero-based index of the first migration to execute
     * @return a future that completes when all remaining migrations are done
     */
    CompletableFuture<Void> executePlanFromIndex(SlotMigrationPlan plan, int fromIndex) {
        // An empty plan returns at once. It does not clear the cancel flag, notify listeners or
        // write a checkpoint.
        if (plan.isEmpty()) {
            log.info("Migration plan is empty, nothing to do");
            return CompletableFuture.completedFuture(null);
        }

        // The flag is cleared here, so a cancel() issued before this call has no effect on the new
        // run.
        cancelled = false;

        List<SlotMigrationPlan.SlotMigration> migrations = plan.getMigrations();
        int totalMigrations = migrations.size();

        if (fromIndex > 0) {
            log.info("Resuming migration plan from index {}/{}: {} remaining migrations, epoch={}",
                fromIndex, totalMigrations,
                totalMigrations - fromIndex, plan.getPlanEpoch());
        } else {
            log.info("Executing migration plan: {} migrations, {} slots, epoch={}",
                totalMigrations, plan.totalSlots(), plan.getPlanEpoch());
        }
        // Listeners are told about the whole plan even when resuming, so totals include migrations
        // that already completed.
        notifyPlanStarted(plan);

        // Save initial checkpoint
        persistCheckpoint(plan, fromIndex);

        // Each thenCompose waits for the previous migration's future, so migrations run one at a
        // time in plan order. The first failure skips every later stage and completes the returned
        // future exceptionally.
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        // The count starts at fromIndex so checkpoints record an absolute position. When resuming
        // at 2 of 5, the first completion persists 3.
        AtomicLong completedMigrations = new AtomicLong(fromIndex);

        // This loop only builds the chain; no migration runs until the preceding stage completes.
        for (int i = fromIndex; i < migrations.size(); i++) {
            SlotMigrationPlan.SlotMigration migration = migrations.get(i);
            chain = chain.thenCompose(v -> {
                // Runs when the stage starts, after the previous migration has finished, so a
                // cancel takes effect between migrations.
                checkCancelled();
                return executeMigration(migration)
                    .thenRun(() -> {
                        // The checkpoint is saved only after activation. If a crash lands between
                        // activation and this save, the checkpoint count excludes that migration,
                        // and resuming runs it again.
                        long done = completedMigrations.incrementAndGet();
                        persistCheckpoint(plan, (int) done);
                        notifyMigrationCompleted(migration, (int) done, totalMigrations);
                    });
            });
        }

        // Reached only if every migration succeeded. After a failure the last persisted checkpoint
        // is left in place for resumeFromCheckpoint.
        return chain.thenRun(() -> {
            // Clear checkpoint on successful completion
            clearCheckpoint();
            log.info("Migration plan complete, new epoch={}", slotTable.getEpoch());
            notifyPlanCompleted(plan);
        });
    }

    /**
     * Executes a single slot migration with the fencing protocol.
     *
     * <ol>
     *   <li>Record final offsets (captured BEFORE fencing)</li>
     *   <li>Fence source (MIGRATING)</li>
     *   <li>Transfer data to target</li>
     *   <li>Complete transfer for each topic</li>
     *   <li>Mark target as IMPORTING</li>
     *   <li>Flush write-ahead buffer</li>
     *   <li>Activate target (ownership transferred)</li>
     *   <li>Assign replicas via HashRing</li>
     *   <li>On failure: rollback — unfence slots on source via SlotTable</li>
     * </ol>
     */
    CompletableFuture<Void> executeMigration(SlotMigrationPlan.SlotMigration migration) {
        String source = migration.sourceNode();
        String target = migration.targetNode();
        Set<Integer> slots = migration.slots();

        log.info("Migrating {} slots: {} → {}", slots.size(), source, target);

        // runAsync without an executor runs on the common ForkJoinPool. That pool thread blocks in
        // awaitFuture for the whole transfer.
        return CompletableFuture.runAsync(() -> {
            long migrationStartNs = System.nanoTime();

            // Cancelling before fencing leaves nothing to roll back.
            checkCancelled();

            // Step 1: Record final offsets BEFORE fencing (source of truth)
            Map<Integer, Map<String, Long>> finalOffsets = recordFinalOffsets(slots);

            // Step 2: Fence source slots at their highest recorded offset
            Map<Integer, Long> fenceOffsets = new HashMap<>();
            for (var entry : finalOffsets.entrySet()) {
                // The fence offset is the highest offset across topics; for example, topics at 41
                // and 7 fence at 41. Slots with no events are absent from finalOffsets and get no
                // fence offset at all.
                long max = entry.getValue().values().stream()
                    .mapToLong(Long::longValue).max().orElse(-1);
                fenceOffsets.put(entry.getKey(), max);
            }
            // Fencing happens outside the try, so if fenceSlots itself throws, unfenceSlots is not
            // called.
            slotTable.fenceSlots(slots, fenceOffsets);
            log.debug("Fenced {} slots on {}, finalOffsets recorded", slots.size(), source);

            // Any exception from here on unfences the slots, including cancellation, transport
            // timeouts and failures after importSlots.
            try {
                // Step 3: Transfer data to target
                transferSlotData(target, slots, finalOffsets);

                // Step 4: Mark target as IMPORTING
                slotTable.importSlots(slots, target);
                log.debug("Marked {} slots as IMPORTING on '{}'", slots.size(), target);

                // Step 5: Flush write-ahead buffer (replay events during migration)
                flushBufferedWrites(target, slots);

                // Step 6: Compute replica assignments via HashRing
                List<String> replicas = List.of();
                ReplicationContext ctx = this.replicationContext;
                if (ctx != null && ctx.numReplicas() > 0) {
                    // Use the first slot in the range as a representative for replica lookup.
                    // All slots in a migration share the same replica topology.
                    int representativeSlot = slots.iterator().next();
                    replicas = ctx.hashRing().getReplicasForSlot(
                        representativeSlot, ctx.numReplicas());
                }

                // Step 7: Activate target — ownership transfer + replica assignment
                slotTable.activateSlots(slots, target, replicas);

                // Nanoseconds are truncated to whole milliseconds; for example, 2_500_999_999 ns
                // records 2500 ms.
                long durationMs = (System.nanoTime() - migrationStartNs) / 1_000_000;
                lastMigrationDurationMs.set(durationMs);
                totalMigrationTimeMs.addAndGet(durationMs);
                // Success counters are updated only after activation has succeeded.
                totalMigrationsCompleted.increment();
                totalSlotsTransferred.add(slots.size());

                log.info("Activated {} slots on {} with {} replicas, epoch={}, duration={}ms",
                    slots.size(), target, replicas.size(), slotTable.getEpoch(), durationMs);
            } catch (Exception e) {
                totalMigrationsFailed.increment();
                log.warn("Migration failed after fencing {} slots, rolling back to source '{}': {}",
                    slots.size(), source, e.getMessage());
                // Writes still buffered for these slots stay with the source they go back to.
                for (int slot : slots) {
                    writeAheadBuffer.drain(slot).forEach(bw -> eventLog.append(bw.topic(), slot, bw.event()));
                }
                slotTable.unfenceSlots(slots);
                // The rethrow compiles inside a Runnable because the try body throws only
                // unchecked exceptions. The returned future then completes exceptionally, which
                // stops the plan chain.
                throw e;
            }
        });
    }

    /**
     * Records the current latest offset per topic for each migrating slot.
     * This offset is the snapshot boundary — only events at or before this
     * offset are transferred.
     */
    private Map<Integer, Map<String, Long>> recordFinalOffsets(Set<Integer> slots) {
        Map<Integer, Map<String, Long>> offsets = new HashMap<>();
        // Topics are read once per migration, so a topic created after this call is neither
        // recorded nor transferred.
        Set<String> topics = eventLog.getTopics();
        for (int slot : slots) {
            Map<String, Long> topicOffsets = new HashMap<>();
            for (String topic : topics) {
                long latestOffset = eventLog.getLatestOffset(topic, slot);
                // A negative latest offset means the topic has no events in this slot, and it is
                // left out. A slot with no events in any topic gets no entry in the result at all.
                if (latestOffset >= 0) {
                    topicOffsets.put(topic, latestOffset);
                }
            }
            if (!topicOffsets.isEmpty()) {
                offsets.put(slot, topicOffsets);
            }
        }
        return offsets;
    }

    /**
     * Transfers event data for all migrating slots from the
     * local EventLog to the target node via the configured transport.
     *
     * <p>Before sending each topic's data, the target is queried via
     * {@link SlotDataTransport#getTargetLatestOffset} to discover how
     * much data it already has. Transfer resumes from that offset + 1
     * rather than starting from 0, enabling recovery from network failures.</p>
     *
     * <p>If the transport accepts only part of a batch, the remainder is
     * sent again; if it accepts none, the transfer fails.</p>
     */
    private void transferSlotData(String targetNode, Set<Integer> slots,
                                   Map<Integer, Map<String, Long>> finalOffsets) {
        // The transport is read once, so every slot in this call uses the same instance even if
        // setTransport runs concurrently.
        SlotDataTransport t = this.transport;

        for (int slot : slots) {
            Map<String, Long> topicOffsets = finalOffsets.getOrDefault(slot, Map.of());
            // Slots without recorded offsets get no beginTransfer, no completeTransfer and no
            // progress notification.
            if (topicOffsets.isEmpty()) {
                continue;
            }

            // Without a transport, no events are counted and listeners are not notified for the
            // slot.
            if (t == null) {
                log.debug("No transport configured, skipping network transfer for slot {}", slot);
                continue;
            }

            long totalSent = 0;
            for (var topicEntry : topicOffsets.entrySet()) {
                String topic = topicEntry.getKey();
                long finalOffset = topicEntry.getValue();

                // Notify target that transfer is starting
                boolean accepted = awaitFuture(t.beginTransfer(
                    targetNode, slot, topic, finalOffset));
                if (!accepted) {
                    throw new IllegalStateException(
                        "Target node '%s' rejected transfer for slot %d topic '%s'"
                            .formatted(targetNode, slot, topic));
                }

                // Resume support: query target for its latest offset and skip
                // data the target already has. This enables recovery from
                // mid-transfer network failures.
                long targetLatest = awaitFuture(
                    t.getTargetLatestOffset(targetNode, slot, topic));
                // A target at offset 99 resumes from 100, and a target reporting -1 starts from 0.
                // If the target is already at or past finalOffset, the loop is skipped and only
                // completeTransfer is sent.
                long offset = targetLatest >= 0 ? targetLatest + 1 : 0;
                if (offset > 0) {
                    log.info("Resuming transfer for slot {} topic '{}': target has offset {}, starting from {}",
                        slot, topic, targetLatest, offset);
                }

                // The bound is inclusive, so the event at finalOffset itself is sent.
                while (offset <= finalOffset) {
                    checkCancelled();
                    List<StreamEvent> batch = eventLog.read(
                        topic, slot, offset, migrationBatchSize);
                    // An empty read ends this topic early without an error, and completeTransfer
                    // is still sent.
                    if (batch.isEmpty()) {
                        break;
                    }

                    int sent = awaitFuture(t.sendBatch(
                        targetNode, slot, topic, batch, offset)).intValue();

                    // A batch with nothing accepted aborts the migration, which leads to rollback.
                    // Looping on zero would otherwise never advance.
                    if (sent <= 0) {
                        throw new IllegalStateException(
                            "Target '%s' rejected all events for slot %d at offset %d"
                                .formatted(targetNode, slot, offset));
                    }
                    if (sent < batch.size()) {
                        log.warn("Target '{}' accepted only {}/{} events for slot {} topic '{}' at offset {}, retrying remainder",
                            targetNode, sent, batch.size(), slot, topic, offset);
                    }

                    totalSent += sent;
                    totalEventsTransferred.add(sent);
                    // This advances past only the accepted events, assuming offsets within a topic
                    // and slot are consecutive. A batch of 1000 at offset 5000 with 600 accepted
                    // makes the next read start at 5600.
                    offset += sent;
                }

                // Notify target that transfer is complete for this topic
                awaitFuture(t.completeTransfer(targetNode, slot));
            }
            log.info("Transferred slot {} to '{}': {} events across {} topics",
                slot, targetNode, totalSent, topicOffsets.size());
            // The offset reported to listeners is the highest final offset across the slot's
            // topics.
            notifySlotTransferred(slot, targetNode, totalSent,
                topicOffsets.values().stream().mapToLong(Long::longValue).max().orElse(-1));
        }
    }

    /**
     * Blocks on a future with the configured transfer timeout, converting
     * checked exceptions to runtime exceptions for fail-fast migration handling.
     */
    private <T> T awaitFuture(CompletableFuture<T> future) {
        try {
            // The timeout applies to each call separately, not to the migration as a whole. begin,
            // offset query, every batch and complete each get the full timeout.
            return future.get(transferTimeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the unchecked exception is thrown, so callers
            // can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Migration interrupted", e);
        } catch (TimeoutException e) {
            throw new IllegalStateException(
                "Migration transfer timed out after %ds".formatted(transferTimeoutSeconds), e);
        } catch (ExecutionException e) {
            // The ExecutionException wrapper is dropped so the transport's own failure becomes the
            // cause.
            throw new IllegalStateException("Migration transfer failed", e.getCause());
        }
    }

    /**
     * Drains buffered writes from the WriteAheadBuffer and sends them to
     * the target node. These are events that arrived during the MIGRATING
     * window and couldn't be written to the source.
     */
    private void flushBufferedWrites(String targetNode, Set<Integer> slots) {
        SlotDataTransport t = this.transport;

        for (int slot : slots) {
            List<WriteAheadBuffer.BufferedWrite> writes = writeAheadBuffer.drain(slot);
            if (writes.isEmpty()) {
                continue;
            }

            if (t != null) {
                // Group by topic for batch sending
                Map<String, List<StreamEvent>> byTopic = new LinkedHashMap<>();
                for (var bw : writes) {
                    byTopic.computeIfAbsent(bw.topic(), k -> new ArrayList<>())
                        .add(bw.event());
                }
                for (var entry : byTopic.entrySet()) {
                    List<StreamEvent> pending = entry.getValue();
                    while (!pending.isEmpty()) {
                        int sent = awaitFuture(t.sendBatch(
                            targetNode, slot, entry.getKey(), pending, -1L)).intValue();
                        // Nothing accepted aborts the migration before activation, which leads to rollback.
                        if (sent <= 0) {
                            // The rollback gives the slot back to the source, so the writes the
                            // target has not taken (this topic's rest and the later topics) go to
                            // the local log.
                            pending.forEach(ev -> eventLog.append(entry.getKey(), slot, ev));
                            byTopic.entrySet().stream().dropWhile(e -> e != entry).skip(1)
                                .forEach(e -> e.getValue().forEach(ev -> eventLog.append(e.getKey(), slot, ev)));
                            throw new IllegalStateException(
                                "Target '%s' rejected flushed writes for slot %d topic '%s'"
                                    .formatted(targetNode, slot, entry.getKey()));
                        }
                        if (sent < pending.size()) {
                            log.warn("Target '{}' accepted only {}/{} flushed writes for slot {} topic '{}', retrying remainder",
                                targetNode, sent, pending.size(), slot, entry.getKey());
                        }
                        pending = pending.subList(Math.min(sent, pending.size()), pending.size());
                    }
                }
            } else {
                // No transport — apply directly to local EventLog
                for (var bw : writes) {
                    // Without a transport, buffered writes are appended to the local log under the
                    // same slot and topic.
                    eventLog.append(bw.topic(), slot, bw.event());
                }
            }
            log.info("Flushed {} buffered writes for slot {} to '{}'", writes.size(), slot, targetNode);
        }
    }

    /**
     * Resumes migration execution from a previously saved checkpoint.
     * Re-fences all MIGRATING slots and continues from the first
     * incomplete migration.
     *
     * @param checkpoint the saved checkpoint to resume from
     * @return a future that completes when all remaining migrations are done
     */
    public CompletableFuture<Void> resumeFromCheckpoint(MigrationCheckpoint checkpoint) {
        // A null checkpoint or one without pending work returns without touching the slot table.
        if (checkpoint == null || !checkpoint.hasPendingWork()) {
            log.info("No pending migration to resume");
            return CompletableFuture.completedFuture(null);
        }

        SlotMigrationPlan plan = checkpoint.plan();
        // The number of completed migrations is also the index of the first migration to run.
        int fromIndex = checkpoint.completedMigrations();

        log.info("Resuming migration from checkpoint: plan epoch={}, completed={}/{}, migrating={} slots, importing={} slots",
            plan.getPlanEpoch(), fromIndex, plan.getMigrations().size(),
            checkpoint.migratingSlots().size(), checkpoint.importingSlots().size());

        // Re-fence any MIGRATING slots that were being transferred.
        Set<Integer> migratingSlots = checkpoint.migratingSlots();
        if (!migratingSlots.isEmpty()) {
            Map<Integer, Long> fenceOffsets = new HashMap<>();
            for (int slot : migratingSlots) {
                Map<String, Long> topicOffsets = checkpoint.finalOffsets()
                    .getOrDefault(slot, Map.of());
                // The checkpoint's offsets set the fence, using the highest across topics. A slot
                // with no stored offsets is fenced at -1.
                long max = topicOffsets.values().stream()
                    .mapToLong(Long::longValue).max().orElse(-1);
                fenceOffsets.put(slot, max);
            }
            // Re-fencing happens before execution. executeMigration fences again with freshly
            // recorded offsets when it reaches these slots.
            slotTable.fenceSlots(migratingSlots, fenceOffsets);
            log.info("Re-fenced {} MIGRATING slots from checkpoint", migratingSlots.size());
        }

        // Re-mark IMPORTING slots on the target of the next pending migration
        Set<Integer> importingSlots = checkpoint.importingSlots();
        if (!importingSlots.isEmpty()) {
            // Extract target node from the remaining migrations
            List<SlotMigrationPlan.SlotMigration> remaining = checkpoint.remainingMigrations();
            if (!remaining.isEmpty()) {
                // All importing slots are assigned to the target of the first remaining migration.
                String target = remaining.get(0).targetNode();
                slotTable.importSlots(importingSlots, target);
                log.info("Re-marked {} IMPORTING slots on '{}' from checkpoint",
                    importingSlots.size(), target);
            }
        }

        // Execute remaining migrations
        return executePlanFromIndex(plan, fromIndex);
    }

    /**
     * Persists a checkpoint after the given number of migrations has completed.
     * The checkpoint stores the current fenced/importing slot state
     * and latest offsets for re-fencing on crash recovery.
     */
    private void persistCheckpoint(SlotMigrationPlan plan, int completedCount) {
        CheckpointCallback cb = this.checkpointCallback;
        // Without a callback nothing is read from the slot table or the event log.
        if (cb == null) {
            return;
        }

        try {
            // Slot state is read at call time: once at plan start with the starting index, then
            // after each completed migration.
            Set<Integer> migrating = slotTable.getMigratingSlots();
            Set<Integer> importing = slotTable.getImportingSlots();

            // Capture latest offsets for fenced/importing slots
            Map<Integer, Map<String, Long>> offsets = new HashMap<>();
            Set<String> topics = eventLog.getTopics();
            for (int slot : migrating) {
                Map<String, Long> topicOffsets = new HashMap<>();
                for (String topic : topics) {
                    long latest = eventLog.getLatestOffset(topic, slot);
                    if (latest >= 0) {
                        topicOffsets.put(topic, latest);
                    }
                }
                if (!topicOffsets.isEmpty()) {
                    offsets.put(slot, topicOffsets);
                }
            }
            for (int slot : importing) {
                Map<String, Long> topicOffsets = new HashMap<>();
                for (String topic : topics) {
                    long latest = eventLog.getLatestOffset(topic, slot);
                    if (latest >= 0) {
                        topicOffsets.put(topic, latest);
                    }
                }
                if (!topicOffsets.isEmpty()) {
                    offsets.put(slot, topicOffsets);
                }
            }

            MigrationCheckpoint checkpoint = new MigrationCheckpoint(
                plan, completedCount, migrating, importing, offsets);
            // The checkpoint stores the plan itself, so resuming needs no other input.
            cb.saveCheckpoint(checkpoint);
            log.debug("Persisted migration checkpoint: completed={}/{}, migrating={}, importing={}",
                completedCount, plan.getMigrations().size(),
                migrating.size(), importing.size());
        } catch (Exception e) {
            log.warn("Failed to persist migration checkpoint: {}", e.getMessage());
            // Non-fatal: migration can continue without checkpoint persistence
        }
    }

    /**
     * Clears the checkpoint after successful completion by passing
     * {@code null} to the checkpoint callback.
     */
    private void clearCheckpoint() {
        CheckpointCallback cb = this.checkpointCallback;
        if (cb == null) {
            return;
        }
        try {
            // A null checkpoint signals that no work is pending
            cb.saveCheckpoint(null);
            log.debug("Cleared migration checkpoint");
        } catch (Exception e) {
            log.warn("Failed to clear migration checkpoint: {}", e.getMessage());
        }
    }

    private void checkCancelled() {
        if (cancelled) {
            // Thrown inside a chain stage or runAsync task, this completes that future
            // exceptionally. Inside executeMigration after fencing, it also unfences the slots.
            throw new CancellationException("Migration cancelled");
        }
    }

    // --- Listener notification helpers ---

    private void notifyPlanStarted(SlotMigrationPlan plan) {
        for (MigrationProgressListener l : progressListeners) {
            // Each listener's exception is logged and swallowed, so one failing listener stops
            // neither the others nor the migration.
            try {
                l.onPlanStarted(plan.getMigrations().size(), plan.totalSlots(), plan.getPlanEpoch());
            } catch (Exception e) {
                log.warn("Progress listener error on planStarted: {}", e.getMessage());
            }
        }
    }

    private void notifyPlanCompleted(SlotMigrationPlan plan) {
        for (MigrationProgressListener l : progressListeners) {
            try {
                // The new epoch is read from the slot table at notification time.
                l.onPlanCompleted(plan.getPlanEpoch(), slotTable.getEpoch());
            } catch (Exception e) {
                log.warn("Progress listener error on planCompleted: {}", e.getMessage());
            }
        }
    }

    private void notifyMigrationCompleted(SlotMigrationPlan.SlotMigration migration,
                                           int completedCount, int totalCount) {
        for (MigrationProgressListener l : progressListeners) {
            try {
                l.onMigrationCompleted(migration.sourceNode(), migration.targetNode(),
                    migration.slots().size(), completedCount, totalCount);
            } catch (Exception e) {
                log.warn("Progress listener error on migrationCompleted: {}", e.getMessage());
            }
        }
    }

    private void notifySlotTransferred(int slot, String targetNode,
                                        long eventsTransferred, long finalOffset) {
        for (MigrationProgressListener l : progressListeners) {
            try {
                l.onSlotTransferred(slot, targetNode, eventsTransferred, finalOffset);
            } catch (Exception e) {
                log.warn("Progress listener error on slotTransferred: {}", e.getMessage());
            }
        }
    }

    // --- Observability getters ---

    public long getTotalMigrationsCompleted() { return totalMigrationsCompleted.sum(); }
    public long getTotalMigrationsFailed() { return totalMigrationsFailed.sum(); }
    public long getTotalSlotsTransferred() { return totalSlotsTransferred.sum(); }
    public long getTotalEventsTransferred() { return totalEventsTransferred.sum(); }
    public long getLastMigrationDurationMs() { return lastMigrationDurationMs.get(); }
    public long getTotalMigrationTimeMs() { return totalMigrationTimeMs.get(); }
}
