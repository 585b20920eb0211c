package com.cydato.core.partition;

import com.cydato.common.util.Preconditions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-based implementation of {@link GroupOffsetStore} that persists
 * consumer group offsets to disk as a binary snapshot per group+topic pair.
 * 
 * <p>Each group+topic pair is stored in its own file under the base directory:
 * <pre>
 *   baseDir/
 *     group-1/
 *       topic-1.offsets
 *     group-2/
 *       topic-1.offsets
 *       topic-2.offsets
 * </pre>
 * 
 * <p>This provides crash recovery for committed offsets without requiring
 * a full WAL for offset commits. Snapshots are written to a temporary file
 * and atomically moved into place.
 * 
 * <p>The in-memory cache is a {@link ConcurrentHashMap}.
 */
public final class FileGroupOffsetStore implements GroupOffsetStore {

    private static final Logger log = LoggerFactory.getLogger(FileGroupOffsetStore.class);

    /** Current on-disk format version for forward-compatible deserialization. */
    private static final byte FORMAT_VERSION = 1;

    /** Root directory for all offset snapshot files. */
    private final Path baseDir;

    /** In-memory cache of loaded group+topic offset maps for fast lookups. */
    private final Map<String, Map<Integer, Long>> cache = new ConcurrentHashMap<>();

    /**
     * Create a file-based offset store.
     *
     * @param baseDir     root directory for offset snapshot files (created if missing)
     */
    public FileGroupOffsetStore(Path baseDir) {
        this.baseDir = Preconditions.requireNonNull(baseDir, "baseDir");
        try {
            Files.createDirectories(baseDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create offset store directory: " + baseDir, e);
        }
    }

    @Override
    public void save(String groupId, String topic, int partition, long offset) {
        String cacheKey = cacheKey(groupId, topic);
        // The cache is updated before the disk write, so if the write fails the new value is still
        // returned by load() in this process but is gone after a restart.
        Map<Integer, Long> offsets = cache.computeIfAbsent(cacheKey, k -> {
            // Start from the snapshot on disk so the other partitions are kept in the rewrite.
            Path file = baseDir.resolve(sanitize(groupId)).resolve(sanitize(topic) + ".offsets");
            Map<Integer, Long> existing = new ConcurrentHashMap<>();
            if (Files.exists(file)) {
                try {
                    existing.putAll(readOffsets(file));
                } catch (IOException e) {
                    log.error("Failed to load offsets for group '{}' topic '{}': {}",
                            groupId, topic, e.getMessage(), e);
                }
            }
            return existing;
        });

        offsets.put(partition, offset);

        // Write the full snapshot for this group+topic to disk
        try {
            Path dir = baseDir.resolve(sanitize(groupId));
            Files.createDirectories(dir);
            Path target = dir.resolve(sanitize(topic) + ".offsets");
            Path tmp = dir.resolve(sanitize(topic) + ".offsets.tmp");

            // The whole partition map is rewritten because the format has no append; writing to
            // .tmp and moving with ATOMIC_MOVE means a reader sees either the old or the new
            // complete file, never a partial one. A file system without atomic moves throws an
            // IOException here, which is logged.
            synchronized (offsets) {
                writeOffsets(tmp, offsets);
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            }

            log.debug("Persisted offset {}:{}/{} = {}", groupId, topic, partition, offset);
        } catch (IOException e) {
            log.error("Failed to persist offset for group '{}' topic '{}': {}",
                    groupId, topic, e.getMessage(), e);
        }
    }

    @Override
    public Map<Integer, Long> load(String groupId, String topic) {
        String cacheKey = cacheKey(groupId, topic);
        Map<Integer, Long> cached = cache.get(cacheKey);
        if (cached != null) {
            // Returns a copy so callers cannot change the cached map that save() keeps writing to.
            return Map.copyOf(cached);
        }

        Path file = baseDir.resolve(sanitize(groupId)).resolve(sanitize(topic) + ".offsets");
        // A missing file yields an empty map and is not cached, so the next load checks the disk
        // again.
        if (!Files.exists(file)) {
            return Map.of();
        }

        try {
            Map<Integer, Long> offsets = readOffsets(file);
            cache.put(cacheKey, new ConcurrentHashMap<>(offsets));
            log.info("Loaded {} offset entries for group '{}' topic '{}'",
                    offsets.size(), groupId, topic);
            return Map.copyOf(offsets);
        } catch (IOException e) {
            log.error("Failed to load offsets for group '{}' topic '{}': {}",
                    groupId, topic, e.getMessage(), e);
            // Read failures, including an unknown version byte, are logged and treated as no
            // offsets.
            return Map.of();
        }
    }

    @Override
    public void delete(String groupId, String topic) {
        cache.remove(cacheKey(groupId, topic));
        Path file = baseDir.resolve(sanitize(groupId)).resolve(sanitize(topic) + ".offsets");
        try {
            Files.deleteIfExists(file);
            log.info("Deleted offset file for group '{}' topic '{}'", groupId, topic);
        } catch (IOException e) {
            log.error("Failed to delete offset file for group '{}' topic '{}': {}",
                    groupId, topic, e.getMessage(), e);
        }
    }

    // ─── Internal serialization ─────────────────────────────────────

    /**
     * File format (big-endian, no compression):
     * <pre>
     *   [1 byte version] [4 bytes count] { [4 bytes partition] [8 bytes offset] }*
     * </pre>
     */
    private void writeOffsets(Path file, Map<Integer, Long> offsets) throws IOException {
        // Size is 5 + 12 × count bytes, big-endian as DataOutputStream writes; e.g. 2 partitions
        // give 29 bytes.
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(Files.newOutputStream(file)))) {
            out.writeByte(FORMAT_VERSION);
            out.writeInt(offsets.size());
            for (Map.Entry<Integer, Long> entry : offsets.entrySet()) {
                out.writeInt(entry.getKey());
                out.writeLong(entry.getValue());
            }
        }
    }

    private Map<Integer, Long> readOffsets(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(file)))) {
            byte version = in.readByte();
            if (version != FORMAT_VERSION) {
                throw new IOException("Unsupported offset file version: " + version);
            }
            int count = in.readInt();
            // Sized so count entries fit under the default 0.75 load factor without resizing; e.g.
            // 6 entries give an initial capacity of 9.
            Map<Integer, Long> offsets = new HashMap<>(count * 4 / 3 + 1);
            for (int i = 0; i < count; i++) {
                int partition = in.readInt();
                long offset = in.readLong();
                offsets.put(partition, offset);
            }
            return offsets;
        }
    }

    private String cacheKey(String groupId, String topic) {
        return groupId + ":" + topic;
    }

    /** Sanitize a name for use as a filesystem path component. */
    private String sanitize(String name) {
        // Every character outside letters, digits, '.', '_' and '-' becomes '_'; e.g. "orders/eu"
        // becomes "orders_eu".
        String sanitized = name.replaceAll("[^a-zA-Z0-9._-]", "_");
        // "." and ".." would resolve to the base directory or its parent
        if (sanitized.equals(".") || sanitized.equals("..")) {
            // ".." becomes "__" and "." becomes "_"; other names containing dots are kept as they
            // are.
            return sanitized.replace('.', '_');
        }
        return sanitized;
    }
}
