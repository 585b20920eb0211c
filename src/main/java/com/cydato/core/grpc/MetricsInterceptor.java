package com.cydato.core.grpc;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gRPC server interceptor that collects per-method latency and count metrics.
 *
 * <p>Records call counts, latency statistics (min/max/avg), and error counts
 * per gRPC method. Metrics are stored in memory.
 *
 * <h3>Thread Safety</h3>
 * All public methods are thread-safe. Call, error and latency counters use
 * {@link LongAdder} for high-throughput concurrent updates.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * MetricsInterceptor metrics = new MetricsInterceptor();
 * GrpcServer server = new GrpcServer(config, services, List.of(metrics));
 * server.start();
 *
 * // Later, retrieve metrics
 * Map<String, MetricsInterceptor.MethodMetrics> snapshot = metrics.getMetrics();
 * }</pre>
 */
public class MetricsInterceptor implements ServerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(MetricsInterceptor.class);

    /**
     * Per-method metrics accumulator.
     */
    public static final class MethodMetrics {

        private final String methodName;
        private final LongAdder callCount = new LongAdder();
        private final LongAdder errorCount = new LongAdder();
        private final LongAdder totalLatencyMs = new LongAdder();
        /**
         * Long.MAX_VALUE marks "no calls yet", so the first recorded latency always becomes the
         * minimum. getMinLatencyMs maps this value back to 0.
         */
        private final AtomicLong minLatencyMs = new AtomicLong(Long.MAX_VALUE);
        private final AtomicLong maxLatencyMs = new AtomicLong();

        MethodMetrics(String methodName) {
            this.methodName = methodName;
        }

        /**
         * Called once per finished call, from close(). Count, error count and total latency are
         * updated through LongAdder.
         */
        void recordCall(long latencyMs, boolean isError) {
            callCount.increment();
            totalLatencyMs.add(latencyMs);

            if (isError) {
                errorCount.increment();
            }

            minLatencyMs.accumulateAndGet(latencyMs, Math::min);
            maxLatencyMs.accumulateAndGet(latencyMs, Math::max);
        }

        public String getMethodName() {
            return methodName;
        }

        public long getCallCount() {
            return callCount.sum();
        }

        public long getErrorCount() {
            return errorCount.sum();
        }

        public long getMinLatencyMs() {
            long min = minLatencyMs.get();
            // Reports 0 before any call instead of Long.MAX_VALUE.
            return min == Long.MAX_VALUE ? 0 : min;
        }

        public long getMaxLatencyMs() {
            return maxLatencyMs.get();
        }

        public double getAvgLatencyMs() {
            long count = callCount.sum();
            if (count == 0) {
                return 0.0;
            }
            // Example: three calls taking 5, 10 and 15 ms give a total of 30 and an average of
            // 10.0.
            return (double) totalLatencyMs.sum() / count;
        }

        @Override
        public String toString() {
            return "MethodMetrics{method='%s', calls=%d, errors=%d, latency=[min=%d, max=%d, avg=%.2f]ms}"
                    .formatted(methodName, getCallCount(), getErrorCount(),
                            getMinLatencyMs(), getMaxLatencyMs(), getAvgLatencyMs());
        }
    }

    private final ConcurrentHashMap<String, MethodMetrics> metricsMap = new ConcurrentHashMap<>();

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            ServerCall<ReqT, RespT> call,
            Metadata headers,
            ServerCallHandler<ReqT, RespT> next
    ) {
        // Metrics are keyed by full method name, and computeIfAbsent creates one entry per method
        // even when first calls arrive concurrently.
        String fullMethod = call.getMethodDescriptor().getFullMethodName();
        // The timer starts when this interceptor sees the call, so latency covers later
        // interceptors and the handler until close.
        long startTime = System.nanoTime();

        // Get or create metrics for this method
        MethodMetrics metrics = metricsMap.computeIfAbsent(fullMethod, MethodMetrics::new);

        // Wrap the ServerCall to capture the close status
        ServerCall<ReqT, RespT> wrappedCall = new ForwardingServerCall.SimpleForwardingServerCall<>(call) {
            @Override
            public void close(Status status, Metadata trailers) {
                // Integer division truncates: a call lasting 1.9 ms records 1, and anything under
                // 1 ms records 0.
                long latencyMs = (System.nanoTime() - startTime) / 1_000_000;
                // Any non-OK status counts as an error, whatever its code.
                boolean isError = !status.isOk();

                metrics.recordCall(latencyMs, isError);

                if (isError && log.isDebugEnabled()) {
                    log.debug("gRPC call {} completed with error status {} ({}ms)",
                            fullMethod, status.getCode(), latencyMs);
                }

                // The call is recorded before forwarding, so it is counted even if the delegate's
                // close throws.
                super.close(status, trailers);
            }
        };

        return next.startCall(wrappedCall, headers);
    }

    /**
     * Returns all per-method metrics.
     *
     * <p>The returned map is an unmodifiable copy of the methods known at the
     * time of the call; the contained metrics objects keep being updated.
     *
     * @return an unmodifiable copy of the metrics map, keyed by full method name
     */
    public Map<String, MethodMetrics> getMetrics() {
        return Map.copyOf(metricsMap);
    }

    /**
     * Returns metrics for a specific method.
     *
     * @param fullMethodName the fully qualified gRPC method name
     * @return the method metrics, or null if no calls have been recorded for this method
     */
    public MethodMetrics getMethodMetrics(String fullMethodName) {
        return metricsMap.get(fullMethodName);
    }

    /**
     * Clears all collected metrics.
     */
    public void reset() {
        // Calls already in progress keep their reference to the removed MethodMetrics, so their
        // results do not appear after a reset.
        metricsMap.clear();
        log.debug("Metrics reset");
    }
}
