/*
 * Runs real nodes and checks storage upkeep only through gRPC calls and the node's event log. The
 * tests cover time and size retention, key compaction across a restart, cleanup after a failed
 * start, and keeping every acknowledged event after SIGTERM or SIGKILL. publish and read build and
 * parse JSON by hand, with payloads in Base64, and each test makes its own node under the per-test
 * TempDir. Tests that must kill a process run the node in a child JVM through startChild, then
 * reopen the same data folder in this JVM to check what was written.
 */
package com.cydato.core;

import static com.cydato.core.NodeTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.core.storage.DirectIOSegmentedLog;

import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;

import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageUpkeepTest {

    private static final String ES = "streamflow.EventStream/";
    /**
     * The pattern expects the fields in the order key, offset, partition, timestamp, payload. An
     * event written in any other order is silently skipped rather than failing.
     */
    private static final Pattern EVENT = Pattern.compile(
            "\"key\":\"([^\"]*)\",\"offset\":(\\d+),\"partition\":\\d+,\"timestamp\":\\d+,\"payload\":\"([^\"]*)\"");

    @TempDir
    Path dir;

    private static long publish(ManagedChannel ch, String topic, String key, String payload) {
        // A null payload leaves the payload field out, which the compaction test uses as a
        // tombstone for key c.
        String body = "{\"topic\":\"" + topic + "\",\"partition\":0,\"key\":\"" + key + "\""
                + (payload == null ? "" : ",\"payload\":\"" + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "\"")
                + "}";
        String reply = call(ch, "alice-token", ES + "Publish", body);
        // The offset is taken by dropping every non-digit from the reply, so this works only while
        // the reply holds no digits other than the offset's.
        return Long.parseLong(reply.replaceAll("\\D", ""));
    }

    /** Partition 0 of {@code topic} from offset 0, as "key@offset=payload". */
    private static List<String> read(ManagedChannel ch, String topic) {
        // One request asks for up to 100 events, which covers every topic these tests fill.
        Matcher m = EVENT.matcher(call(ch, "alice-token", ES + "Read",
                "{\"topic\":\"" + topic + "\",\"partition\":0,\"offset\":0,\"maxEvents\":100}"));
        List<String> events = new ArrayList<>();
        while (m.find()) {
            // Payloads are decoded back to text, so the first event of key k0 with payload old
            // reads as k0@0=old.
            events.add(m.group(1) + "@" + m.group(2) + "=" + new String(Base64.getDecoder().decode(m.group(3)), StandardCharsets.UTF_8));
        }
        return events;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        NodeTestSupport.await(condition, 20_000);
    }

    @Test
    void retentionRemovesOldEventsEvenWhenEverySegmentIsOld() throws Exception {
        // Segments of 512 bytes make the six events of each topic spread over several segments, so
        // retention must remove sealed segments as well as the active one. The retention check
        // runs every 100 ms with a window of 1 s.
        Properties settings = NodeTestSupport.settings(dir, "storage.segment.bytes", "512",
                "storage.retention.ms", "1000", "storage.retention.check.interval.ms", "100",
                "topic.keep.retention.ms", "0");
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            ManagedChannel ch = NodeTestSupport.channel(settings);
            for (String topic : new String[] {"t", "keep"}) {
                call(ch, "alice-token", ES + "CreateTopic", "{\"topic\":\"" + topic + "\",\"partitions\":1}");
                for (int i = 0; i < 6; i++) {
                    publish(ch, topic, "k" + i, "old");
                }
            }
            // The wait holds only when every event of t is gone, including those in the newest
            // segment.
            await(() -> read(ch, "t").isEmpty());
            assertEquals(6, read(ch, "keep").size());
            // Removing every event does not reset offsets, so the next event still gets offset 6.
            assertEquals(6, publish(ch, "t", "k6", "new"));
            // Three retention checks run during this sleep, to show that a new event inside the
            // window is not removed.
            Thread.sleep(300);
            assertEquals(List.of("k6@6=new"), read(ch, "t"));
            ch.shutdownNow();
        }
    }

    @Test
    void retentionOnTheMemoryLogKeepsEventsInsideTheWindow() throws Exception {
        // With a retention window of one hour, nothing published here can be old enough to go.
        // Sleeping 500 ms lets about five checks of the memory log run.
        Properties settings = NodeTestSupport.settings(dir, "storage.log", "memory",
                "storage.retention.ms", "3600000", "storage.retention.check.interval.ms", "100");
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            ManagedChannel ch = NodeTestSupport.channel(settings);
            call(ch, "alice-token", ES + "CreateTopic", "{\"topic\":\"t\",\"partitions\":1}");
            for (int i = 0; i < 20; i++) {
                publish(ch, "t", "k" + i, "v");
            }
            Thread.sleep(500);
            assertEquals(20, read(ch, "t").size());
            ch.shutdownNow();
        }
    }

    @Test
    void compactedTopicKeepsTheLatestValuePerKeyAtItsOffsetAcrossARestart() throws Exception {
        // The tombstone retention of 0 lets a tombstone vanish together with the older events of
        // its key. Segments of 512 bytes let the filler events roll the keyed events into sealed
        // segments, which compaction can rewrite.
        Properties settings = NodeTestSupport.settings(dir, "storage.segment.bytes", "512",
                "storage.compaction.interval.ms", "100", "topic.users.validation", "NONE",
                "topic.users.cleanup.policy", "COMPACT", "topic.users.tombstone.retention.ms", "0");
        List<String> compacted;
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            ManagedChannel ch = NodeTestSupport.channel(settings);
            call(ch, "alice-token", ES + "CreateTopic", "{\"topic\":\"users\",\"partitions\":1}");
            publish(ch, "users", "a", "a1");
            publish(ch, "users", "b", "b1");
            // Offsets run a1=0, b1=1, a2=2, c1=3, the c tombstone 4, b2=5, then f0 to f11 at 6 to
            // 17.
            long a2 = publish(ch, "users", "a", "a2");
            publish(ch, "users", "c", "c1");
            publish(ch, "users", "c", null);
            long b2 = publish(ch, "users", "b", "b2");
            for (int i = 0; i < 12; i++) {
                publish(ch, "users", "f" + i, "f");
            }
            // Compaction runs while the events arrive: wait until the keyed ones are all sealed.
            await(() -> read(ch, "users").stream().noneMatch(e -> e.endsWith("=a1") || e.endsWith("=b1") || e.startsWith("c@")));
            compacted = read(ch, "users");
            // Survivors keep their first offsets, so a2 stays at 2, b2 at 5 and f0 at 6, with no
            // renumbering.
            assertTrue(compacted.containsAll(List.of("a@" + a2 + "=a2", "b@" + b2 + "=b2", "f0@6=f")), compacted::toString);
            ch.shutdownNow();
        }
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            ManagedChannel ch = NodeTestSupport.channel(settings);
            // After the restart the node must serve the exact list read before it, so compaction's
            // result was written to disk.
            assertEquals(compacted, read(ch, "users"));
            ch.shutdownNow();
        }
    }

    @Test
    void sizeRetentionDeletesWholeOldSegmentsUntilThePartitionFits() throws Exception {
        // Segments of 1024 bytes and a limit of 3000 bytes let only whole old segments be deleted
        // until the partition's size on disk is at most 3000.
        Properties settings = NodeTestSupport.settings(dir, "storage.segment.bytes", "1024",
                "storage.retention.bytes", "3000", "storage.retention.check.interval.ms", "100");
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            ManagedChannel ch = NodeTestSupport.channel(settings);
            call(ch, "alice-token", ES + "CreateTopic", "{\"topic\":\"big\",\"partitions\":1}");
            for (int i = 0; i < 24; i++) {
                publish(ch, "big", "k" + i, "x".repeat(250));
            }
            // The wait uses the node's own byte count, not the number of events, because the limit
            // is in bytes.
            await(() -> node.eventLog.getPartitionSizeBytes("big", 0) <= 3000);
            List<String> kept = read(ch, "big");
            // The oldest event must be gone while the newest, k23 at offset 23, stays, so deletion
            // works from the oldest segment forward.
            assertTrue(!kept.get(0).startsWith("k0@") && kept.getLast().startsWith("k23@23="), kept::toString);
            ch.shutdownNow();
        }
    }

    @Test
    void aSettingThatFailsAtStartClosesWhatTheNodeStarted() throws Exception {
        Properties settings = NodeTestSupport.settings(dir, "autoscale.enabled", "true",
                "autoscale.scale.up.threshold", "lots");
        assertThrows(NumberFormatException.class, () -> NodeTestSupport.start(settings));
        // Binding the node's gRPC port right after the failed start throws BindException unless
        // the failing start released that port.
        new ServerSocket(Integer.parseInt(settings.getProperty("grpc.port"))).close();
    }

    /** The node program started in a child JVM from {@code settings}, once it answers health checks. */
    private Process startChild(Properties settings, ManagedChannel ch) throws Exception {
        // The settings go to a file that the child JVM reads as its one program argument.
        Path file = dir.resolve("node.properties");
        try (Writer w = Files.newBufferedWriter(file)) {
            settings.store(w, null);
        }
        // The child runs BrokerNode's main method with this JVM's class path and native access
        // allowed. Its output goes to child.log in the test folder.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                BrokerNode.class.getName(), file.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("child.log").toFile()).start();
        // Waits up to 20 s for the child to answer the health check. A StatusRuntimeException
        // while it is still starting counts as not ready rather than a failure.
        await(() -> {
            try {
                return "SERVING".equals(call(ch, "alice-token", "streamflow.Health/Check", ""));
            } catch (StatusRuntimeException e) {
                return false;
            }
        });
        return child;
    }

    /** io_uring's rings are closed after the node's own close, so the events still buffered get written. */
    @Test
    void aNodeStoppedWithSigtermOnIoUringKeepsEveryAcknowledgedEvent() throws Exception {
        Properties settings = NodeTestSupport.settings(dir, "streamflow.storage.backend", "io_uring");
        ManagedChannel ch = NodeTestSupport.channel(settings);
        Process child = startChild(settings, ch);
        try {
            call(ch, "alice-token", ES + "CreateTopic", "{\"topic\":\"orders\",\"partitions\":1}");
            for (int i = 0; i < 13; i++) {
                publish(ch, "orders", "k" + i, "e" + i);
            }
        } finally {
            // destroy sends SIGTERM, and the exit code 143 (128 + 15) shows that the JVM ended
            // from that signal after its shutdown work.
            child.destroy();
            assertEquals(143, child.waitFor());
            ch.shutdownNow();
        }
        // The same settings reopen the child's data folder in this JVM, which is possible only
        // after the child has exited. All 13 events must be there.
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            assertEquals(13, node.eventLog.read("orders", 0, 0, 100).size());
        }
    }

    @Test
    void aNodeKilledWithSigkillRestartsWithEveryAcknowledgedEventFoundByTime() throws Exception {
        // Turns on the write-ahead log and sets an index interval of one byte.
        String[] extra = {"storage.wal.enabled", "true", "storage.index.interval.bytes", "1"};
        Properties settings = NodeTestSupport.settings(dir, extra);
        ManagedChannel ch = NodeTestSupport.channel(settings);
        Process child = startChild(settings, ch);
        long between = 0;
        try {
            call(ch, "alice-token", ES + "CreateTopic", "{\"topic\":\"orders\",\"partitions\":1}");
            for (int i = 0; i < 25; i++) {
                // Sleeping 5 ms on each side of the recorded time puts events 0 to 14 strictly
                // before between and events 15 to 24 strictly after it, at millisecond timestamps.
                if (i == 15) {
                    Thread.sleep(5);
                    between = System.currentTimeMillis();
                    Thread.sleep(5);
                }
                assertEquals(i, publish(ch, "orders", "k" + i, "e" + i));
            }
        } finally {
            // destroyForcibly sends SIGKILL, so no shutdown code runs in the child and only what
            // was already durable survives.
            child.destroyForcibly().waitFor();
            ch.shutdownNow();
        }
        // The new settings have fresh ports but the same data folder, so the node recovers the
        // child's log.
        try (BrokerNode node = NodeTestSupport.start(NodeTestSupport.settings(dir, extra))) {
            List<String> events = node.eventLog.read("orders", 0, 0, 100).stream()
                    .map(e -> e.getOffset() + "=" + new String(e.getPayload(), StandardCharsets.UTF_8)).toList();
            assertEquals(25, events.size());
            for (int i = 0; i < 25; i++) {
                assertEquals(i + "=e" + i, events.get(i));
            }
            // The lookup by time must give 15, the first offset after between. The cast needs the
            // default storage backend to be DirectIOSegmentedLog.
            assertEquals(15, ((DirectIOSegmentedLog) node.eventLog).findOffsetByTimestamp("orders", 0, between));
        }
    }
}
