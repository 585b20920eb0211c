package com.cydato.core.storage;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory that creates the best available {@link NativeStorageIO} backend
 * for the current platform and runtime.
 *
 * <h3>Auto-Detect Chain (default, {@code streamflow.storage.backend=auto})</h3>
 * <ol>
 *   <li>{@link IoUringNativeStorageIO} — io_uring, when it can be created</li>
 *   <li>{@link PanamaNativeStorageIO}  — Panama FFM, when it can be created</li>
 *   <li>{@link FileChannelStorageIO}   — Pure Java fallback, always available</li>
 * </ol>
 *
 * <h3>Per-Backend Activation via System Property</h3>
 * <p>Override the auto-detect by setting {@code -Dstreamflow.storage.backend=<value>}:</p>
 * <ul>
 *   <li>{@code iouring} (or {@code io_uring}) — force io_uring; falls back to auto-detect if unavailable</li>
 *   <li>{@code panama}                       — force Panama FFM; falls back to auto-detect if unavailable</li>
 *   <li>{@code filechannel} (or {@code file}) — force FileChannel; always available</li>
 *   <li>{@code auto}                         — default chain (default value)</li>
 * </ul>
 *
 * <p>Unknown values fall back to {@code auto} with a warn log.</p>
 *
 * @see NativeStorageIO
 * @see IoUringNativeStorageIO
 * @see PanamaNativeStorageIO
 * @see FileChannelStorageIO
 */
public final class NativeIOSupport {

    private static final Logger log = LoggerFactory.getLogger(NativeIOSupport.class);

    /** Closes the backend at JVM exit, unless {@link #removeShutdownHook()} took it back. */
    private static final Thread SHUTDOWN_HOOK = new Thread(() -> {
        try {
            shutdown();
        } catch (Exception e) {
            log.warn("Error during NativeIOSupport shutdown: {}", e.getMessage());
        }
    }, "native-io-shutdown");

    /**
     * The selection runs once during class initialization. Every create() call returns this same
     * instance.
     */
    private static final NativeStorageIO INSTANCE = createInternal();

    private NativeIOSupport() {}

    /** Platform-best storage I/O backend. */
    public static NativeStorageIO create() {
        return INSTANCE;
    }

    /** Whether native I/O (Panama FFI or io_uring) is available on this platform. */
    public static boolean isAvailable() {
        return INSTANCE.isNative();
    }

    /**
     * Allocate an aligned ByteBuffer.
     *
     * @param minCapacity required capacity in bytes
     * @return aligned ByteBuffer
     */
    public static ByteBuffer allocateAligned(int minCapacity) {
        return new AlignedBuffer().allocate(minCapacity);
    }

    /**
     * Close the selected backend if it is {@link Closeable}.
     * Registered as a JVM shutdown hook.
     */
    public static void shutdown() {
        // FileChannelStorageIO is not Closeable, so with that backend this does nothing.
        if (INSTANCE instanceof java.io.Closeable c) {
            try { c.close(); } catch (IOException e) {
                log.warn("Failed to close NativeStorageIO: {}", e.getMessage());
            }
        }
    }

    /**
     * For a program that closes its storage itself at exit: the JVM runs its shutdown hooks at
     * once, so that program calls {@link #shutdown()} after its own close instead.
     */
    public static void removeShutdownHook() {
        Runtime.getRuntime().removeShutdownHook(SHUTDOWN_HOOK);
    }

    // ── Backend Selection ──

    /**
     * Perform the backend selection once at class load.
     * Respects {@code -Dstreamflow.storage.backend} for forced selection,
     * otherwise auto-detects in priority order.
     */
    private static NativeStorageIO createInternal() {
        NativeStorageIO selected = null;

        // The value is trimmed and lower-cased, so " IoUring " matches "iouring".
        String forced = System.getProperty("streamflow.storage.backend", "auto").trim().toLowerCase();
        switch (forced) {
            case "iouring", "io_uring" -> {
                // tryCreate may return null. A forced backend that is unavailable then goes
                // through the auto-detect chain below.
                selected = IoUringNativeStorageIO.tryCreate();
            }
            case "panama" -> {
                selected = PanamaNativeStorageIO.tryCreate();
            }
            case "filechannel", "file" -> {
                selected = new FileChannelStorageIO();
            }
            default -> {
                // "auto" or unknown — fall through to auto-detect below
            }
        }

        if (selected != null) {
            log.info("NativeIOSupport: backend FORCED to {} via -Dstreamflow.storage.backend={}",
                    selected.getClass().getSimpleName(), forced);
        } else if (!"auto".equals(forced)) {
            // Unknown values also reach this warning, since they leave selected null and are not
            // "auto".
            log.warn("NativeIOSupport: requested backend '{}' is unavailable — falling back to auto-detect", forced);
        }

        // Auto-detect chain
        if (selected == null) {
            // After a failed forced "iouring", io_uring is tried again here before Panama.
            IoUringNativeStorageIO ioUring = IoUringNativeStorageIO.tryCreate();
            if (ioUring != null) {
                selected = ioUring;
            }
        }
        if (selected == null) {
            PanamaNativeStorageIO panama = PanamaNativeStorageIO.tryCreate();
            if (panama != null) {
                selected = panama;
            }
        }
        if (selected == null) {
            selected = new FileChannelStorageIO();
        }

        NativeStorageIO result = selected;

        // The degraded-mode warning is only issued on Linux. Elsewhere the fallback is logged only
        // at info level.
        if (!result.isNative() && isLinux()) {
            log.warn("StreamFlow running in DEGRADED MODE: native I/O unavailable, " +
                    "using FileChannel fallback. Performance will be reduced. " +
                    "Ensure JDK 25+ with Panama FFM or Linux 5.1+ for io_uring support.");
        }

        log.info("NativeIOSupport initialized: {} (native={})",
                result.getClass().getSimpleName(), result.isNative());

        // Register JVM shutdown hook for graceful cleanup
        Runtime.getRuntime().addShutdownHook(SHUTDOWN_HOOK);

        return result;
    }

    // Whether the platform is Linux (used for degraded mode warning)
    static boolean isLinux() {
        return PanamaNativeStorageIO.isLinux();
    }
}
