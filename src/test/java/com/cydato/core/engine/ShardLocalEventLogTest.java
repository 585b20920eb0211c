/*
 * Exercises ShardLocalEventLog's flat-batch appends. Written events must read back as StreamEvents
 * with offsets starting at zero, and a topic that is deleted and recreated under the same name
 * must accept fast-path writes again. A second test checks a read from a later offset with
 * Integer.MAX_VALUE as its limit. It also checks that shrinking a topic created only by writes to
 * partitions 0, 5 and 6 down to three partitions loses no event.
 */
package com.cydato.core.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.cydato.common.event.StreamEvent;

import org.junit.jupiter.api.Test;

class ShardLocalEventLogTest {

    private static FlatEventBatch batch(String... payloads) {
        FlatEventBatch b = new FlatEventBatch(8, 256);
        for (String p : payloads) {
            b.add(1000L, 0, 0, p.getBytes(StandardCharsets.UTF_8));
        }
        return b;
    }

    @Test
    void flatWrittenEventsAreReadableAndSurviveTopicRecreation() {
        try (ShardLocalEventLog log = new ShardLocalEventLog(1 << 16, 1024)) {
            log.createTopic("t", 1);
            // appendFlatBatch returns the batch's first offset, 0, so "a" is at 0 and "b" at 1,
            // which getLatestOffset confirms.
            assertEquals(0L, log.appendFlatBatch("t", 0, batch("a", "b")));
            List<StreamEvent> read = log.read("t", 0, 0, 10);
            assertEquals(2, read.size());
            assertArrayEquals("b".getBytes(StandardCharsets.UTF_8), read.get(1).getPayload());
            assertEquals(1L, log.getLatestOffset("t", 0));

            log.deleteTopic("t", true);
            log.createTopic("t", 1);
            log.appendFlatBatchFastPath("t", 0, batch("c"));
            assertEquals("c", new String(log.read("t", 0, 0, 10).get(0).getPayload(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void aReadOfEverythingFromALaterOffsetAndAShrinkOfAnImplicitTopicKeepEveryEvent() {
        try (ShardLocalEventLog log = new ShardLocalEventLog(1 << 16, 1024)) {
            log.createTopic("t", 1);
            log.appendFlatBatch("t", 0, batch("a", "b", "c"));
            // Offset 1 plus Integer.MAX_VALUE would overflow an int, yet the read must still
            // return offsets 1 and 2.
            assertEquals(2, log.read("t", 0, 1, Integer.MAX_VALUE).size());

            // Written without createTopic, so partitions 1 and 2 stay empty until the shrink.
            log.appendFlatBatch("implicit", 0, batch("x"));
            log.appendFlatBatch("implicit", 5, batch("y"));
            log.appendFlatBatch("implicit", 6, batch("z"));
            log.updateTopic("implicit", 3);
            int kept = 0;
            // The events written to partitions 5 and 6 must have been moved into partitions 0 to
            // 2, so the total over those three is 3.
            for (int p = 0; p < 3; p++) {
                kept += log.read("implicit", p, 0, 10).size();
            }
            assertEquals(3, kept);
        }
    }
}
