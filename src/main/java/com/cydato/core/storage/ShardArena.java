package com.cydato.core.storage;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-shard region arena that backs byte records with one contiguous {@link MemorySegment}.
 *
 * <p>Allocation is a bump pointer into a single page-aligned block. {@link #reset()} rewinds
 * the pointer; there is no per-record deallocation.
 *
 * <p>The underlying block uses {@link Arena#ofConfined()} so the JVM can verify thread
 * ownership and any cross-thread access from a non-owner thread is detected.
 *
 * <p>Alignment: {@link #allocate(int)} packs records tightly; {@link #allocateAligned(int)}
 * returns regions starting on a 4096-byte page boundary.
 */
public final class ShardArena implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ShardArena.class);

    /** Default arena size: 64 MB. Big enough for ~512K records at 128 B avg before needing reset. */
    public static final int DEFAULT_ARENA_SIZE = 64 * 1024 * 1024;

    /** Page size used for the block and for aligned allocations. */
    static final int PAGE_SIZE = 4096;

    // ── Identity ────────────────────────────────────────────────────────────
    private final int shardId;
    /**
     * Stored already rounded up to a page multiple, so it can exceed the requested value.
     */
    private final int capacity;

    // ── Arena + segment ────────────────────────────────────────────────────
    private final Arena arena;
    private final MemorySegment block;

    // ── Bump pointer (single-writer ⇒ no atomics needed inside hot path) ──
    private int bumpPointer;

    // ── Aggregate metrics (lock-free reads from monitoring threads) ───────
    private final AtomicLong totalAllocations = new AtomicLong();
    private final AtomicLong totalBytesAllocated = new AtomicLong();
    private final AtomicLong totalResets = new AtomicLong();
    /**
     * Peak bump pointer over the arena's lifetime; reset does not lower it.
     */
    private final AtomicLong highWaterMark = new AtomicLong();
    private final AtomicLong allocationFailures = new AtomicLong();

    // ── Lifecycle ──────────────────────────────────────────────────────────
    private volatile boolean closed = false;

    // ───────────────────────────────────────────────────────────────────────
    //  Construction
    // ───────────────────────────────────────────────────────────────────────

    /** Allocate a new arena of {@link #DEFAULT_ARENA_SIZE} bytes on the calling thread. */
    public ShardArena(int shardId) {
        this(shardId, DEFAULT_ARENA_SIZE);
    }

    /**
     * Allocate a new arena of the given size, rounded up to a page boundary.
     *
     * @param shardId  identifies the shard owning this arena (for diagnostics)
     * @param capacity total bytes available before {@link ArenaExhaustedException}
     */
    public ShardArena(int shardId, int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be > 0, got " + capacity);
        }
        this.shardId = shardId;
        // Example: a requested capacity of 5000 becomes 8192.
        this.capacity = alignUp(capacity);
        // A confined arena may be used only by the thread that ran this constructor. Access to the
        // block or any slice from another thread throws WrongThreadException, and close must run
        // there too. Construct on the shard's own thread.
        this.arena = Arena.ofConfined();                              // JVM enforces single-thread
        // The second argument aligns the block start, so any in-block offset that is a multiple of
        // 4096 is also page-aligned in memory.
        this.block = arena.allocate(this.capacity, PAGE_SIZE);        // page-aligned
        this.bumpPointer = 0;
        log.info("ShardArena[{}] initialized: {} bytes ({} MiB), page-aligned",
                shardId, this.capacity, this.capacity / (1024 * 1024));
    }

    // ───────────────────────────────────────────────────────────────────────
    //  Allocation API
    // ───────────────────────────────────────────────────────────────────────

    /**
     * Allocate the next {@code size}-byte region. Returns a slice of the underlying block.
     * Bump-pointer rewinds on {@link #reset()}.
     *
     * @throws ArenaExhaustedException if {@code size} exceeds the remaining capacity
     * @throws IllegalStateException   if this arena has been closed
     */
    public MemorySegment allocate(int size) {
        if (closed) {
            throw new IllegalStateException("ShardArena[" + shardId + "] is closed");
        }
        if (size <= 0) {
            throw new IllegalArgumentException("size must be > 0, got " + size);
        }
        // No per-allocation alignment: consecutive allocations pack tightly. Use
        // allocateAligned() if you need page-bounded starts.
        int newPointer = bumpPointer + size;
        // Filling exactly to capacity is allowed. On failure the bump pointer is left unchanged
        // and only the failure counter moves.
        if (newPointer > capacity) {
            allocationFailures.incrementAndGet();
            throw new ArenaExhaustedException(
                    "ShardArena[" + shardId + "] exhausted: requested " + size
                  + " bytes, available " + (capacity - bumpPointer) + " of " + capacity + " total");
        }
        // The slice shares memory with the block; nothing is copied.
        MemorySegment slice = block.asSlice(bumpPointer, size);
        bumpPointer = newPointer;

        totalAllocations.incrementAndGet();
        totalBytesAllocated.addAndGet(size);
        updateHighWaterMark(bumpPointer);
        return slice;
    }

    /** Allocation with page alignment (4096-byte boundary); the size is rounded up
     *  to a whole number of pages. */
    public MemorySegment allocateAligned(int minSize) {
        // Padding between the old pointer and alignedStart is skipped and not counted in
        // totalBytesAllocated. Example: pointer 100, minSize 5000 give start 4096, size 8192, new
        // pointer 12288.
        int alignedStart = alignUp(bumpPointer);
        int alignedSize  = alignUp(minSize);
        int newPointer   = alignedStart + alignedSize;
        if (closed) {
            throw new IllegalStateException("ShardArena[" + shardId + "] is closed");
        }
        if (newPointer > capacity) {
            allocationFailures.incrementAndGet();
            throw new ArenaExhaustedException(
                    "ShardArena[" + shardId + "] exhausted (aligned): requested "
                  + alignedSize + " bytes at offset " + alignedStart
                  + ", capacity " + capacity);
        }
        MemorySegment slice = block.asSlice(alignedStart, alignedSize);
        bumpPointer = newPointer;
        totalAllocations.incrementAndGet();
        totalBytesAllocated.addAndGet(alignedSize);
        updateHighWaterMark(bumpPointer);
        return slice;
    }

    /** Allocate + copy a byte[] into the arena, then return the slice. */
    public MemorySegment write(byte[] data) {
        // An empty array reaches allocate with size 0 and gets IllegalArgumentException.
        MemorySegment slice = allocate(data.length);
        slice.copyFrom(MemorySegment.ofArray(data));
        return slice;
    }

    /** Reset the bump pointer to zero. All previously-returned slices remain valid
     *  in the sense that their backing memory exists, but their content is overwritten
     *  on the next {@link #allocate(int)}. Single-writer ⇒ no synchronization needed. */
    public void reset() {
        // Memory is not cleared. Slices handed out before the reset alias the ones allocated after
        // it. highWaterMark keeps its old peak.
        bumpPointer = 0;
        totalResets.incrementAndGet();
    }

    // ───────────────────────────────────────────────────────────────────────
    //  Introspection (cheap reads)
    // ───────────────────────────────────────────────────────────────────────

    public int getShardId() { return shardId; }
    public int getCapacity() { return capacity; }
    public int getUsedBytes() { return bumpPointer; }
    public int getAvailableBytes() { return capacity - bumpPointer; }
    public double getUtilization() { return (double) bumpPointer / capacity; }
    public boolean isClosed() { return closed; }

    public ShardArenaMetrics snapshot() {
        return new ShardArenaMetrics(
                shardId, capacity, bumpPointer,
                totalAllocations.get(), totalBytesAllocated.get(),
                totalResets.get(), highWaterMark.get(),
                allocationFailures.get());
    }

    // ───────────────────────────────────────────────────────────────────────
    //  Immutable metrics snapshot
    // ───────────────────────────────────────────────────────────────────────

    public record ShardArenaMetrics(
            int shardId,
            long capacityBytes,
            long usedBytes,
            long totalAllocations,
            long totalBytesAllocated,
            long totalResets,
            long highWaterMarkBytes,
            long allocationFailures
    ) {
        /**
         * Guards against a zero capacity, which the constructor never produces but a hand-built
         * record could.
         */
        public double utilization() { return capacityBytes == 0 ? 0.0 : (double) usedBytes / capacityBytes; }
        public double avgAllocationBytes() {
            return totalAllocations == 0 ? 0.0 : (double) totalBytesAllocated / totalAllocations;
        }
        public long availableBytes() { return capacityBytes - usedBytes; }
    }

    // ───────────────────────────────────────────────────────────────────────
    //  Exceptions
    // ───────────────────────────────────────────────────────────────────────

    /** Thrown when an allocation cannot fit the request without rewinding. */
    public static final class ArenaExhaustedException extends RuntimeException {
        public ArenaExhaustedException(String message) { super(message); }
    }

    // ───────────────────────────────────────────────────────────────────────
    //  Close (releases the underlying memory segment)
    // ───────────────────────────────────────────────────────────────────────

    @Override
    public void close() {
        // A repeat call is a no-op, so closing twice does not close the arena twice.
        if (closed) return;
        closed = true;
        // The snapshot is taken before arena.close. After that, any slice from this arena throws
        // IllegalStateException when accessed.
        ShardArenaMetrics finalMetrics = snapshot();
        arena.close();
        log.info("ShardArena[{}] closed \u2014 total allocations: {}, total bytes: {}, "
               + "resets: {}, high water: {} bytes",
                shardId,
                finalMetrics.totalAllocations(),
                finalMetrics.totalBytesAllocated(),
                finalMetrics.totalResets(),
                finalMetrics.highWaterMarkBytes());
    }

    // ───────────────────────────────────────────────────────────────────────
    //  Internals
    // ───────────────────────────────────────────────────────────────────────

    private void updateHighWaterMark(int currentUsed) {
        // Compare-and-set loop that only ever raises the stored value. It exits once the stored
        // value is at least currentUsed.
        long current = highWaterMark.get();
        while (currentUsed > current) {
            if (highWaterMark.compareAndSet(current, currentUsed)) {
                return;
            }
            current = highWaterMark.get();
        }
    }

    /** Round {@code value} up to the next page boundary. */
    static int alignUp(int value) {
        // PAGE_SIZE is a power of two, so the mask clears the low 12 bits. Examples: 1 → 4096,
        // 4096 → 4096, 4097 → 8192, 0 → 0.
        return (value + PAGE_SIZE - 1) & ~(PAGE_SIZE - 1);
    }
}
