/*
 * Exercises the broker's native binary port end to end: authentication, keyed produce and fetch,
 * consumer-group join, sync, heartbeat and leave, offset commits, cluster metadata, redirects,
 * rejection of a bad frame and write counting for autoscaling. One node started in startNode
 * serves most tests and is closed once in stopNode. Its topics orders (2 partitions) and events (3
 * partitions), and any groups, therefore persist across tests, so each test uses its own group
 * name. Tests that need a restart, several nodes or autoscaling start their own nodes in their own
 * directories. The Client record sends one frame and reads one length-prefixed answer, and
 * requests other than auth are refused until that socket has authenticated.
 */
package com.cydato.core;

import static com.cydato.core.protocol.ConsumerCodec.*;
import static com.cydato.core.protocol.NativeWireProtocol.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.event.TopicAccessDecision;
import com.cydato.core.engine.FlatEventBatch;
import com.cydato.core.partition.TopicMetricsCollector;
import com.cydato.core.partition.SlotDirectory;
import com.cydato.core.protocol.AuthCodec;
import com.cydato.core.protocol.FetchCodec;
import com.cydato.core.protocol.FlatBatchCodec;
import com.cydato.core.protocol.MetadataCodec;

import io.grpc.ManagedChannel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeProtocolTest {

    @TempDir
    static Path dir;
    static Properties settings;
    static BrokerNode node;

    @BeforeAll
    static void startNode() throws Exception {
        settings = nativeSettings(dir);
        node = NodeTestSupport.start(settings);
        // keyedBatch(2, …) targets the two partitions of orders, and the group tests expect the
        // three partitions of events to be split.
        node.controller.createTopic("orders", 2).join();
        node.controller.createTopic("events", 3).join();
    }

    @AfterAll
    static void stopNode() {
        node.close();
    }

    /**
     * Adds a free native port and the single accepted token; extra key/value pairs pass through to
     * the common settings, which is how the autoscaling test adds its options.
     */
    static Properties nativeSettings(Path dir, String... extra) {
        Properties p = NodeTestSupport.settings(dir, extra);
        p.setProperty("native.port", String.valueOf(NodeTestSupport.freePort()));
        p.setProperty("native.auth.tokens", "alice-token");
        return p;
    }

    /** A connection speaking the codecs' frames, one request and one answer at a time. */
    record Client(Socket socket, DataInputStream in) implements AutoCloseable {
        /**
         * Fails the test at once if the auth answer carries any error, so every caller of authed
         * works on an authenticated connection.
         */
        static Client authed(Properties settings) throws IOException {
            Socket s = new Socket("127.0.0.1", Integer.parseInt(settings.getProperty("native.port")));
            Client c = new Client(s, new DataInputStream(s.getInputStream()));
            assertEquals(AuthCodec.ERR_NONE, AuthCodec.decodeAuthResp(c.call(AuthCodec.encodeAuth("alice-token"))));
            return c;
        }

        /**
         * Reads the 4-byte length, then writes it back into the front of the answer before the
         * body, so the returned array has the same layout as a request frame. Decoders and byte
         * indexes such as 9 therefore work on it unchanged; a body of 6 bytes gives a 10-byte
         * answer.
         */
        byte[] call(byte[] frame) throws IOException {
            socket.getOutputStream().write(frame);
            int len = in.readInt();
            byte[] answer = new byte[4 + len];
            ByteBuffer.wrap(answer).putInt(len);
            in.readFully(answer, 4, len);
            return answer;
        }

        /**
         * Every join passes the same arguments apart from group and member id, all subscribing to
         * events.
         */
        JoinGroupResp join(String group, String member) throws IOException {
            return decodeJoinGroupResp(call(encodeJoinGroup(group, member, "app", 30_000, List.of("events"))));
        }

        /** Two members; the first joins again, so both hold the current generation. */
        List<JoinGroupResp> twoMembers(String group) throws IOException {
            // An empty member id gets a new member; the second join moves the group to a new
            // generation, leaving a's generation stale until a joins again with its own id.
            JoinGroupResp a = join(group, "");
            JoinGroupResp b = join(group, "");
            return List.of(join(group, a.memberId()), b);
        }

        /**
         * Fails unless the sync succeeded, and keeps only the partition numbers of the assignment.
         */
        Set<Integer> sync(String group, JoinGroupResp j) throws IOException {
            SyncGroupResp r = decodeSyncGroupResp(call(encodeSyncGroup(group, j.generationId(), j.memberId())));
            assertEquals(ERR_NONE, r.errorCode());
            return r.assignments().stream().map(Assignment::partition).collect(Collectors.toSet());
        }

        /**
         * Returns the raw error code so callers can check both accepted and refused heartbeats.
         */
        short heartbeat(String group, JoinGroupResp j) throws IOException {
            return decodeErrorResp(call(encodeHeartbeat(group, j.generationId(), j.memberId())), OP_HEARTBEAT_RESP);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * Keys cycle k0 to k3, and each event's partition is the key's hash modulo the partition
     * count, with floorMod keeping it non-negative for negative hashes; payloads are "v0", "v1"
     * and so on, 2 bytes each for the first ten.
     */
    static FlatEventBatch keyedBatch(int partitions, int events) {
        FlatEventBatch batch = new FlatEventBatch(events, events * 8);
        for (int i = 0; i < events; i++) {
            String key = "k" + (i % 4);
            batch.add(System.currentTimeMillis(), key.hashCode(), Math.floorMod(key.hashCode(), partitions),
                    ("v" + i).getBytes(StandardCharsets.UTF_8));
        }
        return batch;
    }

    @Test
    void authWithAGoodTokenPassesAndAWrongOneIsRefused() throws Exception {
        // A raw client is built here instead of authed, so the first request goes out
        // unauthenticated.
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(settings.getProperty("native.port")))) {
            Client c = new Client(s, new DataInputStream(s.getInputStream()));
            byte[] early = c.call(MetadataCodec.encodeRequest());
            // Index 9 is the opcode byte: 4 bytes of length, 4 of magic, 1 of version, then the
            // op, as the hand-built frame in the moved test lays out. A request before auth gets
            // an error frame instead of the metadata answer.
            assertEquals(OP_ERROR, early[9]);
            assertEquals(AuthCodec.ERR_AUTH_FAILED, decodeErrorResp(early, OP_ERROR));
            // A wrong token is refused without closing the connection, since the good token is
            // accepted on the same socket right after.
            assertEquals(AuthCodec.ERR_AUTH_FAILED, AuthCodec.decodeAuthResp(c.call(AuthCodec.encodeAuth("mallory"))));
            assertEquals(AuthCodec.ERR_NONE, AuthCodec.decodeAuthResp(c.call(AuthCodec.encodeAuth("alice-token"))));
            assertEquals(OP_METADATA_RESP, c.call(MetadataCodec.encodeRequest())[9]);
        }
    }

    @Test
    void producedKeyedBatchIsAckedWithItsBaseOffsetAndFetchedWithPayloads() throws Exception {
        Set<String> callers = new HashSet<>();
        // The policy allows everything but records each client id it sees, so the check after the
        // block proves native calls reach the router under the authenticated token.
        node.router.setTopicAccessPolicy(r -> {
            callers.add(r.clientId());
            return TopicAccessDecision.allow();
        });
        try (Client c = Client.authed(settings)) {
            // k0 and k2 hash to partition 1, which comes first in the batch and holds 2 events.
            byte[] produce = FlatBatchCodec.encodeProduce("orders", (byte) 1, keyedBatch(2, 4));
            // Each ack gives the base offset on the batch's first partition and the event count:
            // the first batch writes offsets 0 and 1 on partition 1, so the second starts at 2.
            assertEquals(new FlatBatchCodec.ProduceAck(0, 4), FlatBatchCodec.decodeProduceAck(c.call(produce)));
            assertEquals(new FlatBatchCodec.ProduceAck(2, 4), FlatBatchCodec.decodeProduceAck(c.call(produce)));
            // Partition 1 now holds offsets 0 to 3, two v0/v2 pairs, so the next offset to read is
            // 4.
            FetchCodec.FetchResponse fetched = FetchCodec.decodeFetchResponse(c.call(FetchCodec.encodeFetch("orders", 1, 0, 10)));
            assertEquals(4, fetched.nextOffset());
            assertEquals(List.of("v0", "v2", "v0", "v2"), fetched.records().stream()
                    .map(r -> new String(r.payload(), StandardCharsets.UTF_8)).toList());
        }
        assertEquals(Set.of("alice-token"), callers);
    }

    @Test
    void twoConsumersGetDisjointAssignments() throws Exception {
        try (Client c = Client.authed(settings)) {
            List<JoinGroupResp> m = c.twoMembers("g1");
            JoinGroupResp a = m.get(0);
            JoinGroupResp b = m.get(1);
            // twoMembers made a join again, so both answers carry the latest generation and both
            // syncs are accepted.
            assertEquals(b.generationId(), a.generationId());
            Set<Integer> all = new HashSet<>(c.sync("g1", a));
            all.addAll(c.sync("g1", b));
            // The union covers all three partitions of events, and the sizes sum to 3, so no
            // partition went to both members.
            assertEquals(Set.of(0, 1, 2), all);
            assertEquals(3, c.sync("g1", a).size() + c.sync("g1", b).size());
        }
    }

    @Test
    void heartbeatFromAStaleGenerationIsRefused() throws Exception {
        try (Client c = Client.authed(settings)) {
            JoinGroupResp a = c.join("g2", "");
            JoinGroupResp b = c.join("g2", "");
            // b's join moved g2 to a new generation, so a's older generation is refused while b's
            // current one is accepted.
            assertEquals(ERR_ILLEGAL_GENERATION, c.heartbeat("g2", a));
            assertEquals(ERR_NONE, c.heartbeat("g2", b));
        }
    }

    @Test
    void leaveRebalancesTheOtherMember() throws Exception {
        try (Client c = Client.authed(settings)) {
            List<JoinGroupResp> m = c.twoMembers("g3");
            // b leaving moves the group to a new generation, so a's heartbeat is refused until a
            // joins again; after that join, a alone is assigned all three partitions.
            assertEquals(ERR_NONE, decodeErrorResp(c.call(encodeLeaveGroup("g3", m.get(1).memberId())), OP_LEAVE_GROUP_RESP));
            assertEquals(ERR_ILLEGAL_GENERATION, c.heartbeat("g3", m.get(0)));
            assertEquals(Set.of(0, 1, 2), c.sync("g3", c.join("g3", m.get(0).memberId())));
        }
    }

    @Test
    void metadataListsTheNodeAndAllSlots() throws Exception {
        try (Client c = Client.authed(settings)) {
            MetadataCodec.ClusterView view = MetadataCodec.decodeResponse(c.call(MetadataCodec.encodeRequest()));
            // The node advertises its own native address under its node id.
            assertEquals("127.0.0.1:" + settings.getProperty("native.port"), view.endpoints().get("node-1"));
            // Ranges count both ends (0 to 9 is 10 slots), and the ranges owned by node-1 must add
            // up to 16384, so a single node owns every slot.
            assertEquals(16384, view.ranges().stream().filter(r -> r.owner().equals("node-1"))
                    .mapToInt(r -> r.endSlot() - r.startSlot() + 1).sum());
        }
    }

    @Test
    void metadataInAGroupNamesEachLiveBrokersEndpoint(@TempDir Path own) throws Exception {
        // Each of the three nodes gets its own directory settings and free native port through
        // nativeSettings.
        List<Properties> group = NodeTestSupport.group(own, 3, NativeProtocolTest::nativeSettings);
        List<BrokerNode> nodes = new ArrayList<>();
        try {
            for (Properties p : group) nodes.add(NodeTestSupport.start(p));
            Map<String, String> each = group.stream().collect(Collectors.toMap(p -> p.getProperty("node.id"),
                    p -> "127.0.0.1:" + p.getProperty("native.port")));
            try (Client c = Client.authed(group.get(0))) {
                // Node 0 may not know the others at once, so its metadata is polled for up to 20
                // seconds until it maps every node id to that node's own native address.
                NodeTestSupport.await(() -> each.equals(metadata(c).endpoints()), 20_000);
            }
        } finally {
            // The nodes are not in a try-with-resources, so closing them in finally keeps a failed
            // await from leaving them running.
            nodes.forEach(BrokerNode::close);
        }
    }

    /**
     * Wraps the checked IOException so the call fits inside the BooleanSupplier that await takes.
     */
    private static MetadataCodec.ClusterView metadata(Client c) {
        try {
            return MetadataCodec.decodeResponse(c.call(MetadataCodec.encodeRequest()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void partitionLedByAnotherNodeAnswersMovedAndABadMagicCloses() throws Exception {
        // With node-2 known to the controller, partitions of the new topic can get a leader other
        // than node-1; the loop below picks the first such partition.
        node.controller.addBroker("node-2").join();
        node.controller.createTopic("shared", 4).join();
        SlotDirectory directory = node.controller.getState().getSlotDirectory();
        int elsewhere = 0;
        while (directory.addressOf(directory.slotFor("shared", elsewhere)).leader().equals("node-1")) {
            elsewhere++;
        }
        try (Client c = Client.authed(settings)) {
            byte[] moved = c.call(FetchCodec.encodeFetch("shared", elsewhere, 0, 10));
            // A fetch for a partition this node does not lead gets an ERR_MOVED error frame
            // instead of data.
            assertEquals(ERR_MOVED, decodeErrorResp(moved, OP_ERROR));
            // A 10-byte frame: length 6 for the rest, "HTTP" in the 4 magic bytes, then version
            // and opcode. The wrong magic makes the node close the socket, which read reports as
            // -1.
            ByteBuffer http = ByteBuffer.allocate(10).putInt(6).put("HTTP".getBytes(StandardCharsets.US_ASCII)).put(VERSION).put(OP_METADATA);
            c.socket().getOutputStream().write(http.array());
            assertEquals(-1, c.in().read());
        }
    }

    @Test
    void committedOffsetSurvivesARestart(@TempDir Path own) throws Exception {
        // Own directory and node, so the restart reads back only what this test wrote.
        Properties p = nativeSettings(own);
        try (BrokerNode n = NodeTestSupport.start(p); Client c = Client.authed(p)) {
            n.controller.createTopic("events", 3).join();
            // The commit is made without joining group g first, using generation -1 and an empty
            // member id.
            byte[] ok = c.call(encodeOffsetCommit("g", -1, "", "events", 1, 42));
            assertEquals(ERR_NONE, decodeErrorResp(ok, OP_OFFSET_COMMIT_RESP));
        }
        // A second node on the same settings and directory; the topic is not created again, so the
        // offset has to come from what the first node stored.
        try (BrokerNode n = NodeTestSupport.start(p); Client c = Client.authed(p)) {
            assertEquals(new OffsetFetchResp(ERR_NONE, 42), decodeOffsetFetchResp(c.call(encodeOffsetFetch("g", "events", 1))));
        }
    }

    @Test
    void commitBelowTheCommittedOffsetIsRefused() throws Exception {
        try (Client c = Client.authed(settings)) {
            // Committed offsets only move forward: 7 is accepted, 5 is refused with
            // ERR_OFFSET_OUT_OF_RANGE, and the stored offset stays 7.
            byte[] ok = c.call(encodeOffsetCommit("back", -1, "", "events", 0, 7));
            assertEquals(ERR_NONE, decodeErrorResp(ok, OP_OFFSET_COMMIT_RESP));
            byte[] refused = c.call(encodeOffsetCommit("back", -1, "", "events", 0, 5));
            assertEquals(ERR_OFFSET_OUT_OF_RANGE, decodeErrorResp(refused, OP_OFFSET_COMMIT_RESP));
            assertEquals(new OffsetFetchResp(ERR_NONE, 7),
                    decodeOffsetFetchResp(c.call(encodeOffsetFetch("back", "events", 0))));
        }
    }

    @Test
    void everyWriteIsCountedOnceForAutoPartitioning() throws Exception {
        // A fresh collector is attached for this test only and detached after the writes, so
        // writes from other tests on the shared node stay out of its count.
        TopicMetricsCollector writes = new TopicMetricsCollector(node.eventLog);
        node.engine.setTopicMetricsCollector(writes);
        node.controller.createTopic("counted", 2).join();
        try (Client c = Client.authed(settings)) {
            // 4 events on one partition, 4 over two partitions with acks -1, 4 over two partitions with acks 1.
            c.call(FlatBatchCodec.encodeProduce("counted", (byte) 1, keyedBatch(1, 4)));
            c.call(FlatBatchCodec.encodeProduce("counted", (byte) -1, keyedBatch(2, 4)));
            c.call(FlatBatchCodec.encodeProduce("counted", (byte) 1, keyedBatch(2, 4)));
        }
        ManagedChannel ch = NodeTestSupport.channel(settings);
        // This gRPC publish is the 13th write: 4 + 4 + 4 native events plus this one.
        NodeTestSupport.call(ch, "alice-token", "streamflow.EventStream/Publish", "{\"topic\":\"counted\",\"key\":\"k\"}");
        ch.shutdownNow();
        node.engine.setTopicMetricsCollector(null);
        // A topic's first snapshot takes a one-second window, so its rate is the number of writes.
        assertEquals(13.0, writes.snapshot("counted").throughputPerSecond());
    }

    @Test
    void topicUnderWritesAboveTheThresholdGainsPartitions(@TempDir Path own) throws Exception {
        // Autoscaling checks every 200 ms, and each produce below writes 200 events, twice the
        // scale-up threshold of 100.
        Properties p = nativeSettings(own, "autoscale.enabled", "true", "autoscale.interval.ms", "200",
                "autoscale.scale.up.threshold", "100", "autoscale.scale.down.threshold", "10");
        try (BrokerNode n = NodeTestSupport.start(p); Client c = Client.authed(p)) {
            n.controller.createTopic("hot", 2).join();
            // Joining before producing makes the scale observable, because the group's generation
            // changes when it happens.
            JoinGroupResp member = decodeJoinGroupResp(c.call(encodeJoinGroup("hg", "", "app", 30_000, List.of("hot"))));
            byte[] produce = FlatBatchCodec.encodeProduce("hot", (byte) 1, keyedBatch(2, 200));
            long deadline = System.currentTimeMillis() + 10_000;
            // Produces until the group's generation moves past the one from the join, or ten
            // seconds pass; the asserts after the loop show whether the scale took place.
            while (n.consumerGroups.get("hg", "hot").orElseThrow().getGenerationId() == member.generationId()
                    && System.currentTimeMillis() < deadline) {
                c.call(produce);
            }
            // Both the controller's state and the event log must show the higher partition count.
            assertTrue(n.controller.getState().getPartitionCount("hot") > 2);
            assertTrue(n.eventLog.getPartitionCount("hot") > 2);
            // The scale rebalanced the group: the member joins again and is given the new partitions.
            JoinGroupResp again = decodeJoinGroupResp(c.call(encodeJoinGroup("hg", member.memberId(), "app", 30_000, List.of("hot"))));
            assertTrue(again.generationId() > member.generationId());
            SyncGroupResp sync = decodeSyncGroupResp(c.call(encodeSyncGroup("hg", again.generationId(), member.memberId())));
            assertTrue(sync.assignments().size() > 2);
        }
    }
}
