/*
 * Tests of the node's Sentinel features: health reports sent to Slack, Teams and email, the repair
 * path taken when heap goes over its threshold, toolkit commands run through the console, model
 * auto-download on the free plan, the auto-tuner's starting values and event-depth diagnostics.
 * Most tests start a BrokerNode under a temporary directory and observe it through local stub
 * servers, the console, GraphQL or the node's log output captured from System.err. The last two
 * tests build SentinelAutoTuner and SentinelToolkit directly, without a node.
 */
package com.cydato.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.config.StreamFlowConfig;
import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.ShardLocalEventLog;
import com.cydato.core.engine.ai.GemmaLlmService;
import com.cydato.core.engine.ai.SentinelAutoTuner;
import com.cydato.core.engine.ai.SentinelToolkit;
import com.cydato.stubs.WebhookReceiver;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeSentinelTest {

    @TempDir
    Path dir;

    /**
     * The original stream is kept here so restoreStderr can put it back after a test has
     * redirected it.
     */
    private final PrintStream stderr = System.err;
    /** What the node logs (slf4j-simple writes to System.err). */
    private final ByteArrayOutputStream logs = new ByteArrayOutputStream();

    @AfterEach
    void restoreStderr() {
        // This runs after every test, whether or not that test called captureLogs, so a redirect
        // never carries over into later tests.
        System.setErr(stderr);
    }

    private void captureLogs() {
        // With autoflush on, lines the node prints show up in logs without an explicit flush,
        // which the awaits that search logs depend on.
        System.setErr(new PrintStream(logs, true));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // This polls for up to 10 seconds.
        NodeTestSupport.await(condition, 10_000);
    }

    @Test
    void withinOneIntervalSlackAndTeamsGetAReportAndSmtpAnEmail() throws Exception {
        // GreenMail listens on a free loopback port and receives the email report.
        GreenMail smtp = new GreenMail(new ServerSetup(NodeTestSupport.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // Port 0 lets the receiver take any free port, and hooks.port() reports which one it got.
        try (WebhookReceiver hooks = new WebhookReceiver(0)) {
            String hook = "http://127.0.0.1:" + hooks.port();
            // Severity INFO on every channel lets even a HEALTHY report through. The 60-second
            // interval is longer than all the waits below, so everything seen comes from within
            // one interval.
            Properties settings = NodeTestSupport.settings(dir, "ai.sentinel.interval.ms", "60000",
                    "ai.sentinel.notify.slack.enabled", "true", "ai.sentinel.notify.slack.webhook", hook + "/slack",
                    "ai.sentinel.notify.slack.severity", "INFO",
                    "ai.sentinel.notify.teams.enabled", "true", "ai.sentinel.notify.teams.webhook", hook + "/teams",
                    "ai.sentinel.notify.teams.severity", "INFO",
                    "ai.sentinel.notify.email.enabled", "true", "ai.sentinel.notify.email.to", "ops@localhost",
                    "ai.sentinel.notify.email.smtp.host", "127.0.0.1",
                    "ai.sentinel.notify.email.smtp.port", String.valueOf(smtp.getSmtp().getPort()),
                    "ai.sentinel.notify.email.severity", "INFO");
            try (BrokerNode node = NodeTestSupport.start(settings)) {
                // This waits up to 10 seconds for exactly one incoming email.
                assertTrue(smtp.waitForIncomingEmail(10_000, 1));
                // There must be exactly two posts, one to /slack and one to /teams.
                await(() -> hooks.posts().size() == 2);
                // Each recorded post is its path followed by its body. The Slack body is Block Kit
                // JSON and the Teams body carries an Adaptive Card.
                assertTrue(hooks.posts().stream().anyMatch(p -> p.startsWith("/slack {\"blocks\":[")));
                assertTrue(hooks.posts().stream().anyMatch(p -> p.startsWith("/teams ") && p.contains("AdaptiveCard")));
                assertTrue(smtp.getReceivedMessages()[0].getSubject().startsWith("StreamFlow Sentinel: HEALTHY"));
            }
        } finally {
            // GreenMail is not closed by the try-with-resources, so it is stopped here.
            smtp.stop();
        }
    }

    @Test
    void heapOverTheThresholdReportsDegradedAndRunsTheRepair() throws Exception {
        // Capture starts before the node does, so the log lines it writes while starting up are
        // kept.
        captureLogs();
        // A threshold of 0 makes any heap use count as being over it, which turns the report
        // DEGRADED with OOM_RISK. A free GraphQL port is also set for the query below.
        Properties settings = NodeTestSupport.settings(dir, "ai.sentinel.heap.threshold", "0",
                "graphql.port", String.valueOf(NodeTestSupport.freePort()));
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            // The repair log line shows that the Sentinel has already run and produced its report.
            await(() -> logs.toString().contains("Executing repair for OOM_RISK"));
            // The same report has to be readable through a plain HTTP POST to /graphql.
            HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create("http://127.0.0.1:" + settings.getProperty("graphql.port") + "/graphql"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"query\":\"{ sentinelReport }\"}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertTrue(r.body().contains("\"status\":\"DEGRADED\"") && r.body().contains("OOM_RISK"), r.body());
            // The console shows the same report in its Markdown form.
            assertTrue(node.console.execute("sentinel-report").contains("**Status:** DEGRADED"));
        }
    }

    @Test
    void consoleToolkitCommandsActWithTheGateAutoApproving() throws Exception {
        // With storage.log set to memory, this node keeps its event log in memory.
        try (BrokerNode node = NodeTestSupport.start(NodeTestSupport.settings(dir, "storage.log", "memory"))) {
            assertEquals("true", node.console.execute("create-topic t 2"));
            // The six events alternate between partitions 0 and 1, so each partition gets three.
            for (int i = 0; i < 6; i++) {
                node.eventLog.append("t", i % 2, StreamEvent.builder().topic("t").payload(new byte[] {1}).build()).join();
            }
            assertTrue(node.console.execute("flush").contains("success=true"));
            node.console.execute("compact t 1"); // files the request, which the free plan's gate auto-approves
            // The second identical call runs the approved request, and its output reports two
            // events evicted across two partitions.
            assertTrue(node.console.execute("compact t 1").contains("Evicted 2 events across 2 partitions"));
            node.console.execute("evict t 0 3");
            // evict follows the same two-step pattern, and the second call reports two events
            // evicted from partition 0.
            assertTrue(node.console.execute("evict t 0 3").contains("Evicted 2 events from t:0"));
            node.console.execute("delete-topic t");
            // delete-topic also takes a second call before it returns true and the topic is gone.
            assertEquals("true", node.console.execute("delete-topic t"));
            assertFalse(node.eventLog.topicExists("t"));
            // Once every filed request has been run, none is left waiting for approval.
            assertEquals("(none)", node.console.execute("pending-approvals"));
        }
    }

    @Test
    void autoDownloadPutsTheModelInTheCacheAndThePlanRefusesToLoadIt() throws Exception {
        // The model file sits under a google/gemma-2-2b-it resolve/main path and holds 4096 zero
        // bytes.
        Path file = Files.createDirectories(dir.resolve("hub/google/gemma-2-2b-it/resolve/main")).resolve("model.safetensors");
        Files.write(file, new byte[4096]);
        // SimpleFileServer serves the hub directory over HTTP on a free loopback port, and that
        // port becomes the node's hub URL.
        HttpServer hub = SimpleFileServer.createFileServer(new InetSocketAddress("127.0.0.1", 0),
                dir.resolve("hub"), SimpleFileServer.OutputLevel.NONE);
        hub.start();
        captureLogs();
        try (BrokerNode node = NodeTestSupport.start(NodeTestSupport.settings(dir,
                "ai.sentinel.model.variant", "2b-int4", "ai.sentinel.model.auto-download", "true",
                "ai.sentinel.model.cache.dir", dir.resolve("models").toString(),
                "ai.sentinel.model.hub.url", "http://127.0.0.1:" + hub.getAddress().getPort()))) {
            // The node downloads the model but refuses to load it, because the free plan lacks
            // GEMMA4_LOCAL.
            await(() -> logs.toString().contains("Local model '2b-int4' not loaded"));
            assertTrue(logs.toString().contains("Feature GEMMA4_LOCAL is not available on the free plan"));
            assertFalse(GemmaLlmService.getInstance().isLoaded());
            // The cache still holds the downloaded file, listed as gemma-2b-int4.bin with its
            // 4096-byte size.
            assertTrue(node.console.execute("list-models").contains("gemma-2b-int4.bin, sizeBytes=4096"));
            assertEquals("true", node.console.execute("delete-model 2b-int4"));
            // After delete-model, the list of cached models is empty.
            assertEquals("(none)", node.console.execute("list-models"));
        } finally {
            hub.stop(0);
        }
    }

    @Test
    void theAutoTunerStartsFromTheConfiguredReplicationFactor() {
        Properties settings = new Properties();
        settings.setProperty("replication.factor", "2");
        settings.setProperty("default.partition.size", "100");
        // The tuner is built from bare Properties with no node. Its replication_factor reading
        // must equal the configured value, 2.
        assertEquals(2, new SentinelAutoTuner(new StreamFlowConfig(settings)).getCurrentValues().get("replication_factor"));
    }

    @Test
    void eventDepthCountsEveryRetainedEventAndNothingForAnEmptyPartition() {
        try (ShardLocalEventLog log = new ShardLocalEventLog()) {
            // Only partition 0 receives events, two of them. Partitions 1 and 2 stay empty, so a
            // total depth of 2 shows that empty partitions add nothing.
            log.createTopic("t", 3);
            for (int i = 0; i < 2; i++) {
                log.append("t", 0, StreamEvent.builder().topic("t").payload(new byte[] {1}).build()).join();
            }
            // The toolkit is built with null as its first argument and with the log. The two
            // diagnostics called below still return findings.
            SentinelToolkit toolkit = new SentinelToolkit(null, log);
            assertTrue(toolkit.diagnoseReplicationLag().finding().contains("Total event depth: 2."));
            assertTrue(toolkit.diagnoseOffsetGaps("t", 0).finding().contains("expected range=2 events"));
        }
    }
}
