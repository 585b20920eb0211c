package com.cydato.core.grpc;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.serialization.ProtobufEventSerializer;
import com.cydato.core.observability.DistributedTracer;
import com.cydato.core.replication.AppendEntriesResponse;
import com.cydato.core.replication.RaftLogEntry;
import com.cydato.core.replication.RaftTransport;
import com.cydato.core.replication.SnapshotChunk;

import io.grpc.CallOptions;
import io.grpc.ChannelCredentials;
import io.grpc.ClientInterceptors;
import io.grpc.Grpc;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.TlsChannelCredentials;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gRPC transport for Raft RPCs using the streamflow.RaftBinary service.
 *
 * <p>Uses custom binary marshalling. Events carried in AppendEntries are
 * serialized via ProtobufEventSerializer before being wrapped in the
 * binary Raft envelope.
 */
public final class GrpcRaftTransport implements RaftTransport, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(GrpcRaftTransport.class);

    private static final String DEFAULT_SERVICE = "streamflow.RaftBinary";
    private static final ProtobufEventSerializer SERIALIZER = ProtobufEventSerializer.INSTANCE;

    /** Peer endpoint addresses for gRPC connections. */
    public record PeerAddress(String host, int port) {}

    private final Map<String, PeerAddress> peerAddresses = new ConcurrentHashMap<>();
    private final Map<String, ManagedChannel> channels = new ConcurrentHashMap<>();
    private volatile ChannelCredentials tlsCredentials;
    /** Headers sent with every call (a bearer token), or null. */
    private volatile Metadata callHeaders;
    private final ExecutorService rpcExecutor = Executors.newVirtualThreadPerTaskExecutor();

    /** Enable TLS with a CA trust certificate file path. */
    public void setTlsCredentials(String trustCertPath) {
        try {
            // If reading or building fails, the caller gets the error and any earlier credentials
            // stay in place.
            // Without a trust path the default trust roots apply.
            TlsChannelCredentials.Builder builder = TlsChannelCredentials.newBuilder();
            if (trustCertPath != null) {
                builder.trustManager(Files.newInputStream(Path.of(trustCertPath)));
            }
            this.tlsCredentials = builder.build();
            log.info("gRPC Raft transport TLS enabled (trustCert={})", trustCertPath);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to configure TLS for Raft transport: " + e.getMessage(), e);
        }
    }

    /** Enable mutual TLS with client cert, client key, and CA trust. */
    public void setMutualTlsCredentials(String certPath, String keyPath, String trustPath) {
        try {
            // Same failure rule as setTlsCredentials: a failed build leaves the previous
            // credentials unchanged.
            this.tlsCredentials = TlsChannelCredentials.newBuilder()
                .keyManager(Files.newInputStream(Path.of(certPath)), Files.newInputStream(Path.of(keyPath)))
                .trustManager(Files.newInputStream(Path.of(trustPath)))
                .build();
            log.info("gRPC Raft transport mTLS enabled (cert={}, trust={})", certPath, trustPath);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to configure mTLS for Raft transport: " + e.getMessage(), e);
        }
    }

    /**
     * Sends {@code Authorization: Bearer <token>} with every call, for peers whose gRPC server
     * authorizes callers (without a client certificate the token is the caller's identity).
     */
    public void setBearerToken(String token) {
        this.callHeaders = bearerHeaders(token);
    }

    /** The {@code Authorization: Bearer <token>} header of a call to a node that authorizes callers. */
    public static Metadata bearerHeaders(String token) {
        Metadata headers = new Metadata();
        headers.put(Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER), "Bearer " + token);
        return headers;
    }

    /** Register a peer's gRPC address. */
    public void registerPeer(String peerId, String host, int port) {
        peerAddresses.put(peerId, new PeerAddress(host, port));
        log.info("Registered gRPC Raft peer: {} at {}:{}", peerId, host, port);
    }

    @Override
    public CompletableFuture<AppendEntriesResponse> appendEntries(
            String peerId, long term, String leaderId,
            long prevLogIndex, long prevLogTerm, List<RaftLogEntry> entries, long leaderCommit) {

        byte[] request = serializeAppendEntries(term, leaderId, prevLogIndex,
                prevLogTerm, entries, leaderCommit);

        return callBinaryAsync(peerId, "AppendEntries", request).thenApply(response -> {
            ByteBuffer buf = ByteBuffer.wrap(response);
            // The response is a 1-byte success flag followed by the follower's 8-byte term, so it
            // needs at least 9 bytes.
            boolean success = buf.get() == 1;
            long followerTerm = buf.getLong();
            return new AppendEntriesResponse(success, followerTerm);
        });
    }

    @Override
    public CompletableFuture<Boolean> requestVote(String peerId,
            String candidateId, long term, long lastLogIndex, long lastLogTerm) {
        ByteBuffer buf = ByteBuffer.allocate(10 + candidateId.getBytes(StandardCharsets.UTF_8).length + 8 + 8);
        buf.putLong(term);
        writeString(buf, candidateId);
        buf.putLong(lastLogIndex);
        buf.putLong(lastLogTerm);

        return callBinaryAsync(peerId, "RequestVote", buf.array())
                .thenApply(r -> r[0] == 1);
    }

    @Override
    public CompletableFuture<Boolean> preRequestVote(String peerId,
            String candidateId, long term, long lastLogIndex, long lastLogTerm) {
        byte[] cid = candidateId.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(10 + cid.length + 8 + 8);
        buf.putLong(term);
        writeString(buf, candidateId);
        buf.putLong(lastLogIndex);
        buf.putLong(lastLogTerm);

        return callBinaryAsync(peerId, "PreRequestVote", buf.array())
                .thenApply(r -> r[0] == 1);
    }

    @Override
    public CompletableFuture<Boolean> sendHeartbeat(String peerId, long term, String leaderId) {
        // Heartbeat = empty AppendEntries, marked apart from a data-path commit broadcast
        byte[] request = serializeAppendEntries(term, leaderId, HEARTBEAT_PREV_LOG_INDEX, 0, List.of(), -1);
        return callBinaryAsync(peerId, "AppendEntries", request)
                .thenApply(r -> r[0] == 1);
    }

    @Override
    public CompletableFuture<Boolean> installSnapshot(String peerId,
            long term, String leaderId, long lastIndex, long lastTerm, byte[] snapshotData) {

        ByteBuffer buf = ByteBuffer.allocate(10 + leaderId.getBytes(StandardCharsets.UTF_8).length + 8 + 8 + 4
                + snapshotData.length);
        buf.putLong(term);
        writeString(buf, leaderId);
        buf.putLong(lastIndex);
        buf.putLong(lastTerm);
        buf.putInt(snapshotData.length);
        buf.put(snapshotData);

        return callBinaryAsync(peerId, "InstallSnapshot", buf.array())
                .thenApply(r -> r[0] == 1);
    }

    @Override
    public CompletableFuture<Boolean> installSnapshotChunk(String peerId, SnapshotChunk chunk) {
        // Null data is sent as length 0, and a null leaderId as an empty string.
        byte[] data = (chunk.data() != null) ? chunk.data() : new byte[0];
        // Serialize like installSnapshot() but add chunk metadata header before data
        String leaderId = (chunk.leaderId() != null) ? chunk.leaderId() : "";
        // For example, leaderId "L1" with 100 data bytes gives 10+2+16+8+1+8+4+100 = 149 bytes.
        // The 10 is the term (8) plus the string length prefix (2).
        ByteBuffer buf = ByteBuffer.allocate(
            10 + leaderId.getBytes(StandardCharsets.UTF_8).length  // term + writeString overhead (2+len)
            + 8 + 8  // lastIndex + lastTerm
            + 8      // offset
            + 1      // done flag
            + 4 + 4  // chunkIndex + totalChunks
            + 4      // data length
            + data.length
        );
        buf.putLong(chunk.term());
        writeString(buf, leaderId);
        buf.putLong(chunk.lastIndex());
        buf.putLong(chunk.lastTerm());
        buf.putLong(chunk.offset());
        buf.put((byte) (chunk.done() ? 1 : 0));
        buf.putInt(chunk.chunkIndex());
        buf.putInt(chunk.totalChunks());
        buf.putInt(data.length);
        buf.put(data);

        return callBinaryAsync(peerId, "InstallSnapshotChunk", buf.array())
                .thenApply(r -> r[0] == 1);
    }

    @Override
    public CompletableFuture<Boolean> appendControllerEntry(String peerId,
            long term, String leaderId, long prevLogIndex, long prevLogTerm,
            byte[] entryData, long leaderCommit) {
        // Wire format: term(8) + writeString(leaderId) + prevLogIndex(8) + prevLogTerm(8) + leaderCommit(8)
        //            + entryDataLength(4) + entryData(var)
        int dataLen = (entryData != null) ? entryData.length : 0;
        ByteBuffer buf = ByteBuffer.allocate(10 + leaderId.getBytes(StandardCharsets.UTF_8).length + 8 + 8 + 8 + 4
                + dataLen);
        buf.putLong(term);
        writeString(buf, leaderId);
        buf.putLong(prevLogIndex);
        buf.putLong(prevLogTerm);
        buf.putLong(leaderCommit);
        buf.putInt(dataLen);
        if (dataLen > 0) {
            buf.put(entryData);
        }

        return callBinaryAsync(peerId, "AppendControllerEntry", buf.array())
                .thenApply(r -> r[0] == 1);
    }

    public CompletableFuture<Long> replicateRawBatch(String peerId,
            String topic, int partition, long leaderEpoch,
            byte[] payloadBuffer, int payloadLen,
            int[] payloadOffsets, int[] payloadLengths, long[] timestamps,
            int batchSize) {
        // Forward with sentinel producer fields and an unknown leader base offset.
        byte[] encoded = encodeReplicateRawBatch(topic, partition, leaderEpoch,
                                                 payloadBuffer, payloadLen,
                                                 payloadOffsets, payloadLengths,
                                                 timestamps, batchSize,
                                                 -1L, (short) -1, -1,
                                                 -1L /* leaderBaseOffset = unknown */);
        return sendReplicateRawBatchEncoded(peerId, encoded);
    }

    /** Encode with an explicit leader-assigned base offset; the committed offset is sent as unknown. */
    public static byte[] encodeReplicateRawBatch(String topic, int partition, long leaderEpoch,
            byte[] payloadBuffer, int payloadLen,
            int[] payloadOffsets, int[] payloadLengths, long[] timestamps,
            int batchSize, long producerId, short producerEpoch,
            int baseSequence, long leaderBaseOffset) {
        return encodeReplicateRawBatch(topic, partition, leaderEpoch,
                payloadBuffer, payloadLen, payloadOffsets, payloadLengths,
                timestamps, batchSize, producerId, producerEpoch, baseSequence,
                leaderBaseOffset, /* leaderCommitted = */ -1L);
    }

    /** Full-parameter variant that also carries the leader's committed offset. */
    public static byte[] encodeReplicateRawBatch(String topic, int partition, long leaderEpoch,
            byte[] payloadBuffer, int payloadLen,
            int[] payloadOffsets, int[] payloadLengths, long[] timestamps,
            int batchSize, long producerId, short producerEpoch,
            int baseSequence, long leaderBaseOffset, long leaderCommitted) {
        byte[] topicBytes = topic.getBytes(StandardCharsets.UTF_8);
        // For example, topic "t" (1 byte), payloadLen 100 and batchSize 2 give
        // 2+1+4+8+4+4+100+32+14+8+8 = 185 bytes. Each batch item adds 16 bytes: offset 4, length
        // 4, timestamp 8.
        int totalSize = 2 + topicBytes.length + 4 + 8 + 4 + 4 + payloadLen + batchSize * 16
                        + 14 /* idempotence block */ + 8 /* leaderBaseOffset */
                        + 8 /* leaderCommitted */;
        ByteBuffer buf = ByteBuffer.allocate(totalSize);
        buf.putShort((short) topicBytes.length);
        buf.put(topicBytes);
        buf.putInt(partition);
        buf.putLong(leaderEpoch);
        buf.putInt(batchSize);
        buf.putInt(payloadLen);
        // Only the first payloadLen bytes of payloadBuffer go on the wire. payloadOffsets are
        // positions within that prefix.
        buf.put(payloadBuffer, 0, payloadLen);
        for (int i = 0; i < batchSize; i++) {
            buf.putInt(payloadOffsets[i]);
            buf.putInt(payloadLengths[i]);
            buf.putLong(timestamps[i]);
        }
        // Trailing idempotence block (14 bytes). All-sentinel ⇒ producer-less.
        buf.putLong(producerId);
        buf.putShort(producerEpoch);
        buf.putInt(baseSequence);
        // Leader-assigned base offset (-1 if unknown).
        buf.putLong(leaderBaseOffset);
        // Leader's committed offset (-1 if unknown).
        buf.putLong(leaderCommitted);
        return buf.array();
    }

    /** Send a pre-encoded replicateRawBatch frame. */
    public CompletableFuture<Long> sendReplicateRawBatchEncoded(String peerId, byte[] encoded) {
        return callBinaryAsync(peerId, "ReplicateRawBatch", encoded)
                .thenApply(resp -> {
                    java.nio.ByteBuffer r = java.nio.ByteBuffer.wrap(resp);
                    // The written base offset follows the flag only on success. A refused replicate
                    // yields -2, which is neither an offset nor the fence sentinel -1.
                    boolean ok = r.get() == 1;
                    return ok ? r.getLong() : -2L;
                });
    }

    @Override
    public CompletableFuture<Boolean> reportReplicatedOffsets(String peerId, byte[] encoded) {
        return callBinaryAsync(peerId, "ReportReplicatedOffsets", encoded)
                .thenApply(resp -> resp.length > 0 && resp[0] == 1);
    }

    /**
     * Query a peer's local log end for a (topic, partition). Returns
     * {@code -1} on error or on a response shorter than 8 bytes.
     */
    @Override
    public CompletableFuture<Long> queryLogEnd(String peerId, String topic, int partition) {
        // Uses the QueryLogEnd RPC and reads only the leading logEnd value.
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(2 +
                topic.getBytes(StandardCharsets.UTF_8).length + 4);
        writeString(buf, topic);
        buf.putInt(partition);
        return callBinaryAsync(peerId, "QueryLogEnd", buf.array())
                .thenApply(resp -> resp.length >= 8 ? java.nio.ByteBuffer.wrap(resp).getLong() : -1L)
                .exceptionally(ex -> -1L);
    }

    /**
     * Combined logEnd + committed probe over the QueryLogEnd RPC. Each half
     * is -1 on error or when the response is too short to contain it.
     */
    public CompletableFuture<LogEndAndCommitted> queryLogEndAndCommitted(String peerId, String topic, int partition) {
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(2 +
                topic.getBytes(StandardCharsets.UTF_8).length + 4);
        writeString(buf, topic);
        buf.putInt(partition);
        return callBinaryAsync(peerId, "QueryLogEnd", buf.array())
                .thenApply(resp -> {
                    java.nio.ByteBuffer r = java.nio.ByteBuffer.wrap(resp);
                    long le = resp.length >= 8  ? r.getLong() : -1L;
                    // Reads committed only when the response carries a second long. A response
                    // with just the log end yields committed -1.
                    long c  = resp.length >= 16 ? r.getLong() : -1L;
                    return new LogEndAndCommitted(le, c);
                })
                .exceptionally(ex -> new LogEndAndCommitted(-1L, -1L));
    }

    /** Pair returned by {@link #queryLogEndAndCommitted}. */
    public record LogEndAndCommitted(long logEnd, long committed) {}

    /**
     * Ask the leader to admit {@code brokerId} to the controller group.
     * Returns the raw response, or {@code null} on error. 5s timeout.
     */
    public byte[] requestControllerJoin(String leaderPeerId, String brokerId) {
        try {
            byte[] req = RaftBinaryGrpcService
                .encodeRequestControllerJoin(brokerId);
            // Blocks the caller for up to 5s. Timeout, interruption, a missing peer and RPC
            // failure all return null.
            return callBinaryAsync(leaderPeerId, "RequestControllerJoin", req)
                .get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.debug("requestControllerJoin to {} failed: {}", leaderPeerId, e.getMessage());
            return null;
        }
    }

    /**
     * Pull a range of events from {@code peerId}'s local log starting at
     * {@code fromOffset}. Response is the {@link #encodeBackfillEvents wire
     * format} — decode with {@link #decodeBackfillEvents}. Empty on error.
     */
    public CompletableFuture<byte[]> fetchLogRange(String peerId, String topic,
                                                    int partition, long fromOffset,
                                                    int maxEvents) {
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(2 +
                topic.getBytes(StandardCharsets.UTF_8).length + 4 + 8 + 4);
        writeString(buf, topic);
        buf.putInt(partition);
        buf.putLong(fromOffset);
        buf.putInt(maxEvents);
        // An empty array on error decodes to a zero-count result with decodeBackfillEvents.
        return callBinaryAsync(peerId, "FetchLogRange", buf.array())
                .thenApply(resp -> resp != null ? resp : new byte[0])
                .exceptionally(ex -> new byte[0]);
    }

    /**
     * Wire format (uncompressed):
     * <pre>
     *   [count:int]
     *   count × [timestamp:long][payloadLen:int][payload:bytes]
     * </pre>
     */
    public static byte[] encodeBackfillEvents(long[] timestamps, byte[][] payloads, int count) {
        int total = 4;
        for (int i = 0; i < count; i++) {
            // Each entry costs 12 fixed bytes (timestamp 8, length 4) plus its payload. For
            // example, payloads of 3 and 5 bytes give 4+15+17 = 36.
            total += 12 + (payloads[i] != null ? payloads[i].length : 0);
        }
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(total);
        buf.putInt(count);
        for (int i = 0; i < count; i++) {
            // A null payload is written as length 0, so it decodes as an empty payload, not null.
            byte[] p = payloads[i] != null ? payloads[i] : EMPTY;
            buf.putLong(timestamps[i]);
            buf.putInt(p.length);
            buf.put(p);
        }
        return buf.array();
    }
    private static final byte[] EMPTY = new byte[0];

    /** Flat arrays-of-offsets result from {@link #decodeBackfillEvents}. */
    public record BackfillEvents(int count, long[] timestamps,
                                  byte[] payloadBuffer, int[] payloadOffsets,
                                  int[] payloadLengths) {}

    /** Inverse of {@link #encodeBackfillEvents}. Returns an empty result for null or too-short input. */
    public static BackfillEvents decodeBackfillEvents(byte[] data) {
        // Null input or input without a full count field yields a zero-count result.
        if (data == null || data.length < 4) {
            return new BackfillEvents(0, new long[0], new byte[0], new int[0], new int[0]);
        }
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(data);
        int count = buf.getInt();
        if (count < 0) count = 0;
        // Each entry carries at least a timestamp and a length (12 bytes).
        count = Math.min(count, buf.remaining() / 12);
        long[] ts = new long[count];
        int[] off = new int[count];
        int[] len = new int[count];
        // Payload buffer sized to the whole input as an upper bound.
        byte[] payloadBuffer = new byte[Math.max(0, data.length)];
        int p = 0;
        // Stops at the first entry whose length is negative or runs past the input, and lowers
        // count to the entries fully read. The arrays keep their clamped size, so slots past count
        // stay zero.
        for (int i = 0; i < count && buf.remaining() >= 12; i++) {
            ts[i] = buf.getLong();
            int l = buf.getInt();
            if (l < 0 || l > buf.remaining()) { count = i; break; }
            off[i] = p; len[i] = l;
            buf.get(payloadBuffer, p, l);
            p += l;
        }
        return new BackfillEvents(count, ts, payloadBuffer, off, len);
    }

    @Override
    public void close() {
        for (ManagedChannel ch : channels.values()) {
            // Each channel gets up to 2s to drain. On interrupt, that channel is forced down, the
            // interrupt flag is restored and the loop moves on to the rest.
            try { ch.shutdown().awaitTermination(2, TimeUnit.SECONDS); }
            catch (InterruptedException e) { ch.shutdownNow(); Thread.currentThread().interrupt(); }
        }
        channels.clear();
        // shutdown() lets already-submitted calls finish but rejects new ones, so calls made after
        // close() fail.
        rpcExecutor.shutdown();
    }

    // ─── Serialization ────────────────────────────────────────────────

    private byte[] serializeAppendEntries(long term, String leaderId,
            long prevLogIndex, long prevLogTerm,
            List<RaftLogEntry> entries, long leaderCommit) {

        // 4096 is only the starting capacity. The stream grows for larger batches.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(4096);

        ByteBuffer header = ByteBuffer.allocate(10 + leaderId.getBytes(StandardCharsets.UTF_8).length + 8 + 8 + 8 + 4);
        header.putLong(term);
        writeString(header, leaderId);
        header.putLong(prevLogIndex);
        header.putLong(prevLogTerm);
        header.putLong(leaderCommit);
        header.putInt(entries.size());
        out.writeBytes(header.array());

        for (RaftLogEntry entry : entries) {
            byte[] topicBytes = entry.topic().getBytes(StandardCharsets.UTF_8);
            // Entry header: term 8, index 8, topic prefix 2 + topic, partition 4, event count 4.
            // Each event then follows as a 4-byte length and its serialized bytes.
            ByteBuffer entryHeader = ByteBuffer.allocate(8 + 8 + 2 + topicBytes.length + 4 + 4);
            entryHeader.putLong(entry.term());
            entryHeader.putLong(entry.index());
            entryHeader.putShort((short) topicBytes.length);
            entryHeader.put(topicBytes);
            entryHeader.putInt(entry.partition());
            entryHeader.putInt(entry.events().size());
            out.writeBytes(entryHeader.array());

            for (StreamEvent event : entry.events()) {
                // The copy sent to a follower keeps the trace id with a span of its own.
                byte[] serialized = SERIALIZER.serialize(
                        event.withHeaders(DistributedTracer.continueTrace(event.getHeaders(), "replicate")));
                ByteBuffer evtLen = ByteBuffer.allocate(4);
                evtLen.putInt(serialized.length);
                out.writeBytes(evtLen.array());
                out.writeBytes(serialized);
            }
        }

        return out.toByteArray();
    }

    // ─── gRPC call ────────────────────────────────────────────────────

    /**
     * Execute a blocking unary gRPC call on a virtual thread and return the
     * response as a future.
     */
    private CompletableFuture<byte[]> callBinaryAsync(String peerId, String method, byte[] request) {
        // Runs the blocking call on a virtual thread per task, so many concurrent peer RPCs do not
        // each hold a platform thread.
        return CompletableFuture.supplyAsync(() -> {
            ManagedChannel channel = getOrCreateChannel(peerId);
            if (channel == null) {
                throw new IllegalStateException("No address for peer: " + peerId);
            }

            // A channel still backing off from a peer that was down dials again now, and the call
            // waits for that attempt instead of failing at once.
            if (channel.getState(false) == io.grpc.ConnectivityState.TRANSIENT_FAILURE) {
                channel.resetConnectBackoff();
            }
            MethodDescriptor<byte[], byte[]> desc = MethodDescriptor
                .<byte[], byte[]>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(DEFAULT_SERVICE + "/" + method)
                .setRequestMarshaller(BinaryMarshaller.INSTANCE)
                .setResponseMarshaller(BinaryMarshaller.INSTANCE)
                .build();

            try {
                // CallOptions.DEFAULT sets no deadline, so the future completes only when the peer
                // answers or the channel fails. Callers that need a bound wait with their own
                // timeout.
                Metadata headers = callHeaders;
                return ClientCalls.blockingUnaryCall(headers == null ? channel
                        : ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(headers)),
                        desc, CallOptions.DEFAULT, request);
            } catch (StatusRuntimeException sre) {
                // On UNAVAILABLE, reset the connect backoff so the next
                // attempt dials right away; the error is still rethrown.
                Status.Code code = sre.getStatus().getCode();
                if (code == Status.Code.UNAVAILABLE) {
                    try { channel.resetConnectBackoff(); } catch (RuntimeException ignored) {}
                }
                throw sre;
            }
        }, rpcExecutor);
    }

    private ManagedChannel getOrCreateChannel(String peerId) {
        // When computeIfAbsent's function returns null, no mapping is stored, so a peer registered
        // later gets a channel on its next call. Once a channel exists, later registerPeer or TLS
        // changes do not affect it until close() clears the map.
        return channels.computeIfAbsent(peerId, id -> {
            PeerAddress addr = peerAddresses.get(id);
            if (addr == null) return null;

            // With credentials set, channels use TLS; otherwise they are plaintext.
            if (tlsCredentials != null) {
                return tuneReconnect(
                    Grpc.newChannelBuilderForAddress(addr.host(), addr.port(), tlsCredentials));
            }
            log.debug("Creating plaintext channel to peer {} at {}:{}", id, addr.host(), addr.port());
            return tuneReconnect(
                ManagedChannelBuilder.forAddress(addr.host(), addr.port())
                    .usePlaintext());
        });
    }

    /**
     * Applies keepalive settings (5s pings, 2s timeout, also without active
     * calls) and a 1h idle timeout, then builds the channel.
     */
    private static ManagedChannel tuneReconnect(ManagedChannelBuilder<?> b) {
        // keepAliveWithoutCalls keeps pinging idle connections, so a dead peer is noticed between
        // heartbeats. gRPC servers close connections that ping more often than their permitted
        // rate, so the server side must allow 5s pings.
        return b.keepAliveTime(5, TimeUnit.SECONDS)
                .keepAliveTimeout(2, TimeUnit.SECONDS)
                .keepAliveWithoutCalls(true)
                .idleTimeout(1, TimeUnit.HOURS)
                .build();
    }

    // ─── Wire helpers ─────────────────────────────────────────────────

    public static void writeString(ByteBuffer buf, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The length prefix is two bytes. With the term in front, this is the "10 +" seen in the
        // allocations: 8 for the term plus 2 for the prefix.
        buf.putShort((short) bytes.length);
        buf.put(bytes);
    }

    public static String readString(ByteBuffer buf) {
        // Masking reads the length as unsigned, so lengths of 32768 to 65535 written by
        // writeString's short cast round-trip.
        int len = buf.getShort() & 0xFFFF;
        byte[] bytes = new byte[len];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Encode a per-partition offset report: for each topic-partition, the
     * committed offset, the leader's log end (both -1 if absent) and the
     * follower offsets by node.
     */
    public static byte[] encodeOffsetReport(
            java.util.Map<String, java.util.Map<String, Long>> followers,
            java.util.Map<String, Long> committed,
            java.util.Map<String, Long> leaderEnd) {
        int size = 4;
        for (var e : followers.entrySet()) {
            // Per entry: name prefix 2 + name + committed 8 + leaderEnd 8 + follower count 4. Each
            // follower adds prefix 2 + node + offset 8.
            size += 2 + e.getKey().getBytes(StandardCharsets.UTF_8).length + 8 + 8 + 4;
            for (var f : e.getValue().entrySet()) {
                size += 2 + f.getKey().getBytes(StandardCharsets.UTF_8).length + 8;
            }
        }
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(size);
        buf.putInt(followers.size());
        for (var e : followers.entrySet()) {
            String tp = e.getKey();
            writeString(buf, tp);
            // Entries come only from the followers map's keys. A topic-partition missing from
            // committed or leaderEnd is written as -1.
            buf.putLong(committed.getOrDefault(tp, -1L));
            buf.putLong(leaderEnd.getOrDefault(tp, -1L));
            buf.putInt(e.getValue().size());
            for (var f : e.getValue().entrySet()) {
                writeString(buf, f.getKey());
                buf.putLong(f.getValue());
            }
        }
        return buf.array();
    }

    /** Result row for {@link #decodeOffsetReport}. */
    public record OffsetReportEntry(
            String topicPartition,
            long committed,
            long leaderEnd,
            java.util.Map<String, Long> followerOffsets) {}

    /** Decode an offset-report blob produced by {@link #encodeOffsetReport}. */
    public static List<OffsetReportEntry> decodeOffsetReport(byte[] encoded) {
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(encoded);
        int n = buf.getInt();
        // Each entry needs at least 2 + 8 + 8 + 4 bytes, which bounds the initial capacity.
        List<OffsetReportEntry> out = new ArrayList<>(Math.max(0, Math.min(n, buf.remaining() / 22)));
        for (int i = 0; i < n; i++) {
            String tp = readString(buf);
            long committed = buf.getLong();
            long leaderEnd = buf.getLong();
            int fc = buf.getInt();
            // Each follower needs at least 2 + 8 bytes, which bounds the initial capacity.
            java.util.Map<String, Long> fo = new HashMap<>(Math.max(4, Math.min(fc, buf.remaining() / 10) * 2));
            for (int j = 0; j < fc; j++) {
                String node = readString(buf);
                fo.put(node, buf.getLong());
            }
            out.add(new OffsetReportEntry(tp, committed, leaderEnd, fo));
        }
        return out;
    }

    /** Marshaller that passes raw bytes without any transformation. */
    public enum BinaryMarshaller implements MethodDescriptor.Marshaller<byte[]> {
        INSTANCE;

        @Override
        public java.io.InputStream stream(byte[] v) {
            return new java.io.ByteArrayInputStream(v);
        }

        @Override
        public byte[] parse(java.io.InputStream s) {
            try {
                // The whole response stream becomes one array; framing is left to the callers'
                // decoders.
                return s.readAllBytes();
            } catch (java.io.IOException e) {
                // Marshaller.parse cannot throw checked exceptions, so the IOException is wrapped.
                throw new RuntimeException(e);
            }
        }
    }
}
