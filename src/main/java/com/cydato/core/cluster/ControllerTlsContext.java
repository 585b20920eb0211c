package com.cydato.core.cluster;

import com.cydato.common.config.TlsConfig;
import com.cydato.common.util.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the {@link SSLContext}s of the controller channel from the PEM files of a {@link TlsConfig}.
 *
 * <ul>
 *   <li>{@code certPath}: PEM certificate chain, leaf first</li>
 *   <li>{@code keyPath}: unencrypted PKCS#8 private key ({@code BEGIN PRIVATE KEY}), RSA or EC</li>
 *   <li>{@code trustCertPath}: PEM certificate(s) trusted to sign the peer's certificate</li>
 *   <li>{@code pins}: when set, {@link CertificatePinning} wraps the trust manager, so the peer's
 *       chain must also hold one of the pinned public keys</li>
 * </ul>
 *
 * <p>A server context always presents its certificate and, with {@link TlsConfig#mutualTls()},
 * verifies client certificates against the trust certificates; the server socket itself must still
 * ask for them ({@code setNeedClientAuth}). A client context verifies the server against the trust
 * certificates (the JVM defaults when none are given) and presents its own certificate when
 * {@code certPath} and {@code keyPath} are set. Contexts are rebuilt on rotation by
 * {@link CertificateRotator}.
 */
public final class ControllerTlsContext {

    private static final Logger log = LoggerFactory.getLogger(ControllerTlsContext.class);
    private static final char[] KEYSTORE_PASSWORD = new char[0];

    private ControllerTlsContext() {
    }

    /**
     * Server-side context.
     *
     * @throws IllegalStateException if a file cannot be read or parsed
     */
    public static SSLContext forServer(TlsConfig config) {
        Preconditions.requireNonNull(config.certPath(), "certPath");
        Preconditions.requireNonNull(config.keyPath(), "keyPath");
        if (config.mutualTls()) {
            Preconditions.requireNonNull(config.trustCertPath(), "trustCertPath");
        }
        return build(config, "server", config.mutualTls() ? config.trustCertPath() : null);
    }

    /**
     * Client-side context.
     *
     * @throws IllegalStateException if a file cannot be read or parsed
     */
    public static SSLContext forClient(TlsConfig config) {
        return build(config, "client", config.trustCertPath());
    }

    private static SSLContext build(TlsConfig config, String side, Path trustPath) {
        try {
            KeyManager[] keyManagers = null;
            if (config.certPath() != null && config.keyPath() != null) {
                keyManagers = keyManagers(config.certPath(), config.keyPath());
            }
            // Null trust managers make SSLContext use the JVM's default trust store; pins wrap that
            // store's trust managers when no trust path is given.
            TrustManager[] trustManagers = trustPath != null || !config.pins().isEmpty()
                    ? trustManagers(trustPath, config.pins()) : null;
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(keyManagers, trustManagers, null);
            log.debug("Built {} TLS context (cert={}, trust={})", side, config.certPath(), trustPath);
            return ctx;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(
                    "Cannot build " + side + " TLS context: " + e.getMessage(), e);
        }
    }

    private static KeyManager[] keyManagers(Path certPath, Path keyPath)
            throws IOException, GeneralSecurityException {
        Certificate[] chain = readCertificates(certPath).toArray(new Certificate[0]);
        if (chain.length == 0) {
            throw new GeneralSecurityException("No certificate in " + certPath);
        }
        // The key algorithm (RSA, EC, ...) is that of the certificate's public key.
        PrivateKey key = readPrivateKey(keyPath, chain[0].getPublicKey().getAlgorithm());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("key", key, KEYSTORE_PASSWORD, chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        return kmf.getKeyManagers();
    }

    private static TrustManager[] trustManagers(Path trustPath, List<String> pins)
            throws IOException, GeneralSecurityException {
        // A null key store initializes the factory with the JVM's default trust store.
        KeyStore ks = null;
        if (trustPath != null) {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            int i = 0;
            for (Certificate cert : readCertificates(trustPath)) {
                ks.setCertificateEntry("trust-" + i++, cert);
            }
            if (i == 0) {
                throw new GeneralSecurityException("No certificate in " + trustPath);
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        TrustManager[] managers = tmf.getTrustManagers();
        // With pins, a chain that verifies must also hold a pinned public key.
        for (int j = 0; j < managers.length && !pins.isEmpty(); j++) {
            if (managers[j] instanceof X509TrustManager x509) {
                managers[j] = new CertificatePinning(pins).wrapTrustManager(x509);
            }
        }
        return managers;
    }

    private static Collection<? extends Certificate> readCertificates(Path path)
            throws IOException, GeneralSecurityException {
        // CertificateFactory reads concatenated PEM blocks as well as DER.
        try (InputStream in = Files.newInputStream(path)) {
            return CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
    }

    private static PrivateKey readPrivateKey(Path path, String algorithm)
            throws IOException, GeneralSecurityException {
        String pem = Files.readString(path, StandardCharsets.US_ASCII);
        int begin = pem.indexOf("-----BEGIN PRIVATE KEY-----");
        int end = pem.indexOf("-----END PRIVATE KEY-----");
        if (begin < 0 || end < begin) {
            throw new GeneralSecurityException("No PKCS#8 'BEGIN PRIVATE KEY' block in " + path);
        }
        String base64 = pem.substring(begin + "-----BEGIN PRIVATE KEY-----".length(), end);
        byte[] der = Base64.getMimeDecoder().decode(base64);
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
