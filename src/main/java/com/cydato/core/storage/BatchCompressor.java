package com.cydato.core.storage;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built-in LZ4 block compressor with no external compression library.
 * <p>
 * Provides LZ4-compatible block compression/decompression for
 * StreamEvent batches.
 * <p>
 * <strong>Compressed frame layout:</strong>
 * <pre>
 * ┌──────────┬───────────────┬──────────────────┬──────────────┬──────────────────────┐
 * │  4B MAGIC│ 4B COMP_SIZE  │  4B ORIG_SIZE    │ 4B EVT_CNT   │ COMP_SIZE B DATA     │
 * │(LZ4 0x01)│  (big-endian) │  (big-endian)    │ (big-endian) │                      │
 * └──────────┴───────────────┴──────────────────┴──────────────┴──────────────────────┘
 * </pre>
 * <p>
 * <strong>Thread safety:</strong> Uses only thread-local scratch buffers — safe to call from any thread.
 * <p>
 * <strong>Usage:</strong>
 * <pre>{@code
 * byte[] compressed = BatchCompressor.compress(uncompressedBatch, eventCount);
 * byte[] original = BatchCompressor.decompress(compressed);
 * }</pre>
 *
 * @see DirectIOSegment
 */
public final class BatchCompressor {

    /**
     * Logger for this class.
     */
    private static final Logger log = LoggerFactory.getLogger(BatchCompressor.class);

    /** Magic number identifying a compressed frame ("LZ4" in ASCII followed by 0x01). */
    public static final int FRAME_MAGIC = 0x4C5A3401;

    /** Frame header size: magic(4) + compressedSize(4) + originalSize(4) + eventCount(4). */
    public static final int FRAME_HEADER_SIZE = 16;

    /** LZ4 compression constants. */
    private static final int MIN_MATCH = 4;
    /**
     * The offset is written as two little-endian bytes, so 0xFFFF (65535) is the farthest back a
     * match may point.
     */
    private static final int MAX_MATCH_DISTANCE = 0xFFFF;
    /**
     * 16 bits gives 65536 slots. hash4 masks with 0xFFFF, so HASH_LOG and that mask must change
     * together.
     */
    private static final int HASH_LOG = 16;
    private static final int HASH_TABLE_SIZE = 1 << HASH_LOG;
    private static final int LAST_LITERALS = 5;
    /**
     * Match search stops 12 bytes before the end. The tail is therefore always emitted as
     * literals, and the 4-byte reads at srcPos stay inside the array.
     */
    private static final int MF_LIMIT = 12; // MIN_MATCH + 8

    /** Thread-local hash table for zero-allocation compression. */
    private static final ThreadLocal<int[]> HASH_TABLE_CACHE =
            ThreadLocal.withInitial(() -> new int[HASH_TABLE_SIZE]);

    /** Thread-local generation values for each hash table slot. */
    private static final ThreadLocal<int[]> HASH_GEN_CACHE =
            ThreadLocal.withInitial(() -> new int[HASH_TABLE_SIZE]);

    /** Thread-local generation counter for lazy hash table invalidation. */
    private static final ThreadLocal<int[]> GEN_COUNTER =
            ThreadLocal.withInitial(() -> new int[] { 0 });

    /** Thread-local output buffer for compressed data. */
    private static final ThreadLocal<byte[]> OUTPUT_BUF_CACHE =
            ThreadLocal.withInitial(() -> new byte[0]);

    private BatchCompressor() { /* static utility */ }

    // ═══════════════════════════════════════════════════════════════
    //  Public API
    // ═══════════════════════════════════════════════════════════════

    /**
     * Compresses a batch of serialized events using LZ4 block compression.
     *
     * @param data       the uncompressed concatenated event bytes
     * @param eventCount number of events in the batch
     * @return compressed frame (header + compressed data)
     */
    public static byte[] compress(byte[] data, int eventCount) {
        // data.length goes into the header as the original size. decompress allocates exactly that
        // many bytes and checks the result against it.
        byte[] compressed = lz4Compress(data);
        return assembleFrame(compressed, data.length, eventCount);
    }

    /**
     * Compresses a batch from a {@link ByteBuffer} to reduce allocations.
     *
     * @param buf        the ByteBuffer containing concatenated event bytes
     * @param eventCount number of events in the batch
     * @return compressed frame (header + compressed data)
     */
    public static byte[] compressFromBuffer(ByteBuffer buf, int eventCount) {
        int dataSize = buf.remaining();
        byte[] data;
        // The backing array is used directly only when it holds exactly the remaining bytes,
        // starting at index 0. Any array offset, non-zero position or spare capacity forces a
        // copy, so no bytes outside the remaining range are compressed.
        if (buf.hasArray() && buf.arrayOffset() == 0 && buf.position() == 0 && buf.array().length == dataSize) {
            data = buf.array();
        } else {
            data = new byte[dataSize];
            // This is an absolute bulk get, so the caller's buffer position is left unchanged.
            buf.get(buf.position(), data, 0, dataSize);
        }
        byte[] compressed = lz4Compress(data);
        return assembleFrame(compressed, dataSize, eventCount);
    }

    /**
     * Header fields are big-endian in the order magic, compressed size, original size, event
     * count. The read* helpers depend on the fixed offsets 4, 8 and 12. For example, 100
     * compressed bytes give a 116-byte frame.
     */
    private static byte[] assembleFrame(byte[] compressed, int originalSize, int eventCount) {
        byte[] frame = new byte[FRAME_HEADER_SIZE + compressed.length];
        ByteBuffer hdr = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN);
        hdr.putInt(FRAME_MAGIC);
        hdr.putInt(compressed.length);
        hdr.putInt(originalSize);
        hdr.putInt(eventCount);
        System.arraycopy(compressed, 0, frame, FRAME_HEADER_SIZE, compressed.length);
        return frame;
    }

    /**
     * Decompresses a frame produced by {@link #compress(byte[], int)}.
     *
     * @param frame the compressed frame (header + compressed data)
     * @return the original uncompressed event bytes
     * @throws IllegalArgumentException if the frame magic number is invalid
     */
    public static byte[] decompress(byte[] frame) {
        // Only the 16 header bytes are wrapped. A frame shorter than the header makes
        // ByteBuffer.wrap throw IndexOutOfBoundsException.
        ByteBuffer hdr = ByteBuffer.wrap(frame, 0, FRAME_HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
        int magic = hdr.getInt();

        if (magic != FRAME_MAGIC) {
            throw new IllegalArgumentException(String.format(
                    "Invalid compressed frame magic: 0x%08X (expected 0x%08X)", magic, FRAME_MAGIC));
        }

        int compressedSize = hdr.getInt();
        int originalSize = hdr.getInt();
        // eventCount is available via readEventCount()

        byte[] compressed = new byte[compressedSize];
        // Only compressedSize bytes after the header are taken. Any trailing bytes in the frame
        // are ignored.
        System.arraycopy(frame, FRAME_HEADER_SIZE, compressed, 0, compressedSize);

        return lz4Decompress(compressed, originalSize);
    }

    /**
     * Reads the compressed size from a frame header without decompressing.
     *
     * @param frame the compressed frame
     * @return size of the compressed data in bytes (without header)
     */
    public static int readCompressedSize(byte[] frame) {
        // Offset 4 is COMP_SIZE in the header layout. Byte order must match assembleFrame.
        return ByteBuffer.wrap(frame, 4, 4).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    /**
     * Reads the original (decompressed) size from a frame header.
     *
     * @param frame the compressed frame
     * @return original uncompressed data size
     */
    public static int readOriginalSize(byte[] frame) {
        return ByteBuffer.wrap(frame, 8, 4).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    /**
     * Reads the event count from a frame header.
     *
     * @param frame the compressed frame
     * @return number of events in the batch
     */
    public static int readEventCount(byte[] frame) {
        return ByteBuffer.wrap(frame, 12, 4).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    /**
     * Returns the total frame size (header + compressed data).
     *
     * @param frame the compressed frame
     * @return total size in bytes
     */
    public static int totalFrameSize(byte[] frame) {
        // For example, a COMP_SIZE of 100 gives 116.
        return FRAME_HEADER_SIZE + readCompressedSize(frame);
    }

    /**
     * Returns true if the first 4 bytes match the compressed frame magic.
     *
     * @param firstInt first 4 bytes as big-endian int
     * @return true if this is a compressed frame
     */
    public static boolean isCompressedFrame(int firstInt) {
        // The caller must read the first four bytes as a big-endian int for this comparison to
        // hold.
        return firstInt == FRAME_MAGIC;
    }

    // ═══════════════════════════════════════════════════════════════
    //  LZ4 Block Compression Engine
    // ═══════════════════════════════════════════════════════════════

    /**
     * Compresses raw bytes using LZ4 block compression algorithm.
     *
     * <p>This implements the standard LZ4 block format:
     * <ul>
     *   <li>Sequences: [token][literals][offset][match_extra]</li>
     *   <li>Token: 4 bits literal length | 4 bits match length</li>
     *   <li>Hash: 4-byte hash table for match finding</li>
     * </ul>
     *
     * @param src the source data to compress
     * @return the compressed data
     */
    static byte[] lz4Compress(byte[] src) {
        int srcLen = src.length;
        // An empty input yields an empty block. lz4Decompress accepts it with originalSize 0
        // because its loop never runs.
        if (srcLen == 0) return new byte[0];

        // Track maximum possible compressed size
        int maxOut = lz4MaxCompressedLength(srcLen);
        // The output buffer is per-thread and only ever grows. The result is copied out at the
        // end, so the next call on this thread can reuse it.
        byte[] dst = OUTPUT_BUF_CACHE.get();
        if (dst.length < maxOut) {
            dst = new byte[maxOut];
            OUTPUT_BUF_CACHE.set(dst);
        }

        int dstPos = 0;
        int srcPos = 0;
        int[] hashTable = HASH_TABLE_CACHE.get();
        int[] hashGen = HASH_GEN_CACHE.get();
        int[] genHolder = GEN_COUNTER.get();
        // Bumping the generation invalidates every hash slot at once without clearing the
        // 65536-entry table. A slot counts only if its stored generation equals gen.
        int gen = ++genHolder[0];
        // This is negative for inputs under 12 bytes, which is why the loop is guarded by the
        // length check below.
        final int matchFindLimit = srcLen - MF_LIMIT;
        int anchor = 0;
        int step = 1; // acceleration factor

        // Inputs shorter than MF_LIMIT skip matching and are written as a single literal run.
        if (srcLen >= MF_LIMIT) {
            while (srcPos < matchFindLimit) {
                // Find match using 4-byte hash
                int ref;
                {
                    int hash = hash4(src, srcPos);
                    // -1 means no candidate from this call. Entries left over from earlier calls
                    // are never used.
                    ref = (hashGen[hash] == gen) ? hashTable[hash] : -1;
                    // The slot is always overwritten, so each hash remembers the most recent
                    // position, which also yields the shortest offset.
                    hashTable[hash] = srcPos;
                    hashGen[hash] = gen;
                }

                // Check for valid match
                if (ref < 0 || srcPos - ref > MAX_MATCH_DISTANCE
                    || !equal4(src, ref, srcPos)) {
                    srcPos += step;
                    // The step grows by one for every 64 unmatched bytes since the anchor. For
                    // example, after 128 bytes without a match the step is 3, so incompressible
                    // data is skipped faster.
                    step = 1 + ((srcPos - anchor) >> 6); // exponential back-off
                    continue;
                }
                step = 1; // reset step on match

                // Emit sequence: [token][literals][offset][match_extra]
                int literalLen = srcPos - anchor;
                // matchLen ends up counting only the bytes beyond the guaranteed 4, which is the
                // value the token stores. A 20-byte match stores 16, written as nibble 15 plus an
                // extra byte of 1.
                int matchLen = MIN_MATCH + countMatch(src, ref + MIN_MATCH, srcPos + MIN_MATCH, srcLen);
                matchLen -= MIN_MATCH; // store match length - MIN_MATCH
                int offset = srcPos - ref;

                // Token byte
                int tokenLit = Math.min(literalLen, 15);
                int tokenMatch = Math.min(matchLen, 15);
                // The high nibble holds the literal length and the low nibble holds the match
                // length. Each nibble saturates at 15.
                dst[dstPos++] = (byte) ((tokenLit << 4) | tokenMatch);

                // Extra literal length
                if (literalLen >= 15) {
                    // Lengths of 15 or more continue as 255-valued bytes plus a final remainder
                    // byte. For example, 300 literals give nibble 15, then 255, then 30.
                    int remaining = literalLen - 15;
                    while (remaining >= 255) {
                        dst[dstPos++] = (byte) 255;
                        remaining -= 255;
                    }
                    dst[dstPos++] = (byte) remaining;
                }

                // Copy literals
                System.arraycopy(src, anchor, dst, dstPos, literalLen);
                dstPos += literalLen;

                // Offset (little-endian)
                dst[dstPos++] = (byte) (offset & 0xFF);
                // The low byte of the offset is written first, as lz4Decompress expects.
                dst[dstPos++] = (byte) ((offset >> 8) & 0xFF);

                // Extra match length
                if (matchLen >= 15) {
                    int remaining = matchLen - 15;
                    while (remaining >= 255) {
                        dst[dstPos++] = (byte) 255;
                        remaining -= 255;
                    }
                    dst[dstPos++] = (byte) remaining;
                }

                // Advance past match
                srcPos += MIN_MATCH + countMatch(src, ref + MIN_MATCH, srcPos + MIN_MATCH, srcLen);
                anchor = srcPos;

                // Hash back for next match
                if (srcPos < matchFindLimit) {
                    // Inserting the position two bytes back gives the next search one more
                    // candidate from inside the match. The guard keeps the 4-byte read in range.
                    int h = hash4(src, srcPos - 2);
                    hashTable[h] = srcPos - 2;
                    hashGen[h] = gen;
                }
            }
        }

        // Final literals
        int lastLiterals = srcLen - anchor;
        // The last sequence carries literals only, with a zero match nibble. The decompressor
        // stops after these literals because no input remains.
        int tokenLit = Math.min(lastLiterals, 15);
        dst[dstPos++] = (byte) (tokenLit << 4);

        if (lastLiterals >= 15) {
            int remaining = lastLiterals - 15;
            while (remaining >= 255) {
                dst[dstPos++] = (byte) 255;
                remaining -= 255;
            }
            dst[dstPos++] = (byte) remaining;
        }

        System.arraycopy(src, anchor, dst, dstPos, lastLiterals);
        dstPos += lastLiterals;

        // Trims the result to the bytes actually written and detaches it from the thread-local
        // buffer.
        return Arrays.copyOf(dst, dstPos);
    }

    /**
     * Decompresses LZ4 block-compressed data.
     *
     * @param src          the compressed data
     * @param originalSize the expected decompressed size
     * @return the decompressed data
     */
    static byte[] lz4Decompress(byte[] src, int originalSize) {
        // The output is sized from the header. A literal or match that would write past it makes
        // System.arraycopy throw.
        byte[] dst = new byte[originalSize];
        int srcPos = 0;
        int dstPos = 0;
        int srcEnd = src.length;

        while (srcPos < srcEnd) {
            // Read token
            int token = src[srcPos++] & 0xFF;
            int literalLen = token >>> 4;
            int matchLen = token & 0xF;

            // Extra literal length
            if (literalLen == 15) {
                int b;
                do {
                    // Each extra byte adds to the length, and a value of 255 means another byte
                    // follows.
                    b = src[srcPos++] & 0xFF;
                    literalLen += b;
                } while (b == 255);
            }

            // Copy literals
            System.arraycopy(src, srcPos, dst, dstPos, literalLen);
            srcPos += literalLen;
            dstPos += literalLen;

            // When the literals end exactly at the end of the input, this was the final sequence
            // and no offset follows.
            if (srcPos >= srcEnd) break; // last sequence has no match

            // Read offset (little-endian)
            int offset = (src[srcPos++] & 0xFF) | ((src[srcPos++] & 0xFF) << 8);
            // An offset of zero would copy from the byte currently being written.
            if (offset == 0) {
                throw new IllegalStateException("LZ4: invalid zero offset at position " + (srcPos - 2));
            }

            // Read match length
            matchLen += MIN_MATCH; // minimum match length
            // The token nibble is re-read here because matchLen already has the 4 added.
            if ((token & 0xF) == 15) {
                int b;
                do {
                    b = src[srcPos++] & 0xFF;
                    matchLen += b;
                } while (b == 255);
            }

            // Copy match from dst (chunked for overlapping regions)
            int matchPos = dstPos - offset;
            // When offset is at least matchLen, the source and destination ranges cannot overlap.
            if (offset >= matchLen) {
                // No overlap — fast bulk copy
                System.arraycopy(dst, matchPos, dst, dstPos, matchLen);
                dstPos += matchLen;
            } else {
                // Overlap — copy in chunks of at most offset bytes
                int remaining = matchLen;
                while (remaining > 0) {
                    // System.arraycopy copies overlapping ranges as if through a temporary buffer,
                    // so copying in chunks of at most offset bytes is what repeats the pattern.
                    // With offset 1 and matchLen 5, the previous byte is written five times.
                    int copyLen = Math.min(offset, remaining);
                    System.arraycopy(dst, matchPos, dst, dstPos, copyLen);
                    dstPos += copyLen;
                    remaining -= copyLen;
                }
            }
        }

        // Catches truncated input or a header size that disagrees with the block contents.
        if (dstPos != originalSize) {
            throw new IllegalStateException(
                    "LZ4: decompressed size mismatch: expected " + originalSize + ", got " + dstPos);
        }

        return dst;
    }

    // ═══════════════════════════════════════════════════════════════
    //  Helper methods
    // ═══════════════════════════════════════════════════════════════

    // Cached VarHandles for fast byte array access
    private static final VarHandle INT_BE =
            MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle LONG_LE =
            MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle INT_LE =
            MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);

    /**
     * 4-byte hash function for LZ4 match finding using multiplicative hashing.
     */
    private static int hash4(byte[] data, int pos) {
        // Reads 4 bytes at pos, so pos + 4 must not exceed data.length. The result lies in
        // 0..65535, matching HASH_TABLE_SIZE.
        int v = (int) INT_BE.get(data, pos);
        // Knuth multiplicative hash: multiply by golden ratio prime and take HASH_LOG bits above bit 16
        return (int) (((v * 2654435761L) >>> 16) & 0xFFFF);
    }

    /**
     * Checks if 4 bytes at two positions are equal (little-endian int comparison).
     */
    private static boolean equal4(byte[] data, int pos1, int pos2) {
        // Byte order makes no difference to an equality test. Both positions need 4 readable
        // bytes.
        return (int) INT_LE.get(data, pos1) == (int) INT_LE.get(data, pos2);
    }

    /**
     * Counts matching bytes starting at two positions using 8-byte bulk comparison.
     */
    private static int countMatch(byte[] data, int pos1, int pos2, int limit) {
        int count = 0;
        // Keeps 8-byte reads at pos2 below limit. pos1 is expected to lie below pos2, so its reads
        // stay in range too.
        int longLimit = limit - 7;
        while (pos2 < longLimit) {
            long v1 = (long) LONG_LE.get(data, pos1);
            long v2 = (long) LONG_LE.get(data, pos2);
            if (v1 != v2) {
                // Find first differing byte using trailing zeros
                int diff = Long.numberOfTrailingZeros(v1 ^ v2) >> 3;
                return count + diff;
            }
            pos1 += 8;
            pos2 += 8;
            count += 8;
        }
        // Byte-by-byte tail
        while (pos2 < limit && data[pos1] == data[pos2]) {
            pos1++;
            pos2++;
            count++;
        }
        return count;
    }

    /**
     * Maximum compressed output size for a given input size (LZ4 worst-case).
     */
    private static int lz4MaxCompressedLength(int inputSize) {
        // Covers incompressible input plus length-extension bytes. For example, 1000 bytes give
        // 1000 + 3 + 16 = 1019.
        return inputSize + (inputSize / 255) + 16;
    }

    /**
     * Returns a human-readable description of a compression result.
     *
     * @param originalSize   original uncompressed size
     * @param compressedSize compressed size (without frame header)
     * @return formatted string like "729 B → 184 B (25.2%, ratio 0.25)"
     */
    public static String describe(int originalSize, int compressedSize) {
        // Avoids dividing by zero when the original size is 0.
        if (originalSize == 0) return "0 B → 0 B (N/A)";
        double ratio = (double) compressedSize / originalSize;
        return String.format("%,d B → %,d B (%.1f%%, ratio %.2f)",
                originalSize, compressedSize, ratio * 100.0, ratio);
    }
}
