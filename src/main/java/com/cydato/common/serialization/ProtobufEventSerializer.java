/*
 * Encodes events in protobuf wire format without generated classes. It computes the exact size
 * first, so serialize can fill a buffer of that size and return its array. serializedSize and
 * serializeInto must handle the same fields in the same way, because any mismatch leaves trailing
 * zero bytes or overflows the buffer. utf8Length predicts String.getBytes lengths without
 * encoding. deserialize reads tag by tag into a StreamEvent.Builder, so fields may arrive in any
 * order and builder defaults fill any gaps.
 */
package com.cydato.common.serialization;

import com.cydato.common.event.StreamEvent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Protobuf wire-format encoding of a {@link StreamEvent}: field tags and varints written by hand.
 *
 * <p>Fields: 1 id, 2 topic, 3 type, 4 key, 5 payload, 6 header entry (1 name, 2 value),
 * 7 timestamp, 8 partition and 9 offset (both zigzag). Absent strings are left out.
 */
public final class ProtobufEventSerializer implements EventSerializer {

    /**
     * The class has no instance state, so one shared instance serves all callers and the
     * constructor is private.
     */
    public static final ProtobufEventSerializer INSTANCE = new ProtobufEventSerializer();

    private static final int LEN = 2;
    private static final int VARINT = 0;

    private ProtobufEventSerializer() {
    }

    @Override
    public byte[] serialize(StreamEvent event) {
        ByteBuffer buf = ByteBuffer.allocate(serializedSize(event));
        serializeInto(event, buf);
        // array() returns the whole backing array, which is correct only because the buffer was
        // sized exactly.
        return buf.array();
    }

    /** The exact number of bytes {@link #serializeInto} writes for {@code event}. */
    public int serializedSize(StreamEvent event) {
        int size = stringSize(1, event.getId()) + stringSize(2, event.getTopic()) + stringSize(3, event.getType())
                + stringSize(4, event.getKey()) + bytesSize(5, event.payloadLength());
        for (Map.Entry<String, String> h : event.getHeaders().entrySet()) {
            int entry = stringSize(1, h.getKey()) + stringSize(2, h.getValue());
            // Each header is an embedded message: the entry size becomes the length of a field-6
            // record.
            size += bytesSize(6, entry);
        }
        // Fields 7, 8 and 9 each have a one-byte tag, since field numbers below 16 fit in a single
        // varint byte.
        return size + 1 + varintSize(event.getTimestampEpochMillis())
                + 1 + varintSize(zigzag(event.getPartition()))
                + 1 + varintSize(zigzag(event.getOffset()));
    }

    /** Writes {@code event} at the buffer's position, exactly {@link #serializedSize} bytes. */
    public void serializeInto(StreamEvent event, ByteBuffer buf) {
        putString(buf, 1, event.getId());
        putString(buf, 2, event.getTopic());
        putString(buf, 3, event.getType());
        putString(buf, 4, event.getKey());
        putTag(buf, 5, LEN);
        // The payload is always written, even when empty, so an empty payload costs two bytes: the
        // tag and a length of 0.
        putVarint(buf, event.payloadLength());
        buf.put(event.payloadDirect());
        for (Map.Entry<String, String> h : event.getHeaders().entrySet()) {
            putTag(buf, 6, LEN);
            putVarint(buf, stringSize(1, h.getKey()) + stringSize(2, h.getValue()));
            putString(buf, 1, h.getKey());
            putString(buf, 2, h.getValue());
        }
        putTag(buf, 7, VARINT);
        putVarint(buf, event.getTimestampEpochMillis());
        putTag(buf, 8, VARINT);
        putVarint(buf, zigzag(event.getPartition()));
        putTag(buf, 9, VARINT);
        putVarint(buf, zigzag(event.getOffset()));
    }

    @Override
    public StreamEvent deserialize(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        StreamEvent.Builder b = StreamEvent.builder();
        while (buf.hasRemaining()) {
            // The low three bits, the wire type, are dropped; here each field number implies its
            // wire type.
            int tag = (int) getVarint(buf);
            int field = tag >>> 3;
            switch (field) {
                case 1 -> b.id(getString(buf));
                case 2 -> b.topic(getString(buf));
                case 3 -> b.type(getString(buf));
                case 4 -> b.key(getString(buf));
                case 5 -> b.payloadDirect(getBytes(buf));
                case 6 -> {
                    ByteBuffer entry = ByteBuffer.wrap(getBytes(buf));
                    String name = null;
                    String value = null;
                    while (entry.hasRemaining()) {
                        int t = (int) getVarint(entry);
                        // Inside a header entry, field 1 is the name and any other field is the
                        // value.
                        if ((t >>> 3) == 1) {
                            name = getString(entry);
                        } else {
                            value = getString(entry);
                        }
                    }
                    b.header(name, value);
                }
                case 7 -> b.timestampEpochMillis(getVarint(buf));
                case 8 -> b.partition((int) unzigzag(getVarint(buf)));
                case 9 -> b.offset(unzigzag(getVarint(buf)));
                default -> throw new IllegalArgumentException("Unknown field " + field + " in serialized event");
            }
        }
        return b.build();
    }

    private static long zigzag(long v) {
        // Zigzag maps small negatives to small unsigned values (0→0, -1→1, 1→2), so the unassigned
        // -1 partition and offset take one byte instead of ten.
        return (v << 1) ^ (v >> 63);
    }

    private static long unzigzag(long v) {
        return (v >>> 1) ^ -(v & 1);
    }

    private static int varintSize(long v) {
        int n = 1;
        // This counts 7-bit groups: 300 needs two bytes, because the loop shifts once, leaving 2,
        // and stops.
        while ((v & ~0x7FL) != 0) {
            v >>>= 7;
            n++;
        }
        return n;
    }

    private static int stringSize(int field, String s) {
        return s == null ? 0 : bytesSize(field, utf8Length(s));
    }

    private static int bytesSize(int field, int length) {
        // The tag is sized from field<<3 alone; adding the wire type changes only the low three
        // bits and never the byte count.
        return varintSize(field << 3) + varintSize(length) + length;
    }

    private static int utf8Length(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                n++;
            } else if (c < 0x800) {
                n += 2;
            } else if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                n += 4;
                i++;
            } else {
                // A lone surrogate is encoded as '?', one byte.
                n += Character.isSurrogate(c) ? 1 : 3;
            }
        }
        return n;
    }

    private static void putTag(ByteBuffer buf, int field, int wireType) {
        putVarint(buf, (field << 3) | wireType);
    }

    private static void putVarint(ByteBuffer buf, long v) {
        while ((v & ~0x7FL) != 0) {
            buf.put((byte) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        buf.put((byte) v);
    }

    private static void putString(ByteBuffer buf, int field, String s) {
        if (s == null) {
            return;
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        putTag(buf, field, LEN);
        putVarint(buf, bytes.length);
        buf.put(bytes);
    }

    private static long getVarint(ByteBuffer buf) {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = buf.get();
            v |= (long) (b & 0x7F) << shift;
            // A non-negative byte has its continuation bit clear, so it ends the varint.
            if (b >= 0) {
                return v;
            }
        }
    }

    private static byte[] getBytes(ByteBuffer buf) {
        // The length prefix sets the array size; buf.get then throws BufferUnderflowException if
        // fewer bytes remain.
        byte[] bytes = new byte[(int) getVarint(buf)];
        buf.get(bytes);
        return bytes;
    }

    private static String getString(ByteBuffer buf) {
        return new String(getBytes(buf), StandardCharsets.UTF_8);
    }
}
