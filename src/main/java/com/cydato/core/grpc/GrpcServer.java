package com.cydato.core.grpc;

import com.cydato.common.config.GrpcServerConfig;
import com.cydato.common.config.TlsConfig;
import com.cydato.common.util.Preconditions;

import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptor;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embedded gRPC server for StreamFlow inter-node communication.
 *
 * <p>Manages the lifecycle of a gRPC server instance, registering service
 * implementations and interceptors, and providing graceful start/stop
 * semantics.
 */
public class GrpcServer {

    private static final Logger log = LoggerFactory.getLogger(GrpcServer.class);

    private final GrpcServerConfig config;
    private final List<BindableService> services;
    private final List<ServerInterceptor> interceptors;
    /**
     * Holds the started server. It stays null until start() succeeds, which is how stop(),
     * awaitTermination() and isRunning() recognise an instance that was never started.
     */
    private final AtomicReference<Server> serverRef = new AtomicReference<>();
    /**
     * Each incoming call runs on its own virtual thread, so blocking service code does not hold up
     * a shared pool. stop() shuts this executor down after the server itself.
     */
    private final ExecutorService requestExecutor = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Creates a new gRPC server with the given configuration and services.
     *
     * @param config   the server configuration
     * @param services the gRPC service implementations to register
     */
    public GrpcServer(GrpcServerConfig config, List<BindableService> services) {
        this(config, services, List.of());
    }

    /**
     * Creates a new gRPC server with the given configuration and a single service.
     *
     * @param config  the server configuration
     * @param service the gRPC service implementation to register
     */
    public GrpcServer(GrpcServerConfig config, BindableService service) {
        // Checked here so a null service fails with the parameter name rather than from inside
        // List.of.
        this(config, List.of(Preconditions.requireNonNull(service, "service")), List.of());
    }

    /**
     * Creates a new gRPC server with the given configuration, services, and interceptors.
     *
     * @param config       the server configuration
     * @param services     the gRPC service implementations to register
     * @param interceptors the server interceptors for gRPC calls
     */
    public GrpcServer(
            GrpcServerConfig config,
            List<BindableService> services,
            List<ServerInterceptor> interceptors
    ) {
        this.config = Preconditions.requireNonNull(config, "config");
        // Copies are taken so later changes to the caller's lists do not alter what start()
        // registers.
        this.services = new ArrayList<>(Preconditions.requireNonNull(services, "services"));
        this.interceptors = new ArrayList<>(Preconditions.requireNonNull(interceptors, "interceptors"));

        // An empty service list fails construction instead of producing a server that exposes no
        // methods.
        Preconditions.requireState(!services.isEmpty(), "At least one gRPC service is required");
    }

    /**
     * Starts the gRPC server and begins accepting connections.
     *
     * @throws IOException if the server fails to bind to the configured port
     */
    public void start() throws IOException {
        io.grpc.ServerBuilder<?> builder;
        TlsConfig tls = config.tlsConfig();

        if (tls.enabled()) {
            SslContextBuilder sslBuilder = SslContextBuilder.forServer(
                    tls.certPath().toFile(), tls.keyPath().toFile());

            // Only read when TLS is enabled, so a mutual TLS setting has no effect on a plaintext
            // server.
            if (tls.mutualTls()) {
                // With REQUIRE, the handshake fails for any client that does not present a
                // certificate chaining to this trust certificate.
                sslBuilder.trustManager(tls.trustCertPath().toFile())
                        .clientAuth(ClientAuth.REQUIRE);
                log.info("Mutual TLS (mTLS) enabled — client certificates required");
            }

            // GrpcSslContexts.configure applies the ALPN and cipher settings that gRPC needs for
            // HTTP/2 over TLS; a bare SslContextBuilder would not negotiate h2.
            SslContext sslContext = GrpcSslContexts.configure(sslBuilder).build();

            // The Netty builder is used on this path because sslContext takes a Netty SslContext,
            // which the generic builder does not accept.
            builder = NettyServerBuilder.forPort(config.port())
                    .maxInboundMessageSize(config.maxInboundMessageSize())
                    .executor(requestExecutor)
                    .sslContext(sslContext);
            log.info("TLS enabled for gRPC server (cert={}, key={})", tls.certPath(), tls.keyPath());
        } else {
            builder = ServerBuilder.forPort(config.port())
                    .maxInboundMessageSize(config.maxInboundMessageSize())
                    .executor(requestExecutor);
        }

        // GrpcRaftTransport pings every 5 s, also without calls; stricter servers close such connections.
        builder.permitKeepAliveTime(5, TimeUnit.SECONDS).permitKeepAliveWithoutCalls(true);

        // Register interceptors
        for (ServerInterceptor interceptor : interceptors) {
            // gRPC runs interceptors in reverse order of registration, so the last one in the list
            // sees each call first.
            builder.intercept(interceptor);
            log.debug("Registered gRPC interceptor: {}", interceptor.getClass().getSimpleName());
        }

        // Register services
        for (BindableService service : services) {
            builder.addService(service);
        }

        // This throws IOException if the port cannot be bound. serverRef is then left unset, so a
        // later stop() does nothing.
        Server server = builder.build().start();
        serverRef.set(server);

        log.info("gRPC server started on port {} with {} service(s), {} interceptor(s) [tls={}]",
                config.port(), services.size(), interceptors.size(), tls.enabled());

        if (!tls.enabled()) {
            log.warn("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\ufffd\ufffd\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
            log.warn("║  WARNING: gRPC TLS is DISABLED — inter-node traffic is PLAINTEXT ║");
            log.warn("║  Set grpc.tls.enabled=true for production deployments            ║");
            log.warn("║  Raft replication data flows unencrypted across the network       ║");
            log.warn("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        }
    }

    /**
     * Initiates a graceful shutdown of the gRPC server.
     *
     * <p>Waits for in-flight RPCs to complete up to the configured
     * shutdown timeout.
     */
    public void stop() {
        Server server = serverRef.get();
        if (server == null) {
            return;  // Never started
        }

        log.info("Stopping gRPC server...");

        // Stops accepting new calls and lets in-flight ones finish.
        server.shutdown();

        try {
            // For example, with a timeout of 30, in-flight calls get up to 30 seconds before
            // shutdownNow cancels them.
            if (!server.awaitTermination(config.shutdownTimeoutSeconds(), TimeUnit.SECONDS)) {
                log.warn("gRPC server did not terminate gracefully, forcing shutdown");
                server.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see it, then cancels the
            // remaining calls without waiting.
            Thread.currentThread().interrupt();
            server.shutdownNow();
        } finally {
            // Runs on every path, including after an interrupt.
            requestExecutor.shutdown();
        }

        log.info("gRPC server stopped");
    }

    /**
     * Blocks the current thread until the server shuts down.
     *
     * <p>Useful for the main application thread to keep the JVM alive.
     *
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public void awaitTermination() throws InterruptedException {
        Server server = serverRef.get();
        if (server != null) {
            // Returns at once if start() was never called or failed.
            server.awaitTermination();
        }
    }

    /**
     * Returns whether the server is currently running.
     *
     * @return true if the server has been started and not shut down
     */
    public boolean isRunning() {
        Server server = serverRef.get();
        // Becomes false as soon as stop() calls shutdown(), even while in-flight calls are still
        // draining.
        return server != null && !server.isShutdown();
    }

    /**
     * Returns the port the server is configured to listen on.
     *
     * @return the configured port
     */
    public int getPort() {
        // Returns the configured value. If that value is 0, the port actually bound is picked at
        // start and will differ.
        return config.port();
    }

    /**
     * Returns the list of registered service implementations.
     *
     * @return an unmodifiable view of the registered services
     */
    public List<BindableService> getServices() {
        return Collections.unmodifiableList(services);
    }
}
