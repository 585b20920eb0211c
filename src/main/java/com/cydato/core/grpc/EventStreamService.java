/*
 * Exposes event publishing, reading and topic management as four unary gRPC methods whose request
 * and response bodies are JSON text carried by a UTF-8 string marshaller. bindService registers
 * Publish, Read, CreateTopic and GetTopics under streamflow.EventStream, each bound to a handler
 * that pulls fields out of the request with small substring-based helpers and writes a hand-built
 * JSON reply. Publish and Read go to the optional publisher or reader when one was supplied and to
 * the EventLog otherwise; CreateTopic goes to a creator set through setTopicCreator when present;
 * GetTopics always reads the EventLog. Every handler turns any exception into an INTERNAL status
 * carrying the exception message.
 */
package com.cydato.core.grpc;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.EventReader;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.util.Preconditions;
import com.cydato.core.engine.EventLog;

import io.grpc.BindableService;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gRPC event stream service for event ingestion and reading.
 * Uses a lightweight JSON-over-gRPC approach with string marshallers.
 *
 * <p>Service methods:</p>
 * <ul>
 *   <li>{@code Publish} — unary: publishes a single event to a topic</li>
 *   <li>{@code Read} — unary: reads events from a topic and partition</li>
 *   <li>{@code CreateTopic} — unary: creates a new topic</li>
 *   <li>{@code GetTopics} — unary: returns the list of available topics</li>
 * </ul>
 *
 * <p>Service name: {@code streamflow.EventStream}</p>
 */
public class EventStreamService implements BindableService {

    private static final Logger log = LoggerFactory.getLogger(EventStreamService.class);

    /**
     * Also the prefix of every full method name, e.g. "streamflow.EventStream/Read", which is the
     * string AuthorizationInterceptor inspects for verbs and resource types.
     */
    private static final String SERVICE_NAME = "streamflow.EventStream";

    /**
     * Always present; besides being the fallback for Publish and Read it is the only source for
     * GetTopics and the default target for CreateTopic.
     */
    private final EventLog eventLog;
    /** Optional event publisher (may be null to use eventLog directly). */
    private final EventPublisher eventPublisher;
    /** Optional event reader (may be null to use eventLog directly). */
    private final EventReader eventReader;
    /** Optional topic creator (e.g. the controller); when null, topics are created in the eventLog. */
    private volatile java.util.function.BiConsumer<String, Integer> topicCreator;

    /**
     * Creates an EventStreamService with the given event log.
     * Publish and Read operations go directly to the EventLog.
     *
     * @param eventLog the event log
     */
    public EventStreamService(EventLog eventLog) {
        // Without publisher and reader, Publish and Read both go straight to the EventLog.
        this(eventLog, null, null);
    }

    /**
     * Creates an EventStreamService with optional publisher and reader.
     * When EventPublisher/EventReader are provided, gRPC Publish/Read will route
     * through them instead of the EventLog.
     *
     * @param eventLog       the event log (used for topic management)
     * @param eventPublisher optional event publisher
     * @param eventReader    optional event reader
     */
    public EventStreamService(EventLog eventLog, EventPublisher eventPublisher,
                              EventReader eventReader) {
        this.eventLog = Preconditions.requireNonNull(eventLog, "eventLog");
        // May be null; handlePublish and handleRead check these fields on every call rather than
        // once here.
        this.eventPublisher = eventPublisher;
        this.eventReader = eventReader;
    }

    /**
     * Routes CreateTopic through the given creator (such as the controller, whose callback then
     * creates the topic in the log) instead of creating it in the log directly.
     */
    public void setTopicCreator(java.util.function.BiConsumer<String, Integer> topicCreator) {
        // The field is volatile so a creator set after the server starts is seen by handler
        // threads on the next CreateTopic; passing null restores direct creation in the EventLog.
        this.topicCreator = topicCreator;
    }

    @Override
    public ServerServiceDefinition bindService() {
        // Each method is bound with asyncUnaryCall, so the handler receives the whole parsed
        // request string and must finish the observer itself, with onNext plus onCompleted or with
        // onError.
        return ServerServiceDefinition.builder(SERVICE_NAME)
                .addMethod(
                        methodDescriptor("Publish"),
                        ServerCalls.asyncUnaryCall((request, responseObserver) ->
                                handlePublish(request, responseObserver)))
                .addMethod(
                        methodDescriptor("Read"),
                        ServerCalls.asyncUnaryCall((request, responseObserver) ->
                                handleRead(request, responseObserver)))
                .addMethod(
                        methodDescriptor("CreateTopic"),
                        ServerCalls.asyncUnaryCall((request, responseObserver) ->
                                handleCreateTopic(request, responseObserver)))
                .addMethod(
                        methodDescriptor("GetTopics"),
                        ServerCalls.asyncUnaryCall((request, responseObserver) ->
                                handleGetTopics(request, responseObserver)))
                .build();
    }

    /**
     * Handles the Publish RPC.
     * Request JSON: {@code {"topic":"...","partition":0,"key":"...","payload":"base64..."}}
     * Response JSON: {@code {"offset":123}}; without {@code "partition"} the key picks it.
     *
     * <p>Routes through the EventPublisher when available. Falls back to direct
     * EventLog.append() otherwise.</p>
     */
    private void handlePublish(String request, StreamObserver<String> responseObserver) {
        try {
            // A missing or empty "topic" gives null, which is passed on unchanged to the builder
            // and to append.
            String topic = extractJsonString(request, "topic");
            // Without "partition" the event stays unassigned (-1), so the publisher hashes its key.
            int partition = request.contains("\"partition\":") ? extractJsonInt(request, "partition") : -1;
            String key = extractJsonString(request, "key");
            String payloadB64 = extractJsonString(request, "payload");

            // The basic decoder throws IllegalArgumentException on malformed Base64, which lands
            // in the catch below; no payload field means an empty body.
            byte[] payload = payloadB64 != null
                    ? java.util.Base64.getDecoder().decode(payloadB64)
                    : new byte[0];

            // Example: {"topic":"orders","key":"k1","payload":"aGk="} builds an event with
            // partition -1 and key "k1"; a missing key becomes "".
            StreamEvent event = StreamEvent.builder()
                    .topic(topic)
                    .type("grpc-publish")
                    .key(key != null ? key : "")
                    .payload(payload)
                    .partition(partition)
                    .build();

            // Prefer publishing through the EventPublisher
            java.util.concurrent.CompletableFuture<Long> future;
            // Only the publisher path has to map its EventMetadata to an offset; the EventLog path
            // already yields one, so both branches give the same future type for the reply below.
            if (eventPublisher != null) {
                future = eventPublisher.publish(event)
                        .thenApply(EventPublisher.EventMetadata::offset);
            } else {
                future = eventLog.append(topic, partition, event);
            }

            // The reply is sent from whichever thread completes the future, so the RPC stays open
            // until the publish finishes; failures inside the future take this path, while
            // failures building or submitting the event take the catch.
            future.whenComplete((offset, ex) -> {
                if (ex != null) {
                    log.error("Publish failed: {}", ex.getMessage(), ex);
                    responseObserver.onError(
                            Status.INTERNAL.withDescription("Publish failed: " + ex.getMessage())
                                    .asException());
                } else {
                    responseObserver.onNext("{\"offset\":" + offset + "}");
                    responseObserver.onCompleted();
                }
            });
        } catch (Exception e) {
            // Synchronous failures such as bad Base64, integer parse errors or an exception thrown
            // by publish or append themselves end here, before any future exists.
            log.error("Publish failed: {}", e.getMessage(), e);
            responseObserver.onError(
                    Status.INTERNAL.withDescription("Publish failed: " + e.getMessage())
                            .asException());
        }
    }

    /**
     * Handles the Read RPC.
     * Request JSON: {@code {"topic":"...","partition":0,"offset":0,"maxEvents":100}}
     * Response JSON: {@code {"events":[...],"count":N}}, each event with its headers
     *
     * <p>Routes through the EventReader when available. Falls back to direct
     * EventLog.read() otherwise.</p>
     */
    private void handleRead(String request, StreamObserver<String> responseObserver) {
        try {
            String topic = extractJsonString(request, "topic");
            int partition = extractJsonInt(request, "partition");
            long offset = extractJsonLong(request, "offset");
            int maxEvents = extractJsonInt(request, "maxEvents");

            // Both a missing field (parsed as 0) and a negative value fall back to 100 events;
            // offset and partition default to 0 when absent.
            if (maxEvents <= 0) {
                maxEvents = 100;
            }

            // Prefer reading through the EventReader
            java.util.List<StreamEvent> events;
            // Unlike Publish this path is synchronous: read returns the list directly, so the
            // handler thread waits for the reader or log before replying.
            if (eventReader != null) {
                events = eventReader.read(topic, partition, offset, maxEvents);
            } else {
                events = eventLog.read(topic, partition, offset, maxEvents);
            }

            // Build JSON response manually
            StringBuilder sb = new StringBuilder("{\"events\":[");
            for (int i = 0; i < events.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                StreamEvent e = events.get(i);
                // Id, key and header entries go through escape, the payload is Base64 text so it
                // needs none, and numeric fields are written bare.
                sb.append("{\"id\":\"").append(escape(e.getId()))
                        .append("\",\"key\":\"").append(escape(e.getKey()))
                        .append("\",\"offset\":").append(e.getOffset())
                        .append(",\"partition\":").append(e.getPartition())
                        .append(",\"timestamp\":").append(e.getTimestampEpochMillis())
                        .append(",\"payload\":\"").append(java.util.Base64.getEncoder().encodeToString(e.payloadDirect()))
                        .append("\",\"headers\":{").append(e.getHeaders().entrySet().stream()
                                .map(h -> "\"" + escape(h.getKey()) + "\":\"" + escape(h.getValue()) + "\"")
                                .collect(java.util.stream.Collectors.joining(",")))
                        .append("}}");
            }
            // An empty result gives {"events":[],"count":0}.
            sb.append("],\"count\":").append(events.size()).append('}');

            responseObserver.onNext(sb.toString());
            responseObserver.onCompleted();
        } catch (Exception e) {
            log.error("Read failed: {}", e.getMessage(), e);
            responseObserver.onError(
                    Status.INTERNAL.withDescription("Read failed: " + e.getMessage())
                            .asException());
        }
    }

    /**
     * Handles the CreateTopic RPC.
     * Request JSON: {@code {"topic":"...","partitions":3}}
     * Response JSON: {@code {"created":true,"topic":"..."}}
     */
    private void handleCreateTopic(String request, StreamObserver<String> responseObserver) {
        try {
            String topic = extractJsonString(request, "topic");
            int partitions = extractJsonInt(request, "partitions");

            // Zero, negative or missing partitions become 1, so {"topic":"t"} creates a
            // single-partition topic.
            if (partitions <= 0) {
                partitions = 1;
            }

            // When a creator is set the EventLog is not touched here, so the reply means only that
            // the creator returned without throwing.
            if (topicCreator != null) {
                topicCreator.accept(topic, partitions);
            } else {
                eventLog.createTopic(topic, partitions);
            }

            // A null topic is escaped to an empty string in the reply, giving
            // {"created":true,"topic":""}.
            responseObserver.onNext("{\"created\":true,\"topic\":\"" + escape(topic) + "\"}");
            responseObserver.onCompleted();
        } catch (Exception e) {
            log.error("CreateTopic failed: {}", e.getMessage(), e);
            responseObserver.onError(
                    Status.INTERNAL.withDescription("CreateTopic failed: " + e.getMessage())
                            .asException());
        }
    }

    /**
     * Handles the GetTopics RPC.
     * Request JSON: {@code {}}
     * Response JSON: {@code {"topics":["topic1","topic2",...]}}
     */
    private void handleGetTopics(String request, StreamObserver<String> responseObserver) {
        try {
            // Topics are read from the EventLog even when a topic creator or publisher is
            // configured.
            java.util.Set<String> topics = eventLog.getTopics();

            StringBuilder sb = new StringBuilder("{\"topics\":[");
            boolean first = true;
            // The first flag puts a comma before every name but the first, e.g. topics a and b
            // give {"topics":["a","b"]}.
            for (String t : topics) {
                if (!first) {
                    sb.append(',');
                }
                sb.append('"').append(escape(t)).append('"');
                first = false;
            }
            sb.append("]}");

            responseObserver.onNext(sb.toString());
            responseObserver.onCompleted();
        } catch (Exception e) {
            responseObserver.onError(
                    Status.INTERNAL.withDescription("GetTopics failed: " + e.getMessage())
                            .asException());
        }
    }

    // ---- Marshaller support ----

    /**
     * Creates a simple unary MethodDescriptor using String marshalling (JSON payloads).
     */
    private static MethodDescriptor<String, String> methodDescriptor(String methodName) {
        // Both marshallers are the same enum instance, and the full name is built as SERVICE_NAME
        // + "/" + methodName, the form the interceptor and ACL mapping parse.
        return MethodDescriptor.<String, String>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(SERVICE_NAME + "/" + methodName)
                .setRequestMarshaller(StringMarshaller.INSTANCE)
                .setResponseMarshaller(StringMarshaller.INSTANCE)
                .build();
    }

    /**
     * Simple UTF-8 String marshaller for JSON-over-gRPC.
     */
    private enum StringMarshaller implements MethodDescriptor.Marshaller<String> {
        /**
         * A single enum constant gives one shared, stateless marshaller instance.
         */
        INSTANCE;

        @Override
        public java.io.InputStream stream(String value) {
            return new java.io.ByteArrayInputStream(
                    value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }

        @Override
        public String parse(java.io.InputStream stream) {
            try {
                // readAllBytes buffers the whole message before decoding it as UTF-8; an
                // IOException is rethrown unchecked because Marshaller.parse declares no checked
                // exceptions.
                return new String(stream.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // ---- Simple JSON helpers ----

    /**
     * Extracts a string value for a given key from a simple JSON object
     * written without whitespace after the colon.
     */
    private static String extractJsonString(String json, String key) {
        // The pattern requires the value's opening quote right after the colon, e.g.
        // "topic":"orders" matches but "topic": "orders" does not and returns null.
        String search = "\"" + key + "\":\"";
        int idx = json.indexOf(search);
        if (idx < 0) {
            return null;
        }
        int start = idx + search.length();
        // The value ends at the next double quote character; an empty value ("key":"") gives null
        // because end equals start.
        int end = json.indexOf('"', start);
        return end > start ? json.substring(start, end) : null;
    }

    /**
     * Extracts an int value for a given key from a simple JSON object.
     */
    private static int extractJsonInt(String json, String key) {
        String search = "\"" + key + "\":";
        int idx = json.indexOf(search);
        if (idx < 0) {
            return 0;
        }
        int start = idx + search.length();
        int end = start;
        // Digits and minus signs are collected greedily, e.g. "partition":12} gives 12 and
        // "partition":-1 gives -1; a value starting with anything else, such as a space or quote,
        // gives 0.
        while (end < json.length() && (Character.isDigit(json.charAt(end))
                || json.charAt(end) == '-')) {
            end++;
        }
        // Values past the int range or stray minus signs such as "1-2" make parseInt throw
        // NumberFormatException, which the calling handler's catch returns as INTERNAL.
        return end > start ? Integer.parseInt(json.substring(start, end)) : 0;
    }

    /**
     * Extracts a long value for a given key from a simple JSON object.
     */
    private static long extractJsonLong(String json, String key) {
        String search = "\"" + key + "\":";
        int idx = json.indexOf(search);
        if (idx < 0) {
            return 0;
        }
        int start = idx + search.length();
        int end = start;
        while (end < json.length() && (Character.isDigit(json.charAt(end))
                || json.charAt(end) == '-')) {
            end++;
        }
        // Same scan as extractJsonInt but parsed as a long, so offsets beyond the int range are
        // accepted.
        return end > start ? Long.parseLong(json.substring(start, end)) : 0L;
    }

    /**
     * Escapes backslashes and double quotes in a string.
     */
    private static String escape(String s) {
        // Null becomes an empty string so the JSON builders can append optional fields such as the
        // key without their own checks.
        if (s == null) {
            return "";
        }
        // Backslashes are doubled before quotes are escaped so the backslash added for a quote is
        // not doubled again; e.g. a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
