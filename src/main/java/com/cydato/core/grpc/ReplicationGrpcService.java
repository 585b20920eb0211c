/*
 * Serves three unary Raft RPCs over gRPC, where each request and response is one UTF-8 string
 * holding flat JSON-style text. bindService registers AppendEntries, RequestVote and
 * InstallSnapshot, and each call is routed to its handle method. That method pulls its fields out
 * of the text with extractLong and extractString, calls the matching RaftRpcHandler method, and
 * returns that method's string as the response body. Any exception becomes an INTERNAL status
 * whose description starts with the RPC name. All calls share the single handler given at
 * construction.
 */
package com.cydato.core.grpc;

import com.cydato.common.util.Preconditions;

import io.grpc.BindableService;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationGrpcService implements BindableService {

    private static final Logger log = LoggerFactory.getLogger(ReplicationGrpcService.class);
    private static final String SERVICE_NAME = "streamflow.Replication";

    private final RaftRpcHandler handler;

    public ReplicationGrpcService(RaftRpcHandler handler) {
        this.handler = Preconditions.requireNonNull(handler, "handler");
    }

    @Override
    public ServerServiceDefinition bindService() {
        return ServerServiceDefinition.builder(SERVICE_NAME)
                .addMethod(
                        methodDescriptor("AppendEntries"),
                        ServerCalls.asyncUnaryCall((request, responseObserver) ->
                                handleAppendEntries(request, responseObserver)))
                .addMethod(
                        methodDescriptor("RequestVote"),
                        ServerCalls.asyncUnaryCall((request, responseObserver) ->
                                handleRequestVote(request, responseObserver)))
                .addMethod(
                        methodDescriptor("InstallSnapshot"),
                        ServerCalls.asyncUnaryCall((request, responseObserver) ->
                                handleInstallSnapshot(request, responseObserver)))
                .build();
    }

    private void handleAppendEntries(String request, StreamObserver<String> responseObserver) {
        try {
            // Missing keys do not fail the call. extractLong yields 0 and extractString yields
            // null, so a request without "term" reaches the handler as term 0.
            long term = extractLong(request, "term");
            String leaderId = extractString(request, "leaderId");
            long prevLogIndex = extractLong(request, "prevLogIndex");
            long prevLogTerm = extractLong(request, "prevLogTerm");
            long leaderCommit = extractLong(request, "leaderCommit");
            // extractString only finds a quoted value. An inline array such as "entries":[...]
            // does not match the search text, so it is seen as null and replaced by "[]", as is an
            // empty string.
            String entries = extractString(request, "entries");

            // The handler's string goes back unchanged, so its response format is entirely the
            // handler's choice.
            String response = handler.handleAppendEntries(
                    term, leaderId, prevLogIndex, prevLogTerm, leaderCommit,
                    entries != null ? entries : "[]");

            responseObserver.onNext(response);
            responseObserver.onCompleted();
        } catch (Exception e) {
            log.error("AppendEntries failed: {}", e.getMessage(), e);
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("AppendEntries failed: " + e.getMessage())
                            .asException());
        }
    }

    private void handleRequestVote(String request, StreamObserver<String> responseObserver) {
        try {
            long term = extractLong(request, "term");
            String candidateId = extractString(request, "candidateId");
            long lastLogIndex = extractLong(request, "lastLogIndex");
            long lastLogTerm = extractLong(request, "lastLogTerm");

            String response = handler.handleRequestVote(
                    term, candidateId, lastLogIndex, lastLogTerm);

            responseObserver.onNext(response);
            responseObserver.onCompleted();
        } catch (Exception e) {
            log.error("RequestVote failed: {}", e.getMessage(), e);
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("RequestVote failed: " + e.getMessage())
                            .asException());
        }
    }

    private void handleInstallSnapshot(String request, StreamObserver<String> responseObserver) {
        try {
            long term = extractLong(request, "term");
            String leaderId = extractString(request, "leaderId");
            // As with entries, the snapshot must arrive as a quoted, escaped string; anything else
            // becomes "{}".
            String snapshotJson = extractString(request, "snapshot");

            String response = handler.handleInstallSnapshot(
                    term, leaderId, snapshotJson != null ? snapshotJson : "{}");

            responseObserver.onNext(response);
            responseObserver.onCompleted();
        } catch (Exception e) {
            log.error("InstallSnapshot failed: {}", e.getMessage(), e);
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("InstallSnapshot failed: " + e.getMessage())
                            .asException());
        }
    }

    /**
     * Full names take the form "streamflow.Replication/<method>". Clients must use the same names
     * and plain UTF-8 string marshalling, or the call will not reach these handlers.
     */
    private static MethodDescriptor<String, String> methodDescriptor(String methodName) {
        return MethodDescriptor.<String, String>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(SERVICE_NAME + "/" + methodName)
                .setRequestMarshaller(StringMarshaller.INSTANCE)
                .setResponseMarshaller(StringMarshaller.INSTANCE)
                .build();
    }

    // ---- JSON helpers (lightweight, no external dep) ----

    private static String extractString(String json, String key) {
        // Matches only the compact form "key":" with no whitespace and takes the first occurrence
        // anywhere in the text, including nested objects. The value ends at the next unescaped quote
        // and its escapes are decoded; an empty or unterminated value returns null.
        String search = "\"" + key + "\":\"";
        int idx = json.indexOf(search);
        if (idx < 0) return null;
        int start = idx + search.length();
        StringBuilder sb = new StringBuilder();
        int i = start;
        // A quote that follows a backslash is consumed inside the escape branch and appended
        // through the default case, so only an unescaped quote ends the value.
        while (i < json.length() && json.charAt(i) != '"') {
            char c = json.charAt(i++);
            if (c == '\\' && i < json.length()) {
                char e = json.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 <= json.length()) {
                            sb.append((char) Integer.parseInt(json.substring(i, i + 4), 16));
                            i += 4;
                        }
                        break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        if (i >= json.length()) return null;
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Like extractString, this matches only the compact "key": form at its first occurrence. For
     * example, {"term":42} reads the digits "42" and returns 42.
     */
    private static long extractLong(String json, String key) {
        String search = "\"" + key + "\":";
        int idx = json.indexOf(search);
        // A missing key returns 0, which looks the same as an explicit 0.
        if (idx < 0) return 0;
        int start = idx + search.length();
        int end = start;
        // The scan accepts digits and '-' anywhere, so "4-2" or a lone "-" reaches Long.parseLong
        // and throws. A fraction stops at the dot (3.7 gives 3), and a quoted number gives 0.
        while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '-')) {
            end++;
        }
        return end > start ? Long.parseLong(json.substring(start, end)) : 0;
    }

    // ---- String marshaller ----

    private enum StringMarshaller implements MethodDescriptor.Marshaller<String> {
        INSTANCE;

        @Override
        public InputStream stream(String value) {
            // Requests and responses are always plain UTF-8 bytes with no framing; parse reads the
            // whole stream.
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String parse(InputStream stream) {
            try {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // Wrapping the IOException as unchecked is required because Marshaller.parse
                // declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    // ---- Handler interface ----

    public interface RaftRpcHandler {
        /**
         * Number arguments come from extractLong and may be 0 when a field was absent; string
         * arguments may be null, apart from entriesJson and snapshotJson, which get defaults.
         */
        String handleAppendEntries(long term, String leaderId, long prevLogIndex,
                                   long prevLogTerm, long leaderCommit, String entriesJson);
        String handleRequestVote(long term, String candidateId,
                                 long lastLogIndex, long lastLogTerm);
        String handleInstallSnapshot(long term, String leaderId, String snapshotJson);
    }
}
