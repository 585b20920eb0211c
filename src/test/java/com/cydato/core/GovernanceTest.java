package com.cydato.core;

import static com.cydato.core.NodeTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.core.governance.TenantCostTracker;
import com.cydato.core.protocol.FetchCodec;
import com.cydato.core.protocol.FlatBatchCodec;
import com.cydato.stubs.CatalogStandIns;
import com.fasterxml.jackson.databind.JsonNode;

import io.grpc.ManagedChannel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GovernanceTest {

    private static final String ES = "streamflow.EventStream/";
    private static final String ORDERS_URN = "urn:li:dataset:(urn:li:dataPlatform:streamflow,orders,PROD)";

    @TempDir
    Path dir;

    /**
     * Layers the ACL rules over the common settings; without a rule letting both tokens do
     * anything, bob's Read would be refused and no consumer would show up in lineage or cost.
     */
    private Properties settings(String... extra) {
        Properties p = NodeTestSupport.settings(dir, extra);
        p.setProperty("acl.rules", "allow client:alice-token * * * *; allow client:bob-token * * * *");
        return p;
    }

    /** alice publishes "hello" to orders, bob reads it. */
    private static void traffic(Properties settings) {
        // The helper opens its own channel and shuts it down at the end, so it does not depend on
        // any channel a test holds.
        ManagedChannel ch = NodeTestSupport.channel(settings);
        call(ch, "alice-token", ES + "CreateTopic", "{\"topic\":\"orders\",\"partitions\":1}");
        call(ch, "alice-token", ES + "Publish", "{\"topic\":\"orders\",\"partition\":0,\"payload\":\"aGVsbG8=\"}");
        call(ch, "bob-token", ES + "Read", "{\"topic\":\"orders\",\"partition\":0,\"offset\":0,\"maxEvents\":10}");
        ch.shutdownNow();
    }

    /**
     * Polls for up to ten seconds, for conditions that may only become true some time after the
     * call that causes them.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        NodeTestSupport.await(condition, 10_000);
    }

    @Test
    void servedTrafficShowsInLineageAndCostReport() throws Exception {
        // A price of 1000000 per million events makes each event cost one dollar, so the report's
        // dollar figure equals the event count.
        Properties settings = settings("cost.price.million.events", "1000000");
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            traffic(settings);
            // The expected text is matched exactly, including the space after the producer name,
            // so any change to the lineage format breaks this assertion.
            String lineage = node.console.execute("lineage");
            assertTrue(lineage.contains("orders [PUBLIC]\n    ← producers: alice-token \n    → consumers: bob-token"),
                    lineage);
            node.console.execute("classify-topic orders confidential");
            assertTrue(node.console.execute("lineage").contains("orders [CONFIDENTIAL]"));
            String costs = node.console.execute("cost-report");
            // Two events at a dollar each.
            assertTrue(costs.matches("(?s).*default +2 .*\\$2\\.0000.*"), costs);
            // Storage: what orders holds; compute: the time the calls take, counted in whole milliseconds.
            long stored = node.eventLog.getPartitionSizeBytes("orders", 0);
            assertTrue(stored > 0);
            // Storage usage has to equal the partition's byte size exactly, not merely be
            // positive.
            assertEquals(stored, node.costs.getUsage("default").storedBytes());
            ManagedChannel ch = NodeTestSupport.channel(settings);
            // Because compute time is counted in whole milliseconds, one fast Read can add zero;
            // Reads repeat until at least one millisecond is counted or the wait runs out.
            await(() -> call(ch, "bob-token", ES + "Read", "{\"topic\":\"orders\",\"partition\":0,\"offset\":0}") != null
                    && node.costs.getUsage("default").cpuMs() > 0);
            ch.shutdownNow();
        }
    }

    @Test
    void nativePortTrafficIsRecordedToo() throws Exception {
        Properties settings = NativeProtocolTest.nativeSettings(dir);
        try (BrokerNode node = NodeTestSupport.start(settings);
             NativeProtocolTest.Client c = NativeProtocolTest.Client.authed(settings)) {
            // Created through the controller rather than a protocol call; with one partition every
            // key of the batch lands on partition 0.
            node.controller.createTopic("orders", 1).join();
            // One batch on the routed path (acks 1), one on the durable path (acks -1); 4 events of 2 bytes each.
            for (byte acks : new byte[] {1, -1}) {
                c.call(FlatBatchCodec.encodeProduce("orders", acks, NativeProtocolTest.keyedBatch(1, 4)));
            }
            // One fetch of up to 10 from offset 0 returns all 8 stored events, so consumption
            // matches production.
            c.call(FetchCodec.encodeFetch("orders", 0, 0, 10));
            assertTrue(node.console.execute("lineage").contains(
                    "orders [PUBLIC]\n    ← producers: alice-token \n    → consumers: alice-token"));
            TenantCostTracker.TenantUsageSnapshot usage = node.costs.getUsage("default");
            // Two batches of 4 give 8 events each way, and 8 payloads of 2 bytes give 16 bytes
            // each way; producer and consumer are both alice-token, the only native token.
            assertEquals(List.of(8L, 8L, 16L, 16L), List.of(usage.eventsProduced(), usage.eventsConsumed(),
                    usage.bytesProduced(), usage.bytesConsumed()));
            // Fetches repeat for up to ten seconds until compute usage leaves zero, for the same
            // whole-millisecond reason as the gRPC test.
            for (long end = System.nanoTime() + 10_000_000_000L; node.costs.getUsage("default").cpuMs() == 0
                    && System.nanoTime() < end; ) {
                c.call(FetchCodec.encodeFetch("orders", 0, 0, 10));
            }
            assertTrue(node.costs.getUsage("default").cpuMs() > 0);
        }
    }

    @Test
    void periodicSyncCarriesLineageTagsAndClassificationToBothCatalogs() throws Exception {
        try (var dataHub = new CatalogStandIns.DataHub(0);
             var collibra = new CatalogStandIns.Collibra(0, "sync", "secret", "c1")) {
            // A 100 ms sync interval fits many sync rounds into the await's ten seconds.
            Properties settings = settings("catalog.datahub.url", "http://127.0.0.1:" + dataHub.port(),
                    "catalog.collibra.url", "http://127.0.0.1:" + collibra.port(), "catalog.collibra.username", "sync",
                    "catalog.collibra.password", "secret", "catalog.collibra.community", "c1",
                    "catalog.collibra.domain", "d1", "catalog.sync.interval.ms", "100");
            try (BrokerNode node = NodeTestSupport.start(settings)) {
                traffic(settings);
                // Classification and tag are applied after the traffic, so the await can only pass
                // once a sync round later than these changes has reached both catalogs.
                node.console.execute("classify-topic orders confidential");
                node.lineage.tagTopic("orders", "sales");
                // Waits on every piece the later assertions read (DataHub tags, Collibra tags and
                // the relation from the producer), since one of them being present does not mean
                // the others are.
                await(() -> dataHub.entity(ORDERS_URN) != null && dataHub.entity(ORDERS_URN).has("globalTags")
                        && collibra.asset("streamflow.orders") != null && collibra.asset("streamflow.orders").has("tags")
                        && collibra.asset("streamflow.orders").path("relations").findValuesAsText("sourceAssetName")
                        .contains("streamflow.alice-token"));
            }
            JsonNode orders = dataHub.entity(ORDERS_URN);
            // Lineage runs producer, topic, consumer: alice-token's dataset is upstream of orders,
            // and orders is upstream of bob-token's dataset.
            assertEquals("urn:li:dataset:(urn:li:dataPlatform:streamflow,alice-token,PROD)",
                    orders.at("/upstreamLineage/upstreams/0/dataset").asText(), orders.toString());
            assertEquals("urn:li:tag:sales", orders.at("/globalTags/tags/0/tag").asText());
            assertEquals(ORDERS_URN, dataHub.entity("urn:li:dataset:(urn:li:dataPlatform:streamflow,bob-token,PROD)")
                    .at("/upstreamLineage/upstreams/0/dataset").asText());
            JsonNode asset = collibra.asset("streamflow.orders");
            // Classification reaches Collibra as a tag, and the asset sits in domain d1 from the
            // settings.
            assertTrue(asset.get("tags").toString().contains("\"CONFIDENTIAL\""), asset.toString());
            assertEquals("d1", asset.path("domainId").asText());
        }
    }

    @Test
    void createdTopicAndRegisteredSchemaReachTheCatalog() throws Exception {
        try (var dataHub = new CatalogStandIns.DataHub(0)) {
            Properties settings = settings("catalog.datahub.url", "http://127.0.0.1:" + dataHub.port(),
                    "schema.registry.port", String.valueOf(NodeTestSupport.freePort()));
            try (BrokerNode node = NodeTestSupport.start(settings)) {
                // The schema is registered under the subject named after the topic, before the
                // topic exists.
                HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                        "http://127.0.0.1:" + settings.getProperty("schema.registry.port") + "/subjects/orders/versions"))
                        .POST(HttpRequest.BodyPublishers.ofString("{\"schemaType\":\"JSON\",\"schema\":\"{\\\"type\\\":\\\"string\\\"}\"}"))
                        .build(), HttpResponse.BodyHandlers.ofString());
                assertEquals(200, r.statusCode(), r.body());
                ManagedChannel ch = NodeTestSupport.channel(settings);
                // The entity is read right after CreateTopic returns, with no await, so the name
                // and the earlier schema must already be in the catalog by then.
                call(ch, "alice-token", ES + "CreateTopic", "{\"topic\":\"orders\"}");
                ch.shutdownNow();
                JsonNode orders = dataHub.entity(ORDERS_URN);
                assertEquals("orders", orders.at("/datasetProperties/name").asText(), String.valueOf(orders));
                assertEquals("{\"type\":\"string\"}", orders.at("/schemaMetadata/platformSchema")
                        .path("com.linkedin.schema.OtherSchema").path("rawSchema").asText());
            }
        }
    }
}
