package com.cydato.core.protocol;

import com.cydato.core.engine.FlatEventBatch;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The columnar event-plane codec: one flat binary frame per produce batch,
 * columns laid out as the in-memory {@link FlatEventBatch} holds them.
 *
 * <p>PRODUCE body after the length prefix + SFD1 header:
 *
 * <pre>
 *   i8     acks
 *   i32    routingSlot     (-1 when unset)
 *   i16    topicLen        + topic UTF-8
 *   i32    count           number of events
 *   i32    payloadLen      total payload bytes
 *   bytes  payloads[payloadLen]             // contiguous bulk column
 *   count x:  i32 partition | i32 keyHash | i32 payloadOffset
 *             | i32 payloadLength | i64 timestamp   (24 bytes/event)
 * </pre>
 *
 * <p>Ack: i64 baseOffset, i64 count. Float-free.
 */
public final class FlatBatchCodec {

    /** Per-event column bytes: 4 x i32 + i64. */
    static final int PER_EVENT_BYTES = 4 * 4 + 8;

    private FlatBatchCodec() {}

    public record ProduceFrame(String topic, byte acks, FlatEventBatch batch) {}

    /** One-shot encode of a standalone PRODUCE frame with no routing slot -- allocates. */
    public static byte[] encodeProduce(String topic, byte acks, FlatEventBatch batch) {
        return encodeProduce(topic, acks, -1, batch);
    }

    /**
     * {@code routingSlot} the caller-computed partitioning slot, or -1 when
     * unset; it rides the body next to acks.
     */
    public static byte[] encodeProduce(String topic, byte acks, int routingSlot, FlatEventBatch batch) {
        byte[] topicBytes = topic.getBytes(StandardCharsets.UTF_8);
        int n = batch.size();
        int payloadLen = batch.payloadBytesUsed();
        // Summed in long so that n * 24 cannot overflow int. 1 + 4 + 2 covers acks, routingSlot
        // and topic length, then come count 4 and payloadLen 4. Topic "t" with 2 events and 10
        // payload bytes gives a body of 74, frameLen 80 and an 84-byte array.
        long bodyLenL = 1 + 4 + 2 + (long) topicBytes.length
                + 4 + 4 + payloadLen + (long) n * PER_EVENT_BYTES;
        // Keeps 4 + frameLen, the allocation size below, within int.
        if (NativeWireProtocol.HEADER_LEN + bodyLenL > Integer.MAX_VALUE - 4) {
            throw new IllegalArgumentException("batch too large to encode in one frame: " + n + " events");
        }
        int frameLen = NativeWireProtocol.HEADER_LEN + (int) bodyLenL; // magic+version+opcode + body

        ByteBuffer buf = ByteBuffer.allocate(4 + frameLen);
        buf.putInt(frameLen);
        buf.putInt(NativeWireProtocol.MAGIC);
        buf.put(NativeWireProtocol.VERSION);
        buf.put(NativeWireProtocol.OP_PRODUCE);
        buf.put(acks);
        buf.putInt(routingSlot);
        buf.putShort((short) topicBytes.length);
        buf.put(topicBytes);
        buf.putInt(n);
        buf.putInt(payloadLen);
        // Contiguous payload column, then the per-event columns.
        buf.put(batch.payloadBuffer(), 0, payloadLen);
        for (int i = 0; i < n; i++) {
            buf.putInt(batch.partition(i));
            buf.putInt(batch.keyHash(i));
            buf.putInt(batch.payloadOffset(i));
            buf.putInt(batch.payloadLength(i));
            buf.putLong(batch.timestamp(i));
        }
        return buf.array();
    }

    /**
     * One-shot decode of a full PRODUCE frame (length prefix included) --
     * allocates a fresh batch.
     */
    public static ProduceFrame decodeProduce(byte[] frame) {
        ByteBuffer buf = ByteBuffer.wrap(frame);
        int frameLen = buf.getInt();
        // Only this whole-frame decode compares the prefix with the array length. The buffer
        // decoders rely on their caller's framing.
        if (frameLen != frame.length - 4) {
            throw new IllegalArgumentException("frame length mismatch: header says " + frameLen
                    + ", actual body " + (frame.length - 4));
        }
        ProduceHeader h = readProduceHeader(buf);
        checkBodySize(buf, h.count, h.payloadLen);
        // Capacities are at least 1, even for a frame with no events or no payload bytes.
        FlatEventBatch batch = new FlatEventBatch(Math.max(h.count, 1), Math.max(h.payloadLen, 1));
        fillBatch(buf, batch, h.count, h.payloadLen);
        return new ProduceFrame(h.topic, h.acks, batch);
    }

    // ---- scratch-reuse path ------------------------------------------------
    // Decodes into a FlatEventBatch owned and reused by the caller.

    /** Decoded PRODUCE header fields. */
    public record ProduceHeader(String topic, byte acks, int routingSlot, int count, int payloadLen) {}

    /**
     * Decodes the PRODUCE header (everything before the payload column),
     * leaving {@code buf} positioned at the start of the payload region.
     */
    public static ProduceHeader readProduceHeader(ByteBuffer buf) {
        readAndCheckHeader(buf, NativeWireProtocol.OP_PRODUCE);
        byte acks = buf.get();
        int routingSlot = buf.getInt();
        int topicLen = buf.getShort() & 0xFFFF;
        byte[] topicBytes = new byte[topicLen];
        buf.get(topicBytes);
        String topic = new String(topicBytes, StandardCharsets.UTF_8);
        int count = buf.getInt();
        int payloadLen = buf.getInt();
        return new ProduceHeader(topic, acks, routingSlot, count, payloadLen);
    }

    /** Decodes a PRODUCE frame body into the caller's reused batch (not
     *  cleared). Header already consumed via {@link #readProduceHeader}. */
    public static void fillInto(ByteBuffer buf, FlatEventBatch dst, int count, int payloadLen) {
        // Appends to dst, and anything already in it stays.
        fillBatch(buf, dst, count, payloadLen);
    }

    /** Convenience full decode (header included) into a reused {@code dst}. */
    public static ProduceHeader decodeProduceInto(ByteBuffer buf, FlatEventBatch dst) {
        ProduceHeader h = readProduceHeader(buf);
        fillInto(buf, dst, h.count, h.payloadLen);
        return h;
    }
    /** One-shot encode of a PRODUCE_ACK frame. */
    public static byte[] encodeProduceAck(long baseOffset, long count) {
        // Magic 4 + version and opcode 2 + two i64s makes 22, so the array is 26 bytes.
        int frameLen = NativeWireProtocol.HEADER_LEN + 8 + 8;
        ByteBuffer buf = ByteBuffer.allocate(4 + frameLen);
        buf.putInt(frameLen);
        buf.putInt(NativeWireProtocol.MAGIC);
        buf.put(NativeWireProtocol.VERSION);
        buf.put(NativeWireProtocol.OP_PRODUCE_ACK);
        buf.putLong(baseOffset);
        buf.putLong(count);
        return buf.array();
    }

    public record ProduceAck(long baseOffset, long count) {}

    public static ProduceAck decodeProduceAck(byte[] frame) {
        ByteBuffer buf = ByteBuffer.wrap(frame);
        buf.getInt();
        readAndCheckHeader(buf, NativeWireProtocol.OP_PRODUCE_ACK);
        return new ProduceAck(buf.getLong(), buf.getLong());
    }

    // ---- internals ------------------------------------------------------------

    /** Reads the payload region in place when {@code buf} is array-backed
     *  (copies it otherwise), then walks the 24-byte column block.
     *  {@code buf} positioned at the start of the payload region. */
    private static void fillBatch(ByteBuffer buf, FlatEventBatch dst, int n, int payloadLen) {
        // Runs on every path, including fillInto and decodeProduceInto, whose counts are not
        // checked anywhere else.
        checkBodySize(buf, n, payloadLen);
        byte[] payloadSrc;
        int payloadBase;
        if (buf.hasArray()) {
            payloadSrc = buf.array();
            // arrayOffset keeps the index correct for a buffer that does not start at array index
            // 0. The frame's own array is passed to dst.add rather than a copy of the column.
            payloadBase = buf.arrayOffset() + buf.position();
            buf.position(buf.position() + payloadLen);
        } else {
            payloadSrc = new byte[payloadLen];
            buf.get(payloadSrc);
            payloadBase = 0;
        }
        for (int i = 0; i < n; i++) {
            int partition = buf.getInt();
            int keyHash = buf.getInt();
            int payloadOffset = buf.getInt();
            int payloadLength = buf.getInt();
            long timestamp = buf.getLong();
            // Written as offset > payloadLen - length so that no sum can overflow. For example,
            // offset 2147483640 with length 20 would wrap if added, but it fails this test.
            if (payloadOffset < 0 || payloadLength < 0 || payloadOffset > payloadLen - payloadLength) {
                throw new IllegalArgumentException("event " + i + " payload range [" + payloadOffset
                        + ", +" + payloadLength + ") outside payload column of " + payloadLen + " bytes");
            }
            dst.add(timestamp, keyHash, partition,
                    payloadSrc, payloadBase + payloadOffset, payloadLength);
        }
    }

    /** Ensures the declared count and payload length fit in the bytes left in {@code buf}. */
    private static void checkBodySize(ByteBuffer buf, int n, int payloadLen) {
        // Order matters here. payloadLen <= remaining is checked first, so remaining - payloadLen
        // is never negative, and n * 24 is computed in long. A count of 100 with 500 payload bytes
        // needs 2900 bytes remaining.
        if (n < 0 || payloadLen < 0 || payloadLen > buf.remaining()
                || (long) n * PER_EVENT_BYTES > buf.remaining() - payloadLen) {
            throw new IllegalArgumentException("PRODUCE body does not fit frame: count " + n
                    + ", payloadLen " + payloadLen + ", remaining " + buf.remaining());
        }
    }

    private static void readAndCheckHeader(ByteBuffer buf, byte expectedOpcode) {
        int magic = buf.getInt();
        if (magic != NativeWireProtocol.MAGIC) {
            throw new IllegalArgumentException("bad magic 0x" + Integer.toHexString(magic) + " (expected SFD1)");
        }
        byte version = buf.get();
        if (version != NativeWireProtocol.VERSION) {
            throw new IllegalArgumentException("unsupported protocol version " + version);
        }
        byte opcode = buf.get();
        if (opcode != expectedOpcode) {
            throw new IllegalArgumentException("unexpected opcode 0x" + Integer.toHexString(opcode & 0xFF)
                    + " (expected 0x" + Integer.toHexString(expectedOpcode & 0xFF) + ")");
        }
    }
}
