package com.cydato.core.storage;

import java.io.Closeable;
import java.io.IOException;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.file.Path;

/**
 * Native storage I/O abstraction that provides pwrite/fsync/pread operations.
 *
 * <p>Implementations include native backends (Panama FFM, io_uring) and a
 * pure-Java FileChannel fallback.</p>
 *
 * <p>Backend selection is transparent via {@link NativeIOSupport}.</p>
 */
public interface NativeStorageIO {

    // ── Common POSIX flags ──

    int O_RDONLY   = 0;
    /**
     * The leading zero makes these literals octal. The trailing comments give their decimal
     * values.
     */
    int O_WRONLY   = 1;
    int O_RDWR     = 2;
    int O_CREAT    = 0100;       // 64 — create file if it does not exist
    int O_TRUNC    = 01000;      // 512 — truncate an existing file
    int O_APPEND   = 02000;      // 1024 — append to end (not used for pwrite-based access)
    int O_DSYNC    = 0010000;    // 4096 — data integrity sync
    /**
     * O_SYNC's bits include O_DSYNC's (04010000 = 04000000 | 010000), so a mask test for O_SYNC
     * also matches O_DSYNC alone.
     */
    int O_SYNC     = 04010000;   // 1052672 — full data integrity sync (data + metadata)

    /**
     * Page size used for alignment (4096 bytes).
     */
    int PAGE_SIZE = 4096;

    /**
     * Align a byte offset to the nearest page boundary (round up).
     */
    static long alignUp(long value) {
        // Rounds up to a multiple of PAGE_SIZE, which must be a power of two for the mask to work.
        // For example, 5000 becomes 8192, 4096 stays 4096, and 0 stays 0.
        return (value + PAGE_SIZE - 1) & ~((long) PAGE_SIZE - 1);
    }

    // ── Handle & Operations ──

    /**
     * Open a file for positional I/O (create if missing, read-write, mode 0664).
     *
     * @param path  file system path
     * @return opaque handle
     * @throws IOException on open failure
     */
    default StorageHandle open(Path path) throws IOException {
        // 0664 is octal: read-write for owner and group, read-only for others.
        return open(path, O_CREAT | O_RDWR, 0664);
    }

    /**
     * Open a file for direct I/O.
     *
     * <p>The default implementation ignores O_DIRECT and delegates to
     * {@link #open(Path)}.</p>
     *
     * @param path file system path
     * @return opaque handle
     * @throws IOException on open failure
     */
    default StorageHandle openDirect(Path path) throws IOException {
        // Default: fallback implementations ignore O_DIRECT
        return open(path);
    }

    /**
     * Open a file with specific POSIX flags and mode.
     *
     * @param path  file system path
     * @param flags POSIX open flags (e.g. O_CREAT | O_RDWR)
     * @param mode  octal permission bits (e.g. 0644)
     * @return opaque handle
     * @throws IOException on open failure
     */
    StorageHandle open(Path path, int flags, int mode) throws IOException;

    /**
     * Write data at a specific file offset.
     *
     * @param fd     file handle
     * @param data   data to write
     * @param offset target file offset
     * @return number of bytes written
     * @throws IOException on write failure
     */
    long pwrite(StorageHandle fd, byte[] data, long offset) throws IOException;

    /**
     * Write data from a MemorySegment at an explicit file offset.
     * The default implementation copies the data to a byte[] first.
     *
     * @param fd     file handle
     * @param data   MemorySegment containing data to write
     * @param length number of bytes to write
     * @param offset target file offset
     * @return number of bytes written
     * @throws IOException on write failure
     */
    default long pwrite(StorageHandle fd, MemorySegment data, long length, long offset)
            throws IOException {
        // Fallback: copy to byte[] and delegate
        byte[] bytes = data.asSlice(0, length).toArray(ValueLayout.JAVA_BYTE);
        // asSlice(0, length) requires length to fit inside the segment. The copy costs one extra
        // heap array per call.
        return pwrite(fd, bytes, offset);
    }

    /**
     * Read data at a specific file offset.
     *
     * @param fd     file handle
     * @param length number of bytes to read
     * @param offset source file offset
     * @return byte[] containing read data
     * @throws IOException on read failure
     */
    byte[] pread(StorageHandle fd, int length, long offset) throws IOException;

    /**
     * Flush file data to stable storage.
     *
     * @param fd file handle
     * @throws IOException on sync failure
     */
    void fsync(StorageHandle fd) throws IOException;

    /**
     * Write-and-sync: writes data at the given offset, then
     * syncs to stable storage.
     *
     * <p>The default implementation simply delegates to pwrite + fsync.</p>
     *
     * @param fd     file handle
     * @param data   data to write
     * @param offset target file offset
     * @return number of bytes written (synced to stable storage)
     * @throws IOException on write or sync failure
     */
    default long pwriteAndFsync(StorageHandle fd, byte[] data, long offset)
            throws IOException {
        // Fallback: write then sync (two round-trips to kernel)
        long written = pwrite(fd, data, offset);
        fsync(fd);
        return written;
    }

    // ── Batched Write Operations ──

    /**
     * Batched write operation for {@link #batchPwrite(StorageHandle, WriteOp[])}
     * and {@link #batchPwriteAndFsync(StorageHandle, WriteOp[])}.
     *
     * @param data   data to write
     * @param offset target file offset
     */
    record WriteOp(byte[] data, long offset) {}

    /**
     * Batch-write multiple buffers at explicit offsets in one call.
     *
     * <p>The default implementation loops through pwrite for each operation
     * and fails on a short write.</p>
     *
     * @param fd  file handle
     * @param ops array of write operations (data + offset pairs)
     * @throws IOException on write failure
     */
    default void batchPwrite(StorageHandle fd, WriteOp[] ops) throws IOException {
        for (WriteOp op : ops) {
            long written = pwrite(fd, op.data(), op.offset());
            // A failed op aborts the batch, but ops before it stay written.
            if (written != op.data().length) {
                throw new IOException("batchPwrite short write: " + written
                        + " of " + op.data().length + " bytes at offset " + op.offset());
            }
        }
    }

    /**
     * Combined batched write + single fsync.
     *
     * @param fd  file handle
     * @param ops array of write operations
     * @throws IOException on write or sync failure
     */
    default void batchPwriteAndFsync(StorageHandle fd, WriteOp[] ops) throws IOException {
        for (WriteOp op : ops) {
            long written = pwrite(fd, op.data(), op.offset());
            if (written != op.data().length) {
                throw new IOException("batchPwriteAndFsync short write: " + written
                        + " of " + op.data().length + " bytes at offset " + op.offset());
            }
        }
        // There is only one fsync, after every write succeeded. If a write fails, nothing in the
        // batch is synced by this call.
        fsync(fd);
    }

    // ── Linked SQE Chain Execution ──

    /**
     * Execute a linked-SQE chain on this I/O backend.
     *
     * <p>The default implementation executes operations sequentially in
     * declaration order; the first {@code IOException} aborts the chain.</p>
     *
     * @param fd       file handle
     * @param chain    ordered write / fsync / read operations
     * @return per-operation completion results (bytes written/read, or 0 for fsync)
     * @throws IOException on any I/O failure
     */
    default int[] executeChain(StorageHandle fd, IoUringNativeStorageIO.LinkedSqeChain chain)
            throws IOException {
        int[] results = new int[chain.size()];
        // results[i] corresponds to the i-th link in declaration order.
        for (int i = 0; i < chain.size(); i++) {
            IoUringNativeStorageIO.LinkedSqeChain.ChainLink link = chain.links().get(i);
            switch (link.opType()) {
                // The byte count is narrowed to int for the result array.
                case WRITE -> results[i] = (int) pwrite(fd, link.data(), link.offset());
                case READ -> {
                    // Copy into the link's buffer, bounded by its length
                    byte[] read = pread(fd, link.length(), link.offset());
                    // Bytes beyond the link's buffer are dropped, yet the result reports
                    // everything pread returned. A read past end of file can be shorter than
                    // requested.
                    System.arraycopy(read, 0, link.data(), 0, Math.min(read.length, link.data().length));
                    results[i] = read.length;
                }
                case FSYNC -> {
                    fsync(fd);
                    results[i] = 0;
                }
                // Any other operation type does nothing and leaves its result at 0.
                default -> {
                }
            }
        }
        return results;
    }

    // ── General ──

    /** Close a file handle. */
    void close(StorageHandle fd);

    /** Whether this backend uses native syscalls (Panama/io_uring) or FileChannel fallback. */
    boolean isNative();

    /**
     * Opaque handle that identifies an open file.
     */
    interface StorageHandle extends java.io.Closeable {
        /** @return descriptive name for logging */
        String describe();
    }
}
