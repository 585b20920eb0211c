package com.cydato.core.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Binary-framing token authentication: an AUTH frame whose body is the UTF-8
 * token, answered by an AUTH_RESP carrying 0 (ok) or ERR_AUTH_FAILED.
 * Tokens are compared in constant time.
 */
public final class AuthCodec {

    public static final short ERR_NONE        = 0;
    public static final short ERR_AUTH_FAILED = 58;

    private AuthCodec() {}

    /** [len][magic][ver][opcode AUTH][str token]. */
    public static byte[] encodeAuth(String token) {
        ByteBuffer b = NativeWireProtocol.beginFrame(NativeWireProtocol.OP_AUTH,
                NativeWireProtocol.stringLen(token));
        NativeWireProtocol.putString(b, token);
        return b.array();
    }

    /**
     * Expects the length prefix already consumed. Rejects any frame whose opcode is not AUTH.
     */
    public static String decodeAuthBody(ByteBuffer buf) {
        NativeWireProtocol.requireHeader(buf, NativeWireProtocol.OP_AUTH);
        return NativeWireProtocol.getString(buf);
    }

    /** [len][magic][ver][opcode AUTH_RESP][i16 errCode]. */
    public static byte[] encodeAuthResp(short errorCode) {
        ByteBuffer b = NativeWireProtocol.beginFrame(NativeWireProtocol.OP_AUTH_RESP, 2);
        b.putShort(errorCode);
        return b.array();
    }

    /**
     * Takes the whole frame. The length prefix is read and thrown away without being checked.
     */
    public static short decodeAuthResp(byte[] frame) {
        ByteBuffer buf = ByteBuffer.wrap(frame);
        buf.getInt();
        NativeWireProtocol.requireHeader(buf, NativeWireProtocol.OP_AUTH_RESP);
        return buf.getShort();
    }

    /** Constant-time token comparison (null-safe: never matches a null). */
    public static boolean tokenMatches(String expected, String presented) {
        // A null on either side never matches, even when both are null. Tokens are compared as
        // UTF-8 bytes by MessageDigest.isEqual, whose timing does not depend on where the bytes
        // first differ.
        if (expected == null || presented == null) return false;
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                presented.getBytes(StandardCharsets.UTF_8));
    }
}
