package com.cydato.core.storage.tiered;

import com.cydato.common.util.Preconditions;
import com.cydato.core.storage.BatchCompressor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background service that scans for sealed segments eligible for
 * offloading to the remote object storage tier.
 *
 * <p>Runs on a configurable interval.
 * For each sealed segment that hasn't been offloaded yet:
 *
 * <ol>
 *   <li>Upload the .log file to the object store</li>
 *   <li>Upload the .index and .timeindex files to the object store</li>
 *   <li>Record the segment as offloaded</li>
 * </ol>
 *
 * <p>When compression is enabled, the .log data is compressed (LZ4)
 * before upload.
 *
 * @see BatchCompressor
 */
public class SegmentOffloader implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(SegmentOffloader.class);

    private final ObjectStoreClient objectStore;
    /** Uploads the .log data, in parts when it is larger than one part. */
    private final MultiPartUploader uploader;
    private final String bucket;
    private final String clusterPrefix;
    /**
     * A single thread means scans never run concurrently with each other. The thread is a daemon
     * so it does not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * One virtual thread per offload, with no cap on how many run at once.
     */
    private final ExecutorService uploadExecutor;

    // Metrics
    private final AtomicLong segmentsOffloaded = new AtomicLong(0);
    private final AtomicLong bytesOffloaded = new AtomicLong(0);
    private final AtomicLong inFlight = new AtomicLong(0);

    /** Whether to compress segments before uploading. */
    private final boolean compressBeforeUpload;

    /** Cumulative raw bytes before compression. */
    private final AtomicLong bytesBeforeCompression = new AtomicLong(0);

    /** Cumulative compressed bytes after compression. */
    private final AtomicLong bytesAfterCompression = new AtomicLong(0);

    /**
     * Creates a segment offloader with compression enabled by default.
     *
     * @param objectStore   the remote object store client
     * @param bucket        the target bucket for segment uploads
     * @param clusterPrefix the cluster prefix for key namespacing
     */
    public SegmentOffloader(ObjectStoreClient objectStore, String bucket, String clusterPrefix) {
        this(objectStore, bucket, clusterPrefix, true);
    }

    /**
     * Creates a segment offloader with configurable compression.
     *
     * @param objectStore        the remote object store client
     * @param bucket             the target bucket for segment uploads
     * @param clusterPrefix      the cluster prefix for key namespacing
     * @param compressBeforeUpload whether to LZ4-compress segments before upload (default: true)
     */
    public SegmentOffloader(ObjectStoreClient objectStore, String bucket, String clusterPrefix,
                            boolean compressBeforeUpload) {
        this.objectStore = Preconditions.requireNonNull(objectStore, "objectStore");
        this.uploader = new MultiPartUploader(objectStore);
        this.bucket = Preconditions.requireNonBlank(bucket, "bucket");
        this.clusterPrefix = Preconditions.requireNonBlank(clusterPrefix, "clusterPrefix");
        this.compressBeforeUpload = compressBeforeUpload;

        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "segment-offloader-scheduler");
            t.setDaemon(true);
            return t;
        });

        this.uploadExecutor = Executors.newVirtualThreadPerTaskExecutor();
    }

    /**
     * Starts the background scanning schedule.
     *
     * @param scanIntervalMs interval between scans in milliseconds
     */
    public void start(long scanIntervalMs) {
        // The first scan starts after one full interval. A long scan delays the next one rather
        // than overlapping it. A non-positive interval makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        scheduler.scheduleAtFixedRate(this::scanAndOffload, scanIntervalMs, scanIntervalMs, TimeUnit.MILLISECONDS);
        log.info("Segment offloader started (bucket={}, prefix={}, provider={}, interval={}ms)",
                bucket, clusterPrefix, objectStore.providerName(), scanIntervalMs);
    }

    /**
     * Offloads a single sealed segment to the object store.
     * Compresses segment data with LZ4 before upload when compression is enabled.
     *
     * @param topic      topic name
     * @param partition  partition ID
     * @param baseOffset segment base offset
     * @param segmentDir local directory containing segment files
     * @return future that completes when all files are uploaded
     */
    public CompletableFuture<Void> offloadSegment(String topic, int partition,
                                                    long baseOffset, Path segmentDir) {
        // Incremented on the caller's thread so queued work is counted too. The finally block
        // below balances it.
        inFlight.incrementAndGet();

        // Zero-padded to 20 digits: baseOffset 42 becomes 00000000000000000042.
        String baseName = String.format("%020d", baseOffset);
        // Example key: prefix/topic/3/00000000000000000042, with the file suffix appended at
        // upload.
        String keyPrefix = String.join("/", clusterPrefix, topic,
                String.valueOf(partition), baseName);

        return CompletableFuture.runAsync(() -> {
            try {
                // Upload .log file (with optional compression)
                Path logFile = segmentDir.resolve(baseName + ".log");
                // Each missing file is skipped. The segment still counts as offloaded even if none
                // of the three files exist.
                if (Files.exists(logFile)) {
                    // The whole file is read into memory before upload.
                    byte[] rawData = Files.readAllBytes(logFile);

                    if (compressBeforeUpload) {
                        // Compress segment data with LZ4
                        byte[] compressed = BatchCompressor.compress(rawData, 0);
                        // The ratio counters change only on this path, so with compression off
                        // they stay at zero.
                        bytesBeforeCompression.addAndGet(rawData.length);
                        bytesAfterCompression.addAndGet(compressed.length);

                        // Upload compressed data with .lz4 suffix
                        uploader.upload(bucket, keyPrefix + ".log.lz4", compressed).join();
                        // For the log file, bytesOffloaded counts compressed bytes, not raw ones.
                        bytesOffloaded.addAndGet(compressed.length);

                        log.debug("Compressed segment log {}/{}/{}: {}",
                                topic, partition, baseOffset,
                                BatchCompressor.describe(rawData.length, compressed.length));
                    } else {
                        // Upload raw (no compression)
                        uploader.upload(bucket, keyPrefix + ".log", rawData).join();
                        bytesOffloaded.addAndGet(rawData.length);
                    }
                }

                // Upload .index file
                Path indexFile = segmentDir.resolve(baseName + ".index");
                if (Files.exists(indexFile)) {
                    byte[] data = Files.readAllBytes(indexFile);
                    objectStore.upload(bucket, keyPrefix + ".index", data).join();
                    bytesOffloaded.addAndGet(data.length);
                }

                // Upload .timeindex file
                Path timeIndexFile = segmentDir.resolve(baseName + ".timeindex");
                if (Files.exists(timeIndexFile)) {
                    byte[] data = Files.readAllBytes(timeIndexFile);
                    objectStore.upload(bucket, keyPrefix + ".timeindex", data).join();
                    bytesOffloaded.addAndGet(data.length);
                }

                // Reached only after every file that exists has been uploaded.
                segmentsOffloaded.incrementAndGet();
                log.info("Offloaded segment {}/{}/{} to {}/{} (compressed={})",
                        topic, partition, baseOffset, bucket, keyPrefix, compressBeforeUpload);

            } catch (IOException e) {
                // Only file-read failures are logged here. They are rethrown unchecked so the
                // returned future completes exceptionally.
                log.error("Failed to offload segment {}/{}/{}: {}",
                        topic, partition, baseOffset, e.getMessage());
                throw new RuntimeException("Segment offload failed", e);
            } finally {
                // Runs on success and on every failure, so the in-flight count returns to its
                // prior value.
                inFlight.decrementAndGet();
            }
        }, uploadExecutor);
    }

    /**
     * @return total number of segments offloaded
     */
    public long getSegmentsOffloaded() {
        return segmentsOffloaded.get();
    }

    /**
     * @return total bytes offloaded
     */
    public long getBytesOffloaded() {
        return bytesOffloaded.get();
    }

    /**
     * @return number of in-flight offload operations
     */
    public long getInFlightCount() {
        return inFlight.get();
    }

    /**
     * Returns whether segment compression is enabled.
     *
     * @return true if segments are compressed before upload
     */
    public boolean isCompressionEnabled() {
        return compressBeforeUpload;
    }

    /**
     * Returns the cumulative compression ratio for all offloaded segments.
     * Ratio = compressed / raw. Lower is better.
     *
     * @return compression ratio, or 1.0 if no data offloaded yet
     */
    public double getCompressionRatio() {
        long before = bytesBeforeCompression.get();
        // Returns 1.0 until compressed data exists, which includes the whole time compression is
        // off.
        if (before == 0) return 1.0;
        return (double) bytesAfterCompression.get() / before;
    }

    /**
     * @return total raw (uncompressed) bytes before compression
     */
    public long getBytesBeforeCompression() {
        return bytesBeforeCompression.get();
    }

    /**
     * @return total compressed bytes after compression
     */
    public long getBytesAfterCompression() {
        return bytesAfterCompression.get();
    }

    @Override
    public void close() {
        // shutdown stops further scans, but uploads already submitted keep running.
        scheduler.shutdown();
        uploadExecutor.shutdown();
        try {
            // The awaitTermination results are ignored, so close returns after at most about 40
            // seconds even if uploads are still running.
            scheduler.awaitTermination(10, TimeUnit.SECONDS);
            uploadExecutor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // On interrupt, both executors are stopped immediately and the interrupt flag is
            // restored.
            scheduler.shutdownNow();
            uploadExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        log.info("Segment offloader stopped (offloaded: {} segments, {} bytes)",
                segmentsOffloaded.get(), bytesOffloaded.get());
    }

    /**
     * Provider interface for discovering sealed segments eligible for offloading.
     */
    @FunctionalInterface
    public interface SegmentSource {
        /**
         * Returns all sealed segments that are candidates for offloading.
         * Called periodically by the background scheduler.
         *
         * @return list of sealed segment metadata
         */
        List<SegmentRef> getSealedSegments();
    }

    /**
     * Lightweight reference to a sealed segment for offloading.
     *
     * @param topic      topic name
     * @param partition  partition ID
     * @param baseOffset segment base offset
     * @param segmentDir local directory containing the segment files
     */
    public record SegmentRef(String topic, int partition, long baseOffset, Path segmentDir) {}

    /** Tracks which segments have already been offloaded to avoid duplicate uploads. */
    private final Set<String> offloadedSegments =
            ConcurrentHashMap.newKeySet();

    /** Segments whose offload has been submitted but has not yet completed. */
    private final Set<String> pendingSegments = ConcurrentHashMap.newKeySet();

    /** Optional source of sealed segments (set via setSegmentSource). */
    private volatile SegmentSource segmentSource;

    /**
     * Sets the segment source for automatic scanning.
     *
     * @param source provider of sealed segments
     */
    public void setSegmentSource(SegmentSource source) {
        this.segmentSource = source;
    }

    /**
     * Returns the set of segment keys that have been successfully offloaded.
     *
     * @return unmodifiable set of offloaded segment keys (format: topic/partition/baseOffset)
     */
    public Set<String> getOffloadedSegments() {
        // A read-only view, not a copy: it reflects segments added later.
        return Collections.unmodifiableSet(offloadedSegments);
    }

    /**
     * Scans for sealed segments eligible for upload to the object store.
     *
     * <p>When a {@link SegmentSource} is configured, this method queries it for
     * sealed segments and offloads any that haven't been uploaded yet. Uploaded
     * segments are tracked in {@link #offloadedSegments} to prevent duplicates.
     */
    private void scanAndOffload() {
        // The volatile field is read once so the whole scan uses the same source even if it is
        // replaced meanwhile.
        SegmentSource source = this.segmentSource;
        if (source == null) {
            log.trace("Segment offloader scan skipped: no segment source configured");
            return;
        }

        // Catches everything because an exception escaping a scheduleAtFixedRate task cancels all
        // later runs.
        try {
            List<SegmentRef> sealed = source.getSealedSegments();

            int submitted = 0;
            for (SegmentRef ref : sealed) {
                // Same topic/partition/baseOffset format that getOffloadedSegments documents.
                String key = ref.topic() + "/" + ref.partition() + "/" + ref.baseOffset();

                // Skip segments already offloaded or still uploading
                if (offloadedSegments.contains(key) || !pendingSegments.add(key)) {
                    continue;
                }

                // offloadSegment is asynchronous, so the scan submits work and moves on without
                // waiting.
                offloadSegment(ref.topic(), ref.partition(), ref.baseOffset(), ref.segmentDir())
                        .whenComplete((v, ex) -> {
                            if (ex == null) {
                                // A key is added only after a successful upload. A failed segment
                                // is offered again on a later scan.
                                offloadedSegments.add(key);
                            } else {
                                log.warn("Segment offload failed for {}: {}", key, ex.getMessage());
                            }
                            pendingSegments.remove(key);
                        });
                // Counts submissions in this scan, not completed uploads.
                submitted++;
            }

            if (submitted > 0) {
                log.info("Segment offloader: submitted {} new segments for offload "
                                + "(total offloaded: {}, in-flight: {})",
                        submitted, segmentsOffloaded.get(), inFlight.get());
            } else {
                log.trace("Segment offloader scan: no new segments to offload (in-flight: {})",
                        inFlight.get());
            }
        } catch (Exception e) {
            log.error("Segment offloader scan error: {}", e.getMessage());
        }
    }
}
