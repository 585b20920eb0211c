/*
 * Runs groups of BrokerNodes on loopback and checks replication and slot ownership across them. It
 * covers writes reaching replicas, leader failover, a restarted node catching up by log or
 * snapshot, a fourth node joining, choice of a new partition leader when a node is lost, and a
 * write-ahead buffer holding writes to a fenced slot. The group helper builds native-protocol
 * settings for every node. start brings the group up and waits until every node is a broker, holds
 * the topic and can reach every peer. publish and produce then send writes over gRPC and the
 * native protocol. leaderOf reads partition leaders from the controller leader's slot directory
 * and maps names such as node-2 to array index 1. Every test closes each non-null node in finally,
 * so a failing assertion does not leave nodes running.
 */
package com.cydato.core;

import static com.cydato.core.NodeTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.FlatEventBatch;
import com.cydato.core.partition.SlotDirectory;
import com.cydato.core.partition.SlotMigrationPlan;
import com.cydato.core.partition.WriteAheadBuffer;
import com.cydato.core.protocol.FlatBatchCodec;

import io.grpc.ManagedChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeReplicationTest {

    @TempDir
    Path dir;

    /** Settings of {@code count} nodes on loopback that name each other as peers. */
    private List<Properties> group(int count, String... extra) {
        return NodeTestSupport.group(dir, count, d -> {
            Properties p = NativeProtocolTest.nativeSettings(d, extra);
            // Every node in the group gets the same default of 16 partitions per topic.
            p.setProperty("topic.default.partitions", "16");
            return p;
        });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // One timeout shared by every wait in this class: 30,000 ms.
        NodeTestSupport.await(condition, 30_000);
    }

    /** Starts the nodes, creates {@code topic} on the leader once every node is a broker; returns the leader. */
    private static int start(List<Properties> settings, BrokerNode[] nodes, String topic, int partitions)
            throws Exception {
        // The returned index l is used for later control calls such as createTopic, which go
        // through that node's controller.
        int l = NodeTestSupport.startGroup(settings, nodes);
        int size = settings.size();
        // Waits on node 0's view of active brokers until it counts every node, so the topic is
        // created with the whole group present.
        await(() -> nodes[0].controller.getState().getActiveBrokers().size() == size);
        nodes[l].controller.createTopic(topic, partitions).join();
        // Each node's own event log is polled until it reports the topic.
        await(() -> Arrays.stream(nodes, 0, size).allMatch(n -> n.eventLog.topicExists(topic)));
        // Each node's channels to the others are connected before the test writes.
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                BrokerNode n = nodes[i];
                // Peers are named in array order, so index j maps to node-(j + 1).
                String peer = "node-" + (j + 1);
                if (i != j) {
                    // A log-end query on partition 0 that succeeds with any value shows the
                    // channel works. handle turns a failure into false, so await keeps polling
                    // instead of throwing.
                    await(() -> n.controllerGroup.transport().queryLogEnd(peer, topic, 0)
                            .handle((end, e) -> e == null).join());
                }
            }
        }
        return l;
    }

    private static String publish(Properties settings, String topic, int partition, String payload) {
        // A fresh channel per publish, shut down in finally whether or not the call fails.
        ManagedChannel ch = NodeTestSupport.channel(settings);
        try {
            // The payload travels Base64-encoded in the JSON body. The return value is the raw
            // JSON response, for example {"offset":-1} for a buffered write.
            return call(ch, "alice-token", "streamflow.EventStream/Publish", "{\"topic\":\"" + topic + "\",\"partition\":"
                    + partition + ",\"key\":\"k\",\"payload\":\"" + Base64.getEncoder().encodeToString(
                    payload.getBytes(StandardCharsets.UTF_8)) + "\"}");
        } finally {
            ch.shutdownNow();
        }
    }

    /** PRODUCE of {@code count} events to one partition on the node that leads it. */
    private static FlatBatchCodec.ProduceAck produce(Properties settings, String topic, int partition, int count,
                                                     int acks) throws Exception {
        // Initial sizes of count events and 8 bytes per event.
        FlatEventBatch batch = new FlatEventBatch(count, count * 8);
        for (int i = 0; i < count; i++) {
            // Each event is stamped with the current time and aimed at the given partition, with
            // payload "v" plus its index.
            batch.add(System.currentTimeMillis(), 0, partition, ("v" + i).getBytes(StandardCharsets.UTF_8));
        }
        try (var c = NativeProtocolTest.Client.authed(settings)) {
            // acks goes in as a byte. The tests use -1 for the durable produce and 1 otherwise.
            return FlatBatchCodec.decodeProduceAck(c.call(FlatBatchCodec.encodeProduce(topic, (byte) acks, batch)));
        }
    }

    private static int leaderOf(BrokerNode[] nodes, int l, String topic, int partition) {
        SlotDirectory d = nodes[l].controller.getState().getSlotDirectory();
        // Leader names have the form node-N: substring(5) drops "node-" and subtracting 1 gives
        // the array index, so node-3 becomes 2.
        return Integer.parseInt(d.addressOf(d.slotFor(topic, partition)).leader().substring(5)) - 1;
    }

    /** Events a Read serves from the node (its router), also of partitions written to its log directly. */
    private static int count(BrokerNode node, String topic, int partition) {
        // Reads up to 100 events from offset 0, more than any test here writes.
        return node.router.read(topic, partition, 0, 100).size();
    }

    @Test
    void publishAndProduceReachTheReplicasAndADurableProduceReturnsOnlyOnceTheyHaveIt() throws Exception {
        // Replication runs with compression on; the payload check below shows replicas still hold
        // the original bytes.
        List<Properties> settings = group(3, "replication.compression", "true");
        BrokerNode[] nodes = new BrokerNode[3];
        try {
            int l = start(settings, nodes, "orders", 3);
            publish(settings.get(l), "orders", 0, "hello");
            // All three nodes hold the one event on partition 0 once replication has done its
            // work.
            await(() -> Arrays.stream(nodes).allMatch(n -> count(n, "orders", 0) == 1));
            // Reads from a node other than the leader to see the replicated payload.
            StreamEvent replica = nodes[(l + 1) % 3].eventLog.read("orders", 0, 0, 1).getFirst();
            assertEquals("hello", new String(replica.getPayload(), StandardCharsets.UTF_8));

            // Partition 1 may have a different leader, and the produce is sent to that node.
            int d = leaderOf(nodes, l, "orders", 1);
            // With acks -1 the ack for three events on an empty partition is expected to equal
            // ProduceAck(0, 3).
            assertEquals(new FlatBatchCodec.ProduceAck(0, 3), produce(settings.get(d), "orders", 1, 3, -1));
            // Checked at once, with no await: the durable produce must already have reached every
            // replica when it returned.
            for (BrokerNode n : nodes) assertEquals(3, count(n, "orders", 1));
        } finally {
            for (BrokerNode n : nodes) if (n != null) n.close();
        }
    }

    @Test
    void aNewLeaderTakesPublishesAndTheFollowersAndTheRestartedOldLeaderKeepEachEventOnce() throws Exception {
        List<Properties> settings = group(3);
        BrokerNode[] nodes = new BrokerNode[3];
        try {
            int l = start(settings, nodes, "t", 1);
            publish(settings.get(l), "t", 0, "e0");
            await(() -> Arrays.stream(nodes).allMatch(n -> count(n, "t", 0) == 1));
            // Closing the leader forces a new election among the two nodes left.
            nodes[l].close();
            // A null slot is skipped by the predicates below and by the finally block.
            nodes[l] = null;
            // Waits until one survivor's replicator reports itself leader.
            await(() -> Arrays.stream(nodes).anyMatch(n -> n != null && n.replication.replicator.isLeader()));
            // k is the index of the new leader, found the same way.
            int k = IntStream.range(0, 3).filter(i -> nodes[i] != null && nodes[i].replication.replicator.isLeader())
                    .findFirst().orElseThrow();
            // e1 is written through the new leader only.
            publish(settings.get(k), "t", 0, "e1");
            // The old leader comes back behind the new leader's log, which starts after e0, and
            // catches up on the publishes that follow.
            nodes[l] = NodeTestSupport.start(settings.get(l));
            // want lists the expected payloads in order; each round of the loop appends one more.
            List<String> want = new ArrayList<>(List.of("e0", "e1"));
            // Publishes e2, e3 and so on, 300 ms apart, until the restarted node's count reaches
            // the list size. The assertion fails once the list holds 40 entries, after 38 extra
            // publishes.
            while (count(nodes[l], "t", 0) < want.size()) {
                assertTrue(want.size() < 40, "no catch-up");
                want.add("e" + want.size());
                publish(settings.get(k), "t", 0, want.getLast());
                Thread.sleep(300);
            }
            // Then every node must hold at least as many events.
            await(() -> Arrays.stream(nodes).allMatch(n -> count(n, "t", 0) >= want.size()));
            // A further pause lets any extra copy arrive before the exact comparison.
            Thread.sleep(300);
            for (BrokerNode n : nodes) {
                // Exact list equality checks order and that each payload appears once on every
                // node, the restarted old leader included.
                assertEquals(want, n.eventLog.read("t", 0, 0, 50).stream()
                        .map(e -> new String(e.getPayload(), StandardCharsets.UTF_8)).toList());
            }
        } finally {
            for (BrokerNode n : nodes) if (n != null) n.close();
        }
    }

    @Test
    void aRestartedFollowerCatchesUpBySnapshotAndOverFetchLogRange() throws Exception {
        // A compaction threshold of 2 lets the leader compact its log after only a few entries.
        List<Properties> settings = group(3, "replication.compaction.threshold", "2");
        BrokerNode[] nodes = new BrokerNode[3];
        try {
            int l = start(settings, nodes, "t", 3);
            // f is the follower that is stopped and later restarted.
            int f = (l + 1) % 3;
            // The third node leads partition p (raw batches); the leader publishes to q (data log).
            int d = 3 - l - f;
            // Indexes 0, 1 and 2 sum to 3, so d = 3 - l - f is the remaining node; for l = 0 and f
            // = 1, d is 2. p is a partition d leads and q one the controller leader leads.
            int p = IntStream.range(0, 3).filter(i -> leaderOf(nodes, l, "t", i) == d).findFirst().orElseThrow();
            int q = IntStream.range(0, 3).filter(i -> leaderOf(nodes, l, "t", i) == l).findFirst().orElseThrow();
            publish(settings.get(l), "t", q, "e0");
            // f holds e0 before it goes down.
            await(() -> count(nodes[f], "t", q) == 1);
            nodes[f].close();
            nodes[f] = null;
            // With acks 1 the produce of three events still succeeds while f is down, as the ack
            // shows.
            assertEquals(new FlatBatchCodec.ProduceAck(0, 3), produce(settings.get(d), "t", p, 3, 1));
            // Once the leader has given up on the follower, it compacts its log past it.
            publish(settings.get(l), "t", q, "e1");
            // A 500 ms pause before compaction is polled.
            Thread.sleep(500);
            // published counts payloads already on q: e0 and e1.
            int published = 2;
            // Keeps publishing on q until the data log reports compaction through index 2. The
            // assertion fails once published reaches 20, that is after e19.
            while (nodes[l].replication.replicator.getDataLog().getCompactedThroughIndex() < 2) {
                publish(settings.get(l), "t", q, "e" + published++);
                assertTrue(published < 20, "no compaction");
            }
            // f restarts on its own data directory, behind on both p and q.
            nodes[f] = NodeTestSupport.start(settings.get(f));
            // A raw batch past the follower's end makes it fetch what it missed first.
            for (int produced = 3; count(nodes[f], "t", p) < produced; produced++) {
                assertTrue(produced < 50, "no catch-up");
                produce(settings.get(d), "t", p, 1, 1);
                Thread.sleep(200);
            }
            // The leader's next entries find the follower behind its compacted log.
            for (int i = published; count(nodes[f], "t", q) < i; i++) {
                // Payload numbers continue where the compaction loop stopped.
                publish(settings.get(l), "t", q, "e" + i);
                Thread.sleep(300);
                assertTrue(i < 100, "no catch-up");
            }
            // The restarted follower's own log reports compaction through index 2 or beyond, which
            // the test takes as showing it caught up from a snapshot.
            assertTrue(nodes[f].replication.follower.getRaftLog().getCompactedThroughIndex() >= 2);
        } finally {
            for (BrokerNode n : nodes) if (n != null) n.close();
        }
    }

    @Test
    void aFourthNodeJoiningTakesSlotsWithTheirData() throws Exception {
        List<Properties> settings = group(3);
        // Three nodes start; the array has room for a fourth that joins later.
        BrokerNode[] nodes = new BrokerNode[4];
        try {
            int l = start(settings, nodes, "orders", 16);
            // One event per partition, so every slot that moves has data to carry.
            for (int p = 0; p < 16; p++) publish(settings.get(l), "orders", p, "e" + p);
            await(() -> Arrays.stream(nodes, 0, 3).allMatch(n -> IntStream.range(0, 16)
                    .allMatch(p -> count(n, "orders", p) == 1)));
            // The joiner settings bring up a node that the leader's slot table comes to list as
            // node-4.
            nodes[3] = NodeTestSupport.start(NodeTestSupport.joiner(dir, settings));
            var leaderSlots = nodes[l].slotManager;
            // Waits until the leader's slot table lists node-4 and isStable reports true.
            await(() -> leaderSlots.getSlotTable().getDistribution().containsKey("node-4")
                    && leaderSlots.getSlotTable().isStable());
            // Slots 0 to 15 now owned by node-4. Each is read as the partition of the same number,
            // which must hold its one event on node-4.
            List<Integer> moved = IntStream.range(0, 16).filter(s -> "node-4".equals(leaderSlots.ownerForSlot(s)))
                    .boxed().toList();
            // At least one slot must have moved, or the loop below would check nothing.
            assertFalse(moved.isEmpty());
            for (int s : moved) assertEquals(1, count(nodes[3], "orders", s));
        } finally {
            for (BrokerNode n : nodes) if (n != null) n.close();
        }
    }

    @Test
    void aLostNodesPartitionGoesToTheLiveReplicaWithTheLongestLog() throws Exception {
        // A 500 ms broker timeout with reports every 100 ms lets the controller notice a lost node
        // quickly.
        List<Properties> settings = group(3, "replication.broker.timeout.ms", "500",
                "replication.report.interval.ms", "100");
        BrokerNode[] nodes = new BrokerNode[3];
        try {
            int l = start(settings, nodes, "t", 3);
            // p is a partition whose leader v is not the controller leader, so losing v keeps the
            // controller running.
            int p = IntStream.range(0, 3).filter(i -> leaderOf(nodes, l, "t", i) != l).findFirst().orElseThrow();
            int v = leaderOf(nodes, l, "t", p);
            SlotDirectory directory = nodes[l].controller.getState().getSlotDirectory();
            // The order of replicas matters: the test makes the second entry hold the longest log.
            List<String> replicas = directory.addressOf(directory.slotFor("t", p)).replicas();
            // A durable produce of two events, so every replica holds them.
            produce(settings.get(v), "t", p, 2, -1);
            // Waits until the controller knows replica offsets for "t:p" with the committed figure
            // at 2.
            await(() -> nodes[l].controller.replicaOffsetsFor("t:" + p) != null
                    && nodes[l].controller.replicaOffsetsFor("t:" + p).committed() == 2);
            // The second replica in order holds one event more than the first.
            int longest = Integer.parseInt(replicas.get(1).substring(5)) - 1;
            // Appending straight to that node's log, outside replication, makes its log one event
            // longer than the rest.
            nodes[longest].eventLog.append("t", p, StreamEvent.builder().topic("t").payload(new byte[1]).build()).join();
            nodes[v].close();
            nodes[v] = null;
            // The new leader must be the second replica, the one with the longest log, not simply
            // the first listed.
            await(() -> replicas.get(1).equals(directory.addressOf(directory.slotFor("t", p)).leader()));
            // The lost node, named node-(v + 1), must also leave the slot distribution.
            await(() -> !nodes[l].slotManager.getSlotTable().getDistribution().containsKey("node-" + (v + 1)));
        } finally {
            for (BrokerNode n : nodes) if (n != null) n.close();
        }
    }

    @Test
    void aPartitionPublishedOnTheControllerLeaderMovesWhenThatNodeIsLost() throws Exception {
        List<Properties> settings = group(3, "replication.broker.timeout.ms", "500",
                "replication.report.interval.ms", "100");
        BrokerNode[] nodes = new BrokerNode[3];
        try {
            int l = start(settings, nodes, "t", 16);
            // p is a partition that the controller leader leads itself.
            int p = IntStream.range(0, 16).filter(i -> leaderOf(nodes, l, "t", i) == l).findFirst().orElseThrow();
            publish(settings.get(l), "t", p, "e0");
            int f = (l + 1) % 3;
            // Its offsets reach every node, not only the controller leader that is lost next.
            await(() -> nodes[f].controller.replicaOffsetsFor("t:" + p) != null);
            // The controller leader then goes down together with the partition it leads.
            nodes[l].close();
            nodes[l] = null;
            // The leader is looked up through f, since l is gone; the partition must end up led by
            // another node.
            await(() -> leaderOf(nodes, f, "t", p) != l);
        } finally {
            for (BrokerNode n : nodes) if (n != null) n.close();
        }
    }

    @Test
    void slotsWithDataMoveToTheLeaderItself() throws Exception {
        List<Properties> settings = group(3);
        BrokerNode[] nodes = new BrokerNode[3];
        try {
            int l = start(settings, nodes, "t", 16);
            var slots = nodes[l].slotManager;
            String leader = "node-" + (l + 1);
            // s is the first slot owned by some node other than the leader, and the same number is
            // used as the partition written below.
            int s = IntStream.range(0, 16).filter(i -> !leader.equals(slots.ownerForSlot(i))).findFirst().orElseThrow();
            String owner = slots.ownerForSlot(s);
            publish(settings.get(l), "t", s, "e0");
            // A plan moving slot s from its owner to the leader at the current epoch. The
            // assertion after join expects ownership to have changed already.
            nodes[l].controller.triggerSlotMigration(new SlotMigrationPlan(List.of(
                    new SlotMigrationPlan.SlotMigration(owner, leader, Set.of(s))), slots.getEpoch())).join();
            assertEquals(leader, slots.ownerForSlot(s));
        } finally {
            for (BrokerNode n : nodes) if (n != null) n.close();
        }
    }

    @Test
    void aBrokerRemovedAsSilentIsTakenBackWhenItRestarts() throws Exception {
        List<Properties> settings = group(3, "replication.broker.timeout.ms", "500",
                "replication.report.interval.ms", "100");
        BrokerNode[] nodes = new BrokerNode[3];
        try {
            int l = start(settings, nodes, "t", 1);
            int f = (l + 1) % 3;
            var state = nodes[l].controller.getState();
            nodes[f].close();
            // With the 500 ms timeout, the controller drops f from active brokers once its reports
            // stop.
            await(() -> !state.getActiveBrokers().contains("node-" + (f + 1)));
            nodes[f] = NodeTestSupport.start(settings.get(f));
            // The restarted f must be counted as an active broker again.
            await(() -> state.getActiveBrokers().contains("node-" + (f + 1)));
        } finally {
            for (BrokerNode n : nodes) if (n != null) n.close();
        }
    }

    @Test
    void aFollowerKilledUnderTheClusterSettingsKeepsWhatItAcknowledged() throws Exception {
        // Only the storage.wal.* keys of the shipped cluster config are copied into each node's
        // settings, so the crash check runs with that WAL setup.
        Properties shipped = new Properties();
        // The relative path is resolved against the working directory of the test run.
        try (var in = Files.newInputStream(Path.of("config/cluster/node-1.properties"))) {
            shipped.load(in);
        }
        List<Properties> settings = NodeTestSupport.group(dir, 3, d -> {
            Properties p = NativeProtocolTest.nativeSettings(d);
            shipped.stringPropertyNames().stream().filter(k -> k.startsWith("storage.wal."))
                    .forEach(k -> p.setProperty(k, shipped.getProperty(k)));
            return p;
        });
        BrokerNode[] nodes = new BrokerNode[3];
        try {
            int l = start(settings, nodes, "t", 1);
            int f = (l + 1) % 3;
            publish(settings.get(l), "t", 0, "e0");
            // Not read before: a read writes out what the follower's segment still buffers.
            await(() -> nodes[f].eventLog.getLatestOffset("t", 0) == 0);
            // What kill -9 leaves of the follower: its files as they are while it runs.
            Path crashed = dir.resolve("crashed");
            // Copies f's data directory while f still runs. Files.walk lists a directory before
            // its contents, so each directory is created before the files in it. Paths are made
            // relative to dir/node-(f + 1), which the copy expects data.dir to be.
            try (var files = Files.walk(Path.of(settings.get(f).getProperty("data.dir")))) {
                for (Path file : files.toList()) {
                    Files.copy(file, crashed.resolve(dir.resolve("node-" + (f + 1)).relativize(file)));
                }
            }
            // The live node closes only after the copy, and its own files are not used again.
            nodes[f].close();
            // Restarting on the copy checks recovery from files that were never cleanly closed.
            settings.get(f).setProperty("data.dir", crashed.toString());
            nodes[f] = NodeTestSupport.start(settings.get(f));
            // The acknowledged event is still there after recovery.
            assertEquals(1, count(nodes[f], "t", 0));
        } finally {
            for (BrokerNode n : nodes) if (n != null) n.close();
        }
    }

    @Test
    void aPublishToASlotFencedForMigrationWaitsInTheWriteAheadBuffer() throws Exception {
        Properties settings = NodeTestSupport.settings(dir);
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            node.controller.createTopic("t", 1).join();
            // Fencing slot 0 diverts writes for it into the write-ahead buffer.
            node.slotManager.getSlotTable().fenceSlots(Set.of(0), Map.of(0, -1L));
            // The publish answers with offset -1, because the event was buffered rather than
            // appended.
            assertEquals("{\"offset\":-1}", publish(settings, "t", 0, "x"));
            assertEquals(1, node.slotManager.getWriteAheadBuffer().bufferedCount(0));
            // The buffered event is not readable from the log.
            assertEquals(0, count(node, "t", 0));
            // Every write the buffer takes while the slot is drained comes out of a drain.
            WriteAheadBuffer buffer = node.slotManager.getWriteAheadBuffer();
            StreamEvent event = StreamEvent.builder().topic("t").payload(new byte[1]).build();
            AtomicLong accepted = new AtomicLong();
            // Four platform threads each try 20,000 buffer calls on slot 1. Only calls that return
            // true are counted.
            List<Thread> writers = IntStream.range(0, 4).mapToObj(i -> Thread.ofPlatform().start(() -> {
                for (int n = 0; n < 20_000; n++) {
                    if (buffer.buffer(1, "t", event)) {
                        accepted.incrementAndGet();
                    }
                }
            })).toList();
            long drained = 0;
            // Drains slot 1 in a loop while the writers run, so buffering and draining overlap.
            while (writers.stream().anyMatch(Thread::isAlive)) {
                drained += buffer.drain(1).size();
            }
            // A final drain after every writer stops collects whatever landed after the loop's
            // last drain.
            drained += buffer.drain(1).size();
            // The totals match only if no accepted write is lost or drained twice.
            assertEquals(accepted.get(), drained);
        }
    }
}
