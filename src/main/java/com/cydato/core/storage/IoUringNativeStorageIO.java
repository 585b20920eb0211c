package com.cydato.core.storage;

import java.io.Closeable;
import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Linux-only {@link NativeStorageIO} implementation using {@code io_uring}
 * via FFM {@code syscall()} — no external JAR dependencies required.
 *
 * <p>Each thread gets its own {@code io_uring} ring via
 * {@link java.lang.ThreadLocal}, eliminating lock contention between
 * concurrent threads. With SQPOLL enabled, each ring gets a dedicated
 * kernel polling thread that eliminates most {@code io_uring_enter()} syscalls.</p>
 *
 * <h3>Write buffers</h3>
 * <p>On startup, we probe for {@link DmaAlignedBufferPool} (custom Arena-based
 * DMA-aligned native memory). When available, all write data is copied into
 * pre-allocated aligned native buffers. When unavailable,
 * we fall back to temporary arena allocations.</p>
 */
final class IoUringNativeStorageIO implements NativeStorageIO, Closeable {

    /**
     * Must stay above the static block. resolveSyscallNr logs through it while the class
     * initialises, and static fields are set in text order.
     */
    private static final Logger log = LoggerFactory.getLogger(IoUringNativeStorageIO.class);

    private static final ValueLayout.OfByte BYTE = ValueLayout.JAVA_BYTE;
    private static final ValueLayout.OfInt INT = ValueLayout.JAVA_INT;
    private static final ValueLayout.OfLong LONG = ValueLayout.JAVA_LONG;

    // ------------------------------------------------------------------
    // Ring index access with explicit acquire/release fences.
    //
    // Without fences, the compiler or CPU can reorder memory
    // operations across the ring head/tail accesses, violating io_uring's
    // ordering contract. Plain MemorySegment get/set does NOT provide
    // acquire/release guarantees.
    // ------------------------------------------------------------------

    /**
     * Store with release fence: all prior writes become visible before
     * this store.
     */
    static void storeRelease(MemorySegment seg, long offset, int value) {
        // The fence comes before the store. SQE contents and the SQ array entry written earlier
        // must be visible before the kernel can observe the new tail.
        VarHandle.releaseFence();
        seg.set(INT, offset, value);
    }

    /**
     * Load with acquire fence: subsequent reads are not reordered
     * before this load.
     */
    static int loadAcquire(MemorySegment seg, long offset) {
        int value = seg.get(INT, offset);
        // The fence comes after the load. CQE fields read afterwards cannot then be satisfied from
        // memory older than the tail that published them.
        VarHandle.acquireFence();
        return value;
    }

    // ------------------------------------------------------------------
    // Architecture
    // ------------------------------------------------------------------

    private static final String ARCH = System.getProperty("os.arch", "");

    // io_uring syscall numbers — configurable via system properties
    // so they can be adjusted without a code change.
    private static final long NR_IO_URING_SETUP, NR_IO_URING_ENTER, NR_IO_URING_REGISTER;
    static {
        // Every arm assigns the same three defaults. The system properties read next are the only
        // per-host override, and an unparsable value falls back to these defaults with a warning.
        long setupNr, enterNr, registerNr;
        switch (ARCH) {
            case "aarch64" -> { setupNr = 425; enterNr = 426; registerNr = 427; }
            case "amd64", "x86_64" -> { setupNr = 425; enterNr = 426; registerNr = 427; }
            case "riscv64" -> { setupNr = 425; enterNr = 426; registerNr = 427; }
            default -> { setupNr = 425; enterNr = 426; registerNr = 427; }
        }
        NR_IO_URING_SETUP = resolveSyscallNr("streamflow.iouring.nr.setup", setupNr);
        NR_IO_URING_ENTER = resolveSyscallNr("streamflow.iouring.nr.enter", enterNr);
        NR_IO_URING_REGISTER = resolveSyscallNr("streamflow.iouring.nr.register", registerNr);

        // Spin-poll tuning — cache once
        int cores = Runtime.getRuntime().availableProcessors();
        // MAX_SPIN_POLLS is declared further down without an initializer and must stay that way.
        // Static initialisers run in text order, so an initializer there would run after this
        // block and overwrite the CPU-scaled value. Example: a 12-core host lands in the 8-15 band
        // and polls up to 50,000 times before blocking.
        if (cores >= 32) MAX_SPIN_POLLS = 1_000_000;       // 32+ core: aggressive spins
        else if (cores >= 16) MAX_SPIN_POLLS = 500_000;    // 16-31 core: high spins
        else if (cores >= 8) MAX_SPIN_POLLS = 50_000;      // 8-15 core: moderate spins
        else if (cores >= 4) MAX_SPIN_POLLS = 4_000;       // 4-7 core: conservative spins
        else MAX_SPIN_POLLS = 1_024;                        // 1-3 core: minimal spins
    }

    // ------------------------------------------------------------------
    // io_uring opcodes
    // ------------------------------------------------------------------
    private static final byte IORING_OP_FSYNC = 3;
    private static final byte IORING_OP_READ = 22;
    private static final byte IORING_OP_WRITE = 23;

    // ------------------------------------------------------------------
    // io_uring_enter flags
    // ------------------------------------------------------------------
    private static final long IORING_ENTER_GETEVENTS = 1L;
    private static final long IORING_ENTER_SQ_WAKEUP = 2L;

    // ------------------------------------------------------------------
    // io_uring_setup flags
    // ------------------------------------------------------------------
    private static final int IORING_SETUP_SQPOLL = 1 << 1;      // dedicated poller thread
    /**
     * This flag is honoured only together with SQPOLL. createRing drops it on the first retry when
     * setup with both flags is rejected.
     */
    private static final int IORING_SETUP_SQ_AFF = 1 << 2;      // SQPOLL CPU pinning (requires SQPOLL)

    // ------------------------------------------------------------------
    // io_uring_register opcodes
    // ------------------------------------------------------------------
    private static final int IORING_REGISTER_FILES = 2;
    private static final int IORING_UNREGISTER_FILES = 3;
    private static final int IORING_REGISTER_FILES_UPDATE = 6;

    // ------------------------------------------------------------------
    // SQE flags
    // ------------------------------------------------------------------
    private static final byte IOSQE_FIXED_FILE  = 1;         // use fixed_file_index instead of fd
    private static final byte IOSQE_IO_LINK     = 4;        // chain next SQE: execute sequentially
    private static final byte IOSQE_IO_DRAIN    = 2;        // start only after all prior SQEs complete

    // ------------------------------------------------------------------
    // SQ ring flags
    // ------------------------------------------------------------------
    private static final int IORING_SQ_NEED_WAKEUP = 1;    // kernel sets when SQPOLL thread sleeps

    // ------------------------------------------------------------------
    // mmap protection / flags
    // ------------------------------------------------------------------
    private static final int PROT_READ = 0x1;
    private static final int PROT_WRITE = 0x2;
    private static final int MAP_SHARED = 0x01;
    private static final int MAP_POPULATE = 0x8000;            // pre-fault pages

    // io_uring mmap offsets
    private static final long IORING_OFF_SQ_RING = 0L;
    /**
     * These values passed to mmap select which ring region the kernel maps; they are not file
     * positions.
     */
    private static final long IORING_OFF_CQ_RING = 0x08000000L;
    private static final long IORING_OFF_SQES = 0x10000000L;

    // open(2) flags
    private static final int O_RDWR   = 0x2;
    private static final int O_CREAT  = 0x40;

    // ------------------------------------------------------------------
    // SQE offsets (64-byte struct)
    // ------------------------------------------------------------------
    private static final long SQE_OPCODE   = 0;   // u8
    private static final long SQE_FLAGS     = 1;   // u8
    private static final long SQE_FD        = 4;   // i32
    private static final long SQE_OFF       = 8;   // u64
    private static final long SQE_ADDR      = 16;  // u64
    private static final long SQE_LEN       = 24;  // u32
    private static final long SQE_USER_DATA = 32;  // u64
    /**
     * Slot i starts at i * 64 in the SQE region. zeroSqe clears one slot with eight 8-byte stores.
     */
    private static final int SQE_SIZE = 64;

    // ------------------------------------------------------------------
    // CQE offsets (16-byte struct, user_data at offset 0)
    // ------------------------------------------------------------------
    private static final long CQE_RES = 8;  // i32
    /**
     * CQE slot i starts at cq_off.cqes + i * 16. user_data is the long at offset 0 and res is the
     * int at offset 8.
     */
    private static final int CQE_SIZE = 16;

    // ------------------------------------------------------------------
    // io_uring_params struct layout (offsets into the 120-byte struct)
    // ------------------------------------------------------------------
    private static final long P_SQ_ENTRIES = 0;   // u32
    private static final long P_CQ_ENTRIES = 4;   // u32
    private static final long P_FLAGS = 8;   // u32
    private static final long P_SQ_THREAD_CPU = 12;  // u32  (CPU for SQPOLL thread)
    private static final long P_SQ_THREAD_IDLE = 16;  // u32  (idle timeout for SQ thread, ms)
    // sq_off (40 bytes at offset 40)
    private static final long P_SQ_OFF_HEAD = 40;   // u32
    private static final long P_SQ_OFF_TAIL = 44;   // u32
    private static final long P_SQ_OFF_RING_MASK = 48;   // u32
    private static final long P_SQ_OFF_FLAGS = 56;   // u32  (sq_ring->flags pointer offset within sq ring)
    private static final long P_SQ_OFF_ARRAY = 64;   // u32
    // cq_off (32 bytes at offset 80)
    private static final long P_CQ_OFF_HEAD = 80;   // u32
    private static final long P_CQ_OFF_TAIL = 84;   // u32
    private static final long P_CQ_OFF_RING_MASK = 88;   // u32
    private static final long P_CQ_OFF_CQES = 100;  // u32

    /**
     * The struct is allocated 8-byte aligned and zeroed before every io_uring_setup call. The
     * kernel reads flags, sq_thread_cpu and sq_thread_idle from it and writes the entry counts and
     * ring offsets back.
     */
    private static final int PARAMS_SIZE = 120;

    // Ring size in SQ entries
    private static final int RING_ENTRIES = 512; // must be power of 2
    // Fixed-file table size per ring
    private static final int MAX_REGISTERED_FILES = 64;

    // Spin-poll budget — how many spins before yielding to kernel via
    // io_uring_enter(GETEVENTS). Scaled to CPU count. Cached as static —
    // Runtime is not per-ring.
    private static int MAX_SPIN_POLLS;

    // mmap(2) failure return value
    private static final long MAP_FAILED = -1L;

    // ------------------------------------------------------------------
    // Per-thread io_uring ring state.
    //
    // Each ring owns a dedicated Arena for its mmap segments. On close(),
    // the segments are unmapped directly via the munmap method handle,
    // then the owner thread closes the Arena.
    //
    // SQPOLL rings get a dedicated kernel polling thread that eliminates
    // io_uring_enter() syscalls on the hot path. Non-SQPOLL rings use
    // io_uring_enter() for submission and waiting.
    // ------------------------------------------------------------------
    static final class RingInstance implements AutoCloseable {
        /**
         * The submission paths read and write this state without locking. They reach a ring only
         * through the calling thread's ThreadLocal, so each ring has a single producer.
         */
        final int ringFd;
        /**
         * This arena is confined to ownerThread. The mapped segments are attached to it without a
         * cleanup action, so closing it does not unmap them.
         */
        final Arena mmapArena;  // arena owning all MemorySegment regions
        final java.lang.Thread ownerThread;  // thread that created this ring

        final MemorySegment sqRingSeg;
        final MemorySegment cqRingSeg;
        final MemorySegment sqesSeg;

        final int sqMask;
        final int cqMask;

        // Byte offsets for ring field access (referenced by fast-path code in IoUringNativeStorageIO)
        final int sqHeadOff;     final int sqTailOff;     final int sqArrayOff;
        final int sqFlagsOff;
        final int cqHeadOff;     final int cqTailOff;     final int cqCqesOff;

        final boolean sqpoll;

        // Byte sizes for munmap in close() — directly via methodHandle
        final long sqRingSize;
        final long cqRingSize;
        final long sqesSize;

        // Registered file table — up to MAX_REGISTERED_FILES open fds.
        final int[] registeredFds;      // slot -> fd, -1 when free
        /**
         * This works as a flag rather than a count of used slots. It is MAX_REGISTERED_FILES once
         * IORING_REGISTER_FILES succeeded and 0 otherwise. registerFd refuses to register while it
         * is 0, and close() unregisters only when it is non-zero.
         */
        int      registeredTableSize;

        // Reverse lookup for fast-path fixed file check
        final Map<Integer, Integer> fdToIndex = new HashMap<>();

        // Ring-stored method handles used by close()/munmapQuietly()
        private final MethodHandle closeMh;
        private final MethodHandle munmapMh;    // munmapMh used in close()
        private final MethodHandle syscall7Mh;  // for UNREGISTER in close()

        /**
         * The calling thread is recorded as owner. Construct the ring on the same thread that
         * created mmapArena.
         */
        RingInstance(int ringFd, Arena mmapArena,
                     MemorySegment sqRingSeg, MemorySegment cqRingSeg, MemorySegment sqesSeg,
                     long sqRingSize, long cqRingSize, long sqesSize,
                     int sqMask, int cqMask,
                     int sqHeadOff, int sqTailOff, int sqArrayOff, int sqFlagsOff,
                     int cqHeadOff, int cqTailOff, int cqCqesOff,
                     boolean sqpoll,
                     MethodHandle closeMh, MethodHandle munmapMh, MethodHandle syscall7Mh) {
            this.ringFd = ringFd;
            this.mmapArena = mmapArena;
            this.ownerThread = java.lang.Thread.currentThread();
            this.sqRingSeg = sqRingSeg;
            this.cqRingSeg = cqRingSeg;
            this.sqesSeg = sqesSeg;
            this.sqRingSize = sqRingSize;
            this.cqRingSize = cqRingSize;
            this.sqesSize = sqesSize;
            this.sqMask = sqMask;
            this.cqMask = cqMask;
            this.sqHeadOff = sqHeadOff;
            this.sqTailOff = sqTailOff;
            this.sqArrayOff = sqArrayOff;
            this.sqFlagsOff = sqFlagsOff;
            this.cqHeadOff = cqHeadOff;
            this.cqTailOff = cqTailOff;
            this.cqCqesOff = cqCqesOff;
            this.sqpoll = sqpoll;
            this.closeMh = closeMh;
            this.munmapMh = munmapMh;
            this.syscall7Mh = syscall7Mh;
            this.registeredFds = new int[MAX_REGISTERED_FILES];
            // -1 marks a free slot. registerFd picks the lowest index still holding -1.
            Arrays.fill(this.registeredFds, -1);
            this.registeredTableSize = 0;
        }

        /**
         * Unregisters the file table, unmaps the ring regions directly via munmap,
         * closes the Arena (owner thread only) and closes the ring fd.
         */
        @Override
        public void close() {
            // 0. Unregister files to free kernel resources
            if (registeredTableSize > 0) {
                // IORING_UNREGISTER_FILES takes no argument array. A failure is ignored so that
                // the unmap and fd close below still run.
                try {
                    // IORING_UNREGISTER_FILES: nr_args and arg pointer are 0.
                    syscall7Mh.invoke(NR_IO_URING_REGISTER, (long) ringFd,
                            (long) IORING_UNREGISTER_FILES, 0L, 0L, 0L, 0L);
                } catch (Throwable ignored) {}
                registeredTableSize = 0;
                // After this, registerFd returns -1 for this ring because registeredTableSize is 0.
                fdToIndex.clear();
            }
            // 1. Unmap via ring-stored methodHandle
            munmapQuietly(munmapMh, sqRingSeg, sqRingSize);
            munmapQuietly(munmapMh, cqRingSeg, cqRingSize);
            munmapQuietly(munmapMh, sqesSeg, sqesSize);
            // 2. Close arena (confined arenas can only be closed by the owner thread)
            if (java.lang.Thread.currentThread() == ownerThread) {
                // When another thread closes the ring, the confined arena is left open. No memory
                // depends on it, because the mappings were unmapped above and the arena carries no
                // cleanup for them.
                mmapArena.close();
            }
            // 3. Close fd
            try { closeMh.invoke(ringFd); } catch (Throwable t) {
                // The error is logged rather than thrown, so the backend's close() continues with
                // the remaining rings.
                log.warn("Failed to close ring fd {}: {}", ringFd, t.getMessage());
            }
        }

        /** Direct munmap of a region; skips null and MAP_FAILED addresses, ignores errors. */
        private static void munmapQuietly(MethodHandle munmapMh, MemorySegment seg, long size) {
            try {
                // Both 0 and -1 (MAP_FAILED) are skipped, so a partly set-up ring can be passed in
                // without prior checks.
                if (seg != null && seg.address() != 0 && seg.address() != -1) {
                    // A fresh segment built from the raw address is passed. The call then does not
                    // depend on seg's arena still being open or owned by the calling thread.
                    munmapMh.invoke(MemorySegment.ofAddress(seg.address()), size);
                }
            } catch (Throwable ignored) {}
        }
    }

    // ------------------------------------------------------------------
    // Method handles — shared across all rings, thread-safe after <init>
    // ------------------------------------------------------------------
    private final MethodHandle syscall3Mh;  // for io_uring_setup (3 args)
    private final MethodHandle syscall7Mh;  // for io_uring_enter/register (7 args)
    private final MethodHandle mmapMh;
    private final MethodHandle munmapMh;
    private final MethodHandle openMh;
    private final MethodHandle closeMh;
    private final MethodHandle schedGetcpuMh;
    private final MethodHandle errnoLocationMh;  // for reading errno
    private final MethodHandle strerrorMh;       // for human-readable error messages
    private final MethodHandle schedSetaffinityMh; // sched_setaffinity for CPU pinning

    // Per-thread io_uring ring, created lazily by ring().
    private final ThreadLocal<RingInstance> threadRing = new ThreadLocal<>();

    // Track all created rings for cleanup on close()
    private final List<RingInstance> allRings = new CopyOnWriteArrayList<>();

    /**
     * This holds the probe result from tryCreate. When false, every ring is created without SQPOLL
     * and never gets a fixed-file table.
     */
    private final boolean sqpollSupported;

    /**
     * Guards close() so its body runs at most once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    // DMA-aligned native buffer pool (Arena-based, no sun.misc.Unsafe).
    // When available, injected into the constructor by tryCreate().
    // When null, falls back to temporary arena allocations.
    private final DmaAlignedBufferPool bufferPool;
    /**
     * This counts reserved SQPOLL slots. createRing increments it by CAS before setup and
     * decrements it when the kernel ends up without SQPOLL.
     */
    private final AtomicInteger sqpollRingsCreated = new AtomicInteger(0);
    // Round-robin CPU assignment for SQPOLL kernel threads (IORING_SETUP_SQ_AFF)
    // and for optional pinning of the creating thread.
    private final AtomicLong nextCpuIndex = new AtomicLong(0);
    // Max SQPOLL rings: defaults to CPU count.
    // Tunable: -Dstreamflow.iouring.max.sqpoll.rings=0 to disable, or set explicit count.
    // When the budget is exhausted, new threads get regular (non-SQPOLL) rings.
    private final int maxSqpollRings = Math.max(0, Integer.getInteger("streamflow.iouring.max.sqpoll.rings",
            Runtime.getRuntime().availableProcessors()));

    // Observability counters — exposed to metrics via getters
    private final AtomicLong totalWrites = new AtomicLong();
    /**
     * All counters are bumped only after an operation's CQEs were reaped without error.
     */
    private final AtomicLong totalFsyncs = new AtomicLong();
    private final AtomicLong totalBatchSubmits = new AtomicLong();
    private final AtomicLong sqpollHits = new AtomicLong();  // SQ ring didn't need wakeup
    private final AtomicLong sqpollWakeups = new AtomicLong();    // io_uring_enter() for wakeups

    // ------------------------------------------------------------------
    // Constructor — private, called by tryCreate()
    // ------------------------------------------------------------------
    private IoUringNativeStorageIO(
            MethodHandle syscall3Mh, MethodHandle syscall7Mh,
            MethodHandle mmapMh,
            MethodHandle munmapMh, MethodHandle openMh, MethodHandle closeMh, MethodHandle schedGetcpuMh,
            MethodHandle errnoLocationMh, MethodHandle strerrorMh, MethodHandle schedSetaffinityMh,
            boolean sqpollSupported, DmaAlignedBufferPool bufferPool) {
        // All native handles are resolved in tryCreate. schedGetcpuMh, errnoLocationMh, strerrorMh
        // and schedSetaffinityMh are null when their symbol was not found.
        this.syscall3Mh = syscall3Mh;
        this.syscall7Mh = syscall7Mh;
        this.mmapMh = mmapMh;
        this.munmapMh = munmapMh;
        this.openMh = openMh;
        this.closeMh = closeMh;
        this.schedGetcpuMh = schedGetcpuMh;
        this.errnoLocationMh = errnoLocationMh;
        this.strerrorMh = strerrorMh;
        this.schedSetaffinityMh = schedSetaffinityMh;
        this.sqpollSupported = sqpollSupported;
        this.bufferPool = bufferPool;
    }

    // ------------------------------------------------------------------
    // Factory
    // ------------------------------------------------------------------

    /**
     * Resolves a syscall number from a system property, returning the default
     * if no override is specified or the override is invalid.
     *
     * @param sysProp  system property name (e.g. {@code "streamflow.iouring.nr.setup"})
     * @param defaultNr default syscall number for the detected architecture
     * @return resolved number
     */
    private static long resolveSyscallNr(String sysProp, long defaultNr) {
        // Surrounding whitespace is stripped. Any other non-numeric text logs a warning and yields
        // the default, so a bad property never stops class initialisation.
        String override = System.getProperty(sysProp);
        if (override != null) {
            try {
                return Long.parseLong(override.strip());
            } catch (NumberFormatException ignored) {
                log.warn("Invalid syscall number override {}={}, using default {}",
                        sysProp, override, defaultNr);
            }
        }
        return defaultNr;
    }

    /**
     * Probes for io_uring support and creates the backend.
     * Returns {@code null} if io_uring is not available.
     */
    static IoUringNativeStorageIO tryCreate() {
        // Every failure ends in null, whether a missing symbol, a rejected io_uring_setup or an
        // unexpected Throwable. The caller can then pick another backend.
        try {
            if (!PanamaNativeStorageIO.isLinux()) {
                return null;
            }

            log.info("io_uring probe: arch={}, syscall nrs: setup={}, enter={}, register={}",
                    ARCH, NR_IO_URING_SETUP, NR_IO_URING_ENTER, NR_IO_URING_REGISTER);

            Linker linker = Linker.nativeLinker();
            SymbolLookup stdlib = linker.defaultLookup();
            SymbolLookup loaderLookup = SymbolLookup.loaderLookup();

            // Each symbol is looked up in the linker's default library first, then among libraries
            // loaded through this class's loader.
            Optional<MemorySegment> syscallSym = stdlib.find("syscall")
                    .or(() -> loaderLookup.find("syscall"));
            Optional<MemorySegment> mmapSym = stdlib.find("mmap")
                    .or(() -> loaderLookup.find("mmap"));
            Optional<MemorySegment> munmapSym = stdlib.find("munmap")
                    .or(() -> loaderLookup.find("munmap"));
            Optional<MemorySegment> openSym = stdlib.find("open")
                    .or(() -> loaderLookup.find("open"));
            Optional<MemorySegment> closeSym = stdlib.find("close")
                    .or(() -> loaderLookup.find("close"));

            // These five symbols are mandatory. The scheduler and errno helpers below are optional
            // and stay null when absent.
            if (syscallSym.isEmpty() || mmapSym.isEmpty() || munmapSym.isEmpty()
                    || openSym.isEmpty() || closeSym.isEmpty()) {
                return null;
            }

            // Two syscall handles: one with 3 args (io_uring_setup),
            // one with 7 args (io_uring_enter / io_uring_register).
            // syscall() is variadic after the syscall number.
            MethodHandle syscall3Mh = linker.downcallHandle(syscallSym.get(),
                    FunctionDescriptor.of(ValueLayout.JAVA_LONG,
                            ValueLayout.JAVA_LONG, // syscall number
                            ValueLayout.JAVA_LONG, // arg1
                            ValueLayout.JAVA_LONG), // arg2
                    Linker.Option.firstVariadicArg(1));
            // firstVariadicArg(1) passes every argument after the syscall number as a variadic
            // long, matching C's syscall(long, ...). Callers pass 0 for unused trailing arguments.
            MethodHandle syscall7Mh = linker.downcallHandle(syscallSym.get(),
                    FunctionDescriptor.of(ValueLayout.JAVA_LONG,
                            ValueLayout.JAVA_LONG, // syscall number
                            ValueLayout.JAVA_LONG, // arg1
                            ValueLayout.JAVA_LONG, // arg2
                            ValueLayout.JAVA_LONG, // arg3
                            ValueLayout.JAVA_LONG, // arg4
                            ValueLayout.JAVA_LONG, // arg5
                            ValueLayout.JAVA_LONG), // arg6
                    Linker.Option.firstVariadicArg(1));
            // mmap failure comes back as a segment whose address is -1, which createRing compares
            // against MAP_FAILED.
            MethodHandle mmapMh = linker.downcallHandle(mmapSym.get(),
                    FunctionDescriptor.of(ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS, ValueLayout.JAVA_LONG,
                            ValueLayout.JAVA_INT, ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG));
            MethodHandle munmapMh = linker.downcallHandle(munmapSym.get(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
            MethodHandle openMh = linker.downcallHandle(openSym.get(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
            MethodHandle closeMh = linker.downcallHandle(closeSym.get(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));

            // Best-effort sched_getcpu
            MethodHandle schedGetcpuMh = null;
            Optional<MemorySegment> schedGetcpuSym = stdlib.find("sched_getcpu")
                    .or(() -> loaderLookup.find("sched_getcpu"));
            if (schedGetcpuSym.isPresent()) {
                schedGetcpuMh = linker.downcallHandle(schedGetcpuSym.get(),
                        FunctionDescriptor.of(ValueLayout.JAVA_INT));
            }

            // Best-effort errno access for human-readable error messages
            // via __errno_location() and strerror().
            MethodHandle errnoLocationMh = null;
            MethodHandle strerrorMh = null;
            Optional<MemorySegment> errnoSym = stdlib.find("__errno_location")
                    .or(() -> loaderLookup.find("__errno_location"));
            Optional<MemorySegment> strerrorSym = stdlib.find("strerror")
                    .or(() -> loaderLookup.find("strerror"));
            if (errnoSym.isPresent()) {
                errnoLocationMh = linker.downcallHandle(errnoSym.get(),
                        FunctionDescriptor.of(ValueLayout.ADDRESS));
            }
            if (strerrorSym.isPresent()) {
                strerrorMh = linker.downcallHandle(strerrorSym.get(),
                        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
            }

            // Best-effort sched_setaffinity for thread CPU pinning
            MethodHandle schedSetaffinityMh = null;
            Optional<MemorySegment> setAffinitySym = stdlib.find("sched_setaffinity")
                    .or(() -> loaderLookup.find("sched_setaffinity"));
            if (setAffinitySym.isPresent()) {
                // sched_setaffinity(pid_t pid, size_t cpusetsize, const cpu_set_t *mask)
                // — returns 0 on success, -1 on error
                schedSetaffinityMh = linker.downcallHandle(setAffinitySym.get(),
                        FunctionDescriptor.of(ValueLayout.JAVA_INT,
                                ValueLayout.JAVA_INT,   // pid (0 = calling thread)
                                ValueLayout.JAVA_LONG,  // cpusetsize
                                ValueLayout.ADDRESS));  // const cpu_set_t *mask
            }

            // Probe SQPOLL support by attempting to create a ring.
            boolean sqpollWorks = false;
            // SQPOLL is probed first, then a plain ring, and each probe ring is closed right away.
            // Only the plain probe decides whether io_uring is usable, so a host without SQPOLL
            // still gets regular rings.
            try (Arena probeArena = Arena.ofConfined()) {
                MemorySegment params = probeArena.allocate(PARAMS_SIZE, 8);
                params.fill((byte) 0);
                params.set(INT, P_FLAGS, IORING_SETUP_SQPOLL);
                // This is the same idle value createRing uses, so the probe tests the
                // configuration real rings will ask for.
                params.set(INT, P_SQ_THREAD_IDLE, 2000); // 2s idle timeout

                // io_uring_setup takes the entry count and the params address. It returns the new
                // ring fd, or a negative value on failure.
                long sqpollFd = (long) syscall3Mh.invoke(
                        NR_IO_URING_SETUP, (long) RING_ENTRIES, params.address());

                if (sqpollFd >= 0) {
                    sqpollWorks = true;
                    closeMh.invoke((int) sqpollFd);
                    log.info("io_uring SQPOLL probe: supported");
                } else {
                    log.info("io_uring SQPOLL probe: not available (rc={}), using regular rings",
                            sqpollFd);
                }

                // Probe basic ring creation
                params.fill((byte) 0);
                // params was cleared just before this call. The previous setup wrote ring geometry
                // into it and left the SQPOLL flag set.
                long basicFd = (long) syscall3Mh.invoke(
                        NR_IO_URING_SETUP, (long) RING_ENTRIES, params.address());
                if (basicFd < 0) {
                    log.debug("io_uring not supported: rc={}", basicFd);
                    return null;
                }
                closeMh.invoke((int) basicFd);
            }

            // Initialize DMA-aligned buffer pool (Arena-based, no sun.misc.Unsafe).
            DmaAlignedBufferPool bufferPool = DmaAlignedBufferPool.tryCreate();

            // This uses the same property and default as maxSqpollRings. It is read again here
            // only for the log line.
            int sqpollCap = Math.max(0, Integer.getInteger("streamflow.iouring.max.sqpoll.rings",
                    Runtime.getRuntime().availableProcessors()));
            log.info("io_uring initialized: sqpoll_supported={}, sqpoll_cap={}, dma_pool={}, per_thread_rings=true",
                    sqpollWorks, sqpollCap, bufferPool != null);
            return new IoUringNativeStorageIO(syscall3Mh, syscall7Mh, mmapMh,
                    munmapMh, openMh, closeMh, schedGetcpuMh,
                    errnoLocationMh, strerrorMh, schedSetaffinityMh,
                    sqpollWorks, bufferPool);

        } catch (Throwable t) {
            log.debug("io_uring not available: {}", t.getMessage());
            log.warn("io_uring not available, falling back to next I/O backend: {}", t.getMessage());
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Ring creation (one per thread)
    // ------------------------------------------------------------------

    /**
     * Creates a new io_uring ring and mmaps its memory regions.
     * Called lazily from {@code ring()} — one ring per thread.
     *
     * <p>SQPOLL is requested if supported. The kernel creates a dedicated
     * polling thread per SQPOLL ring — total CPU cost scales linearly with
     * thread count, capped by {@link #maxSqpollRings}.</p>
     *
     * <p>When the SQPOLL budget is exhausted, remaining rings are created
     * as regular (non-SQPOLL) rings.</p>
     */
    private RingInstance createRing() {
        // Decide whether this ring should use SQPOLL before creating it
        // by reserving a slot in the SQPOLL budget.
        boolean useSqpoll = false;
        // The CAS loop either takes one of maxSqpollRings slots or breaks out with useSqpoll
        // false. Example: with a cap of 8 and all 8 slots taken, the ninth thread gets a regular
        // ring.
        reserveSqpoll:
        if (sqpollSupported && maxSqpollRings > 0) {
            int cur;
            do {
                cur = sqpollRingsCreated.get();
                if (cur >= maxSqpollRings) break reserveSqpoll;
            } while (!sqpollRingsCreated.compareAndSet(cur, cur + 1));
            useSqpoll = true;
        }

        // Temporary confined arena for the io_uring_params struct.
        try (Arena setupArena = Arena.ofConfined()) {
            MemorySegment params = setupArena.allocate(PARAMS_SIZE, 8);
            params.fill((byte) 0);

            if (useSqpoll) {
                // SQPOLL with the kernel poll thread bound to a round-robin CPU.
                int flags = IORING_SETUP_SQPOLL;
                int cores = Runtime.getRuntime().availableProcessors();
                // CPUs are assigned round-robin over availableProcessors. With 8 processors, the
                // tenth SQPOLL ring (index 9) asks for CPU 1. The index advances even when the
                // kernel later rejects SQ_AFF.
                int assignedCpu = (int)(nextCpuIndex.getAndIncrement() % cores);
                // Optionally pin the calling thread before the ring is created.
                if (java.lang.Boolean.getBoolean("streamflow.iouring.pin.thread")) {
                    // Pinning is opt-in and best effort. pinCurrentThreadToCpu only logs a failure
                    // and ring creation continues.
                    pinCurrentThreadToCpu(assignedCpu);
                    log.debug("Shard thread pinned to CPU {} (before ring creation)", assignedCpu);
                }
                flags |= IORING_SETUP_SQ_AFF;
                params.set(INT, P_SQ_THREAD_CPU, assignedCpu);
                params.set(INT, P_FLAGS, flags);
                params.set(INT, P_SQ_THREAD_IDLE, 2000); // 2s idle before SQPOLL thread sleeps
            }

            long ringFdLong = (long) syscall3Mh.invoke(
                    NR_IO_URING_SETUP, (long) RING_ENTRIES, params.address());
            // The fallback order is SQPOLL+SQ_AFF, then SQPOLL alone, then no flags. params is an
            // in/out struct, so it is cleared before each retry.
            if (ringFdLong < 0) {
                // If SQ_AFF was rejected, retry with SQPOLL only.
                // If SQPOLL itself was rejected, retry with no flags.
                if (useSqpoll) {
                    params.fill((byte) 0);
                    params.set(INT, P_FLAGS, IORING_SETUP_SQPOLL);
                    params.set(INT, P_SQ_THREAD_IDLE, 2000);
                    ringFdLong = (long) syscall3Mh.invoke(
                            NR_IO_URING_SETUP, (long) RING_ENTRIES, params.address());
                }
                if (ringFdLong < 0) {
                    // Leaving SQPOLL returns the reserved slot and clears useSqpoll. The check two
                    // steps down and the outer catch then cannot release the same slot a second
                    // time.
                    if (useSqpoll) sqpollRingsCreated.decrementAndGet();
                    useSqpoll = false;
                    params.fill((byte) 0);
                    ringFdLong = (long) syscall3Mh.invoke(
                            NR_IO_URING_SETUP, (long) RING_ENTRIES, params.address());
                }
                if (ringFdLong < 0) {
                    if (useSqpoll) sqpollRingsCreated.decrementAndGet();
                    throw new RuntimeException("io_uring_setup failed: " + ringFdLong);
                }
            }
            // Ring fds fit in an int. The long only carried the syscall's signed return value.
            int ringFd = (int) ringFdLong;

            // Check what the kernel actually created
            boolean sqpoll = useSqpoll && (params.get(INT, P_FLAGS) & IORING_SETUP_SQPOLL) != 0;

            // The reservation is returned when SQPOLL was requested but the flags word read back
            // lacks it.
            if (useSqpoll && !sqpoll) {
                sqpollRingsCreated.decrementAndGet();
            }

            // Read ring geometry from the params struct
            int sqEntries = params.get(INT, P_SQ_ENTRIES);
            int cqEntries = params.get(INT, P_CQ_ENTRIES);
            int sqHeadOff = params.get(INT, P_SQ_OFF_HEAD);
            int sqTailOff = params.get(INT, P_SQ_OFF_TAIL);
            int sqRingMaskOff = params.get(INT, P_SQ_OFF_RING_MASK);
            int sqFlagsOff = params.get(INT, P_SQ_OFF_FLAGS);
            int sqArrayOff = params.get(INT, P_SQ_OFF_ARRAY);
            int cqHeadOff = params.get(INT, P_CQ_OFF_HEAD);
            int cqTailOff = params.get(INT, P_CQ_OFF_TAIL);
            int cqRingMaskOff = params.get(INT, P_CQ_OFF_RING_MASK);
            int cqCqesOff = params.get(INT, P_CQ_OFF_CQES);

            // Sizes follow the offsets the kernel reported. The SQ ring ends in a u32 index array
            // and the CQ ring in 16-byte CQEs. Example: 512 SQ entries give an SQE region of 512 *
            // 64 = 32,768 bytes, and the index array adds 2,048 bytes past sq_off.array.
            long sqRingSize = sqArrayOff + (long) sqEntries * 4;
            long cqRingSize = cqCqesOff + (long) cqEntries * CQE_SIZE;
            long sqesSize = (long) sqEntries * SQE_SIZE;

            // Phase 3: mmap the three ring regions via FFM.
            long sqRingAddr = -1, cqRingAddr = -1, sqesAddr = -1;
            // All three start at -1, the same value mmap returns as MAP_FAILED. The cleanup below
            // therefore unmaps only regions that were really mapped.
            try {
                // MAP_SHARED is required because head, tail and entries live in memory shared with
                // the kernel.
                MemorySegment sqRingPtr = (MemorySegment) mmapMh.invoke(
                        MemorySegment.NULL, sqRingSize,
                        PROT_READ | PROT_WRITE, MAP_SHARED | MAP_POPULATE,
                        ringFd, IORING_OFF_SQ_RING);
                sqRingAddr = sqRingPtr.address();
                if (sqRingAddr == MAP_FAILED) {
                    throw new RuntimeException("mmap SQ ring failed (MAP_FAILED)");
                }

                MemorySegment cqRingPtr = (MemorySegment) mmapMh.invoke(
                        MemorySegment.NULL, cqRingSize,
                        PROT_READ | PROT_WRITE, MAP_SHARED | MAP_POPULATE,
                        ringFd, IORING_OFF_CQ_RING);
                cqRingAddr = cqRingPtr.address();
                if (cqRingAddr == MAP_FAILED) {
                    throw new RuntimeException("mmap CQ ring failed (MAP_FAILED)");
                }

                MemorySegment sqesPtr = (MemorySegment) mmapMh.invoke(
                        MemorySegment.NULL, sqesSize,
                        PROT_READ | PROT_WRITE, MAP_SHARED | MAP_POPULATE,
                        ringFd, IORING_OFF_SQES);
                sqesAddr = sqesPtr.address();
                if (sqesAddr == MAP_FAILED) {
                    throw new RuntimeException("mmap SQEs failed (MAP_FAILED)");
                }
            } catch (Throwable t) {
                // Clean up on partial failure
                if (sqRingAddr != -1) RingInstance.munmapQuietly(munmapMh, MemorySegment.ofAddress(sqRingAddr).reinterpret(sqRingSize), sqRingSize);
                if (cqRingAddr != -1) RingInstance.munmapQuietly(munmapMh, MemorySegment.ofAddress(cqRingAddr).reinterpret(cqRingSize), cqRingSize);
                if (sqesAddr != -1) RingInstance.munmapQuietly(munmapMh, MemorySegment.ofAddress(sqesAddr).reinterpret(sqesSize), sqesSize);
                try { closeMh.invoke(ringFd); } catch (Throwable ignored) {}
                // The error goes to the outer catch, which also releases any SQPOLL reservation
                // still held.
                throw t instanceof RuntimeException rt ? rt : new RuntimeException("io_uring mmap failed", t);
            }

            // Phase 4: create dedicated Arena and reinterpret the segments
            // so they outlive the setup Arena.
            Arena mmapArena = Arena.ofConfined();
            // The null cleanup action means closing mmapArena never unmaps. The segments only gain
            // bounds and a lifetime tied to this thread, and RingInstance.close calls munmap
            // explicitly.
            MemorySegment sqRingSeg = MemorySegment.ofAddress(sqRingAddr).reinterpret(sqRingSize, mmapArena, null);
            MemorySegment cqRingSeg = MemorySegment.ofAddress(cqRingAddr).reinterpret(cqRingSize, mmapArena, null);
            MemorySegment sqesSeg = MemorySegment.ofAddress(sqesAddr).reinterpret(sqesSize, mmapArena, null);

            // Masks are read from the mapped ring at the offsets the kernel gave, not from params.
            // With 512 entries the mask is 511, so tail 513 maps to slot 1.
            int sqMask = sqRingSeg.get(INT, sqRingMaskOff);
            int cqMask = cqRingSeg.get(INT, cqRingMaskOff);

            RingInstance ring = new RingInstance(ringFd, mmapArena,
                    sqRingSeg, cqRingSeg, sqesSeg,
                    sqRingSize, cqRingSize, sqesSize,
                    sqMask, cqMask,
                    sqHeadOff, sqTailOff, sqArrayOff, sqFlagsOff,
                    cqHeadOff, cqTailOff, cqCqesOff, sqpoll,
                    closeMh, munmapMh, syscall7Mh);

            // Phase 5: register the file table on SQPOLL rings.
            if (sqpoll) {
                // Only SQPOLL rings get a fixed-file table. On regular rings registerFd always
                // returns -1 and ops use the raw fd.
                registerFileTable(ring);
            }
            // The ring is added only once setup succeeded. The backend's close() walks this list.
            allRings.add(ring);

            boolean sqAffinity = sqpoll && (params.get(INT, P_FLAGS) & IORING_SETUP_SQ_AFF) != 0;
            log.debug("Created per-thread io_uring ring: fd={}, sqpoll={} (used {}/{} cap), sq_aff={}, thread={}",
                    ringFd, sqpoll, sqpollRingsCreated.get(), maxSqpollRings, sqAffinity,
                    java.lang.Thread.currentThread().getName());
            return ring;
        } catch (Throwable t) {
            // Only a reservation still marked by useSqpoll is returned here. The retry path clears
            // the flag when it gives its slot back early.
            if (useSqpoll) sqpollRingsCreated.decrementAndGet();
            throw t instanceof RuntimeException rt ? rt
                    : new RuntimeException("Failed to create io_uring ring", t);
        }
    }

    /**
     * Returns whether SQPOLL mode is available on this system.
     */
    public boolean isSqpollSupported() {
        return sqpollSupported;
    }

    /**
     * Returns the number of SQPOLL rings created.
     */
    public int sqpollRingCount() {
        return sqpollRingsCreated.get();
    }

    /**
     * Returns the total number of io_uring rings (SQPOLL + regular) created since startup.
     */
    public int totalRingCount() {
        return allRings.size();
    }

    /**
     * Returns the configured cap on SQPOLL rings.
     * Rings beyond this cap are created without SQPOLL (regular rings).
     */
    public int maxSqpollRings() {
        return maxSqpollRings;
    }

    /**
     * Returns the io_uring ring of the current thread, creating it lazily
     * and caching it in a ThreadLocal.
     */
    private RingInstance ring() {
        // No lock is needed because each thread sees only its own ThreadLocal slot. The ring is
        // created lazily on that thread's first use.
        RingInstance r = threadRing.get();
        if (r == null) {
            r = createRing();
            threadRing.set(r);
        }
        return r;
    }

    // ------------------------------------------------------------------
    // Fixed file table
    // ------------------------------------------------------------------

    /**
     * Registers a sparse file table with the kernel via IORING_REGISTER_FILES.
     * Eliminates fd-to-file lookup overhead in the kernel.
     */
    private void registerFileTable(RingInstance ring) throws Throwable {
        // All 64 slots are registered as -1 (empty). Later IORING_REGISTER_FILES_UPDATE calls can
        // then fill single slots without re-registering the whole table.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment fdArray = arena.allocate(MAX_REGISTERED_FILES * 4L, 4);
            // Initialize all slots to -1 (sparse table)
            for (int i = 0; i < MAX_REGISTERED_FILES; i++) {
                fdArray.set(INT, i * 4L, -1);
            }
            long ret = (long) syscall7Mh.invoke(
                    NR_IO_URING_REGISTER, (long) ring.ringFd,
                    (long) IORING_REGISTER_FILES, fdArray.address(),
                    (long) MAX_REGISTERED_FILES, 0L, 0L);
            // On failure registeredTableSize stays 0. registerFd then returns -1 and every op on this
            // ring uses the raw fd.
            if (ret < 0) {
                log.warn("IORING_REGISTER_FILES failed: {}, disabling fixed-file", ret);
            } else {
                ring.registeredTableSize = MAX_REGISTERED_FILES;
            }
        }
    }

    /**
     * Registers a single fd in the ring's fixed file table.
     *
     * <p>After registration, {@code IOSQE_FIXED_FILE} + fixed index can be
     * used instead of the raw fd.</p>
     *
     * @param ring the ring to register the fd in
     * @param fd   the real file descriptor
     * @return the fixed file index, or -1 on failure (caller falls back to raw fd)
     */
    private synchronized int registerFd(RingInstance ring, int fd) {
        if (!ring.sqpoll || ring.registeredTableSize == 0) return -1;
        // Already registered? Look up existing index.
        Integer existing = ring.fdToIndex.get(fd);
        // A repeat call for an fd already in this ring's table returns the same slot and consumes
        // nothing. This keeps re-resolution from IoUringHandle cheap.
        if (existing != null) return existing;
        // Find first empty slot
        int slot = -1;
        // A linear scan over 64 slots picks the first -1, so slots freed by close(StorageHandle)
        // are reused lowest-first.
        for (int i = 0; i < ring.registeredFds.length; i++) {
            if (ring.registeredFds[i] == -1) { slot = i; break; }
        }
        if (slot < 0) return -1; // table full — caller uses raw fd
        // Register via IORING_REGISTER_FILES_UPDATE
        try (Arena arena = Arena.ofConfined()) {
            // struct io_uring_files_update: u32 offset, u32 flags, u64 fds_addr
            MemorySegment updateStruct = arena.allocate(16, 8);
            // The update covers exactly one slot, starting at slot, taken from a one-element fd
            // array.
            updateStruct.set(INT, 0, slot);       // starting index
            updateStruct.set(INT, 4, 0);          // flags
            MemorySegment fdBuf = arena.allocate(4, 4);
            fdBuf.set(INT, 0, fd);
            updateStruct.set(LONG, 8, fdBuf.address());
            long ret = (long) syscall7Mh.invoke(
                    NR_IO_URING_REGISTER, (long) ring.ringFd,
                    (long) IORING_REGISTER_FILES_UPDATE, updateStruct.address(),
                    1L, 0L, 0L); // nr_args = 1
            if (ret < 0) {
                log.debug("IORING_REGISTER_FILES_UPDATE failed: {}", ret);
                return -1;
            }
            // Bookkeeping changes only after the kernel accepted the update, so a failed call
            // leaves the slot free.
            ring.registeredFds[slot] = fd;
            ring.fdToIndex.put(fd, slot);
            return slot;
        } catch (Throwable t) {
            log.debug("Failed to register fd {}: {}", fd, t.getMessage());
            return -1;
        }
    }

    // ------------------------------------------------------------------
    // CPU affinity
    // ------------------------------------------------------------------

    /**
     * Pins the current thread to the given CPU core.
     *
     * <p>Calls {@code sched_setaffinity(0, cpusetsize, mask)} directly,
     * which works for real platform threads but has no lasting effect for
     * Virtual Threads. The CPU of the SQPOLL kernel poll thread itself is set
     * via {@code sq_thread_cpu} at ring creation (see {@link #createRing}).</p>
     *
     * <p>Uses a 128-byte cpu_set_t (1024 CPUs max). The mask has only the
     * target CPU bit set.</p>
     *
     * <p>Called only when {@code streamflow.iouring.pin.thread=true}.</p>
     *
     * @param cpu the CPU index to pin to
     */
    private void pinCurrentThreadToCpu(int cpu) {
        if (schedSetaffinityMh == null) return;
        // 128 bytes = 1024 CPU bits
        final int cpuSetSize = 128;
        // cpu_set_t here is 128 bytes, or 1024 bits, so only CPUs 0 to 1023 can be expressed.
        // Anything outside that range returns without pinning.
        if (cpu < 0 || cpu >= cpuSetSize * 8) return;
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment mask = arena.allocate(cpuSetSize, 8);
            mask.fill((byte) 0);              // clear all bits
            // Example: cpu 13 maps to byte 1 and bit 1 << 5, which is 0x20.
            int byteIdx = cpu / 8;
            byte bit = (byte)(1 << (cpu % 8));
            mask.set(BYTE, byteIdx, bit);     // set target CPU bit
            int rc = (int) schedSetaffinityMh.invoke(0, (long) cpuSetSize, mask);
            if (rc != 0) {
                log.debug("sched_setaffinity(cpu={}) failed: rc={}", cpu, rc);
            }
        } catch (Throwable t) {
            log.debug("sched_setaffinity(cpu={}) error: {}", cpu, t.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Error diagnostics
    // ------------------------------------------------------------------

    /**
     * Returns an error string for a failed operation.
     * Uses {@code __errno_location()} to read the thread's errno and {@code strerror()}
     * to convert it to text. Best-effort — returns just the negated result if the
     * method handles are unavailable.
     *
     * @param negResult the result from a CQE or syscall (negative on error)
     * @return string like "errno=9 (Bad file descriptor)"
     */
    private String errnoString(int negResult) {
        int errCode = -negResult;
        if (errnoLocationMh != null && strerrorMh != null) {
            try {
                MemorySegment errPtr = (MemorySegment) errnoLocationMh.invoke();
                int actualErrno = errPtr.reinterpret(4).get(INT, 0);
                MemorySegment msgPtr = (MemorySegment) strerrorMh.invoke(actualErrno);
                // strerror's text is read as a NUL-terminated string within its first 256 bytes.
                // If no terminator appears there, getString throws and the numeric form is
                // returned.
                String msg = msgPtr.reinterpret(256).getString(0);
                return "errno=" + actualErrno + " (" + msg + ")";
            } catch (Throwable ignored) {
                // fall through to raw number
            }
        }
        return "errno=" + errCode;
    }

    // ------------------------------------------------------------------
    // NativeStorageIO.open
    // ------------------------------------------------------------------
    @Override
    public StorageHandle open(Path path, int flags, int mode) throws IOException {
        try (Arena arena = Arena.ofConfined()) {
            // The absolute path becomes a NUL-terminated C string in a confined arena that is
            // freed when open returns.
            MemorySegment pathSeg = arena.allocateFrom(path.toAbsolutePath().toString());
            // Flags and mode pass straight to open(2). A negative return is reported with the
            // flags in hex and the mode in octal.
            int fd = (int) openMh.invoke(pathSeg, flags, mode);
            if (fd < 0) {
                throw new IOException("io_uring open failed for " + path
                        + " (fd=" + fd + ", flags=0x" + Integer.toHexString(flags)
                        + ", mode=0" + Integer.toOctalString(mode) + ")");
            }
            // Pre-register this fd in the ring's file table so writes can use
            // fixed-file mode (no fd-to-file lookup overhead per op).
            IoUringHandle handle = new IoUringHandle(fd, path);
            // This creates the calling thread's ring if needed and primes the handle's fixed-index
            // cache for it. On a regular ring the index resolves to -1.
            RingInstance ring = ring();
            handle.resolveFixedIdx(ring, this);
            return handle;
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("io_uring open failed for " + path, t);
        }
    }

    // ------------------------------------------------------------------
    // NativeStorageIO.pwrite (byte[])
    // ------------------------------------------------------------------
    @Override
    public long pwrite(StorageHandle handle, byte[] data, long offset) throws IOException {
        IoUringHandle h = (IoUringHandle) handle;
        int fd = h.fd;
        RingInstance ring = ring();
        try {
            // Acquire the write buffer: pool-backed or temporary Arena
            // allocation with a stable off-heap address.
            Arena tempArena = null;
            long bufAddr;
            if (bufferPool != null) {
                // The pooled buffer is handed out for the calling thread. It must stay untouched
                // until the CQE is reaped, and submitAndReapOne waits for that before this method
                // returns.
                DmaAlignedBufferPool.NativeBuffer dmaBuf = bufferPool.acquireForThread(data.length);
                dmaBuf.copyFrom(data);
                bufAddr = dmaBuf.address();
            } else {
                // The fallback buffer lives until the finally below, which runs after the
                // completion was reaped.
                tempArena = Arena.ofConfined();
                MemorySegment buf = tempArena.allocate(data.length, 1);
                buf.copyFrom(MemorySegment.ofArray(data));
                bufAddr = buf.address();
            }
            try {

            MemorySegment sqRingSeg = ring.sqRingSeg;
            MemorySegment sqesSeg   = ring.sqesSeg;

            // A plain load is enough here because only the thread that owns this ring ever
            // advances its SQ tail.
            int tail = sqRingSeg.get(INT, ring.sqTailOff);
            // Example: tail 1025 with mask 511 uses slot 1. The raw tail keeps counting and wraps
            // as an int, which the mask absorbs.
            int idx = tail & ring.sqMask;
            long sqeBase = (long) idx * SQE_SIZE;

            // Zero out the SQE via 64-bit stores (8 sets)
            for (int i = 0; i < SQE_SIZE; i += 8) {
                // The slot must be cleared first. It is reused every 512 submissions and would
                // otherwise keep flags, offset or length from an earlier op.
                sqesSeg.set(LONG, sqeBase + i, 0L);
            }

            // Write op-specific fields
            sqesSeg.set(BYTE, sqeBase + SQE_OPCODE, IORING_OP_WRITE);
            // Use fixed file if this fd is registered in the ring's file table.
            int fixedIdx = h.resolveFixedIdx(ring, this);
            // With IOSQE_FIXED_FILE set, the fd field carries the table index, not the descriptor.
            if (fixedIdx >= 0) {
                sqesSeg.set(BYTE, sqeBase + SQE_FLAGS, IOSQE_FIXED_FILE);
                sqesSeg.set(INT, sqeBase + SQE_FD, fixedIdx);
            } else {
                sqesSeg.set(INT, sqeBase + SQE_FD, fd);
            }
            sqesSeg.set(LONG, sqeBase + SQE_OFF, offset);
            // The kernel reads the data from this address while the op runs. Both buffer sources
            // stay valid until the CQE is reaped.
            sqesSeg.set(LONG, sqeBase + SQE_ADDR, bufAddr);
            sqesSeg.set(INT, sqeBase + SQE_LEN, data.length);
            // user_data 1 tags a single write. submitAndReapOne does not compare it and simply
            // takes the next CQE.
            sqesSeg.set(LONG, sqeBase + SQE_USER_DATA, 1L);

            // Write SQ array entry
            sqRingSeg.set(INT, ring.sqArrayOff + (long) idx * 4, idx);

            // Release tail — kernel sees the entry
            storeRelease(sqRingSeg, ring.sqTailOff, tail + 1);

            // Submit and wait for the completion
            int result = submitAndReapOne(ring);
            if (result < 0) {
                throw new IOException("io_uring write failed: " + errnoString(result));
            }
            // Detect short writes — io_uring doesn't guarantee full writes.
            // Fail fast on short writes.
            if (result < data.length) {
                throw new IOException("io_uring short write: " + result
                        + " of " + data.length + " bytes at offset " + offset);
            }
            totalWrites.incrementAndGet();
            // On success the result equals data.length, since any shorter result throws above.
            return result;
            } finally {
                if (tempArena != null) {
                    // The arena is closed only after the completion was reaped, so the kernel
                    // never reads a freed buffer.
                    tempArena.close();
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("io_uring pwrite failed", t);
        }
    }

    // ------------------------------------------------------------------
    // NativeStorageIO.pwrite (MemorySegment)
    // ------------------------------------------------------------------
    @Override
    public long pwrite(StorageHandle handle, MemorySegment segment, long size, long offset) throws IOException {
        IoUringHandle h = (IoUringHandle) handle;
        int fd = h.fd;
        // size is narrowed to int and becomes the 32-bit SQE length, so it must not exceed
        // Integer.MAX_VALUE.
        int dataLen = (int) size;
        RingInstance ring = ring();
        try {
            Arena tempArena = null;
            long bufAddr;
            if (bufferPool != null) {
                DmaAlignedBufferPool.NativeBuffer dmaBuf = bufferPool.acquireForThread(dataLen);
                dmaBuf.copyFrom(segment, size);
                bufAddr = dmaBuf.address();
            } else {
                tempArena = Arena.ofConfined();
                MemorySegment buf = tempArena.allocate(dataLen, 1);
                // Only the first size bytes of segment are copied, so segment must be at least
                // that long.
                buf.copyFrom(segment.asSlice(0, size));
                bufAddr = buf.address();
            }
            try {

            MemorySegment sqRingSeg = ring.sqRingSeg;
            MemorySegment sqesSeg   = ring.sqesSeg;

            int tail = sqRingSeg.get(INT, ring.sqTailOff);
            int idx = tail & ring.sqMask;
            long sqeBase = (long) idx * SQE_SIZE;

            for (int i = 0; i < SQE_SIZE; i += 8) {
                sqesSeg.set(LONG, sqeBase + i, 0L);
            }

            sqesSeg.set(BYTE, sqeBase + SQE_OPCODE, IORING_OP_WRITE);
            int fixedIdx = h.resolveFixedIdx(ring, this);
            if (fixedIdx >= 0) {
                sqesSeg.set(BYTE, sqeBase + SQE_FLAGS, IOSQE_FIXED_FILE);
                sqesSeg.set(INT, sqeBase + SQE_FD, fixedIdx);
            } else {
                sqesSeg.set(INT, sqeBase + SQE_FD, fd);
            }
            sqesSeg.set(LONG, sqeBase + SQE_OFF, offset);
            sqesSeg.set(LONG, sqeBase + SQE_ADDR, bufAddr);
            sqesSeg.set(INT, sqeBase + SQE_LEN, dataLen);
            sqesSeg.set(LONG, sqeBase + SQE_USER_DATA, 1L);

            sqRingSeg.set(INT, ring.sqArrayOff + (long) idx * 4, idx);
            storeRelease(sqRingSeg, ring.sqTailOff, tail + 1);

            int result = submitAndReapOne(ring);
            if (result < 0) throw new IOException("io_uring write failed: " + errnoString(result));
            // Detect short writes — io_uring doesn't guarantee full writes.
            if (result < dataLen) {
                throw new IOException("io_uring short write: " + result
                        + " of " + dataLen + " bytes at offset " + offset);
            }
            totalWrites.incrementAndGet();
            return result;
            } finally {
                if (tempArena != null) {
                    tempArena.close();
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("io_uring pwrite(MemorySegment) failed", t);
        }
    }

    // ------------------------------------------------------------------
    // NativeStorageIO.pread — allocates on-the-fly (read path)
    // ------------------------------------------------------------------
    @Override
    public byte[] pread(StorageHandle handle, int length, long offset) throws IOException {
        IoUringHandle h = (IoUringHandle) handle;
        int fd = h.fd;
        RingInstance ring = ring();
        try (Arena arena = Arena.ofConfined()) {
            // A fresh length-byte buffer is allocated per call. It is freed when the arena closes
            // after the copy-out below.
            MemorySegment buf = arena.allocate(length, 1);
            long bufAddr = buf.address();

            MemorySegment sqRingSeg = ring.sqRingSeg;
            MemorySegment sqesSeg   = ring.sqesSeg;

            int tail = sqRingSeg.get(INT, ring.sqTailOff);
            int idx = tail & ring.sqMask;
            long sqeBase = (long) idx * SQE_SIZE;

            for (int i = 0; i < SQE_SIZE; i += 8) {
                sqesSeg.set(LONG, sqeBase + i, 0L);
            }

            sqesSeg.set(BYTE, sqeBase + SQE_OPCODE, IORING_OP_READ);
            int fixedIdx = h.resolveFixedIdx(ring, this);
            if (fixedIdx >= 0) {
                sqesSeg.set(BYTE, sqeBase + SQE_FLAGS, IOSQE_FIXED_FILE);
                sqesSeg.set(INT, sqeBase + SQE_FD, fixedIdx);
            } else {
                sqesSeg.set(INT, sqeBase + SQE_FD, fd);
            }
            sqesSeg.set(LONG, sqeBase + SQE_OFF, offset);
            sqesSeg.set(LONG, sqeBase + SQE_ADDR, bufAddr);
            sqesSeg.set(INT, sqeBase + SQE_LEN, length);
            // user_data 2 tags a read. It is not checked on reap.
            sqesSeg.set(LONG, sqeBase + SQE_USER_DATA, 2L);

            sqRingSeg.set(INT, ring.sqArrayOff + (long) idx * 4, idx);
            storeRelease(sqRingSeg, ring.sqTailOff, tail + 1);

            int result = submitAndReapOne(ring);
            if (result < 0) throw new IOException("io_uring read failed: " + errnoString(result));
            // A result of 0 gives an empty array, for example at or past end of file or with
            // length 0. A result between 0 and length gives a shorter array, and the rest is not
            // retried.
            if (result == 0) return new byte[0];
            byte[] output = new byte[result];
            MemorySegment.ofArray(output).copyFrom(buf.asSlice(0, result));
            return output;
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("io_uring pread failed", t);
        }
    }

    // ------------------------------------------------------------------
    // NativeStorageIO.fsync
    // ------------------------------------------------------------------
    @Override
    public void fsync(StorageHandle handle) throws IOException {
        IoUringHandle h = (IoUringHandle) handle;
        int fd = h.fd;
        RingInstance ring = ring();
        try {
            MemorySegment sqRingSeg = ring.sqRingSeg;
            MemorySegment sqesSeg   = ring.sqesSeg;

            int tail = sqRingSeg.get(INT, ring.sqTailOff);
            int idx = tail & ring.sqMask;
            long sqeBase = (long) idx * SQE_SIZE;

            for (int i = 0; i < SQE_SIZE; i += 8) {
                sqesSeg.set(LONG, sqeBase + i, 0L);
            }

            // Zeroed off, len and fsync flags request a full-file fsync rather than a data-only
            // sync.
            sqesSeg.set(BYTE, sqeBase + SQE_OPCODE, IORING_OP_FSYNC);
            // Fixed-file mode: skip fd-to-file lookup for registered files.
            int fixedIdx = h.resolveFixedIdx(ring, this);
            if (fixedIdx >= 0) {
                sqesSeg.set(BYTE, sqeBase + SQE_FLAGS, IOSQE_FIXED_FILE);
                sqesSeg.set(INT, sqeBase + SQE_FD, fixedIdx);
            } else {
                sqesSeg.set(INT, sqeBase + SQE_FD, fd);
            }
            // user_data 3 tags an fsync.
            sqesSeg.set(LONG, sqeBase + SQE_USER_DATA, 3L);

            sqRingSeg.set(INT, ring.sqArrayOff + (long) idx * 4, idx);
            storeRelease(sqRingSeg, ring.sqTailOff, tail + 1);

            int result = submitAndReapOne(ring);
            if (result < 0) throw new IOException("io_uring fsync failed: " + errnoString(result));
            totalFsyncs.incrementAndGet();
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("io_uring fsync failed", t);
        }
    }

    // ------------------------------------------------------------------
    // pwriteAndFsync — write + linked fsync submitted together,
    // 2 CQEs harvested.
    //
    // The IOSQE_IO_LINK flag on the write SQE chains the fsync SQE
    // sequentially: if the write fails, the kernel cancels the fsync
    // and surfaces a CQE with res=-ECANCELED.
    // Both CQEs are reaped and checked before returning.
    // ------------------------------------------------------------------
    @Override
    public long pwriteAndFsync(StorageHandle handle, byte[] data, long offset)
            throws IOException {
        IoUringHandle h = (IoUringHandle) handle;
        int fd = h.fd;
        RingInstance ring = ring();

        try {
            // Buffer management: pool-backed or temporary Arena allocation.
            // Buffer MUST outlive the kernel's I/O operation (submit + wait CQEs).
            Arena tempArena = null;
            long bufAddr;
            if (bufferPool != null) {
                DmaAlignedBufferPool.NativeBuffer dmaBuf = bufferPool.acquireForThread(data.length);
                dmaBuf.copyFrom(data);
                bufAddr = dmaBuf.address();
            } else {
                tempArena = Arena.ofConfined();
                MemorySegment buf = tempArena.allocate(data.length, 1);
                buf.copyFrom(MemorySegment.ofArray(data));
                bufAddr = buf.address();
            }
            try {

            // The two linked SQEs carry distinct tags: 10 for the write and 11 for the fsync.
            long writeUd = 10L;
            long fsyncUd = 11L;

            MemorySegment sqRingSeg = ring.sqRingSeg;
            MemorySegment sqesSeg   = ring.sqesSeg;

            // Resolve fixed-file index once for both SQEs
            int fixedIdx = h.resolveFixedIdx(ring, this);

            // Both SQEs hang off this single tail read. The write goes in slot tail and the fsync
            // in slot tail + 1. The tail then advances by 2 in one release, so the linked write is
            // never visible alone.
            int tail = sqRingSeg.get(INT, ring.sqTailOff);

            // SQE 0: write with IOSQE_IO_LINK
            {
                int idx = tail & ring.sqMask;
                long sqeBase = (long) idx * SQE_SIZE;
                for (int i = 0; i < SQE_SIZE; i += 8) {
                    sqesSeg.set(LONG, sqeBase + i, 0L);
                }
                sqesSeg.set(BYTE, sqeBase + SQE_OPCODE, IORING_OP_WRITE);
                // The link makes the kernel start the fsync only after the write completes. If the
                // write fails, the fsync completes with the cancellation code instead.
                byte writeFlags = IOSQE_IO_LINK; // always link to fsync
                if (fixedIdx >= 0) {
                    writeFlags |= IOSQE_FIXED_FILE;
                    sqesSeg.set(INT, sqeBase + SQE_FD, fixedIdx);
                } else {
                    sqesSeg.set(INT, sqeBase + SQE_FD, fd);
                }
                sqesSeg.set(BYTE, sqeBase + SQE_FLAGS, writeFlags);
                sqesSeg.set(LONG, sqeBase + SQE_OFF, offset);
                sqesSeg.set(LONG, sqeBase + SQE_ADDR, bufAddr);
                sqesSeg.set(INT, sqeBase + SQE_LEN, data.length);
                sqesSeg.set(LONG, sqeBase + SQE_USER_DATA, writeUd);
                sqRingSeg.set(INT, ring.sqArrayOff + (long) idx * 4, idx);
            }

            // SQE 1: linked fsync with fixed-file
            {
                // The second slot wraps through the mask. Example: tail 511 puts the write in slot
                // 511 and the fsync in slot 0.
                int idx = (tail + 1) & ring.sqMask;
                long sqeBase = (long) idx * SQE_SIZE;
                for (int i = 0; i < SQE_SIZE; i += 8) {
                    sqesSeg.set(LONG, sqeBase + i, 0L);
                }
                sqesSeg.set(BYTE, sqeBase + SQE_OPCODE, IORING_OP_FSYNC);
                if (fixedIdx >= 0) {
                    sqesSeg.set(BYTE, sqeBase + SQE_FLAGS, IOSQE_FIXED_FILE);
                    sqesSeg.set(INT, sqeBase + SQE_FD, fixedIdx);
                } else {
                    sqesSeg.set(INT, sqeBase + SQE_FD, fd);
                }
                sqesSeg.set(LONG, sqeBase + SQE_USER_DATA, fsyncUd);
                sqRingSeg.set(INT, ring.sqArrayOff + (long) idx * 4, idx);
            }

            // Single release of tail covering both SQEs
            storeRelease(sqRingSeg, ring.sqTailOff, tail + 2);

            // Submit + wait for BOTH CQEs, return write CQE result
            int writeResult = submitAndReapFirst(ring, 2);

            // The returned value is the write's CQE result. The fsync CQE only has to be
            // non-negative.
            totalWrites.incrementAndGet();
            totalFsyncs.incrementAndGet();
            totalBatchSubmits.incrementAndGet();

            return writeResult;
            } finally {
                if (tempArena != null) {
                    tempArena.close();
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("io_uring pwriteAndFsync failed", t);
        }
    }

    // ------------------------------------------------------------------
    // batchPwriteAndFsync — Group Commit: N writes followed by a single fsync.
    //
    // All writes + the fsync are submitted together. Only the last write
    // carries IOSQE_IO_LINK, linking it to the fsync.
    // We harvest ALL CQEs and check each individually.
    //
    // For batch sizes up to 511 (ring size minus 1 for fsync),
    // this submits all writes and the fsync in one round.
    // ------------------------------------------------------------------
    @Override
    public void batchPwriteAndFsync(StorageHandle handle, WriteOp[] writes)
            throws IOException {
        // Zero or one write delegates to the simpler paths. The code below therefore always has at
        // least two writes.
        if (writes.length == 0) {
            // No writes — just fsync
            fsync(handle);
            return;
        }
        if (writes.length == 1) {
            // Single write — linked write + fsync
            pwriteAndFsync(handle, writes[0].data(), writes[0].offset());
            return;
        }
        IoUringHandle h = (IoUringHandle) handle;
        int fd = h.fd;
        RingInstance ring = ring();
        // This counts all writes plus one trailing fsync.
        int totalSqes = writes.length + 1;

        try {
            // Pre-copy all data to Arena-backed segments (stable off-heap addresses)
            long[] bufAddrs = new long[writes.length];
            // Every write gets its own page-aligned (4096) copy. All copies live until the finally
            // closes the arena, after every CQE of every round was reaped.
            Arena tempArena = Arena.ofConfined();
            for (int w = 0; w < writes.length; w++) {
                MemorySegment buf = tempArena.allocate(writes[w].data().length, PAGE_SIZE);
                buf.copyFrom(MemorySegment.ofArray(writes[w].data()));
                bufAddrs[w] = buf.address();
            }
            try {

            MemorySegment sqRingSeg = ring.sqRingSeg;
            MemorySegment sqesSeg   = ring.sqesSeg;

            // Resolve fixed-file index once
            int fixedIdx = h.resolveFixedIdx(ring, this);

            // Publish writes + fsync, then wait for ALL CQEs in one
            // pass via submitAndReap.
            if (totalSqes <= RING_ENTRIES) {
            // Single round: up to 511 writes plus the fsync fit in 512 slots and go out with one
            // tail store.
            int tail = sqRingSeg.get(INT, ring.sqTailOff);
            for (int w = 0; w < writes.length; w++) {
                int idx = (tail + w) & ring.sqMask;
                long sqeBase = (long) idx * SQE_SIZE;

                zeroSqe(sqesSeg, sqeBase);

                sqesSeg.set(BYTE, sqeBase + SQE_OPCODE, IORING_OP_WRITE);

                // Only the last write links to the fsync
                byte flags = (w == writes.length - 1) ? IOSQE_IO_LINK : 0;
                if (fixedIdx >= 0) {
                    flags |= IOSQE_FIXED_FILE;
                    sqesSeg.set(INT, sqeBase + SQE_FD, fixedIdx);
                } else {
                    sqesSeg.set(INT, sqeBase + SQE_FD, fd);
                }
                sqesSeg.set(BYTE, sqeBase + SQE_FLAGS, flags);

                sqesSeg.set(LONG, sqeBase + SQE_OFF, writes[w].offset());
                sqesSeg.set(LONG, sqeBase + SQE_ADDR, bufAddrs[w]);
                sqesSeg.set(INT, sqeBase + SQE_LEN, writes[w].data().length);
                // Tagging each write with 20 + w lets checkBatchWriteCqe map a CQE back to
                // writes[w]. The fsync gets 20 + writes.length, which falls outside the array and
                // is never length-checked. Example: 3 writes are tagged 20, 21, 22 and the fsync
                // 23.
                sqesSeg.set(LONG, sqeBase + SQE_USER_DATA, 20L + w);

                sqRingSeg.set(INT, ring.sqArrayOff + (long) idx * 4, idx);
            }

            // Append fsync SQE linked to last write
            {
                // The fsync slot follows the last write. Example: tail 510 with 3 writes uses
                // slots 510, 511 and 0 for the writes and slot 1 for the fsync.
                int fsyncSlot = (tail + writes.length) & ring.sqMask;
                long fsyncBase = (long) fsyncSlot * SQE_SIZE;

                zeroSqe(sqesSeg, fsyncBase);

                sqesSeg.set(BYTE, fsyncBase + SQE_OPCODE, IORING_OP_FSYNC);
                // Drain makes the fsync wait for every earlier write, not only the linked one.
                sqesSeg.set(BYTE, fsyncBase + SQE_FLAGS, IOSQE_IO_DRAIN);
                if (fixedIdx >= 0) {
                    sqesSeg.set(BYTE, fsyncBase + SQE_FLAGS, (byte) (IOSQE_FIXED_FILE | IOSQE_IO_DRAIN));
                    sqesSeg.set(INT, fsyncBase + SQE_FD, fixedIdx);
                } else {
                    sqesSeg.set(INT, fsyncBase + SQE_FD, fd);
                }
                sqesSeg.set(LONG, fsyncBase + SQE_USER_DATA, 20L + writes.length);

                sqRingSeg.set(INT, ring.sqArrayOff + (long) fsyncSlot * 4, fsyncSlot);
            }

            // One release publishes every write and the fsync together. The kernel therefore never
            // sees the linked last write without the fsync that follows it.
            storeRelease(sqRingSeg, ring.sqTailOff, tail + totalSqes);

            // Submit + harvest ALL CQEs via unified reap path
            submitAndReap(ring, totalSqes, writes);
            } else {
            // Too many ops for one batch — chunk into ring-sized groups.
            // Reserve one slot for the trailing fsync.
            int maxPerRound = RING_ENTRIES - 1;
            // The chunked path runs rounds of at most 511 writes, and each round is fully reaped
            // before the next is built. Example: 1,200 writes run as 511, 511 and 178, then one
            // fsync on its own. No SQE here is linked. The fsync comes after the writes only
            // because it is submitted after all their CQEs arrived.
            for (int written = 0; written < writes.length; ) {
                int roundCount = Math.min(maxPerRound, writes.length - written);
                int tail = sqRingSeg.get(INT, ring.sqTailOff);

                for (int r = 0; r < roundCount; r++) {
                    int w = written + r;
                    int idx = (tail + r) & ring.sqMask;
                    long sqeBase = (long) idx * SQE_SIZE;
                    zeroSqe(sqesSeg, sqeBase);
                    sqesSeg.set(BYTE, sqeBase + SQE_OPCODE, IORING_OP_WRITE);
                    // Never link intermediate writes — use fsync as
                    // a global drain point.
                    byte flags = 0;
                    if (fixedIdx >= 0) {
                        flags |= IOSQE_FIXED_FILE;
                        sqesSeg.set(INT, sqeBase + SQE_FD, fixedIdx);
                    } else {
                        sqesSeg.set(INT, sqeBase + SQE_FD, fd);
                    }
                    sqesSeg.set(BYTE, sqeBase + SQE_FLAGS, flags);
                    sqesSeg.set(LONG, sqeBase + SQE_OFF, writes[w].offset());
                    sqesSeg.set(LONG, sqeBase + SQE_ADDR, bufAddrs[w]);
                    sqesSeg.set(INT, sqeBase + SQE_LEN, writes[w].data().length);
                    // user_data uses the global index w, not r, so the short-write check still
                    // finds the right WriteOp in later rounds.
                    sqesSeg.set(LONG, sqeBase + SQE_USER_DATA, 20L + w);
                    sqRingSeg.set(INT, ring.sqArrayOff + (long) idx * 4, idx);
                }
                // Publish this round of writes and drain their CQEs
                storeRelease(sqRingSeg, ring.sqTailOff, tail + roundCount);
                // This waits for all of this round's CQEs, so the next round can reuse the slots.
                submitAndReap(ring, roundCount, writes);
                written += roundCount;
            }
            // All writes reaped, issue the trailing fsync
            int tail = sqRingSeg.get(INT, ring.sqTailOff);
            int fsyncSlot = tail & ring.sqMask;
            long fsyncBase = (long) fsyncSlot * SQE_SIZE;
            zeroSqe(sqesSeg, fsyncBase);
            sqesSeg.set(BYTE, fsyncBase + SQE_OPCODE, IORING_OP_FSYNC);
            if (fixedIdx >= 0) {
                sqesSeg.set(BYTE, fsyncBase + SQE_FLAGS, IOSQE_FIXED_FILE);
                sqesSeg.set(INT, fsyncBase + SQE_FD, fixedIdx);
            } else {
                sqesSeg.set(INT, fsyncBase + SQE_FD, fd);
            }
            sqesSeg.set(LONG, fsyncBase + SQE_USER_DATA, 20L + writes.length);
            sqRingSeg.set(INT, ring.sqArrayOff + (long) fsyncSlot * 4, fsyncSlot);
            storeRelease(sqRingSeg, ring.sqTailOff, tail + 1);
            // No writes array is passed, so the fsync CQE only has to be non-negative.
            submitAndReap(ring, 1);
            }

            // The whole batch is counted once, even when it ran as several rounds.
            totalWrites.addAndGet(writes.length);
            totalFsyncs.incrementAndGet();
            totalBatchSubmits.incrementAndGet();
            } finally {
                tempArena.close();
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("io_uring batchPwriteAndFsync failed", t);
        }
    }

    // ------------------------------------------------------------------
    // NativeStorageIO.close
    // ------------------------------------------------------------------
    @Override
    public void close(StorageHandle handle) {
        IoUringHandle h = (IoUringHandle) handle;
        // An fd of -1 means the handle was already closed, so a second close does nothing.
        if (h.fd < 0) return;
        int fd = h.fd;
        try {
            // Free the fd's fixed-file slot in every ring's bookkeeping.
            synchronized (this) {
                for (RingInstance ring : allRings) {
                    // The fd's slot is freed in every ring's bookkeeping, not only the caller's,
                    // because a handle may have been used from several threads.
                    Integer slot = ring.fdToIndex.remove(fd);
                    if (slot != null) {
                        ring.registeredFds[slot] = -1;
                    }
                }
            }
            closeMh.invoke(fd);
            // fd is set to -1 only after close(2) was invoked. A Throwable from the call leaves fd
            // unchanged.
            h.fd = -1;
        } catch (Throwable t) {
            log.warn("Failed to close fd {}: {}", fd, t.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Metadata / accessors
    // ------------------------------------------------------------------

    @Override
    public boolean isNative() {
        return true;
    }

    /**
     * Returns {@code true}.
     */
    public boolean isIoUring() {
        return true;
    }

    /**
     * Returns whether SQPOLL mode is supported.
     */
    public boolean isSqpoll() {
        return sqpollSupported;
    }

    /**
     * Returns the total number of write operations submitted via io_uring.
     */
    public long getTotalWrites() {
        return totalWrites.get();
    }

    /**
     * Returns the total number of fsync operations submitted via io_uring.
     */
    public long getTotalFsyncs() {
        return totalFsyncs.get();
    }

    /**
     * Returns the number of times the SQ ring did not need a wakeup
     * (notification via shared memory flags, no syscall).
     */
    public long getSqpollHits() {
        return sqpollHits.get();
    }

    /**
     * Returns the number of io_uring_enter syscalls used for wakeup.
     */
    public long getSqpollWakeups() {
        return sqpollWakeups.get();
    }

    /**
     * Returns the total number of batched submissions (linked write+fsync,
     * group commits and chains).
     */
    public long getTotalBatchSubmits() {
        return totalBatchSubmits.get();
    }

    @Override
    public void close() {
        // The CAS makes later or concurrent calls return immediately.
        if (!closed.compareAndSet(false, true)) return;
        int ringCount = allRings.size();
        // All rings are closed from this thread. For rings created by other threads,
        // RingInstance.close skips the confined arena but still unmaps the regions and closes the
        // fd.
        for (RingInstance ring : allRings) {
            ring.close();
        }
        allRings.clear();
        // This clears only the calling thread's ThreadLocal entry.
        threadRing.remove();
        // Close buffer pool — releases Arenas and off-heap buffers
        if (bufferPool != null) {
            // The pool is closed after all rings are torn down.
            bufferPool.close();
        }
        log.info("IoUringNativeStorageIO closed: {} ring(s) destroyed", ringCount);
    }

    // ------------------------------------------------------------------
    // LinkedSqeChain — Declarative multi-op SQE chaining API
    // ------------------------------------------------------------------

    /**
     * Declarative description of a chain of linked SQEs submitted as one
     * unit. Execution is strictly sequential: if any op fails, all
     * subsequent ops are canceled and their CQEs report
     * {@code res = -ECANCELED}.
     */
    public static final class LinkedSqeChain {

        /** Operation type of a chain link. */
        public enum OpType { READ, WRITE, FSYNC }

        /**
         * Individual link in the chain.
         * @param opType operation type: WRITE, READ, or FSYNC
         * @param data    for WRITE: bytes to write; for READ: destination array; for FSYNC: null
         * @param offset  file offset for the operation
         * @param length  for READ: number of bytes to read; for WRITE: data.length
         */
        public record ChainLink(
                OpType opType,
                byte[] data,
                long offset,
                int length
        ) {}

        /**
         * The list is copied on build, so later builder calls do not change a built chain. The
         * byte arrays inside the links are shared: WRITE data is read at submission time and READ
         * arrays are filled in place by executeChain.
         */
        private final List<ChainLink> links;

        private LinkedSqeChain(List<ChainLink> links) {
            this.links = List.copyOf(links);
        }

        /** Returns the ordered chain links. */
        public List<ChainLink> links() {
            return links;
        }

        /** Returns the number of operations in this chain. */
        public int size() {
            return links.size();
        }

        /**
         * Creates a new builder for declarative chain construction.
         *
         * <pre>{@code
         * var chain = LinkedSqeChain.builder()
         *     .write(walData, walOffset)
         *     .write(segData, segOffset)
         *     .fsync()
         *     .build();
         * }</pre>
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Fluent builder for {@code LinkedSqeChain}.
         */
        public static final class Builder {
            private final List<ChainLink> links = new ArrayList<>();

            private Builder() {}

            /**
             * Adds a write operation to the chain.
             * Data is copied into a native buffer at submission time.
             *
             * @param data   bytes to write
             * @param offset file offset for the write
             * @return this builder for chaining
             */
            public Builder write(byte[] data, long offset) {
                // data must be non-null. Its length is captured now, while its contents are copied
                // only when the chain executes.
                links.add(new ChainLink(OpType.WRITE, data, offset, data.length));
                return this;
            }

            /**
             * Adds a read operation to the chain.
             * Read bytes are copied into the link's data array.
             *
             * @param length number of bytes to read
             * @param offset file offset for the read
             * @return this builder for chaining
             */
            public Builder read(int length, long offset) {
                // The destination array is allocated here and holds the bytes read after
                // executeChain. A negative length fails at this point.
                links.add(new ChainLink(OpType.READ, new byte[length], offset, length));
                return this;
            }

            /**
             * Adds an fsync operation to the chain.
             *
             * @return this builder for chaining
             */
            public Builder fsync() {
                // The offset -1 is never sent. executeChain sets off, addr and len only for READ
                // and WRITE.
                links.add(new ChainLink(OpType.FSYNC, null, -1, 0));
                return this;
            }

            /**
             * Builds the immutable chain description.
             *
             * @throws IllegalStateException if the chain is empty
             */
            public LinkedSqeChain build() {
                // Empty chains are rejected, so a built chain always holds at least one op.
                if (links.isEmpty()) {
                    throw new IllegalStateException("LinkedSqeChain must have at least one operation");
                }
                return new LinkedSqeChain(links);
            }
        }
    }

    // ------------------------------------------------------------------
    // executeChain — Linked SQE multi-op submission
    // ------------------------------------------------------------------

    @Override
    public int[] executeChain(StorageHandle handle, LinkedSqeChain chain)
            throws IOException {
        if (chain.size() == 0) return new int[0];

        IoUringHandle h = (IoUringHandle) handle;
        int fd = h.fd;
        RingInstance ring = ring();
        int count = chain.size();

        try {
            MemorySegment sqRingSeg = ring.sqRingSeg;
            MemorySegment sqesSeg   = ring.sqesSeg;
            int fixedIdx = h.resolveFixedIdx(ring, this);

            // Pre-allocate buffers for all ops
            Arena tempArena = Arena.ofConfined();
            long[] bufAddrs = new long[count];
            try {
                for (int i = 0; i < count; i++) {
                    LinkedSqeChain.ChainLink link = chain.links().get(i);
                    switch (link.opType()) {
                        case READ -> {
                            // READ buffers are 8-byte aligned and WRITE buffers page-aligned.
                            // FSYNC needs no buffer and keeps address 0.
                            MemorySegment buf = tempArena.allocate(link.length(), 8);
                            bufAddrs[i] = buf.address();
                        }
                        case WRITE -> {
                            MemorySegment buf = tempArena.allocate(link.data().length, PAGE_SIZE);
                            buf.copyFrom(MemorySegment.ofArray(link.data()));
                            bufAddrs[i] = buf.address();
                        }
                        case FSYNC -> bufAddrs[i] = 0;
                    }
                }

                // All buffers are allocated and filled before the first SQE is written. An
                // allocation failure therefore leaves the ring untouched.
                int tail = sqRingSeg.get(INT, ring.sqTailOff);

                // Write all chained SQEs — all but the last have IOSQE_IO_LINK
                for (int i = 0; i < count; i++) {
                    LinkedSqeChain.ChainLink link = chain.links().get(i);
                    int idx = (tail + i) & ring.sqMask;
                    long sqeBase = (long) idx * SQE_SIZE;

                    // Zero out the SQE
                    zeroSqe(sqesSeg, sqeBase);

                    byte opcode = switch (link.opType()) {
                        case READ    -> IORING_OP_READ;
                        case WRITE   -> IORING_OP_WRITE;
                        case FSYNC   -> IORING_OP_FSYNC;
                    };
                    sqesSeg.set(BYTE, sqeBase + SQE_OPCODE, opcode);

                    // All but last: link to next
                    byte flags = (i < count - 1) ? IOSQE_IO_LINK : 0;
                    if (fixedIdx >= 0) {
                        flags |= IOSQE_FIXED_FILE;
                        sqesSeg.set(INT, sqeBase + SQE_FD, fixedIdx);
                    } else {
                        sqesSeg.set(INT, sqeBase + SQE_FD, fd);
                    }
                    sqesSeg.set(BYTE, sqeBase + SQE_FLAGS, flags);

                    if (link.opType() != LinkedSqeChain.OpType.FSYNC) {
                        sqesSeg.set(LONG, sqeBase + SQE_OFF, link.offset());
                        sqesSeg.set(LONG, sqeBase + SQE_ADDR, bufAddrs[i]);
                        int len = (link.opType() == LinkedSqeChain.OpType.WRITE)
                                ? link.data().length : link.length();
                        sqesSeg.set(INT, sqeBase + SQE_LEN, len);
                    }
                    // user_data 100 + i lets reapChainResults check that CQEs return in chain
                    // order.
                    sqesSeg.set(LONG, sqeBase + SQE_USER_DATA, 100L + i);
                    sqRingSeg.set(INT, ring.sqArrayOff + (long) idx * 4, idx);
                }

                // Single tail release covering all chained SQEs
                storeRelease(sqRingSeg, ring.sqTailOff, tail + count);

                // Submit + harvest ALL CQEs for the chain
                int[] results = reapChainResults(ring, count);

                // Read results back to byte[] for read ops
                for (int i = 0; i < count; i++) {
                    LinkedSqeChain.ChainLink link = chain.links().get(i);
                    switch (link.opType()) {
                        case READ -> {
                            // Only a positive result is copied, and never more than the link's
                            // array holds. The remainder of the array keeps its previous contents.
                            int bytesRead = results[i];
                            if (bytesRead > 0) {
                                MemorySegment src = MemorySegment.ofAddress(bufAddrs[i])
                                        .reinterpret(bytesRead);
                                src.asByteBuffer().get(link.data(), 0,
                                        Math.min(bytesRead, link.data().length));
                            }
                        }
                        case WRITE -> {
                            totalWrites.incrementAndGet();
                        }
                        case FSYNC -> {
                            totalFsyncs.incrementAndGet();
                        }
                    }
                }

                totalBatchSubmits.incrementAndGet();
                // results[i] is link i's CQE result: bytes transferred for READ and WRITE, and 0
                // for a successful FSYNC.
                return results;
            } finally {
                tempArena.close();
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("io_uring executeChain failed", t);
        }
    }

    /**
     * Submits the chain and reaps its CQEs in order, storing each result
     * and failing on the first negative result (later ops of a failed
     * chain report -ECANCELED).
     */
    private int[] reapChainResults(RingInstance ring, int count) throws Throwable {
        MemorySegment cqRingSeg = ring.cqRingSeg;
        int[] results = new int[count];
        // An SQPOLL ring needs a syscall only when the kernel poll thread has gone idle. A regular
        // ring submits count SQEs and waits for count completions in one io_uring_enter.
        if (ring.sqpoll) {
            int sqFlags = loadAcquire(ring.sqRingSeg, ring.sqFlagsOff);
            if ((sqFlags & IORING_SQ_NEED_WAKEUP) != 0) {
                long ret = (long) syscall7Mh.invoke(NR_IO_URING_ENTER, (long) ring.ringFd, 0L, 0L, IORING_ENTER_SQ_WAKEUP, 0L, 0L);
                if (ret < 0) throw new IOException("io_uring_enter WAKEUP failed: " + ret);
                sqpollWakeups.incrementAndGet();
            } else {
                sqpollHits.incrementAndGet();
            }
        } else {
            long ret = (long) syscall7Mh.invoke(NR_IO_URING_ENTER, (long) ring.ringFd, (long) count, (long) count, IORING_ENTER_GETEVENTS, 0L, 0L);
            if (ret < 0) throw new IOException("io_uring_enter submit+wait failed: " + ret);
        }
        // Reap CQEs; ops after the first failure are canceled (-ECANCELED).
        int reaped = 0;
        // Regular rings already waited for every completion inside io_uring_enter, so 1000 spins
        // is only a short grace period. SQPOLL rings use the CPU-scaled budget.
        int maxSpins = ring.sqpoll ? MAX_SPIN_POLLS : 1000;
        for (int spin = 0; spin < maxSpins && reaped < count; spin++) {
            int cqHead = cqRingSeg.get(INT, ring.cqHeadOff);
            int cqTail = loadAcquire(cqRingSeg, ring.cqTailOff);
            // Head and tail are free-running ints, so their difference stays correct across
            // wrap-around.
            int available = cqTail - cqHead;
            if (available <= 0) { java.lang.Thread.onSpinWait(); continue; }
            int toReap = Math.min(available, count - reaped);
            for (int i = 0; i < toReap; i++) {
                int cqIdx = (cqHead + i) & ring.cqMask;
                long cqeBase = (long) ring.cqCqesOff + (long) cqIdx * CQE_SIZE;
                int result = cqRingSeg.get(INT, cqeBase + CQE_RES);
                long userData = cqRingSeg.get(LONG, cqeBase);
                int expectedIdx = reaped + i;
                // A mismatch is only logged. Results are still stored by arrival position.
                if (userData != 100L + expectedIdx) {
                    log.warn("CQE user_data mismatch: expected {} got {} (result={})",
                            100L + expectedIdx, userData, result);
                }
                if (result < 0) {
                    // The head moves past the failing CQE before the throw, so that CQE is
                    // consumed.
                    storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + i + 1);
                    drainCqes(ring, count - expectedIdx - 1);
                    throw new IOException("io_uring chain op #" + expectedIdx + " failed: "
                            + errnoString(result)
                            + (result == -125 ? " (preceding op failed, this op was canceled)" : ""));
                }
                results[expectedIdx] = result;
            }
            storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + toReap);
            reaped += toReap;
            // Resetting the counter makes the budget apply per idle stretch. A chain that keeps
            // producing CQEs never falls through to the blocking wait.
            spin = 0;
        }
        if (reaped < count) {
            int remaining = count - reaped;
            // This blocks until the remaining completions arrive, with to_submit 0 and
            // min_complete set to remaining.
            long ret = (long) syscall7Mh.invoke(NR_IO_URING_ENTER, (long) ring.ringFd, 0L, (long) remaining, IORING_ENTER_GETEVENTS, 0L, 0L);
            if (ret < 0) throw new IOException("io_uring_enter GETEVENTS failed: " + ret);
            // The head is read after the blocking wait, once at least remaining CQEs are ready
            // past it.
            int cqHead = cqRingSeg.get(INT, ring.cqHeadOff);
            for (int i = 0; i < remaining; i++) {
                int cqIdx = (cqHead + i) & ring.cqMask;
                long cqeBase = (long) ring.cqCqesOff + (long) cqIdx * CQE_SIZE;
                int result = cqRingSeg.get(INT, cqeBase + CQE_RES);
                int expectedIdx = reaped + i;
                if (result < 0) {
                    storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + i + 1);
                    drainCqes(ring, count - expectedIdx - 1);
                    throw new IOException("io_uring chain op #" + expectedIdx + " failed: "
                            + errnoString(result)
                            + (result == -125 ? " (preceding op failed, this op was canceled)" : ""));
                }
                results[expectedIdx] = result;
            }
            storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + remaining);
        }
        return results;
    }

    // ------------------------------------------------------------------
    // Shared SQE submission and CQE reaping for write/fsync/batch paths.
    // ------------------------------------------------------------------

    /**
     * Zeroes all 64 bytes of an SQE with eight 8-byte stores.
     */
    private static void zeroSqe(MemorySegment sqesSeg, long sqeBase) {
        for (int i = 0; i < SQE_SIZE; i += 8) {
            sqesSeg.set(LONG, sqeBase + i, 0L);
        }
    }

    /**
     * Consumes the given number of further CQEs without checking them, waiting as needed.
     */
    private void drainCqes(RingInstance ring, int remaining) throws Throwable {
        MemorySegment cqRingSeg = ring.cqRingSeg;
        while (remaining > 0) {
            int cqHead = cqRingSeg.get(INT, ring.cqHeadOff);
            int available = loadAcquire(cqRingSeg, ring.cqTailOff) - cqHead;
            if (available <= 0) {
                long ret = (long) syscall7Mh.invoke(NR_IO_URING_ENTER, (long) ring.ringFd,
                        0L, (long) remaining, IORING_ENTER_GETEVENTS, 0L, 0L);
                if (ret < 0) return;
                continue;
            }
            int n = Math.min(available, remaining);
            storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + n);
            remaining -= n;
        }
    }

    /**
     * Single-op submit + reap: writes, fsyncs, reads.
     */
    private int submitAndReapOne(RingInstance ring) throws Throwable {
        MemorySegment cqRingSeg = ring.cqRingSeg;

        // With SQPOLL the kernel thread picks the SQE up by itself. io_uring_enter is needed only
        // when NEED_WAKEUP says that thread sleeps.
        if (ring.sqpoll) {
            int sqFlags = loadAcquire(ring.sqRingSeg, ring.sqFlagsOff);
            if ((sqFlags & IORING_SQ_NEED_WAKEUP) != 0) {
                long ret = (long) syscall7Mh.invoke(
                        NR_IO_URING_ENTER, (long) ring.ringFd,
                        0L, 0L, IORING_ENTER_SQ_WAKEUP,
                        0L, 0L);
                if (ret < 0) throw new IOException("io_uring_enter WAKEUP failed: " + ret);
                sqpollWakeups.incrementAndGet();
            } else {
                sqpollHits.incrementAndGet();
            }
            // Inline spin on the CQ ring
            for (int spin = 0; spin < MAX_SPIN_POLLS; spin++) {
                // A plain head load is enough because only this thread moves its ring's CQ head.
                int cqHead = cqRingSeg.get(INT, ring.cqHeadOff);
                int cqTail = loadAcquire(cqRingSeg, ring.cqTailOff);
                // The next CQE is taken without looking at user_data. This relies on this op being
                // the only one in flight on the ring.
                if (cqHead != cqTail) {
                    int cqIdx = cqHead & ring.cqMask;
                    long cqeBase = (long) ring.cqCqesOff + (long) cqIdx * CQE_SIZE;
                    int result = cqRingSeg.get(INT, cqeBase + CQE_RES);
                    // The head moves only after the CQE's result has been read. From this store
                    // on, the kernel may reuse the slot for a later completion.
                    storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + 1);
                    return result;
                }
                java.lang.Thread.onSpinWait();
            }
            // Spin exhausted — fall back to blocking io_uring_enter
            long ret = (long) syscall7Mh.invoke(
                    NR_IO_URING_ENTER, (long) ring.ringFd,
                    0L, 1L, IORING_ENTER_GETEVENTS,
                    0L, 0L);
            if (ret < 0) throw new IOException("io_uring_enter GETEVENTS failed: " + ret);
        } else {
            // On a regular ring, one syscall submits the SQE and waits for its completion, with
            // to_submit 1 and min_complete 1.
            long ret = (long) syscall7Mh.invoke(
                    NR_IO_URING_ENTER, (long) ring.ringFd,
                    1L, 1L, IORING_ENTER_GETEVENTS,
                    0L, 0L);
            if (ret < 0) throw new IOException("io_uring_enter submit+wait failed: " + ret);
        }

        // Reap one CQE
        int cqHead   = cqRingSeg.get(INT, ring.cqHeadOff);
        // After a successful blocking enter the completion is in the ring, so the head slot is
        // read without comparing against the tail.
        int cqIdx   = cqHead & ring.cqMask;
        long cqeBase = (long) ring.cqCqesOff + (long) cqIdx * CQE_SIZE;
        int result = cqRingSeg.get(INT, cqeBase + CQE_RES);
        storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + 1);
        return result;
    }

    /**
     * Multi-op submit + reap (write+fsync). Returns the CQE result for the
     * FIRST op only — later CQEs (fsync) are harvested and checked
     * for errors, their results are ignored.
     *
     * <p>Unlike {@link #submitAndReapOne}, this drains all CQEs before
     * returning so the caller can be certain the fsync completed.</p>
     */
    private int submitAndReapFirst(RingInstance ring, int count) throws Throwable {
        MemorySegment cqRingSeg = ring.cqRingSeg;
        // This stays 0 unless position 0 is reaped. Position 0 is the write in pwriteAndFsync.
        int firstResult = 0;

        if (ring.sqpoll) {
            int sqFlags = loadAcquire(ring.sqRingSeg, ring.sqFlagsOff);
            if ((sqFlags & IORING_SQ_NEED_WAKEUP) != 0) {
                long ret = (long) syscall7Mh.invoke(
                        NR_IO_URING_ENTER, (long) ring.ringFd,
                        0L, 0L, IORING_ENTER_SQ_WAKEUP,
                        0L, 0L);
                if (ret < 0) throw new IOException("io_uring_enter WAKEUP failed: " + ret);
                sqpollWakeups.incrementAndGet();
            } else {
                sqpollHits.incrementAndGet();
            }

            // Spin then block for remaining count CQEs
            int reaped = 0;
            for (int spin = 0; spin < MAX_SPIN_POLLS && reaped < count; spin++) {
                int cqHead = cqRingSeg.get(INT, ring.cqHeadOff);
                int cqTail = loadAcquire(cqRingSeg, ring.cqTailOff);
                int available = cqTail - cqHead;
                if (available > 0) {
                    int toReap = Math.min(available, count - reaped);
                    for (int i = 0; i < toReap; i++) {
                        int cqIdx = (cqHead + i) & ring.cqMask;
                        long cqeBase = (long) ring.cqCqesOff + (long) cqIdx * CQE_SIZE;
                        int result = cqRingSeg.get(INT, cqeBase + CQE_RES);
                        // The first CQE is chosen by position across both loops, not by user_data.
                        if (reaped + i == 0) firstResult = result;
                        if (result < 0) {
                            storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + i + 1);
                            drainCqes(ring, count - reaped - i - 1);
                            throw new IOException("io_uring linked op #" + (reaped + i)
                                    + " failed: " + errnoString(result)
                                    + (result == -125 ? " (preceding linked op failed, this op was canceled)" : ""));
                        }
                    }
                    storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + toReap);
                    reaped += toReap;
                    spin = 0;
                } else {
                    java.lang.Thread.onSpinWait();
                }
            }

            // If still not complete, block for remaining explicitly
            if (reaped < count) {
                int remaining = count - reaped;
                long ret = (long) syscall7Mh.invoke(
                        NR_IO_URING_ENTER, (long) ring.ringFd,
                        0L, (long) remaining, IORING_ENTER_GETEVENTS,
                        0L, 0L);
                if (ret < 0) throw new IOException("io_uring_enter GETEVENTS failed: " + ret);
                int cqHead = cqRingSeg.get(INT, ring.cqHeadOff);
                for (int i = 0; i < remaining; i++) {
                    int cqIdx = (cqHead + i) & ring.cqMask;
                    long cqeBase = (long) ring.cqCqesOff + (long) cqIdx * CQE_SIZE;
                    int result = cqRingSeg.get(INT, cqeBase + CQE_RES);
                    if (reaped + i == 0) firstResult = result;
                    if (result < 0) {
                        storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + i + 1);
                        drainCqes(ring, count - reaped - i - 1);
                        throw new IOException("io_uring linked op #" + (reaped + i)
                                + " failed: " + errnoString(result)
                                + (result == -125 ? " (preceding linked op failed, this op was canceled)" : ""));
                    }
                }
                storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + remaining);
            }
        } else {
            // Non-SQPOLL: submit + wait for all, reap in bulk
            long ret = (long) syscall7Mh.invoke(
                    NR_IO_URING_ENTER, (long) ring.ringFd,
                    (long) count, (long) count, IORING_ENTER_GETEVENTS,
                    0L, 0L);
            if (ret < 0) throw new IOException("io_uring_enter submit+wait failed: " + ret);
            int cqHead = cqRingSeg.get(INT, ring.cqHeadOff);
            int cqTail = loadAcquire(cqRingSeg, ring.cqTailOff);
            int available = cqTail - cqHead;
            // min_complete equal to count normally makes every CQE available here. The second wait
            // below covers any shortfall.
            int toReap = Math.min(available, count);
            for (int i = 0; i < toReap; i++) {
                int cqIdx = (cqHead + i) & ring.cqMask;
                long cqeBase = (long) ring.cqCqesOff + (long) cqIdx * CQE_SIZE;
                int result = cqRingSeg.get(INT, cqeBase + CQE_RES);
                if (i == 0) firstResult = result;
                if (result < 0) {
                    storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + i + 1);
                    drainCqes(ring, count - i - 1);
                    throw new IOException("io_uring linked op #" + i
                            + " failed: " + errnoString(result)
                            + (result == -125 ? " (preceding linked op failed, this op was canceled)" : ""));
                }
            }
            storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + toReap);
            if (toReap < count) {
                int remaining = count - toReap;
                ret = (long) syscall7Mh.invoke(
                        NR_IO_URING_ENTER, (long) ring.ringFd,
                        0L, (long) remaining, IORING_ENTER_GETEVENTS,
                        0L, 0L);
                if (ret < 0) throw new IOException("io_uring_enter GETEVENTS failed: " + ret);
                cqHead = cqRingSeg.get(INT, ring.cqHeadOff);
                for (int i = 0; i < remaining; i++) {
                    int cqIdx = (cqHead + i) & ring.cqMask;
                    long cqeBase = (long) ring.cqCqesOff + (long) cqIdx * CQE_SIZE;
                    int result = cqRingSeg.get(INT, cqeBase + CQE_RES);
                    // toReap + i is the CQE's position in the batch, so firstResult is set here
                    // only when the first pass reaped nothing.
                    if (toReap + i == 0) firstResult = result;
                    if (result < 0) {
                        storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + i + 1);
                        drainCqes(ring, count - toReap - i - 1);
                        throw new IOException("io_uring linked op #" + (toReap + i)
                                + " failed: " + errnoString(result)
                                + (result == -125 ? " (preceding linked op failed, this op was canceled)" : ""));
                    }
                }
                storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + remaining);
            }
        }
        return firstResult;
    }

    /**
     * Submit batch SQEs and reap N CQEs, checking for errors only
     * (no short-write checks).
     */
    private void submitAndReap(RingInstance ring, int count) throws Throwable {
        // Passing null writes turns off the per-write length check. The lone trailing fsync uses
        // this.
        submitAndReap(ring, count, null);
    }

    /**
     * Submit batch SQEs and reap N CQEs, checking for errors.
     * If {@code writes} is non-null, each CQE's result is also checked
     * against the expected byte count (short-write detection).
     *
     * <p>SQPOLL rings use the same {@code enter(WAKEUP)} + spin reap
     * pattern as {@link #submitAndReapOne}. Non-SQPOLL rings use
     * {@code enter(GETEVENTS)} directly for bulk reaping.</p>
     */
    private void submitAndReap(RingInstance ring, int count, WriteOp[] writes) throws Throwable {
        MemorySegment cqRingSeg = ring.cqRingSeg;
        if (ring.sqpoll) {
            int sqFlags = loadAcquire(ring.sqRingSeg, ring.sqFlagsOff);
            if ((sqFlags & IORING_SQ_NEED_WAKEUP) != 0) {
                long ret = (long) syscall7Mh.invoke(
                        NR_IO_URING_ENTER, (long) ring.ringFd,
                        0L, 0L, IORING_ENTER_SQ_WAKEUP, 0L, 0L);
                if (ret < 0) throw new IOException("io_uring_enter WAKEUP failed: " + ret);
                sqpollWakeups.incrementAndGet();
            } else {
                sqpollHits.incrementAndGet();
            }
            // SQPOLL rings spin in reapCqes, which also re-checks NEED_WAKEUP while it waits.
            reapCqes(ring, cqRingSeg, count, writes);
        } else {
            // Non-SQPOLL: submit + wait for ALL CQEs, bulk-reap in one pass.
            long ret = (long) syscall7Mh.invoke(
                    NR_IO_URING_ENTER, (long) ring.ringFd,
                    (long) count, (long) count, IORING_ENTER_GETEVENTS, 0L, 0L);
            if (ret < 0) throw new IOException("io_uring_enter submit+wait failed: " + ret);
            int reaped = 0;
            int cqHead = cqRingSeg.get(INT, ring.cqHeadOff);
            int cqTail = loadAcquire(cqRingSeg, ring.cqTailOff);
            int available = cqTail - cqHead;
            while (available > 0 && reaped < count) {
                int toReap = Math.min(available, count - reaped);
                for (int i = 0; i < toReap; i++) {
                    int cqIdx = (cqHead + i) & ring.cqMask;
                    long cqeBase = (long) ring.cqCqesOff + (long) cqIdx * CQE_SIZE;
                    int result = cqRingSeg.get(INT, cqeBase + CQE_RES);
                    if (result < 0) {
                        storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + i + 1);
                        drainCqes(ring, count - reaped - i - 1);
                        throw new IOException("io_uring batch op failed: " + errnoString(result));
                    }
                    // The length check runs after the negative check, so an error is reported with
                    // its errno text rather than as a short write.
                    checkBatchWriteCqe(cqRingSeg, cqeBase, result, writes);
                }
                cqHead += toReap;
                storeRelease(cqRingSeg, ring.cqHeadOff, cqHead);
                reaped += toReap;
                if (reaped < count) {
                    // Spin briefly for remaining CQEs before blocking in kernel
                    for (int spin = 0; spin < 1000; spin++) java.lang.Thread.onSpinWait();
                    // The tail is re-read after the brief spin. If nothing new arrived, the loop
                    // ends and the blocking wait below takes over.
                    cqTail = loadAcquire(cqRingSeg, ring.cqTailOff);
                    available = cqTail - cqHead;
                }
            }
            // Block for any remaining CQEs
            if (reaped < count) {
                int remaining = count - reaped;
                ret = (long) syscall7Mh.invoke(
                        NR_IO_URING_ENTER, (long) ring.ringFd,
                        0L, (long) remaining, IORING_ENTER_GETEVENTS, 0L, 0L);
                if (ret < 0) throw new IOException("io_uring_enter GETEVENTS failed: " + ret);
                cqHead = cqRingSeg.get(INT, ring.cqHeadOff);
                for (int i = 0; i < remaining; i++) {
                    int cqIdx = (cqHead + i) & ring.cqMask;
                    long cqeBase = (long) ring.cqCqesOff + (long) cqIdx * CQE_SIZE;
                    int result = cqRingSeg.get(INT, cqeBase + CQE_RES);
                    if (result < 0) {
                        storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + i + 1);
                        drainCqes(ring, remaining - i - 1);
                        throw new IOException("io_uring batch op failed: " + errnoString(result));
                    }
                    checkBatchWriteCqe(cqRingSeg, cqeBase, result, writes);
                }
                storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + remaining);
            }
        }
    }

    /**
     * Spin-reap N CQEs without short-write detection (SQPOLL path).
     */
    private void reapCqes(RingInstance ring, MemorySegment cqRingSeg, int count) throws Throwable {
        reapCqes(ring, cqRingSeg, count, null);
    }

    /**
     * Spin-reap N CQEs (SQPOLL path), then block for any remaining ones.
     *
     * @param writes  optional write array for short-write detection (user_data = 20+w)
     */
    private void reapCqes(RingInstance ring, MemorySegment cqRingSeg, int count, WriteOp[] writes) throws Throwable {
        int reaped = 0;
        int spinsSinceWakeupCheck = 0;
        // Every 1024 idle spins the SQ flags are re-read. The kernel poll thread may have gone to
        // sleep after its idle time while SQEs were still waiting.
        final int WAKEUP_CHECK_INTERVAL = 1024;
        for (int spin = 0; spin < MAX_SPIN_POLLS && reaped < count; spin++) {
            int cqHead = cqRingSeg.get(INT, ring.cqHeadOff);
            int cqTail = loadAcquire(cqRingSeg, ring.cqTailOff);
            int available = cqTail - cqHead;
            if (available > 0) {
                int toReap = Math.min(available, count - reaped);
                for (int i = 0; i < toReap; i++) {
                    int cqIdx = (cqHead + i) & ring.cqMask;
                    long cqeBase = (long) ring.cqCqesOff + (long) cqIdx * CQE_SIZE;
                    int result = cqRingSeg.get(INT, cqeBase + CQE_RES);
                    if (result < 0) {
                        storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + i + 1);
                        drainCqes(ring, count - reaped - i - 1);
                        throw new IOException("io_uring batch op failed: " + errnoString(result));
                    }
                    checkBatchWriteCqe(cqRingSeg, cqeBase, result, writes);
                }
                storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + toReap);
                reaped += toReap;
                spin = 0;
                spinsSinceWakeupCheck = 0;
            } else {
                // Periodically check if the SQPOLL kernel thread went to sleep
                // and wake it up.
                if (++spinsSinceWakeupCheck >= WAKEUP_CHECK_INTERVAL) {
                    spinsSinceWakeupCheck = 0;
                    int sqFlags = loadAcquire(ring.sqRingSeg, ring.sqFlagsOff);
                    if ((sqFlags & IORING_SQ_NEED_WAKEUP) != 0) {
                        syscall7Mh.invoke(NR_IO_URING_ENTER, (long) ring.ringFd,
                                0L, 0L, IORING_ENTER_SQ_WAKEUP, 0L, 0L);
                        sqpollWakeups.incrementAndGet();
                    }
                }
                java.lang.Thread.onSpinWait();
            }
        }
        if (reaped < count) {
            int remaining = count - reaped;
            long ret = (long) syscall7Mh.invoke(
                    NR_IO_URING_ENTER, (long) ring.ringFd,
                    0L, (long) remaining, IORING_ENTER_GETEVENTS,
                    0L, 0L);
            if (ret < 0) throw new IOException("io_uring_enter GETEVENTS failed: " + ret);
            int cqHead = cqRingSeg.get(INT, ring.cqHeadOff);
            for (int i = 0; i < remaining; i++) {
                int cqIdx = (cqHead + i) & ring.cqMask;
                long cqeBase = (long) ring.cqCqesOff + (long) cqIdx * CQE_SIZE;
                int result = cqRingSeg.get(INT, cqeBase + CQE_RES);
                if (result < 0) {
                    storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + i + 1);
                    drainCqes(ring, remaining - i - 1);
                    throw new IOException("io_uring batch op failed: " + errnoString(result));
                }
                checkBatchWriteCqe(cqRingSeg, cqeBase, result, writes);
            }
            storeRelease(cqRingSeg, ring.cqHeadOff, cqHead + remaining);
        }
    }

    /**
     * Extracts the write index from a CQE {@code user_data} and compares
     * the result against the expected data length.
     * Does nothing when {@code writes} is null.
     */
    private static void checkBatchWriteCqe(MemorySegment cqRingSeg, long cqeBase,
            int result, WriteOp[] writes) throws IOException {
        if (writes == null) return; // not a batch call — skip check
        long ud = cqRingSeg.get(LONG, cqeBase);
        // user_data 20 + w maps back to w; for example, user_data 22 gives writes[2]. Values
        // outside 0 to writes.length - 1, such as the fsync's tag, are skipped.
        int w = (int)(ud - 20L);
        if (w >= 0 && w < writes.length) {
            int expected = writes[w].data().length;
            // An exact match is required, so any result other than the full requested length
            // throws.
            if (result != expected) {
                throw new IOException("io_uring batch short write: " + result
                        + " of " + expected + " bytes (op " + w
                        + " at offset " + writes[w].offset() + ")");
            }
        }
    }

    // ------------------------------------------------------------------
    // Inner class: IoUringHandle
    // ------------------------------------------------------------------

    /**
     * Storage handle for io_uring backend — holds the file descriptor.
     *
     * <p>Caches the fixed-file index for the ring it was last resolved on,
     * determining whether ops can use IOSQE_FIXED_FILE.</p>
     */
    static final class IoUringHandle implements StorageHandle {
        /**
         * Becomes -1 after close(StorageHandle), which turns a repeated close into a no-op.
         */
        int fd;
        private final Path path;
        // Cache: fixed file index for the last ring (invalidated on ring change)
        private volatile int cachedRingFd = -1;
        /**
         * The cache is keyed by ring fd, and rings are per thread. A handle used alternately by
         * two threads therefore re-resolves on every switch. registerFd then finds the fd in
         * fdToIndex and returns the existing slot without a syscall. Example: ring fds 7 and 9
         * alternating cost one map lookup per switch.
         */
        private volatile int cachedFixedIdx = -1;

        IoUringHandle(int fd, Path path) {
            this.fd = fd;
            this.path = path;
        }

        /**
         * Resolves the fixed file index, registering on first call.
         * Returns the registered index (0-63) or -1 if unregistered.
         * Subsequent calls on the same ring return the CACHED value.
         */
        synchronized int resolveFixedIdx(RingInstance ring, IoUringNativeStorageIO io) {
            if (ring.ringFd == cachedRingFd) return cachedFixedIdx;
            int idx = io.registerFd(ring, fd);
            cachedRingFd = ring.ringFd;
            cachedFixedIdx = idx;
            return idx;
        }

        @Override
        public String describe() {
            return "IoUring[fd=" + fd + ", path=" + path + "]";
        }

        /**
         * Callers must release the descriptor through IoUringNativeStorageIO.close(StorageHandle).
         * Closing only the handle keeps the fd open.
         */
        @Override
        public void close() {
            // fd lifecycle is managed by the parent IoUringNativeStorageIO
            // via closeMh — not by this handle.
        }
    }
}
