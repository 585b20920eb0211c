/*
 * Turns a routing key into one of 16384 slots by running a 32-bit MurmurHash2 over the key's UTF-8
 * bytes and masking the result. slotForKey is the public entry point and murmurHash2 does the
 * hashing. Neither method keeps any state, so any thread may call them.
 */
package com.cydato.core.partition;

import java.nio.charset.StandardCharsets;

/**
 * Maps routing keys to the 16384 hash slots with MurmurHash2 over the key's UTF-8 bytes.
 * The hash is fixed (seed included), so every node maps a key to the same slot.
 */
public final class HashSlot {

    /** Number of hash slots (0..16383). */
    private static final int SLOT_COUNT = 16384;

    private static final int SEED = 0x9747b28c;
    private static final int M = 0x5bd1e995;

    private HashSlot() {}

    /**
     * Returns the slot of a key, in [0, 16384). A {@code null} key hashes as
     * the empty string.
     */
    public static int slotForKey(String key) {
        // SLOT_COUNT is a power of two, so the mask keeps the result non-negative and in range.
        return murmurHash2(key) & (SLOT_COUNT - 1);
    }

    /**
     * 32-bit MurmurHash2 of the key's UTF-8 bytes. A {@code null} key hashes as the empty string.
     * The result may be negative.
     */
    public static int murmurHash2(String key) {
        byte[] data = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
        int length = data.length;
        int h = SEED ^ length;
        // tail is the length rounded down to a multiple of 4. For 7 bytes, the loop mixes the
        // block at 0..3, and the 3 bytes left over, starting at index 4, are folded in after the
        // loop.
        int tail = length & ~3;
        for (int i = 0; i < tail; i += 4) {
            // Bytes are assembled little-endian. Each is masked with 0xff so a negative byte does
            // not sign-extend into the higher bits.
            int k = (data[i] & 0xff) | ((data[i + 1] & 0xff) << 8)
                    | ((data[i + 2] & 0xff) << 16) | ((data[i + 3] & 0xff) << 24);
            k *= M;
            k ^= k >>> 24;
            k *= M;
            h *= M;
            h ^= k;
        }
        int rest = length & 3;
        // The three ifs are cumulative: 3 leftover bytes run all of them and 1 runs only the last,
        // so the single multiply happens once for any non-empty tail.
        if (rest == 3) {
            h ^= (data[tail + 2] & 0xff) << 16;
        }
        if (rest >= 2) {
            h ^= (data[tail + 1] & 0xff) << 8;
        }
        if (rest >= 1) {
            h ^= data[tail] & 0xff;
            h *= M;
        }
        // This final mixing spreads the high bits into the low ones, which matters because
        // slotForKey keeps only the low 14 bits.
        h ^= h >>> 13;
        h *= M;
        h ^= h >>> 15;
        return h;
    }
}
