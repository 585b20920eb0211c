/*
 * Builds and parses FETCH requests and FETCH_RESP frames by hand on a ByteBuffer, and checks
 * magic, version and opcode with its own private helper. A request carries topic, partition, start
 * offset and a record cap. A response carries the next offset and a list of records, each with an
 * optional key and a payload. encodeFetchResponse turns StreamEvents into that frame, and
 * decodeFetchResponse turns it back into FetchedRecords, checking each variable length against the
 * bytes left before copying. No method keeps state.
 */
package com.cydato.core.protocol;

import com.cydato.common.event.StreamEvent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Binary-framing codecs for FETCH/FETCH_RESP, using the SFD1 envelope.
 * Float-free.
 */
public final class FetchCodec {

    private FetchCodec() {}

    /** One decoded FETCH_RESP record; {@code key} is null when absent. */
    public record FetchedRecord(long offset, long timestamp, String key, byte[] payload) {}
    /** The fetch parameters decoded off the wire. */
    public record FetchRequest(String topic, int partition, long fetchOffset, int maxRecords) {}
    public record FetchResponse(long nextOffset, List<FetchedRecord> records) {}

    /** [len][magic][ver][opcode FETCH][str topic][i32 partition][i64 fetchOffset][i32 maxRecords]. */
    public static byte[] encodeFetch(String topic, int partition, long fetchOffset, int maxRecords) {
        byte[] t = topic.getBytes(StandardCharsets.UTF_8);
        // The 8 covers magic (4), version (1), opcode (1) and the i16 topic length (2), then 4 + 8
        // + 4 cover partition, offset and maxRecords. For topic "orders", frameLen is 8 + 6 + 16 =
        // 30, in a 34-byte buffer once the prefix is added.
        int frameLen = 8 + t.length + 4 + 8 + 4;
        ByteBuffer buf = ByteBuffer.allocate(4 + frameLen);
        buf.putInt(frameLen);
        buf.putInt(NativeWireProtocol.MAGIC);
        buf.put(NativeWireProtocol.VERSION);
        buf.put(NativeWireProtocol.OP_FETCH);
        // The topic length is written as 16 bits and read back unsigned, so topics of up to 65535
        // UTF-8 bytes round-trip.
        buf.putShort((short) t.length);
        buf.put(t);
        buf.putInt(partition);
        buf.putLong(fetchOffset);
        buf.putInt(maxRecords);
        return buf.array();
    }

    /** Decodes a FETCH from {@code buf}'s current position (length prefix already consumed). */
    public static FetchRequest decodeFetchBody(ByteBuffer buf) {
        // buf must be positioned just past the length prefix; checkHeader consumes magic, version
        // and opcode, leaving buf at the topic length.
        checkHeader(buf, NativeWireProtocol.OP_FETCH);
        int topicLen = buf.getShort() & 0xFFFF;
        byte[] t = new byte[topicLen];
        buf.get(t);
        String topic = new String(t, StandardCharsets.UTF_8);
        int partition = buf.getInt();
        long fetchOffset = buf.getLong();
        int maxRecords = buf.getInt();
        return new FetchRequest(topic, partition, fetchOffset, maxRecords);
    }

    /** Convenience standalone-frame decode (length prefix included). */
    public static FetchRequest decodeFetch(byte[] frame) {
        ByteBuffer buf = ByteBuffer.wrap(frame);
        // The length prefix is skipped without being checked against frame.length.
        buf.getInt();
        return decodeFetchBody(buf);
    }

    /** [len][magic][ver][opcode FETCH_RESP][i32 count][i64 nextOffset][count × (i64 offset, i64 ts, i32 keyLen(-1=null), key, i32 payloadLen, payload)]. */
    public static byte[] encodeFetchResponse(List<StreamEvent> events, long nextOffset) {
        // The first pass sizes the body and caches each key's UTF-8 bytes so the write pass does
        // not encode them again. Each record costs 24 fixed bytes (two i64, two i32) plus its key
        // and payload bytes.
        int bodyLen = 4 + 8;
        byte[][] keys = new byte[events.size()][];
        for (int i = 0; i < events.size(); i++) {
            StreamEvent e = events.get(i);
            byte[] k = e.getKey() == null ? null : e.getKey().getBytes(StandardCharsets.UTF_8);
            keys[i] = k;
            byte[] payload = e.getPayload();
            bodyLen += 8 + 8 + 4 + (k == null ? 0 : k.length) + 4 + (payload == null ? 0 : payload.length);
        }
        int frameLen = NativeWireProtocol.HEADER_LEN + bodyLen;
        ByteBuffer buf = ByteBuffer.allocate(4 + frameLen);
        buf.putInt(frameLen);
        buf.putInt(NativeWireProtocol.MAGIC);
        buf.put(NativeWireProtocol.VERSION);
        buf.put(NativeWireProtocol.OP_FETCH_RESP);
        buf.putInt(events.size());
        buf.putLong(nextOffset);

        for (int i = 0; i < events.size(); i++) {
            StreamEvent e = events.get(i);
            buf.putLong(e.getOffset());
            buf.putLong(e.getTimestampEpochMillis());
            byte[] k = keys[i];
            // A null key is written as length -1 with no bytes, while an empty key is length 0, so
            // the decoder can tell the two apart.
            if (k == null) buf.putInt(-1); else { buf.putInt(k.length); buf.put(k); }
            byte[] payload = e.getPayload();
            // A null payload is sent as length 0 and therefore decodes as an empty array, not
            // null.
            int pl = payload == null ? 0 : payload.length;
            buf.putInt(pl);
            if (pl > 0) buf.put(payload);
        }
        return buf.array();
    }

    /**
     * Decodes a full FETCH_RESP frame (with its length prefix). Key/payload are
     * copied out (not backed by {@code frame}).
     */
    public static FetchResponse decodeFetchResponse(byte[] frame) {
        ByteBuffer buf = ByteBuffer.wrap(frame);
        buf.getInt();
        checkHeader(buf, NativeWireProtocol.OP_FETCH_RESP);

        int count = buf.getInt();
        long nextOffset = buf.getLong();
        // 24 is the smallest possible record (offset, timestamp, key length and payload length
        // with no key or payload bytes), so preallocation never exceeds what the frame could hold.
        // A negative count makes the ArrayList constructor throw IllegalArgumentException.
        List<FetchedRecord> records = new ArrayList<>(Math.min(count, buf.remaining() / 24));
        for (int i = 0; i < count; i++) {
            long offset = buf.getLong();
            long ts = buf.getLong();
            int keyLen = buf.getInt();
            String key = null;
            // Any negative key length, not only -1, yields a null key.
            if (keyLen >= 0) {
                // Checked before allocating, so a corrupt length fails with a clear message
                // instead of allocating a large array.
                if (keyLen > buf.remaining()) {
                    throw new IllegalArgumentException("key length " + keyLen + " exceeds frame");
                }
                byte[] k = new byte[keyLen];
                buf.get(k);
                key = new String(k, StandardCharsets.UTF_8);
            }
            int pl = buf.getInt();
            // A negative payload length is rejected because the wire has no null payload.
            if (pl < 0 || pl > buf.remaining()) {
                throw new IllegalArgumentException("payload length " + pl + " exceeds frame");
            }
            byte[] payload = new byte[pl];
            if (pl > 0) buf.get(payload);
            records.add(new FetchedRecord(offset, ts, key, payload));
        }
        return new FetchResponse(nextOffset, records);
    }

    // ---- envelope helpers --------------------------------------------------

    private static void checkHeader(ByteBuffer buf, byte expectedOpcode) {
        // Checks run in the order magic, version, opcode, each consuming its bytes, so on success
        // buf sits at the first body field.
        int magic = buf.getInt();
        if (magic != NativeWireProtocol.MAGIC) {
            throw new IllegalArgumentException("bad magic 0x" + Integer.toHexString(magic));
        }
        byte version = buf.get();
        if (version != NativeWireProtocol.VERSION) {
            throw new IllegalArgumentException("unsupported version " + version);
        }
        byte opcode = buf.get();
        if (opcode != expectedOpcode) {
            // Masking with 0xFF prints the opcode as an unsigned byte, so 0x90 shows as 90 rather
            // than ffffff90.
            throw new IllegalArgumentException("unexpected opcode 0x" + Integer.toHexString(opcode & 0xFF)
                    + " (expected 0x" + Integer.toHexString(expectedOpcode & 0xFF) + ")");
        }
    }
}
