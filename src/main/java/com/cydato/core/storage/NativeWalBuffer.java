package com.cydato.core.storage;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reusable native memory buffer for WAL entry assembly.
 *
 * <p>Instead of allocating {@code byte[]} arrays or {@code ByteBuffer}s for each
 * WAL entry, this buffer is allocated once and reused across
 * appends, growing only when an entry does not fit. Benefits:</p>
 * <ul>
 *   <li><b>No per-append allocation:</b> The buffer is reused, eliminating
 *       allocator contention under concurrent WAL writes.</li>
 *   <li><b>Direct-to-IO path:</b> The returned view is a direct ByteBuffer
 *       that can be written straight to a file channel.</li>
 * </ul>
 *
 * <h3>Thread Safety</h3>
 * <p>Each thread should allocate its own instance. This class is not
 * thread-safe by design — the caller is responsible for per-thread isolation.</p>
 */
public final class NativeWalBuffer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(NativeWalBuffer.class);

    /** Minimum buffer capacity for typical WAL entries (64 KiB). */
    private static final int MIN_CAPACITY = 64 * 1024;

    /** WAL entry header field offsets (big-endian). */
    public static final int OFF_MAGIC       = 0;   // 4 bytes
    public static final int OFF_LENGTH      = 4;   // 4 bytes
    public static final int OFF_SEQUENCE    = 8;   // 8 bytes
    public static final int OFF_EVENT_COUNT = 16;  // 4 bytes
    /** First byte of payload, immediately after the 20-byte header. */
    public static final int OFF_PAYLOAD     = 20;  // variable

    /** WAL entry header size in bytes. */
    public static final int HEADER_SIZE = OFF_PAYLOAD;
    /** Checksum size in bytes. */
    public static final int CRC_SIZE    = 4;
    /** Commit marker entry: 4 magic + 8 sequence = 12 bytes. */
    public static final int COMMIT_MARKER_SIZE = 12;

    // ── Buffer State ──
    private Arena arena;
    private MemorySegment block;
    private ByteBuffer directView;
    private int capacity;
    private volatile boolean closed;

    // ── Metrics ──
    private final AtomicLong totalAssemblies = new AtomicLong();
    private final AtomicLong totalBytesAssembled = new AtomicLong();
    private final AtomicLong totalGrows = new AtomicLong();

    /**
     * Create a WAL buffer with the default minimum capacity.
     */
    public NativeWalBuffer() {
        this(MIN_CAPACITY);
    }

    /**
     * Create a WAL buffer with the specified initial capacity.
     *
     * @param initialCapacity initial buffer capacity in bytes
     */
    public NativeWalBuffer(int initialCapacity) {
        // Capacity never goes below 64 KiB, so a request for 1000 bytes still allocates 65536.
        this.capacity = Math.max(initialCapacity, MIN_CAPACITY);
        // A shared arena can be accessed from any thread and closed explicitly.
        this.arena = Arena.ofShared();
        this.block = arena.allocate(capacity);
        // Header fields are written big-endian through this view.
        this.directView = block.asByteBuffer().order(ByteOrder.BIG_ENDIAN);
        this.closed = false;
        log.debug("NativeWalBuffer initialized: {} bytes ({} KiB)", capacity, capacity / 1024);
    }

    // ── Assembly ──────────────────────────────────────────────────

    /**
     * Assemble a complete WAL entry into the native buffer.
     *
     * <p>Layout: {magic:4, length:4, sequence:8, eventCount:4, payload:N, crc:4}</p>
     *
     * <p>The buffer is cleared before assembly (position=0, limit=capacity). The
     * returned ByteBuffer is a view over the native buffer — its contents
     * are valid until the next call to {@code assembleEntry}.</p>
     *
     * @param magic       WAL magic number
     * @param batchData   serialized batch payload bytes
     * @param sequence    monotonically increasing sequence number
     * @param eventCount  number of events in the batch
     * @param crcValue    checksum covering the payload
     * @return ByteBuffer view (position 0, limit = entry size) — valid until next assemble or close
     */
    public ByteBuffer assembleEntry(int magic, byte[] batchData, long sequence,
                                    int eventCount, int crcValue) {
        if (closed) {
            throw new IllegalStateException("NativeWalBuffer is closed");
        }

        // Entry size is 20 header bytes + payload + 4 CRC bytes. For example, a 100-byte payload
        // gives 124 bytes.
        int entrySize = HEADER_SIZE + batchData.length + CRC_SIZE;
        // Growing here invalidates any view returned before the grow.
        ensureCapacity(entrySize);

        // clear() resets only position and limit. Old bytes stay but are overwritten up to
        // entrySize.
        directView.clear();

        // Header: absolute writes
        directView.putInt(OFF_MAGIC, magic);
        directView.putInt(OFF_LENGTH, batchData.length);
        directView.putLong(OFF_SEQUENCE, sequence);
        directView.putInt(OFF_EVENT_COUNT, eventCount);

        // Payload: bulk relative put (advances position)
        directView.position(OFF_PAYLOAD);
        directView.put(batchData);

        // CRC: relative put right after the payload
        directView.putInt(crcValue);

        // Reset to return the full buffer from position 0
        directView.flip();
        // The view then covers exactly [0, entrySize).
        directView.limit(entrySize);

        totalAssemblies.incrementAndGet();
        totalBytesAssembled.addAndGet(entrySize);

        return directView;
    }

    /**
     * Assemble a commit marker entry (no payload, no CRC) into the buffer.
     *
     * <p>Layout: {@code magic:4 | sequenceNumber:8}</p>
     *
     * @param magic          commit marker magic number
     * @param sequenceNumber sequence number being committed
     * @return ByteBuffer view (position 0, limit = marker size)
     */
    public ByteBuffer assembleCommitMarker(int magic, long sequenceNumber) {
        if (closed) {
            throw new IllegalStateException("NativeWalBuffer is closed");
        }

        // At the 64 KiB minimum, a 12-byte marker never causes a grow.
        ensureCapacity(COMMIT_MARKER_SIZE);
        directView.clear();

        directView.putInt(OFF_MAGIC, magic);
        // In a commit marker the sequence sits at offset 4, not at OFF_SEQUENCE (8) as in entries.
        directView.putLong(4, sequenceNumber);

        // No flip is needed here, because only absolute puts were used and position is still 0.
        directView.position(0);
        directView.limit(COMMIT_MARKER_SIZE);

        totalAssemblies.incrementAndGet();
        totalBytesAssembled.addAndGet(COMMIT_MARKER_SIZE);

        return directView;
    }

    // ── Accessors ──────────────────────────────────────────────────

    /** Total capacity of the native buffer in bytes. */
    public int getCapacity() { return capacity; }

    /** Whether the buffer has been closed (resources released). */
    public boolean isClosed() { return closed; }

    /** Number of entries assembled so far. */
    public long getTotalAssemblies() { return totalAssemblies.get(); }

    /** Total bytes assembled so far. */
    public long getTotalBytesAssembled() { return totalBytesAssembled.get(); }

    /** Number of times the buffer had to grow. */
    public long getTotalGrows() { return totalGrows.get(); }

    // ── Lifecycle ──────────────────────────────────────────────────

    /**
     * Release the native memory. After this call, the instance can no longer
     * be used.
     */
    @Override
    public void close() {
        // close is idempotent, so a second call returns immediately.
        if (closed) return;
        closed = true;
        // Closing the arena frees the native memory. Every view returned earlier becomes unusable.
        arena.close();
        log.debug("NativeWalBuffer closed — assemblies: {}, bytes: {}, grows: {}",
                totalAssemblies.get(), totalBytesAssembled.get(), totalGrows.get());
    }

    // ── Internals ──────────────────────────────────────────────────

    /**
     * Ensure the buffer can hold at least {@code requiredSize} bytes.
     * Re-allocates (doubling) if needed.
     */
    private void ensureCapacity(int requiredSize) {
        if (requiredSize <= capacity) return;

        int newCapacity = capacity;
        while (newCapacity < requiredSize) {
            // Capacity doubles until the entry fits. For example, a 200,000-byte entry on a
            // 65536-byte buffer grows to 131072, then 262144.
            newCapacity *= 2;
        }

        Arena newArena = Arena.ofShared();
        MemorySegment newBlock = newArena.allocate(newCapacity);

        // The old contents are not copied, and views handed out before this point stop working
        // once the old arena closes.
        arena.close();
        arena = newArena;
        block = newBlock;
        // The order is set on each new view so header fields stay big-endian.
        directView = block.asByteBuffer().order(ByteOrder.BIG_ENDIAN);
        capacity = newCapacity;
        totalGrows.incrementAndGet();

        log.debug("NativeWalBuffer grown to {} bytes ({} KiB)", capacity, capacity / 1024);
    }
}
