/*
 * Drives a running BrokerNode end to end and checks what its observability exposes from outside.
 * It covers the metrics text scraped over HTTP, alerts raised by the alerting engine and served
 * over GraphQL, spans and metrics pushed to an OTLP receiver, and trace context carried in event
 * headers into the dead-letter queue. Each test builds settings in the temporary directory through
 * NodeTestSupport and starts one node in try-with-resources, so leaving the block closes it. Tests
 * talk to the node over gRPC through call, or over plain HTTP through the http helper. The gauge
 * helper pulls single integer lines out of scraped text, so tests can compare figures before and
 * after.
 */
package com.cydato.core;

import static com.cydato.core.NodeTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.observability.AlertingEngine;
import com.cydato.core.observability.AlertingEngine.AlertRule;
import com.cydato.core.observability.DistributedTracer;
import com.cydato.core.observability.MetricsExporter;
import com.cydato.core.observability.ObservabilityBridge;
import com.cydato.stubs.OtlpReceiver;

import io.grpc.ManagedChannel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeObservabilityTest {

    /**
     * Prefix of the gRPC full method names, so that ES + "Publish" names the publish method.
     */
    private static final String ES = "streamflow.EventStream/";
    /**
     * Credential passed with every gRPC call in these tests.
     */
    private static final String TOKEN = "alice-token";

    @TempDir
    Path dir;

    @Test
    void scrapedGaugesFollowTopicsAndEvents() throws Exception {
        // A free port keeps the metrics endpoint of this node from colliding with anything else
        // listening.
        Properties settings = NodeTestSupport.settings(dir, "metrics.port", String.valueOf(NodeTestSupport.freePort()));
        String metricsUrl = "http://127.0.0.1:" + settings.getProperty("metrics.port") + "/metrics";
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            ManagedChannel ch = NodeTestSupport.channel(settings);
            // A baseline scrape lets the topic and partition checks compare differences, so any
            // topics already present at start do not matter.
            String before = http(metricsUrl, null);
            call(ch, TOKEN, ES + "CreateTopic", "{\"topic\":\"orders\",\"partitions\":2}");
            for (int i = 0; i < 3; i++) {
                call(ch, TOKEN, ES + "Publish", "{\"topic\":\"orders\",\"key\":\"k" + i + "\"}");
            }
            String after = http(metricsUrl, null);
            // One new topic with two partitions: topic_count rises by 1 and partition_count by 2.
            assertEquals(gauge(before, "streamflow_topic_count") + 1, gauge(after, "streamflow_topic_count"));
            assertEquals(gauge(before, "streamflow_partition_count") + 2, gauge(after, "streamflow_partition_count"));
            assertEquals(3, gauge(after, "streamflow_total_events_processed"));
            // The gRPC method name streamflow.EventStream/Publish appears with its dot and slash
            // turned into underscores. The disk check after it allows a delta of 64 << 20 =
            // 67,108,864 bytes, since free space can move between the two reads.
            assertEquals(3, gauge(after, "streamflow_grpc_streamflow_EventStream_Publish_calls_total"));
            // The disk gauges measure the file store that holds the data directory.
            assertEquals(Files.getFileStore(dir).getUsableSpace(), gauge(after, "streamflow_node_disk_free_bytes"),
                    64 << 20);
            // The test shuts the channel down itself, before the node closes at the end of the
            // block.
            ch.shutdownNow();
        }
    }

    @Test
    void consumerLagOverTheDefaultThresholdFiresAnAlert() throws Exception {
        // A 50 ms evaluation interval lets the await below see the alert quickly. The GraphQL port
        // is free-picked so the query can reach it.
        Properties settings = NodeTestSupport.settings(dir, "alerts.interval.ms", "50",
                "graphql.port", String.valueOf(NodeTestSupport.freePort()));
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            // The first default rule is the one whose id the test later expects on the active
            // alert, lag-warning.
            AlertRule lag = AlertingEngine.DEFAULT_RULES.getFirst();
            // The default rule with its one-minute window shortened, so the test need not wait it out.
            node.observability.alerting.addRule(new AlertRule(lag.id(), lag.name(), lag.metric(), lag.operator(),
                    lag.threshold(), Duration.ZERO, lag.severity(), true));
            // One partition, so every event below lands in partition 0.
            node.controller.createTopic("orders", 1).join();
            // rangeClosed(0, threshold) yields threshold + 1 events, one more than the threshold.
            // For a threshold of 100 that is 101 events. The (int) cast drops any fraction of the
            // threshold.
            node.router.publishBatch(IntStream.rangeClosed(0, (int) lag.threshold())
                    .mapToObj(i -> StreamEvent.builder().topic("orders").key("k").partition(0).build()).toList()).join();
            // The group is created only after the events are in, so its lag is expected to count
            // all of them.
            node.consumerGroups.getOrCreate("billing", "orders");
            // Polls for up to 5,000 ms, which at a 50 ms interval allows many evaluations.
            NodeTestSupport.await(() -> !node.observability.alerting.getActiveAlerts().isEmpty(), 5_000);
            assertEquals("lag-warning", node.observability.alerting.getActiveAlerts().getFirst().ruleId());
            // The same alert is read back through GraphQL as a POST of a query body.
            String graphql = http("http://127.0.0.1:" + settings.getProperty("graphql.port") + "/graphql",
                    "{\"query\":\"{ alerts }\"}");
            assertTrue(graphql.contains("\"ruleId\":\"lag-warning\""), graphql);
        }
    }

    @Test
    void everyDefaultAlertRuleReadsAFigureTheBridgeCollects() {
        // The assertion message is the rule id, so a failure names the rule whose metric key the
        // snapshot lacks.
        Map<String, Double> figures = new ObservabilityBridge(new MetricsExporter(), null).collectMetricsSnapshot();
        AlertingEngine.DEFAULT_RULES.forEach(rule -> assertTrue(figures.containsKey(rule.metric()), rule.id()));
    }

    @Test
    void otlpEndpointReceivesPublishSpansAndMetrics() throws Exception {
        // The receiver is bound first and outlives the node, so it still listens when the node
        // flushes on close.
        int port = NodeTestSupport.freePort();
        Properties settings = NodeTestSupport.settings(dir, "otlp.endpoint", "http://127.0.0.1:" + port);
        try (OtlpReceiver otlp = new OtlpReceiver(port)) {
            String read;
            try (BrokerNode node = NodeTestSupport.start(settings)) {
                ManagedChannel ch = NodeTestSupport.channel(settings);
                call(ch, TOKEN, ES + "CreateTopic", "{\"topic\":\"orders\",\"partitions\":1}");
                call(ch, TOKEN, ES + "Publish", "{\"topic\":\"orders\",\"key\":\"k\"}");
                // The Read response holds the stored event, whose headers carry the traceparent.
                read = call(ch, TOKEN, ES + "Read", "{\"topic\":\"orders\",\"partition\":0,\"offset\":0}");
                ch.shutdownNow();
            }
            // Closing the node flushed its telemetry. The event carries the ids of its exported publish span.
            assertTrue(otlp.spanNames.contains("publish"), otlp.spanNames::toString);
            // Group 1 captures the trace id and span id joined by a dash (32 and 16 word
            // characters), the form in which they are looked up in otlp.spanIds.
            Matcher traceparent = Pattern.compile("\"traceparent\":\"00-(\\w{32}-\\w{16})-01\"").matcher(read);
            assertTrue(traceparent.find(), read);
            assertTrue(otlp.spanIds.contains(traceparent.group(1)), otlp.spanIds + " " + read);
            // OTLP metric names use dots, unlike the underscored names of the scrape endpoint.
            assertTrue(otlp.metricNames.contains("streamflow.events_published"), otlp.metricNames::toString);
        }
    }

    @Test
    void publishedEventCarriesATraceThatItsDeadLetterContinues() throws Exception {
        Properties settings = NodeTestSupport.settings(dir);
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            // A subscriber that always throws makes delivery of each event fail, which the test
            // expects to send the event into the dead-letter queue.
            node.router.subscribe("orders", e -> {
                throw new IllegalStateException("poison");
            });
            ManagedChannel ch = NodeTestSupport.channel(settings);
            call(ch, TOKEN, ES + "CreateTopic", "{\"topic\":\"orders\",\"partitions\":1}");
            call(ch, TOKEN, ES + "Publish", "{\"topic\":\"orders\",\"partition\":0,\"key\":\"k\"}");
            String read = call(ch, TOKEN, ES + "Read", "{\"topic\":\"orders\",\"partition\":0,\"offset\":0}");
            // Unlike the OTLP test, the trace id and the span id are captured separately here.
            Matcher traceparent = Pattern.compile("\"traceparent\":\"00-(\\w{32})-(\\w{16})-01\"").matcher(read);
            assertTrue(traceparent.find(), read);
            // The entry at position 0 is the failed event. Its headers carry the trace context.
            Map<String, String> dead = node.deadLetterQueue.read(0, 1).getFirst().getHeaders();
            // The same trace id shows that the dead letter continues the publish trace.
            assertEquals(traceparent.group(1), DistributedTracer.extractTraceId(dead));
            // A different span id shows the dead letter records its own span rather than reusing
            // the publish span.
            assertNotEquals(traceparent.group(2), DistributedTracer.extractSpanId(dead));
            ch.shutdownNow();
        }
    }

    private static long gauge(String metrics, String name) {
        // The name must fill a whole line followed by one integer. A leading newline is required,
        // so a match on the very first line of the text is missed. Labelled lines, names extending
        // this one, and decimal values do not match.
        Matcher m = Pattern.compile("\n" + name + " (\\d+)\n").matcher(metrics);
        // A miss fails with the whole scrape in the message.
        assertTrue(m.find(), name + " in\n" + metrics);
        return Long.parseLong(m.group(1));
    }

    /** A GET, or a POST of {@code body} when it is given. */
    private static String http(String url, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (body != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(body));
        }
        // HttpClient is AutoCloseable on Java 21 and later, so each request's client is closed
        // after use.
        try (HttpClient http = HttpClient.newHttpClient()) {
            // The body is returned whatever the status code.
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        }
    }
}
