/*
 * Tests DirectIOSegmentedLog on a real temp directory. Every StreamEvent field must survive
 * closing and reopening the log. Group commit with an attached WriteAheadLog must keep taking
 * writes after a topic whose segment was written under the WAL is deleted. Each log is built with
 * the same sizes, so a reopened log reads what the first one wrote.
 */
package com.cydato.core.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cydato.common.event.StreamEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectIOSegmentedLogTest {

    @TempDir
    Path dir;

    @Test
    void eventReadsBackWithEveryField() throws Exception {
        // The key has a non-ASCII character and one header value is empty, so both multibyte text
        // and empty strings must round-trip.
        StreamEvent keyed = StreamEvent.builder().id("e-1").topic("orders").type("OrderPlaced").key("k\u00e9")
                .payload(new byte[] {1, 2, 3}).headers(Map.of("h1", "v1", "h2", "")).timestampEpochMillis(1234L).partition(1)
                .build();
        // A second event with no key and an empty payload checks that a missing key reads back as
        // null.
        StreamEvent unkeyed = StreamEvent.builder().topic("orders").payload(new byte[0]).build();
        try (DirectIOSegmentedLog log = new DirectIOSegmentedLog(dir, 1 << 20, 1 << 16, 4096)) {
            log.createTopic("orders", 2);
            log.append("orders", 1, keyed).join();
            log.appendBatch("orders", 1, List.of(unkeyed)).join();
        }
        // This log opens the directory only after the first one was closed, so the events come
        // from its files.
        try (DirectIOSegmentedLog log = new DirectIOSegmentedLog(dir, 1 << 20, 1 << 16, 4096)) {
            List<StreamEvent> read = log.read("orders", 1, 0, 10);
            assertEquals(2, read.size());
            StreamEvent e = read.get(0);
            // The keyed event lands at offset 0 of partition 1. The unkeyed one, appended through
            // appendBatch, continues at offset 1.
            assertEquals(List.of("e-1", "orders", "OrderPlaced", "k\u00e9", 1234L, 1, 0L),
                    List.of(e.getId(), e.getTopic(), e.getType(), e.getKey(), e.getTimestampEpochMillis(),
                            e.getPartition(), e.getOffset()));
            assertArrayEquals(new byte[] {1, 2, 3}, e.getPayload());
            assertEquals(Map.of("h1", "v1", "h2", ""), e.getHeaders());
            assertNull(read.get(1).getKey());
            assertEquals(1L, read.get(1).getOffset());
        }
    }

    /** A segment written under the WAL and then deleted is not fsynced by the next group commit. */
    @Test
    void groupCommitAfterADeletedTopicKeepsTakingWrites() throws Exception {
        StreamEvent event = StreamEvent.builder().topic("t").payload(new byte[] {1}).build();
        try (DirectIOSegmentedLog log = new DirectIOSegmentedLog(dir, 1 << 20, 1 << 16, 4096)) {
            log.attachWal(new WriteAheadLog(dir.resolve("wal"), 0), 2);
            log.createTopic("gone", 1);
            log.createTopic("kept", 1);
            log.appendBatch("gone", 0, List.of(event)).join();
            log.deleteTopic("gone", true);
            // On another thread, as a server's writes come: io_uring then has another ring.
            CompletableFuture.runAsync(() -> {
                for (int i = 0; i < 3; i++) {
                    log.appendBatch("kept", 0, List.of(event)).join();
                }
            }).join();
            // All three appends to kept completed and read back, so group commit did not fail on
            // the deleted segment.
            assertEquals(3, log.read("kept", 0, 0, 10).size());
        }
    }
}
