package com.cydato.core.replication;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.util.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * High-throughput write buffer that batches individual events and flushes
 * them to the Raft state machine as a single batch.
 *
 * <h3>Why batch?</h3>
 * <pre>
 *   Individual appends:  Event → Leader.propose() → Replicate → Commit → Apply → Response  (per event)
 *   Batched appends:     1000 Events → 1 propose → Replicate → Commit → Apply → 1000 Responses
 * </pre>
 *
 * <h3>Usage:</h3>
 * <pre>{@code
 * var buffer = new BatchWriteBuffer(1000, 10, batch -> ...);   // 1000 events or 10 ms, whichever first
 * buffer.add("my-topic", 0, event);
 * buffer.add("my-topic", 0, event2);
 * // ... flush happens automatically when batch is full or time expires
 * }</pre>
 *
 * <h3>Thread model:</h3>
 * Multiple threads call {@link #add}. Flushes are initiated by whichever
 * thread finds a full batch or expired timer. The flush callback is invoked
 * on the calling thread (no internal threads).
 *
 * <h3>Backing structure: {@link MpscRingBuffer}</h3>
 * Producers offer their {@link PendingEvent} into a multi-producer,
 * single-consumer ring buffer without taking a lock, and a single drainer,
 * guarded by {@link #draining}, accumulates the batch and invokes the flush
 * callback.
 */
public class BatchWriteBuffer {

    private static final Logger log = LoggerFactory.getLogger(BatchWriteBuffer.class);

    /**
     * Minimum ring capacity; the ring is never smaller than this, whatever
     * {@code maxBatchSize} is.
     */
    private static final int MIN_RING_CAPACITY = 65_536;

    private final int maxBatchSize;
    private final long maxBatchDelayMs;
    private final Consumer<PendingBatch> flushCallback;

    /** Lock-free accumulator for pending events (single drainer, multi producer). */
    private final MpscRingBuffer<PendingEvent> ringBuffer;

    /** Single-drainer guard: whoever sets this true owns the right to drain + flush. */
    private final AtomicBoolean draining = new AtomicBoolean(false);

    /**
     * {@link System#nanoTime()} timestamp at which the current batch timer started.
     * Zero means the timer has not started.
     */
    private final AtomicLong batchStartNanos = new AtomicLong(0L);

    /**
     * Creates a write buffer.
     *
     * @param maxBatchSize   maximum events per batch
     * @param maxBatchDelayMs maximum time (ms) before a partial batch is flushed
     * @param flushCallback   called with each batch when it's ready
     */
    public BatchWriteBuffer(int maxBatchSize, long maxBatchDelayMs, Consumer<PendingBatch> flushCallback) {
        this.maxBatchSize = Preconditions.requirePositive(maxBatchSize, "maxBatchSize");
        // The delay is not validated. A value of zero or less makes any started timer flush on the
        // next checkTimeFlush.
        this.maxBatchDelayMs = maxBatchDelayMs;
        this.flushCallback = Preconditions.requireNonNull(flushCallback, "flushCallback");
        // Room for four full batches, and never fewer than MIN_RING_CAPACITY slots.
        int ringCapacity = Math.max(MIN_RING_CAPACITY, maxBatchSize * 4);
        this.ringBuffer = new MpscRingBuffer<>(ringCapacity);
    }

    /**
     * Creates a write buffer with default settings: 1000 events or 5 ms.
     */
    public BatchWriteBuffer(Consumer<PendingBatch> flushCallback) {
        this(1000, 5, flushCallback);
    }

    /**
     * Adds an event to the current batch. If the batch reaches the size
     * threshold, it is flushed immediately on this thread.
     *
     * <p>Lock-free on the producer side. Only the winner of the single-drainer
     * CAS actually builds the batch list and invokes the callback.
     *
     * @param topic     target topic
     * @param partition target partition
     * @param event     the event to buffer
     * @return a completable future completed when this event is assigned an offset
     */
    public CompletableFuture<Long> add(String topic, int partition, StreamEvent event) {
        var future = new CompletableFuture<Long>();
        PendingEvent pending = new PendingEvent(topic, partition, event, future);

        // Producer fast path — no lock.
        ringBuffer.offer(pending);

        // Start the batch timer once the FIRST event of a fresh batch is in the ring, so a drainer
        // that resets the timer without this event leaves the CAS to start it again.
        // CAS 0 → now so we only set the start time once per batch window.
        batchStartNanos.compareAndSet(0L, System.nanoTime());

        // If the batch has reached maxBatchSize (or more), flush immediately.
        // Otherwise leave it for the timer to catch via checkTimeFlush().
        if (ringBuffer.availableToConsume() >= maxBatchSize) {
            // If another thread holds the drain guard, this returns at once and that drainer's
            // loop picks up the event.
            tryDrain();
        }

        return future;
    }

    /**
     * Forces an immediate flush of any pending events.
     */
    public void flush() {
        tryDrain();
    }

    /**
     * Checks if enough time has elapsed to warrant a flush, and flushes if so.
     * Called by an external timer.
     *
     * @return {@code true} if a flush was triggered
     */
    public boolean checkTimeFlush() {
        long start = batchStartNanos.get();
        // A started timer with an empty ring does not count as a flush.
        if (start == 0L || ringBuffer.availableToConsume() == 0) {
            return false;   // no events, or timer not yet started by a producer
        }
        // For example, 6,000,000 ns elapsed is 6 ms, which reaches the 5 ms default and triggers a
        // flush.
        long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
        if (elapsedMs >= maxBatchDelayMs) {
            // This reports true even if another thread already held the drain guard and this call
            // drained nothing.
            tryDrain();
            return true;
        }
        return false;
    }

    /** Returns the number of events currently buffered. */
    public int size() {
        return (int) ringBuffer.availableToConsume();
    }

    /**
     * Drains all buffered events and completes their futures exceptionally with the given
     * cause. Used during shutdown to unblock producers whose batch will never be
     * flushed. Returns the number of events rejected.
     */
    public int rejectPending(Throwable cause) {
        // Spin until the drain guard is ours, even if another thread is mid-flush.
        while (!draining.compareAndSet(false, true)) {
            Thread.onSpinWait();
        }
        try {
            int rejected = 0;
            java.util.List<PendingEvent> batch = new java.util.ArrayList<>(maxBatchSize);
            while (ringBuffer.availableToConsume() > 0) {
                batch.clear();
                // The ring is drained in chunks of at most maxBatchSize until it reports nothing
                // left.
                ringBuffer.drainTo(batch, maxBatchSize);
                for (PendingEvent pe : batch) {
                    pe.future().completeExceptionally(cause);
                    rejected++;
                }
            }
            // The timer is reset so that the next add starts a fresh window.
            batchStartNanos.set(0L);
            return rejected;
        } finally {
            draining.set(false);
        }
    }

    /** Returns the configured maximum batch size. */
    public int getMaxBatchSize() {
        return maxBatchSize;
    }

    /** Returns the configured maximum batch delay (ms). */
    public long getMaxBatchDelayMs() {
        return maxBatchDelayMs;
    }

    /**
     * Single-drainer flush loop. Whichever thread wins the {@link #draining} CAS
     * drains the ring in batches of at most {@code maxBatchSize} events and
     * invokes the flush callback for each. Losers return immediately.
     */
    private void tryDrain() {
        // Only one thread drains at a time, and losers rely on the winner's loop.
        if (!draining.compareAndSet(false, true)) {
            return;
        }
        try {
            // Loop in case events arrive while we're flushing.
            while (ringBuffer.availableToConsume() > 0) {
                // Build a fresh batch per drain window (the flush callback treats it
                // as owned by the receiver, so no reuse).
                java.util.List<PendingEvent> batch = new java.util.ArrayList<>(maxBatchSize);
                ringBuffer.drainTo(batch, maxBatchSize);
                // This stops when nothing could be drained, so the loop cannot spin while
                // availableToConsume is still positive.
                if (batch.isEmpty()) {
                    return;
                }
                // Reset timer for the next batch window before handing off.
                batchStartNanos.set(0L);
                log.debug("Flushing batch of {} events", batch.size());
                // The callback runs while the drain guard is held. Other tryDrain calls return,
                // and rejectPending spins until the callback finishes.
                flushCallback.accept(new PendingBatch(batch));
            }
        } finally {
            // The guard is released in finally, even if the callback throws. Otherwise no thread
            // could ever drain again.
            draining.set(false);
        }
    }

    //  Data types

    /**
     * A single pending event awaiting batch commit.
     */
    public record PendingEvent(
            String topic,
            int partition,
            StreamEvent event,
            CompletableFuture<Long> future
    ) {}

    /**
     * A batch of events ready to be committed as a single Raft proposal.
     * Events may span multiple topics/partitions.
     */
    public record PendingBatch(List<PendingEvent> events) {
        public int size() {
            return events.size();
        }

        /** Splits this batch into one batch per topic-partition, in first-seen order. */
        public java.util.Collection<PendingBatch> byTopicPartition() {
            return events.stream().collect(java.util.stream.Collectors.groupingBy(
                    pe -> List.of(pe.topic(), pe.partition()), java.util.LinkedHashMap::new,
                    java.util.stream.Collectors.collectingAndThen(
                            java.util.stream.Collectors.toList(), PendingBatch::new))).values();
        }
    }
}
