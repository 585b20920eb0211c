/*
 * Sends batches of StreamEvents from this region to other regions over gRPC, and serves the same
 * call on the receiving side. Callers register a channel per region, then each sendBatch runs on
 * its own virtual thread: it looks up the channel, adds the bearer header when one is set, and
 * makes a blocking unary call with a deadline, retrying transient failures with exponential
 * backoff. On the server, bindService decodes the request and hands its events to a
 * GeoReplicationReceiver, whose return value goes back as the accepted count. Both ends share one
 * method descriptor whose marshallers use encodeEvent and decodeEvent, so those two must keep the
 * same field order. TLS credentials must be set before registerRegion to take effect.
 */
package com.cydato.core.geo;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.util.Preconditions;
import com.cydato.core.grpc.GrpcRaftTransport;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ChannelCredentials;
import io.grpc.ClientInterceptors;
import io.grpc.Grpc;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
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

public final class GrpcGeoReplicationTransport implements GeoReplicationTransport, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(GrpcGeoReplicationTransport.class);

    private static final String SERVICE_NAME = "com.cydato.core.geo.GeoReplication";
    private static final String METHOD_SEND_BATCH = "SendBatch";
    /**
     * Allows up to four attempts in total (attempt 0 through 3), so at most three sleeps.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Doubled per retry: attempts 0, 1 and 2 are followed by sleeps of 100, 200 and 400 ms.
     */
    private static final long BASE_RETRY_DELAY_MS = 100;
    /** How long one SendBatch call waits for the remote region's answer. */
    private static final long CALL_TIMEOUT_MS = 30_000;

    /**
     * The map sendBatch and isConnected consult; it holds both channels built here and channels
     * supplied by callers.
     */
    private final Map<String, Channel> regionChannels = new ConcurrentHashMap<>();
    /**
     * Only channels this class built. Re-registration and close() shut down only these;
     * caller-supplied channels are never shut down here.
     */
    private final Map<String, ManagedChannel> managedChannels = new ConcurrentHashMap<>();
    /**
     * Each sendBatch gets its own virtual thread, so the blocking call and the backoff sleeps do
     * not hold a pooled platform thread.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Shared by the client call and bindService, so both ends agree on the full method name and
     * the byte format.
     */
    private static final MethodDescriptor<BatchRequest, BatchResponse> SEND_BATCH_METHOD =
            MethodDescriptor.<BatchRequest, BatchResponse>newBuilder()
                    .setType(MethodDescriptor.MethodType.UNARY)
                    .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, METHOD_SEND_BATCH))
                    .setRequestMarshaller(new BatchRequestMarshaller())
                    .setResponseMarshaller(new BatchResponseMarshaller())
                    .build();

    /** The region batches are sent from. */
    private final String localRegionId;

    /** Sent as {@code Authorization: Bearer <token>} with each batch when set. */
    private volatile Metadata authHeaders;

    public GrpcGeoReplicationTransport(String localRegionId) {
        // Stamped as the source region on every outgoing BatchRequest.
        this.localRegionId = Preconditions.requireNonBlank(localRegionId, "localRegionId");
    }

    /**
     * Sets the bearer token each batch presents to the receiving node's authorization.
     *
     * @param token the token, or null to send none
     */
    public void setBearerToken(String token) {
        // Builds the header Metadata once; sendBatch reads the volatile field once per batch, so a
        // change applies to batches started afterwards.
        this.authHeaders = token == null ? null : GrpcRaftTransport.bearerHeaders(token);
    }

    /** Volatile so credentials set after construction are seen by registering threads. */
    private volatile ChannelCredentials tlsCredentials;

    /**
     * Sets the TLS credentials for outbound geo-replication channels.
     * Only regions registered afterwards via {@link #registerRegion(String, String, int)} use them.
     *
     * @param credentials the channel credentials
     */
    public void setTlsCredentials(ChannelCredentials credentials) {
        this.tlsCredentials = credentials;
        log.info("TLS credentials configured for geo-replication transport");
    }

    public void registerRegion(String regionId, String host, int port) {
        Preconditions.requireNonBlank(regionId, "regionId");
        Preconditions.requireNonBlank(host, "host");
        Preconditions.requirePositive(port, "port");
        // Read once so the branch chosen and the channel built use the same credentials even if
        // they change concurrently.
        ChannelCredentials creds = this.tlsCredentials;
        ManagedChannel channel;
        if (creds != null) {
            channel = Grpc.newChannelBuilderForAddress(host, port, creds)
                    .maxInboundMessageSize(64 * 1024 * 1024)
                    .build();
            log.info("Registered TLS gRPC geo-replication target region '{}' at {}:{}", regionId, host, port);
        } else {
            channel = ManagedChannelBuilder.forAddress(host, port)
                    .usePlaintext()
                    .maxInboundMessageSize(64 * 1024 * 1024)
                    .build();
            log.info("Registered plaintext gRPC geo-replication target region '{}' at {}:{}", regionId, host, port);
        }

        // Shutdown old channel if replacing
        ManagedChannel old = managedChannels.put(regionId, channel);
        regionChannels.put(regionId, channel);
        if (old != null) {
            old.shutdown();
        }
    }

    /**
     * The caller keeps ownership of this channel. If a built channel was registered for the same
     * region, it stays in managedChannels until close() shuts it down.
     */
    public void registerRegion(String regionId, Channel channel) {
        Preconditions.requireNonBlank(regionId, "regionId");
        Preconditions.requireNonNull(channel, "channel");
        regionChannels.put(regionId, channel);
    }

    @Override
    public CompletableFuture<Integer> sendBatch(String targetRegion, List<StreamEvent> batch) {
        // Failures complete the future exceptionally: IllegalStateException for an unregistered
        // region, otherwise the last StatusRuntimeException.
        return CompletableFuture.supplyAsync(() -> {
            Channel channel = regionChannels.get(targetRegion);
            if (channel == null) {
                throw new IllegalStateException("No gRPC channel registered for region '%s'".formatted(targetRegion));
            }

            Metadata auth = authHeaders;
            if (auth != null) {
                // The interceptor wraps only this call's local reference; the registered channel
                // stays unwrapped.
                channel = ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(auth));
            }
            // Built once and reused on every attempt; the marshaller re-encodes it each time.
            BatchRequest request = new BatchRequest(localRegionId, batch);
            StatusRuntimeException lastException = null;

            // Example: if the region answers UNAVAILABLE four times, the loop sleeps 100, 200 and
            // 400 ms, then on attempt 3 the check attempt < MAX_RETRIES fails and it breaks out.
            for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
                try {
                    BatchResponse response = ClientCalls.blockingUnaryCall(
                            channel, SEND_BATCH_METHOD,
                            CallOptions.DEFAULT.withDeadlineAfter(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS), request);

                    log.debug("Sent {} events to region '{}', accepted {}",
                            batch.size(), targetRegion, response.accepted());
                    return response.accepted();

                } catch (StatusRuntimeException e) {
                    lastException = e;
                    if (isRetryable(e.getStatus()) && attempt < MAX_RETRIES) {
                        long delayMs = BASE_RETRY_DELAY_MS * (1L << attempt);
                        log.warn("Retryable gRPC error sending to region '{}' (attempt {}/{}): {}. Retrying in {}ms",
                                targetRegion, attempt + 1, MAX_RETRIES, e.getStatus(), delayMs);
                        try {
                            Thread.sleep(delayMs);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag and gives up with the current error
                            // instead of retrying.
                            Thread.currentThread().interrupt();
                            throw e;
                        }
                    } else {
                        // Reached for a non-retryable status or after the last attempt, so
                        // lastException is always set when the loop ends.
                        break;
                    }
                }
            }

            throw lastException;
        }, executor);
    }

    /**
     * Codes that may clear on their own. INTERNAL, which the server sends when the receiver
     * throws, and the other remaining codes fail at once.
     */
    private static boolean isRetryable(Status status) {
        return switch (status.getCode()) {
            case UNAVAILABLE, DEADLINE_EXCEEDED, ABORTED, RESOURCE_EXHAUSTED -> true;
            default -> false;
        };
    }

    @Override
    public boolean isConnected(String regionId) {
        // For built channels this reports only whether shutdown has begun, not whether a
        // connection is live; for caller-supplied channels it reports registration alone.
        Channel channel = regionChannels.get(regionId);
        if (channel instanceof ManagedChannel mc) {
            return !mc.isShutdown() && !mc.isTerminated();
        }
        return channel != null;
    }

    @Override
    public String transportName() {
        return "grpc";
    }

    @Override
    public void close() {
        // Starts an orderly shutdown without waiting for termination.
        for (ManagedChannel channel : managedChannels.values()) {
            channel.shutdown();
        }
        managedChannels.clear();
        regionChannels.clear();
        // Does not interrupt running sends; they finish or fail on their own, but new sendBatch
        // calls can no longer be submitted.
        executor.shutdown();
        log.info("GrpcGeoReplicationTransport closed");
    }

    /**
     * Any exception from the receiver becomes INTERNAL with its message, which the sending side
     * treats as non-retryable.
     */
    public static ServerServiceDefinition bindService(GeoReplicationReceiver receiver) {
        return ServerServiceDefinition.builder(SERVICE_NAME)
                .addMethod(SEND_BATCH_METHOD,
                        ServerCalls.asyncUnaryCall((BatchRequest request, StreamObserver<BatchResponse> observer) -> {
                            try {
                                int accepted = receiver.receive(request.sourceRegion(), request.events());
                                observer.onNext(new BatchResponse(accepted));
                                observer.onCompleted();
                            } catch (Exception e) {
                                log.error("GeoReplication.SendBatch failed: {}", e.getMessage(), e);
                                observer.onError(Status.INTERNAL.withDescription(e.getMessage()).asRuntimeException());
                            }
                        }))
                .build();
    }

    @FunctionalInterface
    public interface GeoReplicationReceiver {
        int receive(String sourceRegion, List<StreamEvent> events);
    }

    record BatchRequest(String sourceRegion, List<StreamEvent> events) {}

    record BatchResponse(int accepted) {}

    /**
     * Request layout: source region as writeUTF, event count as an int, then each event in
     * encodeEvent's format.
     */
    private static final class BatchRequestMarshaller implements MethodDescriptor.Marshaller<BatchRequest> {

        @Override
        public InputStream stream(BatchRequest value) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
                DataOutputStream out = new DataOutputStream(baos);

                // writeUTF uses modified UTF-8 with a two-byte length prefix, so a string longer
                // than 65535 encoded bytes throws UTFDataFormatException, which surfaces here as
                // UncheckedIOException.
                out.writeUTF(value.sourceRegion());
                out.writeInt(value.events().size());

                for (StreamEvent event : value.events()) {
                    encodeEvent(event, out);
                }

                out.flush();
                return new ByteArrayInputStream(baos.toByteArray());
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to marshal GeoReplication request", e);
            }
        }

        @Override
        public BatchRequest parse(InputStream stream) {
            try {
                DataInputStream in = new DataInputStream(stream);

                String sourceRegion = in.readUTF();
                int count = in.readInt();
                // The list is not presized from the count, so a large claimed count allocates
                // nothing up front and fails with EOFException once the data runs out.
                if (count < 0) {
                    throw new IOException("Invalid event count: " + count);
                }
                List<StreamEvent> events = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    events.add(decodeEvent(in));
                }

                return new BatchRequest(sourceRegion, events);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to unmarshal GeoReplication request", e);
            }
        }
    }

    private static final class BatchResponseMarshaller implements MethodDescriptor.Marshaller<BatchResponse> {

        @Override
        public InputStream stream(BatchResponse value) {
            try {
                // Exactly four bytes: the accepted count as one big-endian int.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(4);
                DataOutputStream out = new DataOutputStream(baos);
                out.writeInt(value.accepted());
                out.flush();
                return new ByteArrayInputStream(baos.toByteArray());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public BatchResponse parse(InputStream stream) {
            try {
                DataInputStream in = new DataInputStream(stream);
                // readInt throws EOFException if the body holds fewer than four bytes.
                return new BatchResponse(in.readInt());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Field order: id, topic, type, key, payload length and bytes, header count and pairs,
     * timestamp, partition, offset. Null strings are written as empty strings, and a null payload
     * is written as length 0.
     */
    private static void encodeEvent(StreamEvent event, DataOutputStream out) throws IOException {
        out.writeUTF(event.getId() != null ? event.getId() : "");
        out.writeUTF(event.getTopic() != null ? event.getTopic() : "");
        out.writeUTF(event.getType() != null ? event.getType() : "");
        out.writeUTF(event.getKey() != null ? event.getKey() : "");

        byte[] payload = event.getPayload();
        if (payload != null) {
            out.writeInt(payload.length);
            out.write(payload);
        } else {
            out.writeInt(0);
        }

        Map<String, String> headers = event.getHeaders();
        out.writeInt(headers.size());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue());
        }

        out.writeLong(event.getTimestampEpochMillis());
        out.writeInt(event.getPartition());
        out.writeLong(event.getOffset());
    }

    /**
     * Only the key maps an empty string back to null; an empty id, topic or type stays empty, and
     * a zero-length payload decodes as an empty array, not null.
     */
    private static StreamEvent decodeEvent(DataInputStream in) throws IOException {
        String id = in.readUTF();
        String topic = in.readUTF();
        String type = in.readUTF();
        String key = in.readUTF();

        int payloadLen = in.readInt();
        if (payloadLen < 0) {
            throw new IOException("Invalid payload length: " + payloadLen);
        }
        // readNBytes returns fewer bytes at end of stream instead of throwing, so the length check
        // below is what detects a truncated payload.
        byte[] payload = in.readNBytes(payloadLen);
        if (payload.length != payloadLen) {
            throw new EOFException("Truncated payload: expected " + payloadLen + " bytes, got " + payload.length);
        }

        int headerCount = in.readInt();
        if (headerCount < 0) {
            throw new IOException("Invalid header count: " + headerCount);
        }
        Map<String, String> headers = new HashMap<>();
        for (int i = 0; i < headerCount; i++) {
            // If a key repeats, the later value replaces the earlier one.
            headers.put(in.readUTF(), in.readUTF());
        }

        long timestamp = in.readLong();
        int partition = in.readInt();
        long offset = in.readLong();

        return StreamEvent.builder()
                .id(id)
                .topic(topic)
                .type(type)
                .key(key.isEmpty() ? null : key)
                .payload(payload)
                .headers(headers)
                .timestampEpochMillis(timestamp)
                .partition(partition)
                .offset(offset)
                .build();
    }
}
