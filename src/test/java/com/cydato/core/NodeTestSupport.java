/*
 * Starts broker nodes in tests and talks to them over gRPC with plain JSON strings. freePort hands
 * out loopback ports from a counter shared by the whole JVM, and settings, group and joiner all
 * draw on it so that no two nodes ever get the same port. startGroup and leader then start a group
 * and wait until it agrees on one controller leader. call sends a UTF-8 string as a unary request
 * over a channel built by channel, which dials the node's grpc.port. The caller owns each node and
 * channel it gets back and must close or shut it down.
 */
package com.cydato.core;

import com.cydato.common.config.StreamFlowConfig;

import io.grpc.CallOptions;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.IntStream;

/** Starts nodes on free loopback ports under a test directory, and calls their JSON gRPC methods. */
public final class NodeTestSupport {

    private NodeTestSupport() {
    }

    /** Below the ephemeral range, so no outgoing connection takes a port handed out but not yet bound. */
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(20000 + (int) (ProcessHandle.current().pid() % 1000) * 12);

    /** A port no other call of this JVM got, free when asked. */
    public static int freePort() {
        // Each pass takes a new number from NEXT_PORT, whose start is spread by process id so that
        // parallel test JVMs begin 12 ports apart. For example, pid 4321 gives 321 * 12 = 3852, so
        // the first try is port 23852, and every start lies between 20000 and 31988.
        while (true) {
            int port = NEXT_PORT.getAndIncrement();
            // Opening and at once closing the socket only shows that the port was free at that
            // moment. The counter has already moved past it, so this JVM never hands out the same
            // number twice, whether the bind worked or not.
            try (ServerSocket s = new ServerSocket(port)) {
                return port;
            } catch (IOException busy) {
                // taken: try the next one
            }
        }
    }

    /** Settings for a single node under {@code dir}; extra entries are key, value pairs. */
    public static Properties settings(Path dir, String... extra) {
        // The defaults describe a single node with two shards and small segment and index files,
        // and they let the token alice-token do anything through the ACL.
        Properties p = new Properties();
        p.setProperty("node.id", "node-1");
        p.setProperty("data.dir", dir.toString());
        p.setProperty("engine.shards", "2");
        p.setProperty("storage.segment.bytes", "1048576");
        p.setProperty("storage.index.bytes", "65536");
        // Every call draws two fresh ports, so two settings objects built in one test never clash.
        // The gRPC port is the one that channel() later dials.
        p.setProperty("grpc.port", String.valueOf(freePort()));
        p.setProperty("controller.port", String.valueOf(freePort()));
        p.setProperty("acl.rules", "allow client:alice-token * * * *");
        // Extra entries are read in pairs, so a trailing key with no value is ignored. A pair that
        // names a default key replaces that default.
        for (int i = 0; i + 1 < extra.length; i += 2) {
            p.setProperty(extra[i], extra[i + 1]);
        }
        return p;
    }

    /** A self-signed EC certificate with CN {@code cn}, made by keytool, as PEM files {certificate, key}. */
    public static Path[] selfSignedPem(Path dir, String cn) throws Exception {
        Path p12 = dir.resolve(cn + ".p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "EC", "-alias", "node", "-dname", "CN=" + cn, "-validity", "2",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "secret")
                .inheritIO().start();
        // A non-zero exit fails at once, before the keystore is read that may not exist.
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        // The PKCS12 store is loaded back only so that the certificate and key can be taken out as
        // DER bytes; the .p12 file stays in dir.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(p12.toFile())) {
            ks.load(in, "secret".toCharArray());
        }
        // The private key's getEncoded gives PKCS#8 bytes, which is what the PEM label PRIVATE KEY
        // stands for. The array always holds the certificate first and the key second.
        return new Path[] {pem(dir.resolve(cn + ".crt"), "CERTIFICATE", ks.getCertificate("node").getEncoded()),
                pem(dir.resolve(cn + ".key"), "PRIVATE KEY", ks.getKey("node", "secret".toCharArray()).getEncoded())};
    }

    /**
     * The MIME encoder breaks the Base64 text into lines of 76 characters joined by CRLF, and the
     * BEGIN and END lines are joined by plain newlines.
     */
    private static Path pem(Path file, String type, byte[] der) throws IOException {
        return Files.writeString(file, "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n");
    }

    /**
     * Settings of {@code count} nodes on loopback, each from {@code base} under its own folder, that
     * name each other as controller peers, with short election timeouts.
     */
    public static List<Properties> group(Path dir, int count, Function<Path, Properties> base) {
        // All ports are drawn before any node's settings are built, because every node's peer list
        // must name the port of every node.
        int[] ports = IntStream.range(0, count).map(i -> freePort()).toArray();
        String peers = String.join(",", IntStream.range(0, count)
                .mapToObj(i -> "node-" + (i + 1) + "@127.0.0.1:" + ports[i]).toList());
        List<Properties> group = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // base gets the node's own folder, so a base such as settings(...) puts each node's
            // data apart.
            Properties p = base.apply(dir.resolve("node-" + (i + 1)));
            p.setProperty("node.id", "node-" + (i + 1));
            p.setProperty("grpc.port", String.valueOf(ports[i]));
            p.setProperty("controller.peers", peers);
            // Every node shares this token, and the ACL grants it the same full rights as
            // alice-token.
            p.setProperty("controller.raft.token", "cluster-token");
            p.setProperty("acl.rules", "allow client:alice-token * * * *;allow client:cluster-token * * * *");
            // The heartbeat of 100 ms is well under the election window of 400 to 800 ms, so a
            // live leader keeps its term while a lost one is replaced quickly.
            p.setProperty("controller.heartbeat.interval.ms", "100");
            p.setProperty("controller.election.timeout.min.ms", "400");
            p.setProperty("controller.election.timeout.max.ms", "800");
            group.add(p);
        }
        return group;
    }

    /** Starts the group's nodes into {@code nodes} and returns the index of its one controller leader. */
    public static int startGroup(List<Properties> group, BrokerNode[] nodes) throws Exception {
        // nodes must have at least group.size() slots. Nodes are started one after another, and
        // the leader is only looked for once all of them run.
        for (int i = 0; i < group.size(); i++) nodes[i] = start(group.get(i));
        return leader(nodes);
    }

    /** The index of the one controller leader among the running {@code nodes}, once every one of them names it. */
    public static int leader(BrokerNode[] nodes) throws InterruptedException {
        // This waits up to 20 s until exactly one non-null node reports itself as leader and all
        // non-null nodes report the same leader id. Null slots are skipped, so the check still
        // works after a test stops a node and clears its slot.
        await(() -> Arrays.stream(nodes).filter(n -> n != null && n.controller.isLeader()).count() == 1
                && Arrays.stream(nodes).filter(Objects::nonNull).map(n -> n.controller.getLeaderId())
                        .distinct().count() == 1, 20_000);
        // The loop has no bound, and it ends because the wait above has just seen a leader in the
        // array.
        for (int i = 0; ; i++) {
            if (nodes[i] != null && nodes[i].controller.isLeader()) return i;
        }
    }

    /** Settings of node-4 under {@code dir}, on its own ports, joining the running {@code group}. */
    public static Properties joiner(Path dir, List<Properties> group) {
        // Copying node-1's settings keeps the raft token, ACL and election timings, and changing
        // only the copy leaves group.get(0) as it was. The id is always node-4, so this fits a
        // group that has no node-4 yet.
        Properties joiner = (Properties) group.get(0).clone();
        int port = freePort();
        joiner.setProperty("node.id", "node-4");
        joiner.setProperty("data.dir", dir.resolve("node-4").toString());
        joiner.setProperty("grpc.port", String.valueOf(port));
        joiner.setProperty("controller.port", String.valueOf(freePort()));
        joiner.setProperty("native.port", String.valueOf(freePort()));
        // Like group(), the new peer entry uses the node's gRPC port. The existing nodes' settings
        // are not changed.
        joiner.setProperty("controller.peers", joiner.getProperty("controller.peers") + ",node-4@127.0.0.1:" + port);
        return joiner;
    }

    /** Waits until {@code condition} holds, failing the test after {@code timeoutMs}. */
    public static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once. Otherwise it is polled every 20 ms until the deadline, taken from nanoTime so that
        // clock changes do not matter. With timeoutMs 0, a false condition throws on the first
        // check.
        for (long end = System.nanoTime() + timeoutMs * 1_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() >= end) {
                throw new AssertionError("timed out");
            }
        }
    }

    public static BrokerNode start(Properties settings) throws Exception {
        // The caller must close the returned node; tests use try-with-resources for this.
        BrokerNode node = new BrokerNode(new StreamFlowConfig(settings));
        node.start();
        return node;
    }

    public static ManagedChannel channel(Properties settings) {
        // Plaintext matches nodes started without TLS. Building the channel does not connect, so
        // it can be made before the node is up, as startChild does.
        return ManagedChannelBuilder.forAddress("127.0.0.1", Integer.parseInt(settings.getProperty("grpc.port")))
                .usePlaintext().build();
    }

    /** A unary call of {@code service/method} with a UTF-8 string body, as the given bearer token. */
    public static String call(ManagedChannel channel, String token, String fullMethod, String body) {
        // A fresh descriptor is built for each call. fullMethod has the form service/method, as in
        // "streamflow.EventStream/Publish", and both directions use the UTF8 marshaller below.
        MethodDescriptor<String, String> md = MethodDescriptor.<String, String>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName(fullMethod)
                .setRequestMarshaller(UTF8).setResponseMarshaller(UTF8).build();
        Metadata headers = new Metadata();
        // A null token sends no Authorization header, so a call can be made without a caller
        // identity.
        if (token != null) {
            headers.put(Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER), "Bearer " + token);
        }
        // The call blocks until the reply comes. A non-OK status is thrown as
        // StatusRuntimeException, which startChild catches while a node is still coming up.
        return ClientCalls.blockingUnaryCall(
                ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(headers)),
                md, CallOptions.DEFAULT, body);
    }

    /**
     * The marshaller turns strings into bytes and back as UTF-8 with no framing of its own. parse
     * reads the whole message stream, and wraps a read error as UncheckedIOException because
     * Marshaller.parse cannot throw checked exceptions.
     */
    private static final MethodDescriptor.Marshaller<String> UTF8 = new MethodDescriptor.Marshaller<>() {
        @Override
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String parse(InputStream stream) {
            try {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };
}
