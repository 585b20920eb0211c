package com.cydato.core.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Shared framing constants and low-level primitives for the native StreamFlow wire
 * protocol.
 *
 * <h3>Frame layout</h3>
 * <pre>
 * [length:i32] [magic:u32] [version:u8] [opcode:u8] [body bytes...]
 * </pre>
 * The length prefix counts the bytes after itself (magic + version + opcode + body).
 *
 * <h3>Version policy</h3>
 * There is one version byte in the header and no negotiation on top of it.
 * {@link #requireHeader} checks the version for equality and rejects any frame
 * that does not match.
 */
public final class NativeWireProtocol {

    /** ASCII "SFD1" — rejects HTTP or other-protocol traffic on the native port. */
    public static final int MAGIC = 0x53464431;
    /** Protocol version written into and required of every frame. */
    public static final byte VERSION = 1;
    /** The fixed portion of every frame body: magic + version + opcode. */
    public static final int HEADER_LEN = Integer.BYTES + Byte.BYTES + Byte.BYTES;

    /**
     * Requests use odd opcodes, and each response is its request plus one. OP_ERROR sits outside
     * this pairing.
     */
    public static final byte OP_PRODUCE = 0x01;
    public static final byte OP_PRODUCE_ACK = 0x02;
    public static final byte OP_FETCH = 0x03;
    public static final byte OP_FETCH_RESP = 0x04;
    public static final byte OP_STATE_GET = 0x05;
    public static final byte OP_STATE_RESP = 0x06;
    public static final byte OP_LIST_OFFSETS = 0x07;
    public static final byte OP_LIST_OFFSETS_RESP = 0x08;
    public static final byte OP_OFFSET_COMMIT = 0x09;
    public static final byte OP_OFFSET_COMMIT_RESP = 0x0A;
    public static final byte OP_OFFSET_FETCH = 0x0B;
    public static final byte OP_OFFSET_FETCH_RESP = 0x0C;
    public static final byte OP_JOIN_GROUP = 0x0D;
    public static final byte OP_JOIN_GROUP_RESP = 0x0E;
    public static final byte OP_SYNC_GROUP = 0x0F;
    public static final byte OP_SYNC_GROUP_RESP = 0x10;
    public static final byte OP_HEARTBEAT = 0x11;
    public static final byte OP_HEARTBEAT_RESP = 0x12;
    public static final byte OP_LEAVE_GROUP = 0x13;
    public static final byte OP_LEAVE_GROUP_RESP = 0x14;
    /** Token-based authentication request/response. */
    public static final byte OP_AUTH = 0x15;
    public static final byte OP_AUTH_RESP = 0x16;
    /** Cluster-metadata request/response — no body on the request side; the response
     *  carries an epoch, the full slot-range ownership map, and a nodeId→endpoint lookup.
     *  See {@link MetadataCodec} for the wire layout. */
    public static final byte OP_METADATA = 0x17;
    public static final byte OP_METADATA_RESP = 0x18;
    public static final byte OP_ERROR = 0x7F;

    /**
     * Wrong-owner error code: a request targeted a partition this node does not own under
     * its current cluster view.
     */
    public static final short ERR_MOVED = 0x50; // 80
    /** The request could not be served (malformed body, unsupported opcode, or a failed write). */
    public static final short ERR_REQUEST_FAILED = -1;
    /** The committed offset is below the group's committed one, so the commit is refused. */
    public static final short ERR_OFFSET_OUT_OF_RANGE = 1;
    /** The topic does not exist, or the partition is outside its partition count. */
    public static final short ERR_UNKNOWN_TOPIC = 3;
    /** The request's generation is not the group's current one; the member rejoins. */
    public static final short ERR_ILLEGAL_GENERATION = 22;
    /** The member is not in the group (never joined, left, or expired). */
    public static final short ERR_UNKNOWN_MEMBER = 25;

    private NativeWireProtocol() {
    }

    /**
     * Allocates a buffer sized for a complete frame whose body is {@code bodyLen} bytes
     * and writes the 4-byte length prefix and the 6-byte header (magic, version, opcode)
     * into it. The caller writes its own payload next.
     */
    public static ByteBuffer beginFrame(byte opcode, int bodyLen) {
        // frameLen excludes the 4-byte prefix itself. With bodyLen 10, frameLen is 16 and the
        // buffer is 20 bytes.
        int frameLen = HEADER_LEN + bodyLen;
        ByteBuffer buf = ByteBuffer.allocate(Integer.BYTES + frameLen);
        buf.putInt(frameLen);
        buf.putInt(MAGIC);
        buf.put(VERSION);
        buf.put(opcode);
        // The position is now 10. The caller must write exactly bodyLen bytes to fill the buffer.
        return buf;
    }

    /** Validates magic, version, and expected opcode of a freshly-received frame body. */
    public static void requireHeader(ByteBuffer buf, byte expectedOpcode) {
        // The buffer must already be positioned past the length prefix, at the magic.
        int magic = buf.getInt();
        if (magic != MAGIC) {
            throw new IllegalArgumentException("bad magic 0x" + Integer.toHexString(magic));
        }
        byte version = buf.get();
        if (version != VERSION) {
            throw new IllegalArgumentException("unsupported version " + version);
        }
        byte opcode = buf.get();
        // Opcodes are compared as signed bytes. The message masks them with 0xFF so that values
        // 0x80 and above print as two hex digits rather than sign-extended.
        if (opcode != expectedOpcode) {
            throw new IllegalArgumentException(
                    "unexpected opcode 0x" + Integer.toHexString(opcode & 0xFF)
                            + " (expected 0x" + Integer.toHexString(expectedOpcode & 0xFF) + ")");
        }
    }

    /**
     * The result matches what putString writes: 2 length bytes plus the UTF-8 bytes. A null string
     * counts as 2, and "é" counts as 4.
     */
    public static int stringLen(String s) {
        return Short.BYTES + (s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length);
    }

    /** Writes {@code s} as {@code [len:u16][utf8 bytes]}; {@code null} writes len=0 (treated as empty on read). */
    public static void putString(ByteBuffer buf, String s) {
        if (s == null) {
            buf.putShort((short) 0);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The length goes on the wire as a u16, and getString reads it back unsigned.
        buf.putShort((short) b.length);
        buf.put(b);
    }

    public static String getString(ByteBuffer buf) {
        // A null string and an empty string both come back as "", because putString writes length
        // 0 for both.
        int len = buf.getShort() & 0xFFFF;
        byte[] b = new byte[len];
        buf.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
