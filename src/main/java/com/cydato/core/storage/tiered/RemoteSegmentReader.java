package com.cydato.core.storage.tiered;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.serialization.EventSerializer;
import com.cydato.common.serialization.ProtobufEventSerializer;
import com.cydato.common.util.Preconditions;
import com.cydato.core.storage.BatchCompressor;
import com.cydato.core.storage.DirectIOSegment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Reads events from segments stored in object storage (remote tier).
 * Downloads segment files, deserializes events, and caches the segment
 * data locally to avoid repeated downloads for the same segment.</p>
 *
 * <p>Supports two key patterns:
 * <ol>
 *   <li>Compressed first: {@code base.log.lz4} → decompress → deserialize</li>
 *   <li>Fallback: {@code base.log} (uncompressed)</li>
 * </ol></p>
 */
public class RemoteSegmentReader {

    private static final Logger log = LoggerFactory.getLogger(RemoteSegmentReader.class);

    /**
     * Each record carries a 4-byte length prefix, read by ByteBuffer in big-endian order.
     */
    private static final int RECORD_LENGTH_SIZE = 4;

    private final ObjectStoreClient objectStore;
    private final String bucket;
    private final String clusterPrefix;
    private final EventSerializer serializer;

    /** Local cache of decompressed segment data (keyed by object key). */
    private final Map<String, byte[]> segmentCache = new ConcurrentHashMap<>();

    /** Maximum number of cached segments to avoid OOM. */
    private final int maxCacheEntries;

    /** Optional external cache for segment byte arrays. */
    private final SegmentCache externalCache;

    public RemoteSegmentReader(ObjectStoreClient objectStore, String bucket, String clusterPrefix) {
        this(objectStore, bucket, clusterPrefix, ProtobufEventSerializer.INSTANCE, 100, null);
    }

    public RemoteSegmentReader(ObjectStoreClient objectStore, String bucket,
                               String clusterPrefix, EventSerializer serializer,
                               int maxCacheEntries) {
        this(objectStore, bucket, clusterPrefix, serializer, maxCacheEntries, null);
    }

    public RemoteSegmentReader(ObjectStoreClient objectStore, String bucket,
                               String clusterPrefix, EventSerializer serializer,
                               int maxCacheEntries, SegmentCache externalCache) {
        this.objectStore = Preconditions.requireNonNull(objectStore, "objectStore");
        this.bucket = Preconditions.requireNonBlank(bucket, "bucket");
        this.clusterPrefix = Preconditions.requireNonBlank(clusterPrefix, "clusterPrefix");
        this.serializer = Preconditions.requireNonNull(serializer, "serializer");
        this.maxCacheEntries = maxCacheEntries;
        this.externalCache = externalCache;
    }

    /**
     * Reads events from a remote segment starting at the given offset.
     *
     * @param topic       the topic name
     * @param partition   the partition ID
     * @param baseOffset  the segment's base offset (used to locate the file)
     * @param startOffset the first event offset to read
     * @param maxEvents   maximum number of events to return
     * @return future completing with the list of deserialized events
     */
    public CompletableFuture<List<StreamEvent>> read(String topic, int partition,
                                                      long baseOffset, long startOffset,
                                                      int maxEvents) {
        // Twenty digits fit any non-negative long, so keys sort by offset. 42 becomes
        // "00000000000000000042".
        String baseName = String.format("%020d", baseOffset);
        String baseKey = String.join("/", clusterPrefix, topic,
                String.valueOf(partition), baseName);

        return getSegmentData(topic, partition, baseOffset, baseKey)
                .thenApply(data -> decode(data, baseOffset, startOffset, maxEvents));
    }

    /**
     * Downloads (or takes from the caches) the bytes of the remote segment at a base offset.
     */
    public CompletableFuture<byte[]> fetch(String topic, int partition, long baseOffset) {
        return getSegmentData(topic, partition, baseOffset, String.join("/", clusterPrefix, topic,
                String.valueOf(partition), String.format("%020d", baseOffset)));
    }

    /**
     * Decodes up to maxEvents events from startOffset out of a segment's bytes: length-prefixed
     * records and the flat batch frames (v2, v3, v4) that the native produce path writes.
     */
    public List<StreamEvent> decode(byte[] data, long baseOffset, long startOffset, int maxEvents) {
        List<StreamEvent> events = new java.util.ArrayList<>();
        // wrap shares the array, which may be the cached one; reading only moves the
        // buffer position and never modifies the bytes.
        ByteBuffer buf = ByteBuffer.wrap(data);
        // Each event carries its own offset (compaction leaves gaps); one without it is taken
        // to follow the event before it, from baseOffset on.
        long currentOffset = baseOffset;

        // A maxEvents of 0 or less returns an empty list.
        while (buf.hasRemaining() && events.size() < maxEvents) {
            if (buf.remaining() < RECORD_LENGTH_SIZE) break;
            int recordLen = buf.getInt();
            List<StreamEvent> read;
            if (DirectIOSegment.isBatchV2Frame(recordLen)) {
                // A flat batch frame; its second int is its size (a v3/v4 frame ends in producer
                // state and a CRC, which are skipped with the frame).
                int frameStart = buf.position() - RECORD_LENGTH_SIZE;
                int frameEnd = frameStart + buf.getInt();
                read = DirectIOSegment.parseBatchV2(buf.slice(frameStart, frameEnd - frameStart));
                buf.position(frameEnd);
            } else {
                // A truncated tail or a non-positive length ends the scan, and the events
                // read so far are returned rather than an error.
                if (recordLen <= 0 || buf.remaining() < recordLen) break;
                byte[] recordData = new byte[recordLen];
                buf.get(recordData);
                read = List.of(serializer.deserialize(recordData));
            }
            // Events before startOffset do not count toward maxEvents.
            for (StreamEvent event : read) {
                currentOffset = (event.getOffset() >= 0 ? event.getOffset() : currentOffset) + 1;
                if (currentOffset - 1 >= startOffset && events.size() < maxEvents) {
                    events.add(event);
                }
            }
        }

        log.debug("Decoded {} events from remote segment {} (startOffset={})",
                events.size(), baseOffset, startOffset);
        return events;
    }

    /**
     * Lists the base offsets of the partition's remote segments, in ascending order.
     */
    public CompletableFuture<List<Long>> segmentBases(String topic, int partition) {
        String prefix = String.join("/", clusterPrefix, topic, String.valueOf(partition)) + "/";
        return objectStore.list(bucket, prefix).thenApply(keys -> keys.stream()
                .map(k -> k.substring(k.lastIndexOf('/') + 1))
                .filter(name -> name.matches("\\d{20}\\.log(\\.lz4)?"))
                .map(name -> Long.parseLong(name.substring(0, 20)))
                .distinct().sorted().toList());
    }

    /**
     * Checks if a remote segment exists for the given offset.
     *
     * @param topic       the topic name
     * @param partition   the partition ID
     * @param baseOffset  the segment base offset
     * @return future completing with true if the segment exists remotely
     */
    public CompletableFuture<Boolean> segmentExists(String topic, int partition, long baseOffset) {
        String baseName = String.format("%020d", baseOffset);
        String baseKey = String.join("/", clusterPrefix, topic,
                String.valueOf(partition), baseName);

        // Try both compressed and uncompressed keys
        return objectStore.exists(bucket, baseKey + ".log.lz4")
                .thenCompose(exists -> {
                    if (exists) return CompletableFuture.completedFuture(true);
                    return objectStore.exists(bucket, baseKey + ".log");
                });
    }

    /**
     * Invalidates a cached segment (e.g., after the segment file is deleted).
     */
    public void invalidateCache(String topic, int partition, long baseOffset) {
        // Only the ".log" key is removed, since getSegmentData stores every internal entry under
        // that key. The external cache is not touched.
        String baseName = String.format("%020d", baseOffset);
        String key = String.join("/", clusterPrefix, topic,
                String.valueOf(partition), baseName + ".log");
        segmentCache.remove(key);
    }

    /**
     * Clears the entire segment cache.
     */
    public void clearCache() {
        segmentCache.clear();
    }

    /**
     * Returns the number of cached segments.
     */
    public int getCacheSize() {
        return segmentCache.size();
    }

    // ---- Internal ----

    private CompletableFuture<byte[]> getSegmentData(String topic, int partition,
                                                      long baseOffset, String baseKey) {
        // Check external cache first
        if (externalCache != null) {
            // A hit in the external cache is returned without filling the internal cache.
            byte[] extCached = externalCache.get(topic, partition, baseOffset);
            if (extCached != null) {
                return CompletableFuture.completedFuture(extCached);
            }
        }

        String uncompressedKey = baseKey + ".log";
        String compressedKey = baseKey + ".log.lz4";

        // Check internal cache
        byte[] cached = segmentCache.get(uncompressedKey);
        if (cached == null) {
            cached = segmentCache.get(compressedKey);
        }
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        // Try compressed first, then uncompressed
        return objectStore.exists(bucket, compressedKey)
                .thenCompose(exists -> {
                    if (exists) {
                        return objectStore.download(bucket, compressedKey)
                                .thenApply(compressedData -> {
                                    // The decompressed bytes are what get cached, so later hits
                                    // skip decompression.
                                    byte[] decompressed = BatchCompressor.decompress(compressedData);
                                    log.debug("Decompressed remote segment {}: {} -> {} bytes",
                                            compressedKey, compressedData.length, decompressed.length);
                                    return decompressed;
                                });
                    } else {
                        return objectStore.download(bucket, uncompressedKey);
                    }
                })
                .thenApply(data -> {
                    // Push to external cache
                    if (externalCache != null) {
                        externalCache.put(topic, partition, baseOffset, data);
                    }

                    // Cache with eviction if needed (internal)
                    if (segmentCache.size() >= maxCacheEntries) {
                        // Evict an arbitrary entry (simple eviction)
                        String evictedKey = segmentCache.keySet().iterator().next();
                        segmentCache.remove(evictedKey);
                    }
                    // Data is stored under the ".log" key even when it came from ".log.lz4".
                    // Callers receive this same array, not a copy.
                    segmentCache.put(uncompressedKey, data);
                    return data;
                });
    }
}
