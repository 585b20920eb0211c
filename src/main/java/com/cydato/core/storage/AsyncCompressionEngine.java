package com.cydato.core.storage;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Async compression pipeline with Write-Ahead Log durability.
 *
 * Flow: batch appended to WAL → compressed on a pool thread →
 * pwrite compressed data and fsync → commit WAL →
 * every compactionThreshold commits, WAL compaction (truncate).
 */
public final class AsyncCompressionEngine implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(AsyncCompressionEngine.class);

    private final WriteAheadLog wal;
    private final NativeStorageIO storageIO;
    private final NativeStorageIO.StorageHandle storageHandle;
    private final ExecutorService compressionPool;
    private final int compactionThreshold;

    /**
     * This counter is raised before a batch is queued and lowered when its task ends, whether it
     * succeeds or fails.
     */
    private final AtomicLong pendingCompressions = new AtomicLong(0);
    private final AtomicLong totalCompressed = new AtomicLong(0);
    private final AtomicLong totalBytesIn = new AtomicLong(0);
    private final AtomicLong totalBytesOut = new AtomicLong(0);
    private final AtomicLong totalCompressionFailures = new AtomicLong(0);
    private final AtomicLong commitsSinceCompaction = new AtomicLong(0);
    private final FlushCallback flushCallback;

    // Track segment write position in file
    private final AtomicLong segmentWritePosition;

    public AsyncCompressionEngine(WriteAheadLog wal, NativeStorageIO storageIO,
                                  NativeStorageIO.StorageHandle storageHandle,
                                  long initialFilePosition,
                                  int compressionThreads, int compactionThreshold,
                                  FlushCallback flushCallback) {
        this.wal = wal;
        this.storageIO = storageIO;
        this.storageHandle = storageHandle;
        this.segmentWritePosition = new AtomicLong(initialFilePosition);
        this.compactionThreshold = compactionThreshold;
        this.flushCallback = flushCallback;

        // The queue holds at most 256 batches; when it is full, CallerRunsPolicy runs the task on
        // the submitting thread, which slows producers down.
        this.compressionPool = new ThreadPoolExecutor(
                compressionThreads, compressionThreads,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(256),
                r -> {
                    // The suffix is the ID of the thread that triggers worker creation, not of the
                    // new worker.
                    Thread t = new Thread(r, "async-compress-" + Thread.currentThread().threadId());
                    // Workers are daemons, so they never keep the JVM alive; close is what waits
                    // for queued work.
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
    }

    public AsyncCompressionEngine(WriteAheadLog wal, NativeStorageIO storageIO,
                                  NativeStorageIO.StorageHandle storageHandle,
                                  long initialFilePosition, FlushCallback flushCallback) {
        // By default there is one compression thread per processor, and the WAL is compacted every
        // 100 commits.
        this(wal, storageIO, storageHandle, initialFilePosition,
                Runtime.getRuntime().availableProcessors(), 100, flushCallback);
    }

    /**
     * Submit a batch for async compression.
     * The batch is WAL-appended first (durable), then sent to compression pipeline.
     *
     * @return a future that completes when the batch is fully persisted
     */
    public CompletableFuture<byte[]> submitAsync(byte[] batchData, int eventCount) throws IOException {
        // Step 1: WAL append (synchronous), counted as pending under the lock that WAL compaction
        // takes, so compaction never runs between the two.
        final long walSeq;
        synchronized (this) {
            walSeq = wal.append(batchData, eventCount);
            pendingCompressions.incrementAndGet();
        }
        // Bytes are counted only after the WAL append succeeds; if the append throws, nothing is
        // queued or counted.
        totalBytesIn.addAndGet(batchData.length);

        // Step 2: Async compression pipeline
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        // Several workers run at once, so batches may reach the segment file in a different order
        // from submission.
        compressionPool.submit(() -> {
            try {
                byte[] compressed = compressAndFlush(batchData, eventCount, walSeq);
                future.complete(compressed);
            } catch (Exception e) {
                totalCompressionFailures.incrementAndGet();
                log.error("Async compression failed for WAL seq={}", walSeq, e);
                future.completeExceptionally(e);
            } finally {
                pendingCompressions.decrementAndGet();
            }
        });

        return future;
    }

    /**
     * Submit the remaining bytes of a buffer for async compression.
     * The backing array is reused when it exactly covers the data; otherwise the bytes are copied.
     */
    public CompletableFuture<byte[]> submitAsyncFromBuffer(ByteBuffer buf, int eventCount) throws IOException {
        byte[] data;
        int dataSize = buf.remaining();
        // The array is passed on without copying only when the buffer covers it exactly. Later
        // changes to it by the caller would then alter the queued batch.
        if (buf.hasArray() && buf.arrayOffset() == 0 && buf.position() == 0
                && buf.array().length == dataSize) {
            data = buf.array();
        } else {
            data = new byte[dataSize];
            // The absolute get leaves the buffer's position unchanged.
            buf.get(buf.position(), data, 0, dataSize);
        }
        return submitAsync(data, eventCount);
    }

    /**
     * Replay uncommitted WAL entries on recovery.
     * Call this during startup to recover any partially-flushed data.
     *
     * @return number of batches replayed
     */
    public int replayWal() throws IOException {
        // Replay runs on the calling thread and writes each entry at fresh positions after the
        // current write position.
        List<WriteAheadLog.WalEntry> uncommitted = wal.recover();
        for (WriteAheadLog.WalEntry entry : uncommitted) {
            // Compress and flush this entry synchronously
            compressAndFlush(entry.batchData(), entry.eventCount(), entry.sequence());
            log.info("Replayed WAL entry: seq={}, events={}", entry.sequence(), entry.eventCount());
        }
        if (!uncommitted.isEmpty()) {
            log.info("WAL replay complete: {} entries recovered", uncommitted.size());
        }
        return uncommitted.size();
    }

    /**
     * Wait for all pending compressions to complete.
     */
    public void awaitPendingCompressions(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (pendingCompressions.get() > 0) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) return;
            // Sleeps at most 1 ms per check. On timeout it returns silently, so callers must read
            // getPendingCompressions to tell the difference.
            Thread.sleep(Math.min(1, TimeUnit.NANOSECONDS.toMillis(remaining)));
        }
    }

    // ---- Metrics ----

    public long getPendingCompressions() { return pendingCompressions.get(); }
    public long getTotalCompressed() { return totalCompressed.get(); }
    public long getTotalBytesIn() { return totalBytesIn.get(); }
    public long getTotalBytesOut() { return totalBytesOut.get(); }
    public long getSegmentWritePosition() { return segmentWritePosition.get(); }
    public long getTotalCompressionFailures() { return totalCompressionFailures.get(); }

    public double getCompressionRatio() {
        long in = totalBytesIn.get();
        // For example, 1000 bytes in and 250 out gives 0.25. Input is counted at submit and output
        // at completion, so the ratio reads low while work is pending.
        return in > 0 ? (double) totalBytesOut.get() / in : 0.0;
    }

    @Override
    public void close() throws IOException {
        compressionPool.shutdown();
        try {
            // Queued tasks get up to 30 seconds before being interrupted; the WAL is closed only
            // after this wait.
            if (!compressionPool.awaitTermination(30, TimeUnit.SECONDS)) {
                compressionPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            compressionPool.shutdownNow();
            Thread.currentThread().interrupt();
        }
        wal.close();
        log.info("AsyncCompressionEngine stopped (compressed={}, bytesIn={}, bytesOut={}, ratio={})",
                totalCompressed.get(), totalBytesIn.get(), totalBytesOut.get(),
                String.format("%.2f", getCompressionRatio()));
    }

    // ---- Internal ----

    private byte[] compressAndFlush(byte[] batchData, int eventCount, long walSequence) throws IOException {
        // Step 3: Compress
        byte[] compressed = BatchCompressor.compress(batchData, eventCount);

        // Step 4: pwrite compressed data to segment file (no append interference)
        long filePosition = segmentWritePosition.getAndAdd(compressed.length);
        // Data is fsynced before the WAL commit, so every committed entry is on disk. A crash
        // between the two leaves the entry uncommitted, and replay writes it again.
        storageIO.pwriteAndFsync(storageHandle, compressed, filePosition);

        // Step 5: Commit WAL entry
        wal.commit(walSequence);
        totalCompressed.incrementAndGet();
        totalBytesOut.addAndGet(compressed.length);

        // Step 6: WAL compaction every N commits
        long count = commitsSinceCompaction.incrementAndGet();
        // The count is shared across all workers; reaching the threshold resets it and truncates
        // the WAL, but only while this is the one batch in flight: any other may be uncommitted.
        synchronized (this) {
            if (count >= compactionThreshold && pendingCompressions.get() == 1) {
                commitsSinceCompaction.set(0);
                wal.truncate();
                log.debug("WAL compacted after {} commits", count);
            }
        }

        // Notify callback
        if (flushCallback != null) {
            // The callback runs on whichever thread did the flush. If it throws, the future fails
            // even though the data is already committed.
            flushCallback.onFlushed(walSequence, compressed, eventCount, filePosition);
        }

        log.debug("Async compressed: seq={}, {} events, {} -> {} bytes (ratio {})",
                walSequence, eventCount, batchData.length, compressed.length,
                String.format("%.2f", (double) compressed.length / batchData.length));

        return compressed;
    }

    @FunctionalInterface
    public interface FlushCallback {
        void onFlushed(long walSequence, byte[] compressedData, int eventCount, long filePosition);
    }
}
