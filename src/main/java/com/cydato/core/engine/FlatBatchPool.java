package com.cydato.core.engine;

import com.cydato.common.util.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool of reusable {@link FlatEventBatch} instances.
 *
 * <p>Avoids allocating large payload buffers on every checkout; the total
 * pooled memory is bounded by poolSize × batchPayloadCapacity.</p>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * FlatBatchPool pool = new FlatBatchPool(8, 100_000, 4 * 1024 * 1024);
 *
 * FlatEventBatch batch = pool.checkout();
 * // ... fill and append batch ...
 *
 * pool.release(batch);
 * }</pre>
 */
public final class FlatBatchPool implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(FlatBatchPool.class);

    private final FlatEventBatch[] pool;
    private final int poolSize;
    private final int batchCapacity;
    private final int batchPayloadCapacity;
    private final AtomicInteger head = new AtomicInteger(0);
    /**
     * head and tail index a ring of slots. tail starts at poolSize, so the first release lands in
     * slot poolSize % poolSize = 0, the first slot handed out. With 8 batches, checkouts take
     * slots 0, 1 and 2, and releases then refill 0, 1 and 2.
     */
    private final AtomicInteger tail;
    /**
     * Counts filled slots. Checkout and release change it, and move head or tail, under the pool
     * lock, so at most poolSize ring batches are handed out at once.
     */
    private final AtomicInteger available = new AtomicInteger();
    private final AtomicInteger overflowCount = new AtomicInteger(0);
    private final AtomicInteger totalCheckouts = new AtomicInteger(0);

    /** Backpressure monitor — reports pool exhaustion signals */
    private volatile BackpressureMonitor backpressureMonitor;

    /**
     * Creates a pool of pre-allocated batches.
     *
     * @param poolSize number of batches in the pool
     * @param batchCapacity max events per batch (e.g., 100_000)
     * @param batchPayloadCapacity payload buffer size per batch (e.g., 4 * 1024 * 1024)
     */
    public FlatBatchPool(int poolSize, int batchCapacity, int batchPayloadCapacity) {
        this.poolSize = Preconditions.requirePositive(poolSize, "poolSize");
        this.batchCapacity = Preconditions.requirePositive(batchCapacity, "batchCapacity");
        this.batchPayloadCapacity = Preconditions.requirePositive(batchPayloadCapacity, "batchPayloadCapacity");
        this.pool = new FlatEventBatch[poolSize];
        for (int i = 0; i < poolSize; i++) {
            // All batches are allocated up front; with default sizing, 8 batches hold 8 × 4 MiB =
            // 32 MiB of payload.
            pool[i] = new FlatEventBatch(batchCapacity, batchPayloadCapacity);
        }
        this.tail = new AtomicInteger(poolSize);
        this.available.set(poolSize);
        // The long cast keeps the total from overflowing int: 1024 batches × 4 MiB is 4 GiB.
        log.info("FlatBatchPool initialized: {} batches × {}K events × {} MiB payload each = {} MiB total",
                poolSize, batchCapacity / 1000, batchPayloadCapacity / (1024 * 1024),
                ((long) poolSize * batchPayloadCapacity) / (1024 * 1024));
    }

    /**
     * Creates a pool with default batch sizing: 100K events, 4 MiB payload.
     */
    public FlatBatchPool(int poolSize) {
        this(poolSize, FlatEventBatch.DEFAULT_CAPACITY, FlatEventBatch.DEFAULT_PAYLOAD_CAPACITY);
    }

    /**
     * Set the backpressure monitor to report pool exhaustion signals.
     */
    public void setBackpressureMonitor(BackpressureMonitor monitor) {
        this.backpressureMonitor = monitor;
    }

    /**
     * Checkout a batch from the pool.
     * Returns a reset {@link FlatEventBatch} ready for use.
     *
     * <p>If the pool is exhausted (all batches checked out), allocates a temporary
     * batch, logs at debug level, increments the overflow counter, and reports to
     * the backpressure monitor.</p>
     */
    public FlatEventBatch checkout() {
        totalCheckouts.incrementAndGet();
        int avail;
        synchronized (pool) {
            while ((avail = available.get()) > 0) {
                if (available.compareAndSet(avail, avail - 1)) {
                    int idx = head.getAndUpdate(i -> (i + 1) % poolSize) % poolSize;
                    FlatEventBatch batch = pool[idx];
                    // Reset happens on checkout, not on release, so a released batch keeps its
                    // contents until it is handed out again.
                    batch.reset();

                    // The volatile field is read once, so a concurrent set to null cannot land between
                    // the check and the call.
                    BackpressureMonitor bp = backpressureMonitor;
                    if (bp != null) bp.reportPoolCheckoutOk();

                    return batch;
                }
            }
        }
        // Pool exhausted
        overflowCount.incrementAndGet();

        BackpressureMonitor bp = backpressureMonitor;
        if (bp != null) bp.reportPoolOverflow();

        log.debug("FlatBatchPool overflow: all {} batches in use, allocating temporary", poolSize);
        // A temporary batch has the same capacities as pooled ones. Releasing it while the pool
        // has room puts it into the ring like any other batch.
        return new FlatEventBatch(batchCapacity, batchPayloadCapacity);
    }

    /**
     * Release a batch back to the pool.
     * Batches released while the pool is full are silently discarded.
     */
    public void release(FlatEventBatch batch) {
        synchronized (pool) {
            int avail = available.get();
            // A full pool drops the batch, including a temporary batch from an overflow.
            if (avail >= poolSize) {
                // Pool is full — discard this batch
                return;
            }
            // Put the batch back into the pool
            int idx = tail.getAndUpdate(i -> (i + 1) % poolSize) % poolSize;
            pool[idx] = batch;
            available.incrementAndGet();
        }
    }

    /** Number of batches currently available for checkout. */
    public int availableCount() {
        return available.get();
    }

    /** Total number of checkouts since creation. */
    public int totalCheckouts() {
        return totalCheckouts.get();
    }

    /** Total number of overflow allocations (pool was empty). */
    public int overflowCount() {
        return overflowCount.get();
    }

    /** Current pool size (number of pre-allocated batches). */
    public int poolSize() {
        return poolSize;
    }

    @Override
    public void close() {
        // Only logs: pooled batches are left in place, and checkout keeps working after close.
        log.info("FlatBatchPool closed (checkouts={}, overflows={})",
                totalCheckouts.get(), overflowCount.get());
    }
}
