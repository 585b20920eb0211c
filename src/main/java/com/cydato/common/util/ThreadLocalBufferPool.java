/*
 * Gives each thread one heap buffer, starting at 64 KiB, that grows on demand and is handed out
 * again, cleared, on every later call from the same thread.
 */
package com.cydato.common.util;

import java.nio.ByteBuffer;

/**
 * One reusable heap buffer per thread, for building a batch before it is copied out.
 */
public final class ThreadLocalBufferPool {

    private static final ThreadLocal<ByteBuffer> BUFFER = ThreadLocal.withInitial(() -> ByteBuffer.allocate(64 * 1024));

    private ThreadLocalBufferPool() {
    }

    /**
     * Returns this thread's buffer, cleared, with a capacity of at least {@code minCapacity}. It is
     * reused by the next call on the same thread.
     */
    public static ByteBuffer acquire(int minCapacity) {
        ByteBuffer buf = BUFFER.get();
        if (buf.capacity() < minCapacity) {
            // The buffer grows to at least double its size. A 64 KiB buffer asked for 100000 bytes
            // becomes 131072; asked for 200000, it becomes exactly 200000. The old contents are
            // not carried over.
            buf = ByteBuffer.allocate(Math.max(minCapacity, buf.capacity() * 2));
            BUFFER.set(buf);
        }
        return buf.clear();
    }
}
