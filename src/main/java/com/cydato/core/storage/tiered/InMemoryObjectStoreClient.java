/*
 * Keeps objects in one in-memory map keyed by bucket and object key joined by a slash, and answers
 * each storage call with a future that is already complete. Arrays are copied on upload and on
 * full download, so callers and the store never share an array. Download and downloadRange of a
 * missing object fail with ObjectNotFoundException, while delete of a missing key completes
 * normally.
 */
package com.cydato.core.storage.tiered;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>In-memory implementation of {@link ObjectStoreClient} for testing and development.
 * Stores all objects in a {@code ConcurrentHashMap}. Not suitable for production.</p>
 */
public final class InMemoryObjectStoreClient implements ObjectStoreClient {

    private final Map<String, byte[]> store = new ConcurrentHashMap<>();

    /** Composite key: bucket + "/" + objectKey */
    private static String compositeKey(String bucket, String key) {
        // For example, bucket "b" and key "t/0/x.log" are stored under "b/t/0/x.log".
        return bucket + "/" + key;
    }

    @Override
    public CompletableFuture<Void> upload(String bucket, String key, byte[] data) {
        // The copy keeps later writes to the caller's array from changing the stored object.
        store.put(compositeKey(bucket, key), data.clone());
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<byte[]> download(String bucket, String key) {
        byte[] data = store.get(compositeKey(bucket, key));
        if (data == null) {
            return CompletableFuture.failedFuture(
                    new ObjectNotFoundException(bucket, key));
        }
        return CompletableFuture.completedFuture(data.clone());
    }

    @Override
    public CompletableFuture<byte[]> downloadRange(String bucket, String key,
                                                    long offset, long length) {
        byte[] data = store.get(compositeKey(bucket, key));
        if (data == null) {
            return CompletableFuture.failedFuture(
                    new ObjectNotFoundException(bucket, key));
        }
        // The offset is cast to int, and start + length is summed as a long before clamping. For
        // example, 10 bytes with offset 4 and length 100 gives end = min(104, 10) = 10, which
        // returns bytes 4 to 9.
        int start = (int) offset;
        int end = (int) Math.min(start + length, data.length);
        // An offset at or past the end yields an empty array rather than an error from
        // copyOfRange.
        if (start >= data.length) {
            return CompletableFuture.completedFuture(new byte[0]);
        }
        return CompletableFuture.completedFuture(
                Arrays.copyOfRange(data, start, end));
    }

    @Override
    public CompletableFuture<List<String>> list(String bucket, String prefix) {
        String fullPrefix = bucket + "/" + prefix;
        // Matches on the full composite key, then strips "bucket/" so the keys come back sorted
        // and in the same form that upload was given.
        List<String> keys = store.keySet().stream()
                .filter(k -> k.startsWith(fullPrefix))
                .map(k -> k.substring(bucket.length() + 1))
                .sorted()
                .toList();
        return CompletableFuture.completedFuture(keys);
    }

    @Override
    public CompletableFuture<Void> delete(String bucket, String key) {
        store.remove(compositeKey(bucket, key));
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Boolean> exists(String bucket, String key) {
        return CompletableFuture.completedFuture(
                store.containsKey(compositeKey(bucket, key)));
    }

    @Override
    public String providerName() {
        return "in-memory";
    }

    /** Returns the number of objects stored (for test assertions). */
    public int size() {
        return store.size();
    }

    /** Clears all stored objects (for test setup/teardown). */
    public void clear() {
        store.clear();
    }

    /**
     * Thrown when a requested object does not exist in the store.
     */
    public static class ObjectNotFoundException extends RuntimeException {
        public ObjectNotFoundException(String bucket, String key) {
            super("Object not found: %s/%s".formatted(bucket, key));
        }
    }
}
