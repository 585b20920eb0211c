package com.cydato.core.cluster;

import com.cydato.common.util.FileBackup;
import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent write-ahead log for controller Raft state.
 *
 * <h3>File layout</h3>
 * <pre>
 *  ┌─────────────────────────────────────────────────────────┐
 *  │  Header (fixed 512 bytes)                               │
 *  │  ┌──────────┬──────────┬──────────┬──────────┬────────┐ │
 *  │  │ magic(4) │ term(8)  │ votedFor │ commitIdx│ (pad)  │ │
 *  │  └──────────┴──────────┴──────────┴──────────┴────────┘ │
 *  ├─────────────────────────────────────────────────────────┤
 *  │  Entry 0:  [magic(4)] [length(4)] [data...] [crc32(4)] │
 *  │  Entry 1:  [magic(4)] [length(4)] [data...] [crc32(4)] │
 *  │  ...                                                    │
 *  └─────────────────────────────────────────────────────────┘
 * </pre>
 *
 * <h3>Durability guarantees</h3>
 * <ul>
 *   <li>Every {@link #append} call forces to disk before returning</li>
 *   <li>Header (currentTerm, votedFor) is persisted via
 *       {@link #persistTermAndVote}</li>
 *   <li>CRC32 checksums per entry detect torn writes on crash recovery</li>
 *   <li>The header also holds the compaction boundary (index and term) after commitIdx</li>
 * </ul>
 *
 * @see ControllerLogEntry
 */
public final class ControllerRaftLog implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(ControllerRaftLog.class);

    /** Magic number for the WAL file header. */
    public static final int FILE_MAGIC = 0x53_46_57_41;  // "SFWA"

    /** Magic number for each entry (detects corruption). */
    public static final int ENTRY_MAGIC = 0x43_52_4C_01;  // "CRL" + 0x01

    /** Header size in bytes. */
    private static final int HEADER_SIZE = 512;

    /** Entry overhead: magic(4) + length(4) + crc(4) = 12 bytes. */
    private static final int ENTRY_OVERHEAD = 12;

    private final Path logFile;
    private final RandomAccessFile raf;
    private final FileChannel channel;
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock writeLock = rwLock.writeLock();
    private final Lock readLock = rwLock.readLock();

    /** In-memory copy of all entries. */
    private final List<ControllerLogEntry> entries = new ArrayList<>();

    /** Current elected term. */
    private long currentTerm;

    /** Candidate ID this node voted for in the current term (null if none). */
    private String votedFor;

    /** Index of highest log entry known to be committed. */
    private long commitIndex = -1;

    /** Write position (byte offset) for the next entry. */
    private long writePosition;

    /**
     * The highest log index that has been compacted (truncated).
     *
     * <p>Initialized to -1, meaning no compaction has occurred.</p>
     */
    private long compactedThroughIndex = -1;

    /**
     * The term of the compacted entry at {@link #compactedThroughIndex}.
     * Stored so {@link #getTermAt(long)} can return the correct value
     * when a consistency check requests the compacted entry's term.
     */
    private long compactedThroughTerm = 0;

    // ── Construction ────────────────────────────────────────────────────

    /**
     * Open or create a controller Raft log file.
     *
     * @param directory the directory for the WAL file
     * @throws IOException if the file cannot be opened
     */
    public ControllerRaftLog(Path directory) throws IOException {
        Files.createDirectories(directory);
        this.logFile = directory.resolve("controller.wal");
        FileBackup.restoreIfLeft(logFile);
        // Existence is checked before the "rw" open, which creates the file if it is absent.
        boolean existing = Files.exists(logFile);

        this.raf = new RandomAccessFile(logFile.toFile(), "rw");
        this.channel = raf.getChannel();

        // A file shorter than the header has no readable state and is initialized as new.
        if (existing && channel.size() >= HEADER_SIZE) {
            readHeader();
            recoverEntries();
        } else {
            // Initialize new file
            currentTerm = 0;
            votedFor = null;
            // The first entry starts right after the 512-byte header.
            writePosition = HEADER_SIZE;
            writeHeader();
            // force(true) also flushes metadata, so the new file and its size reach disk.
            channel.force(true);
        }

        log.info("ControllerRaftLog opened: {} (term={}, votedFor={}, entries={}, commitIndex={})",
                logFile, currentTerm, votedFor, entries.size(), commitIndex);
    }

    // ── Term and Vote Persistence ───────────────────────────────────────

    /** Get the current Raft term. */
    public long getCurrentTerm() {
        return currentTerm;
    }

    /** Get who we voted for in the current term (null if none). */
    public String getVotedFor() {
        return votedFor;
    }

    /**
     * Persist the current term and vote to disk.
     * Must be called BEFORE responding to vote requests (Raft safety).
     */
    public void persistTermAndVote(long term, String candidateId) throws IOException {
        writeLock.lock();
        try {
            this.currentTerm = term;
            this.votedFor = candidateId;
            writeHeader();
            // The header is rewritten in place at offset 0, so the file length does not change.
            channel.force(false);  // Only need to flush the header
        } finally {
            writeLock.unlock();
        }
    }

    // ── Append ──────────────────────────────────────────────────────────

    /**
     * Append a new entry to the log. Forces to disk before returning.
     *
     * @param entry the entry to append (index must equal getLastIndex() + 1)
     * @return the entry's index
     * @throws IOException if the write fails
     */
    public long append(ControllerLogEntry entry) throws IOException {
        writeLock.lock();
        try {
            // This entry encoding is repeated in appendAll and rewriteLog, and parsed in
            // recoverEntries. A format change must be made in all four places.
            byte[] serialized = entry.serialize();
            CRC32 crc = new CRC32();
            crc.update(serialized);
            // CRC32 gives an unsigned 32-bit value as a long. The cast keeps the low 32 bits,
            // which is what recovery compares as an int.
            int checksum = (int) crc.getValue();

            // Write: [magic(4)] [length(4)] [data(N)] [crc(4)]
            ByteBuffer buf = ByteBuffer.allocate(ENTRY_OVERHEAD + serialized.length)
                    .order(ByteOrder.BIG_ENDIAN);
            buf.putInt(ENTRY_MAGIC);
            buf.putInt(serialized.length);
            buf.put(serialized);
            buf.putInt(checksum);
            buf.flip();

            channel.write(buf, writePosition);
            // The offset advances by 12 + N. For example, a first entry with 20 data bytes starts
            // at 512 and the next one starts at 544.
            writePosition += ENTRY_OVERHEAD + serialized.length;
            channel.force(false);  // Durable before returning

            // The entry joins the in-memory list only after the force has returned.
            entries.add(entry);
            log.debug("WAL append: index={}, term={}, cmd={}",
                    entry.index(), entry.term(), entry.command());
            return entry.index();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Append multiple entries with a single fsync for the batch.
     *
     * @param newEntries entries to append
     * @throws IOException if the write fails
     */
    public void appendAll(List<ControllerLogEntry> newEntries) throws IOException {
        // An empty batch returns without taking the lock or touching the file.
        if (newEntries.isEmpty()) return;

        writeLock.lock();
        try {
            for (ControllerLogEntry entry : newEntries) {
                byte[] serialized = entry.serialize();
                CRC32 crc = new CRC32();
                crc.update(serialized);
                int checksum = (int) crc.getValue();

                ByteBuffer buf = ByteBuffer.allocate(ENTRY_OVERHEAD + serialized.length)
                        .order(ByteOrder.BIG_ENDIAN);
                buf.putInt(ENTRY_MAGIC);
                buf.putInt(serialized.length);
                buf.put(serialized);
                buf.putInt(checksum);
                buf.flip();

                channel.write(buf, writePosition);
                writePosition += ENTRY_OVERHEAD + serialized.length;
                entries.add(entry);
            }
            // Entries are already in the in-memory list here. The batch is durable only once this
            // force returns.
            channel.force(false);  // Single fsync for the whole batch
        } finally {
            writeLock.unlock();
        }
    }

    // ── Read ────────────────────────────────────────────────────────────

    /**
     * Get an entry by index.
     *
     * @param index the log index
     * @return the entry, or null if not found
     */
    public ControllerLogEntry getEntry(long index) {
        readLock.lock();
        try {
            // This is a linear scan that returns the first entry with a matching index.
            for (ControllerLogEntry e : entries) {
                if (e.index() == index) return e;
            }
            return null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get all entries starting from a given index (inclusive).
     *
     * @param fromIndex start index
     * @return list of entries
     */
    public List<ControllerLogEntry> getEntries(long fromIndex) {
        readLock.lock();
        try {
            List<ControllerLogEntry> result = new ArrayList<>();
            for (ControllerLogEntry e : entries) {
                if (e.index() >= fromIndex) result.add(e);
            }
            return result;
        } finally {
            readLock.unlock();
        }
    }

    /** Get the last entry in the log. */
    public ControllerLogEntry getLastEntry() {
        readLock.lock();
        try {
            return entries.isEmpty() ? null : entries.getLast();
        } finally {
            readLock.unlock();
        }
    }

    /** Get the last log index (the compaction boundary, or -1, if empty). */
    public long getLastIndex() {
        readLock.lock();
        try {
            // An empty list gives the last compacted index, so indexes continue past a snapshot;
            // -1 when nothing was ever compacted.
            return entries.isEmpty() ? compactedThroughIndex : entries.getLast().index();
        } finally {
            readLock.unlock();
        }
    }

    /** Get the last log term (the compaction boundary's, or 0, if empty). */
    public long getLastTerm() {
        readLock.lock();
        try {
            return entries.isEmpty() ? compactedThroughTerm : entries.getLast().term();
        } finally {
            readLock.unlock();
        }
    }

    /** Get the number of entries in the log. */
    public int size() {
        readLock.lock();
        try {
            return entries.size();
        } finally {
            readLock.unlock();
        }
    }

    /** Get the commit index. */
    public long getCommitIndex() {
        return commitIndex;
    }

    /**
     * Update the commit index and persist it.
     *
     * @param newCommitIndex the new commit index
     */
    public void setCommitIndex(long newCommitIndex) throws IOException {
        writeLock.lock();
        try {
            this.commitIndex = newCommitIndex;
            writeHeader();
            channel.force(false);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Truncate entries from the given index (inclusive).
     * Used when a leader sends entries that conflict with our log.
     *
     * @param fromIndex first index to remove
     */
    public void truncateFrom(long fromIndex) throws IOException {
        writeLock.lock();
        try {
            // The file is rewritten even when no entry matched fromIndex.
            entries.removeIf(e -> e.index() >= fromIndex);
            // Physical truncation: rewrite the file without those entries.
            rewriteLog();
            log.info("WAL truncated from index {}", fromIndex);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Compact the log by truncating entries before the given index.
     * Entries up to (and including) {@code throughIndex} are removed from
     * the in-memory list and the on-disk file is rewritten without them.
     *
     * <p>This method also records the compaction boundary (index and term)
     * in the header so that {@link #getTermAt(long)} can still answer for the
     * compacted index, also after a restart.</p>
     *
     * @param throughIndex last index to remove (inclusive)
     * @param throughTerm  the term of the entry at {@code throughIndex}
     * @return the number of entries removed
     */
    public int truncateBefore(long throughIndex, long throughTerm) throws IOException {
        writeLock.lock();
        try {
            int before = entries.size();
            entries.removeIf(e -> e.index() <= throughIndex);
            int removed = before - entries.size();
            // The boundary also moves when no entry was at or below throughIndex, as after an
            // InstallSnapshot onto a shorter log; otherwise the boundary and file stay unchanged.
            if (removed > 0 || throughIndex > compactedThroughIndex) {
                // Record the compaction boundary so consistency checks
                // can still resolve the term at this point.
                this.compactedThroughIndex = throughIndex;
                this.compactedThroughTerm = throughTerm;
                rewriteLog();
                log.info("WAL compacted: removed {} entries through index {} (term={}), {} remaining",
                        removed, throughIndex, throughTerm, entries.size());
            }
            return removed;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Compact the log by truncating entries before the given index.
     * The term of the compacted entry is looked up automatically.
     *
     * @param throughIndex last index to remove (inclusive)
     * @return the number of entries removed
     * @see #truncateBefore(long, long)
     */
    public int truncateBefore(long throughIndex) throws IOException {
        // The term lookup takes and releases its own read lock before the write lock is taken. An
        // unknown index passes term 0.
        long term = getTermAt(throughIndex);
        return truncateBefore(throughIndex, term);
    }

    /**
     * Get entries that are committed (up to commitIndex).
     */
    public List<ControllerLogEntry> getCommittedEntries() {
        readLock.lock();
        try {
            List<ControllerLogEntry> result = new ArrayList<>();
            for (ControllerLogEntry e : entries) {
                // With commitIndex -1, no entry qualifies and the list is empty.
                if (e.index() <= commitIndex) result.add(e);
            }
            return result;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get entries after commitIndex.
     */
    public List<ControllerLogEntry> getUncommittedEntries() {
        readLock.lock();
        try {
            List<ControllerLogEntry> result = new ArrayList<>();
            for (ControllerLogEntry e : entries) {
                if (e.index() > commitIndex) result.add(e);
            }
            return result;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get the term at the given log index.
     *
     * @param index the log index
     * @return the term at that index, or 0 if not found
     */
    public long getTermAt(long index) {
        readLock.lock();
        try {
            // The read lock is reentrant, so the nested lock inside getEntry does not block.
            ControllerLogEntry entry = getEntry(index);
            if (entry != null) return entry.term();
            // Fall back to the compacted boundary if this index was truncated.
            if (index == compactedThroughIndex && compactedThroughTerm > 0) {
                return compactedThroughTerm;
            }
            // 0 also means "not found", so a caller cannot tell it apart from a real term 0.
            return 0;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Return the index of the highest compacted (truncated) entry.
     * Returns -1 if no compaction has occurred.
     */
    public long getCompactedThroughIndex() {
        return compactedThroughIndex;
    }

    /**
     * Return the term of the entry at {@link #getCompactedThroughIndex()}.
     * Returns 0 if no compaction has occurred.
     */
    public long getCompactedThroughTerm() {
        return compactedThroughTerm;
    }

    /**
     * Return the first index currently in the log, or -1 if empty.
     */
    public long getFirstIndex() {
        readLock.lock();
        try {
            return entries.isEmpty() ? -1 : entries.getFirst().index();
        } finally {
            readLock.unlock();
        }
    }

    // ── Lifecycle ───────────────────────────────────────────────────────

    @Override
    public void close() throws IOException {
        try {
            // The channel and file are closed in finally, so they are released even if the force
            // throws.
            channel.force(true);
        } finally {
            channel.close();
            raf.close();
        }
    }

    /** Get the log file path. */
    public Path getLogFile() {
        return logFile;
    }

    // ── Internal I/O ────────────────────────────────────────────────────

    private void writeHeader() throws IOException {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
        // Fixed fields take 4 + 8 + 2 + 8 + 16 = 38 bytes, leaving 474 bytes for the vote. A longer
        // UTF-8 votedFor makes the buffer throw BufferOverflowException.
        header.putInt(FILE_MAGIC);
        header.putLong(currentTerm);

        // Write votedFor as a length-prefixed string
        byte[] votedBytes = votedFor != null ? votedFor.getBytes(StandardCharsets.UTF_8) : new byte[0];
        // The length is stored as an unsigned 16-bit value and read back with & 0xFFFF.
        header.putShort((short) votedBytes.length);
        header.put(votedBytes);

        // commitIndex has no fixed offset; it follows the vote bytes. With a 2-byte vote it sits
        // at offset 16.
        header.putLong(commitIndex);
        // The compaction boundary follows, so the consistency check at it still holds after a restart.
        header.putLong(compactedThroughIndex);
        header.putLong(compactedThroughTerm);
        // Remaining header bytes are zeroed
        header.position(HEADER_SIZE);
        header.flip();

        channel.write(header, 0);
    }

    private void readHeader() throws IOException {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
        channel.read(header, 0);
        header.flip();

        int magic = header.getInt();
        if (magic != FILE_MAGIC) {
            throw new IOException("Invalid WAL file magic: 0x" + Integer.toHexString(magic));
        }

        currentTerm = header.getLong();

        // A zero length maps back to null, so an empty-string vote and no vote read back the same.
        int voteLen = header.getShort() & 0xFFFF;
        if (voteLen > 0) {
            byte[] voteBytes = new byte[voteLen];
            header.get(voteBytes);
            votedFor = new String(voteBytes, StandardCharsets.UTF_8);
        } else {
            votedFor = null;
        }

        commitIndex = header.getLong();
        compactedThroughIndex = header.getLong();
        compactedThroughTerm = header.getLong();
    }

    private void recoverEntries() throws IOException {
        long pos = HEADER_SIZE;
        long fileSize = channel.size();
        int recovered = 0;
        int corrupted = 0;

        // Each loop needs at least magic, length and CRC (12 bytes) ahead of pos. A shorter tail
        // ends the loop and is cut off by the truncate below.
        while (pos + ENTRY_OVERHEAD <= fileSize) {
            // Read magic + length
            ByteBuffer headerBuf = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
            channel.read(headerBuf, pos);
            headerBuf.flip();

            int magic = headerBuf.getInt();
            if (magic != ENTRY_MAGIC) {
                log.warn("WAL: unexpected magic 0x{} at pos={}, stopping recovery",
                        Integer.toHexString(magic), pos);
                // A wrong magic is logged but not counted in the corrupted total.
                break;
            }

            int dataLength = headerBuf.getInt();
            // The entry needs 12 + dataLength bytes from pos. For example, 100 data bytes at pos
            // 512 need 112 bytes, so the file must be at least 624 bytes long.
            if (dataLength < 0 || pos + ENTRY_OVERHEAD + dataLength > fileSize) {
                log.warn("WAL: truncated entry at pos={} (need {} bytes, have {})",
                        pos, ENTRY_OVERHEAD + dataLength, fileSize - pos);
                corrupted++;
                // Truncate from this point
                break;
            }

            // Read data
            ByteBuffer dataBuf = ByteBuffer.allocate(dataLength);
            // Data starts 8 bytes into the entry, after magic and length. The CRC follows directly
            // at pos + 8 + dataLength.
            channel.read(dataBuf, pos + 8);
            dataBuf.flip();
            byte[] data = new byte[dataLength];
            dataBuf.get(data);

            // Read CRC
            ByteBuffer crcBuf = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            channel.read(crcBuf, pos + 8 + dataLength);
            crcBuf.flip();
            int storedCrc = crcBuf.getInt();

            // Verify CRC
            CRC32 crc = new CRC32();
            crc.update(data);
            int computedCrc = (int) crc.getValue();

            if (storedCrc != computedCrc) {
                log.warn("WAL: CRC mismatch at pos={} (stored=0x{}, computed=0x{}), stopping recovery",
                        pos, Integer.toHexString(storedCrc), Integer.toHexString(computedCrc));
                corrupted++;
                break;
            }

            ControllerLogEntry entry = ControllerLogEntry.deserialize(data);
            entries.add(entry);
            recovered++;
            pos += ENTRY_OVERHEAD + dataLength;
        }

        // The next append goes right after the last verified entry.
        writePosition = pos;

        // Truncate any partial/corrupted data at the end
        if (pos < fileSize) {
            channel.truncate(pos);
            log.warn("WAL: truncated {} bytes of corrupted data at end of file",
                    fileSize - pos);
        }

        log.info("WAL recovery: {} entries recovered, {} corrupted", recovered, corrupted);
    }

    private void rewriteLog() throws IOException {
        // Keep a durable copy of the current file until the rewrite has reached disk.
        channel.force(true);
        FileBackup.keep(logFile);

        // Clear everything after header
        channel.truncate(HEADER_SIZE);
        writePosition = HEADER_SIZE;

        // Rewrite all entries
        for (ControllerLogEntry entry : entries) {
            byte[] serialized = entry.serialize();
            CRC32 crc = new CRC32();
            crc.update(serialized);
            int checksum = (int) crc.getValue();

            ByteBuffer buf = ByteBuffer.allocate(ENTRY_OVERHEAD + serialized.length)
                    .order(ByteOrder.BIG_ENDIAN);
            buf.putInt(ENTRY_MAGIC);
            buf.putInt(serialized.length);
            buf.put(serialized);
            buf.putInt(checksum);
            buf.flip();

            channel.write(buf, writePosition);
            writePosition += ENTRY_OVERHEAD + serialized.length;
        }

        // The header and entries are forced together with metadata, because the file length has
        // changed.
        writeHeader();
        channel.force(true);
        FileBackup.drop(logFile);
    }
}
