/*
 * Drives a broker node's operator surfaces (the line-based console, the schema registry's HTTP
 * endpoints and the GraphQL endpoint) and checks their answers against the node's state: topics,
 * dead-letter queue, consumer offsets and schema versions. The console helper feeds a whole script
 * through one run and splits the output into lines, so each command's answer can be matched by
 * position. One test copies the data directory while the node is live and restarts from the copy
 * with the write-ahead log on, to check that a forced topic deletion holds after a crash.
 */
package com.cydato.core;

import static com.cydato.core.NodeTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.ManagedChannel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeAdminTest {

    private static final String ES = "streamflow.EventStream/";

    @TempDir
    Path dir;

    /**
     * Autoflush makes every printed line reach the buffer before it is read back.
     */
    private static List<String> console(BrokerNode node, String input) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        node.console.run(new StringReader(input), new PrintStream(out, true));
        return out.toString().lines().toList();
    }

    /**
     * Builds a new HttpClient per request and returns status and body as text.
     */
    private static HttpResponse<String> post(String port, String path, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void consoleCommandsAnswerFromTheNodesState() throws Exception {
        Properties settings = NodeTestSupport.settings(dir);
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            ManagedChannel ch = NodeTestSupport.channel(settings);
            call(ch, "alice-token", ES + "CreateTopic", "{\"topic\":\"orders\",\"partitions\":3}");
            // The subscriber throws for every event, so the published event fails its handler and
            // lands in the dead-letter queue with the handler's message.
            node.router.subscribe("orders", e -> { throw new IllegalStateException("bad payload"); });
            call(ch, "alice-token", ES + "Publish", "{\"topic\":\"orders\",\"partition\":0,\"key\":\"k\",\"payload\":\"aGk=\"}");
            ch.shutdownNow();

            // Replaying DLQ offset 0 appends the event to orders again.
            String out = String.join("\n", console(node,
                    "describe-cluster\ndlq-inspect 10 orders\ndlq-replay 0\nreset-offsets g1 orders to-offset:5\n"));
            assertTrue(out.contains("Topics: 2"), out); // orders and the DLQ
            assertTrue(out.contains("Handler error: bad payload"), out);
            assertTrue(out.contains("Replayed DLQ event at offset 0"), out);
            // The first publish plus the replayed copy make 2 events on partition 0.
            assertEquals(2, node.eventLog.read("orders", 0, 0, 10).size());
            assertEquals(4, node.consumerGroups.getCommittedOffset("g1", "orders", 2)); // reads resume at 5
            // to-earliest stores -1, which by the same rule as 4 meaning "resume at 5" makes reads
            // restart at offset 0.
            console(node, "reset-offsets g1 orders to-earliest\n");
            assertEquals(-1, node.consumerGroups.getCommittedOffset("g1", "orders", 2));
        }
    }

    @Test
    void consoleTopicChangesGoThroughTheControllerAndADeletionOutlivesACrash(@TempDir Path crashed) throws Exception {
        Properties settings = NodeTestSupport.settings(dir, "storage.wal.enabled", "true");
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            // Each console command prints one line, so the output list lines up one to one with
            // the commands.
            assertEquals(List.of("true"), console(node, "create-topic tk 2\n"));
            assertTrue(node.controller.getState().topicExists("tk"));
            assertEquals(List.of("false", "true"), console(node, "delete-topic tk\ndelete-topic tk\n"));
            ManagedChannel ch = NodeTestSupport.channel(settings);
            call(ch, "alice-token", ES + "CreateTopic", "{\"topic\":\"orders\",\"partitions\":1}");
            call(ch, "alice-token", ES + "Publish", "{\"topic\":\"orders\",\"partition\":0,\"payload\":\"aGk=\"}");
            ch.shutdownNow();
            // force-delete-topic removes a topic that still holds events and reports how many
            // partitions it dropped.
            assertEquals(List.of("Deleted 1 partitions"), console(node, "force-delete-topic orders\n"));
            assertTrue(node.controller.getState().getTopics().isEmpty());
            // What a crash now would leave on disk: a restart from it does not append the deleted events again.
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, crashed.resolve(dir.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Restarted from the copy with the WAL on, the node must not bring back the deleted
        // topic's events, so the read is empty.
        try (BrokerNode node = NodeTestSupport.start(NodeTestSupport.settings(crashed, "storage.wal.enabled", "true"))) {
            assertEquals(List.of(), node.eventLog.read("orders", 0, 0, 10));
        }
    }

    @Test
    void badInputAnswersOneErrorLineAndTheConsoleReadsOn() throws Exception {
        try (BrokerNode node = NodeTestSupport.start(NodeTestSupport.settings(dir))) {
            // Each bad line yields exactly one error line and the next command still runs: an
            // unknown name, a non-numeric count, a missing argument, a command the plan lacks,
            // then a valid command on an empty DLQ.
            List<String> out = console(node, "bogus\ndlq-inspect abc\ndlq-replay\nrebalance\ndlq-inspect\n");
            assertEquals(List.of("error: unknown command 'bogus' (try help)",
                    "error: For input string: \"abc\"",
                    "error: usage: dlq-replay <offset>",
                    "error: Feature SENTINEL_REPAIR_FULL is not available on the free plan",
                    "DLQ is empty."), out);
        }
    }

    @Test
    void schemaRegistryRefusesABreakingVersion() throws Exception {
        Properties settings = NodeTestSupport.settings(dir, "schema.registry.port", String.valueOf(NodeTestSupport.freePort()));
        String port = settings.getProperty("schema.registry.port");
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            // Escaped for embedding in the JSON string field: v1 has a string id, v2 adds an
            // optional string note, v3 turns id into an integer, and idRequired makes id required
            // on top of v2.
            String v1 = "{\\\"type\\\":\\\"object\\\",\\\"properties\\\":{\\\"id\\\":{\\\"type\\\":\\\"string\\\"}}}";
            String v2 = v1.replace("}}}", "},\\\"note\\\":{\\\"type\\\":\\\"string\\\"}}}");
            String v3 = v1.replace("string", "integer");
            String idRequired = v2.replace("}}}", "}},\\\"required\\\":[\\\"id\\\"]}");
            for (String schema : List.of(v1, v2, v3, idRequired)) {
                HttpResponse<String> r = post(port, "/subjects/orders-value/versions",
                        "{\"schemaType\":\"JSON\",\"schema\":\"" + schema + "\"}");
                // == compares references, which works because the loop yields these same String
                // objects; v3 and idRequired are refused with 409, so the latest version stays v2.
                assertEquals(schema == v3 || schema == idRequired ? 409 : 200, r.statusCode(), r.body());
            }
            assertTrue(node.console.execute("schema-list").contains("orders-value (v2, JSON)"));
            // A numeric note is compatible with version 1, which has no note, but not with the
            // latest, v2, where note is a string.
            String noteAsNumber = "{\"schemaType\":\"JSON\",\"schema\":\"" + v2.replace("note\\\":{\\\"type\\\":\\\"string",
                    "note\\\":{\\\"type\\\":\\\"integer") + "\"}";
            assertTrue(post(port, "/compatibility/subjects/orders-value/versions/1", noteAsNumber).body()
                    .contains("\"is_compatible\":true"));
            assertTrue(post(port, "/compatibility/subjects/orders-value/versions/latest", noteAsNumber).body()
                    .contains("\"is_compatible\":false"));
        }
    }

    @Test
    void graphqlAnswersFromTheNode() throws Exception {
        Properties settings = NodeTestSupport.settings(dir, "graphql.port", String.valueOf(NodeTestSupport.freePort()));
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            node.console.execute("create-topic orders 2");
            HttpResponse<String> r = post(settings.getProperty("graphql.port"), "/graphql",
                    "{\"query\":\"{ topics cluster clusterOverview topicInfo(topic: \\\"orders\\\") }\"}");
            assertEquals(200, r.statusCode(), r.body());
            assertTrue(r.body().contains("\"topics\":[") && r.body().contains("\"topicCount\":2")
                    && r.body().contains("\"partitionCount\":2"), r.body());
        }
    }
}
