package com.cydato.core.cluster;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application-level certificate pinning for StreamFlow controller mTLS.
 *
 * <p>Verifies that the SHA-256 hash of a peer certificate's SPKI (Subject Public Key Info)
 * matches one of a known set of pins.
 *
 * <p>Thread-safe: pins can be added/removed at runtime.
 *
 * @see ControllerTlsContext
 */
public final class CertificatePinning {

    private static final Logger log = LoggerFactory.getLogger(CertificatePinning.class);

    /** SHA-256 hashes of the pinned certificate public keys (hex, lowercase). */
    private final Set<String> pins;

    /**
     * Creates a certificate pinner with the given set of SHA-256 pin hashes.
     *
     * @param pins set of hex-encoded SHA-256 hashes of the SPKI public keys
     */
    public CertificatePinning(Set<String> pins) {
        if (pins == null || pins.isEmpty()) {
            throw new IllegalArgumentException("At least one pin is required");
        }
        // The copy-on-write set lets handshakes read pins while addPin and removePin change them.
        // Pins are lowercased because HexFormat produces lowercase hex.
        this.pins = new CopyOnWriteArraySet<>();
        for (String pin : pins) {
            this.pins.add(pin.toLowerCase());
        }
        log.info("CertificatePinning initialized with {} pin(s)", this.pins.size());
    }

    /**
     * Creates a certificate pinner from a list of SHA-256 pin hashes.
     *
     * @param pins list of hex-encoded SHA-256 hashes
     */
    public CertificatePinning(List<String> pins) {
        // Set.copyOf drops duplicate entries and throws on a null element.
        this(pins != null ? Set.copyOf(pins) : null);
    }

    /**
     * Verifies that at least one certificate in the chain matches a known pin.
     *
     * @param chain the peer's certificate chain (leaf first)
     * @throws CertificatePinningException if no certificate matches any pin
     */
    public void verify(X509Certificate[] chain) throws CertificatePinningException {
        if (chain == null || chain.length == 0) {
            throw new CertificatePinningException("Empty certificate chain");
        }

        // Check every certificate in the chain — any match is sufficient
        for (X509Certificate cert : chain) {
            String spkiHash = computeSpkiHash(cert);
            if (pins.contains(spkiHash)) {
                // SHA-256 hex is always 64 characters, so these prefixes cannot go out of range.
                log.debug("Pin match: {} (subject={})", spkiHash.substring(0, 12),
                        cert.getSubjectX500Principal());
                return;
            }
        }

        // Every certificate was checked, but only the leaf's hash is reported.
        String leafHash = computeSpkiHash(chain[0]);
        throw new CertificatePinningException(
                "Certificate pinning failed: SPKI hash " + leafHash.substring(0, 16)
                        + "... does not match any configured pin"
                        + " (subject=" + chain[0].getSubjectX500Principal() + ")");
    }

    /**
     * Verifies the peer certificates of an SSLSession.
     *
     * @param session the SSL session from the connection
     * @throws CertificatePinningException if pinning fails
     */
    public void verify(SSLSession session) throws CertificatePinningException {
        try {
            Certificate[] peerCerts = session.getPeerCertificates();
            X509Certificate[] chain = new X509Certificate[peerCerts.length];
            for (int i = 0; i < peerCerts.length; i++) {
                if (peerCerts[i] instanceof X509Certificate x509) {
                    chain[i] = x509;
                } else {
                    // One non-X.509 entry rejects the whole chain instead of being skipped.
                    throw new CertificatePinningException("Non-X.509 certificate in chain: " + peerCerts[i].getType());
                }
            }
            verify(chain);
        } catch (SSLPeerUnverifiedException e) {
            throw new CertificatePinningException("Peer not verified: " + e.getMessage());
        }
    }

    /**
     * Wraps an X509TrustManager to add certificate pinning verification.
     * The returned trust manager performs standard chain validation first,
     * then applies pin checks.
     *
     * @param delegate the standard trust manager to delegate to
     * @return a pinning-aware trust manager
     */
    public X509TrustManager wrapTrustManager(X509TrustManager delegate) {
        return new PinningTrustManager(delegate, this);
    }

    /** Currently configured pin set. */
    public Set<String> pins() {
        // Returns an unmodifiable snapshot; pins added or removed later do not show up in it.
        return Set.copyOf(pins);
    }

    /** Adds a new pin at runtime. */
    public void addPin(String pin) {
        pins.add(pin.toLowerCase());
        log.info("Pin added: {}... (total={})", pin.substring(0, Math.min(12, pin.length())), pins.size());
    }

    /** Removes a pin at runtime. Ensures at least one pin remains. */
    public boolean removePin(String pin) {
        // With a single pin left this throws even if the given pin is not in the set.
        if (pins.size() <= 1) {
            throw new IllegalStateException("Cannot remove the last pin");
        }
        boolean removed = pins.remove(pin.toLowerCase());
        if (removed) {
            log.info("Pin removed: {}... (total={})", pin.substring(0, Math.min(12, pin.length())), pins.size());
        }
        return removed;
    }

    // ── Hash computation ──────────────────────────────────────────────────

    /**
     * Computes the SHA-256 hash of a certificate's SPKI (public key info) block, hex-encoded.
     *
     * <p>The public key encoding is hashed rather than the full certificate, so a pin
     * keeps matching a renewed certificate as long as the same key pair is used.
     */
    public static String computeSpkiHash(X509Certificate cert) {
        try {
            // For an X.509 key this is the DER SubjectPublicKeyInfo, the same bytes on every
            // certificate that carries the key.
            byte[] spki = cert.getPublicKey().getEncoded();
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha256.digest(spki);
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    // ── Trust manager wrapper ─────────────────────────────────────────────

    /**
     * Decorator that wraps a standard X509TrustManager with pin checking.
     * Standard chain validation is delegated first; pinning is checked after.
     */
    private record PinningTrustManager(
            X509TrustManager delegate,
            CertificatePinning pinner) implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Standard validation runs first, so a chain it rejects never reaches the pin check.
            // Pin failures are rethrown as CertificateException, which is what TrustManager
            // callers expect.
            delegate.checkClientTrusted(chain, authType);
            try {
                pinner.verify(chain);
            } catch (CertificatePinningException e) {
                throw new CertificateException("Client certificate pinning failed: " + e.getMessage(), e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
            try {
                pinner.verify(chain);
            } catch (CertificatePinningException e) {
                throw new CertificateException("Server certificate pinning failed: " + e.getMessage(), e);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }

    // ── Exception ─────────────────────────────────────────────────────────

    /**
     * Thrown when certificate pinning verification fails.
     */
    public static class CertificatePinningException extends Exception {
        public CertificatePinningException(String message) {
            super(message);
        }
    }
}
