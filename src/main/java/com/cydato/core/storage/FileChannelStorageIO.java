package com.cydato.core.storage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileChannel-based storage backend used when native I/O is unavailable.
 * Uses {@link FileChannel#write(ByteBuffer, long)}
 * and {@link FileChannel#force(boolean)} for pwrite/fsync
 * equivalents. The JDK handles syscall dispatch internally.
 *
 * <p>This is the pure-Java fallback selected when no native backend
 * can be created, or when forced via {@code -Dstreamflow.storage.backend}.</p>
 *
 * @see PanamaNativeStorageIO
 * @see IoUringNativeStorageIO
 * @see NativeStorageIO
 */
final class FileChannelStorageIO implements NativeStorageIO {

    /**
     * The constructor logs at info level, so each instance announces the fallback once when it is
     * created.
     */
    private static final Logger log = LoggerFactory.getLogger(FileChannelStorageIO.class);

    FileChannelStorageIO() {
        log.info("FileChannel Storage I/O initialized (pure-Java fallback)");
    }

    @Override
    public StorageHandle open(Path path, int flags, int mode) throws IOException {
        // O_RDONLY is zero and can't be tested with a mask, so any write bit selects "rw" and
        // everything else opens read-only. The mode argument is not used on this path.
        String javaMode = ((flags & O_WRONLY) != 0 || (flags & O_RDWR) != 0) ? "rw" : "r";
        // O_DSYNC or O_SYNC maps to synchronous "rwd" mode on the fallback path
        if ((flags & O_DSYNC) != 0 || (flags & O_SYNC) != 0) {
            // This also overrides "r", so a sync flag alone opens the file read-write. O_SYNC's
            // bit pattern contains O_DSYNC's, and both end up as "rwd".
            javaMode = "rwd";
        }

        RandomAccessFile raf = new RandomAccessFile(path.toFile(), javaMode);
        if ((flags & O_TRUNC) != 0) {
            // Truncation is a separate step after the open, not part of it.
            raf.setLength(0);
        }

        // The channel comes from the RandomAccessFile, so both share one underlying file
        // descriptor.
        return new ChannelHandle(raf, raf.getChannel(), path);
    }

    @Override
    public long pwrite(StorageHandle handle, byte[] data, long offset) throws IOException {
        FileChannel channel = ((ChannelHandle) handle).channel;
        ByteBuffer buf = ByteBuffer.wrap(data);
        int written = 0;
        while (buf.hasRemaining()) {
            // A positional write does not move the channel position. Partial writes are retried at
            // offset + written until the whole array is out.
            int n = channel.write(buf, offset + written);
            // Without this guard, a write that keeps returning 0 would spin forever.
            if (n <= 0) {
                throw new IOException("FileChannel.write made no progress (returned " + n
                        + ") at offset " + (offset + written) + ", " + buf.remaining() + " bytes remaining");
            }
            written += n;
        }
        return written;
    }

    @Override
    public byte[] pread(StorageHandle handle, int length, long offset) throws IOException {
        FileChannel channel = ((ChannelHandle) handle).channel;
        ByteBuffer buf = ByteBuffer.allocate(length);
        int totalRead = 0;
        while (buf.hasRemaining()) {
            // A read of -1 marks end of file. Whatever was read before it is returned, shortened
            // to that size.
            int n = channel.read(buf, offset + totalRead);
            if (n < 0) break; // EOF
            totalRead += n;
        }
        if (totalRead < length) {
            byte[] result = new byte[totalRead];
            buf.flip();
            buf.get(result);
            return result;
        }
        // On a full read the backing array is returned directly, without a copy. A length of 0
        // returns an empty array.
        return buf.array();
    }

    @Override
    public void fsync(StorageHandle handle) throws IOException {
        ((ChannelHandle) handle).channel.force(true);
    }

    @Override
    public void close(StorageHandle handle) {
        ChannelHandle ch = (ChannelHandle) handle;
        try {
            // Each close is attempted on its own, so a failure on the first still lets the second
            // run. Errors are only logged, never thrown.
            ch.channel.close();
        } catch (IOException e) {
            log.warn("Failed to close channel for {}: {}", ch.path, e.getMessage());
        }
        try {
            ch.raf.close();
        } catch (IOException e) {
            log.warn("Failed to close RAF for {}: {}", ch.path, e.getMessage());
        }
    }

    @Override
    public boolean isNative() {
        return false;
    }

    /**
     * StorageHandle wrapping a RandomAccessFile + FileChannel pair.
     */
    static final class ChannelHandle implements StorageHandle {
        final RandomAccessFile raf;
        final FileChannel channel;
        final Path path;

        ChannelHandle(RandomAccessFile raf, FileChannel channel, Path path) {
            this.raf = raf;
            this.channel = channel;
            this.path = path;
        }

        @Override
        public String describe() {
            return "FileChannel[path=" + path + "]";
        }

        /**
         * Closing the handle itself releases nothing. Callers must use close(handle) on the
         * backend.
         */
        @Override
        public void close() throws IOException {
            // Actual close is managed by the StorageIO instance
        }
    }
}
