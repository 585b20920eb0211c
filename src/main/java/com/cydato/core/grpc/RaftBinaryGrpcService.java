package com.cydato.core.grpc;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.serialization.ProtobufEventSerializer;
import com.cydato.core.replication.AppendEntriesResponse;
import com.cydato.core.replication.RaftLogEntry;
import com.cydato.core.replication.SnapshotChunk;

import io.grpc.BindableService;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialized gRPC service for hot-path Raft RPCs using raw serialized bytes
 * instead of String payloads.
 *
 * <p>Uses a custom binary protocol: each method carries a {@code byte[]}
 * request and returns a {@code byte[]} response.
 *
 * <p>Wire format:
 * <pre>
 *   AppendEntries request body:
 *     [8 bytes: term]
 *     [2 bytes: leaderId length] [leaderId bytes]
 *     [8 bytes: prevLogIndex]
 *     [8 bytes: prevLogTerm]
 *     [8 bytes: leaderCommit]
 *     [4 bytes: entries count]
 *     repeated per entry:
 *       [8 bytes: entry term] [8 bytes: entry index]
 *       [2 bytes: topic length] [topic bytes]
 *       [4 bytes: partition] [4 bytes: event count]
 *       repeated per event:
 *         [4 bytes: event data length] [event data bytes]
 *
 *   AppendEntries response body:
 *     [1 byte: success (0/1)]
 *     [8 bytes: term]
 * </pre>
 */
public class RaftBinaryGrpcService implements BindableService {

    /**
     * Every handler decodes with ByteBuffer's default big-endian order, so senders must write all
     * int16, int32 and int64 fields big-endian. Strings are UTF-8.
     */
    private static final Logger log = LoggerFactory.getLogger(RaftBinaryGrpcService.class);
    private static final String SERVICE_NAME = "streamflow.RaftBinary";
    private static final ProtobufEventSerializer SERIALIZER = ProtobufEventSerializer.INSTANCE;

    private final RaftBinaryHandler handler;

    /** Optional handler for follower-side offset reports. */
    private volatile OffsetReportHandler offsetReportHandler;
    /** Optional handler for leader-side log-end queries. */
    private volatile LogEndQueryHandler logEndQueryHandler;
    /** Optional handler for leader-side log-range fetches. */
    private volatile FetchLogRangeHandler fetchLogRangeHandler;

    /**
     * Callback for raw-batch replication RPCs. Implementations write the batch
     * to the local partition and return the written offset, which is sent
     * back to the leader.
     */
    public interface RawBatchReplicationHandler {
        /**
         * Sentinel return value signalling a producer-epoch fence rejection.
         */
        long FENCED_STALE_EPOCH = -1L;

        /**
         * @return the written offset, or {@link #FENCED_STALE_EPOCH} on
         *         epoch fence (-1)
         */
        long handleRawBatch(String topic, int partition, long leaderEpoch,
                            byte[] payloadBuffer, int[] payloadOffsets, int[] payloadLengths,
                            long[] timestamps, int batchSize,
                            long producerId, short producerEpoch, int baseSequence,
                            long leaderBaseOffset);

        /**
         * Variant that also receives the leader's committed offset.
         * The default ignores it and delegates to the 12-argument form.
         *
         * @param leaderCommitted   leader's committed offset, or {@code -1}
         *                          when the sender did not include it
         */
        default long handleRawBatch(String topic, int partition, long leaderEpoch,
                                    byte[] payloadBuffer, int[] payloadOffsets, int[] payloadLengths,
                                    long[] timestamps, int batchSize,
                                    long producerId, short producerEpoch, int baseSequence,
                                    long leaderBaseOffset, long leaderCommitted) {
            // leaderCommitted is dropped here. The server always calls this 13-argument form, so
            // an implementation that needs the value must override this overload.
            return handleRawBatch(topic, partition, leaderEpoch, payloadBuffer, payloadOffsets, payloadLengths,
                    timestamps, batchSize, producerId, producerEpoch, baseSequence, leaderBaseOffset);
        }
    }

    /**
     * Callback for follower offset reports. The server passes the whole
     * request body; the handler owns the decode logic.
     */
    public interface OffsetReportHandler {
        /**
         * @param requestBody the raw gRPC request payload
         */
        void handleOffsetReport(byte[] requestBody);
    }

    /**
     * Leader-side handler for follower-initiated log-end queries. Reports the
     * leader's log-end offset and, optionally, its committed offset for the
     * same partition.
     */
    public interface LogEndQueryHandler {
        /**
         * @return the leader's log-end offset for {@code (topic, partition)}.
         */
        long queryLogEnd(String topic, int partition);

        /**
         * @return the leader's committed offset for
         * {@code (topic, partition)}. Default implementation returns
         * {@code -1} so implementations that only override
         * {@link #queryLogEnd} remain source-compatible.
         */
        default long queryCommitted(String topic, int partition) {
            // -1 goes to the follower as "committed unknown", the same value handleQueryLogEnd
            // sends on error.
            return -1L;
        }
    }

    /**
     * Leader-side handler for bulk log-range fetches. Returns at most {@code maxEvents}
     * records starting at {@code fromOffset}, in the
     * {@link GrpcRaftTransport#encodeBackfillEvents} format the client decodes.
     */
    public interface FetchLogRangeHandler {
        byte[] fetchLogRange(String topic, int partition, long fromOffset, int maxEvents);
    }

    public RaftBinaryGrpcService(RaftBinaryHandler handler) {
        this.handler = handler;
    }

    /**
     * Handlers may be set or replaced at any time. The query, fetch and report paths read the
     * volatile field once into a local, so each of those calls sees one handler or none.
     */
    public void setOffsetReportHandler(OffsetReportHandler h)     { this.offsetReportHandler  = h; }
    public void setFetchLogRangeHandler(FetchLogRangeHandler h)   { this.fetchLogRangeHandler  = h; }
    public void setLogEndQueryHandler(LogEndQueryHandler h)       { this.logEndQueryHandler    = h; }

    /** Hot-path handler for raw produce batches to followers. */
    private volatile RawBatchReplicationHandler rawBatchHandler;

    /**
     * Registers the follower-side handler for raw produce batches. Safe to
     * call after bindService() as the server reads the handler at request time.
     */
    public void setRawBatchHandler(RawBatchReplicationHandler rawBatchHandler) {
        this.rawBatchHandler = rawBatchHandler;
    }

    /**
     * Each name becomes "streamflow.RaftBinary/<name>", and clients must use exactly these names.
     * Every method is unary with byte[] in and byte[] out.
     */
    public ServerServiceDefinition bindService() {
        return ServerServiceDefinition.builder(SERVICE_NAME)
                .addMethod(
                        binaryMethod("AppendEntries"),
                        ServerCalls.asyncUnaryCall((request, observer) ->
                                handleAppendEntries(request, observer)))
                .addMethod(
                        binaryMethod("RequestVote"),
                        ServerCalls.asyncUnaryCall((request, observer) ->
                                handleRequestVote(request, observer)))
                .addMethod(
                        binaryMethod("PreRequestVote"),
                        ServerCalls.asyncUnaryCall((request, observer) ->
                                handlePreRequestVote(request, observer)))
                .addMethod(
                        binaryMethod("InstallSnapshot"),
                        ServerCalls.asyncUnaryCall((request, observer) ->
                                handleInstallSnapshot(request, observer)))
                .addMethod(
                        binaryMethod("InstallSnapshotChunk"),
                        ServerCalls.asyncUnaryCall((request, observer) ->
                                handleInstallSnapshotChunk(request, observer)))
                .addMethod(
                        binaryMethod("AppendControllerEntry"),
                        ServerCalls.asyncUnaryCall((request, observer) ->
                                handleAppendControllerEntry(request, observer)))
                .addMethod(
                        binaryMethod("RequestControllerJoin"),
                        ServerCalls.asyncUnaryCall((request, observer) ->
                                handleRequestControllerJoin(request, observer)))
                .addMethod(
                        binaryMethod("ReplicateRawBatch"),
                        ServerCalls.asyncUnaryCall((request, observer) ->
                                handleReplicateRawBatch(request, observer)))
                .addMethod(
                        binaryMethod("ReportReplicatedOffsets"),
                        ServerCalls.asyncUnaryCall((request, observer) ->
                                handleReportReplicatedOffsets(request, observer)))
                .addMethod(
                        binaryMethod("QueryLogEnd"),
                        ServerCalls.asyncUnaryCall((request, observer) ->
                                handleQueryLogEnd(request, observer)))
                .addMethod(
                        binaryMethod("FetchLogRange"),
                        ServerCalls.asyncUnaryCall((request, observer) ->
                                handleFetchLogRange(request, observer)))
                .build();
    }

    /**
     * Handles leader-side QueryLogEnd. Response: 16 bytes — the leader's
     * log-end offset followed by its committed offset; -1 for either when
     * unknown or on error.
     */
    private void handleQueryLogEnd(byte[] request, StreamObserver<byte[]> observer) {
        // Both start at -1, so a missing handler gives the same 16-byte "unknown" reply as an
        // error does.
        long logEnd     = -1L;
        long committed  = -1L;
        try {
            var buf = java.nio.ByteBuffer.wrap(request);
            String topic = readString(buf);
            int partition = buf.getInt();
            // The volatile is read once so the null check and both calls use the same handler.
            LogEndQueryHandler h = logEndQueryHandler;
            if (h != null) {
                logEnd    = h.queryLogEnd(topic, partition);
                committed = h.queryCommitted(topic, partition);
            }
        } catch (Exception e) {
            // Errors are reported in-band rather than through onError, so the follower receives
            // -1/-1 and must treat it as unknown.
            log.warn("QueryLogEnd failed: {}", e.getMessage());
            // Both values are reset. If queryCommitted throws after queryLogEnd succeeded, the
            // logEnd already read is discarded too.
            logEnd    = -1L;
            committed = -1L;
        }
        // Response wire format (16 bytes total):
        //   [8]  logEndOffset
        //   [8]  committed
        observer.onNext(java.nio.ByteBuffer.allocate(16)
            .putLong(logEnd)
            .putLong(committed)
            .array());
        observer.onCompleted();
    }

    /**
     * Handles leader-side FetchLogRange. Request:
     * {@code [topicLen:int16][topic][partition:int32][fromOffset:int64][maxEvents:int32]}.
     * Response: the handler's bytes; empty byte[] on error or when no handler is set.
     */
    private void handleFetchLogRange(byte[] request, StreamObserver<byte[]> observer) {
        // A missing handler, a null result and a failure all produce the same empty reply.
        byte[] out = new byte[0];
        try {
            var buf = java.nio.ByteBuffer.wrap(request);
            String topic = readString(buf);
            int partition = buf.getInt();
            long fromOffset = buf.getLong();
            // maxEvents is passed through without any check here; bounding it is the handler's job.
            int maxEvents = buf.getInt();
            FetchLogRangeHandler h = fetchLogRangeHandler;
            if (h != null) {
                byte[] r = h.fetchLogRange(topic, partition, fromOffset, maxEvents);
                if (r != null) out = r;
            }
        } catch (Exception e) {
            log.warn("FetchLogRange failed: {}", e.getMessage());
            out = new byte[0];
        }
        observer.onNext(out);
        observer.onCompleted();
    }

    /**
     * Handles follower-side ReportReplicatedOffsets. Passes the request body
     * to the registered {@link OffsetReportHandler}. Response: 1 byte, 1 on
     * success and 0 on failure.
     */
    private void handleReportReplicatedOffsets(byte[] request, StreamObserver<byte[]> observer) {
        try {
            OffsetReportHandler h = offsetReportHandler;
            // With no handler registered, the report is dropped but still acknowledged with 1.
            if (h != null) h.handleOffsetReport(request);
            observer.onNext(new byte[]{ 0x01 }); // success ack
            observer.onCompleted();
        } catch (Exception e) {
            // Only a handler exception produces the 0 byte; the call itself still completes
            // normally.
            log.warn("ReportReplicatedOffsets failed: {}", e.getMessage());
            observer.onNext(new byte[]{ 0x00 });
            observer.onCompleted();
        }
    }

    /**
     * Decodes the body in the class-level layout, hands it to the handler and replies with 9
     * bytes. Every event is deserialized before the handler runs, so one bad event fails the whole
     * request.
     */
    private void handleAppendEntries(byte[] request, StreamObserver<byte[]> observer) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(request);

            long term = buf.getLong();
            String leaderId = readString(buf);
            long prevLogIndex = buf.getLong();
            long prevLogTerm = buf.getLong();
            long leaderCommit = buf.getLong();

            // 26 is the minimum size of one entry: term 8 + index 8 + topic length 2 + partition 4
            // + event count 4. For example, 260 remaining bytes allow at most 10 entries, and the
            // check runs before the list is allocated.
            int entryCount = readCount(buf, 26);
            List<RaftLogEntry> entries = new ArrayList<>(entryCount);
            for (int i = 0; i < entryCount; i++) {
                long eTerm = buf.getLong();
                long eIndex = buf.getLong();
                String topic = readString(buf);
                int partition = buf.getInt();
                // Each event takes at least its 4-byte length prefix.
                int eventCount = readCount(buf, 4);
                List<StreamEvent> events = new ArrayList<>(eventCount);
                for (int j = 0; j < eventCount; j++) {
                    // The length must fit in the remaining bytes, so an oversized length fails
                    // before data is allocated.
                    int len = readCount(buf, 1);
                    byte[] data = new byte[len];
                    buf.get(data);
                    events.add(SERIALIZER.deserialize(data));
                }
                // The timestamp is this node's receive time, not a value taken from the wire.
                entries.add(new RaftLogEntry(eTerm, eIndex, topic, partition, events, System.currentTimeMillis()));
            }

            AppendEntriesResponse resp = handler.handleAppendEntries(
                    term, leaderId, prevLogIndex, prevLogTerm, entries, leaderCommit);

            // Binary response: 1 byte success + 8 bytes term
            byte[] response = new byte[9];
            response[0] = (byte) (resp.success() ? 1 : 0);
            // Bytes 1..8 hold the term, big-endian.
            ByteBuffer.wrap(response, 1, 8).putLong(resp.term());
            observer.onNext(response);
            observer.onCompleted();
        } catch (Exception e) {
            log.error("AppendEntries binary failed: {}", e.getMessage(), e);
            // Any decode failure, including BufferUnderflowException from a truncated body,
            // reaches the caller as INTERNAL status rather than as a false reply.
            observer.onError(Status.INTERNAL.withDescription(e.getMessage()).asException());
        }
    }

    /**
     * Request: [8 term][str candidateId][8 lastLogIndex][8 lastLogTerm]. Response: 1 byte, where 1
     * means granted. Trailing bytes are ignored.
     */
    private void handleRequestVote(byte[] request, StreamObserver<byte[]> observer) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(request);
            long term = buf.getLong();
            String candidateId = readString(buf);
            long lastLogIndex = buf.getLong();
            long lastLogTerm = buf.getLong();

            boolean granted = handler.handleRequestVote(term, candidateId, lastLogIndex, lastLogTerm);

            observer.onNext(new byte[]{ (byte) (granted ? 1 : 0) });
            observer.onCompleted();
        } catch (Exception e) {
            log.error("RequestVote binary failed: {}", e.getMessage(), e);
            observer.onError(Status.INTERNAL.withDescription(e.getMessage()).asException());
        }
    }

    /**
     * Pre-vote RPC. Wire format mirrors RequestVote.
     * Response: 1 byte (0 or 1).
     */
    private void handlePreRequestVote(byte[] request, StreamObserver<byte[]> observer) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(request);
            long term = buf.getLong();
            String candidateId = readString(buf);
            long lastLogIndex = buf.getLong();
            long lastLogTerm = buf.getLong();

            // Unless the handler overrides it, this reaches the interface default, which refuses.
            boolean granted = handler.handlePreVoteRequest(term, candidateId, lastLogIndex, lastLogTerm);

            observer.onNext(new byte[]{ (byte) (granted ? 1 : 0) });
            observer.onCompleted();
        } catch (Exception e) {
            log.error("PreRequestVote binary failed: {}", e.getMessage(), e);
            observer.onError(Status.INTERNAL.withDescription(e.getMessage()).asException());
        }
    }

    /**
     * One-shot snapshot install carrying the whole snapshot in one request.
     * Chunked transfers go through {@link #handleInstallSnapshotChunk}.
     */
    private void handleInstallSnapshot(byte[] request, StreamObserver<byte[]> observer) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(request);
            long term          = buf.getLong();
            String leaderId    = readString(buf);
            long lastIndex     = buf.getLong();
            long lastTerm      = buf.getLong();
            // The snapshot length is an int32 checked against the remaining bytes.
            int dataLen        = readCount(buf, 1);
            byte[] data        = new byte[dataLen];
            buf.get(data);

            boolean ok = handler.handleInstallSnapshot(term, leaderId, lastIndex, lastTerm, data);
            observer.onNext(new byte[]{ (byte) (ok ? 1 : 0) });
            observer.onCompleted();
        } catch (Exception e) {
            log.error("InstallSnapshot binary failed: {}", e.getMessage(), e);
            observer.onError(Status.INTERNAL.withDescription(e.getMessage()).asException());
        }
    }

    /**
     * Chunked InstallSnapshot. Wire format:
     * {@code [8term][str leaderId][8 lastIndex][8 lastTerm][8 offset][1 done][4 chunkIndex][4 totalChunks][4 dataLen][bytes data]}.
     * Response: 1 byte {@code success}.
     */
    private void handleInstallSnapshotChunk(byte[] request, StreamObserver<byte[]> observer) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(request);
            long term       = buf.getLong();
            String leaderId = readString(buf);
            long lastIndex  = buf.getLong();
            long lastTerm   = buf.getLong();
            long offset     = buf.getLong();
            // Any byte other than exactly 1 means not done.
            boolean done    = buf.get() == 1;
            int chunkIndex  = buf.getInt();
            int totalChunks = buf.getInt();
            int dataLen     = readCount(buf, 1);
            byte[] data     = new byte[dataLen];
            buf.get(data);

            boolean ok = handler.handleInstallSnapshotChunk(new com.cydato.core.replication.SnapshotChunk(
                    term, leaderId, lastIndex, lastTerm, offset, data, done, chunkIndex, totalChunks));
            observer.onNext(new byte[]{ (byte) (ok ? 1 : 0) });
            observer.onCompleted();
        } catch (Exception e) {
            log.error("InstallSnapshotChunk binary failed: {}", e.getMessage(), e);
            observer.onError(Status.INTERNAL.withDescription(e.getMessage()).asException());
        }
    }

    /**
     * Request: [8 term][str leaderId][8 prevLogIndex][8 prevLogTerm][8 leaderCommit][4
     * dataLen][data]. Response: 1 byte.
     */
    private void handleAppendControllerEntry(byte[] request, StreamObserver<byte[]> observer) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(request);
            long term = buf.getLong();
            String leaderId = readString(buf);
            long prevLogIndex = buf.getLong();
            long prevLogTerm = buf.getLong();
            long leaderCommit = buf.getLong();
            int dataLen = buf.getInt();
            // Only the upper bound is checked. A negative length passes this check and ends up as
            // no data below.
            if (dataLen > buf.remaining()) {
                throw new IllegalArgumentException("Invalid count " + dataLen + " for "
                        + buf.remaining() + " remaining bytes");
            }
            // A zero or negative length passes null, not an empty array, to the handler.
            byte[] data = dataLen > 0 ? new byte[dataLen] : null;
            if (data != null) buf.get(data);

            boolean ok = handler.handleAppendControllerEntry(
                    term, leaderId, prevLogIndex, prevLogTerm, data, leaderCommit);
            observer.onNext(new byte[]{ (byte) (ok ? 1 : 0) });
            observer.onCompleted();
        } catch (Exception e) {
            log.error("AppendControllerEntry binary failed: {}", e.getMessage(), e);
            observer.onError(Status.INTERNAL.withDescription(e.getMessage()).asException());
        }
    }

    /**
     * Handles a controller join request arriving as a binary-path gRPC call
     * (method "streamflow.RaftBinary/RequestControllerJoin").
     *
     * <p>Wire format:
     * <pre>
     *   request:  [4-byte len][UTF-8 brokerId]
     *   response: the handler's snapshot bytes on success
     *             [0-byte]                     on failure or null result
     * </pre>
     */
    private void handleRequestControllerJoin(byte[] request, StreamObserver<byte[]> observer) {
        // Failures are logged at warn and answered with an empty reply instead of a gRPC error, so
        // the joiner sees the same result as a null from the handler.
        byte[] snapshot = null;
        try {
            String brokerId = decodeRequestControllerJoin(request);
            snapshot = handler.handleRequestControllerJoin(brokerId);
        } catch (Exception e) {
            log.warn("RequestControllerJoin failed: {}", e.getMessage());
        }
        observer.onNext(snapshot != null ? snapshot : new byte[0]);
        observer.onCompleted();
    }

    /**
     * Wire helper for the follower side of RequestControllerJoin — pairs with
     * {@link #decodeRequestControllerJoin(byte[])}.
     */
    static byte[] encodeRequestControllerJoin(String brokerId) {
        // Uses a 4-byte length prefix, unlike the 2-byte prefix readString uses for the other
        // RPCs. For example, "b1" encodes as 00 00 00 02 followed by 2 bytes, 6 bytes in total.
        byte[] b = brokerId.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        var buf = java.nio.ByteBuffer.allocate(4 + b.length);
        buf.putInt(b.length);
        buf.put(b);
        return buf.array();
    }

    /** Wire helper for the leader side of RequestControllerJoin. */
    static String decodeRequestControllerJoin(byte[] request) {
        var buf = java.nio.ByteBuffer.wrap(request);
        // minBytesEach of 1 bounds len by the remaining bytes. Any bytes after the id are ignored.
        int len = readCount(buf, 1);
        byte[] b = new byte[len];
        buf.get(b);
        return new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Handles a single raw replication batch. Wire format:
     * <pre>
     *   [topic_len:int16][topic_bytes]
     *   [partition:int32]
     *   [leaderEpoch:int64]
     *   [batchSize:int32]
     *   [payloadBufLen:int32][payloadBuf:bytes]
     *   repeat batchSize times:
     *     [payloadOffset:int32][payloadLength:int32][timestamp:int64]
     * </pre>
     */
    private void handleReplicateRawBatch(byte[] request, StreamObserver<byte[]> observer) {
        try {
            // A missing handler gets a 1-byte reply of 0, while success sends 9 bytes starting
            // with 1, so callers can tell them apart by length or by status byte.
            if (rawBatchHandler == null) {
                // No handler registered: reply 0.
                observer.onNext(new byte[]{ 0 });
                observer.onCompleted();
                return;
            }
            java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(request);
            String topic     = readString(buf);
            int partition    = buf.getInt();
            long leaderEpoch = buf.getLong();
            // 16 bytes per record: offset 4 + length 4 + timestamp 8. The bound counts everything
            // remaining, including the payload buffer, so a short trailer still fails later with
            // BufferUnderflowException.
            int batchSize    = readCount(buf, 16);
            int bufLen       = readCount(buf, 1);
            byte[] payloadBuf = new byte[bufLen];
            buf.get(payloadBuf);
            // Offsets and lengths index into payloadBuf but are not checked against bufLen here.
            int[] offsets = new int[batchSize];
            int[] lengths = new int[batchSize];
            long[] ts     = new long[batchSize];
            for (int i = 0; i < batchSize; i++) {
                offsets[i] = buf.getInt();
                lengths[i] = buf.getInt();
                ts[i]      = buf.getLong();
            }
            // Optional trailing fields. If the sender omitted them the
            // -1 sentinel values below are passed on. Field layout:
            //   [producerId:int64][producerEpoch:int16][baseSequence:int32]
            //   [leaderBaseOffset:int64][leaderCommitted:int64]
            long producerId = -1L; short producerEpoch = -1; int producerBaseSequence = -1;
            long leaderBaseOffset = -1L;
            long leaderCommitted = -1L;
            // 14 = producerId 8 + producerEpoch 2 + baseSequence 4, and this triple is read all or
            // nothing. The two trailing int64s are each optional but read in order, so
            // leaderCommitted is only read after leaderBaseOffset. Fewer than 14 leftover bytes
            // are ignored.
            if (buf.remaining() >= 14) {
                producerId        = buf.getLong();
                producerEpoch     = buf.getShort();
                producerBaseSequence = buf.getInt();
                if (buf.remaining() >= 8) leaderBaseOffset  = buf.getLong();
                if (buf.remaining() >= 8) leaderCommitted   = buf.getLong();
            }

            // Always calls the 13-argument overload. written may be FENCED_STALE_EPOCH (-1), which
            // is still sent with status byte 1.
            long written = rawBatchHandler.handleRawBatch(
                    topic, partition, leaderEpoch,
                    payloadBuf, offsets, lengths, ts, batchSize,
                    producerId, producerEpoch, producerBaseSequence, leaderBaseOffset, leaderCommitted);

            // Response: [status:byte=1][writtenOffset:int64]
            java.nio.ByteBuffer resp = java.nio.ByteBuffer.allocate(9);
            resp.put((byte) 1);
            resp.putLong(written);
            observer.onNext(resp.array());
            observer.onCompleted();
        } catch (Exception e) {
            log.error("ReplicateRawBatch failed: {}", e.getMessage(), e);
            observer.onError(Status.INTERNAL.withDescription(e.getMessage()).asException());
        }
    }

    // ---- Helpers ----

    /**
     * Reads a non-negative int32 count whose items, each taking at least
     * {@code minBytesEach} bytes, must fit in the rest of the buffer.
     */
    private static int readCount(ByteBuffer buf, int minBytesEach) {
        // Rejects n < 0 and n > remaining / minBytesEach, so an oversized count cannot trigger a
        // huge allocation. For example, with 100 bytes left and minBytesEach 16, at most 6 items
        // are allowed. getInt itself throws BufferUnderflowException when fewer than 4 bytes
        // remain.
        int n = buf.getInt();
        if (n < 0 || n > buf.remaining() / minBytesEach) {
            throw new IllegalArgumentException("Invalid count " + n + " for "
                    + buf.remaining() + " remaining bytes");
        }
        return n;
    }

    private static String readString(ByteBuffer buf) {
        // The mask makes the length unsigned, 0..65535, so a string longer than 65535 UTF-8 bytes
        // cannot be carried.
        int len = buf.getShort() & 0xFFFF;
        byte[] bytes = new byte[len];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The same marshaller serves both directions, and the byte array passes through unchanged.
     */
    private static MethodDescriptor<byte[], byte[]> binaryMethod(String method) {
        return MethodDescriptor.<byte[], byte[]>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(SERVICE_NAME + "/" + method)
                .setRequestMarshaller(BinaryMarshaller.INSTANCE)
                .setResponseMarshaller(BinaryMarshaller.INSTANCE)
                .build();
    }

    private enum BinaryMarshaller implements MethodDescriptor.Marshaller<byte[]> {
        INSTANCE;

        @Override public InputStream stream(byte[] v) { return new ByteArrayInputStream(v); }
        @Override public byte[] parse(InputStream s) {
            // Reads the whole message into memory. IOException is rethrown unchecked because
            // Marshaller.parse declares no checked exceptions.
            try { return s.readAllBytes(); }
            catch (java.io.IOException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Handler interface for binary Raft RPCs.
     */
    public interface RaftBinaryHandler {
        AppendEntriesResponse handleAppendEntries(long term, String leaderId,
                                                   long prevLogIndex, long prevLogTerm,
                                                   List<RaftLogEntry> entries, long leaderCommit);

        boolean handleRequestVote(long term, String candidateId,
                                  long lastLogIndex, long lastLogTerm);

        boolean handleInstallSnapshot(long term, String leaderId,
                                      long lastIncludedIndex, long lastIncludedTerm,
                                      byte[] data);

        /** Chunked variant; default returns false. */
        default boolean handleInstallSnapshotChunk(com.cydato.core.replication.SnapshotChunk chunk) {
            // Returning false tells the leader the chunk was not accepted.
            return false;
        }

        /** Default refuses the pre-vote. */
        default boolean handlePreVoteRequest(long term, String candidateId,
                                             long lastLogIndex, long lastLogTerm) {
            return false;
        }

        default boolean handleAppendControllerEntry(long term, String leaderId,
                                                    long prevLogIndex, long prevLogTerm,
                                                    byte[] entryData, long leaderCommit) {
            // By default the entry is refused.
            return false;
        }

        /**
         * Default returns {@code null}, which the server answers with an
         * empty response.
         */
        default byte[] handleRequestControllerJoin(String brokerId) {
            return null;
        }
    }
}
