package com.cydato.core.storage;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.serialization.EventSerializer;
import com.cydato.common.serialization.ProtobufEventSerializer;
import com.cydato.common.util.ThreadLocalBufferPool;
import com.cydato.core.engine.FlatEventBatch;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log segment backed by a {@link NativeStorageIO} backend, with optional O_DIRECT support.
 * <p>
 * <b>Deferred writes:</b> when enabled, writes are buffered in memory and written in a
 * single batch when {@link #flushDeferredWrites()} is called. Pending deferred writes are
 * also flushed on {@link #close()}.
 *
 * <b>Append pipeline</b> (per batch):
 * <ol>
 *   <li>Serialize events into a pooled buffer</li>
 *   <li>Defer the write if {@link #deferredWriteEnabled}, otherwise write it immediately
 *       through {@link NativeStorageIO#pwrite}</li>
 *   <li>Update sparse indexes and return the assigned offset(s)</li>
 * </ol>
 *
 * <h3>Compressed batch layout</h3>
 * A 16-byte header (carrying the compressed size, original size and event count)
 * followed by the compressed payload.
 *
 * <h3>Recovery</h3>
 * On open, the segment scans the log from offset 0 to rebuild {@code nextOffset}
 * and {@code logSizeBytes}, truncating any partial/corrupt trailing record.
 *
 * <h3>Strategy Pattern</h3>
 * Delegates raw I/O to a {@link NativeStorageIO.StorageHandle}, determined by the backend.
 * The selection is made once at construction time.
 *
 * <h3>Thread safety</h3>
 * <ul>
 *   <li><b>Writes</b> — must be serialized by the caller.</li>
 *   <li><b>Reads</b> — use positional {@code FileChannel.read(ByteBuffer, long)}; they take the
 *       segment lock only to flush pending deferred writes.</li>
 * </ul>
 */
public class DirectIOSegment implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(DirectIOSegment.class);

    /** Bytes used for the 4-byte body-length prefix written before each serialized record. */
    private static final int RECORD_LENGTH_SIZE = 4;

    /** Maximum bytes to read in bulk during a scan-read operation (4 MiB per bulk fetch). */
    private static final int BULK_READ_WINDOW = 4 * 1024 * 1024;

    /**
     * Largest single frame read() will fetch in one pass. Bigger frames are logged and not served.
     */
    private static final long MAX_SINGLE_FRAME_BYTES = 256L * 1024 * 1024;

    /** v2 batch magic header constant (big-endian int). */
    static final int BATCH_V2_MAGIC = 0x5346_3032; // "SF02"
    /** v3 magic (batch CRC32). <p>v3 adds an {@code int CRC32} at the end of the frame. */
    static final int BATCH_V3_MAGIC = 0x5346_3033; // "SF03"

    /** v4 magic (idempotent producer state). */
    static final int BATCH_V4_MAGIC = 0x5346_3034; // "SF04"
    /** Bytes a v4 frame adds after events, before the CRC: int64 producerId + int16 epoch
     *  + int32 baseSeq + int32 records = 18. */
    static final int BATCH_V4_PRODUCER_STATE_SIZE = 18; // int64 + int16 + int32 + int32

    private static final int BATCH_V2_HEADER_FIXED = 16;

    /** v2 per-event fixed fields: payload_len(4) + timestamp(8) + offset(8) */
    private static final int BATCH_V2_PER_EVENT_FIXED = 20;

    /** CRC32 trailer size for v3 batches. */
    private static final int BATCH_V3_CRC_SIZE = 4;

    /**
     * Tracing is on by default. Only the literal "false", in any case, turns it off.
     */
    private static final boolean READ_GAP_TRACE =
            !"false".equalsIgnoreCase(System.getProperty("streamflow.diag.readgap", "true"));
    /**
     * Shared by all segments in the JVM. It limits the READ-GAP warning to the first 60
     * occurrences.
     */
    private static final java.util.concurrent.atomic.AtomicLong READ_GAP_COUNT =
            new java.util.concurrent.atomic.AtomicLong();

    /** Reusable serialization buffer to avoid per-write allocation. */
    private static final ThreadLocal<byte[]> SERIALIZE_BUF =
            ThreadLocal.withInitial(() -> new byte[65536]);

    /**
     * These must be unaligned layouts: frame fields start at arbitrary byte positions, and heap
     * byte-array segments only guarantee byte alignment. They are big-endian to match the default
     * ByteBuffer order used by the readers.
     */
    private static final ValueLayout.OfInt   BE_INT   = ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);
    private static final ValueLayout.OfShort BE_SHORT = ValueLayout.JAVA_SHORT_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);
    private static final ValueLayout.OfLong  BE_LONG  = ValueLayout.JAVA_LONG_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);

    private final long baseOffset;

    private final Path logFile;

    private final OffsetIndex offsetIndex;
    /** Sparse time index: timestamp → offset. */
    private final TimeIndex timeIndex;

    private final EventSerializer serializer;
    /** Whether compression is enabled for batch writes. */
    private final boolean compressionEnabled;

    private final NativeStorageIO storageIO;

    private final NativeStorageIO.StorageHandle storageHandle;
    /** RandomAccessFile — kept open for the lifetime of this segment. */
    private final RandomAccessFile logRaf;
    /** Channel on the same file descriptor as {@link #logRaf}. Used for reads. */
    private final FileChannel logChannel;

    private final int maxSegmentBytes;

    private final int indexIntervalBytes;

    /**
     * Shared, unsynchronized buffer used by recover and recordAt.
     */
    private final ByteBuffer lenReadBuf = ByteBuffer.allocate(RECORD_LENGTH_SIZE);

    private ByteBuffer readBuf = ByteBuffer.allocate(4096);

    /**
     * Offset the next appended event receives; always baseOffset + event count.
     */
    private volatile long nextOffset;

    private volatile long logSizeBytes;

    /** Next write offset (aligned for O_DIRECT). */
    private volatile long alignedWritePosition;

    /** Whether this segment uses O_DIRECT (kernel page cache bypass). */
    private final boolean directIO;

    /**
     * Bytes appended since the last sparse index entry.
     */
    private long bytesSinceLastIndex;

    /** Segment lock; guards deferred-write flushing and is exposed via {@link #lock()}/{@link #unlock()}. */
    private final ReentrantLock segmentLock = new ReentrantLock();

    /** Number of active readers using this segment. Prevents deletion while read. */
    private final AtomicInteger activeReaders = new AtomicInteger(0);

    /** Set to true when this segment is scheduled for deletion. */
    private volatile boolean markedForDeletion = false;

    /** Set by close(), after its last flush: a closed segment is not flushed again. */
    private volatile boolean closed;

    private boolean deferredWriteEnabled;

    /** Active buffer — deferred appends land here. */
    private List<NativeStorageIO.WriteOp> activeBuffer = new ArrayList<>();
    /**
     * Bytes in the active buffer only; reset on each swap.
     */
    private long pendingBytes;

    /** Flush queue — filled buffers pushed here for draining. */
    private final ConcurrentLinkedQueue<List<NativeStorageIO.WriteOp>> flushQueue =
            new ConcurrentLinkedQueue<>();

    /** Hard byte cap per active buffer before swap. */
    private static final long FLUSH_THRESHOLD = 4L * 1024 * 1024;

    /** Offset below which all appended data has been written and fsynced. */
    private volatile long fsyncedThroughOffset = 0;

    private long readSkipCount = 0;

    private long readSkipWarnLastMs = 0;

    long readSkipCountForTest() { return readSkipCount; }

    @FunctionalInterface
    public interface ProducerStateSink {
        void accept(long producerId, int lastSequence);
    }

    /**
     * targetOffset is exclusive: waiting for offset N registers N + 1.
     */
    private record FsyncWaiter(long targetOffset, CompletableFuture<Void> future) {}
    /** Pending waiters in insertion order; completed when fsyncedThroughOffset >= targetOffset. */
    private final java.util.concurrent.ConcurrentLinkedQueue<FsyncWaiter> fsyncWaiters =
            new java.util.concurrent.ConcurrentLinkedQueue<>();

    private static final long SLOWDOWN_THRESHOLD = 8L * 1024 * 1024;
    /** Pending bytes at which deferred writes fall back to synchronous writes. */
    private static final long STALL_THRESHOLD = 16L * 1024 * 1024;

    /**
     * Bytes buffered but not yet written, across the active buffer and the queue.
     */
    private volatile long totalPendingBytes;

    public DirectIOSegment(Path dir, long baseOffset,
                           int maxSegmentBytes, int maxIndexSize, int indexIntervalBytes,
                           EventSerializer serializer) throws IOException {
        this(dir, baseOffset, maxSegmentBytes, maxIndexSize, indexIntervalBytes,
             serializer, NativeIOSupport.create(), false, false);
    }

    public DirectIOSegment(Path dir, long baseOffset,
                           int maxSegmentBytes, int maxIndexSize, int indexIntervalBytes,
                           EventSerializer serializer,
                           boolean compressionEnabled) throws IOException {
        this(dir, baseOffset, maxSegmentBytes, maxIndexSize, indexIntervalBytes,
             serializer, NativeIOSupport.create(), compressionEnabled, false);
    }

    DirectIOSegment(Path dir, long baseOffset,
                    int maxSegmentBytes, int maxIndexSize, int indexIntervalBytes,
                    EventSerializer serializer,
                    NativeStorageIO storageIO) throws IOException {
        this(dir, baseOffset, maxSegmentBytes, maxIndexSize, indexIntervalBytes,
             serializer, storageIO, false, false);
    }

    DirectIOSegment(Path dir, long baseOffset,
                    int maxSegmentBytes, int maxIndexSize, int indexIntervalBytes,
                    EventSerializer serializer,
                    NativeStorageIO storageIO,
                    boolean compressionEnabled) throws IOException {
        this(dir, baseOffset, maxSegmentBytes, maxIndexSize, indexIntervalBytes,
             serializer, storageIO, compressionEnabled, false);
    }

    DirectIOSegment(Path dir, long baseOffset,
                    int maxSegmentBytes, int maxIndexSize, int indexIntervalBytes,
                    EventSerializer serializer,
                    NativeStorageIO storageIO, boolean compressionEnabled,
                    boolean directIO) throws IOException {
        this.baseOffset          = baseOffset;
        this.maxSegmentBytes     = maxSegmentBytes;
        this.indexIntervalBytes  = indexIntervalBytes;
        this.serializer          = serializer;
        this.storageIO           = storageIO;
        this.compressionEnabled  = compressionEnabled;
        this.directIO            = directIO;

        // Zero-padding to 20 digits keeps file-name order equal to offset order; base 42 gives
        // 00000000000000000042.log.
        String baseName = String.format("%020d", baseOffset);
        this.logFile = dir.resolve(baseName + ".log");

        Path indexFile = dir.resolve(baseName + ".index");
        Path timeIndexFile = dir.resolve(baseName + ".timeindex");

        // O_DIRECT is used only on a native backend. Otherwise the page cache is used, but
        // directIO stays true, so write positions are still aligned.
        if (directIO && storageIO.isNative()) {
            this.storageHandle = storageIO.openDirect(logFile);
            log.info("Opened segment {} with O_DIRECT kernel-bypass I/O", baseOffset);
        } else {
            this.storageHandle = storageIO.open(logFile);
            if (directIO) {
                log.warn("O_DIRECT requested but backend {} does not support it — using page cache",
                         storageIO.getClass().getSimpleName());
            }
        }

        // Opened read-only; all writes go through storageHandle. In "r" mode RandomAccessFile
        // fails if the file does not exist, so it must exist by this point.
        this.logRaf = new RandomAccessFile(logFile.toFile(), "r");
        this.logChannel = logRaf.getChannel();
        this.logSizeBytes = logRaf.length();
        // With O_DIRECT the first write position is the existing length rounded up to the
        // backend's alignment.
        this.alignedWritePosition = directIO ? NativeStorageIO.alignUp(logSizeBytes) : logSizeBytes;

        this.offsetIndex = new OffsetIndex(indexFile, baseOffset, maxIndexSize);
        this.timeIndex = new TimeIndex(timeIndexFile, baseOffset, maxIndexSize);

        this.nextOffset = baseOffset;
        this.bytesSinceLastIndex = 0;

        if (logSizeBytes > 0) {
            recover();
        }
        // After a crash the indexes may hold entries for events that never reached the log.
        offsetIndex.truncateTo(nextOffset);
        timeIndex.truncateTo(nextOffset);

        log.debug("Opened DirectIO segment {} (backend={}, O_DIRECT={})",
                baseOffset, storageHandle.describe(), directIO);
    }

    public DirectIOSegment(Path dir, long baseOffset,
                           int maxSegmentBytes, int maxIndexSize, int indexIntervalBytes) throws IOException {
        this(dir, baseOffset, maxSegmentBytes, maxIndexSize, indexIntervalBytes,
             ProtobufEventSerializer.INSTANCE);
    }

    /**
     * Rebuilds nextOffset and logSizeBytes by walking frames from position 0 and counting events.
     * The first int decides the kind: a batch magic, a compressed-frame marker, or otherwise a
     * record length. A frame that does not fit in the file truncates the log at its start,
     * dropping it and everything after. Indexes are not rebuilt here; the constructor drops their
     * entries past the recovered end.
     */
    private void recover() throws IOException {
        logChannel.position(0);
        long position = 0;
        long count = 0;
        long lastRecord = -1;

        while (position < logSizeBytes) {
            lenReadBuf.clear();
            int bytesRead = logChannel.read(lenReadBuf, position);
            if (bytesRead < RECORD_LENGTH_SIZE) break;
            lenReadBuf.flip();
            int firstInt = lenReadBuf.getInt();

            if (isBatchV2Frame(firstInt)) {
                // Magic and total size need 8 bytes. With fewer left, the scan stops without
                // truncating.
                if (position + 8 <= logSizeBytes) {
                    ByteBuffer sizeBuf = ByteBuffer.allocate(4);
                    logChannel.read(sizeBuf, position + 4);
                    sizeBuf.flip();
                    int batchSize = sizeBuf.getInt();
                    if (batchSize <= 0 || position + batchSize > logSizeBytes) {
                        logSizeBytes = position;
                        truncateFile(logSizeBytes);
                        log.warn("Truncated segment {} at position {} due to invalid v2/v3 batch",
                                baseOffset, position);
                        break;
                    }

                    // v3 and v4 frames end in a CRC over all preceding frame bytes; v2 frames have
                    // no check.
                    if (firstInt == BATCH_V3_MAGIC || firstInt == BATCH_V4_MAGIC) {
                        ByteBuffer frameBuf = ByteBuffer.allocate(batchSize);
                        logChannel.read(frameBuf, position);
                        frameBuf.flip();
                        // For batchSize 120, the CRC covers bytes 0..115 and is stored at 116.
                        int dataLen = batchSize - BATCH_V3_CRC_SIZE;
                        CRC32 verifyCrc = new CRC32();
                        verifyCrc.update(frameBuf.array(), 0, dataLen);
                        int storedCrc = frameBuf.getInt(dataLen);
                        if ((int) verifyCrc.getValue() != storedCrc) {
                            logSizeBytes = position;
                            truncateFile(logSizeBytes);
                            log.warn("Truncated segment {} at position {} due to CRC mismatch in v3/v4 batch"
                                    + " (stored=0x{}, computed=0x{})",
                                    baseOffset, position,
                                    Integer.toHexString(storedCrc),
                                    Integer.toHexString((int) verifyCrc.getValue()));
                            break;
                        }
                    }

                    List<StreamEvent> batchEvents = readBatchV2(position);
                    position += batchSize;
                    count += batchEvents.size();
                } else {
                    break;
                }
            } else if (BatchCompressor.isCompressedFrame(firstInt)) {
                if (position + BatchCompressor.FRAME_HEADER_SIZE <= logSizeBytes) {
                    ByteBuffer headerBuf = ByteBuffer.allocate(BatchCompressor.FRAME_HEADER_SIZE);
                    logChannel.read(headerBuf, position);
                    headerBuf.flip();
                    byte[] header = new byte[BatchCompressor.FRAME_HEADER_SIZE];
                    headerBuf.get(header);
                    int compressedSize = BatchCompressor.readCompressedSize(header);
                    int eventCount = BatchCompressor.readEventCount(header);
                    // A 1000-byte compressed payload gives a 1016-byte frame.
                    int totalFrameSize = BatchCompressor.FRAME_HEADER_SIZE + compressedSize;
                    if (compressedSize <= 0 || position + totalFrameSize > logSizeBytes) {
                        logSizeBytes = position;
                        truncateFile(logSizeBytes);
                        log.warn("Truncated segment {} at position {} due to invalid compressed frame",
                                baseOffset, position);
                        break;
                    }
                    position += totalFrameSize;
                    count += eventCount;
                } else {
                    break;
                }
            } else if (firstInt == 0 && directIO) {
                // Zeros up to the next page boundary pad an O_DIRECT write.
                position = NativeStorageIO.alignUp(position + 1);
            } else {
                int recordLen = firstInt;
                // A record spans 4 + recordLen bytes; a length of 0 or less counts as corrupt.
                if (recordLen <= 0 || position + RECORD_LENGTH_SIZE + recordLen > logSizeBytes) {
                    logSizeBytes = position;
                    truncateFile(logSizeBytes);
                    log.warn("Truncated segment {} at position {} due to invalid record",
                            baseOffset, position);
                    break;
                }
                lastRecord = position;
                position += RECORD_LENGTH_SIZE + recordLen;
                count++;
            }
        }

        // Each counted event takes one offset: 3 records from base 50 give nextOffset 53. A record
        // carries its own offset, past that count when compaction left gaps before it.
        nextOffset = baseOffset + count;
        if (lastRecord >= 0) {
            nextOffset = Math.max(nextOffset, recordAt(lastRecord).getOffset() + 1);
        }
        log.debug("Recovered DirectIO segment {}: {} records, {} bytes (native={})",
                baseOffset, count, logSizeBytes, storageIO.isNative());
    }

    /**
     * Reports the producer state of each v4 frame to the sink, in file order. Pending deferred
     * writes are flushed first so buffered frames are on disk. The scan stops at the first frame
     * it cannot size and never truncates. It needs 8 readable bytes to classify a frame.
     */
    public void scanProducerState(ProducerStateSink sink) throws IOException {
        if (sink == null) return;
        if (deferredWriteEnabled && hasPendingDeferredWrites()) {
            flushDeferredWrites();
        }
        long pos = 0L;
        final long limit = logSizeBytes;
        ByteBuffer hdr = ByteBuffer.allocate(8);
        while (pos + 8 <= limit) {
            hdr.clear();
            if (logChannel.read(hdr, pos) < 8) break;
            hdr.flip();
            int firstInt = hdr.getInt();
            int frameSize = hdr.getInt();
            if (isBatchV2Frame(firstInt)) {
                if (frameSize <= 0 || pos + frameSize > limit) break;
                if (firstInt == BATCH_V4_MAGIC && frameSize >= BATCH_V4_PRODUCER_STATE_SIZE + BATCH_V3_CRC_SIZE) {
                    // The producer state sits immediately before the 4-byte CRC. For frameSize
                    // 200, it starts at 200 - 4 - 18 = 178.
                    int psPos = frameSize - BATCH_V3_CRC_SIZE - BATCH_V4_PRODUCER_STATE_SIZE;
                    ByteBuffer ps = ByteBuffer.allocate(BATCH_V4_PRODUCER_STATE_SIZE);
                    if (logChannel.read(ps, pos + psPos) == BATCH_V4_PRODUCER_STATE_SIZE) {
                        reportProducerState(ps.flip(), sink);
                    }
                }
                pos += frameSize;
            } else if (BatchCompressor.isCompressedFrame(firstInt)) {
                ByteBuffer ch = ByteBuffer.allocate(BatchCompressor.FRAME_HEADER_SIZE);
                if (logChannel.read(ch, pos) < BatchCompressor.FRAME_HEADER_SIZE) break;
                ch.flip();
                byte[] cheader = new byte[BatchCompressor.FRAME_HEADER_SIZE];
                ch.get(cheader);
                int compressedSize = BatchCompressor.readCompressedSize(cheader);
                if (compressedSize <= 0) break;
                // A compressed flat batch holds a whole batch frame, a v4 one with its producer state.
                byte[] frame = new byte[BatchCompressor.FRAME_HEADER_SIZE + compressedSize];
                logChannel.read(ByteBuffer.wrap(frame), pos);
                ByteBuffer inner = ByteBuffer.wrap(BatchCompressor.decompress(frame));
                if (inner.limit() >= BATCH_V4_PRODUCER_STATE_SIZE + BATCH_V3_CRC_SIZE
                        && inner.getInt(0) == BATCH_V4_MAGIC) {
                    inner.position(inner.limit() - BATCH_V3_CRC_SIZE - BATCH_V4_PRODUCER_STATE_SIZE);
                    reportProducerState(inner, sink);
                }
                pos += BatchCompressor.FRAME_HEADER_SIZE + compressedSize;
            } else {
                if (firstInt <= 0 || pos + RECORD_LENGTH_SIZE + firstInt > limit) break;
                pos += RECORD_LENGTH_SIZE + firstInt;
            }
        }
    }

    /** Reads a v4 producer state (pid, epoch, base sequence, records) at {@code ps}'s position. */
    private static void reportProducerState(ByteBuffer ps, ProducerStateSink sink) {
        long pid = ps.getLong();
        ps.getShort(); // epoch
        int baseSeq = ps.getInt();
        int recCount = ps.getInt();
        // Only positive producer ids with a non-negative base sequence and at least one record are
        // reported. The last sequence is baseSeq + records - 1; baseSeq 10 with 5 records reports 14.
        if (pid > 0L && baseSeq >= 0 && recCount > 0) {
            sink.accept(pid, baseSeq + recCount - 1);
        }
    }

    public long append(StreamEvent event) throws IOException {
        long offset = nextOffset;
        long filePosition = directIO ? alignedWritePosition : logSizeBytes;

        byte[] serialized = serializer.serialize(event.withPartitionAndOffset(event.getPartition(), offset));

        int recordSize = RECORD_LENGTH_SIZE + serialized.length;
        java.nio.ByteBuffer buf = ThreadLocalBufferPool.acquire(recordSize);
        buf.putInt(serialized.length);
        buf.put(serialized);
        buf.flip();

        // The record is copied out of the pooled buffer because a deferred write keeps a reference
        // to this array until it is flushed. The pooled buffer is reused by the next append on
        // this thread.
        byte[] record = new byte[recordSize];
        buf.get(record);

        writeOrDefer(record, filePosition);

        logSizeBytes = filePosition + record.length;
        if (directIO) {
            alignedWritePosition = NativeStorageIO.alignUp(logSizeBytes);
        }

        updateIndexes(offset, filePosition, event.getTimestampEpochMillis(), record.length);

        nextOffset++;
        return offset;
    }

    public List<Long> appendBatch(List<StreamEvent> events) throws IOException {
        if (events.isEmpty()) {
            return List.of();
        }

        int eventCount = events.size();
        long[] offsets = new long[eventCount];
        int[] sizes = new int[eventCount];
        int totalSize = 0;

        // Two passes: sizes first, so one pooled buffer can be sized, then serialization into it.
        // serializedSize must match the bytes serializeInto writes.
        if (serializer instanceof ProtobufEventSerializer proto) {
            for (int i = 0; i < eventCount; i++) {
                // Offsets follow on, but an event already carrying a later one keeps it: compaction
                // rewrites events at their original offsets, with gaps between.
                offsets[i] = Math.max(i == 0 ? nextOffset : offsets[i - 1] + 1, events.get(i).getOffset());
                StreamEvent stamped = events.get(i).withPartitionAndOffset(events.get(i).getPartition(), offsets[i]);
                sizes[i] = proto.serializedSize(stamped);
                totalSize += RECORD_LENGTH_SIZE + sizes[i];
            }

            java.nio.ByteBuffer buf = ThreadLocalBufferPool.acquire(totalSize);
            long filePosition = directIO ? alignedWritePosition : logSizeBytes;

            for (int i = 0; i < eventCount; i++) {
                StreamEvent stamped = events.get(i).withPartitionAndOffset(events.get(i).getPartition(), offsets[i]);
                if (!compressionEnabled) {
                    // Uncompressed records get their exact start position, before the bytes are
                    // put into the buffer.
                    long recordPosition = filePosition + buf.position();
                    updateIndexes(offsets[i], recordPosition, events.get(i).getTimestampEpochMillis(), RECORD_LENGTH_SIZE + sizes[i]);
                }
                buf.putInt(sizes[i]);
                proto.serializeInto(stamped, buf);
            }

            buf.flip();
            if (compressionEnabled) {
                byte[] compressed = BatchCompressor.compressFromBuffer(buf, eventCount);
                writeOrDefer(compressed, filePosition);
                // Inside a compressed frame records cannot be addressed, so every event is indexed
                // at the frame's start under the frame's first offset, where reads count from.
                // Each event also adds the whole compressed length to the interval counter: 10
                // events in a 2000-byte frame add 20000.
                for (int i = 0; i < eventCount; i++) {
                    updateIndexes(offsets[0], filePosition, events.get(i).getTimestampEpochMillis(), compressed.length);
                }
                logSizeBytes = filePosition + compressed.length;
                if (directIO) {
                    alignedWritePosition = NativeStorageIO.alignUp(logSizeBytes);
                }
            } else {
                // The same copy is needed here: deferred writes hold the array by reference, and
                // the pooled buffer is reused.
                byte[] batch = new byte[totalSize];
                buf.get(batch);
                writeOrDefer(batch, filePosition);
                logSizeBytes = filePosition + totalSize;
                if (directIO) {
                    alignedWritePosition = NativeStorageIO.alignUp(logSizeBytes);
                }
            }

        } else {
            List<byte[]> serializedList = new ArrayList<>(eventCount);
            for (int i = 0; i < eventCount; i++) {
                offsets[i] = Math.max(i == 0 ? nextOffset : offsets[i - 1] + 1, events.get(i).getOffset());
                byte[] serialized = serializer.serialize(events.get(i).withPartitionAndOffset(events.get(i).getPartition(), offsets[i]));
                serializedList.add(serialized);
                totalSize += RECORD_LENGTH_SIZE + serialized.length;
            }

            byte[] batch = new byte[totalSize];
            java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(batch);
            long filePosition = directIO ? alignedWritePosition : logSizeBytes;

            for (int i = 0; i < eventCount; i++) {
                byte[] serialized = serializedList.get(i);
                if (!compressionEnabled) {
                    long recordPosition = filePosition + buf.position();
                    updateIndexes(offsets[i], recordPosition, events.get(i).getTimestampEpochMillis(), RECORD_LENGTH_SIZE + serialized.length);
                }
                buf.putInt(serialized.length);
                buf.put(serialized);
            }

            if (compressionEnabled) {
                byte[] compressed = BatchCompressor.compress(batch, eventCount);
                writeOrDefer(compressed, filePosition);
                for (int i = 0; i < eventCount; i++) {
                    updateIndexes(offsets[0], filePosition, events.get(i).getTimestampEpochMillis(), compressed.length);
                }
                logSizeBytes = filePosition + compressed.length;
                if (directIO) {
                    alignedWritePosition = NativeStorageIO.alignUp(logSizeBytes);
                }
            } else {
                writeOrDefer(batch, filePosition);
                logSizeBytes = filePosition + totalSize;
                if (directIO) {
                    alignedWritePosition = NativeStorageIO.alignUp(logSizeBytes);
                }
            }
        }

        // nextOffset moves only after the write call returned, so a failing write does not consume
        // offsets.
        nextOffset = offsets[eventCount - 1] + 1;

        List<Long> result = new ArrayList<>(eventCount);
        for (long o : offsets) result.add(o);
        return result;
    }

    /**
     * Append a FlatEventBatch atomically.
     * <p>
     * This is the ingest path for flat-buffered binary events. The batch is
     * serialized as a v3 frame (v4 when it carries producer state) with raw
     * payload bytes (no per-event Protobuf wrapping). All events share the same
     * topic, partition, and event type.
     *
     * @param topic         topic name (shared by all events in batch)
     * @param partition     partition ID (shared by all events in batch)
     * @param batch         the FlatEventBatch containing events and payload buffer
     * @return the base offset assigned to the first event in this batch
     * @throws IOException if write to segment log fails
     */
    public long appendFlatBatch(String topic, int partition, FlatEventBatch batch) throws IOException {
        final int eventCount = batch.size();
        if (eventCount == 0) {
            return nextOffset;
        }

        final long baseOffset = nextOffset;

        // This only warns. The append goes ahead and reuses offsets that were already reported
        // durable.
        if (baseOffset < fsyncedThroughOffset) {
            log.warn("OFFSET-REUSE {}/{}: append baseOffset={} < fsyncedThrough={} → overwriting {} fsynced(acked) record(s) on disk (renumber/reset moment)",
                    topic, partition, baseOffset, fsyncedThroughOffset, fsyncedThroughOffset - baseOffset);
        }

        // Pre-calculate serialized size
        // Header: MAGIC(4) + TOTAL_SIZE(4) + topic(2+len) + eventType(2+len) + PARTITION(4) + EVENT_COUNT(4)
        byte[] topicBytes = topic.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] typeBytes = {70}; // event type "F"

        // Use raw access for zero-copy
        byte[] payloadBuf = batch.payloadBuffer();

        // v3 frame layout: MAGIC + TOTAL_SIZE + topic + eventType + partition + EVENT_COUNT
        //                  + events (each: payload_len + payload + timestamp + offset)
        //                  + CRC32 (4 bytes, appended after serialization)
        final int headerSize = 4 + 4 + 2 + topicBytes.length + 2 + typeBytes.length + 4 + 4;

        // Calculate total size of all events
        int payloadTotalSize = 0;
        for (int i = 0; i < eventCount; i++) {
            // Each event takes payload_len(4) + payload + timestamp(8) + offset(8). Three 100-byte
            // payloads give 3 * (20 + 100) = 360.
            payloadTotalSize += BATCH_V2_PER_EVENT_FIXED + batch.payloadLength(i);
        }

        // v4 frames carry idempotent-producer state between the events and
        // the CRC: int64 pid + int16 epoch + int32 baseSeq + int32 records.
        boolean v4 = batch.hasProducerState();
        int producerStateSize = v4 ? BATCH_V4_PRODUCER_STATE_SIZE : 0;
        // This value goes into the header, and readers use it to step to the next frame. It must
        // equal the byte count actually written (pos at the end). Example v4 frame: header 27 +
        // events 360 + producer state 18 + CRC 4 = 409.
        int totalBatchSize = headerSize + payloadTotalSize + producerStateSize + BATCH_V3_CRC_SIZE;
        long filePosition = directIO ? alignedWritePosition : logSizeBytes;

        // The buffer is per thread and only grows, to the next power of two at or above the frame
        // size. For 70000 bytes, highestOneBit(69999) is 65536, shifted to 131072; for exactly
        // 131072 the result is 131072 again. The contents of a previous frame stay in the array
        // past actualSize.
        byte[] buf = SERIALIZE_BUF.get();
        if (buf.length < totalBatchSize) {
            buf = new byte[Integer.highestOneBit(totalBatchSize - 1) << 1];
            SERIALIZE_BUF.set(buf);
        }

        MemorySegment seg = MemorySegment.ofArray(buf);
        MemorySegment payloadSeg = MemorySegment.ofArray(payloadBuf);
        long pos = 0;

        // Write v3/v4 header
        seg.set(BE_INT, pos, v4 ? BATCH_V4_MAGIC : BATCH_V3_MAGIC); pos += 4;
        seg.set(BE_INT, pos, totalBatchSize); pos += 4;
        seg.set(BE_SHORT, pos, (short) topicBytes.length); pos += 2;
        MemorySegment.copy(MemorySegment.ofArray(topicBytes), 0, seg, pos, topicBytes.length);
        pos += topicBytes.length;
        seg.set(BE_SHORT, pos, (short) typeBytes.length); pos += 2;
        seg.set(ValueLayout.JAVA_BYTE, pos, typeBytes[0]); pos += 1;
        seg.set(BE_INT, pos, partition); pos += 4;
        seg.set(BE_INT, pos, eventCount); pos += 4;

        // Write events
        for (int i = 0; i < eventCount; i++) {
            long offset = baseOffset + i;
            int payloadOff = batch.payloadOffset(i);
            int payloadLen = batch.payloadLength(i);
            int perEventSize = BATCH_V2_PER_EVENT_FIXED + payloadLen;

            if (!compressionEnabled) {
                updateIndexes(baseOffset, filePosition, batch.timestamp(i), perEventSize);
            }

            // Write payload_len + payload
            seg.set(BE_INT, pos, payloadLen); pos += 4;
            MemorySegment.copy(payloadSeg, payloadOff, seg, pos, payloadLen);
            pos += payloadLen;

            // Write timestamp + offset
            seg.set(BE_LONG, pos, batch.timestamp(i)); pos += 8;
            seg.set(BE_LONG, pos, offset); pos += 8;
        }

        // v4: producer state (pid/epoch/baseSeq/count), read back by scanProducerState,
        // placed before the CRC trailer.
        if (v4) {
            seg.set(BE_LONG, pos, batch.producerId()); pos += 8;
            seg.set(BE_SHORT, pos, batch.producerEpoch()); pos += 2;
            seg.set(BE_INT, pos, batch.baseSequence()); pos += 4;
            seg.set(BE_INT, pos, eventCount); pos += 4;
        }

        // Compute CRC32 over all frame bytes preceding the CRC trailer.
        CRC32 batchCrc = new CRC32();
        batchCrc.update(buf, 0, (int) pos);
        seg.set(BE_INT, pos, (int) batchCrc.getValue()); pos += BATCH_V3_CRC_SIZE;

        int actualSize = (int) pos;

        // Handle compression if enabled
        if (compressionEnabled) {
            java.nio.ByteBuffer compBuf = java.nio.ByteBuffer.wrap(buf, 0, actualSize);
            byte[] compressed = BatchCompressor.compressFromBuffer(compBuf, eventCount);
            writeOrDefer(compressed, filePosition);

            // Map all events to compressed block
            for (int i = 0; i < eventCount; i++) {
                updateIndexes(baseOffset, filePosition, batch.timestamp(i), compressed.length);
            }

            logSizeBytes = filePosition + compressed.length;
            if (directIO) {
                alignedWritePosition = NativeStorageIO.alignUp(logSizeBytes);
            }
        } else {
            // Write directly
            if (buf.length == actualSize) {
                writeOrDefer(buf.clone(), filePosition);
            } else {
                byte[] exactBuf = new byte[actualSize];
                System.arraycopy(buf, 0, exactBuf, 0, actualSize);
                writeOrDefer(exactBuf, filePosition);
            }

            logSizeBytes = filePosition + actualSize;
            if (directIO) {
                alignedWritePosition = NativeStorageIO.alignUp(logSizeBytes);
            }
        }

        nextOffset += eventCount;

        batch.setOffsetsSequential(baseOffset);
        return baseOffset;
    }

    /**
     * Offset-preserving append: write {@code batch} so its events land at the
     * leader-assigned base offset {@code leaderBaseOffset}.
     *
     * <ul>
     *   <li><b>Exact</b> ({@code leaderBaseOffset == nextOffset}): delegates to
     *       {@link #appendFlatBatch}.</li>
     *   <li><b>Duplicate</b> ({@code leaderBaseOffset + n <= nextOffset}): the
     *       batch is already present; nothing is appended.</li>
     *   <li><b>Partial overlap</b> ({@code leaderBaseOffset < nextOffset} but the
     *       batch extends beyond): the already-present prefix is skipped and only
     *       the remaining suffix is appended.</li>
     *   <li><b>Behind</b> ({@code leaderBaseOffset > nextOffset}): the local log is
     *       missing a prefix; throws {@link OffsetGapException}.</li>
     * </ul>
     *
     * <p>Returns the base offset the batch was written at.
     */
    public long appendFlatBatchAtOffset(String topic, int partition, FlatEventBatch batch,
                                        long leaderBaseOffset) throws IOException {
        final int eventCount = batch.size();
        if (eventCount == 0) return nextOffset;
        final long localNext = nextOffset;
        if (leaderBaseOffset == localNext) {
            // Exact replication — the common case.
            return appendFlatBatch(topic, partition, batch);
        }
        if (leaderBaseOffset + eventCount <= localNext) {
            // Fully present already — a duplicate, safe to drop.
            batch.setOffsetsSequential(leaderBaseOffset);
            return leaderBaseOffset;
        }
        if (leaderBaseOffset < localNext) {
            // Batch straddles the local end: append only the part past localNext.
            final int skip = (int) (localNext - leaderBaseOffset);
            final FlatEventBatch suffix = sliceSuffix(batch, skip);
            appendFlatBatch(topic, partition, suffix);
            return leaderBaseOffset;
        }
        // leaderBaseOffset > localNext: local log is missing a prefix.
        throw new OffsetGapException(topic, partition, leaderBaseOffset, localNext, eventCount);
    }

    /**
     * The copy holds events skip..size-1, with capacity for one extra event and 64 spare payload
     * bytes. The producer base sequence is advanced by skip so sequence numbers still match the
     * events kept. For example, baseSeq 50 with skip 5 becomes 55.
     */
    private static FlatEventBatch sliceSuffix(FlatEventBatch batch, int skip) {
        final int total = batch.size();
        int payloadBytes = 0;
        for (int i = skip; i < total; i++) payloadBytes += batch.payloadLength(i);
        final FlatEventBatch suffix = new FlatEventBatch(total - skip + 1, payloadBytes + 64);
        final byte[] buf = batch.payloadBuffer();
        for (int i = skip; i < total; i++) {
            suffix.add(batch.timestamp(i), batch.keyHash(i), batch.partition(i),
                    buf, batch.payloadOffset(i), batch.payloadLength(i));
        }
        if (batch.hasProducerState()) {
            suffix.setProducerState(batch.producerId(), batch.producerEpoch(),
                    batch.baseSequence() + skip);
        }
        return suffix;
    }

    /** Offset-precondition failure when applying a batch at a leader-assigned offset. */
    public static final class OffsetGapException extends RuntimeException {
        public final long leaderBaseOffset;
        public final long localNextOffset;
        public final int batchSize;

        public OffsetGapException(String topic, int partition, long leaderBaseOffset,
                                  long localNextOffset, int batchSize) {
            super("offset gap on " + topic + "/" + partition
                    + ": leaderBaseOffset=" + leaderBaseOffset
                    + " localNextOffset=" + localNextOffset
                    + " batchSize=" + batchSize
                    + (leaderBaseOffset > localNextOffset
                        ? " [BEHIND: follower missing prefix → defer for catch-up]"
                        : " [STRADDLE: partial overlap → defer, never partial-truncate]"));
            this.leaderBaseOffset = leaderBaseOffset;
            this.localNextOffset = localNextOffset;
            this.batchSize = batchSize;
        }
    }

    public StreamEvent read(long absoluteOffset) throws IOException {
        if (absoluteOffset < baseOffset || absoluteOffset >= nextOffset) return null;

        flushDeferredWritesForRead();

        long indexedPosition = offsetIndex.lookup(absoluteOffset);
        long scanFrom = indexedPosition >= 0 ? indexedPosition : 0;
        return scanForOffset(absoluteOffset, scanFrom);
    }

    /**
     * Returns up to maxEvents events starting at startOffset, clamped to baseOffset. The result is
     * empty when startOffset >= nextOffset or maxEvents <= 0. Deferred writes are flushed under
     * the segment lock first so buffered frames are readable.
     */
    public List<StreamEvent> read(long startOffset, int maxEvents) throws IOException {
        List<StreamEvent> result = new ArrayList<>();
        if (startOffset >= nextOffset || maxEvents <= 0) return result;

        flushDeferredWritesForRead();

        long effectiveStart = Math.max(startOffset, baseOffset);
        long indexedPosition = offsetIndex.lookup(effectiveStart);
        long scanFrom = indexedPosition >= 0 ? indexedPosition : 0;

        long currentOffset = baseOffset;
        long position = 0;

        if (scanFrom > 0) {
            position = scanFrom;
            // A non-zero index position comes with its own offset, so counting stays in step with
            // the position. Position 0 always means baseOffset.
            currentOffset = offsetIndex.lookupFloorOffset(effectiveStart);
        }

        // When a single frame is larger than the bulk window, the next pass reads exactly that frame.
        long forcedFrameBytes = -1L;
        while (result.size() < maxEvents && position < logSizeBytes && currentOffset < nextOffset) {
            long bulkStartPosition = position;
            long remaining = logSizeBytes - position;
            // 4 MiB, or less near the end of the log: with 1 MiB remaining, 1 MiB is read.
            int bulkSize = (int) Math.min(BULK_READ_WINDOW, remaining);
            // A frame bigger than the window, found in the previous pass, is read whole here, up
            // to the 256 MiB cap.
            if (forcedFrameBytes > bulkSize && forcedFrameBytes <= remaining
                    && forcedFrameBytes <= MAX_SINGLE_FRAME_BYTES) {
                bulkSize = (int) forcedFrameBytes;
            }
            forcedFrameBytes = -1L;
            if (bulkSize <= 0) break;

            ByteBuffer bulk = ByteBuffer.allocate(bulkSize);
            int totalBulkRead = readFully(bulk, position, bulkSize);
            if (totalBulkRead <= 0) break;
            bulk.flip();

            int bulkPos = 0;
            while (bulkPos + RECORD_LENGTH_SIZE <= totalBulkRead && result.size() < maxEvents) {
                int firstInt = bulk.getInt(bulkPos);

                if (isBatchV2Frame(firstInt)) {
                    if (bulkPos + 8 <= totalBulkRead) {
                        int totalBatchSize = bulk.getInt(bulkPos + 4);
                        // The frame is not entirely inside this window. position is not advanced,
                        // so the no-progress check below decides whether to retry with a larger
                        // read.
                        if (totalBatchSize <= 0 || bulkPos + totalBatchSize > totalBulkRead) {
                            break;
                        }

                        int hpos = bulkPos + 8;
                        // Lengths are unsigned 16-bit, 0..65535.
                        int topicLen = bulk.getShort(hpos) & 0xFFFF;
                        hpos += 2;
                        byte[] topicBytes = new byte[topicLen];
                        bulk.position(hpos);
                        bulk.get(topicBytes);
                        hpos += topicLen;
                        String batchTopic = new String(topicBytes, java.nio.charset.StandardCharsets.UTF_8);
                        int typeLen = bulk.getShort(hpos) & 0xFFFF;
                        hpos += 2 + typeLen;
                        int batchPartition = bulk.getInt(hpos);
                        hpos += 4;
                        int eventCount = bulk.getInt(hpos);
                        hpos += 4;

                        int epos = hpos;
                        for (int i = 0; i < eventCount && result.size() < maxEvents; i++) {
                            if (epos + RECORD_LENGTH_SIZE > bulkPos + totalBatchSize) break;
                            int payloadLen = bulk.getInt(epos); epos += RECORD_LENGTH_SIZE;
                            if (epos + payloadLen + 16 > bulkPos + totalBatchSize) break;

                            byte[] payload = new byte[payloadLen];
                            bulk.position(epos); bulk.get(payload);
                            epos += payloadLen;

                            long timestamp = bulk.getLong(epos); epos += 8;
                            long offset = bulk.getLong(epos); epos += 8;

                            // Events are counted from the start of the frame. Those before
                            // effectiveStart are parsed but not returned.
                            if (currentOffset + i >= effectiveStart && currentOffset + i < nextOffset) {
                                result.add(StreamEvent.builder()
                                        .topic(batchTopic)
                                        .type("F")
                                        .partition(batchPartition)
                                        .payload(payload)
                                        .timestampEpochMillis(timestamp)
                                        .offset(offset)
                                        .build());
                            }
                        }

                        bulkPos += totalBatchSize;
                        position += totalBatchSize;
                        currentOffset += eventCount;
                    } else {
                        break;
                    }

                } else if (BatchCompressor.isCompressedFrame(firstInt)) {
                    // A header crossing the window is left for the next pass, before any event is
                    // taken. The frame is decoded with its own positional read from position,
                    // not from the bulk window.
                    if (bulkPos + BatchCompressor.FRAME_HEADER_SIZE > totalBulkRead) break;
                    List<StreamEvent> batchEvents = readCompressedBatch(position);
                    int eventCount = batchEvents.size();
                    for (int i = 0; i < eventCount && result.size() < maxEvents; i++) {
                        if (currentOffset + i >= effectiveStart && currentOffset + i < nextOffset) {
                            result.add(batchEvents.get(i));
                        }
                    }
                    byte[] header = new byte[BatchCompressor.FRAME_HEADER_SIZE];
                    bulk.position(bulkPos); bulk.get(header);
                    int frameSize = BatchCompressor.FRAME_HEADER_SIZE + BatchCompressor.readCompressedSize(header);
                    bulkPos += frameSize;
                    position += frameSize;
                    currentOffset += eventCount;

                } else if (firstInt == 0 && directIO) {
                    // Zeros up to the next page boundary pad an O_DIRECT write.
                    long padding = NativeStorageIO.alignUp(position + 1) - position;
                    bulkPos += (int) padding;
                    position += padding;
                } else {
                    int recordLen = firstInt;
                    if (recordLen <= 0 || bulkPos + RECORD_LENGTH_SIZE + recordLen > totalBulkRead) {
                        break;
                    }

                    byte[] data = new byte[recordLen];
                    bulk.position(bulkPos + RECORD_LENGTH_SIZE);
                    bulk.get(data);
                    StreamEvent event = serializer.deserialize(data);
                    // A record carries its own offset, which compaction may have left gaps before.
                    currentOffset = event.getOffset();
                    if (currentOffset >= effectiveStart && currentOffset < nextOffset) {
                        result.add(event);
                    }

                    bulkPos += RECORD_LENGTH_SIZE + recordLen;
                    position += RECORD_LENGTH_SIZE + recordLen;
                    currentOffset++;
                }

                // Bytes past the last counted offset are not parsed.
                if (currentOffset >= nextOffset) {
                    break;
                }
            }

            // No frame was consumed in this pass, so the first frame did not fit. For a 10 MiB
            // frame, the next pass reads exactly 10 MiB. Frames over the 256 MiB cap end the read.
            if (position == bulkStartPosition) {
                long frameBytes = peekFrameByteSize(position, logSizeBytes);
                if (frameBytes > bulkSize && frameBytes <= remaining
                        && frameBytes <= MAX_SINGLE_FRAME_BYTES) {
                    forcedFrameBytes = frameBytes;
                    continue;
                }
                if (frameBytes > MAX_SINGLE_FRAME_BYTES) {
                    log.warn("read: frame at position={} is {} bytes (> {} cap) — unservable;"
                                    + " baseOffset={} startOffset={}",
                            position, frameBytes, MAX_SINGLE_FRAME_BYTES, baseOffset, startOffset);
                }
                break;
            }
        }

        // Logged when nothing was returned even though startOffset is below nextOffset.
        if (result.isEmpty() && READ_GAP_TRACE && startOffset < nextOffset
                && READ_GAP_COUNT.incrementAndGet() <= 60) {
            log.warn("READ-GAP(scan-empty) base={} startOffset={} effStart={} nextOffset={} logSize={}"
                            + " indexedPos={} scanFrom={} endCurOffset={} endPos={} → looped scan still empty",
                    baseOffset, startOffset, effectiveStart, nextOffset, logSizeBytes,
                    indexedPosition, scanFrom, currentOffset, position);
        }
        return result;
    }

    /**
     * Reads until count bytes, end of file, or a zero-length read. Returns -1 rather than 0 when
     * nothing was read, so callers can test for <= 0.
     */
    private int readFully(ByteBuffer buf, long position, int count) throws IOException {
        int total = 0;
        long pos = position;
        while (buf.hasRemaining() && total < count) {
            int n = logChannel.read(buf, pos);
            if (n < 0 || n == 0) break;
            total += n;
            pos += n;
        }
        return total == 0 ? -1 : total;
    }

    /** Reads the frame header at {@code position} and returns the full frame size, or -1 if unreadable. */
    private long peekFrameByteSize(long position, long logSizeBytes) throws IOException {
        long avail = logSizeBytes - position;
        if (avail < RECORD_LENGTH_SIZE) return -1;
        int hdrLen = (int) Math.min(BatchCompressor.FRAME_HEADER_SIZE, avail);
        ByteBuffer hb = ByteBuffer.allocate(hdrLen);
        int r = readFully(hb, position, hdrLen);
        if (r < RECORD_LENGTH_SIZE) return -1;
        hb.flip();
        int firstInt = hb.getInt(0);
        if (isBatchV2Frame(firstInt)) {
            if (r < 8) return -1;
            int totalBatchSize = hb.getInt(4);
            return totalBatchSize > 0 ? totalBatchSize : -1;
        } else if (BatchCompressor.isCompressedFrame(firstInt)) {
            if (r < BatchCompressor.FRAME_HEADER_SIZE) return -1;
            byte[] header = new byte[BatchCompressor.FRAME_HEADER_SIZE];
            hb.position(0); hb.get(header);
            int compressedSize = BatchCompressor.readCompressedSize(header);
            return compressedSize > 0 ? BatchCompressor.FRAME_HEADER_SIZE + (long) compressedSize : -1;
        } else {
            int recordLen = firstInt;
            return recordLen > 0 ? (long) RECORD_LENGTH_SIZE + recordLen : -1;
        }
    }

    /**
     * Reads the 16-byte header, then the whole frame, then decompresses it. The content is parsed
     * as length-prefixed records, stopping at the header's event count or at the first bad length.
     */
    private List<StreamEvent> readCompressedBatch(long position) throws IOException {
        ByteBuffer headerBuf = ByteBuffer.allocate(BatchCompressor.FRAME_HEADER_SIZE);
        logChannel.read(headerBuf, position);
        headerBuf.flip();
        byte[] header = new byte[BatchCompressor.FRAME_HEADER_SIZE];
        headerBuf.get(header);

        int compressedSize = BatchCompressor.readCompressedSize(header);
        BatchCompressor.readOriginalSize(header);
        int eventCount = BatchCompressor.readEventCount(header);

        byte[] frame = new byte[BatchCompressor.FRAME_HEADER_SIZE + compressedSize];
        ByteBuffer frameBuf = ByteBuffer.wrap(frame);
        logChannel.read(frameBuf, position);

        byte[] decompressed = BatchCompressor.decompress(frame);

        ByteBuffer buf = ByteBuffer.wrap(decompressed);
        // A compressed flat batch holds a whole batch frame instead.
        if (decompressed.length >= 8 && isBatchV2Frame(buf.getInt(0))) return parseBatchV2(buf);
        List<StreamEvent> events = new ArrayList<>(eventCount);
        while (buf.hasRemaining() && events.size() < eventCount) {
            if (buf.remaining() < RECORD_LENGTH_SIZE) break;
            int recordLen = buf.getInt();
            if (recordLen <= 0 || buf.remaining() < recordLen) break;
            byte[] recordData = new byte[recordLen];
            buf.get(recordData);
            events.add(serializer.deserialize(recordData));
        }
        return events;
    }

    private List<StreamEvent> readBatchV2(long position) throws IOException {
        ByteBuffer sizeBuf = ByteBuffer.allocate(8);
        logChannel.read(sizeBuf, position);
        sizeBuf.flip();
        int magic = sizeBuf.getInt();
        int totalBatchSize = sizeBuf.getInt();

        // For v3 frames, exclude CRC from parse; otherwise parse totalBatchSize as-is
        int parseSize = (magic == BATCH_V3_MAGIC) ? totalBatchSize - BATCH_V3_CRC_SIZE : totalBatchSize;

        ByteBuffer batchBuf = ByteBuffer.allocate(parseSize);
        logChannel.read(batchBuf, position);
        batchBuf.flip();
        return parseBatchV2(batchBuf);
    }

    /**
     * Parses a batch frame into events with empty id and key strings. Events stop early if the
     * remaining bytes cannot hold the next payload plus timestamp and offset.
     */
    public static List<StreamEvent> parseBatchV2(ByteBuffer batchBuf) {
        batchBuf.getInt();
        batchBuf.getInt();
        short topicLen = batchBuf.getShort();
        byte[] topicBytes = new byte[topicLen]; batchBuf.get(topicBytes);
        String batchTopic = new String(topicBytes, java.nio.charset.StandardCharsets.UTF_8);
        short typeLen = batchBuf.getShort();
        byte[] typeBytes = new byte[typeLen]; batchBuf.get(typeBytes);
        String batchType = new String(typeBytes, java.nio.charset.StandardCharsets.UTF_8);
        int batchPartition = batchBuf.getInt();
        int eventCount = batchBuf.getInt();

        List<StreamEvent> events = new ArrayList<>(eventCount);
        for (int i = 0; i < eventCount && batchBuf.remaining() >= RECORD_LENGTH_SIZE; i++) {
            int payloadLen = batchBuf.getInt();
            if (batchBuf.remaining() < payloadLen + 16) break;
            byte[] payload = new byte[payloadLen]; batchBuf.get(payload);
            long timestamp = batchBuf.getLong();
            long offset = batchBuf.getLong();
            events.add(StreamEvent.builder()
                .id("")
                .topic(batchTopic)
                .type(batchType)
                .key("")
                .payloadDirect(payload)
                .timestampEpochMillis(timestamp)
                .partition(batchPartition)
                .offset(offset)
                .build());
        }
        return events;
    }

    /**
     * Returns the on-disk bytes starting at the frame that holds startOffset, limited to maxBytes,
     * or null. Only frames that fit entirely are copied. A first frame larger than maxBytes or
     * than the single read therefore yields null.
     */
    public ByteBuffer readRaw(long startOffset, int maxBytes) throws IOException {
        if (startOffset >= nextOffset || startOffset < baseOffset) {
            return null;
        }

        flushDeferredWritesForRead();

        long effectiveStart = Math.max(startOffset, baseOffset);
        long indexedPosition = offsetIndex.lookup(effectiveStart);
        long scanFrom = indexedPosition >= 0 ? indexedPosition : 0;

        long currentOffset = baseOffset;
        long position = 0;

        if (scanFrom > 0) {
            position = scanFrom;
            currentOffset = offsetIndex.lookupFloorOffset(effectiveStart);
        }

        int bulkReadSize = (int) Math.min(maxBytes, logSizeBytes - position);
        if (bulkReadSize <= 0) {
            return null;
        }

        ByteBuffer bulk = ByteBuffer.allocate(bulkReadSize);
        int totalRead = logChannel.read(bulk, position);
        if (totalRead <= 0) {
            return null;
        }
        bulk.flip();

        ByteBuffer result = ByteBuffer.allocate(maxBytes);
        int bulkOffset = 0;
        while (bulkOffset + RECORD_LENGTH_SIZE <= totalRead && result.remaining() > RECORD_LENGTH_SIZE) {
            int firstInt = bulk.getInt(bulkOffset);

            if (isBatchV2Frame(firstInt)) {
                if (bulkOffset + 8 <= totalRead) {
                    int totalBatchSize = bulk.getInt(bulkOffset + 4);
                    if (totalBatchSize <= 0 || bulkOffset + totalBatchSize > totalRead) {
                        break;
                    }

                    int hpos = bulkOffset + 8;
                    int topicLen = bulk.getShort(hpos) & 0xFFFF;
                    hpos += 2 + topicLen;
                    int typeLen = bulk.getShort(hpos) & 0xFFFF;
                    hpos += 2 + typeLen;
                    hpos += 4;
                    int eventCount = bulk.getInt(hpos);

                    // A batch frame is copied whole if it ends after effectiveStart. At
                    // currentOffset 90 with 20 events and effectiveStart 100, the 10 earlier
                    // events come along.
                    if (currentOffset + eventCount > effectiveStart) {
                        // The first frame served begins after the requested offset. This is
                        // counted, and warned about at most once every 200 ms.
                        if (result.position() == 0 && currentOffset > effectiveStart) {
                            readSkipCount++;
                            long now = System.currentTimeMillis();
                            if (now - readSkipWarnLastMs >= 200) {
                                readSkipWarnLastMs = now;
                                log.warn("READ-SKIP segBase={} requested={} firstServed={} skipped={} [total {}]",
                                         baseOffset, effectiveStart, currentOffset,
                                         currentOffset - effectiveStart, readSkipCount);
                            }
                        }
                        // Frames are never split; the copy stops instead.
                        if (result.remaining() < totalBatchSize) {
                            break;
                        }
                        System.arraycopy(bulk.array(), bulk.arrayOffset() + bulkOffset,
                                         result.array(), result.arrayOffset() + result.position(),
                                         totalBatchSize);
                        result.position(result.position() + totalBatchSize);
                    }

                    bulkOffset += totalBatchSize;
                    position += totalBatchSize;
                    currentOffset += eventCount;
                } else {
                    break;
                }

            } else if (BatchCompressor.isCompressedFrame(firstInt)) {
                if (bulkOffset + BatchCompressor.FRAME_HEADER_SIZE <= totalRead) {
                    byte[] header = new byte[BatchCompressor.FRAME_HEADER_SIZE];
                    bulk.position(bulkOffset);
                    bulk.get(header);
                    int eventCount = BatchCompressor.readEventCount(header);
                    int compressedSize = BatchCompressor.readCompressedSize(header);

                    // Compressed frames are stepped over and never copied, but their events still
                    // advance currentOffset.
                    bulkOffset += BatchCompressor.FRAME_HEADER_SIZE + compressedSize;
                    position += BatchCompressor.FRAME_HEADER_SIZE + compressedSize;
                    currentOffset += eventCount;
                } else {
                    break;
                }

            } else if (firstInt == 0 && directIO) {
                // Zeros up to the next page boundary pad an O_DIRECT write.
                long padding = NativeStorageIO.alignUp(position + 1) - position;
                bulkOffset += (int) padding;
                position += padding;
            } else {
                int recordLen = firstInt;
                if (recordLen <= 0) break;

                int frameSize = RECORD_LENGTH_SIZE + recordLen;

                if (bulkOffset + frameSize > totalRead) {
                    break;
                }

                // Plain records are copied together with their 4-byte length prefix.
                if (currentOffset >= effectiveStart && currentOffset < nextOffset) {
                    if (result.remaining() < frameSize) {
                        break;
                    }
                    result.putInt(recordLen);
                    bulk.position(bulkOffset + RECORD_LENGTH_SIZE);
                    System.arraycopy(bulk.array(), bulk.arrayOffset() + bulkOffset + RECORD_LENGTH_SIZE,
                            result.array(), result.arrayOffset() + result.position(), recordLen);
                    result.position(result.position() + recordLen);
                }

                bulkOffset += RECORD_LENGTH_SIZE + recordLen;
                position += RECORD_LENGTH_SIZE + recordLen;
                currentOffset++;
            }

            if (currentOffset >= nextOffset) break;
        }

        result.flip();
        return result.hasRemaining() ? result : null;
    }

    /**
     * Look up the offset for a timestamp in the time index.
     *
     * @param targetTimestampMs the target wall-clock timestamp
     * @return the offset found by the time index
     */
    public long findOffsetByTimestamp(long targetTimestampMs) {
        return timeIndex.lookupOffset(targetTimestampMs);
    }

    /**
     * Returns {@code true} if the given offset exists in this segment.
     *
     * @param offset the logical offset to check
     * @return {@code true} if this segment contains the offset
     */
    public boolean containsOffset(long offset) {
        return offset >= baseOffset && offset < nextOffset;
    }

    /**
     * Checked after appends, so a segment may end above maxSegmentBytes by up to one write.
     */
    public boolean isFull() { return (directIO ? alignedWritePosition : logSizeBytes) >= maxSegmentBytes; }
    public boolean isDirectIO() { return directIO; }
    public long sizeBytes() { return logSizeBytes; }
    public long baseOffset() { return baseOffset; }
    public long nextOffset() { return nextOffset; }
    /**
     * Returns baseOffset - 1 for an empty segment.
     */
    public long latestOffset() { return nextOffset - 1; }
    public long latestTimestamp() { return timeIndex.latestTimestamp(); }
    public long earliestTimestamp() { return timeIndex.earliestTimestamp(); }
    public long count() { return nextOffset - baseOffset; }
    public boolean isUsingNativeIO() { return storageIO.isNative(); }

    /** Acquire the segment lock. Caller MUST call {@link #unlock()} in a finally block. */
    public void lock() {
        segmentLock.lock();
    }

    /** Release the segment lock. */
    public void unlock() {
        segmentLock.unlock();
    }

    public boolean isCompressionEnabled() { return compressionEnabled; }

    /**
     * Enable or disable deferred write mode.
     *
     * <p>When enabled, {@link #append} and {@link #appendBatch} buffer writes in memory
     * instead of issuing I/O syscalls. Call {@link #flushDeferredWrites()} to write
     * all buffered data in a single batch.
     *
     * <p><b>WARNING:</b> Enabling this mode changes the durability model. Writes are only
     * guaranteed durable after {@link #flushDeferredWrites()} completes.
     *
     * @param enabled true to enable deferred write mode
     */
    public void setDeferredWriteEnabled(boolean enabled) {
        this.deferredWriteEnabled = enabled;
    }

    public boolean isDeferredWriteEnabled() { return deferredWriteEnabled; }


    /**
     * Check if there are pending deferred writes that need to be flushed.
     *
     * @return true if deferred writes are pending
     */
    public boolean hasPendingDeferredWrites() {
        return !activeBuffer.isEmpty() || !flushQueue.isEmpty();
    }

    /**
     * Counts only the active buffer, not buffers already queued.
     */
    public int pendingDeferredWriteCount() { return activeBuffer.size(); }

    /**
     * Swap the active buffer into the flush queue and allocate a fresh one.
     * The queued ops are written by {@link #drainFlushQueue()} or {@link #flushAll()}.
     */
    private void swapAndEnqueueFlush() {
        List<NativeStorageIO.WriteOp> toFlush = activeBuffer;
        // totalPendingBytes is left as is; it drops only when the data is written.
        activeBuffer = new ArrayList<>();
        pendingBytes = 0;
        flushQueue.add(toFlush);
    }

    /**
     * Drain all flush-queue buffers and batch-write their contents, without fsync.
     * Takes {@link #segmentLock} for the duration.
     *
     * @return total bytes written to disk
     * @throws IOException if the write fails
     */
    public long drainFlushQueue() throws IOException {
        segmentLock.lock();
        try {
            List<NativeStorageIO.WriteOp> allOps = new ArrayList<>();
            List<NativeStorageIO.WriteOp> batch;
            while ((batch = flushQueue.poll()) != null) {
                allOps.addAll(batch);
            }
            if (allOps.isEmpty()) return 0;

            long flushedBytes = 0;
            for (var op : allOps) {
                flushedBytes += op.data().length;
            }

            NativeStorageIO.WriteOp[] ops = allOps.toArray(NativeStorageIO.WriteOp[]::new);
            storageIO.batchPwrite(storageHandle, ops);

            // Clamped so the counter never goes negative.
            totalPendingBytes -= flushedBytes;
            if (totalPendingBytes < 0) totalPendingBytes = 0;
            return flushedBytes;
        } finally {
            segmentLock.unlock();
        }
    }

    /**
     * Writes all deferred data, fsyncs and flushes both indexes, then marks everything below the
     * captured nextOffset as durable. Waiters are completed only after the fsync and the index
     * flushes succeed. If any of those throws, no waiter completes.
     */
    public void flushAll() throws IOException {
        segmentLock.lock();
        try {
            // Captured before writing, so only appends made before this flush count as durable.
            final long durableThrough = nextOffset;

            if (!activeBuffer.isEmpty()) {
                swapAndEnqueueFlush();
            }

            List<NativeStorageIO.WriteOp> allOps = new ArrayList<>();
            List<NativeStorageIO.WriteOp> batch;
            while ((batch = flushQueue.poll()) != null) {
                allOps.addAll(batch);
            }

            if (!allOps.isEmpty()) {
                long flushedBytes = 0;
                for (var op : allOps) {
                    flushedBytes += op.data().length;
                }

                NativeStorageIO.WriteOp[] ops = allOps.toArray(NativeStorageIO.WriteOp[]::new);
                storageIO.batchPwriteAndFsync(storageHandle, ops);

                totalPendingBytes -= flushedBytes;
                if (totalPendingBytes < 0) totalPendingBytes = 0;
            } else {
                // With nothing queued, earlier appends were written immediately via pwrite and
                // still need this fsync.
                storageIO.fsync(storageHandle);
            }

            offsetIndex.flush();
            timeIndex.flush();

            advanceFsyncedThrough(durableThrough);
        } finally {
            segmentLock.unlock();
        }
    }

    /**
     * The mark only moves forward. A flush with durableThrough 100 completes every waiter whose
     * target is 100 or less, meaning offsets up to 99.
     */
    private void advanceFsyncedThrough(long durableThrough) {
        if (durableThrough > fsyncedThroughOffset) {
            fsyncedThroughOffset = durableThrough;
        }
        final long mark = fsyncedThroughOffset;
        Iterator<FsyncWaiter> it = fsyncWaiters.iterator();
        while (it.hasNext()) {
            FsyncWaiter w = it.next();
            if (w.targetOffset() <= mark) {
                it.remove();
                w.future().complete(null);
            }
        }
    }

    /**
     * Completes once every offset up to and including this one is fsynced. With
     * fsyncedThroughOffset at 100, offset 99 completes at once and offset 100 waits for the next
     * flushAll.
     */
    public CompletableFuture<Void> waitForFsync(long offset) {
        if (fsyncedThroughOffset > offset) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> f = new CompletableFuture<>();
        // The waiter target is exclusive (offset + 1), to match the exclusive
        // fsyncedThroughOffset.
        fsyncWaiters.add(new FsyncWaiter(offset + 1, f));
        // Re-check in case an fsync completed between the first check and registration.
        if (fsyncedThroughOffset > offset) {
            // If advanceFsyncedThrough also completes this future, the second complete is a no-op
            // on a CompletableFuture.
            f.complete(null);
        }
        return f;
    }

    public long fsyncedThroughOffset() { return fsyncedThroughOffset; }

    public boolean hasPendingFsyncWaiters() { return !fsyncWaiters.isEmpty(); }

    /**
     * Write immediately or defer based on configuration.
     * <p>When the active buffer reaches {@link #FLUSH_THRESHOLD}, it is swapped
     * and its contents pushed to the flush queue.
     * When {@link #STALL_THRESHOLD} pending bytes are reached, falls back to synchronous write.
     */
    private void writeOrDefer(byte[] data, long filePosition) throws IOException {
        if (!deferredWriteEnabled) {
            storageIO.pwrite(storageHandle, data, filePosition);
            return;
        }
        // This is back-pressure. Once 16 MiB is buffered, writes go straight to disk and are not
        // counted as pending. Each write targets its own file position, so writing this one ahead
        // of the buffered ones does not change what ends up in the file.
        if (totalPendingBytes >= STALL_THRESHOLD) {
            storageIO.pwrite(storageHandle, data, filePosition);
            return;
        }
        // The array is held by reference until it is drained. Callers must hand over an array they
        // will not modify afterwards.
        activeBuffer.add(new NativeStorageIO.WriteOp(data, filePosition));
        pendingBytes += data.length;
        totalPendingBytes += data.length;

        // Each active buffer holds about 4 MiB before it moves to the flush queue. With the 16 MiB
        // stall threshold, that is roughly four buffers of backlog.
        if (pendingBytes >= FLUSH_THRESHOLD) {
            swapAndEnqueueFlush();
        }
    }

    /** Flushes deferred writes under the segment lock first, so a read sees every appended frame. */
    private void flushDeferredWritesForRead() throws IOException {
        if (!deferredWriteEnabled) return;
        segmentLock.lock();
        try {
            if (hasPendingDeferredWrites()) {
                flushDeferredWrites();
            }
        } finally {
            segmentLock.unlock();
        }
    }

    /** Flushes deferred writes and fsyncs; a closed segment has nothing left to flush. */
    public void flushDeferredWrites() throws IOException {
        if (!closed) {
            flushAll();
        }
    }

    /** Flush drain queue to disk, no fsync. Data is in page cache; caller must fsync later. */
    public void flushDeferredWritesNoSync() throws IOException {
        if (!activeBuffer.isEmpty()) {
            swapAndEnqueueFlush();
        }
        drainFlushQueue();
    }

    /**
     * Fsyncs and flushes the indexes only. It neither writes deferred buffers nor advances
     * fsyncedThroughOffset.
     */
    public void flush() throws IOException {
        storageIO.fsync(storageHandle);
        offsetIndex.flush();
        timeIndex.flush();
    }

    /**
     * Acquire a read lock on this segment, preventing deletion while read.
     *
     * @return true if acquired, false if the segment is marked for deletion
     */
    public boolean acquireRead() {
        if (markedForDeletion) return false;
        activeReaders.incrementAndGet();
        if (markedForDeletion) {
            activeReaders.decrementAndGet();
            return false;
        }
        return true;
    }

    /**
     * Release a read lock on this segment.
     */
    public void releaseRead() {
        activeReaders.decrementAndGet();
    }

    public int activeReaderCount() {
        return activeReaders.get();
    }

    /**
     * Marks the segment, then busy-spins up to 5 s (5_000_000_000 ns) for readers to leave. After
     * that it closes and deletes the log and both index files, even if readers remain. close()
     * flushes pending deferred writes before the files go.
     */
    public void delete() throws IOException {
        markedForDeletion = true;

        long deadline = System.nanoTime() + 5_000_000_000L;
        while (activeReaders.get() > 0) {
            if (System.nanoTime() > deadline) {
                log.warn("Segment {} still has {} active readers after 5s timeout, force-deleting",
                    baseOffset, activeReaders.get());
                break;
            }
            Thread.onSpinWait();
        }

        close();
        Files.deleteIfExists(logFile);
        Files.deleteIfExists(offsetIndex.file());
        Files.deleteIfExists(timeIndex.file());
        log.info("Deleted DirectIO segment {} ({} bytes, {} records)", baseOffset, logSizeBytes, count());
    }

    @Override
    public void close() throws IOException {
        if (hasPendingDeferredWrites()) {
            try {
                flushDeferredWrites();
            } catch (IOException e) {
                log.warn("Failed to flush deferred writes on close for segment {}: {}",
                         baseOffset, e.getMessage());
            }
        }
        closed = true;
        try {
            offsetIndex.close();
            timeIndex.close();
        } finally {
            try {
                storageIO.close(storageHandle);
            } finally {
                logChannel.close();
                logRaf.close();
            }
        }
    }

    /**
     * Index entries are sparse. Each call adds recordSize to a running total, and an entry is
     * written once the total reaches indexIntervalBytes. With a 4096-byte interval and 1000-byte
     * records, the fifth record (5000 bytes) gets an entry at its own start position, and the
     * total resets to 0.
     */
    private void updateIndexes(long offset, long filePosition, long timestampMs, int recordSize) {
        bytesSinceLastIndex += recordSize;

        if (bytesSinceLastIndex >= indexIntervalBytes) {
            offsetIndex.append(offset, filePosition);
            timeIndex.append(timestampMs, offset);
            bytesSinceLastIndex = 0;
        }
    }

    /** Scan the log from a given position to find a specific offset. */
    private StreamEvent scanForOffset(long targetOffset, long startPosition) throws IOException {
        long position = startPosition;
        long currentOffset = findOffsetAtPosition(startPosition);
        ByteBuffer lenBuf = ByteBuffer.allocate(RECORD_LENGTH_SIZE);

        while (position < logSizeBytes) {
            lenBuf.clear();
            int bytesRead = logChannel.read(lenBuf, position);
            if (bytesRead < RECORD_LENGTH_SIZE) return null;

            lenBuf.flip();
            int firstInt = lenBuf.getInt();

            if (isBatchV2Frame(firstInt)) {
                List<StreamEvent> batchEvents = readBatchV2(position);
                int eventCount = batchEvents.size();
                int indexInBatch = (int) (targetOffset - currentOffset);
                if (indexInBatch >= 0 && indexInBatch < eventCount) {
                    return batchEvents.get(indexInBatch);
                }
                // Advance past this batch
                ByteBuffer sizeBuf = ByteBuffer.allocate(4);
                logChannel.read(sizeBuf, position + 4);
                sizeBuf.flip();
                position += sizeBuf.getInt();
                currentOffset += eventCount;
            } else if (BatchCompressor.isCompressedFrame(firstInt)) {
                List<StreamEvent> batchEvents = readCompressedBatch(position);
                int eventCount = batchEvents.size();
                int indexInBatch = (int) (targetOffset - currentOffset);
                if (indexInBatch >= 0 && indexInBatch < eventCount) {
                    return batchEvents.get(indexInBatch);
                }
                // Advance past this compressed batch
                ByteBuffer headerBuf = ByteBuffer.allocate(BatchCompressor.FRAME_HEADER_SIZE);
                logChannel.read(headerBuf, position);
                headerBuf.flip();
                byte[] header = new byte[BatchCompressor.FRAME_HEADER_SIZE];
                headerBuf.get(header);
                position += BatchCompressor.FRAME_HEADER_SIZE + BatchCompressor.readCompressedSize(header);
                currentOffset += eventCount;
            } else if (firstInt == 0 && directIO) {
                // Zeros up to the next page boundary pad an O_DIRECT write.
                position = NativeStorageIO.alignUp(position + 1);
            } else {
                int recordLen = firstInt;
                if (recordLen <= 0) return null;

                if (currentOffset == targetOffset) {
                    ByteBuffer dataBuf = ByteBuffer.allocate(recordLen);
                    logChannel.read(dataBuf, position + RECORD_LENGTH_SIZE);
                    dataBuf.flip();
                    byte[] data = new byte[recordLen];
                    dataBuf.get(data);
                    return serializer.deserialize(data);
                }

                position += RECORD_LENGTH_SIZE + recordLen;
                currentOffset++;
            }
        }

        return null;
    }

    /** The plain record at {@code position}. */
    private StreamEvent recordAt(long position) throws IOException {
        lenReadBuf.clear();
        logChannel.read(lenReadBuf, position);
        ByteBuffer data = ByteBuffer.allocate(lenReadBuf.getInt(0));
        logChannel.read(data, position + RECORD_LENGTH_SIZE);
        return serializer.deserialize(data.array());
    }

    /** Walk the log to determine which offset starts at a given byte position. */
    private long findOffsetAtPosition(long targetPosition) throws IOException {
        if (targetPosition == 0) return baseOffset;

        long position = 0;
        long offset = baseOffset;

        ByteBuffer lenBuf = ByteBuffer.allocate(RECORD_LENGTH_SIZE);
        while (position < targetPosition && position < logSizeBytes) {
            lenBuf.clear();
            int bytesRead = logChannel.read(lenBuf, position);
            if (bytesRead < RECORD_LENGTH_SIZE) break;
            lenBuf.flip();
            int firstInt = lenBuf.getInt();

            if (isBatchV2Frame(firstInt)) {
                ByteBuffer sizeBuf = ByteBuffer.allocate(4);
                logChannel.read(sizeBuf, position + 4);
                sizeBuf.flip();
                int batchSize = sizeBuf.getInt();
                List<StreamEvent> batch = readBatchV2(position);
                position += batchSize;
                offset += batch.size();
            } else if (BatchCompressor.isCompressedFrame(firstInt)) {
                ByteBuffer headerBuf = ByteBuffer.allocate(BatchCompressor.FRAME_HEADER_SIZE);
                logChannel.read(headerBuf, position);
                headerBuf.flip();
                byte[] header = new byte[BatchCompressor.FRAME_HEADER_SIZE];
                headerBuf.get(header);
                int compressedSize = BatchCompressor.readCompressedSize(header);
                int eventCount = BatchCompressor.readEventCount(header);
                position += BatchCompressor.FRAME_HEADER_SIZE + compressedSize;
                offset += eventCount;
            } else if (firstInt == 0 && directIO) {
                // Zeros up to the next page boundary pad an O_DIRECT write.
                position = NativeStorageIO.alignUp(position + 1);
            } else {
                int recordLen = firstInt;
                if (recordLen <= 0) break;
                position += RECORD_LENGTH_SIZE + recordLen;
                offset++;
            }
        }
        return offset;
    }

    /** Truncate the log file to a given length, through the storage channel and a writable RandomAccessFile. */
    private void truncateFile(long newLength) {
        if (storageHandle instanceof FileChannelStorageIO.ChannelHandle ch) {
            try {
                ch.channel.truncate(newLength);
            } catch (IOException e) {
                log.warn("Failed to truncate segment file: {}", e.getMessage());
            }
        }
        try (RandomAccessFile truncRaf = new RandomAccessFile(logFile.toFile(), "rw")) {
            truncRaf.setLength(newLength);
        } catch (IOException e) {
            log.warn("Failed to truncate segment file via RAF: {}", e.getMessage());
        }
    }

    /**
     * Any frame whose first four bytes equal one of these values is parsed as a batch frame with
     * the magic, total-size, topic, type, partition and count header.
     */
    public static boolean isBatchV2Frame(int firstInt) {
        return firstInt == BATCH_V2_MAGIC || firstInt == BATCH_V3_MAGIC || firstInt == BATCH_V4_MAGIC;
    }
}
