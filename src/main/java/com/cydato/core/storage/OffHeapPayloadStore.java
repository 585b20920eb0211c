package com.cydato.core.storage;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;

/**
 * Off-heap payload store: manages a single large off-heap block for partition payload data.
 *
 * <p>Payload data lives OFF the JVM heap, reducing GC pressure and eliminating
 * per-record on-heap object allocation.</p>
 *
 * <p>Usage patterns:
 * <ul>
 *   <li><b>Batch write</b>: sequential {@link #append(byte[])} / {@link #append(MemorySegment)}
 *       during ingestion</li>
 *   <li><b>Random read</b>: {@link #getPayloadSegment(int)} /
 *       {@link #getPayloadBytes(int)} via offset lookup</li>
 *   <li><b>Bulk-drain</b>: {@link #appendBulkFromBuffer(byte[], int[], int[], int, int)} /
 *       {@link #writeRawBlock(MemorySegment, int)} for buffer → off-heap migration</li>
 *   <li><b>Sequential drain</b>: {@link #getContiguousPayload(int, int)} for block flush</li>
 * </ul>
 */
public final class OffHeapPayloadStore implements AutoCloseable {

    /** Size of the length prefix written before each payload. */
    private static final int HEADER_SIZE = 4;

    /** Off-heap payload block — contiguous region for all payload data. */
    private final Arena arena;
    /**
     * The one native block every entry and raw write lands in. All offsets this class hands out or
     * takes are byte offsets from its start.
     */
    private final MemorySegment block;
    private final int capacity;
    /**
     * A view of the same memory as block, so bytes put through it are read back by the block
     * getters. Only absolute puts are used, so its position and limit never move.
     */
    private final ByteBuffer blockBuffer;

    /** Entry payload offsets — maps batch index → offset within the block. */
    private int[] entryOffsets;
    /**
     * Entries 0..entryCount-1 are valid. Slots of entryOffsets past that hold nothing meaningful.
     */
    private int entryCount;

    /** Write cursor — next free byte. */
    private int writePos;

    private boolean closed;

    /**
     * Creates an off-heap payload store with the given total capacity.
     *
     * @param capacityBytes total off-heap block size
     * @param maxEntries    max number of payloads (for offset array sizing)
     */
    public OffHeapPayloadStore(int capacityBytes, int maxEntries) {
        // Both limits must be positive. maxEntries only sizes the offset array and does not cap
        // the entry count.
        if (capacityBytes <= 0) throw new IllegalArgumentException("capacityBytes must be > 0");
        if (maxEntries <= 0) throw new IllegalArgumentException("maxEntries must be > 0");

        this.capacity = capacityBytes;
        // A shared arena lets any thread access the block. Closing it frees the memory for all of
        // them at once.
        this.arena = Arena.ofShared();
        // Only the base is 8-byte aligned. Length prefixes follow variable-length payloads, so
        // they are read and written with the unaligned int layout.
        this.block = arena.allocate(capacityBytes, 8);
        this.blockBuffer = block.asByteBuffer();
        // The initial array is capped at 1024 slots and doubles when full. For example, maxEntries
        // 5000 starts at 1024, and the 1025th entry grows it to 2048.
        this.entryOffsets = new int[Math.min(maxEntries, 1024)];
        this.entryCount = 0;
        this.writePos = 0;
        this.closed = false;
    }

    /* ================================================================== */
    /*  Write path                                                         */
    /* ================================================================== */

    /**
     * Appends a payload byte array to the off-heap store.
     * Layout: [4-byte length prefix][payload bytes].
     *
     * @return the entry index (0-based) for later retrieval
     * @throws IllegalStateException if capacity exceeded
     */
    public int append(byte[] payload) {
        // Each entry takes 4 prefix bytes plus its payload, so a 100-byte payload uses 104 bytes.
        // The check runs before any state changes, so a rejected append leaves the store
        // untouched.
        int needed = HEADER_SIZE + payload.length;
        if (writePos + needed > capacity) {
            throw new IllegalStateException(
                    "OffHeapPayloadStore full: need " + needed + " bytes, available "
                            + (capacity - writePos));
        }

        // Grow entry offset array if needed
        if (entryCount >= entryOffsets.length) {
            int[] newOffsets = new int[entryOffsets.length * 2];
            System.arraycopy(entryOffsets, 0, newOffsets, 0, entryCount);
            entryOffsets = newOffsets;
        }

        int entryStart = writePos;
        // The entry offset points at the length prefix, not at the payload. getPayloadSegment
        // relies on that.
        entryOffsets[entryCount] = entryStart;

        // Write length prefix
        block.set(ValueLayout.JAVA_INT_UNALIGNED, writePos, payload.length);
        // The prefix is an int in native byte order (JAVA_INT_UNALIGNED).
        writePos += HEADER_SIZE;

        // Write payload
        MemorySegment.copy(
                MemorySegment.ofArray(payload), 0,
                block, writePos,
                payload.length);
        writePos += payload.length;

        // Post-increment returns the index just written, then counts it.
        return entryCount++;
    }

    /**
     * Appends a payload copied from a MemorySegment.
     *
     * @param source payload data (e.g., another arena's segment)
     * @return the entry index
     */
    public int append(MemorySegment source) {
        // The whole segment is copied. Its size becomes the int length prefix.
        int payloadLen = (int) source.byteSize();
        int needed = HEADER_SIZE + payloadLen;
        if (writePos + needed > capacity) {
            throw new IllegalStateException(
                    "OffHeapPayloadStore full: need " + needed + " bytes, available "
                            + (capacity - writePos));
        }

        if (entryCount >= entryOffsets.length) {
            int[] newOffsets = new int[entryOffsets.length * 2];
            System.arraycopy(entryOffsets, 0, newOffsets, 0, entryCount);
            entryOffsets = newOffsets;
        }

        // Same layout as append(byte[]): offset of the prefix, then prefix, then bytes.
        entryOffsets[entryCount] = writePos;
        block.set(ValueLayout.JAVA_INT_UNALIGNED, writePos, payloadLen);
        writePos += HEADER_SIZE;
        MemorySegment.copy(source, 0, block, writePos, payloadLen);
        writePos += payloadLen;

        return entryCount++;
    }

    /**
     * Appends a payload from a byte[] slice directly into the off-heap block,
     * without an intermediate byte[] copy.
     *
     * @param source       the byte[] to read from
     * @param srcOffset    offset in source to start reading
     * @param length       number of bytes to copy
     * @return the entry index
     */
    public int appendFromBuffer(byte[] source, int srcOffset, int length) {
        // Only length bytes starting at srcOffset are stored. The rest of source is ignored.
        int needed = HEADER_SIZE + length;
        if (writePos + needed > capacity) {
            throw new IllegalStateException(
                    "OffHeapPayloadStore full: need " + needed + " bytes, available "
                            + (capacity - writePos));
        }

        if (entryCount >= entryOffsets.length) {
            int[] newOffsets = new int[entryOffsets.length * 2];
            System.arraycopy(entryOffsets, 0, newOffsets, 0, entryCount);
            entryOffsets = newOffsets;
        }

        entryOffsets[entryCount] = writePos;

        // Write length prefix
        block.set(ValueLayout.JAVA_INT_UNALIGNED, writePos, length);
        writePos += HEADER_SIZE;

        // Copy directly from byte[] to off-heap block
        MemorySegment.copy(
                MemorySegment.ofArray(source), ValueLayout.JAVA_BYTE, srcOffset,
                block, ValueLayout.JAVA_BYTE, writePos,
                length);
        writePos += length;

        return entryCount++;
    }

    /**
     * Bulk-appends multiple payloads from a contiguous byte[] buffer.
     * Each payload is a <em>slice</em> of {@code payloadBuffer} described by
     * {@code (offset, length)} pairs and is written with its own length prefix.
     *
     * @param payloadBuffer     contiguous byte[] holding the payloads
     * @param offsets           start offsets of each payload in payloadBuffer (absolute, not relative)
     * @param lengths           byte length of each payload
     * @param count             number of payloads (entries to produce)
     * @param totalPayloadBytes sum of all payload lengths (pre-computed for one-shot capacity check)
     * @return the first entry index
     */
    public int appendBulkFromBuffer(byte[] payloadBuffer, int[] offsets,
                                    int[] lengths, int count, int totalPayloadBytes) {
        // One check covers the whole batch, so totalPayloadBytes must equal the sum of
        // lengths[0..count-1]. For example, 3 payloads totalling 50 bytes need 3*4 + 50 = 62
        // bytes.
        int totalNeeded = count * HEADER_SIZE + totalPayloadBytes;
        if (writePos + totalNeeded > capacity) {
            throw new IllegalStateException(
                    "OffHeapPayloadStore full: need " + totalNeeded + " bytes, available "
                            + (capacity - writePos));
        }

        // Grow entry offset array once for the whole batch
        int requiredCapacity = entryCount + count;
        if (requiredCapacity > entryOffsets.length) {
            // Doubling alone may fall short for a large batch. With 1024 slots, 1000 used and
            // count 3000, the array grows to 4000.
            int newLen = Math.max(entryOffsets.length * 2, requiredCapacity);
            int[] newArr = new int[newLen];
            System.arraycopy(entryOffsets, 0, newArr, 0, entryCount);
            entryOffsets = newArr;
        }

        // Entries of the batch get consecutive indices starting here.
        int firstIndex = entryCount;

        // Wrap payloadBuffer once as a heap segment for all slice copies
        MemorySegment heapSeg = MemorySegment.ofArray(payloadBuffer);

        // offsets[i] are absolute positions in payloadBuffer, so slices need not be adjacent or in
        // order.
        for (int i = 0; i < count; i++) {
            entryOffsets[entryCount] = writePos;
            int payloadLen = lengths[i];

            // Write length prefix
            block.set(ValueLayout.JAVA_INT_UNALIGNED, writePos, payloadLen);
            writePos += HEADER_SIZE;

            // Copy the payload slice into the off-heap block
            MemorySegment.copy(
                    heapSeg, ValueLayout.JAVA_BYTE, offsets[i],
                    block, ValueLayout.JAVA_BYTE, writePos,
                    payloadLen);
            writePos += payloadLen;

            entryCount++;
        }

        return firstIndex;
    }

    /**
     * Appends a contiguous raw block from a pre-assembled byte[] in a single bulk copy,
     * then records entry offsets pointing into the raw block.
     *
     * @param payloadBuffer contiguous byte[] with raw payload bytes
     * @param usedBytes     number of bytes used in the buffer
     * @param sourceOffsets array of relative offsets (within payloadBuffer) for each payload;
     *                      entries 0..count-1; must contain <em>count</em> valid offsets
     * @param count         number of payloads
     * @return the first entry index
     */
    public int appendContiguousBlock(byte[] payloadBuffer, int usedBytes,
                                     int[] sourceOffsets, int count) {
        // The block is copied byte for byte and no prefixes are added. For getPayloadSegment to
        // work, payloadBuffer must already hold a native-order 4-byte length at each
        // sourceOffsets[i], followed by that many bytes.
        if (writePos + usedBytes > capacity) {
            throw new IllegalStateException(
                    "OffHeapPayloadStore full: need " + usedBytes + " bytes, available "
                            + (capacity - writePos));
        }

        // Grow entry offset array
        int requiredCapacity = entryCount + count;
        if (requiredCapacity > entryOffsets.length) {
            int newLen = Math.max(entryOffsets.length * 2, requiredCapacity);
            int[] newArr = new int[newLen];
            System.arraycopy(entryOffsets, 0, newArr, 0, entryCount);
            entryOffsets = newArr;
        }

        int firstIndex = entryCount;
        // Taken before writePos moves. It is the shift applied to every source offset.
        int baseWritePos = writePos;

        // Single bulk copy: payloadBuffer (byte[]) → off-heap block
        MemorySegment.copy(
                MemorySegment.ofArray(payloadBuffer), 0L,
                block, baseWritePos,
                usedBytes);

        // Register entry offsets
        System.arraycopy(sourceOffsets, 0, entryOffsets, entryCount, count);
        // Adjust offsets by baseWritePos (source offsets are 0-based within payloadBuffer)
        if (baseWritePos != 0) {
            // Source offsets are rebased into the block. At base 4096, source offset 20 becomes
            // entry offset 4116.
            for (int i = entryCount; i < entryCount + count; i++) {
                entryOffsets[i] += baseWritePos;
            }
        }
        // Counters change only after the copy, so a copy failure leaves entryCount and writePos as
        // they were.
        entryCount += count;
        writePos += usedBytes;

        return firstIndex;
    }

    /**
     * Writes a raw contiguous block from a MemorySegment into this store's block.
     * Does NOT write length prefixes — assumes caller has pre-formatted the block.
     *
     * @param heapSeg    segment wrapping the contiguous payload buffer
     * @param usedBytes  number of bytes to copy
     * @return base write offset
     */
    public int writeRawBlock(MemorySegment heapSeg, int usedBytes) {
        // Only writePos moves. No entry is recorded, so these bytes are reachable through the
        // returned base and getContiguousPayload, not by index.
        if (writePos + usedBytes > capacity) {
            throw new IllegalStateException(
                    "OffHeapPayloadStore full: need " + usedBytes + " bytes, available "
                            + (capacity - writePos));
        }
        int base = writePos;
        // Copying always starts at offset 0 of heapSeg.
        MemorySegment.copy(heapSeg, 0, block, base, usedBytes);
        writePos += usedBytes;
        return base;
    }

    /**
     * Writes arbitrary bytes from a MemorySegment into this store's block <em>without</em>
     * any length-prefix formatting. Returns the write position where the bytes were placed.
     *
     * @param heapSeg   segment wrapping the source data to copy
     * @param srcOffset offset within heapSeg to start copying from
     * @param length    number of bytes to copy
     * @return base write offset where data was placed
     */
    public int writeFromSegment(MemorySegment heapSeg, int srcOffset, int length) {
        // Like writeRawBlock, but from an offset inside the source. It records no entry and writes
        // no prefix.
        if (writePos + length > capacity) {
            throw new IllegalStateException(
                    "OffHeapPayloadStore full: need " + length + " bytes, available "
                            + (capacity - writePos));
        }
        int pos = writePos;
        MemorySegment.copy(heapSeg, ValueLayout.JAVA_BYTE, srcOffset,
                block, ValueLayout.JAVA_BYTE, pos, length);
        writePos += length;
        return pos;
    }

    /**
     * Writes a contiguous raw block via direct ByteBuffer.put() — NO MemorySegment allocation.
     * Allocation-free variant of {@link #writeRawBlock(MemorySegment, int)}.
     *
     * @param src       source byte[] with raw payload bytes
     * @param srcOffset start offset in src
     * @param length    number of bytes to copy
     * @return base write offset
     */
    public int writeRawBlockFast(byte[] src, int srcOffset, int length) {
        if (writePos + length > capacity) {
            throw new IllegalStateException(
                    "OffHeapPayloadStore full: need " + length + " bytes, available "
                            + (capacity - writePos));
        }
        int base = writePos;
        // Absolute bulk put: copies straight from the array and leaves blockBuffer's position
        // alone.
        blockBuffer.put(base, src, srcOffset, length);
        writePos += length;
        return base;
    }

    /**
     * Writes bytes from a byte[] slice into this store's block without length-prefix formatting —
     * NO MemorySegment allocation.
     *
     * <p>The byte[] equivalent of {@link #writeFromSegment(MemorySegment, int, int)}.</p>
     *
     * @param src       source byte[]
     * @param srcOffset start offset in src
     * @param length    number of bytes to copy
     * @return base write offset
     */
    public int writeSliceFast(byte[] src, int srcOffset, int length) {
        if (writePos + length > capacity) {
            throw new IllegalStateException(
                    "OffHeapPayloadStore full: need " + length + " bytes, available "
                            + (capacity - writePos));
        }
        int pos = writePos;
        // Same behaviour as writeRawBlockFast. The two methods differ only in name.
        blockBuffer.put(pos, src, srcOffset, length);
        writePos += length;
        return pos;
    }

    /* ================================================================== */
    /*  Read path                                                          */
    /* ================================================================== */

    /**
     * Returns a MemorySegment slice for a contiguous block of payloads.
     */
    public MemorySegment getContiguousPayload(int entryOffset, int length) {
        // The slice is a view, not a copy, and becomes unusable once the store is closed. asSlice
        // checks bounds against the whole block, not against bytesUsed.
        return block.asSlice(entryOffset, length);
    }

    /**
     * Returns the payload bytes for the entry at the given index.
     * Reads the 4-byte length prefix, then slices the payload.
     */
    public MemorySegment getPayloadSegment(int index) {
        // Only entries registered through append* are indexable. Raw writes never are.
        if (index < 0 || index >= entryCount) {
            throw new IndexOutOfBoundsException("index=" + index + ", count=" + entryCount);
        }
        int offset = entryOffsets[index];
        // The stored prefix gives the payload length, so a 0 prefix yields an empty slice.
        int len = block.get(ValueLayout.JAVA_INT_UNALIGNED, offset);
        // The payload starts right after the 4-byte prefix.
        return block.asSlice(offset + HEADER_SIZE, len);
    }

    /**
     * Returns a copy of the payload bytes for the entry at the given index.
     */
    public byte[] getPayloadBytes(int index) {
        MemorySegment seg = getPayloadSegment(index);
        // Copies onto the heap, so the result stays valid after close, unlike the segment.
        return seg.toArray(ValueLayout.JAVA_BYTE);
    }

    /**
     * Returns the payload length (without the 4-byte prefix) for the given entry.
     */
    public int getPayloadLength(int index) {
        if (index < 0 || index >= entryCount) {
            throw new IndexOutOfBoundsException("index=" + index + ", count=" + entryCount);
        }
        // Reads the prefix directly, so no slice is created.
        return block.get(ValueLayout.JAVA_INT_UNALIGNED, entryOffsets[index]);
    }

    /* ================================================================== */
    /*  Arena reservation for direct writes into the block                */
    /* ================================================================== */

    /**
     * Checks that a contiguous region of {@code length} bytes is free in the off-heap block
     * and returns its start, <em>without</em> writing data or moving the write position.
     * Data must be written by the caller directly into the block, then committed with
     * {@link #commitReservation(int)}.
     *
     * @param length number of bytes to reserve
     * @return absolute offset within the block where the region starts
     * @throws IllegalStateException if capacity exceeded
     */
    public int reserveRegion(int length) {
        // writePos does not move, so two reservations without a commit return the same base.
        // commitReservation does not recheck capacity, so the caller must commit at most the
        // length that was checked here.
        if (writePos + length > capacity) {
            throw new IllegalStateException(
                    "OffHeapPayloadStore full: need " + length + " bytes, available "
                            + (capacity - writePos));
        }
        return writePos;
    }

    /**
     * Commits a reservation by advancing the write cursor.
     * Call after {@link #reserveRegion(int)} and subsequent data write.
     */
    public void commitReservation(int length) {
        // Bytes written below the new writePos count as used from here on.
        writePos += length;
    }

    /**
     * Returns the off-heap ByteBuffer for the entire block.
     * Use with {@code ByteBuffer.put(index, ...)} for direct writes into the block.
     */
    public ByteBuffer getBlockBuffer() {
        // The caller gets the live view of the block, not a copy. Bytes put past bytesUsed count
        // as used only after commitReservation or advanceWritePos covers them.
        return blockBuffer;
    }

    /**
     * Advances the write position by {@code length} bytes without writing anything.
     * Returns the base offset where the caller should write data directly
     * via {@link #getBlockBuffer()}.
     *
     * @param length number of bytes to reserve
     * @return absolute offset within the block where the caller should write
     * @throws IllegalStateException if capacity exceeded
     */
    public int advanceWritePos(int length) {
        if (writePos + length > capacity) {
            throw new IllegalStateException(
                    "OffHeapPayloadStore full: need " + length + " bytes, available "
                            + (capacity - writePos));
        }
        int base = writePos;
        // Unlike reserveRegion, the space is claimed immediately, so a later call cannot return
        // the same base.
        writePos += length;
        return base;
    }

    /* ================================================================== */
    /*  Accessors                                                          */
    /* ================================================================== */

    /** Current number of entries in the store. */
    public int entryCount() {
        return entryCount;
    }

    /** Get the full entry-offsets array. */
    public int[] getEntryOffsets() {
        // Returns the internal array itself. Its length can exceed entryCount, and after a later
        // growth an array returned earlier is no longer updated.
        return entryOffsets;
    }

    /** Total bytes written so far. */
    public int bytesUsed() {
        return writePos;
    }

    /** Total capacity in bytes. */
    public int capacity() {
        return capacity;
    }

    /** Available bytes remaining. */
    public int available() {
        // writePos never exceeds capacity, because every write path checks first.
        return capacity - writePos;
    }

    /** Whether this store has been closed. */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes the off-heap block and releases memory.
     * After calling, no further operations are allowed.
     */
    @Override
    public void close() {
        // A second close does nothing.
        if (closed) return;
        closed = true;
        // Frees the block. The block, blockBuffer and every slice handed out become inaccessible.
        arena.close();
    }
}
