/*
 * Describes TLS for one endpoint as file paths plus optional public-key pins, and builds itself
 * from the node configuration under a key prefix. fromConfig reads every key through
 * StreamFlowConfig, so blank values count as absent. The five-argument constructor gives a config
 * without pins.
 */
package com.cydato.common.config;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * TLS settings for a server or client endpoint, with certificates and keys in PEM files.
 *
 * <p>When {@code enabled} is false the other fields are ignored and traffic is plaintext.
 * A server needs {@code certPath} and {@code keyPath}; with {@code mutualTls} it also needs
 * {@code trustCertPath} to verify client certificates. A client verifies the server against
 * {@code trustCertPath} and presents {@code certPath}/{@code keyPath} when they are given.
 *
 * @param enabled       whether TLS is used at all
 * @param mutualTls     whether servers require and verify client certificates
 * @param certPath      PEM certificate chain of this endpoint (leaf first), or null
 * @param keyPath       PEM PKCS#8 private key matching {@code certPath}, or null
 * @param trustCertPath PEM certificate(s) trusted to sign the peer's certificate, or null
 * @param pins          hex SHA-256 hashes of public keys (SPKI) of which the peer's verified
 *                      chain must hold one; empty for no pinning (controller channel only)
 */
public record TlsConfig(
        boolean enabled,
        boolean mutualTls,
        Path certPath,
        Path keyPath,
        Path trustCertPath,
        List<String> pins
) {

    /** Without pins. */
    public TlsConfig(boolean enabled, boolean mutualTls, Path certPath, Path keyPath, Path trustCertPath) {
        // List.of() keeps pins non-null, so an empty list, not null, means no pinning.
        this(enabled, mutualTls, certPath, keyPath, trustCertPath, List.of());
    }

    /**
     * Reads {@code <prefix>.enabled}, {@code <prefix>.mutual}, {@code <prefix>.cert.path},
     * {@code <prefix>.key.path}, {@code <prefix>.trust.cert.path} and {@code <prefix>.pins}
     * (comma-separated); absent flags are false, absent paths null and absent pins empty.
     *
     * @param prefix key prefix, e.g. {@code grpc.tls}
     */
    public static TlsConfig fromConfig(StreamFlowConfig config, String prefix) {
        // Flags default to false, so a prefix with no keys yields a disabled config. Pins are
        // split on commas, trimmed, and empty pieces are dropped: "ab, ,cd" gives [ab, cd], and an
        // absent key gives an empty list.
        return new TlsConfig(
                config.getBoolean(prefix + ".enabled", false),
                config.getBoolean(prefix + ".mutual", false),
                path(config, prefix + ".cert.path"),
                path(config, prefix + ".key.path"),
                path(config, prefix + ".trust.cert.path"),
                Arrays.stream(config.getString(prefix + ".pins", "").split(","))
                        .map(String::trim).filter(pin -> !pin.isEmpty()).toList());
    }

    private static Path path(StreamFlowConfig config, String key) {
        // getString treats a blank path value as absent, so such a value yields null rather than a
        // path.
        String value = config.getString(key, null);
        return value == null ? null : Path.of(value);
    }
}
