package com.cydato.core.storage;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

/**
 * Memory-mapped time index for time-based consumer seeking.
 * <p>
 * Each entry is 12 bytes: [timestamp:8][relativeOffset:4].
 * Entries are expected to be appended in timestamp order (monotonically increasing).
 * Supports binary search for efficient lookup of the first offset at or after a given timestamp.
 * <p>
 * Layout:
 * <pre>
 * ┌────────────────────────────────────┐
 * │ Entry 0: [timestamp:8][relOff:4]   │  12 bytes
 * │ Entry 1: [timestamp:8][relOff:4]   │  12 bytes
 * │ Entry 2: [timestamp:8][relOff:4]   │  12 bytes
 * │ ...                                │
 * └────────────────────────────────────┘
 * Max entries = maxFileSize / 12
 * </pre>
 */
public class TimeIndex implements Closeable {

    /**
     * The fixed width puts entry i at byte i * 12 with no header.
     */
    static final int ENTRY_SIZE = 12; // 8 bytes timestamp + 4 bytes relative offset

    private final Path file;
    private final long baseOffset;
    private MappedByteBuffer mmap;
    private int entries;
    private final int maxEntries;

    /**
     * Create or recover a TimeIndex file.
     *
     * @param file        the index file path
     * @param baseOffset  the base offset of the segment this index belongs to
     * @param maxFileSize maximum file size (used to compute max entries)
     */
    public TimeIndex(Path file, long baseOffset, int maxFileSize) throws IOException {
        this.file = file;
        this.baseOffset = baseOffset;
        // Example: maxFileSize 10,000 gives 833 entries and a 9,996-byte mapping.
        this.maxEntries = maxFileSize / ENTRY_SIZE;

        long mapSize = (long) maxEntries * ENTRY_SIZE;

        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw");
             FileChannel channel = raf.getChannel()) {

            long existingSize = raf.length();
            // The entry count is recovered from the file length. A file trimmed by close holds
            // exactly its written entries; one still at full size (an unclean shutdown) is counted
            // below instead.
            this.entries = (int) (existingSize / ENTRY_SIZE);

            if (existingSize < mapSize) {
                raf.setLength(mapSize);
            }

            // The mapping stays valid after the channel and file are closed by try-with-resources.
            this.mmap = channel.map(FileChannel.MapMode.READ_WRITE, 0, mapSize);
            if (existingSize >= mapSize) {
                // Unwritten entries read as a zero timestamp.
                int n = 0;
                while (n < maxEntries && mmap.getLong(n * ENTRY_SIZE) != 0) {
                    n++;
                }
                this.entries = n;
            }
        }
    }

    /** Drops the entries at or past {@code absoluteOffset}: events a crash lost before the log had them. */
    void truncateTo(long absoluteOffset) {
        while (entries > 0 && baseOffset + mmap.getInt((entries - 1) * ENTRY_SIZE + 8) >= absoluteOffset) {
            entries--;
        }
    }

    /**
     * Record a timestamp-to-offset entry. Ignored once the index is full.
     *
     * @param timestampMs    the timestamp to record
     * @param absoluteOffset the absolute offset for that timestamp
     */
    public void append(long timestampMs, long absoluteOffset) {
        // Once full, later timestamps are dropped, and lookups past the last recorded timestamp
        // return -1.
        if (entries >= maxEntries) {
            return; // index full
        }
        // Stored relative to baseOffset so it fits in 4 bytes.
        int relativeOffset = (int) (absoluteOffset - baseOffset);
        int writePos = entries * ENTRY_SIZE;
        mmap.putLong(writePos, timestampMs);
        mmap.putInt(writePos + 8, relativeOffset);
        entries++;
    }

    /**
     * Lookup the first absolute offset at or after the given timestamp.
     * Uses binary search for O(log n) lookup.
     *
     * @param targetTimestampMs the timestamp to seek
     * @return the absolute offset of the first event with timestamp >= targetTimestampMs,
     *         or -1 if no such entry exists
     */
    public long lookupOffset(long targetTimestampMs) {
        if (entries == 0) {
            return -1;
        }

        int lo = 0;
        int hi = entries - 1;
        int best = -1;

        // Lower-bound binary search, correct only if timestamps ascend. Among equal timestamps the
        // earliest entry wins. Example: [100, 200, 300] with target 150 gives entry 1; target 400
        // gives -1.
        while (lo <= hi) {
            int mid = lo + (hi - lo) / 2;
            long midTimestamp = mmap.getLong(mid * ENTRY_SIZE);

            if (midTimestamp >= targetTimestampMs) {
                best = mid;
                hi = mid - 1;
            } else {
                lo = mid + 1;
            }
        }

        if (best < 0) {
            return -1;
        }

        int relativeOffset = mmap.getInt(best * ENTRY_SIZE + 8);
        return baseOffset + relativeOffset;
    }

    /**
     * Get the latest timestamp in the index.
     *
     * @return the timestamp of the most recent entry, or -1 if empty
     */
    public long latestTimestamp() {
        if (entries == 0) {
            return -1;
        }
        // The last entry is the latest only because appends arrive in timestamp order.
        return mmap.getLong((entries - 1) * ENTRY_SIZE);
    }

    /**
     * Get the earliest timestamp in the index.
     *
     * @return the timestamp of the first entry, or -1 if empty
     */
    public long earliestTimestamp() {
        if (entries == 0) {
            return -1;
        }
        return mmap.getLong(0);
    }

    /**
     * Get the number of entries in this index.
     */
    public int entries() {
        return entries;
    }

    /**
     * Check if the index is empty.
     */
    public boolean isEmpty() {
        return entries == 0;
    }

    /**
     * Get the base offset this index belongs to.
     */
    public long baseOffset() {
        return baseOffset;
    }

    /**
     * Get the index file path.
     */
    public Path file() {
        return file;
    }

    /**
     * Force dirty pages to disk.
     */
    public void flush() {
        if (mmap != null) {
            mmap.force();
        }
    }

    /**
     * Trim the file to the actual used size.
     */
    public void trimToValidSize() throws IOException {
        flush();
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
            // Shrinking to the used size lets the constructor recover the entry count from the
            // length on reopen.
            raf.setLength((long) entries * ENTRY_SIZE);
        }
    }

    @Override
    public void close() throws IOException {
        trimToValidSize();
        // The mapping is released when the buffer is garbage-collected
        mmap = null;
    }
}
