package com.cydato.core.engine;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.util.Preconditions;
import com.cydato.core.storage.OffHeapPayloadStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * High-performance in-memory event log for shard-per-core pipelines.
 *
 * <p>Uses off-heap payload storage to eliminate GC pressure and expensive
 * byte[] copies on the hot produce/consume path.
 *
 * <ul>
 *   <li>Partitions stored in array (direct index, no hash lookup)</li>
 *   <li>Array-backed PartitionLog (List index = offset - baseOffset)</li>
 *   <li>Payload bytes stored in off-heap buffers ({@link OffHeapPayloadStore})</li>
 *   <li>Append is O(1) — buffer write + integer offset store</li>
 *   <li>Read is O(1) per entry — direct buffer read via payloadIndex</li>
 * </ul>
 *
 * <p>This implementation is NOT thread-safe — each shard owns its own instance.
 */
public class ShardLocalEventLog implements EventLog, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ShardLocalEventLog.class);
    /**
     * 8 * 1024 * 1024 = 8,388,608 payload bytes per partition.
     */
    private static final int DEFAULT_PARTITION_CAPACITY = 8 * 1024 * 1024; // 8 MB per partition
    private static final int DEFAULT_MAX_ENTRIES = 1_000_000;               // 1M events per partition

    // Store per partition: payload in off-heap, metadata in heap
    record EventEntry(
            String id, String topic, String type, String key,
            Map<String, String> headers, long timestampEpochMillis, int partition, long offset,
            int payloadIndex, int payloadLength
    ) {}

    private static final class PartitionLog {
        final ArrayList<EventEntry> entries = new ArrayList<>(1024);
        final OffHeapPayloadStore payloadStore;
        final int payloadCapacity;
        long baseOffset;
        long nextOffset;
        /** Total bytes of dead (evicted) payload entries — fragmentation estimate. */
        long deadPayloadBytes;
        /** Flat timestamp array indexed by batch-relative correlation — grows as needed. */
        long[] flatTimestamps;
        /** Flat payloadOffset array parallel to flatTimestamps. */
        int[] flatPayloadOffsets;
        /** Flat payloadLength array parallel to flatTimestamps. */
        int[] flatPayloadLengths;
        /** Number of flat entries written (for base offset tracking). */
        int flatCount;
        /** Flat payload buffer accumulating all batch payloads contiguously. */
        byte[] flatPayloadBuffer;
        /** Write position in the flat payload buffer. */
        int flatPayloadBytesUsed;

        PartitionLog(int payloadCapacity, int maxEntries) {
            // Always start at offset 0
            this.payloadStore = new OffHeapPayloadStore(payloadCapacity, maxEntries);
            this.payloadCapacity = payloadCapacity;
            this.baseOffset = 0;
            this.nextOffset = 0;
            // Start with small arrays; they grow lazily as batches accumulate
            int initialFlatCap = Math.min(maxEntries, 1024);
            this.flatTimestamps = new long[initialFlatCap];
            this.flatPayloadOffsets = new int[initialFlatCap];
            this.flatPayloadLengths = new int[initialFlatCap];
            this.flatCount = 0;
            // Flat payload buffer: start small, grow as batches accumulate
            this.flatPayloadBuffer = new byte[Math.min(payloadCapacity, 65536)];
            this.flatPayloadBytesUsed = 0;
        }

        /** Grow flat arrays if needed to accommodate {@code additionalCount} entries. */
        void ensureFlatCapacity(int additionalCount) {
            int required = flatCount + additionalCount;
            if (required <= flatTimestamps.length) return;
            // Doubling keeps growth amortised O(1). For example, length 1024, flatCount 1000 and
            // 100 more entries give required 1100 and a new length of 2048. Only the first
            // flatCount slots are copied.
            int newLen = Math.max(flatTimestamps.length * 2, required);
            long[] newTs = new long[newLen];
            int[] newOff = new int[newLen];
            int[] newLengths = new int[newLen];
            System.arraycopy(flatTimestamps, 0, newTs, 0, flatCount);
            System.arraycopy(flatPayloadOffsets, 0, newOff, 0, flatCount);
            System.arraycopy(flatPayloadLengths, 0, newLengths, 0, flatCount);
            flatTimestamps = newTs;
            flatPayloadOffsets = newOff;
            flatPayloadLengths = newLengths;
        }

        /** Grow flat payload buffer if needed to accommodate additionalBytes. */
        void ensureFlatPayloadCapacity(int additionalBytes) {
            int required = flatPayloadBytesUsed + additionalBytes;
            if (required <= flatPayloadBuffer.length) return;
            // Same doubling rule as the flat arrays. Only the bytes already written are carried
            // over.
            int newLen = Math.max(flatPayloadBuffer.length * 2, required);
            byte[] newBuf = new byte[newLen];
            System.arraycopy(flatPayloadBuffer, 0, newBuf, 0, flatPayloadBytesUsed);
            flatPayloadBuffer = newBuf;
        }

        void close() {
            payloadStore.close();
        }
    }

    // topic -> partition -> log (array for O(1) access)
    private final HashMap<String, PartitionLog[]> store = new HashMap<>();
    private final HashMap<String, Integer> topicPartitions = new HashMap<>();
    private final HashMap<String, TopicConfig> topicConfigs = new HashMap<>();
    private final int partitionPayloadCapacity;
    private final int partitionMaxEntries;

    // Single-element cache to avoid HashMap lookups for same topic+partition
    private String cachedTopicRef;
    private int cachedPartitionId = -1;
    private PartitionLog cachedPartitionLog;

    public ShardLocalEventLog() {
        this(DEFAULT_PARTITION_CAPACITY, DEFAULT_MAX_ENTRIES);
    }

    public ShardLocalEventLog(int partitionPayloadCapacity, int partitionMaxEntries) {
        this.partitionPayloadCapacity = partitionPayloadCapacity;
        this.partitionMaxEntries = partitionMaxEntries;
    }

    @Override
    public CompletableFuture<Long> append(String topic, int partition, StreamEvent event) {
        PartitionLog plog = getOrCreatePartition(topic, partition);
        byte[] payload = event.payloadDirect();

        // Write payload to off-heap store
        int payloadIndex = plog.payloadStore.append(payload);

        // Offsets are assigned densely from nextOffset, matching the entry's list position plus
        // baseOffset.
        long offset = plog.nextOffset++;

        // Store only metadata + payload index instead of full byte[]
        EventEntry entry = new EventEntry(
                event.getId(), event.getTopic(), event.getType(), event.getKey(),
                event.getHeaders(), event.getTimestampEpochMillis(), partition, offset,
                payloadIndex, payload.length
        );
        plog.entries.add(entry);
        return CompletableFuture.completedFuture(offset);
    }

    @Override
    public CompletableFuture<List<Long>> appendBatch(String topic, int partition, List<StreamEvent> events) {
        PartitionLog plog = getOrCreatePartition(topic, partition);

        List<Long> offsets = new ArrayList<>(events.size());
        for (StreamEvent event : events) {
            byte[] payload = event.payloadDirect();
            // Events are appended one by one. A failure partway through leaves the earlier events
            // of the batch in the log.
            int payloadIndex = plog.payloadStore.append(payload);
            long offset = plog.nextOffset++;
            EventEntry entry = new EventEntry(
                    event.getId(), event.getTopic(), event.getType(), event.getKey(),
                    event.getHeaders(), event.getTimestampEpochMillis(), partition, offset,
                    payloadIndex, payload.length
            );
            plog.entries.add(entry);
            offsets.add(offset);
        }

        return CompletableFuture.completedFuture(offsets);
    }

    @Override
    public List<StreamEvent> read(String topic, int partition, long offset, int maxEvents) {
        PartitionLog[] partitions = store.get(topic);
        if (partitions == null || partition >= partitions.length || partitions[partition] == null) {
            return List.of();
        }

        PartitionLog plog = partitions[partition];
        // Offsets below baseOffset, such as ones already evicted, clamp to the oldest retained
        // entry. For example, baseOffset 100 and offset 105 give index 5.
        int internalIndex = (int) Math.max(0, offset - plog.baseOffset);
        int toIndex = (int) Math.min(plog.entries.size(), (long) internalIndex + maxEvents);

        if (internalIndex >= plog.entries.size()) {
            return List.of();
        }

        List<StreamEvent> result = new ArrayList<>(toIndex - internalIndex);
        for (int i = internalIndex; i < toIndex; i++) {
            result.add(reconstructEvent(plog, i));
        }
        return result;
    }

    @Override
    public long getLatestOffset(String topic, int partition) {
        PartitionLog[] partitions = store.get(topic);
        if (partitions == null || partition >= partitions.length || partitions[partition] == null) {
            return -1;
        }
        PartitionLog plog = partitions[partition];
        // Once every entry has been evicted this returns -1, even though nextOffset may be above
        // 0.
        return plog.entries.isEmpty() ? -1 : plog.nextOffset - 1;
    }

    @Override
    public void createTopic(String topic, int partitions) {
        TopicNameValidator.validate(topic);
        Preconditions.requirePositive(partitions, "partitions");
        // Topics created implicitly through append or ensureTopicPartition also count here, so an
        // explicit create of such a topic throws.
        if (topicPartitions.containsKey(topic)) {
            throw new TopicAlreadyExistsException(topic);
        }
        topicPartitions.put(topic, partitions);
        PartitionLog[] plogs = new PartitionLog[partitions];
        for (int i = 0; i < partitions; i++) {
            plogs[i] = new PartitionLog(partitionPayloadCapacity, partitionMaxEntries);
        }
        store.put(topic, plogs);
        log.info("Created topic '{}' with {} partitions (shard-local, off-heap)", topic, partitions);
    }

    @Override
    public void createTopic(String topic, int partitions, TopicConfig config) {
        createTopic(topic, partitions);
        // A config is kept only when it carries validation. Otherwise getTopicConfig falls back to
        // TopicConfig.defaults().
        if (config != null && config.hasValidation()) {
            topicConfigs.put(topic, config);
        }
    }

    @Override
    public void ensureTopicPartition(String topic, int partition) {
        TopicNameValidator.validate(topic);
        // Rejected here because a negative index would fail on the partition array instead.
        if (partition < 0) {
            throw new IllegalArgumentException("partition must be >= 0: " + partition);
        }
        getOrCreatePartition(topic, partition);
    }

    @Override
    public TopicConfig getTopicConfig(String topic) {
        return topicConfigs.getOrDefault(topic, TopicConfig.defaults());
    }

    @Override
    public boolean topicExists(String topic) {
        return topicPartitions.containsKey(topic);
    }

    @Override
    public int getPartitionCount(String topic) {
        Integer count = topicPartitions.get(topic);
        return count != null ? count : 0;
    }

    @Override
    public Set<String> getTopics() {
        // Returns a copy, so callers can't alter the topic registry through it.
        return new HashSet<>(topicPartitions.keySet());
    }

    @Override
    public void updateTopic(String topic, int newPartitions) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requirePositive(newPartitions, "newPartitions");
        Integer current = topicPartitions.get(topic);
        if (current == null) {
            throw new TopicNotFoundException(topic);
        }
        if (newPartitions == current) {
            throw new IllegalArgumentException(
                    "newPartitions (%d) is already the current count".formatted(newPartitions));
        }

        PartitionLog[] oldLogs = store.get(topic);

        if (newPartitions > current) {
            // ── GROW: clean array copy, zero double-buffering ──
            PartitionLog[] newLogs = new PartitionLog[newPartitions];
            // Existing partitions are shared by reference, not copied. Their entries and offsets
            // are unchanged.
            System.arraycopy(oldLogs, 0, newLogs, 0, current);
            for (int i = current; i < newPartitions; i++) {
                newLogs[i] = new PartitionLog(partitionPayloadCapacity, partitionMaxEntries);
            }
            store.put(topic, newLogs);
            // No events to redistribute on grow
        } else {
            // ── SHRINK: redistribute events from REMOVED partitions BEFORE closing them ──
            //
            // We re-partition events from the partitions being removed (newPartitions..current-1)
            // into the remaining partitions (0..newPartitions-1).
            // Each event is rebuilt via reconstructEvent() (off-heap → heap), its payload is
            // appended to the target partition's store (heap → off-heap), and the source
            // partition's arena is freed.
            PartitionLog[] newLogs = new PartitionLog[newPartitions];
            System.arraycopy(oldLogs, 0, newLogs, 0, newPartitions);

            // Count total events before shrink for data integrity verification
            long eventsBefore = 0;
            for (PartitionLog pl : oldLogs) {
                if (pl != null) eventsBefore += pl.entries.size();
            }

            int roundRobin = 0;
            for (int removed = newPartitions; removed < current; removed++) {
                PartitionLog removedLog = oldLogs[removed];
                if (removedLog == null) continue;

                // Rebuild events from off-heap and re-append to target partitions
                for (int idx = 0; idx < removedLog.entries.size(); idx++) {
                    StreamEvent event = reconstructEvent(removedLog, idx);
                    int target;
                    if (event.getKey() != null) {
                        // Keyed events land on |hash % newPartitions|. The remainder's magnitude
                        // is below newPartitions, so Math.abs cannot overflow here. Keyless events
                        // are spread round-robin across all removed partitions in turn.
                        target = Math.abs(event.getKey().hashCode() % newPartitions);
                    } else {
                        target = (roundRobin++) % newPartitions;
                    }
                    PartitionLog targetLog = newLogs[target] != null ? newLogs[target]
                            : (newLogs[target] = new PartitionLog(partitionPayloadCapacity, partitionMaxEntries));
                    int payloadIdx = targetLog.payloadStore.append(event.getPayload());
                    // Moved events are appended to the end of their target partition. They receive
                    // that partition's next offsets and new partition number, not their original
                    // ones.
                    targetLog.entries.add(new EventEntry(
                            event.getId(), topic, event.getType(), event.getKey(),
                            event.getHeaders(), event.getTimestampEpochMillis(),
                            target, targetLog.nextOffset, payloadIdx, event.payloadLength()
                    ));
                    targetLog.nextOffset++;
                }

                // Now it's safe to free the removed partition's arena
                removedLog.close();
                cachedPartitionLog = null;
            }

            // ── DATA INTEGRITY VERIFICATION ──
            long eventsAfter = 0;
            for (PartitionLog pl : newLogs) {
                if (pl != null) eventsAfter += pl.entries.size();
            }
            // Retained partitions are carried over by reference, and removed partitions are
            // drained into them, so the totals must match. A mismatch throws before the new array
            // is published, leaving the old array in the store.
            if (eventsAfter != eventsBefore) {
                throw new IllegalStateException(
                        "Shrink data integrity violation: %d events before, %d after (lost %d)"
                                .formatted(eventsBefore, eventsAfter, eventsBefore - eventsAfter));
            }

            store.put(topic, newLogs);
        }

        topicPartitions.put(topic, newPartitions);
        log.info("Updated topic '{}': partitions {} -> {}", topic, current, newPartitions);
    }

    @Override
    public void deleteTopic(String topic, boolean force) {
        Preconditions.requireNonBlank(topic, "topic");
        if (!topicPartitions.containsKey(topic)) {
            throw new TopicNotFoundException(topic);
        }
        if (!force) {
            // Only retained entries count. A topic whose entries were all evicted can be deleted
            // without force.
            long total = 0L;
            PartitionLog[] plogs = store.get(topic);
            if (plogs != null) {
                for (PartitionLog pl : plogs) {
                    if (pl != null) total += pl.entries.size();
                }
            }
            if (total > 0L) {
                throw new IllegalStateException(
                        "Topic '%s' still contains %d message(s). Use force=true.".formatted(topic, total));
            }
        }
        cachedPartitionLog = null;
        PartitionLog[] plogs = store.remove(topic);
        if (plogs != null) {
            for (PartitionLog pl : plogs) {
                if (pl != null) pl.close();
            }
        }
        topicPartitions.remove(topic);
        topicConfigs.remove(topic);
        log.info("Deleted topic '{}' (force={})", topic, force);
    }

    @Override
    public int evictBefore(String topic, int partition, long beforeOffset) {
        PartitionLog[] partitions = store.get(topic);
        if (partitions == null || partition >= partitions.length || partitions[partition] == null) {
            return 0;
        }
        PartitionLog plog = partitions[partition];
        // Entry index is offset - baseOffset. For example, with baseOffset 100, 50 entries and
        // beforeOffset 120, the first 20 entries are dropped and baseOffset becomes 120. A
        // beforeOffset at or below baseOffset removes nothing.
        int toRemove = (int) Math.min(beforeOffset - plog.baseOffset, plog.entries.size());
        if (toRemove <= 0) return 0;

        // Track dead payload bytes for fragmentation estimate before removing entries
        for (int i = 0; i < toRemove; i++) {
            EventEntry entry = plog.entries.get(i);
            if (entry.payloadLength() > 0) {
                plog.deadPayloadBytes += entry.payloadLength();
            }
        }
        plog.entries.subList(0, toRemove).clear();
        // Keeps the invariant that entries.get(0) holds offset baseOffset.
        plog.baseOffset += toRemove;
        return toRemove;
    }

    @Override
    public long getBaseOffset(String topic, int partition) {
        PartitionLog[] partitions = store.get(topic);
        if (partitions == null || partition >= partitions.length || partitions[partition] == null) {
            return 0;
        }
        return partitions[partition].baseOffset;
    }

    @Override
    public long getPartitionSizeBytes(String topic, int partition) {
        PartitionLog[] partitions = store.get(topic);
        if (partitions == null || partition >= partitions.length || partitions[partition] == null) {
            return 0;
        }
        long totalBytes = 0;
        // Sums only retained entries. Evicted bytes are reported separately by
        // getDeadPayloadBytes.
        for (EventEntry entry : partitions[partition].entries) {
            totalBytes += entry.payloadLength;
        }
        return totalBytes;
    }

    /**
     * Returns the total bytes of dead (evicted) payload entries for a partition.
     *
     * @return dead bytes, or 0 if the partition does not exist
     */
    public long getDeadPayloadBytes(String topic, int partition) {
        PartitionLog[] partitions = store.get(topic);
        if (partitions == null || partition >= partitions.length || partitions[partition] == null) {
            return 0;
        }
        return partitions[partition].deadPayloadBytes;
    }

    /**
     * Appends an entire FlatEventBatch: each payload goes into the off-heap arena as an indexed
     * entry that {@link #read} sees, and the per-event metadata also into primitive arrays.
     *
     * @param topic     topic name
     * @param partition partition index
     * @param batch     FlatEventBatch to append
     * @return the base offset assigned to the first event in this batch
     */
    @Override
    public long appendFlatBatch(String topic, int partition, FlatEventBatch batch) {
        PartitionLog plog = getCachedPartition(topic, partition);
        int batchSize = batch.size();
        // An empty batch changes nothing and does not call setOffsetsBase. The caller gets the
        // offset the next event would receive.
        if (batchSize == 0) return plog.nextOffset;

        long baseOffset = plog.nextOffset;

        // Each payload is written as an indexed entry, so read and getLatestOffset see it.
        int baseWritePos = plog.payloadStore.bytesUsed();
        addFlatEntries(plog, topic, partition, batch, null, 0, batchSize, baseOffset);

        // Ensure flat arrays have capacity
        plog.ensureFlatCapacity(batchSize);
        // Reading flatCount here is unaffected by the growth above, which never changes flatCount.
        int flatBase = plog.flatCount;

        // Bulk copy timestamps and lengths
        System.arraycopy(batch.timestamps(), 0, plog.flatTimestamps, flatBase, batchSize);
        System.arraycopy(batch.payloadLengths(), 0, plog.flatPayloadLengths, flatBase, batchSize);

        // Offset each payloadOffset by baseWritePos
        int[] srcOffsets = batch.payloadOffsets();
        // Read the array only after ensureFlatCapacity, because growing replaces
        // flatPayloadOffsets. A reference taken earlier would point at the discarded array, and
        // the writes would be lost.
        int[] dstOffsets = plog.flatPayloadOffsets;
        // With a zero write position the relative offsets are already absolute, so a plain bulk
        // copy gives the same result as the add loop.
        if (baseWritePos == 0) {
            System.arraycopy(srcOffsets, 0, dstOffsets, flatBase, batchSize);
        } else {
            for (int i = 0; i < batchSize; i++) {
                dstOffsets[flatBase + i] = srcOffsets[i] + baseWritePos;
            }
        }

        plog.flatCount += batchSize;
        plog.nextOffset += batchSize;

        // Store correlation info in batch for later retrieval by engine
        batch.setOffsetsBase(baseOffset);

        return baseOffset;
    }

    /**
     * Bare minimum fast path: appends the payloads as indexed entries, advances the
     * partition's next offset and records the base offset in the batch.
     * No flat metadata arrays are written.
     */
    public long appendFlatBatchFastPath(String topic, int partition, FlatEventBatch batch) {
        PartitionLog plog = getCachedPartition(topic, partition);
        
        int batchSize = batch.size();
        if (batchSize == 0) return plog.nextOffset;

        long baseOffset = plog.nextOffset;
        
        addFlatEntries(plog, topic, partition, batch, null, 0, batchSize, baseOffset);
        
        plog.nextOffset += batchSize;
        batch.setOffsetsBase(baseOffset);
        
        return baseOffset;
    }

    /**
     * Slice bulk append: gathers the payloads of the selected indices into a
     * scratch buffer and writes them to the arena in a single block.
     */
    public long appendFlatBatchSliceBulk(String topic, int partition, FlatEventBatch batch, int[] indices, int indicesOffset, int count) {
        PartitionLog plog = getCachedPartition(topic, partition);
        if (count == 0) return plog.nextOffset;

        long baseOffset = plog.nextOffset;

        byte[] payloadBuffer = batch.payloadBuffer();
        int[] payloadOffsets = batch.payloadOffsets();
        int[] payloadLengths = batch.payloadLengths();

        int totalBytes = 0;
        for (int j = 0; j < count; j++) {
            totalBytes += payloadLengths[indices[indicesOffset + j]];
        }

        // The scratch buffer is owned by this instance and reused across calls. Its contents are
        // only valid until the next slice append.
        byte[] scratch = ensureSliceScratchBuffer(totalBytes);
        int scratchPos = 0;

        for (int j = 0; j < count; j++) {
            int i = indices[indicesOffset + j];
            int len = payloadLengths[i];
            System.arraycopy(payloadBuffer, payloadOffsets[i], scratch, scratchPos, len);
            scratchPos += len;
        }

        plog.payloadStore.writeRawBlockFast(scratch, 0, totalBytes);
        plog.nextOffset += count;

        return baseOffset;
    }

    private byte[] sliceScratchBuffer = new byte[4 * 1024 * 1024]; // 4MB scratch

    /** Stores the batch's events (all, or the selected indices) as entries from baseOffset on. */
    private static void addFlatEntries(PartitionLog plog, String topic, int partition, FlatEventBatch batch,
                                       int[] indices, int indicesOffset, int count, long baseOffset) {
        for (int j = 0; j < count; j++) {
            int i = indices != null ? indices[indicesOffset + j] : j;
            int len = batch.payloadLength(i);
            int payloadIndex = plog.payloadStore.appendFromBuffer(batch.payloadBuffer(), batch.payloadOffset(i), len);
            plog.entries.add(new EventEntry(topic + "-" + partition + "-" + (baseOffset + j), topic, "flat.batch",
                    null, Map.of(), batch.timestamp(i), partition, baseOffset + j, payloadIndex, len));
        }
    }

    private byte[] ensureSliceScratchBuffer(int needed) {
        if (needed <= sliceScratchBuffer.length) return sliceScratchBuffer;
        // Grows to at least double. For example, a 4 MB buffer and a 5 MB request give 8 MB.
        sliceScratchBuffer = new byte[Math.max(sliceScratchBuffer.length * 2, needed)];
        return sliceScratchBuffer;
    }

    /**
     * Zero-copy fast path: advances the arena write position by the batch's used
     * bytes.  The payload data is expected to be in the arena already, so no byte
     * copy is needed.
     *
     * @param topic     topic name
     * @param partition partition index
     * @param batch     FlatEventBatch wrapping the arena with data already written
     * @return the base offset assigned to the first event in this batch
     */
    public long appendFlatBatchZeroCopy(String topic, int partition, FlatEventBatch batch) {
        PartitionLog plog = getCachedPartition(topic, partition);
        int batchSize = batch.size();
        if (batchSize == 0) return plog.nextOffset;

        long baseOffset = plog.nextOffset;

        // Zero-copy: payload already in the arena -- just advance the write position
        int usedBytes = batch.payloadBytesUsed();
        plog.payloadStore.advanceWritePos(usedBytes);

        plog.nextOffset += batchSize;
        batch.setOffsetsBase(baseOffset);

        return baseOffset;
    }

    public long appendFlatBatchSharedPayload(String topic, FlatEventBatch batch, int[] counts, int numPartitions) {
        int batchSize = batch.size();
        if (batchSize == 0) return 0;

        // Write payload bytes exactly once to partition 0 (shared arena mode)
        PartitionLog sharedStore = getCachedPartition(topic, 0);
        sharedStore.payloadStore.writeRawBlockFast(batch.payloadBuffer(), 0, batch.payloadBytesUsed());

        long total = 0;
        // Update offsets for all target partitions
        for (int p = 0; p < numPartitions; p++) {
            int count = counts[p];
            if (count == 0) continue;

            // Each call overwrites the single-entry cache, so afterwards the cache holds the last
            // partition that had a nonzero count.
            PartitionLog plog = getCachedPartition(topic, p);
            plog.nextOffset += count;
            total += count;
        }

        return total;
    }

    public long appendFlatBatchZeroCopyShared(String topic, FlatEventBatch batch, int[] counts, int numPartitions) {
        int batchSize = batch.size();
        if (batchSize == 0) return 0;

        PartitionLog sharedStore = getCachedPartition(topic, 0);
        // Same split as the shared-payload path, but no bytes are copied: partition 0's write
        // position just moves past bytes already in its arena.
        sharedStore.payloadStore.advanceWritePos(batch.payloadBytesUsed());

        long total = 0;
        for (int p = 0; p < numPartitions; p++) {
            int count = counts[p];
            if (count == 0) continue;

            PartitionLog plog = getCachedPartition(topic, p);
            plog.nextOffset += count;
            total += count;
        }

        return total;
    }

    /**
     * Fast path for a contiguous range of batch entries: the payloads of
     * entries {@code startIdx..startIdx+count-1} are written to the arena
     * with a single bulk write.
     *
     * @param topic     topic name
     * @param partition partition index
     * @param batch     FlatEventBatch containing the data
     * @param startIdx  index of the first entry of the range
     * @param count     number of entries in the range
     * @return the base offset assigned to the first event in this range
     */
    public long appendFlatBatchSliceRange(String topic, int partition, FlatEventBatch batch,
                                          int startIdx, int count) {
        PartitionLog plog = getCachedPartition(topic, partition);
        if (count == 0) return plog.nextOffset;

        long baseOffset = plog.nextOffset;

        byte[] payloadBuffer = batch.payloadBuffer();
        int[] payloadOffsets = batch.payloadOffsets();
        int[] payloadLengths = batch.payloadLengths();

        int firstPayloadOff = payloadOffsets[startIdx];
        int lastIdx = startIdx + count - 1;
        // Assumes the payloads of startIdx..lastIdx lie back to back in the batch buffer, so one
        // span covers them all. For example, a first offset of 100 and a last entry at offset 180
        // with length 20 give 180 + 20 - 100 = 100 bytes.
        int totalPayloadBytes = payloadOffsets[lastIdx] + payloadLengths[lastIdx] - firstPayloadOff;

        plog.payloadStore.writeRawBlockFast(payloadBuffer, firstPayloadOff, totalPayloadBytes);

        plog.nextOffset += count;

        return baseOffset;
    }

    /**
     * Appends a slice of events from a {@link FlatEventBatch} identified by
     * the given indices to the specified partition of the specified topic.
     *
     * <p>Instead of reconstructing StreamEvent objects from the flat batch slice,
     * payload bytes are written directly into the arena as indexed entries.
     *
     * @param topic     topic name
     * @param partition partition index
     * @param batch     FlatEventBatch containing the data
     * @param indices   indices of messages to append
     * @param count     number of elements in indices to use
     * @return the base offset assigned to the first event in this batch
     */
    public long appendFlatBatchSlice(String topic, int partition, FlatEventBatch batch,
                                      int[] indices, int count) {
        return appendFlatBatchSliceOffset(topic, partition, batch, indices, 0, count);
    }

    public long appendFlatBatchSliceOffset(String topic, int partition, FlatEventBatch batch,
                                            int[] indices, int indicesOffset, int count) {
        PartitionLog plog = getCachedPartition(topic, partition);
        if (count == 0) return plog.nextOffset;

        long baseOffset = plog.nextOffset;

        int[] payloadLengths = batch.payloadLengths();
        long[] timestamps = batch.timestamps();

        // Ensure flat arrays have capacity
        plog.ensureFlatCapacity(count);
        int flatBase = plog.flatCount;

        // Indexed payload writes into the arena, visible to read — no byte[] allocation
        int firstEntry = plog.entries.size();
        addFlatEntries(plog, topic, partition, batch, indices, indicesOffset, count, baseOffset);
        for (int j = 0; j < count; j++) {
            int i = indices[indicesOffset + j];
            // Store metadata directly -- no intermediate StreamEvent object
            plog.flatTimestamps[flatBase + j] = timestamps[i];
            plog.flatPayloadOffsets[flatBase + j] = plog.entries.get(firstEntry + j).payloadIndex();
            plog.flatPayloadLengths[flatBase + j] = payloadLengths[i];
        }

        plog.flatCount += count;
        plog.nextOffset += count;

        return baseOffset;
    }

    @Override
    public void close() {
        // Releases every partition's off-heap store. The instance must not be used for appends to
        // existing partitions after this.
        for (PartitionLog[] plogs : store.values()) {
            if (plogs != null) {
                for (PartitionLog pl : plogs) {
                    if (pl != null) pl.close();
                }
            }
        }
        store.clear();
        topicPartitions.clear();
        log.info("ShardLocalEventLog closed");
    }

    // --------------------------------------------------------------------------
    // Internal
    // --------------------------------------------------------------------------

    /** Cached variant — avoids HashMap lookups for repeated topic+partition. */
    private PartitionLog getCachedPartition(String topic, int partition) {
        // Topic is compared by reference, not equals(). An equal String that is a different
        // instance misses the cache, goes through the map lookup and then replaces the cache. The
        // null check covers the first call, when no partition has been cached yet.
        if (topic == cachedTopicRef && partition == cachedPartitionId && cachedPartitionLog != null) {
            return cachedPartitionLog;
        }
        PartitionLog plog = getOrCreatePartition(topic, partition);
        cachedTopicRef = topic;
        cachedPartitionId = partition;
        cachedPartitionLog = plog;
        return plog;
    }

    private PartitionLog getOrCreatePartition(String topic, int partition) {
        PartitionLog[] partitions = store.get(topic);
        if (partitions == null) {
            // Auto-expand to accommodate the requested partition index
            int count = Math.max(partition + 1, 16);
            partitions = new PartitionLog[count];
            partitions[partition] = new PartitionLog(partitionPayloadCapacity, partitionMaxEntries);
            store.put(topic, partitions);
            topicPartitions.put(topic, count);
        } else if (partition >= partitions.length) {
            // Expand the array to accommodate the requested partition
            int newLen = Math.max(partition + 1, partitions.length * 2);
            PartitionLog[] newArr = new PartitionLog[newLen];
            System.arraycopy(partitions, 0, newArr, 0, partitions.length);
            store.put(topic, newArr);
            topicPartitions.put(topic, newLen);
            partitions = newArr;
        }
        if (partitions[partition] == null) {
            partitions[partition] = new PartitionLog(partitionPayloadCapacity, partitionMaxEntries);
        }
        return partitions[partition];
    }

    /** Reconstruct a StreamEvent from off-heap metadata. */
    private StreamEvent reconstructEvent(PartitionLog plog, int entryIndex) {
        EventEntry e = plog.entries.get(entryIndex);
        byte[] payload = plog.payloadStore.getPayloadBytes(e.payloadIndex());
        return StreamEvent.builder()
                .id(e.id())
                .topic(e.topic())
                .type(e.type())
                .key(e.key())
                .payload(payload)
                .headers(e.headers())
                .timestampEpochMillis(e.timestampEpochMillis())
                .partition(e.partition())
                .offset(e.offset())
                .build();
    }
}
