package com.cydato.core;

import static com.cydato.core.NodeTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.event.StreamEvent;

import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrokerNodeTest {

    private static final String ES = "streamflow.EventStream/";

    @TempDir
    Path dir;

    @Test
    void publishedEventsReadBackWithPayloadsAcrossARestart() throws Exception {
        Properties settings = NodeTestSupport.settings(dir);
        String payload = Base64.getEncoder().encodeToString("hello".getBytes(StandardCharsets.UTF_8));
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            ManagedChannel ch = NodeTestSupport.channel(settings);
            call(ch, "alice-token", ES + "CreateTopic", "{\"topic\":\"orders\",\"partitions\":3}");
            assertTrue(node.controller.getState().getTopics().containsKey("orders"));
            for (String key : new String[] {"a", "b", "c", "d"}) {
                call(ch, "alice-token", ES + "Publish",
                        "{\"topic\":\"orders\",\"key\":\"" + key + "\",\"payload\":\"" + payload + "\"}");
            }
            assertEquals("SERVING", call(ch, "alice-token", "streamflow.Health/Check", ""));
            ch.shutdownNow();
        }
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            ManagedChannel ch = NodeTestSupport.channel(settings);
            assertTrue(call(ch, "alice-token", ES + "GetTopics", "{}").contains("\"orders\""));
            int count = 0;
            for (int p = 0; p < 3; p++) {
                String read = call(ch, "alice-token", ES + "Read",
                        "{\"topic\":\"orders\",\"partition\":" + p + ",\"offset\":0,\"maxEvents\":10}");
                count += read.split("\"payload\":\"" + payload + "\"", -1).length - 1;
            }
            assertEquals(4, count);
            ch.shutdownNow();
        }
    }

    @Test
    void batchPublishesAreServedTrafficAndKeepEachTopicsKeysInsideItsPartitions() throws Exception {
        try (BrokerNode node = NodeTestSupport.start(NodeTestSupport.settings(dir))) {
            node.controller.createTopic("wide", 3).join();
            node.controller.createTopic("narrow", 1).join();
            List<Integer> served = new CopyOnWriteArrayList<>();
            node.router.setTrafficListener((topic, publish, bytes, events) -> served.add(events));
            List<String> keys = List.of("a", "b", "c", "d", "e", "f");
            node.router.publishBatchDirect(keys.stream().map(k -> StreamEvent.builder().topic("wide").key(k).build()).toList());
            for (String topic : List.of("wide", "narrow")) {
                int partitions = node.eventLog.getPartitionCount(topic);
                node.router.publishBatch(keys.stream().map(k -> StreamEvent.builder().topic(topic).key(k).build()).toList())
                        .join().forEach(written -> assertTrue(written.partition() < partitions, written.toString()));
            }
            assertEquals(List.of(6, 6), served);
        }
    }

    @Test
    void callsWithoutAllowedIdentityAreRefused() throws Exception {
        Properties settings = NodeTestSupport.settings(dir);
        try (BrokerNode node = NodeTestSupport.start(settings)) {
            ManagedChannel ch = NodeTestSupport.channel(settings);
            StatusRuntimeException denied = assertThrows(StatusRuntimeException.class,
                    () -> call(ch, "mallory", ES + "GetTopics", "{}"));
            assertEquals(Status.Code.PERMISSION_DENIED, denied.getStatus().getCode());
            StatusRuntimeException anonymous = assertThrows(StatusRuntimeException.class,
                    () -> call(ch, null, ES + "GetTopics", "{}"));
            assertEquals(Status.Code.UNAUTHENTICATED, anonymous.getStatus().getCode());
            ch.shutdownNow();
        }
    }
}
