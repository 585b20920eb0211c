/*
 * Holds and validates the embedded gRPC server's settings; the compact constructor checks every
 * value at construction, so any instance that exists has passed these checks.
 */
package com.cydato.common.config;

import com.cydato.common.util.Preconditions;

/**
 * Settings of the embedded gRPC server.
 *
 * @param port                   listen port; 0 binds an ephemeral port
 * @param maxInboundMessageSize  largest accepted inbound message in bytes
 * @param shutdownTimeoutSeconds how long a graceful stop waits for in-flight calls
 * @param tlsConfig              TLS settings; a disabled {@link TlsConfig} serves plaintext
 */
public record GrpcServerConfig(
        int port,
        int maxInboundMessageSize,
        long shutdownTimeoutSeconds,
        TlsConfig tlsConfig
) {

    /**
     * @throws IllegalArgumentException if a value is out of range
     * @throws NullPointerException     if {@code tlsConfig} is null
     */
    public GrpcServerConfig {
        // A port of 0 is allowed here, and 65535 is the largest TCP port, so anything outside
        // 0..65535 is rejected with the bad value in the message.
        if (port < 0 || port > 65_535) {
            throw new IllegalArgumentException("port must be in 0..65535, was " + port);
        }
        // A message-size limit of 0 is rejected, while a shutdown timeout of 0 passes its check.
        Preconditions.requirePositive(maxInboundMessageSize, "maxInboundMessageSize");
        Preconditions.requireNonNegative(shutdownTimeoutSeconds, "shutdownTimeoutSeconds");
        Preconditions.requireNonNull(tlsConfig, "tlsConfig");
    }
}
