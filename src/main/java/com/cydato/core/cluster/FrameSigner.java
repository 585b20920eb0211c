package com.cydato.core.cluster;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 frame signing for the controller wire protocol.
 *
 * <p>Used when TLS is enabled — controller-broker frames are signed with
 * a per-session key derived from the nonces exchanged in the HELLO handshake.
 * This adds a layer of integrity protection on top of TLS.
 *
 * <h3>Key Derivation</h3>
 * <pre>
 *   handshake_key = SHA-256(client_nonce || server_nonce || "streamflow-frame-hmac-v1")
 * </pre>
 *
 * <h3>Wire Format (signed frames)</h3>
 * <pre>
 *   [4B frameLen][1B opcode][P payload][32B HMAC-SHA256(opcode || payload)]
 * </pre>
 */
public final class FrameSigner {

    public static final int HMAC_SIZE = 32; // SHA-256 produces 32 bytes
    public static final int NONCE_SIZE = 32;
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    /**
     * These bytes are hashed last into every derived key, so both ends must use exactly the same
     * context string or their keys will differ.
     */
    private static final byte[] CONTEXT = "streamflow-frame-hmac-v1".getBytes();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * One Mac is reused for every frame, and doFinal resets it after each call. computeHmac holds
     * the signer's lock, so a connection's request and push threads may share one signer.
     */
    private final Mac mac;

    /**
     * Create a signer with a pre-derived HMAC key.
     *
     * @param hmacKey the 32-byte HMAC key (derived from the handshake nonces)
     */
    public FrameSigner(byte[] hmacKey) {
        try {
            this.mac = Mac.getInstance(HMAC_ALGORITHM);
            // A null or empty key is rejected by SecretKeySpec with IllegalArgumentException,
            // before the catch below can wrap anything.
            this.mac.init(new SecretKeySpec(hmacKey, HMAC_ALGORITHM));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException("HMAC-SHA256 unavailable", e);
        }
    }

    /**
     * Encode a signed frame.
     *
     * <p>Wire format: [4B frameLen][1B opcode][P payload][32B HMAC]
     * where frameLen includes opcode + payload + HMAC (everything after the length field).
     *
     * @param opcode  the message opcode
     * @param payload the payload bytes
     * @return the signed frame ready to write to the socket
     */
    public byte[] encodeSignedFrame(ControllerWireProtocol.Opcode opcode, byte[] payload) {
        // A null payload is treated as empty, so the frame carries only the opcode and the HMAC.
        // Example: a 10-byte payload gives contentLen 11, frameLen 43 and a 47-byte array.
        int payloadLen = payload != null ? payload.length : 0;
        int contentLen = 1 + payloadLen; // opcode + payload
        int frameLen = contentLen + HMAC_SIZE; // content + HMAC

        // Build content (opcode + payload) for HMAC computation
        byte[] content = new byte[contentLen];
        content[0] = opcode.code();
        if (payload != null && payloadLen > 0) {
            System.arraycopy(payload, 0, content, 1, payloadLen);
        }

        // Compute HMAC over opcode + payload
        byte[] hmac = computeHmac(content);

        // Assemble full frame: [4B length][opcode][payload][HMAC]
        ByteBuffer buf = ByteBuffer.allocate(4 + frameLen);
        // frameLen counts only the bytes after itself, not the 4-byte prefix.
        buf.putInt(frameLen);
        buf.put(content);
        buf.put(hmac);
        return buf.array();
    }

    /**
     * Verify and extract payload from a signed frame.
     *
     * @param frameData the frame data after the 4-byte length prefix
     * @return the payload bytes (excluding opcode and HMAC)
     * @throws FrameIntegrityException if HMAC verification fails
     */
    public byte[] verifyAndExtractPayload(byte[] frameData) {
        // At least 33 bytes are needed: one opcode byte plus the 32-byte tag.
        if (frameData.length < 1 + HMAC_SIZE) {
            throw new FrameIntegrityException("Frame too short for HMAC verification");
        }

        // Split: [opcode + payload] [HMAC]
        int contentLen = frameData.length - HMAC_SIZE;
        byte[] content = new byte[contentLen];
        System.arraycopy(frameData, 0, content, 0, contentLen);

        byte[] receivedHmac = new byte[HMAC_SIZE];
        System.arraycopy(frameData, contentLen, receivedHmac, 0, HMAC_SIZE);

        // Verify HMAC (constant-time comparison)
        byte[] expectedHmac = computeHmac(content);
        // isEqual does not stop at the first mismatch, so timing does not reveal how many leading
        // bytes matched.
        if (!MessageDigest.isEqual(expectedHmac, receivedHmac)) {
            throw new FrameIntegrityException(
                    "HMAC verification failed — frame tampered or key mismatch");
        }

        // Extract payload (skip opcode byte)
        if (contentLen > 1) {
            byte[] payload = new byte[contentLen - 1];
            System.arraycopy(content, 1, payload, 0, payload.length);
            return payload;
        }
        // An opcode-only frame yields an empty array, never null.
        return new byte[0];
    }

    /**
     * Compute HMAC-SHA256 over the given data.
     */
    private synchronized byte[] computeHmac(byte[] data) {
        // Mac is not thread-safe; this method is synchronized.
        return mac.doFinal(data);
    }

    /**
     * Generate a random nonce for key derivation.
     */
    public static byte[] generateNonce() {
        byte[] nonce = new byte[NONCE_SIZE];
        RANDOM.nextBytes(nonce);
        return nonce;
    }

    /**
     * Derive an HMAC key from client and server nonces.
     *
     * <p>Simple KDF: SHA-256(client_nonce || server_nonce || context).</p>
     *
     * @param clientNonce 32-byte nonce sent by the client in the HELLO handshake
     * @param serverNonce 32-byte nonce sent by the server in the HELLO handshake
     * @return 32-byte HMAC key
     */
    public static byte[] deriveKey(byte[] clientNonce, byte[] serverNonce) {
        try {
            // A fresh digest per call means deriveKey shares no state between threads.
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // The order client, server, context is part of the key. Swapping the nonces yields a
            // different key, so both ends must feed them in this order.
            sha256.update(clientNonce);
            sha256.update(serverNonce);
            sha256.update(CONTEXT);
            return sha256.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Create a FrameSigner from handshake nonces.
     *
     * <p>Convenience method that combines deriveKey + FrameSigner construction.</p>
     */
    public static FrameSigner fromNonces(byte[] clientNonce, byte[] serverNonce) {
        return new FrameSigner(deriveKey(clientNonce, serverNonce));
    }

    /**
     * Thrown when HMAC verification fails.
     */
    public static class FrameIntegrityException extends RuntimeException {
        public FrameIntegrityException(String message) {
            super(message);
        }
    }
}
