package com.cydato.core.cluster;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-256-GCM encryption of controller snapshots held in memory.
 *
 * <p>The key is generated at construction and never leaves this instance, so a snapshot can
 * only be read back by the instance that wrote it. GCM authenticates the data: a ciphertext
 * altered in any byte is refused rather than decrypted to garbage.
 *
 * <h3>Format</h3>
 * <pre>
 *   [12B random IV][ciphertext][16B GCM tag]
 * </pre>
 *
 * <p>Thread-safe: each call uses its own {@link Cipher}.
 */
public final class SnapshotEncryption {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_SIZE = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKey key;

    /** Creates an instance with a fresh random AES-256 key. */
    public SnapshotEncryption() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, RANDOM);
            this.key = generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES unavailable", e);
        }
    }

    /**
     * Encrypts under a fresh random IV, which is prepended to the result.
     *
     * @param plaintext the bytes to encrypt (left untouched)
     * @return IV followed by ciphertext and tag
     */
    public byte[] encrypt(byte[] plaintext) {
        byte[] iv = new byte[IV_SIZE];
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] out = Arrays.copyOf(iv, IV_SIZE + cipher.getOutputSize(plaintext.length));
            cipher.doFinal(plaintext, 0, plaintext.length, out, IV_SIZE);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Snapshot encryption failed", e);
        }
    }

    /**
     * Decrypts and authenticates data produced by {@link #encrypt}.
     *
     * @param data IV followed by ciphertext and tag
     * @return the plaintext
     * @throws IllegalStateException if the data is truncated, altered or from another key
     */
    public byte[] decrypt(byte[] data) {
        if (data.length < IV_SIZE + TAG_BITS / 8) {
            throw new IllegalStateException("Encrypted snapshot too short: " + data.length + " bytes");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE));
            return cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Snapshot decryption failed (tampered or foreign data)", e);
        }
    }

    /** Zero-fills a buffer that held plaintext; null is ignored. */
    public static void wipe(byte[] buffer) {
        if (buffer != null) {
            Arrays.fill(buffer, (byte) 0);
        }
    }
}
