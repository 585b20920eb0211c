package com.cydato.core.grpc;

import com.cydato.common.util.Preconditions;

import io.grpc.BindableService;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCallHandler;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gRPC health check service for StreamFlow nodes.
 *
 * <p>Provides both overall node health and per-subsystem health reporting
 * over a single unary {@code Check} method.
 *
 * <h3>Health Statuses</h3>
 * <ul>
 *     <li>{@link HealthStatus#SERVING} - the subsystem/node is healthy
 *     <li>{@link HealthStatus#NOT_SERVING} - the subsystem/node is unhealthy
 *     <li>{@link HealthStatus#UNKNOWN} - the subsystem/node status has not been determined
 * </ul>
 *
 * <h3>Thread Safety</h3>
 * All public methods are thread-safe. Status updates use atomic operations
 * and concurrent data structures.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * HealthService health = new HealthService();
 * health.setStatus(HealthStatus.SERVING);
 * health.setSubsystemStatus("raft", HealthStatus.SERVING);
 * health.setSubsystemStatus("storage", HealthStatus.SERVING);
 *
 * GrpcServer server = new GrpcServer(config, health);
 * server.start();
 * }</pre>
 */
public class HealthService implements BindableService {

    private static final Logger log = LoggerFactory.getLogger(HealthService.class);

    /**
     * gRPC service name of the health check service.
     */
    private static final String SERVICE_NAME = "streamflow.Health";
    private static final String CHECK_METHOD = "Check";

    /**
     * Starts as UNKNOWN, so isHealthy() stays false until setStatus(SERVING) is called.
     */
    private final AtomicReference<HealthStatus> overallStatus = new AtomicReference<>(HealthStatus.UNKNOWN);
    /**
     * Entries are only added or replaced, never removed. Once set, a subsystem counts toward
     * isHealthy() for the life of this service.
     */
    private final ConcurrentHashMap<String, HealthStatus> subsystemStatuses = new ConcurrentHashMap<>();

    /**
     * Health status enumeration.
     */
    public enum HealthStatus {
        SERVING,
        NOT_SERVING,
        UNKNOWN
    }

    /**
     * Sets the overall node health status.
     *
     * @param status the new status
     */
    public void setStatus(HealthStatus status) {
        Preconditions.requireNonNull(status, "status");
        // getAndSet returns the old value atomically, so concurrent callers each log only their
        // own transition and a repeated identical update logs nothing.
        HealthStatus previous = overallStatus.getAndSet(status);
        if (previous != status) {
            log.info("Health status changed: {} -> {}", previous, status);
        }
    }

    /**
     * Returns the current overall node health status.
     *
     * @return the current health status
     */
    public HealthStatus check() {
        return overallStatus.get();
    }

    /**
     * Sets the health status for a specific subsystem.
     *
     * @param subsystem the subsystem name (e.g., "raft", "storage", "grpc")
     * @param status    the health status
     */
    public void setSubsystemStatus(String subsystem, HealthStatus status) {
        Preconditions.requireNonBlank(subsystem, "subsystem");
        Preconditions.requireNonNull(status, "status");
        subsystemStatuses.put(subsystem, status);
        log.debug("Subsystem '{}' health status set to {}", subsystem, status);
    }

    /**
     * Returns the health status of a specific subsystem.
     *
     * @param subsystem the subsystem name
     * @return the health status, or {@link HealthStatus#UNKNOWN} if not registered
     */
    public HealthStatus getSubsystemStatus(String subsystem) {
        Preconditions.requireNonBlank(subsystem, "subsystem");
        // An unregistered name yields UNKNOWN rather than an error, so a probe for a misspelt
        // subsystem gets UNKNOWN back instead of a failure.
        return subsystemStatuses.getOrDefault(subsystem, HealthStatus.UNKNOWN);
    }

    /**
     * Returns the health status of all registered subsystems.
     *
     * @return an unmodifiable map of subsystem names to their health statuses
     */
    public Map<String, HealthStatus> getAllSubsystemStatuses() {
        // Returns a snapshot, so later status changes do not show in the returned map.
        return Map.copyOf(subsystemStatuses);
    }

    /**
     * Checks if the node and all subsystems are healthy.
     *
     * @return true if the overall status is {@link HealthStatus#SERVING} and
     *         all registered subsystems are also {@link HealthStatus#SERVING}
     */
    public boolean isHealthy() {
        if (overallStatus.get() != HealthStatus.SERVING) {
            return false;
        }
        // With no subsystems registered, the result depends on the overall status alone.
        for (HealthStatus status : subsystemStatuses.values()) {
            if (status != HealthStatus.SERVING) {
                return false;
            }
        }
        return true;
    }

    @Override
    public io.grpc.ServerServiceDefinition bindService() {
        // Request and response are raw UTF-8 strings rather than protobuf messages, so a client
        // must use the same encoding, e.g. send "raft" and read back "SERVING".
        var stringMarshaller = new MethodDescriptor.Marshaller<String>() {
            @Override
            public InputStream stream(String value) {
                return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public String parse(InputStream stream) {
                // readAllBytes consumes the whole message, and an empty body parses to an empty
                // string.
                try {
                    return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new RuntimeException("Failed to parse health check request", e);
                }
            }
        };

        // The full method name built here is "streamflow.Health/Check".
        MethodDescriptor<String, String> checkMethod = MethodDescriptor.<String, String>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, CHECK_METHOD))
                .setRequestMarshaller(stringMarshaller)
                .setResponseMarshaller(stringMarshaller)
                .build();

        // Unary call: exactly one request string in and one status name out.
        ServerCallHandler<String, String> checkHandler = ServerCalls.asyncUnaryCall(
                (request, responseObserver) -> handleCheck(request, responseObserver)
        );

        return io.grpc.ServerServiceDefinition.builder(SERVICE_NAME)
                .addMethod(checkMethod, checkHandler)
                .build();
    }

    private void handleCheck(String request, StreamObserver<String> responseObserver) {
        try {
            // The request body can contain the subsystem name to check.
            // An empty request checks the overall node health.
            String subsystem = request != null ? request.trim() : "";
            HealthStatus status;

            // The request is trimmed first, so a whitespace-only request checks overall health and
            // " raft " matches the "raft" subsystem.
            if (subsystem.isEmpty()) {
                status = check();
            } else {
                status = getSubsystemStatus(subsystem);
            }

            // The response is the enum constant name: SERVING, NOT_SERVING or UNKNOWN.
            responseObserver.onNext(status.name());
            responseObserver.onCompleted();

        } catch (Exception e) {
            log.error("Health check failed", e);
            // Any failure is reported to the client as INTERNAL with the exception message, so the
            // call never ends without a response.
            responseObserver.onError(
                    io.grpc.Status.INTERNAL
                            .withDescription("Health check failed: " + e.getMessage())
                            .asRuntimeException()
            );
        }
    }
}
