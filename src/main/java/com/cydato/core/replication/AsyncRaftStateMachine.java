package com.cydato.core.replication;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.util.Preconditions;
import com.cydato.core.engine.EventLog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous Raft state machine with pipelined execution, snapshot safety,
 * and batch-level metrics tracking.
 *
 * <h3>Key design points:</h3>
 * <ol>
 *   <li><b>Pipelined / async execution</b> — {@link #applyAsync(RaftLogEntry)}
 *       returns a {@link CompletableFuture} so the Raft consensus thread can
 *       immediately process the next heartbeat / log entry without blocking on I/O.</li>
 *   <li><b>Per-partition ordering with parallelism</b> — events within a single
 *       partition are guaranteed to be applied in Raft-log order (via per-partition
 *       chaining), while batches for different partitions can execute in parallel
 *       on a thread pool.</li>
 *   <li><b>Snapshot-safe frozen engine state</b> — batches enqueued via
 *       {@link #applyAsync(RaftLogEntry)} increment an in-flight counter.
 *       {@link #getLastAppliedIndex()} returns the highest index whose batch has
 *       completed its append to the storage engine; it is only advanced after the
 *       append finishes, and snapshots can hold
 *       {@link #acquireSnapshotLock()} to exclude concurrent applies.</li>
 *   <li><b>Batch-level metrics</b> — tracks total batches applied, events applied,
 *       per-partition commit offsets, and in-flight batch count.</li>
 *   <li><b>Timeout protection</b> — {@link #apply(RaftLogEntry)} enforces a
 *       configurable timeout to prevent the Raft tick thread from blocking
 *       indefinitely.</li>
 * </ol>
 */
public class AsyncRaftStateMachine implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(AsyncRaftStateMachine.class);

    private final EventLog eventLog;
    private final ExecutorService ioExecutor;

    /**
     * -1 means nothing has been applied yet, so an entry at index 0 is still applied. The value
     * only moves forward because it is updated through Math.max.
     */
    private final AtomicLong lastAppliedIndex = new AtomicLong(-1);
    private final AtomicLong lastAppliedTerm = new AtomicLong(0);

    /**
     * Keys are "topic:partition", and each value is the last offset of the most recent batch
     * applied to that partition.
     */
    private final ConcurrentHashMap<String, AtomicLong> commitOffsets = new ConcurrentHashMap<>();

    /**
     * This holds the tail future for each partition. Each new entry is chained behind the tail,
     * and entries are never removed, so the map keeps one key per partition seen.
     */
    private final ConcurrentHashMap<String, CompletableFuture<Void>> partitionChains = new ConcurrentHashMap<>();

    private final java.util.concurrent.locks.ReentrantReadWriteLock snapshotLock =
            new java.util.concurrent.locks.ReentrantReadWriteLock();

    /**
     * This holds indices that are in flight or applied but not yet pruned. Failure paths remove
     * their index so the entry can be retried.
     */
    private final Set<Long> applyingIndices = ConcurrentHashMap.newKeySet();
    /** Prune {@link #applyingIndices} when it exceeds this size to bound memory. */
    private static final int APPLYING_SET_PRUNE_THRESHOLD = 1024;

    private final AtomicLong totalEventsApplied = new AtomicLong(0);
    private final AtomicLong totalBatchesApplied = new AtomicLong(0);
    private final AtomicLong inFlightBatches = new AtomicLong(0);

    private final long applyTimeoutSeconds;
    private static final long DEFAULT_APPLY_TIMEOUT_SECONDS = 30;

    /**
     * Creates the state machine with default I/O thread count (number of available processors).
     *
     * @param eventLog the event log to apply batches to
     */
    public AsyncRaftStateMachine(EventLog eventLog) {
        this(eventLog, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Creates the state machine with a custom I/O thread count.
     *
     * @param eventLog  the event log to apply batches to
     * @param ioThreads number of concurrent I/O threads for batch execution
     */
    public AsyncRaftStateMachine(EventLog eventLog, int ioThreads) {
        this(eventLog, ioThreads, DEFAULT_APPLY_TIMEOUT_SECONDS);
    }

    /**
     * @param eventLog   the event log to apply batches to
     * @param ioThreads  number of concurrent I/O threads for batch execution
     * @param applyTimeoutSeconds timeout in seconds for blocking apply (non-positive values fall back to the default)
     */
    public AsyncRaftStateMachine(EventLog eventLog, int ioThreads, long applyTimeoutSeconds) {
        this.eventLog = Preconditions.requireNonNull(eventLog, "eventLog");
        // A timeout of zero or less falls back to 30 seconds.
        this.applyTimeoutSeconds = applyTimeoutSeconds > 0 ? applyTimeoutSeconds : DEFAULT_APPLY_TIMEOUT_SECONDS;
        this.ioExecutor = Executors.newFixedThreadPool(
                Preconditions.requirePositive(ioThreads, "ioThreads"),
                r -> {
                    var t = new Thread(r, "raft-io-" + Thread.currentThread().threadId());
                    // Daemon workers do not keep the JVM alive if close() is never called.
                    t.setDaemon(true);
                    return t;
                }
        );
    }

    /**
     * Applies a committed Raft log entry synchronously on the calling thread and
     * returns an already-completed future with the assigned engine offsets, or a
     * failed future if the apply failed. Entries already applied or in flight
     * complete with an empty list.
     *
     * @param entry the committed log entry to apply
     * @return future completed with list of assigned offsets
     */
    public CompletableFuture<List<Long>> applySynchronous(RaftLogEntry entry) {
        Preconditions.requireNonNull(entry, "entry");
        if (entry.index() <= lastAppliedIndex.get()) {
            return CompletableFuture.completedFuture(List.of());
        }
        // add() returns false when the index is already present, whether it is in flight or
        // applied but not yet pruned.
        if (!applyingIndices.add(entry.index())) {
            return CompletableFuture.completedFuture(List.of());
        }
        // doApply decrements the in-flight counter on every path
        inFlightBatches.incrementAndGet();
        try {
            // This runs directly on the caller's thread and does not wait behind partitionChains.
            List<Long> offsets = doApply(entry);
            return CompletableFuture.completedFuture(offsets);
        } catch (Exception e) {
            // The index is released so the same entry can be retried.
            applyingIndices.remove(entry.index());
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Prunes old entries from {@link #applyingIndices} that will never be
     * re-applied, based on {@link #lastAppliedIndex}. Entries at or below
     * {@code lastAppliedIndex} can be safely removed because
     * {@link #applyAsync(RaftLogEntry)} and {@link #applySynchronous(RaftLogEntry)}
     * both check {@code entry.index() <= lastAppliedIndex.get()} and return
     * early before reaching the duplicate-apply guard.
     *
     * <p>Only runs the full removal scan when the set exceeds
     * {@link #APPLYING_SET_PRUNE_THRESHOLD} entries.
     */
    private void pruneApplyingIndicesIfNeeded() {
        if (applyingIndices.size() > APPLYING_SET_PRUNE_THRESHOLD) {
            // The watermark is read once. Any index at or below it is rejected earlier by the
            // index check, so its guard entry is no longer needed.
            long watermark = lastAppliedIndex.get();
            applyingIndices.removeIf(idx -> idx <= watermark);
        }
    }

    /**
     * Applies a committed Raft log entry asynchronously. Returns a
     * {@link CompletableFuture} that completes with the assigned engine offsets
     * when the batch has been appended.
     *
     * <p>Events within the same partition are guaranteed to be applied in order
     * by chaining futures per partition. Different partitions run in parallel.
     *
     * <p><b>Important:</b> {@code lastAppliedIndex} is NOT eagerly advanced here.
     * It is only advanced after the batch append completes successfully. This prevents
     * Raft snapshots from advertising indices whose data hasn't been persisted.
     *
     * @param entry the committed log entry to apply
     * @return future completing with list of assigned offsets
     */
    public CompletableFuture<List<Long>> applyAsync(RaftLogEntry entry) {
        Preconditions.requireNonNull(entry, "entry");

        // Skip already-applied entries
        if (entry.index() <= lastAppliedIndex.get()) {
            log.debug("Skipping already-applied/in-flight entry at index {} (last applied: {})",
                    entry.index(), lastAppliedIndex.get());
            return CompletableFuture.completedFuture(List.of());
        }

        // Duplicate apply guard — skip if this index is already in-flight or applied
        if (!applyingIndices.add(entry.index())) {
            log.debug("Skipping already-applied/in-flight entry at index {} (last applied: {})",
                    entry.index(), lastAppliedIndex.get());
            return CompletableFuture.completedFuture(List.of());
        }

        // This uses the same "topic:partition" key format as commitOffsets and getCommitOffset.
        String partKey = entry.topic() + ":" + entry.partition();

        // Track in-flight only — do NOT update lastAppliedIndex here
        inFlightBatches.incrementAndGet();

        CompletableFuture<List<Long>> result = new CompletableFuture<>();

        // Chain to the previous future for this partition to maintain ordering
        CompletableFuture<Void> previousChain = partitionChains.getOrDefault(partKey,
                CompletableFuture.completedFuture(null));

        // doApply's failure is routed into result, and the chain step itself always completes
        // normally. A failed entry therefore does not break the chain for later entries in the
        // same partition.
        CompletableFuture<Void> newChain = previousChain.thenComposeAsync(ignored -> {
            try {
                List<Long> offsets = doApply(entry);
                result.complete(offsets);
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
            return CompletableFuture.completedFuture(null);
        }, ioExecutor);

        // The map holds only the newest tail. The next entry for this partition waits on this one.
        partitionChains.put(partKey, newChain);

        // Bound every async apply so a permanently I/O-stalled batch cannot hang the caller forever.
        return result.orTimeout(applyTimeoutSeconds, TimeUnit.SECONDS)
                .exceptionally(ex -> {
                    // The timeout may arrive bare or wrapped in a CompletionException, depending
                    // on the stage, so the cause is checked too.
                    // The in-flight count is left to doApply, which drops it once the entry runs.
                    if (ex instanceof TimeoutException || ex.getCause() instanceof TimeoutException) {
                        log.error("applyAsync timed out after {}s for entry at index {} — "
                                        + "I/O executor may be saturated",
                                applyTimeoutSeconds, entry.index());
                        throw new java.util.concurrent.CompletionException(
                                new RaftStateMachine.RaftApplyException(
                                        "applyAsync timed out after %ds for entry at index %d"
                                                .formatted(applyTimeoutSeconds, entry.index()), ex));
                    }
                    // An existing CompletionException is rethrown as is, to avoid wrapping it
                    // twice.
                    throw (ex instanceof java.util.concurrent.CompletionException ce) ? ce
                            : new java.util.concurrent.CompletionException(ex);
                });
    }

    /**
     * Applies a committed Raft log entry to the state machine.
     *
     * <p>The {@code lastAppliedIndex} is advanced atomically only after the batch
     * append has completed.
     *
     * <p>To avoid blocking the Raft tick thread indefinitely (starving
     * heartbeats and triggering spurious elections), this method uses
     * {@link #applyAsync(RaftLogEntry)} and blocks with a bounded timeout
     * (default 30 seconds).
     *
     * @param entry the committed log entry to apply
     * @return list of assigned offsets
     * @throws RaftStateMachine.RaftApplyException if the batch append fails
     */
    public List<Long> apply(RaftLogEntry entry) {
        try {
            // The get timeout and the orTimeout in applyAsync use the same duration, and whichever
            // fires first ends the wait.
            return applyAsync(entry).get(applyTimeoutSeconds, TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            throw new RaftStateMachine.RaftApplyException(
                    "Apply timed out after %ds for entry at index %d"
                            .formatted(applyTimeoutSeconds, entry.index()), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new RaftStateMachine.RaftApplyException(
                    "Apply interrupted for entry at index " + entry.index(), e);
        } catch (ExecutionException e) {
            // Wrap the underlying cause rather than the ExecutionException itself.
            throw new RaftStateMachine.RaftApplyException(
                    "Apply failed for entry at index " + entry.index(), e.getCause());
        }
    }

    private List<Long> doApply(RaftLogEntry entry) {
        // No-op sentinel entries carry no application data — skip appending to the event log
        // and just advance lastAppliedIndex so snapshot watermarks and commit tracking work.
        if (entry.isNoOp()) {
            // Math.max keeps the watermark from moving backwards when partitions finish out of
            // order.
            lastAppliedIndex.updateAndGet(current -> Math.max(current, entry.index()));
            // The term comes from whichever entry completed last, not from the entry with the
            // highest index.
            lastAppliedTerm.set(entry.term());
            totalBatchesApplied.incrementAndGet();
            // This decrement balances the increment made by the caller before doApply. Every path
            // through doApply decrements exactly once.
            inFlightBatches.decrementAndGet();
            pruneApplyingIndicesIfNeeded();
            log.debug("Skipped no-op entry at index {} (term={})", entry.index(), entry.term());
            return List.of();
        }

        String topic = entry.topic();
        int partition = entry.partition();
        List<StreamEvent> events = entry.events();

        try {
            // Acquire the read lock to ensure snapshots are not taken while a batch is in-flight.
            snapshotLock.readLock().lock();
            List<Long> offsets;
            try {
                // Apply to the event log (this is the actual state mutation)
                java.util.concurrent.CompletableFuture<List<Long>> appendFuture =
                        eventLog.appendBatch(topic, partition, events);

                // Await the result so lastAppliedIndex is only advanced after the
                // engine has completed the write.
                offsets = appendFuture.get(applyTimeoutSeconds, TimeUnit.SECONDS);

                // NOW advance lastAppliedIndex (after the batch is stored)
                lastAppliedIndex.updateAndGet(current -> Math.max(current, entry.index()));
                lastAppliedTerm.set(entry.term());
            } finally {
                // The metrics below are updated after unlocking, so a snapshot may see the
                // advanced index before the counters change.
                snapshotLock.readLock().unlock();
            }

            // Update metrics
            totalEventsApplied.addAndGet(events.size());
            totalBatchesApplied.incrementAndGet();
            inFlightBatches.decrementAndGet();

            // Prune stale applying-index entries
            pruneApplyingIndicesIfNeeded();

            // Track commit offset for the partition
            String partKey = topic + ":" + partition;
            // The last offset of this batch becomes the partition's commit offset.
            commitOffsets.computeIfAbsent(partKey, k -> new AtomicLong(-1))
                    .set(offsets.get(offsets.size() - 1));

            log.debug("Async applied Raft entry {} (term={}, batch={} events) to {}/{}. Offsets: [{}, {}]",
                    entry.index(), entry.term(), events.size(), topic, partition,
                    offsets.get(0), offsets.get(offsets.size() - 1));

            return offsets;

        } catch (java.util.concurrent.TimeoutException e) {
            // On every failure path the watermark stays where it was, the in-flight count drops,
            // and the duplicate guard is released.
            inFlightBatches.decrementAndGet();
            applyingIndices.remove(entry.index()); // release guard so the entry can be retried
            log.error("Timed out applying Raft entry {} to {}/{} after {}s",
                    entry.index(), topic, partition, applyTimeoutSeconds);
            throw new RaftStateMachine.RaftApplyException(
                    "Apply timed out after %ds at index %d".formatted(applyTimeoutSeconds, entry.index()), e);

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            inFlightBatches.decrementAndGet();
            applyingIndices.remove(entry.index()); // release guard so the entry can be retried
            throw new RaftStateMachine.RaftApplyException(
                    "Apply interrupted at index " + entry.index(), e);

        } catch (Exception e) {
            inFlightBatches.decrementAndGet();
            applyingIndices.remove(entry.index()); // release guard so the entry can be retried
            log.error("Failed to apply Raft entry {} to {}/{}", entry.index(), topic, partition, e);
            throw new RaftStateMachine.RaftApplyException(
                    "Failed to apply batch at index " + entry.index(), e);
        }
    }

    /**
     * Waits for all in-flight batches to complete execution.
     *
     * <p>Blocks until {@code inFlightBatches} reaches zero or the timeout elapses.
     */
    public void awaitCompletion(long timeout, TimeUnit unit) throws InterruptedException {
        // nanoTime is monotonic, so wall-clock changes do not shift the deadline.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (inFlightBatches.get() > 0) {
            long remaining = deadline - System.nanoTime();
            // On timeout this returns without any signal. Callers can check getInFlightBatches().
            if (remaining <= 0) return;
            // This polls about every millisecond. In the final sub-millisecond, toMillis yields 0
            // and sleep(0) returns at once.
            Thread.sleep(Math.min(1, TimeUnit.NANOSECONDS.toMillis(remaining)));
        }
    }

    //  Getters

    /** Returns the last applied Raft log index (the commit watermark). */
    public long getLastAppliedIndex() {
        return lastAppliedIndex.get();
    }

    /**
     * Acquires the exclusive (writer) side of the snapshot read-write lock, blocking
     * until all in-flight (read-locked) {@link #doApply} calls complete.  Must be
     * paired with {@link #releaseSnapshotLock()}.
     *
     * <p>While the write lock is held, no new batches can begin execution, so the
     * engine state is guaranteed to be stable and consistent with
     * {@link #getLastAppliedIndex()}.
     */
    public void acquireSnapshotLock() {
        // ReentrantReadWriteLock cannot upgrade a read lock to a write lock. Calling this from a
        // thread inside doApply, which holds the read lock, would block forever.
        snapshotLock.writeLock().lock();
    }

    /** Releases the exclusive snapshot lock acquired by {@link #acquireSnapshotLock()}. */
    public void releaseSnapshotLock() {
        snapshotLock.writeLock().unlock();
    }
    /** Returns the Raft term of the last applied entry. */
    public long getLastAppliedTerm() {
        return lastAppliedTerm.get();
    }

    /** Returns the last committed offset for a specific partition. */
    public long getCommitOffset(String topic, int partition) {
        String key = topic + ":" + partition;
        AtomicLong offset = commitOffsets.get(key);
        // -1 means no batch has been applied to this partition yet.
        return offset != null ? offset.get() : -1;
    }

    /** Returns the total number of events applied across all batches. */
    public long getTotalEventsApplied() {
        return totalEventsApplied.get();
    }

    /** Returns the total number of batches applied. */
    public long getTotalBatchesApplied() {
        return totalBatchesApplied.get();
    }

    /** Returns the number of batches currently in-flight (dispatched but not yet completed). */
    public long getInFlightBatches() {
        return inFlightBatches.get();
    }

    @Override
    public void close() {
        // shutdown lets queued chain steps finish. Whatever is still running after 10 seconds is
        // interrupted.
        ioExecutor.shutdown();
        try {
            if (!ioExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                ioExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            ioExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        log.info("AsyncRaftStateMachine stopped (applied={} batches, {} events)",
                totalBatchesApplied.get(), totalEventsApplied.get());
    }
}
