package com.cydato.core.engine;

import com.cydato.common.event.EventConsumer;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.util.Preconditions;
import com.cydato.core.replication.BatchRaftReplicator;
import com.cydato.core.storage.DirectIOSegmentedLog;
import com.cydato.core.storage.ShardArena;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single shard instance that owns a set of partitions and processes their events.
 *
 * <p>Each shard runs on a single dedicated thread, so partitions handled by
 * the same shard are written by one writer.
 *
 * <p>Partition assignment ensures that a given partition is always processed
 * by the same shard, enabling ordered processing within a partition.
 */
public class Shard implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(Shard.class);

    /** Sentinel action: when injected, the shard thread flushes the event log instead of running it. */
    public static final Runnable SENTINEL_FLUSH = () -> {};

    private final int shardId;
    private final ExecutorService shardThread;
    /** The thread that runs this shard's write loop. Writes from this thread are direct (no queue hop). */
    private volatile Thread ownerThread;
    private final EventLog eventLog;
    private final BatchRaftReplicator replicator;
    private final ShardArena arena;

    /**
     * Optional handler that replicates flat-batch writes to follower nodes after
     * the local write succeeds. Set via {@link #setFlatBatchReplicationHook}.
     */
    private volatile FlatBatchReplicationHook flatBatchReplicationHook;

    public void setFlatBatchReplicationHook(FlatBatchReplicationHook hook) {
        this.flatBatchReplicationHook = hook;
    }

    /**
     * Durability hook used by {@link #processFlatBatchDurable}.
     *
     * <p>When set, the future returned by {@link #processFlatBatchDurable}
     * completes only after both the leader's storage has made the batch
     * durable and the hook's replica wait has completed.
     *
     * <p>Without a durability hook, {@link #processFlatBatchDurable} still
     * awaits the leader's local durability but skips the replica wait.
     */
    private volatile FlatBatchDurabilityHook flatBatchDurabilityHook;

    public void setFlatBatchDurabilityHook(FlatBatchDurabilityHook hook) {
        this.flatBatchDurabilityHook = hook;
    }

    /**
     * Write a flat batch and return a future that completes once the leader's
     * local storage is durable (and, when a durability hook is installed, the
     * hook's replica wait has completed).
     *
     * <p>Unlike {@link #processFlatBatch}, this does not go through the Raft
     * replicator; when a {@link #flatBatchDurabilityHook} is installed, the
     * hook drives replication.
     */
    public CompletableFuture<Long> processFlatBatchDurable(String topic, int partition, FlatEventBatch batch) {
        if (!running) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Shard " + shardId + " is not running"));
            }
        // The size is read before the write, and afterwards it gives the last offset to await.
        int size = batch.size();
        // The durability hook is read once, before the write, so a hook installed mid-flight does
        // not apply to this batch.
        FlatBatchDurabilityHook dh = flatBatchDurabilityHook;
        CompletableFuture<Long> local = new CompletableFuture<>();
        Runnable writeTask = () -> {
            try {
                // The replication hook is not used here; the durability hook drives replication,
                // so passing false keeps the batch from being sent twice.
                long base = processFlatBatchDirect(topic, partition, batch, /* replicate= */ false);
                local.complete(base);
            } catch (Throwable t) {
                local.completeExceptionally(t);
            }
        };
        // On the owner thread the write runs before the current task returns, which keeps it in
        // order with that task's earlier writes and avoids a queue hop.
        if (Thread.currentThread() == ownerThread) {
            writeTask.run();
        } else {
            shardThread.submit(writeTask);
        }
        return local.thenCompose(base -> {
            // The last offset is base + size - 1. For example, base 500 with 10 records awaits
            // 509. An empty batch at base 0 gives -1, which completes at once.
            CompletableFuture<Void> leaderDurable = awaitLeaderDurable(topic, partition, base + size - 1);
            CompletableFuture<Void> quorum = dh != null
                    ? dh.replicateAndAwait(topic, partition, batch, base)
                    : CompletableFuture.completedFuture((Void) null);
            // The result fails if either local durability or the replica wait fails; on success it
            // yields the base offset.
            return CompletableFuture.allOf(leaderDurable, quorum).thenApply(v -> base);
        });
    }

    /**
     * Wait for the leader's local storage to become durable through {@code lastOffset}.
     * Returns a completed future when {@code lastOffset} is negative or the log is
     * not a {@link DirectIOSegmentedLog}. Times out after
     * {@link #LEADER_FSYNC_TIMEOUT_MS} to avoid hanging produce handlers.
     */
    private CompletableFuture<Void> awaitLeaderDurable(String topic, int partition, long lastOffset) {
        if (lastOffset < 0) return CompletableFuture.completedFuture(null);
        if (eventLog instanceof DirectIOSegmentedLog dl) {
            return dl.awaitDurable(topic, partition, lastOffset)
                    .orTimeout(LEADER_FSYNC_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * This is read once, when the class is initialised, from a system property; the default is
     * 10,000 ms.
     */
    private static final long LEADER_FSYNC_TIMEOUT_MS =
            Long.getLong("streamflow.replication.leader.fsync.timeout.ms", 10_000);

    private final Set<String> ownedPartitions = new HashSet<>();
    /**
     * Handler lists are copy-on-write so dispatch can iterate while subscribe adds handlers.
     */
    private final Map<String, List<EventConsumer.EventHandler>> handlers = new ConcurrentHashMap<>();

    /**
     * Hook called by flat-batch processing to append raw payloads to the
     * fetch buffer (so consumers can read them).
     */
    private volatile FetchBufferAppender fetchBufferAppender;

    /** Metrics */
    private volatile long eventsProcessed;
    private volatile long bytesProcessed;

    /**
     * Hook invoked after a flat batch has been written locally, used to
     * replicate it to follower nodes.
     */
    @FunctionalInterface
    public interface FlatBatchReplicationHook {
        void afterWrite(String topic, int partition, FlatEventBatch batch, long baseOffset);
    }

    /**
     * Hook invoked when a durable produce must wait for replica acknowledgement
     * before its future completes.
     *
     * <p>Implementations should push the batch to replicas and return a future
     * that completes once enough replicas have acked; the shard's local
     * durability is awaited separately by {@link Shard#processFlatBatchDurable}.
     */
    @FunctionalInterface
    public interface FlatBatchDurabilityHook {
        CompletableFuture<Void> replicateAndAwait(String topic, int partition,
                                                   FlatEventBatch batch, long baseOffset);
    }

    /** A queued flat-batch write request. */
    private record WriteRequest(String topic, int partition, FlatEventBatch batch,
                                boolean replicate, long leaderBaseOffset,
                                CompletableFuture<Long> future) {}

    /**
     * MPSC queue of pending flat-batch writes. Off-thread sync submitters
     * enqueue here and (if no drain is already scheduled) submit a single
     * drain task to the shard thread, which writes the backlog back-to-back.
     */
    private final java.util.concurrent.ConcurrentLinkedQueue<WriteRequest> writeQueue =
            new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** Token shared with the owner thread: {@code true} while a drain task is scheduled or running. */
    private final java.util.concurrent.atomic.AtomicBoolean drainScheduled =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    private volatile boolean running = false;

    /**
     * Creates a new shard with the given ID.
     *
     * @param shardId     unique identifier for this shard
     * @param eventLog    the event log to write to
     * @param replicator  optional batch replicator (null for standalone mode)
     */
    public Shard(int shardId, EventLog eventLog, BatchRaftReplicator replicator) {
        // The default arena is 64 × 1024 × 1024 = 67,108,864 bytes.
        this(shardId, eventLog, replicator, ShardArena.DEFAULT_ARENA_SIZE);
    }

    /**
     * Creates a new shard with the given ID and arena size.
     *
     * @param shardId         unique identifier for this shard
     * @param eventLog        the event log to write to
     * @param replicator      optional batch replicator (null for standalone mode)
     * @param arenaSizeBytes  off-heap arena size in bytes (default 64MB)
     */
    public Shard(int shardId, EventLog eventLog, BatchRaftReplicator replicator, int arenaSizeBytes) {
        this.shardId = shardId;
        this.eventLog = Preconditions.requireNonNull(eventLog, "eventLog");
        this.replicator = replicator;
        this.arena = new ShardArena(shardId, arenaSizeBytes);
        // A single-thread executor runs submitted tasks one at a time in submission order, which
        // is what orders writes within this shard.
        this.shardThread = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "shard-" + shardId);
            t.setDaemon(true);
            // The factory records the thread it creates, and owner-thread checks depend on this.
            // The executor creates its thread lazily, so ownerThread stays null until the first
            // task is submitted.
            ownerThread = t;
            return t;
        });
    }

    /**
     * Sets a callback that is invoked after each batch is written to the event log,
     * allowing the caller to append the same events to a fetch buffer.
     *
     * @param appender the fetch buffer appender callback, or null to disable
     */
    public void setFetchBufferAppender(FetchBufferAppender appender) {
        this.fetchBufferAppender = appender;
    }

    /**
     * Starts the shard's processing thread.
     */
    public void start() {
        running = true;
        // Warmup: submit a no-op task to spin up the shard thread.
        try { shardThread.submit(() -> {}).get(); } catch (Exception ignored) {}
        log.info("Shard {} started (partitions: {})", shardId, ownedPartitions.size());
    }

    /**
     * Assigns a partition to this shard.
     *
     * @param topic     the topic name
     * @param partition the partition number
     */
    public void assignPartition(String topic, int partition) {
        ownedPartitions.add(partitionKey(topic, partition));
        log.debug("Shard {}: assigned partition {}/{}", shardId, topic, partition);
    }

    /**
     * Unassigns a partition from this shard.
     *
     * @param topic     the topic name
     * @param partition the partition number
     */
    public void unassignPartition(String topic, int partition) {
        ownedPartitions.remove(partitionKey(topic, partition));
        log.debug("Shard {}: unassigned partition {}/{}", shardId, topic, partition);
    }

    /**
     * Checks whether this shard owns the given partition.
     */
    public boolean ownsPartition(String topic, int partition) {
        return ownedPartitions.contains(partitionKey(topic, partition));
    }

    /**
     * Processes an event on this shard (non-blocking, runs on shard thread).
     *
     * @param topic     the target topic
     * @param partition the target partition
     * @param event     the event to process
     * @return a future completing with the assigned offset
     */
    public CompletableFuture<Long> process(String topic, int partition, StreamEvent event) {
        if (!running) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Shard " + shardId + " is not running"));
        }

        CompletableFuture<Long> result = new CompletableFuture<>();
        shardThread.submit(() -> {
            try {
                // Write to event log (via Raft replicator or directly)
                CompletableFuture<Long> writeFuture;
                if (replicator != null) {
                    writeFuture = replicator.propose(topic, partition, event);
                } else {
                    writeFuture = eventLog.append(topic, partition, event);
                }

                // If the write future is already complete, this callback runs on the shard thread.
                // Otherwise it runs on the thread that completes it, possibly after later tasks
                // have started.
                writeFuture.thenAccept(offset -> {
                    // Dispatch to subscribers
                    StreamEvent stored = event.withPartitionAndOffset(partition, offset);
                    dispatchToHandlers(topic, stored);

                    // Update metrics
                    eventsProcessed++;
                    bytesProcessed += event.payloadLength();

                    result.complete(offset);
                }).exceptionally(ex -> {
                    result.completeExceptionally(ex);
                    return null;
                });
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });

        return result;
    }

    /**
     * Processes a batch of events on this shard.
     *
     * @param topic     the target topic
     * @param partition the target partition
     * @param events    the events to process
     * @return a future of assigned offsets
     */
    public CompletableFuture<List<Long>> processBatch(String topic, int partition, List<StreamEvent> events) {
        if (!running) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Shard " + shardId + " is not running"));
        }

        CompletableFuture<List<Long>> result = new CompletableFuture<>();
        shardThread.submit(() -> {
            try {
                // Write the whole batch via the replicator when present, otherwise directly to the log.
                CompletableFuture<List<Long>> writeFuture;
                if (replicator != null) {
                    writeFuture = replicator.proposeBatchDirect(topic, partition, events);
                } else {
                    writeFuture = eventLog.appendBatch(topic, partition, events);
                }

                writeFuture.thenAccept(offsets -> {
                    // Feed the fetch buffer so consumers can read these events
                    FetchBufferAppender fba = fetchBufferAppender;
                    // No fetch-buffer append happens when the log returned no offsets.
                    if (fba != null && !offsets.isEmpty()) {
                        fba.appendEvents(topic, partition, offsets, events);
                    }
                    // Dispatch to subscribers
                    for (int i = 0; i < offsets.size(); i++) {
                        // Offsets and events are paired by index; only as many events as there are
                        // offsets are dispatched.
                        StreamEvent stored = events.get(i).withPartitionAndOffset(partition, offsets.get(i));
                        dispatchToHandlers(topic, stored);
                    }
                    eventsProcessed += events.size();
                    long bytes = 0;
                    for (StreamEvent e : events) bytes += e.payloadLength();
                    bytesProcessed += bytes;
                    result.complete(offsets);
                }).exceptionally(ex -> {
                    result.completeExceptionally(ex);
                    return null;
                });
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });

        return result;
    }

    /**
     * Direct batch write on the calling thread, bypassing the replicator and
     * the shard thread. Blocks until the event log has appended the batch.
     */
    public java.util.List<Long> processBatchDirect(String topic, int partition, java.util.List<StreamEvent> events) {
        if (!running) throw new IllegalStateException("Shard " + shardId + " is not running");
        // join blocks the caller and rethrows a failed append wrapped in a CompletionException.
        java.util.List<Long> offsets = eventLog.appendBatch(topic, partition, events).join();
        eventsProcessed += events.size();
        return offsets;
    }

    /**
     * Adds {@code count} to the events-processed counter.
     */
    public void countProcessed(int count) {
        eventsProcessed += count;
    }

    /**
     * Injects a sentinel action into the shard thread's task queue.
     * When the shard thread dequeues it, all previously submitted tasks
     * have run. {@link #SENTINEL_FLUSH} flushes the event log; any other
     * action is run on the shard thread.
     */
    public void injectSentinelAction(Runnable action) {
        shardThread.submit(() -> {
            try {
                // This test uses reference equality. Only the SENTINEL_FLUSH instance itself
                // flushes; a different no-op lambda just runs.
                if (action == SENTINEL_FLUSH && eventLog != null) {
                    eventLog.flush();
                } else {
                    action.run();
                }
            } catch (Exception e) {
                // The task's future is discarded, so a failure here is only logged.
                log.error("Shard {}: sentinel action failed: {}", shardId, e.getMessage(), e);
            }
        });
    }

    /**
     * Synchronous write of a flat batch on the calling thread, invoking the
     * replication hook.
     */
    public long processFlatBatchDirect(String topic, int partition, FlatEventBatch batch) {
        return processFlatBatchDirect(topic, partition, batch, /*replicate=*/ true);
    }

    /**
     * Synchronous write of a flat batch on the calling thread. The
     * {@link FlatBatchReplicationHook} is only invoked when
     * {@code replicate} is {@code true}.
     *
     * @param topic     target topic
     * @param partition target partition
     * @param batch     flat batch to write
     * @param replicate whether to invoke the replication hook
     * @return the base offset written by the local log
     */
    public long processFlatBatchDirect(String topic, int partition, FlatEventBatch batch, boolean replicate) {
        if (!running) throw new IllegalStateException("Shard " + shardId + " is not running");

        int batchSize = batch.size();

        // 1. Write directly to event log
            long baseOffset = eventLog.appendFlatBatch(topic, partition, batch);

            // 2. Feed the consumer fetch buffer
            FetchBufferAppender fba = fetchBufferAppender;
            if (fba != null) {
                fba.appendBatch(topic, partition, baseOffset, batch);
            }

            // 3. Replicate via the FlatBatchReplicationHook
            FlatBatchReplicationHook fbHook = flatBatchReplicationHook;
            if (replicate && fbHook != null) {
                // The hook runs synchronously on the writing thread, and anything it throws
                // propagates to the caller.
                fbHook.afterWrite(topic, partition, batch, baseOffset);
            }

            // 4. Dispatch to in-process subscribers (per-event StreamEvent views)
            java.util.List<EventConsumer.EventHandler> topicHandlers = handlers.get(topic);
            if (topicHandlers != null && !topicHandlers.isEmpty()) {
                byte[] payloadBuf = batch.payloadBuffer();
                for (int i = 0; i < batchSize; i++) {
                    int pOff = batch.payloadOffset(i);
                    int pLen = batch.payloadLength(i);
                    // Each event gets its own copy of its payload, so handlers never hold a slice
                    // of the batch's shared buffer.
                    byte[] payload = new byte[pLen];
                    System.arraycopy(payloadBuf, pOff, payload, 0, pLen);

                    // Event offsets run consecutively from baseOffset, one per record.
                    StreamEvent view = StreamEvent.builder()
                            .topic(topic)
                            .type("flat.batch")
                            .payload(payload)
                            .timestampEpochMillis(batch.timestamp(i))
                            .partition(partition)
                            .offset(baseOffset + i)
                            .build();

                    for (EventConsumer.EventHandler handler : topicHandlers) {
                        try {
                            // Handler exceptions are caught one handler at a time. A failing
                            // handler neither stops the others nor fails the write, and only its
                            // message is logged.
                            handler.onEvent(view);
                        } catch (Exception e) {
                            log.error("Shard {}: handler error on topic '{}': {}", shardId, topic, e.getMessage());
                        }
                    }
                }
            }

            // 5. Update metrics
            eventsProcessed += batchSize;
            return baseOffset;
    }

    /**
     * Offset-authoritative flat-batch write: the batch carries a
     * pre-assigned {@code leaderBaseOffset}.
     *
     * <p>Two cases are handled:
     * <ul>
     *   <li><b>Fresh batch</b>: the whole batch is appended.</li>
     *   <li><b>Re-delivery</b>: some prefix of the batch is already
     *       persisted. Only the records that actually landed are passed
     *       to the fetch buffer, the replication hook and subscribers,
     *       starting at the local next offset before the write.</li>
     * </ul>
     *
     * @param topic            target topic
     * @param partition        target partition
     * @param batch            flat batch to write
     * @param leaderBaseOffset pre-assigned base offset
     * @param replicate        whether to invoke the replication hook
     * @return the base offset reported by the event log
     */
    public long processFlatBatchAtOffsetDirect(String topic, int partition,
                                               FlatEventBatch batch, long leaderBaseOffset,
                                               boolean replicate) {
        if (!running) throw new IllegalStateException(
                "Shard " + shardId + " is not running");

        int batchSize = batch.size();

        // Determine local state BEFORE appending so we can tell how many
        // records of this batch were new.
        long nextBefore = eventLog.getLatestOffset(topic, partition) + 1;

        long baseOffset = eventLog.appendFlatBatchAtOffset(topic, partition,
                batch, leaderBaseOffset);

        // After the write, how many records are we actually responsible
        // for propagating? Use (new nextOffset - nextBefore).
        long newNext = eventLog.getLatestOffset(topic, partition) + 1;
        // The difference between the next offset after and before the write is the number of
        // records that actually landed. For example, the log's next offset is 100 and a 5-record
        // batch arrives tagged 98. Records 98 and 99 already exist, so 100 to 102 are written,
        // newNext is 103, appendedCount is 3 and skip is 2.
        int appendedCount = (int) (newNext - nextBefore);
        // Zero or less means nothing new was stored. The fetch buffer, the replication hook,
        // subscribers and metrics are all left untouched, so they never see the same records
        // twice.
        if (appendedCount <= 0) {
            // Whole batch was a re-delivery — already visible downstream.
            return baseOffset;
        }

        // Downstream notification: slice the batch to match the new
        // records if we skipped a prefix.
        int skip = batchSize - appendedCount;
        // When nothing was skipped, the original batch is passed on without copying.
        FlatEventBatch served = (skip == 0) ? batch : copySuffix(batch, skip);

        // Feed the fetch buffer.
        FetchBufferAppender fba = fetchBufferAppender;
        if (fba != null) {
            // Downstream offsets start at nextBefore, not at leaderBaseOffset. Only the records
            // from nextBefore onward were new. In the example above, the served slice starts at
            // offset 100.
            fba.appendBatch(topic, partition, nextBefore, served);
        }

        // Followers get the same slice.
        FlatBatchReplicationHook fbHook = flatBatchReplicationHook;
        if (replicate && fbHook != null) {
            fbHook.afterWrite(topic, partition, served, nextBefore);
        }

        // Subscribers.
        java.util.List<EventConsumer.EventHandler> topicHandlers = handlers.get(topic);
        if (topicHandlers != null && !topicHandlers.isEmpty()) {
            byte[] payloadBuf = served.payloadBuffer();
            int servedSize = served.size();
            for (int i = 0; i < servedSize; i++) {
                int pOff = served.payloadOffset(i);
                int pLen = served.payloadLength(i);
                byte[] payload = new byte[pLen];
                System.arraycopy(payloadBuf, pOff, payload, 0, pLen);
                StreamEvent view = StreamEvent.builder()
                        .topic(topic)
                        .type("flat.batch")
                        .payload(payload)
                        .timestampEpochMillis(served.timestamp(i))
                        .partition(partition)
                        .offset(nextBefore + i)
                        .build();
                for (EventConsumer.EventHandler handler : topicHandlers) {
                    try { handler.onEvent(view); } catch (Exception e) {
                        log.error("Shard {}: handler error on topic '{}': {}",
                                shardId, topic, e.getMessage());
                    }
                }
            }
        }

        eventsProcessed += appendedCount;
        return baseOffset;
    }

    /**
     * Builds a new batch holding the records of {@code batch} after the
     * first {@code skip}, carrying over producer state with the base
     * sequence advanced by {@code skip}. Used by
     * {@link #processFlatBatchAtOffsetDirect} on the re-delivery path.
     */
    private static FlatEventBatch copySuffix(FlatEventBatch batch, int skip) {
        int total = batch.size();
        // Size the payload buffer for the kept records only.
        int payloadBytes = 0;
        for (int i = skip; i < total; i++) payloadBytes += batch.payloadLength(i);
        // The new batch is sized only for the kept records and their payload bytes.
        FlatEventBatch suffix = new FlatEventBatch(total - skip + 1, payloadBytes + 64);
        byte[] buf = batch.payloadBuffer();
        for (int i = skip; i < total; i++) {
            suffix.add(batch.timestamp(i), batch.keyHash(i), batch.partition(i),
                    buf, batch.payloadOffset(i), batch.payloadLength(i));
        }
        if (batch.hasProducerState()) {
            // The base sequence moves forward by skip so the suffix's first record keeps its
            // original sequence number. For example, baseSequence 40 with skip 2 gives 42.
            suffix.setProducerState(batch.producerId(), batch.producerEpoch(),
                    batch.baseSequence() + skip);
        }
        return suffix;
    }

    /**
     * Returns {@code true} if the calling thread is this shard's owner thread.
     */
    public boolean isOwnerThread() {
        return Thread.currentThread() == ownerThread;
    }

    /**
     * Offset-authoritative sync submit. Runs inline when the caller is
     * already on the owner thread; otherwise queues the batch for the shard
     * thread and blocks the caller until it is written. Returns the base
     * offset reported by {@link #processFlatBatchAtOffsetDirect}.
     */
    public long submitFlatBatchAtOffsetSync(String topic, int partition, FlatEventBatch batch,
                                            long leaderBaseOffset, boolean replicate) {
        // On the owner thread, the write runs inline. Queuing it and joining would block the only
        // thread that could run it.
        if (Thread.currentThread() == ownerThread) {
            return processFlatBatchAtOffsetDirect(topic, partition, batch, leaderBaseOffset, replicate);
        }
        java.util.concurrent.CompletableFuture<Long> future =
                new java.util.concurrent.CompletableFuture<>();
        // Any leaderBaseOffset of zero or more takes the offset-authoritative path in drainWrites.
        writeQueue.add(new WriteRequest(topic, partition, batch, replicate, leaderBaseOffset, future));
        scheduleDrain();
        try {
            return future.join();
        } catch (java.util.concurrent.CompletionException ce) {
            // The cause is unwrapped from the CompletionException. Runtime exceptions and errors
            // are rethrown as they are, and checked causes are wrapped with the shard, topic and
            // partition.
            Throwable c = ce.getCause() != null ? ce.getCause() : ce;
            if (c instanceof RuntimeException re) throw re;
            if (c instanceof Error err) throw err;
            throw new RuntimeException("Shard " + shardId
                    + " failed offset-authoritative write " + topic + "/" + partition, c);
        }
    }

    /**
     * Submit a flat batch for processing and wait for the offset.
     * If called from the shard thread itself, processes directly to avoid
     * deadlock. Otherwise, queues the batch for the shard thread and
     * blocks the caller (backpressure).
     */
    public long submitFlatBatchSync(String topic, int partition, FlatEventBatch batch, boolean replicate) {
        // Same rule as the offset-authoritative submit: an owner-thread caller must not join on
        // work queued to its own thread.
        if (Thread.currentThread() == ownerThread) {
            return processFlatBatchDirect(topic, partition, batch, replicate);
        }

        java.util.concurrent.CompletableFuture<Long> future = new java.util.concurrent.CompletableFuture<>();
        // A leaderBaseOffset of -1 marks producer traffic, which drainWrites sends to the
        // auto-offset write.
        writeQueue.add(new WriteRequest(topic, partition, batch, replicate, -1, future));
        scheduleDrain();
        try {
            return future.join();
        } catch (java.util.concurrent.CompletionException ce) {
            Throwable c = ce.getCause() != null ? ce.getCause() : ce;
            if (c instanceof RuntimeException re) throw re;
            if (c instanceof Error err) throw err;
            throw new RuntimeException("Shard " + shardId + " failed writing " + topic + "/" + partition, c);
        }
    }

    private void scheduleDrain() {
        // Only the submitter that flips the flag schedules a drain, so at most one drain task is
        // pending or running at once. Every other submitter only enqueues.
        if (drainScheduled.compareAndSet(false, true)) {
            try {
                shardThread.submit(this::drainWrites);
            } catch (java.util.concurrent.RejectedExecutionException shuttingDown) {
                // Shard is closing; fail any queued requests so callers don't hang.
                drainScheduled.set(false);
                failPendingWrites(shuttingDown);
            }
        }
    }

    /**
     * Drains the write queue back-to-back. After the queue empties, the drain
     * clears {@link #drainScheduled} and re-checks once to close the race with
     * a concurrent {@link #submitFlatBatchSync} enqueue.
     */
    private void drainWrites() {
        int drained = 0;
        while (true) {
            WriteRequest req;
            while ((req = writeQueue.poll()) != null) {
                try {
                    // Offset-tagged batches use the offset-authoritative write;
                    // producer traffic (leaderBaseOffset == -1) uses the auto-offsetter.
                    long off = (req.leaderBaseOffset() >= 0)
                            ? processFlatBatchAtOffsetDirect(req.topic(), req.partition(),
                                    req.batch(), req.leaderBaseOffset(), req.replicate())
                            : processFlatBatchDirect(req.topic(), req.partition(),
                                    req.batch(), req.replicate());
                    // Each request is completed on its own, so one failed write does not stop the
                    // rest of the backlog from draining.
                    req.future().complete(off);
                } catch (Throwable t) {
                    req.future().completeExceptionally(t);
                }
                drained++;
            }
            // Release the drain claim; if a new enqueue raced, re-claim and continue.
            drainScheduled.set(false);
            if (writeQueue.isEmpty()) break;
            // If this compare-and-set fails, another submitter has already claimed the flag and
            // scheduled its own drain, so this pass can stop.
            if (!drainScheduled.compareAndSet(false, true)) break;
        }
        // Count drain passes that wrote at least one request.
        if (drained > 0) {
            drainPasses.addAndGet(1);
        }
    }

    private void failPendingWrites(Throwable cause) {
        WriteRequest req;
        while ((req = writeQueue.poll()) != null) {
            req.future().completeExceptionally(cause);
        }
    }

    /** Number of "drain passes" that processed at least one write. For tests / observability. */
    private final java.util.concurrent.atomic.AtomicLong drainPasses =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * Returns the number of drain passes this shard has completed that processed
     * at least one queued write. Each pass may carry many writes back-to-back.
     */
    public long getDrainPasses() {
        return drainPasses.get();
    }

    public CompletableFuture<Long> processFlatBatch(String topic, int partition, FlatEventBatch batch) {
        if (!running) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Shard " + shardId + " is not running"));
        }

        CompletableFuture<Long> result = new CompletableFuture<>();
        int batchSize = batch.size();
        shardThread.submit(() -> {
            try {
                long baseOffset;
                // The Raft path converts the batch to StreamEvents. It never calls the flat-batch
                // replication hook, while the direct path calls it whenever one is set.
                if (replicator != null) {
                    // Raft-replicated path: convert to StreamEvents for Raft proposeBatchDirect
                    List<StreamEvent> events = batch.toStreamEventList(topic);
                    CompletableFuture<List<Long>> raftFuture = replicator.proposeBatchDirect(topic, partition, events);
                    // This blocks the shard thread until the replicator finishes, so queued tasks
                    // wait behind it.
                    List<Long> offsets = raftFuture.join();
                    // An empty offset list yields a base offset of 0.
                    baseOffset = offsets.isEmpty() ? 0 : offsets.getFirst();
                    FetchBufferAppender fba = fetchBufferAppender;
                    if (fba != null && !offsets.isEmpty()) {
                        fba.appendEvents(topic, partition, offsets, events);
                    }
                    for (int i = 0; i < offsets.size(); i++) {
                        dispatchToHandlers(topic, events.get(i).withPartitionAndOffset(partition, offsets.get(i)));
                    }
                } else {
                    // Direct single-node path: write flat batch without creating StreamEvent objects
                    baseOffset = eventLog.appendFlatBatch(topic, partition, batch);

                    FetchBufferAppender fba = fetchBufferAppender;
                    if (fba != null) {
                        fba.appendBatch(topic, partition, baseOffset, batch);
                    }

                    FlatBatchReplicationHook fbHook = flatBatchReplicationHook;
                    if (fbHook != null) {
                        fbHook.afterWrite(topic, partition, batch, baseOffset);
                    }
                    // Dispatch event-by-event so handlers see individual events.
                    java.util.List<EventConsumer.EventHandler> topicHandlers = handlers.get(topic);
                    if (topicHandlers != null && !topicHandlers.isEmpty()) {
                        byte[] payloadBuf = batch.payloadBuffer();
                        for (int i = 0; i < batchSize; i++) {
                            int pOff = batch.payloadOffset(i);
                            int pLen = batch.payloadLength(i);
                            byte[] payload = new byte[pLen];
                            System.arraycopy(payloadBuf, pOff, payload, 0, pLen);
                            StreamEvent view = StreamEvent.builder()
                                    .topic(topic)
                                    .type("flat.batch")
                                    .payload(payload)
                                    .timestampEpochMillis(batch.timestamp(i))
                                    .partition(partition)
                                    .offset(baseOffset + i)
                                    .build();
                            for (EventConsumer.EventHandler handler : topicHandlers) {
                                try {
                                    handler.onEvent(view);
                                } catch (Exception e) {
                                    log.error("Shard {}: handler error on topic '{}': {}",
                                            shardId, topic, e.getMessage());
                                }
                            }
                        }
                    }
                }

                // The whole batch size is counted on both paths.
                eventsProcessed += batchSize;
                result.complete(baseOffset);
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });

        return result;
    }

    /**
     * Reads events from the given partition.
     *
     * @param topic     the topic name
     * @param partition the partition number
     * @param offset    starting offset (inclusive)
     * @param maxEvents maximum events to return
     * @return list of events
     */
    public List<StreamEvent> read(String topic, int partition, long offset, int maxEvents) {
        return eventLog.read(topic, partition, offset, maxEvents);
    }

    /**
     * Returns the raw record bytes as a ByteBuffer. Only available when the
     * underlying event log is DirectIOSegmentedLog; otherwise returns null.
     */
    public ByteBuffer readRaw(String topic, int partition, long offset, int maxBytes) {
        if (eventLog instanceof DirectIOSegmentedLog dioLog) {
            return dioLog.readRaw(topic, partition, offset, maxBytes);
        }
        // Callers receive null when the log is not a DirectIOSegmentedLog.
        return null;
    }

    /**
     * True when this shard is not Raft-replicated, or its replicator runs per slot (each slot
     * owner replicates its flat batches raw), so writes may go directly to the event log.
     */
    public boolean canDirectWrite() {
        return replicator == null || replicator.isPerSlotMode();
    }

    /**
     * Gets the latest offset for a partition.
     */
    public long getLatestOffset(String topic, int partition) {
        return eventLog.getLatestOffset(topic, partition);
    }

    /** Returns the earliest (base) offset still available in the log for this partition. */
    public long getEarliestOffset(String topic, int partition) {
        return eventLog.getBaseOffset(topic, partition);
    }

    /**
     * Looks up an offset by timestamp via the DirectIOSegmentedLog;
     * returns -1 when the event log is not a DirectIOSegmentedLog.
     */
    public long findOffsetByTimestamp(String topic, int partition, long targetTimestampMs) {
        if (eventLog instanceof DirectIOSegmentedLog dioLog) {
            return dioLog.findOffsetByTimestamp(topic, partition, targetTimestampMs);
        }
        // -1 means the lookup is unavailable for this log type.
        return -1L;
    }

    /**
     * Subscribes a handler for events matching the given topic.
     *
     * @param topic   the topic to subscribe to
     * @param handler the event handler callback
     */
    public void subscribe(String topic, EventConsumer.EventHandler handler) {
        List<EventConsumer.EventHandler> list = handlers.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>());
        // A handler already in the list is not added again, so it receives each event only once.
        if (!list.contains(handler)) {
            list.add(handler);
        }
    }

    /**
     * Unsubscribes all handlers for the given topic.
     */
    public void unsubscribe(String topic) {
        // This removes every handler for the topic at once.
        handlers.remove(topic);
    }

    /**
     * Returns the off-heap arena for this shard.
     *
     * <p>The arena is owned by this shard and should only be accessed
     * from the shard-thread for thread safety.
     *
     * @return the shard arena
     */
    public ShardArena getArena() {
        return arena;
    }

    /**
     * Returns current metrics from this shard's arena.
     */
    public ShardArena.ShardArenaMetrics getArenaMetrics() {
        return arena.snapshot();
    }

    /**
     * Allocates a region from this shard's arena.
     * Only call from the shard-thread.
     *
     * @param size bytes to allocate
     * @return a memory segment in the arena
     */
    public java.lang.foreign.MemorySegment arenaAllocate(int size) {
        return arena.allocate(size);
    }

    /**
     * Copies data into this shard's arena.
     *
     * @param data bytes to copy (eventPayload, serialized batch, etc.)
     * @return a memory segment containing the data
     */
    public java.lang.foreign.MemorySegment arenaWrite(byte[] data) {
        return arena.write(data);
    }

    /**
     * Resets the arena cursor for reuse.
     * Call after a batch cycle completes.
     */
    public void arenaReset() {
        arena.reset();
    }

    public int getShardId() { return shardId; }
    public int getPartitionCount() { return ownedPartitions.size(); }
    public long getEventsProcessed() { return eventsProcessed; }
    public long getBytesProcessed() { return bytesProcessed; }
    public boolean isRunning() { return running; }

    @Override
    public void close() {
        // Clearing the flag first makes new async calls fail fast during shutdown.
        running = false;
        shardThread.shutdown();
        try {
            // The executor gets up to 5 seconds to finish queued tasks; after that, shutdownNow
            // interrupts it.
            if (!shardThread.awaitTermination(5, TimeUnit.SECONDS)) {
                shardThread.shutdownNow();
            }
            // Fail any still-queued requests so callers don't hang forever.
            failPendingWrites(new IllegalStateException("Shard " + shardId + " closed"));
        } catch (InterruptedException e) {
            shardThread.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // The arena is closed only after the shard thread has stopped or been given up on.
        arena.close();
        log.info("Shard {} stopped (processed: {} events, {} bytes)", shardId, eventsProcessed, bytesProcessed);
    }

    private void dispatchToHandlers(String topic, StreamEvent event) {
        List<EventConsumer.EventHandler> topicHandlers = handlers.get(topic);
        if (topicHandlers != null && !topicHandlers.isEmpty()) {
            for (EventConsumer.EventHandler handler : topicHandlers) {
                try {
                    handler.onEvent(event);
                } catch (Exception e) {
                    log.error("Shard {}: handler error on topic '{}': {}", shardId, topic, e.getMessage());
                }
            }
        }
    }

    private static String partitionKey(String topic, int partition) {
        // Keys have the form topic:partition, so topic "orders" with partition 3 becomes
        // "orders:3".
        return topic + ":" + partition;
    }
}
