/*
 * Runs pairs of broker nodes as regions "us" and "eu", each pointing at the other's gRPC port, and
 * checks cross-region replication. Tests cover copies with their headers and no loop-back, events
 * produced over the native protocol, mutual-TLS identity checked by the ACL, startup with default
 * trust roots, vector-clock conflict resolution and active-passive failover. A copy arriving from
 * the other region lands in the receiving node's "__geo__.<region>.<topic>" topic and is read
 * through its router.
 */
package com.cydato.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.FlatEventBatch;
import com.cydato.core.protocol.FlatBatchCodec;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two nodes in two regions ("us", "eu") replicating to each other over gRPC. */
class GeoReplicationTest {

    @TempDir
    Path dir;

    /** Settings of the us and eu nodes, each naming the other's endpoint; extra applies to both. */
    private Properties[] regions(String mode, String... extra) {
        // Shared geo settings: the mode, a 100 ms flush interval, the token replication uses, and
        // an ACL letting that token call SendBatch; the extra pairs follow these.
        String[] all = Stream.concat(Stream.of("geo.mode", mode, "geo.flush.interval.ms", "100",
                "geo.token", "geo-token", "acl.rules", "allow client:geo-token * TOPICS SendBatch EXECUTE"),
                Stream.of(extra)).toArray(String[]::new);
        Properties us = NodeTestSupport.settings(dir.resolve("us"), all);
        Properties eu = NodeTestSupport.settings(dir.resolve("eu"), all);
        us.setProperty("geo.region", "us");
        // Each node's grpc.port is read only after its settings were built, so each region names
        // the port the other will really use.
        us.setProperty("geo.regions", "eu=127.0.0.1:" + eu.getProperty("grpc.port"));
        eu.setProperty("geo.region", "eu");
        eu.setProperty("geo.regions", "us=127.0.0.1:" + us.getProperty("grpc.port"));
        return new Properties[] {us, eu};
    }

    private static StreamEvent event(String key, long timestamp) {
        return StreamEvent.builder().topic("orders").key(key).payload(key.getBytes()).partition(0)
                .timestampEpochMillis(timestamp).header("trace", "t-" + key).build();
    }

    /** What a Read serves from the node (its router): geo copies are written to its log directly. */
    private static List<StreamEvent> read(BrokerNode node, String topic) {
        // Partition 0 from offset 0, at most ten events.
        return node.router.read(topic, 0, 0, 10);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        NodeTestSupport.await(condition, 10_000);
    }

    @Test
    void activeActiveEventArrivesInOtherRegionWithItsHeadersAndDoesNotLoopBack() throws Exception {
        Properties[] s = regions("ACTIVE_ACTIVE");
        try (BrokerNode us = NodeTestSupport.start(s[0]); BrokerNode eu = NodeTestSupport.start(s[1])) {
            us.router.publish(event("a", System.currentTimeMillis())).join();
            await(() -> !read(eu, "__geo__.eu.orders").isEmpty());
            StreamEvent copy = read(eu, "__geo__.eu.orders").getFirst();
            assertEquals("a", new String(copy.getPayload()));
            assertEquals("t-a", copy.getHeaders().get("trace"));
            assertEquals("us", copy.getHeaders().get("geo.source-region"));
            // First event from us: its vector-clock entry and sequence number both start at 1.
            assertEquals("1", copy.getHeaders().get("vc.us"));
            assertEquals("1", copy.getHeaders().get("geo.seq"));
            assertTrue(eu.eventLog.getTopics().contains("__geo__.eu.orders"));
            // Three flush intervals give a copy sent back to us time to show up; none must appear,
            // and eu must still hold exactly one.
            Thread.sleep(300);
            assertTrue(read(us, "__geo__.us.orders").isEmpty());
            assertEquals(1, read(eu, "__geo__.eu.orders").size());
        }
    }

    @Test
    void nativeProducedEventsOfBothAckPathsArriveInOtherRegion() throws Exception {
        Properties[] s = regions("ACTIVE_ACTIVE", "native.auth.tokens", "alice-token");
        // Only the us node opens a native port, so both produced events start in us.
        s[0].setProperty("native.port", String.valueOf(NodeTestSupport.freePort()));
        try (BrokerNode us = NodeTestSupport.start(s[0]); BrokerNode eu = NodeTestSupport.start(s[1])) {
            us.controller.createTopic("orders", 1).join();
            try (NativeProtocolTest.Client c = NativeProtocolTest.Client.authed(s[0])) {
                // One batch per acks value, 1 and -1, covering both acknowledgement paths.
                for (byte acks : new byte[] {1, -1}) {
                    FlatEventBatch batch = new FlatEventBatch(1, 8);
                    // The timestamp is 1000 plus acks, 1001 and 999, so each copy shows which path
                    // produced it.
                    batch.add(1000 + acks, 0, 0, ("n" + acks).getBytes());
                    c.call(FlatBatchCodec.encodeProduce("orders", acks, batch));
                }
            }
            await(() -> read(eu, "__geo__.eu.orders").size() == 2);
            // Copies arrive in produce order, the acks=1 batch first.
            assertEquals(List.of("n1:1001", "n-1:999"), read(eu, "__geo__.eu.orders").stream()
                    .map(e -> new String(e.getPayload()) + ":" + e.getTimestampEpochMillis()).toList());
        }
    }

    @Test
    void mutualTlsBatchesCarryTheCertificateIdentityTheAclAllows() throws Exception {
        Path[] files = NodeTestSupport.selfSignedPem(dir, "geo-node");
        String pem = files[0].toString();
        String key = files[1].toString();
        // The ACL now allows the certificate name "geo-node" rather than the token, so batches are
        // admitted only by their TLS identity.
        Properties[] s = regions("ACTIVE_ACTIVE", "acl.rules", "allow client:geo-node * TOPICS SendBatch EXECUTE",
                "grpc.tls.enabled", "true", "grpc.tls.mutual", "true", "geo.tls.enabled", "true");
        for (Properties p : s) {
            for (String prefix : new String[] {"grpc.tls.", "geo.tls."}) {
                // Both nodes use the same certificate and key as server identity, geo client
                // identity and trust anchor.
                p.setProperty(prefix + "cert.path", pem);
                p.setProperty(prefix + "key.path", key);
                p.setProperty(prefix + "trust.cert.path", pem);
            }
        }
        try (BrokerNode us = NodeTestSupport.start(s[0]); BrokerNode eu = NodeTestSupport.start(s[1])) {
            us.router.publish(event("a", System.currentTimeMillis())).join();
            await(() -> !read(eu, "__geo__.eu.orders").isEmpty());
        }
    }

    @Test
    void geoTlsWithoutATrustPathStartsOnTheDefaultTrustRoots() throws Exception {
        try (BrokerNode us = NodeTestSupport.start(regions("ACTIVE_ACTIVE", "geo.tls.enabled", "true")[0])) {
            // The geo component exists once the node has started without any trust path.
            assertTrue(us.geo != null);
        }
    }

    @Test
    void sameKeyWrittenInBothRegionsResolvesAlikeByVectorClock() throws Exception {
        Properties[] s = regions("ACTIVE_ACTIVE", "geo.conflict.strategy", "VECTOR_CLOCK");
        try (BrokerNode us = NodeTestSupport.start(s[0]); BrokerNode eu = NodeTestSupport.start(s[1])) {
            // Concurrent clocks: the later timestamp (eu's) wins on both sides.
            CompletableFuture.allOf(us.router.publish(event("k", 1000)), eu.router.publish(event("k", 2000))).join();
            await(() -> us.geo.getTotalConflicts() == 1 && eu.geo.getTotalConflicts() == 1
                    && !read(us, "__geo__.us.orders").isEmpty());
            // us keeps only eu's later copy; eu keeps no copy of us's earlier write.
            assertEquals(List.of(2000L), read(us, "__geo__.us.orders").stream()
                    .map(StreamEvent::getTimestampEpochMillis).toList());
            assertTrue(read(eu, "__geo__.eu.orders").isEmpty());
        }
    }

    @Test
    void activePassiveSecondaryIsPromotedOnceThePrimaryLagsPastTheThreshold() throws Exception {
        // Promotion needs two failed health checks with lag over 500 ms, checked every 100 ms.
        Properties[] s = regions("ACTIVE_PASSIVE", "geo.primary.region", "us", "geo.lag.ms", "500",
                "geo.failover.checks", "2", "geo.health.interval.ms", "100");
        String graphql = String.valueOf(NodeTestSupport.freePort());
        s[1].setProperty("graphql.port", graphql);
        // us is outside the outer try so the inner try can close it early while eu keeps running.
        BrokerNode us = NodeTestSupport.start(s[0]);
        try (BrokerNode eu = NodeTestSupport.start(s[1])) {
            try (us) {
                us.router.publish(event("a", System.currentTimeMillis())).join();
                await(() -> !read(eu, "__geo__.eu.orders").isEmpty());
                // For a second with us healthy, no promotion may happen and the epoch stays at 0.
                Thread.sleep(1000);
                assertEquals(0, eu.geo.getPrimaryEpoch());
            }
            // Once us is closed, eu promotes itself and the epoch goes to 1.
            await(() -> eu.geo.getPrimaryEpoch() == 1);
            assertFalse(eu.geo.getGeoReplicationStatus().get("us").isPrimary());
            HttpRequest query = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + graphql + "/graphql"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"query\":\"{ geo }\"}")).build();
            try (HttpClient http = HttpClient.newHttpClient()) {
                String geo = http.send(query, HttpResponse.BodyHandlers.ofString()).body();
                // The GraphQL geo query must report the mode and the new epoch as well.
                assertTrue(geo.contains("\"mode\":\"ACTIVE_PASSIVE\",\"primaryEpoch\":1"), geo);
            }
        }
    }
}
