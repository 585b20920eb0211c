package com.cydato.core.storage;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

/**
 * Memory-mapped index file mapping relative offsets to byte positions.
 *
 * <p>Each entry is 12 bytes: [4-byte relative offset][8-byte byte position]</p>
 *
 * <p>Lookups use a binary search over the sorted entries.</p>
 */
public class OffsetIndex implements Closeable {

    /** Each entry: 4-byte relative offset + 8-byte byte position = 12 bytes. */
    static final int ENTRY_SIZE = 12;

    private final Path file;
    private final long baseOffset;
    private MappedByteBuffer mmap;
    private volatile int entries;
    private final int maxEntries;

    public OffsetIndex(Path file, long baseOffset, int maxFileSize) throws IOException {
        this.file = file;
        this.baseOffset = baseOffset;
        // The file size is rounded down to whole entries. For example, 1000 bytes allow 83 entries
        // (996 bytes).
        this.maxEntries = maxFileSize / ENTRY_SIZE;

        long mapSize = (long) maxEntries * ENTRY_SIZE;

        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw");
             FileChannel channel = raf.getChannel()) {

            long existingSize = raf.length();
            // The entry count comes from the file length, which trimToValidSize sets to entries *
            // 12. A file still at full mapped size was not trimmed (an unclean shutdown) and is
            // counted below instead.
            this.entries = (int) (existingSize / ENTRY_SIZE);

            if (existingSize < mapSize) {
                // The file is extended first so the mapping does not cover space past the end of
                // the file.
                raf.setLength(mapSize);
            }

            // The mapping stays valid after the channel and file are closed by the try block.
            this.mmap = channel.map(FileChannel.MapMode.READ_WRITE, 0, mapSize);
            if (existingSize >= mapSize) {
                // Written entries ascend in position, from 0 at the first; unwritten ones read as
                // zeros. A repeated position (one large frame) ends the count early, costing only
                // a longer scan.
                int n = Math.min(1, maxEntries);
                while (n < maxEntries && mmap.getLong(n * ENTRY_SIZE + Integer.BYTES)
                        > mmap.getLong((n - 1) * ENTRY_SIZE + Integer.BYTES)) {
                    n++;
                }
                this.entries = n;
            }
        }
    }

    /** Drops the entries at or past {@code absoluteOffset}: events a crash lost before the log had them. */
    void truncateTo(long absoluteOffset) {
        while (entries > 0 && baseOffset + mmap.getInt((entries - 1) * ENTRY_SIZE) >= absoluteOffset) {
            entries--;
        }
    }

    /**
     * Appends an offset→position mapping entry. Ignored once the index is full.
     */
    public void append(long absoluteOffset, long position) {
        // A full index drops new entries without error. Lookups then resolve to the last stored
        // entry.
        if (entries >= maxEntries) return;

        // Binary search needs appends in ascending offset order. The offset is stored relative to
        // baseOffset as an int.
        int relativeOffset = (int) (absoluteOffset - baseOffset);
        int writePos = entries * ENTRY_SIZE;
        mmap.putInt(writePos, relativeOffset);
        // The position follows the 4-byte offset inside the same 12-byte entry.
        mmap.putLong(writePos + Integer.BYTES, position);
        entries++;
    }

    /**
     * Looks up the byte position of the largest indexed offset &le; absoluteOffset
     * using binary search.
     * @return the byte position, or -1 if no such entry exists.
     */
    public long lookup(long absoluteOffset) {
        if (entries == 0) return -1;

        int targetRelative = (int) (absoluteOffset - baseOffset);

        int lo = 0, hi = entries - 1;
        int best = -1;

        while (lo <= hi) {
            // This form of the midpoint avoids int overflow of lo + hi.
            int mid = lo + (hi - lo) / 2;
            int midRelOffset = mmap.getInt(mid * ENTRY_SIZE);

            // Floor search: keep the match and continue right, ending at the largest offset ≤
            // target.
            if (midRelOffset <= targetRelative) {
                best = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }

        if (best < 0) return -1;
        return mmap.getLong(best * ENTRY_SIZE + Integer.BYTES);
    }

    /**
     * Finds the largest indexed offset &le; absoluteOffset using floor binary search.
     * Returns the base offset if there is no such entry.
     */
    public long lookupFloorOffset(long absoluteOffset) {
        // Unlike lookup, an empty index or a target below every entry yields baseOffset, not -1.
        if (entries == 0) return baseOffset;

        int targetRelative = (int) (absoluteOffset - baseOffset);
        int lo = 0, hi = entries - 1;
        int best = -1;

        while (lo <= hi) {
            int mid = lo + (hi - lo) / 2;
            int midRelOffset = mmap.getInt(mid * ENTRY_SIZE);

            if (midRelOffset <= targetRelative) {
                best = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }

        if (best < 0) return baseOffset;
        return baseOffset + mmap.getInt(best * ENTRY_SIZE);
    }

    public int entries() { return entries; }

    public boolean isEmpty() { return entries == 0; }

    public long baseOffset() { return baseOffset; }

    public Path file() { return file; }

    /** Force flush of memory-mapped pages to disk (msync). */
    public void flush() {
        if (mmap != null) {
            mmap.force();
        }
    }

    /**
     * Truncates the index file to its valid size (entries * ENTRY_SIZE).
     */
    public void trimToValidSize() throws IOException {
        flush();
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
            // Drops the unused mapped tail so the next open counts entries from the length.
            raf.setLength((long) entries * ENTRY_SIZE);
        }
    }

    @Override
    public void close() throws IOException {
        // close trims the file. mmap is only dropped, so the mapping is released when it is
        // garbage-collected.
        trimToValidSize();
        mmap = null;
    }
}
