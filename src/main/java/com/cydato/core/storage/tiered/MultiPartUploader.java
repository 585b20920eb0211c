package com.cydato.core.storage.tiered;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Handles multi-part upload for segments larger than a configurable
 * part size (default 50 MB). Splits data into parts, uploads each part,
 * writes a manifest listing the parts and finally uploads the full object.</p>
 *
 * <p>This is a provider-agnostic implementation.</p>
 */
public final class MultiPartUploader {

    private static final Logger log = LoggerFactory.getLogger(MultiPartUploader.class);

    /** Default part size: 50 MB. */
    public static final int DEFAULT_PART_SIZE = 50 * 1024 * 1024;

    /** Minimum part size: 5 MB. */
    public static final int MIN_PART_SIZE = 5 * 1024 * 1024;

    private final ObjectStoreClient client;
    private final int partSize;

    // Metrics
    private long totalPartsUploaded;
    private long totalMultiPartUploads;
    private long totalSingleShotUploads;

    public MultiPartUploader(ObjectStoreClient client) {
        this(client, DEFAULT_PART_SIZE);
    }

    public MultiPartUploader(ObjectStoreClient client, int partSize) {
        this.client = client;
        // Small part sizes are raised to the minimum: a requested 1 MB becomes 5 MB.
        this.partSize = Math.max(partSize, MIN_PART_SIZE);
    }

    /**
     * Uploads data using multi-part upload if it exceeds the part size,
     * or a single upload otherwise.
     *
     * @param bucket the target bucket
     * @param key    the object key
     * @param data   the full segment data
     * @return future that completes when upload is done
     */
    public CompletableFuture<Void> upload(String bucket, String key, byte[] data) {
        // Data of exactly partSize goes in one upload; isMultiPart uses the same boundary.
        if (data.length <= partSize) {
            totalSingleShotUploads++;
            return client.upload(bucket, key, data);
        }

        return uploadMultiPart(bucket, key, data);
    }

    /**
     * Performs the multi-part upload: split → upload parts → manifest → full object.
     */
    private CompletableFuture<Void> uploadMultiPart(String bucket, String key, byte[] data) {
        totalMultiPartUploads++;

        // This is ceiling division: 120 MB with 50 MB parts gives 3 parts, the last one 20 MB.
        int numParts = (data.length + partSize - 1) / partSize;
        log.info("Multi-part upload: key={}, size={}MB, parts={}",
                key, data.length / (1024 * 1024), numParts);

        // Chain parts sequentially
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        List<String> partKeys = new java.util.ArrayList<>();

        for (int i = 0; i < numParts; i++) {
            int offset = i * partSize;
            int length = Math.min(partSize, data.length - offset);
            // Every part is copied before any upload starts, so all copies stay in memory
            // alongside data until the chain ends.
            byte[] partData = new byte[length];
            System.arraycopy(data, offset, partData, 0, length);

            // Four-digit zero padding keeps part keys in numeric order under a sorted listing,
            // e.g. ".part0000" before ".part0010".
            String partKey = key + ".part" + String.format("%04d", i);
            partKeys.add(partKey);
            int partNum = i;

            // thenCompose starts each part only after the previous one completes. A failure skips
            // the remaining parts, the manifest and the full object.
            chain = chain.thenCompose(v -> {
                // This counts when a part's upload starts, not when it succeeds.
                totalPartsUploaded++;
                log.debug("Uploading part {}/{}: key={}, size={}KB",
                        partNum + 1, numParts, partKey, partData.length / 1024);
                return client.upload(bucket, partKey, partData);
            });
        }

        // After all parts are uploaded, write a manifest and the full object
        chain = chain.thenCompose(v -> {
            // Write manifest file listing all parts
            StringBuilder manifest = new StringBuilder();
            // The manifest holds "parts=N", then "totalSize=bytes", then one part key per line in
            // part order.
            manifest.append("parts=").append(numParts).append('\n');
            manifest.append("totalSize=").append(data.length).append('\n');
            for (String pk : partKeys) manifest.append(pk).append('\n');
            return client.upload(bucket, key + ".manifest", manifest.toString().getBytes());
        });

        // The full object is written last, so it appears under key only after all parts and the
        // manifest succeeded.
        chain = chain.thenCompose(v -> {
            // Upload the assembled full object
            return client.upload(bucket, key, data);
        });

        return chain;
    }

    /** Returns true if the data size warrants multi-part upload. */
    public boolean isMultiPart(int dataSize) {
        return dataSize > partSize;
    }

    public long getTotalPartsUploaded() { return totalPartsUploaded; }
    public long getTotalMultiPartUploads() { return totalMultiPartUploads; }
    public long getTotalSingleShotUploads() { return totalSingleShotUploads; }
}
