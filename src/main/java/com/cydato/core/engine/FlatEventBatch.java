/*
 * Collects stream events in column form: parallel primitive arrays hold each event's timestamp,
 * key hash, partition, offset and payload position and length, while payload bytes are packed back
 * to back in one byte buffer that is also exposed as a heap MemorySegment. Events are appended
 * with add or the fill methods, offsets are assigned afterwards either per slot or as a single
 * base, and reset rewinds the counters so the same arrays are reused. snapshot makes a detached
 * copy for readers that must outlive a reset, and toStreamEventList rebuilds event objects.
 */
package com.cydato.core.engine;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.util.Preconditions;

import java.lang.foreign.MemorySegment;
import java.util.ArrayList;
import java.util.List;

public final class FlatEventBatch {

    public static final int DEFAULT_CAPACITY = 100_000;
    public static final int DEFAULT_PAYLOAD_CAPACITY = 4 * 1024 * 1024;

    /**
     * Parallel arrays: slot i in each describes the same event, and only slots below size are
     * meaningful because reset does not clear them.
     */
    private final long[] timestamps;
    private final int[] payloadOffsets;
    private final int[] payloadLengths;
    private final int[] keyHashes;
    private final int[] partitions;
    private final long[] offsets;
    private final byte[] payloadBuffer;
    /**
     * A view over the same payloadBuffer array, so bytes written by add are visible through it
     * without a copy.
     */
    private final java.lang.foreign.MemorySegment payloadBufferSegment;
    private int size;
    /**
     * Next free byte in payloadBuffer; payloads fill [0, payloadPosition) with no gaps.
     */
    private int payloadPosition;
    private final int capacity;
    private final int payloadCapacity;

    // Idempotent producer identity carried by this batch.
    // -1 is the sentinel for "no producer state".
    private long producerId = -1L;
    private short producerEpoch = -1;
    private int baseSequence = -1;

    public long producerId() { return producerId; }
    public short producerEpoch() { return producerEpoch; }
    public int baseSequence() { return baseSequence; }

    /**
     * Needs both a positive id and a non-negative base sequence, so the -1 sentinels mean no
     * producer state; the epoch is not checked.
     */
    public boolean hasProducerState() { return producerId > 0 && baseSequence >= 0; }

    public void setProducerState(long producerId, short producerEpoch, int baseSequence) {
        this.producerId = producerId;
        this.producerEpoch = producerEpoch;
        this.baseSequence = baseSequence;
    }

    /**
     * Every array is allocated at full size here and never grows, so the two sizes are hard limits
     * for add.
     */
    public FlatEventBatch(int capacity, int payloadCapacity) {
        this.capacity = Preconditions.requirePositive(capacity, "capacity");
        this.payloadCapacity = Preconditions.requirePositive(payloadCapacity, "payloadCapacity");

        this.timestamps = new long[capacity];
        this.payloadOffsets = new int[capacity];
        this.payloadLengths = new int[capacity];
        this.keyHashes = new int[capacity];
        this.partitions = new int[capacity];
        this.offsets = new long[capacity];
        this.payloadBuffer = new byte[payloadCapacity];
        this.payloadBufferSegment = java.lang.foreign.MemorySegment.ofArray(this.payloadBuffer);

        this.size = 0;
        this.payloadPosition = 0;
    }

    public FlatEventBatch() {
        this(DEFAULT_CAPACITY, DEFAULT_PAYLOAD_CAPACITY);
    }

    /**
     * Returns the new slot index. Both limits are checked before anything is written, so a full
     * batch throws without changing state; if the byte copy throws, size and payloadPosition are
     * not advanced and the next add reuses the slot. Example: with 10 bytes used and a 6-byte
     * payload, the event gets payloadOffset 10 and payloadPosition becomes 16.
     */
    public int add(long timestamp, int keyHash, int partition, byte[] payload, int payloadOff, int payloadLen) {
        if (size >= capacity) {
            throw new IllegalStateException("FlatEventBatch full: " + size + " >= " + capacity);
        }
        if (payloadPosition + payloadLen > payloadCapacity) {
            throw new IllegalStateException("Payload buffer exhausted: " + payloadPosition + " + " + payloadLen + " > " + payloadCapacity);
        }

        int idx = size;
        timestamps[idx] = timestamp;
        keyHashes[idx] = keyHash;
        partitions[idx] = partition;
        payloadOffsets[idx] = payloadPosition;
        payloadLengths[idx] = payloadLen;
        offsets[idx] = -1; // Unassigned until offsets are set

        System.arraycopy(payload, payloadOff, payloadBuffer, payloadPosition, payloadLen);
        payloadPosition += payloadLen;
        size++;
        return idx;
    }

    public int add(long timestamp, int keyHash, int partition, byte[] payload) {
        return add(timestamp, keyHash, partition, payload, 0, payload.length);
    }

    /**
     * Appends as many events as fit, assigning each a partition from its key hash.
     * Payload bytes are copied into the shared payload buffer.
     */
    public int fillFrom(List<StreamEvent> events, int numPartitions) {
        // Only free slots limit count, not payload space, so if the bytes run out add throws part
        // way and the earlier events from the list stay appended. A null key gives hash 0 and so
        // partition 0.
        int count = Math.min(events.size(), capacity - size);
        for (int i = 0; i < count; i++) {
            StreamEvent e = events.get(i);
            byte[] payload = e.payloadDirect();
            int keyHash = e.getKey() != null ? murmur3Hash(e.getKey()) : 0;
            // The remainder lies between -(numPartitions-1) and numPartitions-1, so abs yields a
            // valid partition; hash -7 with 4 partitions gives remainder -3 and partition 3.
            int partition = Math.abs(keyHash % numPartitions);
            add(e.getTimestampEpochMillis(), keyHash, partition, payload);
        }
        return count;
    }

    /**
     * Appends as many events as fit, all assigned to the given partition.
     * Payload bytes are copied into the shared payload buffer.
     */
    public int fillFromSinglePartition(List<StreamEvent> events, int partition) {
        // The key hash is still computed and stored even though it does not choose the partition.
        int count = Math.min(events.size(), capacity - size);
        for (int i = 0; i < count; i++) {
            StreamEvent e = events.get(i);
            byte[] payload = e.payloadDirect();
            int keyHash = e.getKey() != null ? murmur3Hash(e.getKey()) : 0;
            add(e.getTimestampEpochMillis(), keyHash, partition, payload);
        }
        return count;
    }

    public void setOffset(int index, long offset) {
        offsets[index] = offset;
    }

    /**
     * Base 1000 with three events gives offsets 1000, 1001, 1002; slots added later are not
     * covered.
     */
    public void setOffsetsSequential(long baseOffset) {
        for (int i = 0; i < size; i++) {
            offsets[i] = baseOffset + i;
        }
    }

    // Lazy sequential offsets: store only base, compute on read
    private long offsetsBase = -1;

    /**
     * Stores only the base and leaves the offsets array untouched; offsetFromBase adds the slot
     * index on read, so base 500 gives slot 3 offset 503, and before a base is set the -1 default
     * yields i - 1.
     */
    public void setOffsetsBase(long baseOffset) {
        this.offsetsBase = baseOffset;
    }

    public long offsetsBase() { return offsetsBase; }

    public long offsetFromBase(int i) { return offsetsBase + i; }

    /**
     * Array contents stay in place, so arrays handed out by the accessors are overwritten by the
     * next adds; use snapshot to keep the data.
     */
    public void reset() {
        this.size = 0;
        this.payloadPosition = 0;
        this.offsetsBase = -1;
        this.producerId = -1;
        this.producerEpoch = -1;
        this.baseSequence = -1;
    }

    /**
     * Creates a new independent batch with copied data — safe to use after this batch is reset.
     */
    public FlatEventBatch snapshot() {
        int n = size;
        int pPos = payloadPosition;
        // The copy is sized exactly to the used slots and bytes, clamped to 1 so an empty batch
        // still passes the positive-size check.
        FlatEventBatch copy = new FlatEventBatch(Math.max(n, 1), Math.max(pPos, 1));
        System.arraycopy(timestamps, 0, copy.timestamps, 0, n);
        System.arraycopy(payloadOffsets, 0, copy.payloadOffsets, 0, n);
        System.arraycopy(payloadLengths, 0, copy.payloadLengths, 0, n);
        System.arraycopy(keyHashes, 0, copy.keyHashes, 0, n);
        System.arraycopy(partitions, 0, copy.partitions, 0, n);
        System.arraycopy(offsets, 0, copy.offsets, 0, n);
        // Payload bytes keep their positions, so the copied payloadOffsets stay valid unchanged.
        System.arraycopy(payloadBuffer, 0, copy.payloadBuffer, 0, pPos);
        copy.size = n;
        copy.payloadPosition = pPos;
        copy.offsetsBase = this.offsetsBase;
        // Carry producer identity through the snapshot.
        copy.producerId = this.producerId;
        copy.producerEpoch = this.producerEpoch;
        copy.baseSequence = this.baseSequence;
        return copy;
    }

    public int size() { return size; }
    public boolean isEmpty() { return size == 0; }
    public int capacity() { return capacity; }
    public int payloadBytesUsed() { return payloadPosition; }
    public int payloadCapacity() { return payloadCapacity; }
    /**
     * A batch with free slots but a filled payload buffer also reports full.
     */
    public boolean isFull() { return size >= capacity || payloadPosition >= payloadCapacity; }

    /**
     * These return the live internal arrays, not copies; entries at index size and beyond are
     * stale.
     */
    public long[] timestamps() { return timestamps; }
    public int[] payloadOffsets() { return payloadOffsets; }
    public int[] payloadLengths() { return payloadLengths; }
    public int[] keyHashes() { return keyHashes; }
    public int[] partitions() { return partitions; }
    public long[] offsets() { return offsets; }
    public byte[] payloadBuffer() { return payloadBuffer; }

    /** Pre-allocated MemorySegment wrapping payloadBuffer */
    public java.lang.foreign.MemorySegment payloadBufferSegment() { return payloadBufferSegment; }

    public long timestamp(int i) { return timestamps[i]; }
    public int keyHash(int i) { return keyHashes[i]; }
    public int partition(int i) { return partitions[i]; }
    public long offset(int i) { return offsets[i]; }
    public int payloadOffset(int i) { return payloadOffsets[i]; }
    public int payloadLength(int i) { return payloadLengths[i]; }

    /**
     * Convert flat batch back to a List<StreamEvent>.
     * Does copy payload bytes — use only when the downstream code needs objects.
     */
    public List<StreamEvent> toStreamEventList(String topic) {
        // Each payload gets its own array; key, key hash and offsets are not passed to the
        // builder, and every event gets the fixed type flat.batch.
        List<StreamEvent> events = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int pOff = payloadOffsets[i];
            int pLen = payloadLengths[i];
            byte[] payload = new byte[pLen];
            System.arraycopy(payloadBuffer, pOff, payload, 0, pLen);
            events.add(StreamEvent.builder()
                    .topic(topic)
                    .type("flat.batch")
                    .payload(payload)
                    .timestampEpochMillis(timestamps[i])
                    .partition(partitions[i])
                    .build());
        }
        return events;
    }

    /**
     * Takes the key's UTF-16 chars two at a time, the first char in the low 16 bits of a 32-bit
     * block that is multiplied, rotated and multiplied again before being mixed into h. The fixed
     * start value keeps hashes stable across runs.
     */
    static int murmur3Hash(String key) {
        int h = 0x1234abcd;
        int len = key.length();
        int i = 0;
        for (; i + 1 < len; i += 2) {
            int k = key.charAt(i) | (key.charAt(i + 1) << 16);
            k *= 0xcc9e2d51;
            k = Integer.rotateLeft(k, 15);
            k *= 0x1b873593;
            h ^= k;
            h = Integer.rotateLeft(h, 13);
            h = h * 5 + 0xe6546b64;
        }
        // An odd length leaves one char, mixed in without the rotate-and-add step; for "abc" the
        // loop takes "ab" and this branch takes 'c'.
        if (i < len) {
            int k = key.charAt(i);
            k *= 0xcc9e2d51;
            k = Integer.rotateLeft(k, 15);
            k *= 0x1b873593;
            h ^= k;
        }
        // len * 2 is the key's size in bytes as UTF-16; the following shifts and multiplies spread
        // every input bit across the result.
        h ^= len * 2;
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h;
    }
}
