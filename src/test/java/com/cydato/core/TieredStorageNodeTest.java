/*
 * Checks tiered storage from start to end through one node. Sealed segments move to an object
 * store, local copies are dropped, and reads below the local log are served from the store and
 * then from the read cache. Cold retention finally empties the bucket. The store runs for the test
 * under dir/store for the provider chosen by a system property. Its settings are merged into the
 * node's settings, and its own client is used to list the bucket.
 */
package com.cydato.core;

import static com.cydato.core.NodeTestSupport.call;
import static com.cydato.core.storage.tiered.ObjectStoreStandIn.BUCKET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.core.storage.tiered.ObjectStoreClient;
import com.cydato.core.storage.tiered.ObjectStoreStandIn;

import io.grpc.ManagedChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tiered storage through the node; -Dtiered.test.provider=s3|azure|gcs picks the store (gcs). */
class TieredStorageNodeTest {

    private static final String ES = "streamflow.EventStream/";

    @TempDir
    Path dir;

    @Test
    void readsBelowTheLocalLogComeFromTheObjectStoreThenTheCache() throws Exception {
        try (ObjectStoreStandIn store = ObjectStoreStandIn.start(
                System.getProperty("tiered.test.provider", "gcs"), dir.resolve("store"))) {
            // Segments of 1024 bytes, a zero hot duration and a local retention of 300 ms make
            // sealed segments upload and leave the disk quickly. The cold retention of 3 s later
            // removes them from the bucket.
            Properties settings = NodeTestSupport.settings(dir.resolve("node"), "storage.segment.bytes", "1024",
                    "tiered.storage.enabled", "true", "tiered.storage.scan.interval.ms", "200",
                    "tiered.storage.lifecycle.hot.duration", "PT0S", "tiered.storage.local.retention.ms", "300",
                    "tiered.storage.cold.retention.ms", "3000", "tiered.storage.cold.retention.check.interval.ms", "300");
            // The store's settings are put in last, so they win over any key set above.
            settings.putAll(store.settings);
            ObjectStoreClient client = store.client();
            try (BrokerNode node = NodeTestSupport.start(settings)) {
                ManagedChannel ch = NodeTestSupport.channel(settings);
                call(ch, "alice-token", ES + "CreateTopic", "{\"topic\":\"t\",\"partitions\":1}");
                for (int i = 0; i < 40; i++) {
                    call(ch, "alice-token", ES + "Publish", "{\"topic\":\"t\",\"key\":\"k\",\"payload\":\""
                            + base64("event-" + i) + "\"}");
                }
                // Waits until the node's earliest local offset is past 20 and the first segment
                // file, whose name is base offset 0, is gone from disk.
                await(() -> node.router.getEarliestOffset("t", 0) > 20
                        && !Files.exists(dir.resolve("node/log/t-0/00000000000000000000.log")));
                // The uploaded first segment keeps its file name with .lz4 added, under default/,
                // then the topic, then the partition.
                assertTrue(client.list(BUCKET, "default/t/0/").join()
                        .contains("default/t/0/00000000000000000000.log.lz4"));

                // Offset 20 lies in the second segment; the first read prefetches the third.
                String read = "{\"topic\":\"t\",\"partition\":0,\"offset\":20,\"maxEvents\":2}";
                String events = call(ch, "alice-token", ES + "Read", read);
                assertTrue(events.contains("\"offset\":20,") && events.contains(base64("event-21"))
                        && events.endsWith("\"count\":2}"), events);
                // The same read again must give the same answer, and this time it must come from
                // the cache, which the hit count of 1 shows.
                assertEquals(events, call(ch, "alice-token", ES + "Read", read));
                assertEquals(1, node.tieredStorage.cache.getCacheHits());
                // The two entries are the second segment and the prefetched third. The wait is
                // needed because the prefetch may finish after the reply.
                await(() -> node.tieredStorage.cache.getCacheEntryCount() == 2);

                // After cold retention the bucket must hold nothing at all under default/.
                await(() -> client.list(BUCKET, "default/").join().isEmpty());
                ch.shutdownNow();
            }
            ((AutoCloseable) client).close();
        }
    }

    private static String base64(String text) {
        // Payloads travel as Base64 of UTF-8 text, so tests can search the JSON reply for the
        // encoded form.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The waits here use 10 s, shorter than the 20 s of the storage tests.
        NodeTestSupport.await(condition, 10_000);
    }
}
