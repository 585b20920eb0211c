package com.cydato.core.storage.tiered;

import com.cydato.common.util.Preconditions;

import java.util.LinkedHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local cache for segments downloaded from the remote object store.
 *
 * <h3>Predictive Prefetching</h3>
 * <p>When a segment is fetched from the object store, the cache
 * proactively prefetches the next sequential segment in the background.
 * This warms the cache for sequential consumers.
 *
 * <p>The prefetch is fire-and-forget: it runs in the background and
 * does not block the caller's read path.
 */
public class SegmentCache {

    private static final Logger log = LoggerFactory.getLogger(SegmentCache.class);

    /** Default maximum cache size in bytes (256 MB). */
    public static final long DEFAULT_MAX_CACHE_SIZE_BYTES = 256 * 1024 * 1024L;

    private final long maxCacheSizeBytes;
    /**
     * Guards the map and every size change. An access-ordered LinkedHashMap changes its order on
     * get, so reads must hold the lock too.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final LinkedHashMap<String, byte[]> cache;
    /**
     * Changed only while holding the lock. It stays atomic so getCacheSizeBytes can read it
     * without locking. It equals the sum of the cached array lengths.
     */
    private final AtomicLong currentSizeBytes = new AtomicLong(0);

    // Metrics
    private final AtomicLong cacheHits = new AtomicLong(0);
    private final AtomicLong cacheMisses = new AtomicLong(0);
    private final AtomicLong prefetchCount = new AtomicLong(0);

    /** Background prefetch executor — virtual threads for lightweight tasks. */
    private final ExecutorService prefetchExecutor = Executors.newThreadPerTaskExecutor(
            Thread.ofVirtual().name("segment-prefetch-", 0).factory());

    /** Whether predictive prefetching is enabled. */
    private volatile boolean prefetchEnabled = true;

    /** Locates the next segment to prefetch (setNextSegment). */
    private volatile NextSegment nextSegment;

    public SegmentCache() {
        this(DEFAULT_MAX_CACHE_SIZE_BYTES);
    }

    public SegmentCache(long maxCacheSizeBytes) {
        // Zero or negative is rejected. With a limit of zero, every put would first empty the
        // whole cache.
        if (maxCacheSizeBytes <= 0) {
            throw new IllegalArgumentException(
                    "maxCacheSizeBytes must be positive, got: " + maxCacheSizeBytes);
        }
        this.maxCacheSizeBytes = maxCacheSizeBytes;
        // The third argument true puts the least recently accessed entry first in iteration order,
        // and evictUntilFits relies on that.
        this.cache = new LinkedHashMap<>(64, 0.75f, true); // access-order for LRU
        // Integer division by 1 MiB, so a limit below 1 MiB is logged as 0.
        log.info("Segment cache initialized (maxSize={} MB, prefetch=enabled)",
                maxCacheSizeBytes / (1024 * 1024));
    }

    /**
     * Gets a cached segment, or loads it from the remote store via the provided function.
     *
     * <p>After a cache miss + load, spawns a background prefetch for the
     * next sequential segment (its base offset from {@link #setNextSegment}).
     *
     * @param topic      topic name
     * @param partition  partition ID
     * @param baseOffset segment base offset
     * @param loader     function to load from remote store on cache miss
     * @return the segment data (from cache or freshly loaded)
     */
    public byte[] getOrLoad(String topic, int partition, long baseOffset,
                             Function<Long, byte[]> loader) {
        // Key format is topic/partition/baseOffset, the same as the prefetch keys built below.
        String key = buildKey(topic, partition, baseOffset);

        // Check cache first
        byte[] data = getFromCache(key);
        // Returns the array held in the map itself, so callers share it with the cache.
        if (data != null) {
            return data;
        }

        // Cache miss — load from remote
        data = loader.apply(baseOffset);
        // A null result is neither cached nor followed by a prefetch, so the next call for this
        // key loads again and counts another miss.
        if (data != null) {
            putInCache(key, data);

            // Predictive prefetch: warm the cache for the next sequential segment
            if (prefetchEnabled) {
                // The next segment's base offset, or -1 when there is none (or no locator).
                long nextOffset = nextSegmentBase(topic, partition, baseOffset);
                String nextKey = buildKey(topic, partition, nextOffset);
                // containsKey does not change access order or the hit and miss counters, so this
                // check does not disturb LRU order.
                if (nextOffset >= 0 && !containsKey(nextKey)) {
                    // Counts prefetches submitted, not ones that succeeded.
                    prefetchCount.incrementAndGet();
                    // The caller does not wait for this task. Its result goes through putInCache,
                    // so it can evict other entries.
                    prefetchExecutor.submit(() -> {
                        try {
                            byte[] nextData = loader.apply(nextOffset);
                            if (nextData != null) {
                                putInCache(nextKey, nextData);
                                log.debug("Prefetched segment {}", nextKey);
                            }
                        } catch (Exception e) {
                            log.trace("Prefetch failed for {}: {}", nextKey, e.getMessage());
                        }
                    });
                }
            }
        }
        return data;
    }

    /**
     * Async variant of {@link #getOrLoad} — loads from remote on cache miss
     * without blocking the caller.
     *
     * @param topic      topic name
     * @param partition  partition ID
     * @param baseOffset segment base offset
     * @param asyncLoader async function to load from remote store on cache miss
     * @return CompletableFuture with segment data
     */
    public CompletableFuture<byte[]> getOrLoadAsync(String topic, int partition, long baseOffset,
                                                      Function<Long, CompletableFuture<byte[]>> asyncLoader) {
        String key = buildKey(topic, partition, baseOffset);

        // Check cache first (non-blocking)
        byte[] cached = getFromCache(key);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        // Cache miss — load from remote asynchronously
        return asyncLoader.apply(baseOffset).thenApply(data -> {
            if (data != null) {
                putInCache(key, data);

                // Predictive prefetch
                if (prefetchEnabled) {
                    long nextOffset = nextSegmentBase(topic, partition, baseOffset);
                    String nextKey = buildKey(topic, partition, nextOffset);
                    if (nextOffset >= 0 && !containsKey(nextKey)) {
                        prefetchCount.incrementAndGet();
                        // This prefetch runs through asyncLoader rather than prefetchExecutor. Its
                        // future is not chained into the returned one.
                        asyncLoader.apply(nextOffset).thenAccept(nextData -> {
                            if (nextData != null) {
                                putInCache(nextKey, nextData);
                                log.debug("Async prefetched segment {}", nextKey);
                            }
                        }).exceptionally(ex -> {
                            log.trace("Async prefetch failed for {}: {}", nextKey, ex.getMessage());
                            // Returning null ends the chain normally, so a prefetch failure stays
                            // unreported.
                            return null;
                        });
                    }
                }
            }
            return data;
        });
    }

    /**
     * Gets a segment from cache only (no loading).
     *
     * @return the cached segment data, or null if not cached
     */
    public byte[] get(String topic, int partition, long baseOffset) {
        // A lookup here counts as a hit or a miss, the same as in getOrLoad.
        return getFromCache(buildKey(topic, partition, baseOffset));
    }

    /**
     * Puts segment data into the cache.
     *
     * @param topic      topic name
     * @param partition  partition ID
     * @param baseOffset segment base offset
     * @param data       segment data bytes
     */
    public void put(String topic, int partition, long baseOffset, byte[] data) {
        Preconditions.requireNonNull(data, "data");
        // Data larger than the whole limit is refused here. Otherwise eviction would empty the
        // cache and the limit would still be exceeded.
        if (data.length > maxCacheSizeBytes) {
            log.warn("Segment data ({} bytes) exceeds max cache size, not caching",
                    data.length);
            return;
        }
        putInCache(buildKey(topic, partition, baseOffset), data);
    }

    /**
     * Evicts a segment from the cache.
     *
     * @param topic      topic name
     * @param partition  partition ID
     * @param baseOffset segment base offset
     */
    public void evict(String topic, int partition, long baseOffset) {
        String key = buildKey(topic, partition, baseOffset);
        lock.lock();
        try {
            // Removing an absent key changes nothing, and the size drops only for a key that was
            // present.
            byte[] removed = cache.remove(key);
            if (removed != null) {
                currentSizeBytes.addAndGet(-removed.length);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Clears the entire cache.
     */
    public void clear() {
        lock.lock();
        try {
            cache.clear();
            // The size is reset together with the map under the lock. The hit, miss and prefetch
            // counters keep their values.
            currentSizeBytes.set(0);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Enables or disables predictive prefetching.
     *
     * @param enabled true to enable, false to disable
     */
    public void setPrefetchEnabled(boolean enabled) {
        this.prefetchEnabled = enabled;
    }

    /**
     * Sets how the base offset of the segment after a given one is found, for prefetching;
     * without it nothing is prefetched.
     */
    public void setNextSegment(NextSegment nextSegment) {
        this.nextSegment = nextSegment;
    }

    /** Finds the base offset of the segment after {@code baseOffset}, or -1 when there is none. */
    @FunctionalInterface
    public interface NextSegment {
        long after(String topic, int partition, long baseOffset);
    }

    private long nextSegmentBase(String topic, int partition, long baseOffset) {
        NextSegment locator = this.nextSegment;
        try {
            return locator == null ? -1 : locator.after(topic, partition, baseOffset);
        } catch (Exception e) {
            log.trace("No next segment after {}/{}/{}: {}", topic, partition, baseOffset, e.getMessage());
            return -1;
        }
    }

    /**
     * @return true if predictive prefetching is enabled
     */
    public boolean isPrefetchEnabled() {
        return prefetchEnabled;
    }

    // ---- Metrics ----

    public long getCacheHits() { return cacheHits.get(); }
    public long getCacheMisses() { return cacheMisses.get(); }
    public long getCacheSizeBytes() { return currentSizeBytes.get(); }
    public long getMaxCacheSizeBytes() { return maxCacheSizeBytes; }
    public long getPrefetchCount() { return prefetchCount.get(); }

    public int getCacheEntryCount() {
        lock.lock();
        try {
            return cache.size();
        } finally {
            lock.unlock();
        }
    }

    public double getCacheHitRate() {
        long hits = cacheHits.get();
        long total = hits + cacheMisses.get();
        // With no lookups yet this returns 0.0 instead of NaN. For example, 3 hits and 1 miss give
        // 0.75.
        return total == 0 ? 0.0 : (double) hits / total;
    }

    // ---- Private ----

    private byte[] getFromCache(String key) {
        lock.lock();
        try {
            // get moves the entry to the most-recently-used end.
            byte[] data = cache.get(key);
            if (data != null) {
                cacheHits.incrementAndGet();
                return data;
            }
        } finally {
            lock.unlock();
        }
        // Counted after the lock is released, so this counter can briefly lag the map.
        cacheMisses.incrementAndGet();
        return null;
    }

    private void putInCache(String key, byte[] data) {
        if (data.length > maxCacheSizeBytes) {
            log.warn("Segment data ({} bytes) exceeds max cache size, not caching",
                    data.length);
            return;
        }
        lock.lock();
        try {
            // The old value is removed first so its length leaves the size before the fit check.
            // Re-inserting also places the key at the most-recently-used end.
            byte[] existing = cache.remove(key);
            if (existing != null) {
                currentSizeBytes.addAndGet(-existing.length);
            }

            // Runs before put so the new entry can never be picked as the eldest.
            evictUntilFits(data.length);

            cache.put(key, data);
            currentSizeBytes.addAndGet(data.length);
        } finally {
            lock.unlock();
        }
    }

    private boolean containsKey(String key) {
        lock.lock();
        try {
            return cache.containsKey(key);
        } finally {
            lock.unlock();
        }
    }

    private void evictUntilFits(long needed) {
        // Example: with a limit of 100, current size 90 and needed 30, entries are evicted until
        // the size is 70 or less. The loop also stops once the map is empty.
        while (currentSizeBytes.get() + needed > maxCacheSizeBytes && !cache.isEmpty()) {
            // In access order the first entry is the least recently used.
            var eldest = cache.entrySet().iterator().next();
            cache.remove(eldest.getKey());
            currentSizeBytes.addAndGet(-eldest.getValue().length);
            log.trace("LRU eviction: {} ({} bytes)", eldest.getKey(), eldest.getValue().length);
        }
    }

    private static String buildKey(String topic, int partition, long baseOffset) {
        return topic + "/" + partition + "/" + baseOffset;
    }
}
