package com.cydato.core.storage;

import java.io.Closeable;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool of native {@code posix_memalign}-allocated buffers that meet the 4KB
 * alignment requirement for {@code O_DIRECT} file I/O.
 *
 * <p>This pool is only available on Linux.
 *
 * <h3>Design:</h3>
 * <pre>
 * ┌─────────────────────────────────────────────────────────────┐
 * │                   DmaAlignedBufferPool                       │
 * │                                                              │
 * │  ThreadLocal<NativeBuffer>  ← lazy 256KB on first acquire   │
 * │  CopyOnWriteArrayList<NativeBuffer>  ← allBuffers for close │
 * │                                                              │
 * │  acquireForThread(size) → NativeBuffer                       │
 * │    - If thread has buffer with capacity ≥ size → reuse       │
 * │    - Otherwise: free old, posix_memalign new, store          │
 * │                                                              │
 * │  close() → free ALL native buffers                           │
 * └─────────────────────────────────────────────────────────────┘
 * </pre>
 *
 * <h3>Thread safety:</h3>
 * <ul>
 *   <li>{@link #acquireForThread(int)} — safe to call concurrently from multiple threads</li>
 *   <li>{@link #close()} — only the first call frees the buffers</li>
 * </ul>
 *
 * @see DirectIOSegment
 * @see PanamaNativeStorageIO
 */
public final class DmaAlignedBufferPool implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(DmaAlignedBufferPool.class);

    /** Standard page size for alignment (required for O_DIRECT). */
    static final int PAGE_SIZE = 4096;

    /** Default initial buffer size per thread (256 KB). */
    private static final int INITIAL_BUFFER_SIZE = 256 * 1024;

    // ── Native function handles ───────────────────────────────────

    private final MethodHandle posixMemalignMh;
    private final MethodHandle freeMh;

    // ── Per-thread buffer ─────────────────────────────────────────

    private final ThreadLocal<NativeBuffer> threadLocalBuffer;

    /** All buffers ever allocated — copy-on-write for lock-free iteration in {@link #close()}. */
    private final List<NativeBuffer> allBuffers = new CopyOnWriteArrayList<>();

    // ── State ─────────────────────────────────────────────────────

    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Counts every buffer allocated, including replacements made when a thread's buffer grows.
     */
    private final AtomicLong totalAllocations = new AtomicLong();
    private final AtomicLong totalReallocations = new AtomicLong();

    // ═══════════════════════════════════════════════════════════════
    //  Nested type: NativeBuffer
    // ═══════════════════════════════════════════════════════════════

    /**
     * A native buffer with a guaranteed page-aligned address.
     *
     * <p>Instances are created by {@link #allocateAlignedBuffer(int)} and freed
     * when replaced by a larger buffer or by {@link #close()}. Each buffer holds
     * a Panama {@link MemorySegment} pointing to the aligned memory, plus its
     * {@code long} absolute address.
     */
    public static final class NativeBuffer {

        private MemorySegment segment;
        private long address;
        private int capacity;

        NativeBuffer(MemorySegment segment, long address, int capacity) {
            this.segment = segment;
            this.address = address;
            this.capacity = capacity;
        }

        /** The Panama memory segment backing this buffer. */
        public MemorySegment segment() { return segment; }

        /** The native absolute address (aligned to {@link #PAGE_SIZE}). */
        public long address() { return address; }

        /** The buffer capacity in bytes. */
        public int capacity() { return capacity; }

        /**
         * Copies data from a Java byte array into this native buffer.
         *
         * <p>The copy is bounded by the buffer's capacity — callers must ensure
         * the data fits.
         *
         * @param data the source byte array
         */
        public void copyFrom(byte[] data) {
            MemorySegment src = MemorySegment.ofArray(data);
            // asSlice throws IndexOutOfBoundsException when data is longer than the capacity, so
            // oversized input is rejected rather than truncated.
            this.segment.asSlice(0, data.length).copyFrom(src);
        }

        /**
         * Copies data from a {@link MemorySegment} into this native buffer.
         *
         * @param src      the source memory segment (must have at least {@code size} bytes)
         * @param size     number of bytes to copy
         */
        public void copyFrom(MemorySegment src, long size) {
            // size must fit both this buffer and src, or asSlice throws.
            this.segment.asSlice(0, size).copyFrom(src.asSlice(0, size));
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Construction
    // ═══════════════════════════════════════════════════════════════

    private DmaAlignedBufferPool(MethodHandle posixMemalignMh, MethodHandle freeMh) {
        this.posixMemalignMh = posixMemalignMh;
        this.freeMh = freeMh;
        // There is no initial value, so get() returns null on a thread until its first acquire.
        this.threadLocalBuffer = new ThreadLocal<>();
    }

    /**
     * Attempts to create a pool if running on Linux and {@code posix_memalign}
     * and {@code free} are available on the system.
     *
     * @return a new {@link DmaAlignedBufferPool}, or {@code null} if not available
     */
    public static DmaAlignedBufferPool tryCreate() {
        try {
            // A null return means no aligned pool. Callers must handle that.
            if (!PanamaNativeStorageIO.isLinux()) {
                return null;
            }

            Linker linker = Linker.nativeLinker();
            SymbolLookup stdlib = linker.defaultLookup();

            // posix_memalign signature:
            //   int posix_memalign(void **memptr, size_t alignment, size_t size);
            var posixMemalignSym = stdlib.find("posix_memalign").orElse(null);
            var freeSym = stdlib.find("free").orElse(null);

            // Both symbols are required, because every allocated buffer is later released through
            // free.
            if (posixMemalignSym == null || freeSym == null) {
                return null;
            }

            // Both size_t arguments are passed as 64-bit longs.
            MethodHandle posixMemalignMh = linker.downcallHandle(
                    posixMemalignSym,
                    FunctionDescriptor.of(
                            ValueLayout.JAVA_INT,     // return: error code
                            ValueLayout.ADDRESS,      // memptr**
                            ValueLayout.JAVA_LONG,    // alignment
                            ValueLayout.JAVA_LONG     // size
                    ));

            MethodHandle freeMh = linker.downcallHandle(
                    freeSym,
                    FunctionDescriptor.ofVoid(
                            ValueLayout.ADDRESS       // ptr to free
                    ));

            log.info("DMA-aligned buffer pool initialized (posix_memalign via Panama FFM)");
            return new DmaAlignedBufferPool(posixMemalignMh, freeMh);
        } catch (Throwable t) {
            // Any linker or lookup failure yields null instead of propagating.
            log.debug("DMA buffer pool not available: {}", t.getMessage());
            log.warn("DMA buffer pool not available, falling back: {}", t.getMessage());
            return null;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Public API
    // ═══════════════════════════════════════════════════════════════

    /**
     * Acquires a 4KB-aligned buffer for the calling thread.
     *
     * <p>If the thread already has a buffer with sufficient capacity, it is
     * returned immediately (no allocation). Otherwise, the old buffer is freed
     * and a new aligned buffer is allocated.
     *
     * <p><strong>Important:</strong> each thread has exactly one buffer at any
     * time. Different threads have different buffers, eliminating contention.
     *
     * @param minSize minimum required capacity in bytes
     * @return a {@link NativeBuffer} guaranteed to have the requested capacity
     * @throws RuntimeException if allocation fails
     */
    public NativeBuffer acquireForThread(int minSize) {
        // Only the calling thread's slot is read or written here. allBuffers is the only structure
        // shared between threads.
        if (closed.get()) {
            throw new IllegalStateException("DmaAlignedBufferPool is closed");
        }
        NativeBuffer buf = threadLocalBuffer.get();

        // Reuse existing buffer if it's big enough
        if (buf != null && buf.capacity >= minSize) {
            return buf;
        }

        // Allocate (or re-allocate) buffer
        if (buf != null) {
            // Free old buffer
            // Only the caller whose remove succeeds frees the buffer, so close never frees the
            // same address twice.
            if (allBuffers.remove(buf)) {
                freeNativeBuffer(buf.address);
            }
            totalReallocations.incrementAndGet();
        }

        // The size is at least 256 KB and rounded up to whole pages. For example, a minSize of
        // 300000 becomes 303104, which is 74 pages.
        int alignedSize = alignUp(Math.max(minSize, INITIAL_BUFFER_SIZE));
        NativeBuffer newBuf = allocateAlignedBuffer(alignedSize);
        // Registering the buffer lets close free it regardless of which thread owns it.
        allBuffers.add(newBuf);
        threadLocalBuffer.set(newBuf);
        totalAllocations.incrementAndGet();
        return newBuf;
    }

    /**
     * Returns the total number of buffers allocated since creation (initial + resizes).
     */
    public long getTotalAllocations() {
        return totalAllocations.get();
    }

    /**
     * Returns the total number of buffer re-allocations (when threads grew their buffer).
     */
    public long getTotalReallocations() {
        return totalReallocations.get();
    }

    @Override
    public void close() {
        // compareAndSet lets exactly one caller proceed to freeing.
        if (!closed.compareAndSet(false, true)) {
            return; // already closed
        }

        int count = allBuffers.size();
        for (NativeBuffer buf : allBuffers) {
            if (allBuffers.remove(buf)) {
                freeNativeBuffer(buf.address);
            }
        }
        allBuffers.clear();
        // ThreadLocal.remove clears only the calling thread's entry.
        threadLocalBuffer.remove();

        log.info("DmaAlignedBufferPool closed: {} buffer(s) freed", count);
    }

    // ═══════════════════════════════════════════════════════════════
    //  Native allocation helpers
    // ═══════════════════════════════════════════════════════════════

    /**
     * Allocates a buffer aligned to {@link #PAGE_SIZE} using {@code posix_memalign}.
     *
     * @param size requested size in bytes
     * @return a {@link NativeBuffer} with aligned address and capacity
     * @throws RuntimeException if allocation fails
     */
    private NativeBuffer allocateAlignedBuffer(int size) {
        // The arena owns only the 8-byte out-pointer slot. The aligned memory outlives it and is
        // released through free.
        try (Arena arena = Arena.ofConfined()) {
            // Allocate a pointer-sized slot to receive the output pointer
            MemorySegment ptrBuf = arena.allocate(8L, 8L);

            // posix_memalign reports failure through its return value; 0 means success.
            int rc = (int) posixMemalignMh.invoke(ptrBuf, (long) PAGE_SIZE, (long) size);
            if (rc != 0) {
                throw new RuntimeException("posix_memalign failed with error code " + rc);
            }

            // Reads the pointer that posix_memalign stored in the slot.
            long nativeAddr = ptrBuf.get(ValueLayout.JAVA_LONG, 0);
            // Giving the segment exactly size bytes makes slices and copies bounds-checked against
            // the capacity.
            MemorySegment segment = MemorySegment.ofAddress(nativeAddr).reinterpret(size);
            return new NativeBuffer(segment, nativeAddr, size);
        } catch (Throwable t) {
            throw new RuntimeException("Failed to allocate aligned buffer", t);
        }
    }

    /** Frees a previously allocated page-aligned native buffer. */
    private void freeNativeBuffer(long address) {
        try {
            // free needs only the address, so a zero-length segment is enough.
            MemorySegment segment = MemorySegment.ofAddress(address).reinterpret(0);
            freeMh.invoke(segment);
        } catch (Throwable t) {
            // Failures are logged rather than thrown, so close keeps freeing the remaining
            // buffers.
            log.warn("Failed to free native buffer at address {}: {}", address, t.getMessage());
        }
    }

    /** Rounds a size up to the nearest multiple of {@link #PAGE_SIZE}. */
    static int alignUp(int value) {
        // PAGE_SIZE must be a power of two for this mask. For example, 5000 becomes 8192 and 4096
        // stays 4096.
        return (value + PAGE_SIZE - 1) & ~(PAGE_SIZE - 1);
    }
}
