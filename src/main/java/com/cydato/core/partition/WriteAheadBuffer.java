package com.cydato.core.partition;

import com.cydato.common.event.StreamEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers writes per slot.
 * <p>
 * Thread-safe: uses ConcurrentLinkedQueue per slot.
 * Buffered writes are drained or discarded per slot.
 */
public class WriteAheadBuffer {

    private static final Logger log = LoggerFactory.getLogger(WriteAheadBuffer.class);

    private final Map<Integer, ConcurrentLinkedQueue<BufferedWrite>> buffers = new ConcurrentHashMap<>();

    /** Maximum buffered events per slot before overflow rejection */
    private static final int MAX_BUFFER_PER_SLOT = 100_000;

    /** Total number of writes rejected due to buffer overflow */
    private final AtomicLong droppedOverflow = new AtomicLong(0);

    /**
     * Buffers a write for a slot.
     * @return true if buffered successfully, false if buffer is overflowing and write was dropped
     */
    public boolean buffer(int slot, String topic, StreamEvent event) {
        // A slot's queue is created on its first buffered write.
        boolean[] added = new boolean[1];
        ConcurrentLinkedQueue<BufferedWrite> queue = buffers.compute(slot, (k, q) -> {
            ConcurrentLinkedQueue<BufferedWrite> target = q != null ? q : new ConcurrentLinkedQueue<>();
            // Check and add run while the map holds the slot's entry, so a concurrent drain cannot
            // detach the queue in between.
            if (target.size() < MAX_BUFFER_PER_SLOT) {
                target.add(new BufferedWrite(topic, event));
                added[0] = true;
            }
            return target;
        });
        if (!added[0]) {
            droppedOverflow.incrementAndGet();
            log.warn("WriteAheadBuffer overflow for slot {} ({} events), dropping event", slot, queue.size());
            // The write is rejected, not queued, and is counted in droppedOverflow.
            return false;
        }
        log.debug("Buffered write for slot {} (topic={})", slot, topic);
        return true;
    }

    /** Returns the total number of writes dropped due to buffer overflow. */
    public long getDroppedOverflow() {
        return droppedOverflow.get();
    }

    /**
     * Drains all buffered writes for a slot. Removes the buffer.
     */
    public List<BufferedWrite> drain(int slot) {
        // The queue is removed before polling, so writes buffered after this point go into a fresh
        // queue for a later drain.
        ConcurrentLinkedQueue<BufferedWrite> queue = buffers.remove(slot);
        if (queue == null || queue.isEmpty()) {
            return List.of();
        }

        List<BufferedWrite> writes = new ArrayList<>(queue.size());
        BufferedWrite bw;
        // Polling preserves buffering order (FIFO).
        while ((bw = queue.poll()) != null) {
            writes.add(bw);
        }
        log.info("Drained {} buffered writes for slot {}", writes.size(), slot);
        return writes;
    }

    /** Returns the number of buffered writes for a slot. */
    public int bufferedCount(int slot) {
        ConcurrentLinkedQueue<BufferedWrite> queue = buffers.get(slot);
        return queue != null ? queue.size() : 0;
    }

    /** Returns the total number of buffered writes across all slots. */
    public int totalBuffered() {
        // The sum is not a consistent snapshot while other threads add or drain.
        return buffers.values().stream().mapToInt(ConcurrentLinkedQueue::size).sum();
    }

    /** Returns true if there are any buffered writes for a slot. */
    public boolean hasBufferedWrites(int slot) {
        ConcurrentLinkedQueue<BufferedWrite> queue = buffers.get(slot);
        return queue != null && !queue.isEmpty();
    }

    /** Discards all buffered writes for a slot. */
    public void discard(int slot) {
        // Discarded writes are not added to droppedOverflow.
        buffers.remove(slot);
    }

    /** A buffered write operation. */
    public record BufferedWrite(String topic, StreamEvent event) {}
}
