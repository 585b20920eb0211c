package com.cydato.core.storage;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write-ahead log (WAL) with ByteBuffer serialization,
 * CRC32 checksums, crash recovery and commit markers.
 *
 * <p>Storage format per entry:
 * <pre>
 * ┌──────────┬──────────┬──────────┬──────────┬──────────┬──────────┐
 * │ magic(4) │ length(4)│ seq(8)   │ count(4) │ payload  │ crc32(4) │
 * └──────────┴──────────┴──────────┴──────────┴──────────┴──────────┘
 * </pre>
 *
 * <p>Write flow:
 * 1. Acquire write lock
 * 2. Write entry to file channel
 * 3. Optionally force to disk (fsync)
 * 4. Release lock
 *
 * <p>Entries are assembled into buffers via {@link NativeWalBuffer}.
 */
public final class WriteAheadLog implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(WriteAheadLog.class);

    // Entry structure constants
    public static final int ENTRY_MAGIC = 0x57414C01;     // "WAL\x01"
    public static final int COMMIT_MAGIC = 0x434D5401;    // "CMT\x01"
    public static final int ENTRY_HEADER_SIZE = 20;   // magic(4) + length(4) + seq(8) + count(4)
    public static final int CRC_SIZE = 4;
    public static final int COMMIT_MARKER_SIZE = 12; // magic(4) + seqno(8)

    private final Path walFile;
    private final RandomAccessFile raf;
    private final FileChannel channel;
    private final NativeWalBuffer nativeBuffer;
    private final ReentrantLock writeLock = new ReentrantLock();

    private long writePosition;
    private long nextSequence;
    private long lastCommittedSequence;

    /**
     * Pending write for group commit batching.
     */
    private record PendingWrite(ByteBuffer buffer, int size, long sequence, CompletableFuture<Long> future) {}

    private final List<PendingWrite> pendingWrites = new ArrayList<>();
    private static final int GROUP_COMMIT_THRESHOLD = 32;

    /**
     * Opens or creates a WAL file.
     *
     * @param dir       directory for the WAL file
     * @param segmentId segment ID (used as filename)
     * @throws IOException if the file cannot be opened
     */
    public WriteAheadLog(Path dir, long segmentId) throws IOException {
        // Zero-padding to 20 digits makes lexical order match numeric order for non-negative ids.
        // For example, 42 becomes 00000000000000000042.wal.
        this.walFile = dir.resolve(String.format("%020d.wal", segmentId));
        Files.createDirectories(dir);
        this.raf = new RandomAccessFile(walFile.toFile(), "rw");
        this.channel = raf.getChannel();
        this.nativeBuffer = new NativeWalBuffer();
        // Appends continue after the last intact record; scanForSequences trims any bytes after it.
        this.writePosition = channel.size();
        this.nextSequence = 0;
        // -1 means no commit marker has been seen.
        this.lastCommittedSequence = -1;

        // Scan existing entries to determine next sequence
        if (writePosition > 0) {
            scanForSequences();
        }

        log.debug("WAL opened: {} (position={}, nextSeq={}, lastCommitted={})",
                walFile, writePosition, nextSequence, lastCommittedSequence);
    }

    /**
     * Appends an entry assembled by NativeWalBuffer.
     * Returns immediately after the write (not fsync'd).
     *
     * @param batchData serialized event batch
     * @param eventCount number of events in batch
     * @return allocated sequence number
     * @throws IOException on write failure
     */
    public long append(byte[] batchData, int eventCount) throws IOException {
        writeLock.lock();
        try {
            // The sequence is taken before the write. If the write throws, this number is not
            // reused.
            long seq = nextSequence++;

            // Compute CRC32 checksum over header fields + payload
            int crcValue = entryCrc(batchData.length, seq, eventCount, batchData);

            // Use NativeWalBuffer to assemble the complete entry
            ByteBuffer directBuf = nativeBuffer.assembleEntry(
                ENTRY_MAGIC,
                batchData,
                seq,
                eventCount,
                crcValue
            );

            // Must equal the bytes assembleEntry produces: 20 header bytes + payload + 4 CRC
            // bytes, so a 100-byte payload takes 124 bytes. writePosition advances by this
            // computed size, not by what channel.write returns.
            int entrySize = ENTRY_HEADER_SIZE + batchData.length + CRC_SIZE;

            channel.write(directBuf, writePosition);
            writePosition += entrySize;

            log.debug("WAL append: seq={}, events={}, bytes={}", seq, eventCount, batchData.length);
            return seq;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Appends an entry and forces to disk (fsync).
     */
    public long appendSync(byte[] batchData, int eventCount) throws IOException {
        writeLock.lock();
        try {
            // ReentrantLock lets append take the lock again (hold count 2). fsync runs while the
            // lock is still held, so no other append can land between this entry's write and its
            // force.
            long seq = append(batchData, eventCount);
            channel.force(false);
            return seq;
        } finally {
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }

    /**
     * Commits an entry by writing a commit marker.
     */
    public void commit(long sequence) throws IOException {
        writeLock.lock();
        try {
            // Use NativeWalBuffer for commit marker serialization
            ByteBuffer directBuf = nativeBuffer.assembleCommitMarker(COMMIT_MAGIC, sequence);
            channel.write(directBuf, writePosition);
            writePosition += COMMIT_MARKER_SIZE;
            // Commit markers may arrive for any sequence in any order. max keeps the highest one
            // seen, matching scanForSequences.
            lastCommittedSequence = Math.max(lastCommittedSequence, sequence);
            log.debug("WAL commit: seq={}", sequence);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Commits and forces to disk.
     */
    public void commitSync(long sequence) throws IOException {
        writeLock.lock();
        try {
            commit(sequence);
            channel.force(false);
        } finally {
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }

    /**
     * Forces all buffered writes to disk.
     */
    public void flush() throws IOException {
        writeLock.lock();
        try {
            channel.force(false);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Recovers uncommitted entries from the WAL.
     * Returns entries that have no matching commit marker.
     *
     * @return list of uncommitted WAL entries
     */
    public List<WalEntry> recover() throws IOException {
        List<WalEntry> allEntries = new ArrayList<>();
        List<Long> committedSequences = new ArrayList<>();
        channel.position(0);

        long pos = 0;
        long fileSize = channel.size();

        // Both scans stop at the first record that is cut short, has a bad CRC or an unrecognized magic.
        // Bytes after that point are never interpreted.
        while (pos < fileSize) {
            if (pos + 4 > fileSize) break;

            // Read magic
            ByteBuffer magicBuf = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            channel.read(magicBuf, pos);
            magicBuf.flip();
            int magic = magicBuf.getInt();

            if (magic == ENTRY_MAGIC) {
                // The header must fit in the file before payloadLen can be read.
                if (pos + ENTRY_HEADER_SIZE > fileSize) break;
                ByteBuffer headerBuf = ByteBuffer.allocate(ENTRY_HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
                channel.read(headerBuf, pos);
                headerBuf.flip();
                headerBuf.getInt(); // magic already read
                int payloadLen = headerBuf.getInt();
                long seq = headerBuf.getLong();
                int eventCount = headerBuf.getInt();

                long totalEntrySize = ENTRY_HEADER_SIZE + payloadLen + CRC_SIZE;
                if (pos + totalEntrySize > fileSize) break;

                // Read payload
                ByteBuffer payloadBuf = ByteBuffer.allocate(payloadLen);
                channel.read(payloadBuf, pos + ENTRY_HEADER_SIZE);
                payloadBuf.flip();
                byte[] payload = new byte[payloadLen];
                payloadBuf.get(payload);

                // Read stored CRC
                ByteBuffer crcBuf = ByteBuffer.allocate(CRC_SIZE).order(ByteOrder.BIG_ENDIAN);
                channel.read(crcBuf, pos + ENTRY_HEADER_SIZE + payloadLen);
                crcBuf.flip();
                int storedCrc = crcBuf.getInt();

                // Verify CRC32 (matching append checksum format)
                int computedCrc = entryCrc(payloadLen, seq, eventCount, payload);

                // A checksum mismatch ends the scan. Entries after the bad record are not
                // returned, even if they are intact.
                if (storedCrc != computedCrc) {
                    log.warn("WAL CRC mismatch at seq={} pos={}, truncating", seq, pos);
                    break;
                }

                allEntries.add(new WalEntry(seq, eventCount, payload));
                pos += totalEntrySize;
            } else if (magic == COMMIT_MAGIC) {
                if (pos + COMMIT_MARKER_SIZE > fileSize) break;
                ByteBuffer commitBuf = ByteBuffer.allocate(COMMIT_MARKER_SIZE).order(ByteOrder.BIG_ENDIAN);
                channel.read(commitBuf, pos);
                commitBuf.flip();
                commitBuf.getInt(); // magic already read
                long seq = commitBuf.getLong();
                committedSequences.add(seq);
                pos += COMMIT_MARKER_SIZE;
            } else {
                // Unknown entry — stop recovery
                log.warn("WAL: unknown magic 0x{} at pos={}, stopping scan", Integer.toHexString(magic), pos);
                break;
            }
        }

        // Filter uncommitted entries
        List<WalEntry> uncommitted = allEntries.stream()
                .filter(e -> !committedSequences.contains(e.sequence()))
                .toList();

        log.info("WAL recovery: {} total entries, {} committed, {} to replay",
                allEntries.size(), committedSequences.size(), uncommitted.size());
        return uncommitted;
    }

    /**
     * Truncates all data, resetting the WAL.
     */
    public void truncate() throws IOException {
        writeLock.lock();
        try {
            // Sequences restart at 0 after truncation. force(true) also flushes metadata, so the
            // new zero length is durable.
            channel.truncate(0);
            channel.force(true);
            writePosition = 0;
            nextSequence = 0;
            lastCommittedSequence = -1;
            log.debug("WAL truncated: {}", walFile);
        } finally {
            writeLock.unlock();
        }
    }

    public long getNextSequence() { return nextSequence; }
    public long getLastCommittedSequence() { return lastCommittedSequence; }
    public long getWritePosition() { return writePosition; }
    public Path getWalFile() { return walFile; }

    /**
     * Get the native ByteBuffer serialization buffer for direct access.
     *
     * @return NativeWalBuffer instance
     */
    public NativeWalBuffer getNativeBuffer() { return nativeBuffer; }

    @Override
    public void close() throws IOException {
        try {
            // Forces with metadata before release. The nested finally blocks still close the
            // buffer, channel and file if force or the buffer close throws.
            channel.force(true);
        } finally {
            try {
                nativeBuffer.close();  // Release direct ByteBuffer
            } finally {
                channel.close();
                raf.close();
            }
        }
    }

    /**
     * Scans the WAL file to find the highest sequence number
     * and the highest committed sequence.
     */
    private void scanForSequences() throws IOException {
        long pos = 0;
        long fileSize = channel.size();

        while (pos < fileSize) {
            if (pos + 4 > fileSize) break;

            ByteBuffer magicBuf = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            channel.read(magicBuf, pos);
            magicBuf.flip();
            int magic = magicBuf.getInt();

            if (magic == ENTRY_MAGIC) {
                if (pos + ENTRY_HEADER_SIZE > fileSize) break;
                // Reads the 16 bytes after the magic: length(4) + seq(8) + count(4). The CRC is
                // checked so the scan stops at the same record as recover().
                ByteBuffer headerBuf = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
                channel.read(headerBuf, pos + 4); // skip magic
                headerBuf.flip();
                int payloadLen = headerBuf.getInt();
                long seq = headerBuf.getLong();
                int eventCount = headerBuf.getInt();
                long totalEntrySize = ENTRY_HEADER_SIZE + payloadLen + CRC_SIZE;
                if (pos + totalEntrySize > fileSize) break;
                if (!entryCrcMatches(pos, payloadLen, seq, eventCount)) break;
                // The next sequence is one past the highest seen. For example, entries 0..4 give
                // 5.
                nextSequence = Math.max(nextSequence, seq + 1);
                pos += totalEntrySize;
            } else if (magic == COMMIT_MAGIC) {
                if (pos + COMMIT_MARKER_SIZE > fileSize) break;
                ByteBuffer commitBuf = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
                channel.read(commitBuf, pos + 4);
                commitBuf.flip();
                long seq = commitBuf.getLong();
                lastCommittedSequence = Math.max(lastCommittedSequence, seq);
                pos += COMMIT_MARKER_SIZE;
            } else {
                break;
            }
        }
        if (pos < fileSize) {
            channel.truncate(pos);
        }
        writePosition = pos;
    }

    private boolean entryCrcMatches(long pos, int payloadLen, long seq, int eventCount) throws IOException {
        ByteBuffer payloadBuf = ByteBuffer.allocate(payloadLen);
        channel.read(payloadBuf, pos + ENTRY_HEADER_SIZE);
        payloadBuf.flip();
        ByteBuffer crcBuf = ByteBuffer.allocate(CRC_SIZE).order(ByteOrder.BIG_ENDIAN);
        channel.read(crcBuf, pos + ENTRY_HEADER_SIZE + payloadLen);
        crcBuf.flip();
        return crcBuf.getInt() == entryCrc(payloadLen, seq, eventCount, payloadBuf.array());
    }

    /**
     * CRC32 over the 20 header bytes rebuilt in big-endian order, followed by the payload. append
     * writes it and both scans check it, so the field order and byte order are kept here alone.
     * CRC32 returns an unsigned 32-bit value in a long; the cast keeps the low 32 bits, so it
     * compares equal to the int read back with getInt.
     */
    private static int entryCrc(int payloadLen, long seq, int eventCount, byte[] payload) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        ByteBuffer headerForCrc = ByteBuffer.allocate(ENTRY_HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
        headerForCrc.putInt(ENTRY_MAGIC);
        headerForCrc.putInt(payloadLen);
        headerForCrc.putLong(seq);
        headerForCrc.putInt(eventCount);
        headerForCrc.flip();
        crc.update(headerForCrc);
        crc.update(payload);
        return (int) crc.getValue();
    }

    /**
     * A recovered WAL entry.
     */
    public record WalEntry(long sequence, int eventCount, byte[] batchData) {}
}
