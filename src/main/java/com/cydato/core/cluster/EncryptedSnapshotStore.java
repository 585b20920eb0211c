package com.cydato.core.cluster;

import com.cydato.core.partition.SlotRange;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory store for the latest encrypted snapshot of the controller metadata state.
 *
 * <p>Plaintext is cached for a configurable TTL (default 100ms) instead of
 * being cached indefinitely.
 *
 * <p>Snapshot updates take the write lock and decryption takes the read lock of a
 * {@link ReentrantReadWriteLock}.
 */
public final class EncryptedSnapshotStore {

    private static final Logger log = LoggerFactory.getLogger(EncryptedSnapshotStore.class);

    /** Default plaintext cache TTL in milliseconds. */
    public static final long DEFAULT_CACHE_TTL_MS = 100;

    private final SnapshotEncryption encryption;
    private final long cacheTtlMs;

    // Encrypted snapshot storage (in-memory)
    private volatile byte[] encryptedData;
    /**
     * This is -1 until the first store, then the version of the last stored snapshot.
     */
    private final AtomicLong storedEpoch = new AtomicLong(-1);

    // Cached plaintext with TTL expiration
    private volatile ControllerState.ControllerSnapshot cachedPlaintext;
    private volatile long cacheExpiry;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public EncryptedSnapshotStore() {
        this(new SnapshotEncryption(), DEFAULT_CACHE_TTL_MS);
    }

    public EncryptedSnapshotStore(long cacheTtlMs) {
        this(new SnapshotEncryption(), cacheTtlMs);
    }

    EncryptedSnapshotStore(SnapshotEncryption encryption, long cacheTtlMs) {
        this.encryption = encryption;
        this.cacheTtlMs = cacheTtlMs;
        log.info("EncryptedSnapshotStore initialized (cacheTtlMs={})", cacheTtlMs);
    }

    /**
     * Store a snapshot: serialize, encrypt, and cache.
     */
    public void store(ControllerState.ControllerSnapshot snapshot) {
        // The write lock keeps a store from running while a load decrypts under the read lock, so
        // encryptedData, storedEpoch and the cache change together.
        lock.writeLock().lock();
        try {
            byte[] serialized = ControllerWireProtocol.serializeSnapshot(snapshot);
            // serialized is wiped only after encrypt has consumed it. The cache then holds the
            // caller's snapshot object itself.
            encryptedData = encryption.encrypt(serialized);
            storedEpoch.set(snapshot.version());

            // Cache plaintext with TTL
            cachedPlaintext = snapshot;
            // The TTL in milliseconds is converted to nanoTime units; the default of 100 ms puts
            // the expiry 100_000_000 ns ahead.
            cacheExpiry = System.nanoTime() + cacheTtlMs * 1_000_000;

            // Wipe plaintext buffer
            SnapshotEncryption.wipe(serialized);

            log.trace("Snapshot stored encrypted (epoch={}, size={})", snapshot.version(), encryptedData.length);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Load the latest snapshot: decrypt (or return cached plaintext).
     *
     * @return the decrypted snapshot, or null if no snapshot is stored
     */
    public ControllerState.ControllerSnapshot load() {
        // Fast path: check cache
        ControllerState.ControllerSnapshot cached = cachedPlaintext;
        // A cache hit returns without locking and never decrypts.
        if (cached != null && System.nanoTime() < cacheExpiry) {
            return cached;
        }

        // Captured before locking, so the decrypt below uses this array even if a store replaces
        // encryptedData meanwhile.
        byte[] encrypted = encryptedData;
        if (encrypted == null) {
            return null;
        }

        // Slow path: decrypt
        lock.readLock().lock();
        try {
            // Double-check after acquiring read lock
            cached = cachedPlaintext;
            // Another loader may have refilled the cache while this thread waited, which saves a
            // second decrypt.
            if (cached != null && System.nanoTime() < cacheExpiry) {
                return cached;
            }

            byte[] decrypted = encryption.decrypt(encrypted);
            ControllerState.ControllerSnapshot snapshot =
                    ControllerWireProtocol.deserializeSnapshot(decrypted);

            // Update cache
            cachedPlaintext = snapshot;
            cacheExpiry = System.nanoTime() + cacheTtlMs * 1_000_000;

            // Wiped only after deserializeSnapshot has copied every string and blob out of it.
            SnapshotEncryption.wipe(decrypted);
            return snapshot;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get the epoch of the stored snapshot.
     */
    public long getEpoch() {
        return storedEpoch.get();
    }

    /**
     * Check if a snapshot is available.
     */
    public boolean hasSnapshot() {
        return encryptedData != null;
    }

    /**
     * Get topics from the stored snapshot.
     */
    public Map<String, Integer> getTopics() {
        // Each getter goes through load, so it may decrypt once the TTL has passed, and returns an
        // empty collection when nothing is stored.
        ControllerState.ControllerSnapshot snapshot = load();
        return snapshot != null ? snapshot.topics() : Map.of();
    }

    /**
     * Get active brokers from the stored snapshot.
     */
    public Set<String> getActiveBrokers() {
        ControllerState.ControllerSnapshot snapshot = load();
        return snapshot != null ? snapshot.activeBrokers() : Set.of();
    }

    /**
     * Get slot assignments from the stored snapshot.
     */
    public List<SlotRange> getSlotRanges() {
        ControllerState.ControllerSnapshot snapshot = load();
        return snapshot != null ? snapshot.slotRanges() : List.of();
    }

    /**
     * Get config from the stored snapshot.
     */
    public Map<String, String> getConfig() {
        ControllerState.ControllerSnapshot snapshot = load();
        return snapshot != null ? snapshot.config() : Map.of();
    }

    /**
     * Force expiration of the plaintext cache.
     */
    public void expirePlaintextCache() {
        // Clearing the reference alone forces the next load to decrypt; the stored ciphertext is
        // kept.
        cachedPlaintext = null;
        cacheExpiry = 0;
    }

    /**
     * Get the size of the encrypted snapshot data.
     */
    public int getEncryptedSize() {
        byte[] data = encryptedData;
        return data != null ? data.length : 0;
    }
}
