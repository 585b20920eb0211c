package com.cydato.core.grpc.migration;

import static com.cydato.core.grpc.GrpcRaftTransport.readString;
import static com.cydato.core.grpc.GrpcRaftTransport.writeString;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.serialization.ProtobufEventSerializer;
import com.cydato.common.util.Preconditions;
import com.cydato.core.engine.EventLog;
import com.cydato.core.grpc.GrpcRaftTransport;
import com.cydato.core.grpc.GrpcRaftTransport.BinaryMarshaller;
import com.cydato.core.partition.SlotDataTransport;

import io.grpc.CallOptions;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCallHandler;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gRPC transport for slot migration, using the streamflow.SlotMigration service.
 *
 * <p>The sending side implements {@link SlotDataTransport} over one plaintext channel per
 * registered node. The receiving side is {@link #bindService(EventLog)}, which applies each call
 * to the node's local EventLog the way {@code InMemorySlotDataTransport} does.
 *
 * <p>Wire format (big-endian, strings as [2 bytes: length][UTF-8 bytes]):
 * <pre>
 *   BeginTransfer:    [4: slot][topic][8: finalOffset]          → [1: accepted]
 *   SendBatch:        [4: slot][topic][8: fromOffset][4: count]
 *                     count × [4: length][ProtobufEventSerializer bytes] → [4: written]
 *   LatestOffset:     [4: slot][topic]                          → [8: latest offset or -1]
 *   CompleteTransfer: [4: slot]                                 → [1: confirmed]
 * </pre>
 */
public final class GrpcSlotDataTransport implements SlotDataTransport, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(GrpcSlotDataTransport.class);

    private static final String SERVICE_NAME = "streamflow.SlotMigration";
    private static final ProtobufEventSerializer SERIALIZER = ProtobufEventSerializer.INSTANCE;

    private static final MethodDescriptor<byte[], byte[]> BEGIN_TRANSFER = binaryMethod("BeginTransfer");
    private static final MethodDescriptor<byte[], byte[]> SEND_BATCH = binaryMethod("SendBatch");
    private static final MethodDescriptor<byte[], byte[]> LATEST_OFFSET = binaryMethod("LatestOffset");
    private static final MethodDescriptor<byte[], byte[]> COMPLETE_TRANSFER = binaryMethod("CompleteTransfer");

    /** Keyed by node id; registering an id again replaces (and shuts down) its channel. */
    private final Map<String, ManagedChannel> channels = new ConcurrentHashMap<>();
    private final ExecutorService rpcExecutor = Executors.newVirtualThreadPerTaskExecutor();
    /** Headers sent with every call (a bearer token), or null. */
    private volatile Metadata callHeaders;

    /** Sends {@code Authorization: Bearer <token>} with every call, for targets that authorize callers. */
    public void setBearerToken(String token) {
        this.callHeaders = GrpcRaftTransport.bearerHeaders(token);
    }

    /**
     * Registers the gRPC address of a target node. Must be called before using this transport
     * for a migration targeting that node.
     */
    public void registerNode(String nodeId, String host, int port) {
        Preconditions.requireNonBlank(nodeId, "nodeId");
        Preconditions.requireNonBlank(host, "host");
        Preconditions.requirePositive(port, "port");
        ManagedChannel old = channels.put(nodeId,
            ManagedChannelBuilder.forAddress(host, port).usePlaintext().build());
        if (old != null) {
            old.shutdown();
        }
        log.info("Registered node '{}' at {}:{} for slot data transfer", nodeId, host, port);
    }

    @Override
    public CompletableFuture<Boolean> beginTransfer(String targetNode, int slot, String topic, long finalOffset) {
        byte[] t = topic.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(4 + 2 + t.length + 8);
        buf.putInt(slot);
        writeString(buf, topic);
        buf.putLong(finalOffset);
        // An unregistered target gives false, as in the in-memory transport; RPC errors fail the future.
        return call(targetNode, BEGIN_TRANSFER, buf.array(), false, r -> r[0] == 1);
    }

    @Override
    public CompletableFuture<Integer> sendBatch(String targetNode, int slot, String topic,
                                                List<StreamEvent> events, long fromOffset) {
        List<byte[]> encoded = new ArrayList<>(events.size());
        byte[] t = topic.getBytes(StandardCharsets.UTF_8);
        int size = 4 + 2 + t.length + 8 + 4;
        for (StreamEvent event : events) {
            byte[] e = SERIALIZER.serialize(event);
            encoded.add(e);
            size += 4 + e.length;
        }
        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.putInt(slot);
        writeString(buf, topic);
        buf.putLong(fromOffset);
        buf.putInt(encoded.size());
        for (byte[] e : encoded) {
            buf.putInt(e.length);
            buf.put(e);
        }
        return call(targetNode, SEND_BATCH, buf.array(), 0, r -> ByteBuffer.wrap(r).getInt());
    }

    @Override
    public CompletableFuture<Boolean> completeTransfer(String targetNode, int slot) {
        byte[] request = ByteBuffer.allocate(4).putInt(slot).array();
        return call(targetNode, COMPLETE_TRANSFER, request, false, r -> r[0] == 1);
    }

    @Override
    public CompletableFuture<Long> getTargetLatestOffset(String targetNode, int slot, String topic) {
        byte[] t = topic.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(4 + 2 + t.length);
        buf.putInt(slot);
        writeString(buf, topic);
        return call(targetNode, LATEST_OFFSET, buf.array(), -1L, r -> ByteBuffer.wrap(r).getLong());
    }

    @Override
    public void close() {
        channels.values().forEach(ManagedChannel::shutdown);
        channels.clear();
        rpcExecutor.shutdown();
    }

    /**
     * Runs a blocking unary call on a virtual thread. A node without a registered channel
     * completes with {@code unregistered} instead of failing.
     */
    private <T> CompletableFuture<T> call(String targetNode, MethodDescriptor<byte[], byte[]> method,
                                          byte[] request, T unregistered,
                                          Function<byte[], T> decode) {
        ManagedChannel channel = channels.get(targetNode);
        if (channel == null) {
            log.warn("Target node '{}' not registered for slot data transfer", targetNode);
            return CompletableFuture.completedFuture(unregistered);
        }
        Metadata headers = callHeaders;
        return CompletableFuture.supplyAsync(() -> decode.apply(ClientCalls.blockingUnaryCall(headers == null ? channel
                : ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(headers)),
            method, CallOptions.DEFAULT, request)), rpcExecutor);
    }

    // ─── Receiving side ───────────────────────────────────────────────

    /**
     * Builds the streamflow.SlotMigration service for a target node. Every call is applied to
     * {@code localLog}: BeginTransfer creates or expands the topic so the slot exists, SendBatch
     * appends events in order and stops at the first failure, LatestOffset reports the
     * partition's latest offset (-1 for a missing topic), CompleteTransfer only confirms.
     */
    public static ServerServiceDefinition bindService(EventLog localLog) {
        Preconditions.requireNonNull(localLog, "localLog");
        return ServerServiceDefinition.builder(SERVICE_NAME)
            .addMethod(BEGIN_TRANSFER, handler((buf, slot) -> {
                String topic = readString(buf);
                long finalOffset = buf.getLong();
                // Partition indexes equal slot numbers, so slot + 1 partitions are needed.
                localLog.ensureTopicPartition(topic, slot);
                log.debug("Begin transfer: slot {} (topic={}, finalOffset={})", slot, topic, finalOffset);
                return new byte[] {1};
            }))
            .addMethod(SEND_BATCH, handler((buf, slot) -> {
                String topic = readString(buf);
                long fromOffset = buf.getLong();
                int count = buf.getInt();
                int written = 0;
                for (int i = 0; i < count; i++) {
                    byte[] e = new byte[buf.getInt()];
                    buf.get(e);
                    try {
                        localLog.append(topic, slot, SERIALIZER.deserialize(e)).join();
                        written++;
                    } catch (Exception ex) {
                        // Stops at the first failure so no later event lands after a gap.
                        log.error("Failed to append migrated event to slot {}: {}", slot, ex.getMessage());
                        break;
                    }
                }
                log.debug("Received batch: {}/{} events for slot {} (fromOffset={})",
                    written, count, slot, fromOffset);
                return ByteBuffer.allocate(4).putInt(written).array();
            }))
            .addMethod(LATEST_OFFSET, handler((buf, slot) -> {
                String topic = readString(buf);
                long latest = localLog.topicExists(topic) ? localLog.getLatestOffset(topic, slot) : -1L;
                return ByteBuffer.allocate(8).putLong(latest).array();
            }))
            .addMethod(COMPLETE_TRANSFER, handler((buf, slot) -> {
                log.debug("Transfer complete: slot {}", slot);
                return new byte[] {1};
            }))
            .build();
    }

    /** Reads the leading slot, runs {@code body} and reports any failure as INTERNAL. */
    private static ServerCallHandler<byte[], byte[]> handler(BiFunction<ByteBuffer, Integer, byte[]> body) {
        return ServerCalls.asyncUnaryCall((byte[] request, StreamObserver<byte[]> observer) -> {
            try {
                ByteBuffer buf = ByteBuffer.wrap(request);
                observer.onNext(body.apply(buf, buf.getInt()));
                observer.onCompleted();
            } catch (Exception e) {
                log.error("SlotMigration call failed: {}", e.getMessage(), e);
                observer.onError(Status.INTERNAL.withDescription(e.getMessage()).asRuntimeException());
            }
        });
    }

    // ─── Wire helpers ─────────────────────────────────────────────────

    private static MethodDescriptor<byte[], byte[]> binaryMethod(String name) {
        return MethodDescriptor.<byte[], byte[]>newBuilder()
            .setType(MethodDescriptor.MethodType.UNARY)
            .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, name))
            .setRequestMarshaller(BinaryMarshaller.INSTANCE)
            .setResponseMarshaller(BinaryMarshaller.INSTANCE)
            .build();
    }
}
