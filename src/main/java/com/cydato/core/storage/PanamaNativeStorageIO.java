package com.cydato.core.storage;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native Linux I/O backend using the Foreign Function &amp; Memory API.
 * Calls {@code open}, {@code pread}, {@code pwrite}, {@code fsync},
 * {@code close} via cached {@link MethodHandle} downcall stubs.
 *
 * <p>Downcall handles are created once during {@link #tryCreate()} and stored as
 * instance fields, so no per-call {@code MethodHandle} creation is needed.</p>
 *
 * <h3>Requirements</h3>
 * Linux only. {@link #tryCreate()} returns null on any failure so that the
 * caller can fall back to the next I/O backend.
 */
final class PanamaNativeStorageIO implements NativeStorageIO {

    private static final Logger log = LoggerFactory.getLogger(PanamaNativeStorageIO.class);

    private static final int O_DIRECT = 0x4000; // 16384 on Linux

    // Cached downcall handles — created once in tryCreate(), reused for every I/O.
    private final MethodHandle openMh;
    private final MethodHandle pwriteMh;
    private final MethodHandle preadMh;
    private final MethodHandle fsyncMh;
    private final MethodHandle closeMh;

    private PanamaNativeStorageIO(MethodHandle openMh, MethodHandle pwriteMh,
                                  MethodHandle preadMh, MethodHandle fsyncMh,
                                  MethodHandle closeMh) {
        this.openMh = openMh;
        this.pwriteMh = pwriteMh;
        this.preadMh = preadMh;
        this.fsyncMh = fsyncMh;
        this.closeMh = closeMh;
    }

    /**
     * Factory method — returns null if not running on Linux, if a required
     * symbol is missing, or if Panama FFM is not available.
     */
    static PanamaNativeStorageIO tryCreate() {
        try {
            // Non-Linux platforms return null before any symbol lookup.
            if (!isLinux()) {
                return null;
            }
            Linker linker = Linker.nativeLinker();
            // The default lookup resolves the C library symbols.
            SymbolLookup stdlib = linker.defaultLookup();
            // Native functions use unprefixed POSIX names on Linux
            // (64-bit offsets are the default on 64-bit platforms).
            MemorySegment openSym = stdlib.find("open").orElse(null);
            MemorySegment pwriteSym = stdlib.find("pwrite").orElse(null);
            MemorySegment preadSym = stdlib.find("pread").orElse(null);
            MemorySegment fsyncSym = stdlib.find("fsync").orElse(null);
            MemorySegment closeSym = stdlib.find("close").orElse(null);

            // Any missing symbol means null, so the caller can fall back to the next backend.
            if (openSym == null || pwriteSym == null || preadSym == null
                    || fsyncSym == null || closeSym == null) {
                return null;
            }

            // Create all downcall handles ONCE — stored and reused for every I/O.
            // int open(const char*, int, int)
            MethodHandle openMh = linker.downcallHandle(openSym,
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT));

            // ssize_t pwrite(int, const void*, size_t, off_t)
            MethodHandle pwriteMh = linker.downcallHandle(pwriteSym,
                    FunctionDescriptor.of(ValueLayout.JAVA_LONG,
                            ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_LONG,
                            ValueLayout.JAVA_LONG));

            // ssize_t pread(int, void*, size_t, off_t)
            MethodHandle preadMh = linker.downcallHandle(preadSym,
                    FunctionDescriptor.of(ValueLayout.JAVA_LONG,
                            ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_LONG,
                            ValueLayout.JAVA_LONG));

            // int fsync(int)
            MethodHandle fsyncMh = linker.downcallHandle(fsyncSym,
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT));

            // int close(int)
            MethodHandle closeMh = linker.downcallHandle(closeSym,
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT));

            log.info("Panama Native Storage I/O initialized (Linux, direct FFM downcall handles)");
            return new PanamaNativeStorageIO(openMh, pwriteMh, preadMh, fsyncMh, closeMh);
        } catch (Throwable t) {
            // Linker or downcall failures also end in null rather than an exception.
            log.debug("Panama FFM not available: {}", t.getMessage());
            log.warn("Panama FFM not available, falling back to next I/O backend: {}", t.getMessage());
            return null;
        }
    }

    /**
     * Handle for a raw Linux file descriptor (int fd).
     */
    static final class FdHandle implements StorageHandle {
        /**
         * Not final: close sets it to -1 to mark the descriptor closed.
         */
        int fd;
        private final Path path;
        final boolean directIO;

        FdHandle(int fd, Path path, boolean directIO) {
            this.fd = fd;
            this.path = path;
            this.directIO = directIO;
        }

        FdHandle(int fd, Path path) {
            this(fd, path, false);
        }

        @Override
        public String describe() {
            return "NativeFD[fd=" + fd + ", path=" + path + "]";
        }

        /**
         * The fd stays open until NativeStorageIO.close(handle) is called.
         */
        @Override
        public void close() throws IOException {
            // close() on the handle does NOT close the fd — use NativeStorageIO.close()
        }
    }

    @Override
    public StorageHandle open(Path path, int flags, int mode) throws IOException {
        // The confined arena frees the path string as soon as open returns.
        try (Arena arena = Arena.ofConfined()) {
            // allocateFrom writes a NUL-terminated UTF-8 copy, which open needs as a C string.
            MemorySegment pathSeg = arena.allocateFrom(path.toAbsolutePath().toString());

            // flags and mode are passed through unchanged. The mode is only used when the flags
            // create a file.
            int fd = (int) openMh.invoke(pathSeg, flags, mode);

            // A negative return means failure. The message shows the flags in hex and the mode in
            // octal, as they appear in C.
            if (fd < 0) {
                throw new IOException("Native open failed for " + path
                        + " (returned fd=" + fd + ", flags=0x"
                        + Integer.toHexString(flags) + ", mode=0"
                        + Integer.toOctalString(mode) + ")");
            }
            // Handles from this method always have directIO false.
            return new FdHandle(fd, path);
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("Native open failed for " + path, t);
        }
    }

    @Override
    public long pwrite(StorageHandle handle, byte[] data, long offset) throws IOException {
        FdHandle fdHandle = (FdHandle) handle;
        int fd = fdHandle.fd;

        try (Arena arena = Arena.ofConfined()) {
            // A heap array cannot be passed as a native pointer, so the bytes go into native
            // memory first. The buffer is freed when the arena closes.
            MemorySegment buf = arena.allocate(data.length, 1);
            buf.copyFrom(MemorySegment.ofArray(data));

            // Loop on partial writes — pwrite may return fewer bytes than requested.
            long totalWritten = 0;
            long remaining = data.length;
            // Each call continues from where the previous one stopped. For example, 4096 bytes
            // written as 3000 then 1096 end at offset + 4096.
            while (totalWritten < remaining) {
                long n = (long) pwriteMh.invoke(fd,
                        buf.asSlice(totalWritten),
                        remaining - totalWritten,
                        offset + totalWritten);

                if (n < 0) {
                    throw new IOException("Native pwrite failed"
                            + " (returned " + n + ")");
                }
                // A zero return throws rather than retrying forever.
                if (n == 0) {
                    throw new IOException("Native pwrite made no progress at offset "
                            + (offset + totalWritten) + " ("
                            + (remaining - totalWritten) + " of "
                            + remaining + " bytes remaining)");
                }
                totalWritten += n;
            }
            return totalWritten;
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("Native pwrite failed", t);
        }
    }

    @Override
    public long pwrite(StorageHandle handle, MemorySegment segment, long size, long offset) throws IOException {
        FdHandle fdHandle = (FdHandle) handle;
        int fd = fdHandle.fd;

        // Each call passes the segment itself as the pointer, so segment must be native memory of
        // at least size bytes.
        try {
            // Loop on partial writes — pwrite may return fewer bytes than
            // requested; writes directly from the caller's MemorySegment —
            // no intermediate allocation or copy.
            long totalWritten = 0;
            while (totalWritten < size) {
                long n = (long) pwriteMh.invoke(fd,
                        segment.asSlice(totalWritten),
                        size - totalWritten,
                        offset + totalWritten);
                if (n < 0) {
                    throw new IOException("Native pwrite failed"
                            + " (returned " + n + ")");
                }
                if (n == 0) {
                    throw new IOException("Native pwrite made no progress at offset "
                            + (offset + totalWritten) + " ("
                            + (size - totalWritten) + " of "
                            + size + " bytes remaining)");
                }
                totalWritten += n;
            }
            return totalWritten;
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("Native pwrite failed", t);
        }
    }

    @Override
    public byte[] pread(StorageHandle handle, int length, long offset) throws IOException {
        FdHandle fdHandle = (FdHandle) handle;
        int fd = fdHandle.fd;

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment buf = arena.allocate(length, 1);

            // There is a single call with no retry loop, so a short read returns fewer than length
            // bytes. At end of file it returns an empty array.
            long bytesRead = (long) preadMh.invoke(fd, buf, (long) length, offset);

            if (bytesRead < 0) {
                throw new IOException("Native pread failed (returned " + bytesRead + ")");
            }

            // The bytes are copied to the heap before the confined arena frees buf.
            return buf.asSlice(0, bytesRead).toArray(ValueLayout.JAVA_BYTE);
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("Native pread failed", t);
        }
    }

    @Override
    public void fsync(StorageHandle handle) throws IOException {
        FdHandle fdHandle = (FdHandle) handle;
        int fd = fdHandle.fd;

        try {
            // Any nonzero return counts as failure.
            int rc = (int) fsyncMh.invoke(fd);
            if (rc != 0) {
                throw new IOException("Native fsync failed (returned " + rc + ")");
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("Native fsync failed", t);
        }
    }

    @Override
    public void close(StorageHandle handle) {
        FdHandle fdHandle = (FdHandle) handle;
        // An fd of -1 marks a handle already closed, so closing twice is a no-op.
        if (fdHandle.fd < 0) {
            return; // already closed
        }

        try {
            int rc = (int) closeMh.invoke(fdHandle.fd);
            if (rc != 0) {
                log.warn("Failed to close fd {} (returned {})", fdHandle.fd, rc);
            }
            // Set after the native close has returned, even with an error code. It stays unchanged
            // only if the call itself threw.
            fdHandle.fd = -1;
        } catch (Throwable t) {
            log.warn("Failed to close fd {}: {}", fdHandle.fd, t.getMessage());
        }
    }

    @Override
    public boolean isNative() {
        return true;
    }

    static boolean isLinux() {
        // Matches any os.name that contains "linux", ignoring case.
        return System.getProperty("os.name", "")
                .toLowerCase()
                .contains("linux");
    }
}
