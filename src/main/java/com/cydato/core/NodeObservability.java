/*
 * Gathers the node's metrics. The constructor picks OTLP-backed or no-op StreamFlowMetrics and
 * hands them to the router, the segmented log and slot migrations. It also gives the bridge
 * suppliers that compute each figure from the live node whenever the bridge asks. start registers
 * exporter series only for the gRPC services in the node's list at that moment, then starts the
 * alert loop and, when a port is set, an HTTP scrape endpoint. close stops the HTTP server and the
 * bridge, then flushes OTLP.
 */
package com.cydato.core;

import com.cydato.core.engine.EventLog;
import com.cydato.core.engine.SystemDeadLetterQueue;
import com.cydato.core.grpc.MetricsInterceptor.MethodMetrics;
import com.cydato.core.observability.AlertingEngine;
import com.cydato.core.observability.MetricsExporter;
import com.cydato.core.observability.ObservabilityBridge;
import com.cydato.core.observability.OtlpTelemetryInitializer;
import com.cydato.core.observability.StreamFlowMetrics;
import com.cydato.core.partition.ConsumerGroup;
import com.cydato.core.partition.SlotMigrationService;
import com.cydato.core.storage.DirectIOSegmentedLog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.grpc.BindableService;
import io.grpc.ServerMethodDefinition;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.ToDoubleFunction;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node's observability: the {@link MetricsExporter} served for scraping on {@code metrics.port},
 * the {@link ObservabilityBridge} evaluating the {@link AlertingEngine} rules over the node's own
 * numbers every {@code alerts.interval.ms}, the gRPC per-method numbers of the node's
 * {@code MetricsInterceptor}, and {@link StreamFlowMetrics}, exported over OTLP when
 * {@code otlp.endpoint} is set, for the publish, read, batch commit, fsync and migration paths.
 */
final class NodeObservability implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(NodeObservability.class);

    final MetricsExporter exporter = new MetricsExporter();
    /** Active alerts: {@code alerting.getActiveAlerts()}. */
    final AlertingEngine alerting = new AlertingEngine();
    final ObservabilityBridge bridge = new ObservabilityBridge(exporter, alerting);
    final StreamFlowMetrics metrics;
    private final BrokerNode node;
    /**
     * Remembered so that close shuts OTLP down only when this node set it up.
     */
    private final boolean otlp;
    private HttpServer http;
    /**
     * The last sample taken by eventsPerSecond, read and written only under its synchronized lock.
     */
    private long lastEvents;
    private long lastNanos = System.nanoTime();
    private long eventsPerSecond;

    NodeObservability(BrokerNode node) {
        this.node = node;
        String endpoint = node.config.getString("otlp.endpoint", null);
        otlp = endpoint != null;
        // Without otlp.endpoint, no-op metrics are used. With it, the OTLP service name is
        // streamflow-<node id>.
        metrics = otlp ? StreamFlowMetrics.createWithOtlp(OtlpTelemetryInitializer.Config.defaults()
                .withEndpoint(endpoint).withServiceName("streamflow-" + node.nodeId)) : StreamFlowMetrics.noop();
        node.router.setMetrics(metrics);
        if (node.eventLog instanceof DirectIOSegmentedLog segmented) {
            segmented.setMetrics(metrics);
        }
        SlotMigrationService migrations = node.slotManager.getMigrationService();
        node.slotManager.addMigrationProgressListener(new SlotMigrationService.MigrationProgressListener() {
            @Override
            public void onMigrationCompleted(String source, String target, int slots, int done, int total) {
                // The duration is read from the migration service at completion time, so it is the
                // duration of the migration that just finished.
                metrics.recordMigration(slots, migrations.getLastMigrationDurationMs());
            }
        });

        EventLog events = node.eventLog;
        String dlq = SystemDeadLetterQueue.DLQ_TOPIC;
        bridge.setThroughputEvtPerSecSupplier(this::eventsPerSecond);
        bridge.setTotalEventsProcessedSupplier(node.engine::getTotalEventsProcessed);
        bridge.setTopicCountSupplier(() -> events.getTopics().size());
        bridge.setPartitionCountSupplier(() -> events.getTopics().stream().mapToLong(events::getPartitionCount).sum());
        bridge.setActiveConsumersSupplier(() -> groups().mapToLong(ConsumerGroup::consumerCount).sum());
        // For each group, this takes the largest lag over its topic's partitions against each
        // partition's latest offset, then the largest over all groups. It is 0 when there are no
        // groups or no partitions.
        bridge.setConsumerMaxLagSupplier(() -> groups().mapToLong(g -> IntStream.range(0, events.getPartitionCount(g.getTopic()))
                .mapToLong(p -> g.getLag(p, events.getLatestOffset(g.getTopic(), p))).max().orElse(0)).max().orElse(0));
        // Measures only partition 0 of the dead-letter topic. For example, a base offset of 10 and
        // a latest offset of 14 give a depth of 5.
        bridge.setConnectorDlqDepthSupplier(() -> events.getLatestOffset(dlq, 0) - events.getBaseOffset(dlq, 0) + 1);
        // The gRPC method's highest latency stands for its p99, which it bounds from above.
        bridge.setPublishLatencyP99Supplier(() -> grpc("streamflow.EventStream/Publish", MethodMetrics::getMaxLatencyMs));
        bridge.setConsumeLatencyP99Supplier(() -> grpc("streamflow.EventStream/Read", MethodMetrics::getMaxLatencyMs));
        bridge.setDataDir(node.dataDir);
    }

    /** Registers the gRPC methods' numbers, starts the alert loop and the scrape endpoint. */
    void start() throws IOException {
        for (BindableService service : node.grpcServices) {
            for (ServerMethodDefinition<?, ?> def : service.bindService().getMethods()) {
                String method = def.getMethodDescriptor().getFullMethodName();
                // Every non-word character becomes an underscore, so
                // streamflow.EventStream/Publish becomes
                // streamflow_grpc_streamflow_EventStream_Publish.
                String name = "streamflow_grpc_" + method.replaceAll("\\W", "_");
                // The suppliers look up the interceptor's numbers at scrape time, so a method
                // never called reports 0.
                exporter.registerCounterSupplier(name + "_calls_total", "gRPC calls of " + method,
                        () -> (long) grpc(method, MethodMetrics::getCallCount));
                exporter.registerCounterSupplier(name + "_errors_total", "gRPC calls of " + method + " that failed",
                        () -> (long) grpc(method, MethodMetrics::getErrorCount));
                exporter.registerGauge(name + "_latency_min_ms", "Lowest latency of " + method,
                        () -> (long) grpc(method, MethodMetrics::getMinLatencyMs));
                exporter.registerGauge(name + "_latency_max_ms", "Highest latency of " + method,
                        () -> (long) grpc(method, MethodMetrics::getMaxLatencyMs));
                exporter.registerDoubleGauge(name + "_latency_avg_ms", "Average latency of " + method,
                        () -> grpc(method, MethodMetrics::getAvgLatencyMs));
            }
        }
        // Alert rules are evaluated every 10 seconds by default.
        bridge.start(node.config.getLong("alerts.interval.ms", 10_000), TimeUnit.MILLISECONDS);
        int port = node.config.getInt("metrics.port", -1);
        // The default of -1 leaves scraping off. Port 0 binds a free port, which the log line
        // reads back from the server.
        if (port >= 0) {
            String host = node.config.getString("metrics.host", "127.0.0.1");
            http = HttpServer.create(new InetSocketAddress(host, port), 0);
            http.createContext("/metrics", this::scrape);
            // Each scrape request runs on its own virtual thread.
            http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
            http.start();
            log.info("Metrics served on http://{}:{}/metrics", host, http.getAddress().getPort());
        }
    }

    private void scrape(HttpExchange exchange) throws IOException {
        byte[] body = exporter.export().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; version=0.0.4; charset=utf-8");
        // The body is built in full first, so its exact length can be sent as the content length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The active alerts as the GraphQL field {@code alerts} answers them, newest first. */
    List<Map<String, Object>> activeAlerts() {
        // Map.of throws on a null value, so every one of these alert fields must be set.
        return alerting.getActiveAlerts().stream().map(a -> Map.<String, Object>of("ruleId", a.ruleId(),
                "ruleName", a.ruleName(), "severity", a.severity(), "currentValue", a.currentValue(),
                "threshold", a.threshold(), "firedAt", a.firedAt().toString())).toList();
    }

    private double grpc(String method, ToDoubleFunction<MethodMetrics> number) {
        MethodMetrics m = node.metricsInterceptor.getMethodMetrics(method);
        // Returns 0 for a method the interceptor has no numbers for yet.
        return m == null ? 0 : number.applyAsDouble(m);
    }

    private Stream<ConsumerGroup> groups() {
        // getAllGroups maps each group id to its topics. Each (group, topic) pair is looked up,
        // and pairs that yield no group are dropped.
        return node.consumerGroups.getAllGroups().entrySet().stream()
                .flatMap(e -> e.getValue().stream().map(topic -> node.consumerGroups.get(e.getKey(), topic)))
                .flatMap(Optional::stream);
    }

    /** Events per second over the last second or more, from the engine's running total. */
    private synchronized long eventsPerSecond() {
        long now = System.nanoTime();
        long total = node.engine.getTotalEventsProcessed();
        // Between samples, the previous rate is returned. The first sample measures from
        // construction, with lastEvents starting at 0.
        if (now - lastNanos >= 1_000_000_000L) {
            // For example, 5000 events over 1.25 s give 5000 × 10^9 / 1.25 × 10^9 = 4000 events
            // per second.
            eventsPerSecond = (total - lastEvents) * 1_000_000_000L / (now - lastNanos);
            lastEvents = total;
            lastNanos = now;
        }
        return eventsPerSecond;
    }

    @Override
    public void close() {
        if (http != null) {
            http.stop(0);
        }
        bridge.close();
        // OTLP is shut down only when an endpoint was configured.
        if (otlp) {
            // Flushes the spans and metrics still buffered to the OTLP endpoint.
            OtlpTelemetryInitializer.shutdown();
        }
    }
}
