/*
 * Checks that segment storage reads events back by offset across three storage backends,
 * compressed frames and a write-ahead-logged segment. Every test writes into a fresh temporary
 * directory. Reopening a segment on that directory without closing the first instance shows what
 * was actually persisted. Events carry offset-derived keys, payloads and timestamps, so one list
 * comparison checks both order and content.
 */
package com.cydato.core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.serialization.ProtobufEventSerializer;
import com.cydato.core.engine.FlatEventBatch;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SegmentStorageTest {

    /**
     * Each event's timestamp is T0 plus its offset, so T0 + 3 identifies event 3 in timestamp
     * lookups.
     */
    private static final long T0 = 1_700_000_000_000L;

    @TempDir
    Path dir;

    /**
     * The durable test passes -1 here and expects the segment to assign offsets 0, 1 and 2 itself.
     */
    private static StreamEvent event(long offset) {
        return StreamEvent.builder().topic("t").key("k" + offset).partition(0).offset(offset)
                .payload(("v" + offset).getBytes(StandardCharsets.UTF_8)).timestampEpochMillis(T0 + offset).build();
    }

    private static List<String> payloads(List<StreamEvent> events) {
        // Renders offset 4 with payload v4 as "4=v4".
        return events.stream().map(e -> e.getOffset() + "=" + new String(e.getPayload(), StandardCharsets.UTF_8)).toList();
    }

    private DirectIOSegment open(NativeStorageIO io, boolean compressed, boolean directIO) throws IOException {
        // Every call uses the same directory and the same arguments, so a second open reaches the
        // files written by the first.
        return new DirectIOSegment(dir, 0, 1 << 20, 4096, 1, ProtobufEventSerializer.INSTANCE, io, compressed, directIO);
    }

    /** Each backend, chosen in turn, keeps what was flushed when the segment is reopened without a close. */
    @ParameterizedTest
    @CsvSource({"io_uring, false", "panama, false", "filechannel, false", "filechannel, true"})
    void flushedEventsSurviveAnUncleanReopen(String backend, boolean directIO) throws IOException {
        NativeStorageIO io = switch (backend) {
            case "io_uring" -> IoUringNativeStorageIO.tryCreate();
            case "panama" -> PanamaNativeStorageIO.tryCreate();
            default -> new FileChannelStorageIO();
        };
        // The backend name is the failure message, so a null creation result shows which backend
        // was missing.
        assertNotNull(io, backend);
        DirectIOSegment crashed = open(io, false, directIO);
        for (long o = 0; o < 3; o++) {
            crashed.append(event(o));
        }
        crashed.appendBatch(List.of(event(3), event(4)));
        // The crashed instance is flushed but never closed, so only flushed data should survive.
        crashed.flushAll();

        DirectIOSegment reopened = open(io, false, directIO);
        assertEquals(List.of("0=v0", "1=v1", "2=v2", "3=v3", "4=v4"), payloads(reopened.read(0, 10)));
        assertEquals(3, reopened.findOffsetByTimestamp(T0 + 3));
        // Append returns offset 5, which shows the reopen recovered the end of the log and not
        // just its contents.
        assertEquals(5, reopened.append(event(5)));
        assertEquals(5, reopened.findOffsetByTimestamp(T0 + 5));
    }

    @Test
    void compressedFramesReadFromTheRequestedOffset() throws IOException {
        DirectIOSegment seg = open(new FileChannelStorageIO(), true, false);
        seg.appendBatch(List.of(event(0), event(1), event(2)));
        seg.appendBatch(List.of(event(3), event(4)));
        // Offset 4 lies inside the second frame (offsets 3 and 4), so offset 3 must be skipped
        // after decompression.
        assertEquals(List.of("4=v4"), payloads(seg.read(4, 10)));

        FlatEventBatch flat = new FlatEventBatch(2, 64);
        flat.add(T0, 0, 0, "f5".getBytes(StandardCharsets.UTF_8));
        flat.add(T0, 0, 0, "f6".getBytes(StandardCharsets.UTF_8));
        // With two records, the producer's expected last sequence is 10 + 2 − 1 = 11.
        flat.setProducerState(7, (short) 0, 10);
        // The five earlier events put the flat batch at offset 5.
        assertEquals(5, seg.appendFlatBatch("t", 0, flat));
        assertEquals(List.of("5=f5", "6=f6"), payloads(seg.read(5, 10)));
        // The producer's last sequence is found inside the compressed frame.
        List<String> producers = new ArrayList<>();
        seg.scanProducerState((producerId, lastSequence) -> producers.add(producerId + ":" + lastSequence));
        assertEquals(List.of("7:11"), producers);
    }

    /** DurableCompressedSegment: append batches, crash with a batch only in the WAL, reopen, read back. */
    @Test
    void durableCompressedSegmentReplaysItsWalOnReopen() throws IOException {
        DurableCompressedSegment crashed = new DurableCompressedSegment(dir, 0, 1 << 20, 4096, 1);
        crashed.appendBatch(List.of(event(-1), event(-1)));
        crashed.appendBatch(List.of(event(-1)));
        crashed.flush();
        assertFalse(crashed.isFull());
        // The crash came after the next batch reached the WAL and before its frame was written.
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(records);
        // Builds the WAL payload as length-prefixed serialized events for offsets 3 and 4. The
        // count of 2 below matches these two records.
        for (long o = 3; o < 5; o++) {
            byte[] record = ProtobufEventSerializer.INSTANCE.serialize(event(o));
            out.writeInt(record.length);
            out.write(record);
        }
        new WriteAheadLog(dir, 0).append(records.toByteArray(), 2);

        DurableCompressedSegment reopened = new DurableCompressedSegment(dir, 0, 1 << 20, 4096, 1);
        List<StreamEvent> read = reopened.read(0, 10);
        // The offsets are sorted before comparing, so the test fixes which events come back but
        // not the order of the WAL replay.
        assertEquals(List.of(0L, 1L, 2L, 3L, 4L), read.stream().map(StreamEvent::getOffset).sorted().toList());
        assertEquals(5, reopened.nextOffset());
        reopened.close();
    }
}
