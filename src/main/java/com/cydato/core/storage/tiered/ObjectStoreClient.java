package com.cydato.core.storage.tiered;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * <p>Abstraction for cloud object storage operations used by the tiered storage
 * engine. The engine depends only on this interface.</p>
 *
 * <p>All methods are asynchronous and return {@link CompletableFuture}s.</p>
 */
public interface ObjectStoreClient {

    /**
     * Uploads data to a bucket/key. If the object already exists, it is overwritten.
     *
     * @param bucket destination bucket
     * @param key    object key (path within bucket)
     * @param data   byte array to upload
     * @return future completing when the upload is acknowledged
     */
    CompletableFuture<Void> upload(String bucket, String key, byte[] data);

    /**
     * Downloads the full contents of an object.
     *
     * @param bucket source bucket
     * @param key    object key
     * @return future completing with the object's byte contents
     */
    CompletableFuture<byte[]> download(String bucket, String key);

    /**
     * Downloads a byte range from an object (for partial segment reads).
     *
     * @param bucket source bucket
     * @param key    object key
     * @param offset byte offset to start from
     * @param length number of bytes to read
     * @return future completing with the requested byte range
     */
    CompletableFuture<byte[]> downloadRange(String bucket, String key, long offset, long length);

    /**
     * Lists object keys under a given prefix.
     *
     * @param bucket source bucket
     * @param prefix key prefix (e.g. "streamflow-cluster/orders/0/")
     * @return future completing with matching object keys
     */
    CompletableFuture<List<String>> list(String bucket, String prefix);

    /**
     * Deletes a single object.
     *
     * @param bucket target bucket
     * @param key    object key to delete
     * @return future completing when deletion is acknowledged
     */
    CompletableFuture<Void> delete(String bucket, String key);

    /**
     * Checks if an object exists without downloading its content.
     *
     * @param bucket bucket to check
     * @param key    object key
     * @return future completing with true if the object exists
     */
    CompletableFuture<Boolean> exists(String bucket, String key);

    /**
     * Returns the provider name for logging/metrics.
     */
    String providerName();

    /** The HTTP client of the REST clients: HTTP/1.1, a 10 s connect timeout, sending on {@code executor}. */
    static HttpClient httpClient(ExecutorService executor) {
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(10))
                .executor(executor)
                .build();
    }
}
