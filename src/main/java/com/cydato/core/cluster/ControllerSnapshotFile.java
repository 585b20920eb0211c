package com.cydato.core.cluster;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists and loads controller state snapshots to disk.
 *
 * <p>Format:
 * <pre>
 * [4B MAGIC 0x53465353 "SFSS"]
 * [4B VERSION = 1]
 * [8B LAST_LOG_INDEX]
 * [8B LAST_LOG_TERM]
 * [4B SNAPSHOT_DATA_LENGTH]
 * [N  SNAPSHOT_DATA]
 * [4B CRC32 over all preceding bytes]
 * </pre>
 *
 * <p>Atomic saves: writes to a temp file, fsyncs, then renames.
 */
public final class ControllerSnapshotFile {

    private static final Logger log = LoggerFactory.getLogger(ControllerSnapshotFile.class);

    /** Magic bytes: "SFSS" in ASCII. */
    public static final int FILE_MAGIC = 0x53465353;

    /** Current file format version. */
    public static final int FORMAT_VERSION = 1;

    /** Fixed header: magic(4) + version(4) + lastIndex(8) + lastTerm(8) + dataLen(4) = 28. */
    private static final int HEADER_SIZE = 28;

    private final Path snapshotDir;

    /**
     * Create a snapshot file manager rooted at the given directory.
     *
     * @param snapshotDir directory for snapshot files
     * @throws IOException if directory creation fails
     */
    public ControllerSnapshotFile(Path snapshotDir) throws IOException {
        this.snapshotDir = snapshotDir;
        Files.createDirectories(snapshotDir);
    }

    /**
     * Info returned when loading a snapshot.
     */
    public record SnapshotInfo(ControllerState.ControllerSnapshot snapshot, long lastIndex, long lastTerm) {}

    /**
     * Save a snapshot atomically.
     *
     * @param snapshot  the controller state snapshot
     * @param lastIndex last applied log index in this snapshot
     * @param lastTerm  last applied log term in this snapshot
     * @throws IOException on I/O errors
     */
    public void save(ControllerState.ControllerSnapshot snapshot, long lastIndex, long lastTerm) throws IOException {
        byte[] data = ControllerWireProtocol.serializeSnapshot(snapshot);

        // Build the complete file buffer
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + data.length + 4) // +4 for CRC
            .order(ByteOrder.BIG_ENDIAN);
        // The buffer is sized exactly. A 100-byte payload gives 28 + 100 + 4 = 132 bytes.
        buf.putInt(FILE_MAGIC);
        buf.putInt(FORMAT_VERSION);
        buf.putLong(lastIndex);
        buf.putLong(lastTerm);
        buf.putInt(data.length);
        buf.put(data);

        // CRC over everything except the CRC field itself
        CRC32 crc = new CRC32();
        // Reading the backing array from offset 0 works because allocate() gives a buffer whose
        // array starts at its first byte.
        crc.update(buf.array(), 0, HEADER_SIZE + data.length);
        // Only the low 32 bits are stored. load() compares the same int cast, so the sign does not
        // matter.
        buf.putInt((int) crc.getValue());
        // The flip makes the write cover exactly the filled bytes, from position 0.
        buf.flip();

        // Atomic write: temp file → fsync → rename
        Path tmpFile = snapshotDir.resolve("snapshot.tmp");
        Path finalFile = snapshotDir.resolve("snapshot.dat");

        try (RandomAccessFile raf = new RandomAccessFile(tmpFile.toFile(), "rw");
             FileChannel channel = raf.getChannel()) {
            channel.write(buf);
            // Data must be on disk before the rename. Otherwise a crash could leave snapshot.dat
            // naming incomplete content.
            channel.force(true); // fsync
        }

        // With ATOMIC_MOVE, a reader sees either the previous snapshot.dat or the new one, never a
        // half-written file. The move throws if the filesystem cannot do it atomically.
        Files.move(tmpFile, finalFile,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);

        log.info("Snapshot saved: lastIndex={}, lastTerm={}, size={} bytes", lastIndex, lastTerm, data.length);
    }

    /**
     * Load the latest snapshot if present.
     *
     * @return snapshot info, or null if no snapshot exists or it's corrupt
     * @throws IOException on I/O errors
     */
    public SnapshotInfo load() throws IOException {
        Path file = snapshotDir.resolve("snapshot.dat");
        if (!Files.exists(file)) return null;

        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r");
             FileChannel channel = raf.getChannel()) {

            long fileSize = channel.size();
            // The smallest valid file is a header plus CRC with an empty payload, 32 bytes.
            if (fileSize < HEADER_SIZE + 4) {
                log.warn("Snapshot file too small: {} bytes", fileSize);
                return null;
            }

            ByteBuffer buf = ByteBuffer.allocate((int) fileSize).order(ByteOrder.BIG_ENDIAN);
            channel.read(buf);
            buf.flip();

            // Read header
            int magic = buf.getInt();
            if (magic != FILE_MAGIC) {
                log.warn("Invalid snapshot magic: 0x{}", Integer.toHexString(magic));
                return null;
            }

            int version = buf.getInt();
            if (version != FORMAT_VERSION) {
                log.warn("Unknown snapshot version: {}", version);
                return null;
            }

            long lastIndex = buf.getLong();
            long lastTerm = buf.getLong();
            int dataLen = buf.getInt();

            // The declared length is checked against the real size before the payload array is
            // allocated.
            if (dataLen < 0 || HEADER_SIZE + (long) dataLen + 4 > fileSize) {
                log.warn("Snapshot data truncated");
                return null;
            }

            byte[] data = new byte[dataLen];
            buf.get(data);

            // Validate CRC
            int storedCrc = buf.getInt();
            CRC32 crc = new CRC32();
            // The CRC covers the same 28 + dataLen bytes that save() checksummed.
            crc.update(buf.array(), 0, HEADER_SIZE + dataLen);
            int computedCrc = (int) crc.getValue();

            if (storedCrc != computedCrc) {
                log.warn("Snapshot CRC mismatch (stored=0x{}, computed=0x{})",
                    Integer.toHexString(storedCrc), Integer.toHexString(computedCrc));
                return null;
            }

            ControllerState.ControllerSnapshot snapshot = ControllerWireProtocol.deserializeSnapshot(data);
            log.info("Snapshot loaded: lastIndex={}, lastTerm={}, epoch={}", lastIndex, lastTerm, snapshot.version());
            return new SnapshotInfo(snapshot, lastIndex, lastTerm);
        }
    }

    /**
     * Check if a snapshot file exists.
     */
    public boolean exists() {
        return Files.exists(snapshotDir.resolve("snapshot.dat"));
    }

    /**
     * Delete the snapshot file.
     */
    public void delete() throws IOException {
        Files.deleteIfExists(snapshotDir.resolve("snapshot.dat"));
        // This also clears a temp file left by a save that stopped before the rename.
        Files.deleteIfExists(snapshotDir.resolve("snapshot.tmp"));
    }
}
