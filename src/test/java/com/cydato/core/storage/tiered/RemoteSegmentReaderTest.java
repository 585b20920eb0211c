package com.cydato.core.storage.tiered;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.FlatEventBatch;
import com.cydato.core.storage.DirectIOSegmentedLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteSegmentReaderTest {

    @TempDir
    Path dir;

    @Test
    void flatBatchFramesAndRecordsReadBackFromAnOffloadedSegment() throws Exception {
        try (DirectIOSegmentedLog log = new DirectIOSegmentedLog(dir, 1 << 20, 1 << 16, 4096)) {
            log.createTopic("t", 1);
            FlatEventBatch batch = new FlatEventBatch(4, 1024);
            for (String payload : List.of("a", "b", "c")) {
                batch.add(1L, 0, 0, payload.getBytes(StandardCharsets.UTF_8));
            }
            log.appendFlatBatch("t", 0, batch);
            log.append("t", 0, StreamEvent.builder().topic("t").payload("d".getBytes(StandardCharsets.UTF_8))
                    .build()).join();
        }
        InMemoryObjectStoreClient store = new InMemoryObjectStoreClient();
        new SegmentOffloader(store, "b", "p").offloadSegment("t", 0, 0, dir.resolve("t-0")).join();

        List<StreamEvent> events = new RemoteSegmentReader(store, "b", "p").read("t", 0, 0, 1, 10).join();
        assertEquals(List.of("b", "c", "d"),
                events.stream().map(e -> new String(e.getPayload(), StandardCharsets.UTF_8)).toList());
        assertEquals(List.of(1L, 2L, 3L), events.stream().map(StreamEvent::getOffset).toList());
    }
}
