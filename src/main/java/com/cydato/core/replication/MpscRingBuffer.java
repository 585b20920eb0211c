package com.cydato.core.replication;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Bounded MPSC (Multiple-Producer Single-Consumer) ring buffer.
 *
 * <ul>
 *   <li><b>Producer side:</b> {@link #offer} claims a sequence number with an
 *       atomic increment on {@code producerCursor} and spins while the buffer
 *       is full.</li>
 *   <li><b>Consumer side:</b> {@link #drainTo} must be called by a single
 *       consumer thread; only it writes {@code consumerCursor}.</li>
 *   <li>Capacity is rounded up to the nearest power of two so index
 *       masking ({@code & (capacity - 1)}) is cheap.</li>
 *   <li>A published-sequence {@link AtomicLongArray} marks each slot as ready.
 *       The consumer does not advance past a slot until the producer has
 *       published its sequence there.</li>
 * </ul>
 *
 * <pre>
 *   producer:
 *     seq = producerCursor.getAndIncrement();
 *     // spin until slot is available
 *     while (seq - consumerCursor >= capacity) Thread.onSpinWait();
 *     buffer[idx] = item;
 *     published[idx].set(seq);         // publish
 *
 *   consumer:
 *     for each seq = consumerCursor .. +N:
 *       if (published[idx].get() != seq) break;
 *       take buffer[idx];
 *       buffer[idx] = null;
 *       published[idx].set(-1);        // release slot for the producer
 *     consumerCursor = seq + N;
 * </pre>
 *
 * @param <T> the type of elements held in the buffer
 */
public final class MpscRingBuffer<T> {

    private static final long EMPTY = -1L;

    private final int capacity;
    private final int mask;

    /** Shared buffer slots. null = empty; otherwise the published item. */
    private final AtomicReferenceArray<T> slots;
    /** Per-slot publish marker. -1 ⇒ empty, else published sequence number. */
    private final AtomicLongArray published;

    /** Next sequence number to hand out to a producer. */
    private final AtomicLong producerCursor = new AtomicLong(0L);
    /** Next sequence number the consumer is allowed to consume. Written by the consumer thread only. */
    private volatile long consumerCursor = 0L;

    /**
     * Creates a ring buffer with at least the given capacity.
     * Capacity is rounded up to the next power of two.
     *
     * @param minCapacity minimum capacity (must be &gt; 0)
     */
    public MpscRingBuffer(int minCapacity) {
        if (minCapacity <= 0) {
            throw new IllegalArgumentException("minCapacity must be > 0, got " + minCapacity);
        }
        // Round up to next power of 2
        this.capacity = minCapacity == 1 ? 1 : Integer.highestOneBit(minCapacity - 1) << 1;
        // Rounding examples: 5 gives highestOneBit(4) << 1 = 8, and 8 gives highestOneBit(7) << 1
        // = 8. Above 2^30 the shift overflows to a negative value, which this check turns into an
        // AssertionError.
        if (capacity < minCapacity) {
            throw new AssertionError("capacity calculation error");
        }
        this.mask = capacity - 1;
        this.slots = new AtomicReferenceArray<>(capacity);
        this.published = new AtomicLongArray(capacity);
        for (int i = 0; i < capacity; i++) {
            // Slots start at EMPTY rather than the array default of 0, so slot 0 does not look
            // already published for sequence 0.
            published.set(i, EMPTY);
        }
    }

    /**
     * Offers an item to the ring buffer.
     *
     * <p>Blocks (spin) if the buffer is full — the caller is backpressured
     * by the consumer's drain rate.</p>
     *
     * @param item the item to enqueue
     * @return the sequence number used
     */
    public long offer(T item) {
        // 1. Claim a sequence number.
        long seq = producerCursor.getAndIncrement();
        int idx = (int) (seq & mask);

        // 2. Wait until the consumer has advanced past the slot we want to
        //    write (capacity-distance wrap).
        while (seq - consumerCursor >= capacity) {
            // With capacity 8, seq 10 waits until consumerCursor reaches 3, that is, until seq 2
            // has been drained from slot 2. A producer spins indefinitely if no consumer drains.
            Thread.onSpinWait();
        }

        // 3. Write the item, then publish the sequence so the consumer
        //    sees the slot as ready.
        slots.set(idx, item);
        // The item is written before the stamp, and both are volatile writes, so a consumer that
        // reads the stamp also sees the item.
        published.set(idx, seq);

        return seq;
    }

    /**
     * Drains up to {@code maxItems} from the ring buffer into the given list.
     * Must be called only by the single consumer thread.
     *
     * @param out      output list to append to
     * @param maxItems maximum number of items to drain
     * @return number of items actually drained
     */
    public int drainTo(List<T> out, int maxItems) {
        long start = consumerCursor;
        int drained = 0;
        for (; drained < maxItems; drained++) {
            int idx = (int) ((start + drained) & mask);
            long stamp = published.get(idx);
            // A slot is taken only if it holds the exact sequence, so EMPTY or a stamp from an
            // earlier lap is skipped. Draining stops at the first gap even if later slots are
            // published, which keeps output in sequence order. A maxItems of zero or less drains
            // nothing.
            if (stamp != start + drained) {
                break;            // slot not yet published — stop here
            }
            T item = slots.get(idx);
            slots.lazySet(idx, null);
            published.lazySet(idx, EMPTY);
            out.add(item);
        }
        if (drained > 0) {
            // The volatile cursor write comes after the lazySet clears, so a producer that sees
            // the cursor move also sees its slot emptied. Only the single consumer writes this
            // field, so a plain store suffices.
            consumerCursor = start + drained;
        }
        return drained;
    }

    /**
     * Returns the number of items currently waiting to be drained.
     * Approximate under concurrent producers.
     */
    public long availableToConsume() {
        // This counts sequences claimed by producers that are still spinning or writing, so it can
        // exceed capacity and include unpublished items.
        return producerCursor.get() - consumerCursor;
    }

    /** @return the capacity (always a power of 2). */
    public int capacity() { return capacity; }
}
