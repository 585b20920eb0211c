package com.cydato.core.storage;

import java.nio.ByteBuffer;

/**
 * Aligned direct ByteBuffer allocator (4KB alignment by default).
 */
public final class AlignedBuffer {

    public static final int DEFAULT_ALIGNMENT = 4096;

    private final int alignment;

    public AlignedBuffer() {
        this(DEFAULT_ALIGNMENT);
    }

    public AlignedBuffer(int alignment) {
        // A power of two is required because alignUp and isAligned use bit masks; x & (x - 1) is
        // zero only for powers of two.
        if (alignment <= 0 || (alignment & (alignment - 1)) != 0) {
            throw new IllegalArgumentException("Alignment must be a positive power of 2, got " + alignment);
        }
        this.alignment = alignment;
    }

    /**
     * Allocates a direct ByteBuffer of at least the requested capacity,
     * rounded up to the next multiple of alignment.
     * The buffer's position/limit covers the full aligned capacity.
     */
    public ByteBuffer allocate(int minCapacity) {
        // Only the capacity is rounded; the memory address is whatever allocateDirect returns.
        int aligned = alignUp(minCapacity);
        return ByteBuffer.allocateDirect(aligned);
    }

    /**
     * Rounds value up to the next multiple of alignment.
     */
    public int alignUp(int value) {
        // With alignment 4096, 5000 becomes 8192, 4096 stays 4096, and 0 stays 0.
        return (value + alignment - 1) & ~(alignment - 1);
    }

    /**
     * Rounds value up to the next multiple of alignment.
     */
    public long alignUp(long value) {
        // The mask is built as a long so results above the int range keep their high bits.
        return (value + alignment - 1) & ~((long) alignment - 1);
    }

    /**
     * Returns true if the given value is aligned to this alignment boundary.
     */
    public boolean isAligned(long value) {
        return (value & (alignment - 1)) == 0;
    }

    public int alignment() {
        return alignment;
    }

    /**
     * Allocates a buffer and copies existing data into it, padding to alignment.
     */
    public ByteBuffer wrapAligned(byte[] data) {
        ByteBuffer buf = allocate(data.length);
        buf.put(data);
        // Fill padding with zeros
        while (buf.position() < buf.capacity()) {
            buf.put((byte) 0);
        }
        // After the flip, the limit is the padded capacity, not data.length; 10 bytes yield a
        // limit of 4096.
        buf.flip();
        return buf;
    }
}
