package com.cydato.core.storage;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.serialization.EventSerializer;
import com.cydato.common.serialization.ProtobufEventSerializer;
import com.cydato.common.util.ThreadLocalBufferPool;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Durable segment combining:
 * <ul>
 *   <li>{@link NativeStorageIO}: native file I/O for the main log</li>
 *   <li>{@link WriteAheadLog}: write-ahead log replayed on startup</li>
 *   <li>{@link AsyncCompressionEngine}: decouple compression from the append path</li>
 *   <li>{@link DirectIOSegment}: delegate used for reads, index and offset logic</li>
 * </ul>
 * <p>
 * <strong>Recovery:</strong>
 * On construction the WAL is replayed through the compression engine to
 * rebuild any partial state.
 * <p>
 * <strong>Usage:</strong>
 * <pre>{@code
 * DurableCompressedSegment seg = new DurableCompressedSegment(
 *     dir, baseOffset, maxSegmentBytes, maxIndexSize, indexIntervalBytes);
 * seg.appendBatch(events);
 * seg.close();
 * }</pre>
 *
 * @see DirectIOSegment
 * @see WriteAheadLog
 * @see BatchCompressor
 * @see AsyncCompressionEngine
 */
public class DurableCompressedSegment implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(DurableCompressedSegment.class);

    /** Size of the record-length prefix in each appendBatch entry. */
    private static final int RECORD_LENGTH_SIZE = 4;

    // ── Core delegate ───────────────────────────────────────────
    private DirectIOSegment segment;
    private final int maxSegmentBytes;

    // ── WAL ─────────────────────────────────────────────────────
    private final WriteAheadLog wal;

    // ── Async compression ───────────────────────────────────────
    private final AsyncCompressionEngine compressionEngine;

    // ── Serializer used to encode appended events ───────────────
    private final EventSerializer serializer;

    // ── Offset tracking ─────────────────────────────────────────
    private final AtomicLong nextOffset;
    private final AtomicLong logSizeBytes;

    /**
     * Creates a new durable compressed segment.
     *
     * @param dir               segment directory
     * @param baseOffset        starting offset
     * @param maxSegmentBytes   max segment size before rolling
     * @param maxIndexSize      max index size
     * @param indexIntervalBytes bytes between index entries
     * @param serializer        serializer for events
     * @param storageIO         native IO backend
     * @param compressionThreads number of compression threads
     * @throws IOException on I/O error
     */
    public DurableCompressedSegment(
            Path dir,
            long baseOffset,
            int maxSegmentBytes,
            int maxIndexSize,
            int indexIntervalBytes,
            EventSerializer serializer,
            NativeStorageIO storageIO,
            int compressionThreads) throws IOException {

        this.serializer = serializer;
        this.maxSegmentBytes = maxSegmentBytes;
        this.segment = new DirectIOSegment(
                dir, baseOffset, maxSegmentBytes, maxIndexSize, indexIntervalBytes, serializer, storageIO, true);

        // Both counters are seeded from the delegate, so new offsets and sizes continue after data
        // already on disk.
        this.nextOffset = new AtomicLong(segment.nextOffset());
        this.logSizeBytes = new AtomicLong(segment.sizeBytes());

        // Open WAL
        this.wal = new WriteAheadLog(dir, baseOffset);

        // Open a separate handle for writing compressed frames to the main log.
        NativeStorageIO.StorageHandle handle = storageIO.open(dir.resolve(
                String.format("%020d.log", baseOffset)));

        // Async compression
        var sizeRef = logSizeBytes;
        // After each frame is written, the callback sets the tracked size to the frame's end. For
        // example, a 120-byte frame written at position 4096 sets it to 4216.
        this.compressionEngine = new AsyncCompressionEngine(
                wal, storageIO, handle, segment.sizeBytes(),
                compressionThreads, 100,
                (walSeq, frameData, eventCount, filePosition) ->
                        sizeRef.set(filePosition + frameData.length));

        // WAL replay on startup
        int replayed = compressionEngine.replayWal();
        // Replay finishes inside the constructor, before any append can be submitted. Its frames
        // were written past the delegate, which is reopened to count them.
        if (replayed > 0) {
            log.info("Recovered {} WAL entries for segment {}", replayed, baseOffset);
            segment.close();
            segment = new DirectIOSegment(
                    dir, baseOffset, maxSegmentBytes, maxIndexSize, indexIntervalBytes, serializer, storageIO, true);
            nextOffset.set(segment.nextOffset());
            logSizeBytes.set(segment.sizeBytes());
        }
    }

    /**
     * Convenience constructor using the default {@link ProtobufEventSerializer},
     * the {@link NativeStorageIO} backend from {@link NativeIOSupport#create()},
     * and {@code availableProcessors()} compression threads.
     */
    public DurableCompressedSegment(Path dir, long baseOffset,
            int maxSegmentBytes, int maxIndexSize,
            int indexIntervalBytes) throws IOException {
        this(dir, baseOffset, maxSegmentBytes, maxIndexSize,
             indexIntervalBytes,
             ProtobufEventSerializer.INSTANCE,
             NativeIOSupport.create(),
             Runtime.getRuntime().availableProcessors());
    }

    // ═══════════════════════════════════════════════════════════════
    // Append API
    // ═══════════════════════════════════════════════════════════════

    /**
     * Appends a batch of events asynchronously.
     * <p>
     * Flow:
     * 1. Assign offsets to all events (fast, atomic)
     * 2. Serialize events into a batch buffer
     * 3. Submit to async compression pipeline
     *
     * @param events the events to append (offsets are auto-assigned)
     * @return list of assigned offsets
     * @throws IOException on I/O error
     */
    public List<Long> appendBatch(List<StreamEvent> events) throws IOException {
        // An empty list reserves no offsets and returns an immutable empty list.
        if (events.isEmpty()) return List.of();

        // Fast-path for ProtobufEventSerializer:
        // serialize directly into the batch buffer,
        // avoiding a byte[] allocation per event.
        int n = events.size();
        // getAndAdd reserves a contiguous block, so concurrent callers get disjoint ranges. The
        // counter moves before serialization, so these n offsets stay consumed even if a later
        // step throws.
        long baseOff = nextOffset.getAndAdd(n);

        // Each record is a 4-byte length prefix followed by the event bytes. Events of 10 and 20
        // bytes give totalSize 38.
        int totalSize = 0;
        int[] sizes = new int[n];
        if (serializer instanceof ProtobufEventSerializer proto) {
            for (int i = 0; i < n; i++) {
                StreamEvent stamped =
                        events.get(i).withPartitionAndOffset(events.get(i).getPartition(), baseOff + i);
                // The stamped event is rebuilt identically in the write loop, so sizes[i] matches
                // what serializeInto writes. The stamped offset is part of what gets measured.
                sizes[i] = proto.serializedSize(stamped);
                totalSize += RECORD_LENGTH_SIZE + sizes[i];
            }

            // The pooled buffer is per-thread. The batch is copied into its own array before
            // submitAsync, so the engine never holds the pooled buffer.
            ByteBuffer buf = ThreadLocalBufferPool.acquire(totalSize);

            for (int i = 0; i < n; i++) {
                StreamEvent stamped =
                        events.get(i).withPartitionAndOffset(events.get(i).getPartition(), baseOff + i);
                buf.putInt(sizes[i]);
                proto.serializeInto(stamped, buf);
            }
            // flip limits the read to the totalSize bytes just written, starting from 0.
            buf.flip();
            byte[] batchData = new byte[totalSize];
            buf.get(batchData);

            compressionEngine.submitAsync(batchData, n);
        } else {
            List<byte[]> serializedList = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                byte[] serialized = serializer.serialize(
                        events.get(i).withPartitionAndOffset(events.get(i).getPartition(), baseOff + i));
                serializedList.add(serialized);
                totalSize += RECORD_LENGTH_SIZE + serialized.length;
            }

            byte[] batchData = new byte[totalSize];
            ByteBuffer buf = ByteBuffer.wrap(batchData);
            for (byte[] serialized : serializedList) {
                // ByteBuffer.wrap is big-endian, so the length prefix here is big-endian.
                buf.putInt(serialized.length);
                buf.put(serialized);
            }

            compressionEngine.submitAsync(batchData, n);
        }

        // Offsets are assigned immediately (compression is async)
        List<Long> offsets = new ArrayList<>(n);
        // The returned offsets are the reserved range, whether or not compression has finished
        // yet.
        for (int i = 0; i < n; i++) offsets.add(baseOff + i);
        return offsets;
    }

    /**
     * Appends a single event asynchronously.
     *
     * @param event the event to append
     * @return the assigned absolute offset
     * @throws IOException on I/O error
     */
    public long append(StreamEvent event) throws IOException {
        // A single event goes through the batch path, so it gets the same framing and offset
        // reservation.
        List<Long> offsets = appendBatch(List.of(event));
        return offsets.get(0);
    }

    // ═══════════════════════════════════════════════════════════════
    // Read API
    // ═══════════════════════════════════════════════════════════════

    /**
     * Reads events starting from an absolute offset, returning up to maxEvents.
     */
    public List<StreamEvent> read(long startOffset, int maxEvents) throws IOException {
        return segment.read(startOffset, maxEvents);
    }

    /**
     * Reads a single event at an absolute offset.
     */
    public StreamEvent read(long absoluteOffset) throws IOException {
        return segment.read(absoluteOffset);
    }

    // ═══════════════════════════════════════════════════════════════
    // Lifecycle
    // ═══════════════════════════════════════════════════════════════

    /**
     * Waits for pending compressions (up to 30 seconds), then flushes the segment.
     */
    public void flush() throws IOException {
        // Wait for pending compressions to complete
        try {
            compressionEngine.awaitPendingCompressions(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still flushes the delegate.
            Thread.currentThread().interrupt();
        }
        segment.flush();
    }

    /**
     * Whether the tracked main-log size has reached maxSegmentBytes.
     */
    public boolean isFull() {
        return logSizeBytes.get() >= maxSegmentBytes;
    }

    /** Base offset of this segment. */
    public long baseOffset() { return segment.baseOffset(); }

    /** Next offset to be assigned. */
    public long nextOffset() { return nextOffset.get(); }

    /** Current size of the main log file in bytes. */
    public long sizeBytes() { return logSizeBytes.get(); }

    /** Number of pending async compressions. */
    public long pendingCompressions() { return compressionEngine.getPendingCompressions(); }

    /** Overall compression ratio. */
    public double compressionRatio() { return compressionEngine.getCompressionRatio(); }

    /** Whether compression is active on this segment. */
    public boolean isCompressionEnabled() { return true; }

    // ═══════════════════════════════════════════════════════════════
    // Closeable
    // ═══════════════════════════════════════════════════════════════

    @Override
    public void close() throws IOException {
        try {
            // The engine is closed first. The finally block closes the delegate even if the
            // engine's close throws.
            compressionEngine.close();
        } finally {
            segment.close();
        }
    }
}
