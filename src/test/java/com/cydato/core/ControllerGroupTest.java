/*
 * Integration tests that start several BrokerNode instances in one JVM on loopback and check the
 * controller group end to end, with node settings built by NodeTestSupport under a JUnit temporary
 * directory. Each test starts its nodes and writes through the node it treats as leader. It then
 * polls with await until every node's controller state, event log or broker-side client shows the
 * result, and a finally block closes every slot still holding a node. The scenarios cover topic
 * creation reaching all nodes, admitting a fourth voter, a leader change with snapshot catch-up,
 * refusal of writes without a majority, and TLS settings on the gRPC and controller ports.
 */
package com.cydato.core;

import static com.cydato.core.NodeTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.config.TlsConfig;
import com.cydato.core.cluster.CertificatePinning;
import com.cydato.core.cluster.ControllerClient;
import com.cydato.core.cluster.ControllerUnavailableException;
import com.cydato.core.cluster.NetworkControllerTransport;

import io.grpc.ManagedChannel;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControllerGroupTest {

    /**
     * JUnit gives each test its own directory, and node data and certificate files are written
     * under it.
     */
    @TempDir
    Path dir;

    /** Settings of a three-node group on loopback, with short election timeouts. */
    private List<Properties> group(String... extra) {
        // Every one of the three nodes gets the same extra settings, passed as alternating key and
        // value strings, as in group("controller.snapshot.interval.ms", "100").
        return NodeTestSupport.group(dir, 3, d -> NodeTestSupport.settings(d, extra));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Elections, replication and pushes all run asynchronously, so every check that follows a
        // write polls for up to 20 seconds instead of asserting at once.
        NodeTestSupport.await(condition, 20_000);
    }

    @Test
    void oneLeaderIsElectedAndItsTopicReachesEveryNodeLogAndAFollowersBroker() throws Exception {
        List<Properties> settings = group();
        BrokerNode[] nodes = new BrokerNode[3];
        try {
            // startGroup fills the array and returns an index, and the rest of the test sends its
            // writes through the node at that index.
            int l = NodeTestSupport.startGroup(settings, nodes);
            // The group counts as ready only when every node sees all three brokers active and an
            // initialized slot table, so the first topic is not created too early.
            await(() -> Arrays.stream(nodes).allMatch(n -> n.controller.getState().getActiveBrokers().size() == 3
                    && n.controller.getState().getSlotTable().isInitialized()));
            ManagedChannel ch = NodeTestSupport.channel(settings.get(l));
            // The topic is created the way a client would create it, through the gRPC EventStream
            // API with a token and two partitions, and not by calling the controller object.
            call(ch, "alice-token", "streamflow.EventStream/CreateTopic", "{\"topic\":\"orders\",\"partitions\":2}");
            ch.shutdownNow();
            // Each node must show the topic both in its replicated controller state and in its
            // local event log, which shows the committed entry was also applied on every node.
            await(() -> Arrays.stream(nodes).allMatch(n -> n.controller.getState().topicExists("orders")
                    && n.eventLog.topicExists("orders")));
            // Only a push tells the follower's broker side: nothing here asks its controller.
            BrokerNode follower = nodes[(l + 1) % 3];
            // The follower is the next index after l, wrapping round, so l = 2 picks nodes[0]. Its
            // broker-side client's encrypted store has to list the new topic.
            await(() -> follower.controllerGroup.client().getEncryptedStore().getTopics().containsKey("orders"));
            // Proposals made at once still reach every node, in order.
            List<String> many = IntStream.range(0, 20).mapToObj(i -> "t" + i).toList();
            // Twenty createTopic calls run on the common fork-join pool against the leader's
            // controller, each one blocking on join, so the proposals race each other into the
            // log.
            many.parallelStream().forEach(t -> nodes[l].controller.createTopic(t, 1).join());
            // Every node must end up holding all twenty topics, t0 through t19.
            await(() -> Arrays.stream(nodes)
                    .allMatch(n -> many.stream().allMatch(n.controller.getState()::topicExists)));
        } finally {
            // A slot that is null, either never started or closed earlier by the test, is skipped.
            for (BrokerNode n : nodes) if (n != null) n.close();
        }
    }

    @Test
    void aNodeJoiningTheRunningGroupIsAdmittedAsVoterAndFollowsItPastALeaderChange() throws Exception {
        List<Properties> settings = group();
        // There are four slots: three for the starting group and one for the node that joins
        // later.
        BrokerNode[] nodes = new BrokerNode[4];
        try {
            int l = NodeTestSupport.startGroup(settings, nodes);
            // This topic is written before the join, so the test can check that the joiner catches
            // up on entries older than itself.
            nodes[l].controller.createTopic("before", 1).join();
            nodes[3] = NodeTestSupport.start(NodeTestSupport.joiner(dir, settings));
            // This is checked right after start, with no await. The admitting node's election
            // manager must already list node-4 as a peer, and the joiner's event log must already
            // hold the earlier topic.
            assertTrue(nodes[l].controller.getElectionManager().getPeerIds().contains("node-4"));
            assertTrue(nodes[3].eventLog.topicExists("before"));
            nodes[l].controller.createTopic("after", 1).join();
            await(() -> nodes[3].controller.getState().topicExists("after")
                    && nodes[l].controller.getState().getActiveBrokers().contains("node-4"));
            // Every node learned the member through the log, so it outlives the leader that admitted it.
            nodes[l].close();
            // Clearing the slot keeps the finally block from closing this node a second time.
            nodes[l] = null;
            // The write goes through whichever node NodeTestSupport.leader finds among those still
            // running, and the joiner must still receive it.
            nodes[NodeTestSupport.leader(nodes)].controller.createTopic("later", 1).join();
            await(() -> nodes[3].controller.getState().topicExists("later"));
        } finally {
            for (BrokerNode n : nodes) if (n != null) n.close();
        }
    }

    @Test
    void anotherLeaderTakesWritesAndRestartedNodesCatchUpAlsoByInstallSnapshot() throws Exception {
        // A 100 ms snapshot interval lets the test see a follower snapshot and compact its log
        // within the await.
        List<Properties> settings = group("controller.snapshot.interval.ms", "100");
        BrokerNode[] nodes = new BrokerNode[3];
        try {
            int l = NodeTestSupport.startGroup(settings, nodes);
            // f1 and f2 are the other two indices in ring order, so l = 1 gives f1 = 2 and f2 = 0.
            int f1 = (l + 1) % 3;
            int f2 = (l + 2) % 3;
            nodes[l].controller.createTopic("t1", 1).join();
            // t1 has to reach f2 before f2 is stopped, so f2 holds some state before it falls
            // behind.
            await(() -> nodes[f2].controller.getState().topicExists("t1"));
            nodes[f2].close();
            nodes[f2] = null;
            nodes[l].controller.createTopic("t2", 1).join();
            // This is the leader's last applied index, which includes t2. The await below treats
            // f1 as compacted only once its log is compacted through this index.
            long t2 = nodes[l].controller.getState().getLastAppliedIndex();
            // f1 snapshots and compacts t2 out of its log; then the leader goes down.
            await(() -> nodes[f1].controller.getRaftLog().getCompactedThroughIndex() >= t2);
            nodes[l].close();
            nodes[l] = null;
            // f2 is behind f1's compacted log, so only an InstallSnapshot brings it t2.
            nodes[f2] = NodeTestSupport.start(settings.get(f2));
            // With l gone, the test expects f1, which holds t2, to lead over the restarted f2.
            assertEquals(f1, NodeTestSupport.leader(nodes));
            // f2 needs t2 both in its controller state and in its event log, so the snapshot
            // install has to update both.
            await(() -> nodes[f2].controller.getState().topicExists("t2") && nodes[f2].eventLog.topicExists("t2"));
            nodes[f1].controller.createTopic("t3", 1).join();
            // The first leader comes back and must catch up to t3 as well.
            nodes[l] = NodeTestSupport.start(settings.get(l));
            // Besides having the same topics, every node must report the same epoch as f1.
            await(() -> Arrays.stream(nodes).allMatch(n -> n.controller.getState().topicExists("t3")
                    && n.controller.getEpoch() == nodes[f1].controller.getEpoch()));
            for (BrokerNode n : nodes) {
                // The full topic maps are compared, so no node can hold an extra or a missing
                // topic.
                assertEquals(nodes[f1].controller.getState().getTopics(), n.controller.getState().getTopics());
                assertTrue(n.eventLog.topicExists("t1") && n.eventLog.topicExists("t2")
                        && n.eventLog.topicExists("t3"));
            }
            // With both other nodes gone, a write is refused rather than reported done.
            for (int i : new int[] {l, f2}) {
                nodes[i].close();
                nodes[i] = null;
            }
            // Only f1 is still running, which is one of three nodes and short of a majority, so
            // join must throw instead of returning.
            assertThrows(Exception.class, () -> nodes[f1].controller.createTopic("lost", 1).join());
        } finally {
            for (BrokerNode n : nodes) if (n != null) n.close();
        }
    }

    @Test
    void aGroupNodeWhoseRaftTrustFileIsMissingRefusesToStart() throws Exception {
        // The returned array holds the certificate path first and the key path second, both
        // written under dir.
        Path[] pem = NodeTestSupport.selfSignedPem(dir, "node-1");
        int grpcPort = NodeTestSupport.freePort();
        // This is a one-node group that lists itself as its only peer, with TLS on the gRPC port
        // and a trust certificate path that does not exist.
        Properties settings = NodeTestSupport.settings(dir, "grpc.port", String.valueOf(grpcPort),
                "controller.peers", "node-1@127.0.0.1:" + grpcPort, "grpc.tls.enabled", "true",
                "grpc.tls.cert.path", pem[0].toString(), "grpc.tls.key.path", pem[1].toString(),
                "grpc.tls.trust.cert.path", dir.resolve("missing.crt").toString());
        // Starting the node must fail with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> NodeTestSupport.start(settings));
    }

    @Test
    void controllerPortWithMutualTlsPushesToACertifiedBrokerAndRefusesOthers() throws Exception {
        Path[] pem = NodeTestSupport.selfSignedPem(dir, "node-1");
        Path cert = pem[0];
        Path key = pem[1];
        String pin;
        // The SPKI hash of the node's own certificate becomes the only pin in the node's
        // controller TLS settings.
        try (var in = Files.newInputStream(cert)) {
            pin = CertificatePinning.computeSpkiHash(
                    (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        int grpcPort = NodeTestSupport.freePort();
        // The same self-signed certificate serves as the node's identity and as its trust anchor
        // on the controller port, with mutual TLS switched on.
        Properties settings = NodeTestSupport.settings(dir.resolve("node"), "grpc.port", String.valueOf(grpcPort),
                "controller.peers", "node-1@127.0.0.1:" + grpcPort, "controller.tls.enabled", "true",
                "controller.tls.mutual", "true", "controller.tls.cert.path", cert.toString(),
                "controller.tls.key.path", key.toString(), "controller.tls.trust.cert.path", cert.toString(),
                "controller.tls.pins", pin);
        // Three client transports are opened: one without a certificate and key, one with them but
        // a pin list of its own, and one with them and no pins. Only the last is expected to
        // connect.
        try (BrokerNode node = NodeTestSupport.start(settings);
             var withoutCert = new NetworkControllerTransport("127.0.0.1", node.controllerServer.getPort(),
                     new TlsConfig(true, true, null, null, cert));
             var otherPin = new NetworkControllerTransport("127.0.0.1", node.controllerServer.getPort(),
                     new TlsConfig(true, true, cert, key, cert, List.of("00")));
             var withCert = new NetworkControllerTransport("127.0.0.1", node.controllerServer.getPort(),
                     new TlsConfig(true, true, cert, key, cert))) {
            // The node's own broker side connects with its certificate and the pin.
            await(() -> node.controllerGroup.client().getActiveBrokers().contains("node-1"));
            // A client that connects and never starts its TLS handshake holds up no other client.
            try (Socket idle = new Socket("127.0.0.1", node.controllerServer.getPort())) {
                // After connecting, only a push over TLS makes this broker fetch the new topic.
                var broker = new ControllerClient(withCert, "broker-2");
                node.controller.createTopic("pushed", 1).join();
                // The wait is only 2 seconds, far shorter than elsewhere, so a handshake held up
                // by the idle socket would fail the test.
                NodeTestSupport.await(() -> broker.getEncryptedStore().getTopics().containsKey("pushed"), 2_000);
                // Under mutual TLS a client with no certificate is refused, and this shows up as
                // ControllerUnavailableException from fetchEpoch.
                assertThrows(ControllerUnavailableException.class, withoutCert::fetchEpoch);
                // A client that has a certificate but whose pin list does not hold the computed
                // hash fails in the same way.
                assertThrows(ControllerUnavailableException.class, otherPin::fetchEpoch);
            }
        }
    }
}
