package com.cydato.core.storage;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.serialization.EventSerializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs log compaction on a single partition by retaining only the
 * most recent event for each key and expiring tombstones (events
 * with no payload) after a configured retention period.
 *
 * <p>Compaction is useful for changelog topics where only the latest value
 * per key matters. It scans all sealed segments, builds a key→latest-event
 * map, then rewrites a single compacted segment to a temporary location
 * before replacing the old segments.</p>
 *
 * <h3>Thread Safety</h3>
 * <p>Each compactor operates on one partition and is expected to be called
 * by only one thread at a time per partition. Metrics are
 * updated with {@link LongAdder} for safe concurrent observation.</p>
 */
public final class LogCompactor {

    private static final Logger log = LoggerFactory.getLogger(LogCompactor.class);

    // Aggregate metrics across all compaction runs
    private final LongAdder totalCompactions = new LongAdder();
    private final LongAdder totalEventsRead = new LongAdder();
    private final LongAdder totalEventsWritten = new LongAdder();
    private final LongAdder totalTombstonesRemoved = new LongAdder();
    private final LongAdder totalSegmentsRemoved = new LongAdder();

    public long getTotalCompactions() { return totalCompactions.sum(); }
    public long getTotalEventsRead() { return totalEventsRead.sum(); }
    public long getTotalEventsWritten() { return totalEventsWritten.sum(); }
    public long getTotalTombstonesRemoved() { return totalTombstonesRemoved.sum(); }
    public long getTotalSegmentsRemoved() { return totalSegmentsRemoved.sum(); }

    /**
     * Result descriptor returned after a successful compaction run.
     *
     * @param eventsRead        events scanned
     * @param eventsWritten     events retained in the compacted segment
     * @param tombstonesRemoved tombstone events dropped (expired)
     * @param segmentsRemoved   sealed segments that were replaced
     * @param compactedSegment  the new compacted segment (replaces old ones)
     */
    public record CompactionResult(long eventsRead,
                                   long eventsWritten,
                                   long tombstonesRemoved,
                                   int segmentsRemoved,
                                   DirectIOSegment compactedSegment) {
        public static CompactionResult noop() {
            return new CompactionResult(0, 0, 0, 0, null);
        }
    }

    /**
     * Compact a partition's segments into a single compacted segment,
     * retaining only the latest event per key and expiring old tombstones.
     *
     * <p>The compaction process:</p>
     * <ol>
     *   <li>Scans all sealed segments and builds a {@code Map<String, StreamEvent>}
     *       keyed by event key (latest wins)</li>
     *   <li>Events without keys (keyless) are kept under a synthetic key</li>
     *   <li>Tombstone events (null/empty payload) older than the retention
     *       period are dropped</li>
     *   <li>A new compacted segment is written to a temporary directory</li>
     *   <li>The active (last) segment is excluded from compaction and left intact</li>
     *   <li>Old segments are replaced by the compacted segment</li>
     * </ol>
     *
     * @param segments                 mutable list of all segments in the partition
     * @param partitionDir             partition directory containing the segment files
     * @param tombstoneRetentionMs     age threshold for dropping tombstone events
     * @param serializer               serializer for writing compacted events
     * @param maxSegmentBytes          max bytes for the compacted segment
     * @param maxIndexSize             max index entries for the compacted segment
     * @param indexIntervalBytes       bytes between sparse index entries
     * @return compaction result, or {@link CompactionResult#noop()} if nothing to compact
     * @throws IOException on I/O failure during compaction
     */
    public CompactionResult compactPartition(CopyOnWriteArrayList<DirectIOSegment> segments,
                                             Path partitionDir,
                                             long tombstoneRetentionMs,
                                             EventSerializer serializer,
                                             int maxSegmentBytes,
                                             int maxIndexSize,
                                             int indexIntervalBytes) throws IOException {
        // The last segment is the active one and is never compacted, so fewer than two segments
        // means there is no sealed input.
        if (segments.size() < 2) {
            // Need at least one sealed segment + active segment to compact
            return CompactionResult.noop();
        }

        // 1. Identify candidate segments (all sealed = everything except last)
        List<DirectIOSegment> sealed = new ArrayList<>();
        // This is a snapshot of the sealed prefix taken now. Segments appended later stay outside
        // this run.
        for (int i = 0; i < segments.size() - 1; i++) {
            sealed.add(segments.get(i));
        }

        if (sealed.isEmpty()) {
            return CompactionResult.noop();
        }

        // 2. Scan sealed segments and build key→latest-event map
        //    Use LinkedHashMap to preserve insertion order for readability
        LinkedHashMap<String, StreamEvent> latestByKey = new LinkedHashMap<>();
        long eventsRead = 0;

        for (DirectIOSegment seg : sealed) {
            long offset = seg.baseOffset();
            int batchSize = 1000;
            do {
                List<StreamEvent> batch;
                try {
                    // Reads up to batchSize events starting at offset.
                    batch = seg.read(offset, batchSize);
                } catch (IOException e) {
                    // A read error aborts the whole compaction before any segment is replaced.
                    log.warn("Error reading segment {} during compaction, aborting: {}",
                            seg.baseOffset(), e.getMessage());
                    throw new IOException("Log compaction failed during scan", e);
                }
                if (batch.isEmpty()) break;

                for (StreamEvent event : batch) {
                    String key = event.getKey();
                    if (key != null && !key.isEmpty()) {
                        // Segments are scanned oldest first and offsets ascend within each, so a
                        // later event for a key replaces the earlier one. Its map position does
                        // not matter because the output is re-sorted by offset.
                        latestByKey.put(key, event); // latest wins
                    } else {
                        // Keyless events: retain with a synthetic unique key
                        latestByKey.put("__no_key__" + event.getOffset(), event);
                    }
                    eventsRead++;
                }

                // The next read starts one past the last offset returned, so gaps in offsets are
                // skipped.
                offset = batch.get(batch.size() - 1).getOffset() + 1;
            } while (offset < seg.nextOffset());
        }

        // Nothing was read, so no temp directory or file has been created yet.
        if (latestByKey.isEmpty()) {
            return CompactionResult.noop();
        }

        // 3. Remove expired tombstones
        long now = System.currentTimeMillis();
        long tombstonesRemoved = 0;
        Iterator<Map.Entry<String, StreamEvent>> it = latestByKey.entrySet().iterator();
        while (it.hasNext()) {
            StreamEvent event = it.next().getValue();
            if (isTombstone(event)) {
                // Tombstones are judged by the event timestamp against wall-clock time. With a
                // retention of 86_400_000 ms, a tombstone 90_000_000 ms old is dropped. A
                // retention of 0 drops every tombstone, and a future timestamp gives a negative
                // age, so that tombstone is kept.
                long age = now - event.getTimestampEpochMillis();
                if (age >= tombstoneRetentionMs) {
                    it.remove();
                    tombstonesRemoved++;
                }
            }
        }

        // 4. Write compacted segment to temp directory
        long compactedBaseOffset = sealed.get(0).baseOffset();
        Path tempDir = Files.createTempDirectory(partitionDir, ".compact-tmp-" + compactedBaseOffset + "-");

        try {
            DirectIOSegment compactedSegment = new DirectIOSegment(
                    tempDir, compactedBaseOffset, maxSegmentBytes,
                    maxIndexSize, indexIntervalBytes, serializer);

            // Sort events by offset for deterministic ordering
            List<StreamEvent> compactedEvents = new ArrayList<>(latestByKey.values());
            // Events keep their original offsets, so the compacted segment contains offset gaps
            // where superseded events were.
            compactedEvents.sort(java.util.Comparator.comparingLong(StreamEvent::getOffset));

            // Write in batches
            int batchSize = 500;
            for (int i = 0; i < compactedEvents.size(); i += batchSize) {
                int end = Math.min(i + batchSize, compactedEvents.size());
                // subList is a view, so no events are copied per batch.
                compactedSegment.appendBatch(compactedEvents.subList(i, end));
            }
            compactedSegment.flush();

            // 5. Close compacted segment before moving files (must release file handles)
            compactedSegment.close();
        } catch (IOException e) {
            // Clean up temp dir on failure
            deleteDirectoryQuietly(tempDir);
            throw new IOException("Log compaction failed during write phase", e);
        }

        // 6. Serve the compacted segment from the temp directory in place of the old ones, so
        //    readers never miss the range, then delete those: the first one's files have the
        //    compacted segment's names, and deleting it later would take the new files with it.
        DirectIOSegment staged = new DirectIOSegment(
                tempDir, compactedBaseOffset, maxSegmentBytes,
                maxIndexSize, indexIntervalBytes, serializer);
        segments.set(segments.indexOf(sealed.get(0)), staged);
        // Removal from the CopyOnWriteArrayList copies the array. Concurrent readers keep
        // iterating their earlier snapshot.
        segments.removeAll(sealed);
        int segmentsRemoved = sealed.size();
        for (DirectIOSegment old : sealed) {
            try {
                old.delete();
            } catch (IOException e) {
                log.warn("Failed to delete old segment {} after compaction: {}",
                        old.baseOffset(), e.getMessage());
            }
        }

        // 7. Move compacted segment files to partition directory
        try {
            moveSegmentFiles(tempDir, partitionDir, compactedBaseOffset);
        } catch (IOException e) {
            // The staged segment is still served from the temp directory, so it is kept.
            log.warn("Compacted segment {} stays in {} after failed move", compactedBaseOffset, tempDir);
            throw new IOException("Log compaction failed during file move", e);
        }

        // 8. Reopen the compacted segment from the partition directory in place of the staged
        //    one, whose delete closes it and removes what its close leaves in the temp directory.
        DirectIOSegment finalSegment = new DirectIOSegment(
                partitionDir, compactedBaseOffset, maxSegmentBytes,
                maxIndexSize, indexIntervalBytes, serializer);
        segments.set(segments.indexOf(staged), finalSegment);
        staged.delete();
        deleteDirectoryQuietly(tempDir);

        // The events kept, not the reopened segment's count, which spans the gaps between them.
        long eventsWritten = latestByKey.size();

        // 9. Update metrics
        totalCompactions.increment();
        totalEventsRead.add(eventsRead);
        totalEventsWritten.add(eventsWritten);
        totalTombstonesRemoved.add(tombstonesRemoved);
        totalSegmentsRemoved.add(segmentsRemoved);

        log.info("Compacted partition: {} events → {} events ({} tombstones removed, {} segments → 1)",
                eventsRead, eventsWritten, tombstonesRemoved, segmentsRemoved);

        return new CompactionResult(eventsRead, eventsWritten, tombstonesRemoved,
                segmentsRemoved, finalSegment);
    }

    /**
     * Determine whether an event is a tombstone (null or empty payload).
     *
     * @param event the event to check
     * @return true if the event is a tombstone
     */
    static boolean isTombstone(StreamEvent event) {
        byte[] payload = event.getPayload();
        return payload == null || payload.length == 0;
    }

    /**
     * Move all segment files (.log, .index, .timeindex) from temp directory
     * to the partition directory, replacing existing files.
     */
    private void moveSegmentFiles(Path fromDir, Path toDir, long baseOffset) throws IOException {
        // File names are the base offset zero-padded to 20 digits, e.g. 42 becomes
        // "00000000000000000042".
        String baseName = String.format("%020d", baseOffset);
        String[] extensions = {".log", ".index", ".timeindex"};
        for (String ext : extensions) {
            Path src = fromDir.resolve(baseName + ext);
            Path dst = toDir.resolve(baseName + ext);
            // Extensions that were not produced are skipped.
            if (Files.exists(src)) {
                // Remove old file if it exists (we'll replace it)
                Files.deleteIfExists(dst);
                Files.move(src, dst);
            }
        }
    }

    /**
     * Delete a directory and all its contents, ignoring errors.
     */
    private static void deleteDirectoryQuietly(Path dir) {
        try {
            if (Files.isDirectory(dir)) {
                // Files.list is not recursive. A non-empty subdirectory makes the final directory
                // delete fail, and that failure is ignored.
                try (var stream = Files.list(dir)) {
                    stream.forEach(f -> {
                        try { Files.deleteIfExists(f); } catch (IOException ignored) {}
                    });
                }
                Files.deleteIfExists(dir);
            }
        } catch (IOException ignored) {
            // Best-effort cleanup
        }
    }
}
