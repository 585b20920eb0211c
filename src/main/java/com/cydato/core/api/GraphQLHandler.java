/*
 * Answers POST /graphql requests by parsing a brace-delimited query into fields, each with
 * optional quoted-string arguments and nested selections, and filling each top-level field from
 * registered resolvers. The request path is handle, which reads the JSON body, then executeQuery,
 * which strips the outer braces and calls parseFields; parseFields recurses into each
 * sub-selection. toJsonNode then shapes each resolver result, keeping only the requested entries
 * of maps. The two resolver maps are shared by all request threads and are unsynchronized
 * LinkedHashMaps, so resolvers should be registered before start.
 */
package com.cydato.core.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightweight GraphQL-like API handler for StreamFlow.
 * Implements a subset of GraphQL on top of the JDK HttpServer.
 *
 * <p>Fields are answered by resolvers registered through {@link #registerResolver}
 * and {@link #registerParamResolver}; unknown fields resolve to {@code null}.
 *
 * <p>Request format:
 * <pre>{@code POST /graphql
 * {"query": "{ topics }"}}</pre>
 *
 * <p>Response format:
 * <pre>{@code {"data": {"topics": [...]}}}</pre>
 */
public final class GraphQLHandler {

    private static final Logger log = LoggerFactory.getLogger(GraphQLHandler.class);
    /** Resolvers may answer records holding {@code java.time} values, hence the time module. */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

    /**
     * Used for fields without arguments, and for fields with arguments that have no matching
     * parameter resolver.
     */
    private final Map<String, Supplier<Object>> rootResolvers = new LinkedHashMap<>();
    /**
     * Consulted only when a field carries at least one parsed argument; the resolver receives the
     * argument name-to-value map.
     */
    private final Map<String, Function<Map<String, String>, Object>> paramResolvers = new LinkedHashMap<>();
    /**
     * Null until start is called, so stop does nothing before that.
     */
    private HttpServer server;

    public void registerResolver(String fieldName, Supplier<Object> resolver) {
        rootResolvers.put(fieldName, resolver);
    }

    public void registerParamResolver(String fieldName, Function<Map<String, String>, Object> resolver) {
        paramResolvers.put(fieldName, resolver);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/graphql", this::handle);
        // Each exchange runs on its own virtual thread, so executeQuery and the resolvers may run
        // concurrently.
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        log.info("GraphQL API started on port {}", port);
    }

    public void stop() {
        // A delay of zero stops the server without waiting for exchanges still in progress.
        if (server != null) { server.stop(0); log.info("GraphQL API stopped"); }
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Any other method, including GET, gets a 405 with a JSON error body.
        if (!"POST".equals(exchange.getRequestMethod())) {
            sendJson(exchange, 405, MAPPER.createObjectNode().put("error", "POST required"));
            return;
        }
        try {
            JsonNode body = MAPPER.readTree(exchange.getRequestBody());
            // A body without a query yields an empty data object, so the response is {"data":{}}.
            String query = body.has("query") ? body.get("query").asText() : "";
            ObjectNode result = MAPPER.createObjectNode();
            // Execute the query fields
            ObjectNode data = executeQuery(query);
            result.set("data", data);
            sendJson(exchange, 200, result);
        } catch (Exception e) {
            var error = MAPPER.createObjectNode();
            var errors = MAPPER.createArrayNode();
            // getMessage may be null, which produces "message": null.
            errors.add(MAPPER.createObjectNode().put("message", e.getMessage()));
            error.set("errors", errors);
            sendJson(exchange, 400, error);
        }
    }

    public ObjectNode executeQuery(String query) {
        ObjectNode data = MAPPER.createObjectNode();
        // Strip braces and whitespace
        query = query.strip();
        // Only one brace is removed on each side, so "{ a { b } }" becomes "a { b }" and the inner
        // selection is kept.
        if (query.startsWith("{")) query = query.substring(1);
        if (query.endsWith("}")) query = query.substring(0, query.length() - 1);
        query = query.strip();

        // Split into top-level fields
        var fields = parseFields(query);
        for (var field : fields) {
            // For example, topic(name:"x") with a parameter resolver calls it with {name=x}.
            // Without arguments, or without a parameter resolver, the field falls through to the
            // root resolver.
            if (!field.args.isEmpty() && paramResolvers.containsKey(field.name)) {
                Object resolved = paramResolvers.get(field.name).apply(field.args);
                data.set(field.name, toJsonNode(resolved, field.subFields));
            } else if (rootResolvers.containsKey(field.name)) {
                Object resolved = rootResolvers.get(field.name).get();
                data.set(field.name, toJsonNode(resolved, field.subFields));
            } else {
                // Unknown fields produce a null value rather than an error.
                data.putNull(field.name);
            }
        }
        return data;
    }

    /**
     * A field without arguments or a sub-selection holds empty immutable collections, never null.
     */
    private record QueryField(String name, Map<String, String> args, List<QueryField> subFields) {}

    private List<QueryField> parseFields(String query) {
        var fields = new ArrayList<QueryField>();
        int i = 0;
        while (i < query.length()) {
            // Skip whitespace
            while (i < query.length() && Character.isWhitespace(query.charAt(i))) i++;
            if (i >= query.length()) break;

            // Read field name
            int nameStart = i;
            while (i < query.length() && (Character.isLetterOrDigit(query.charAt(i)) || query.charAt(i) == '_')) i++;
            String name = query.substring(nameStart, i).strip();
            // Characters that cannot start a name, such as commas or a '(' left unconsumed, are
            // skipped one at a time, so "a, b" yields fields a and b.
            if (name.isEmpty()) { i++; continue; }

            // Check for arguments
            Map<String, String> args = Map.of();
            while (i < query.length() && Character.isWhitespace(query.charAt(i))) i++;
            if (i < query.length() && query.charAt(i) == '(') {
                // The argument list ends at the first ')'. If there is none, argEnd is -1, no
                // arguments are read, and the '(' is skipped later as a stray character.
                int argEnd = query.indexOf(')', i);
                if (argEnd > i) {
                    String argsStr = query.substring(i + 1, argEnd);
                    args = parseArgs(argsStr);
                    i = argEnd + 1;
                }
            }

            // Check for sub-selection
            List<QueryField> subFields = List.of();
            while (i < query.length() && Character.isWhitespace(query.charAt(i))) i++;
            if (i < query.length() && query.charAt(i) == '{') {
                // Depth counting finds the matching brace. For "a { b { c } } d", the scan stops
                // just past the outer '}', " b { c } " is parsed recursively, and then d is read.
                int depth = 1; int start = i + 1; i++;
                while (i < query.length() && depth > 0) {
                    if (query.charAt(i) == '{') depth++;
                    else if (query.charAt(i) == '}') depth--;
                    i++;
                }
                subFields = parseFields(query.substring(start, i - 1));
            }

            fields.add(new QueryField(name, args, subFields));
        }
        return fields;
    }

    private Map<String, String> parseArgs(String argsStr) {
        var args = new LinkedHashMap<String, String>();
        // Only key:"value" pairs with non-empty double-quoted values match. Numbers and unquoted
        // or empty values are dropped, and a repeated key keeps its last value.
        var p = Pattern.compile("(\\w+)\\s*:\\s*\"([^\"]+)\"");
        var m = p.matcher(argsStr);
        while (m.find()) args.put(m.group(1), m.group(2));
        return args;
    }

    @SuppressWarnings("unchecked")
    private JsonNode toJsonNode(Object obj, List<QueryField> requestedFields) {
        if (obj == null) return MAPPER.nullNode();
        if (obj instanceof List<?> list) {
            var arr = MAPPER.createArrayNode();
            // Every element is shaped with the same selection, so each map in a list is filtered
            // the same way.
            for (Object item : list) arr.add(toJsonNode(item, requestedFields));
            return arr;
        }
        if (obj instanceof Map<?, ?> map) {
            var node = MAPPER.createObjectNode();
            var m = (Map<String, Object>) map;
            // Without a sub-selection every entry is included; otherwise only the requested fields
            if (requestedFields.isEmpty()) {
                // Values here are serialized whole by Jackson, so nested maps are not filtered.
                for (var entry : m.entrySet()) node.set(entry.getKey(), MAPPER.valueToTree(entry.getValue()));
            } else {
                for (var field : requestedFields) {
                    Object value = m.get(field.name);
                    // A requested key that is missing or maps to null is omitted. Unknown
                    // top-level fields, by contrast, are emitted as null.
                    if (value != null) node.set(field.name, toJsonNode(value, field.subFields));
                }
            }
            return node;
        }
        // Records, strings and other objects are serialized whole, and any sub-selection on them
        // is ignored.
        return MAPPER.valueToTree(obj);
    }

    private void sendJson(HttpExchange exchange, int status, JsonNode body) throws IOException {
        // Serializing first gives the exact byte count that the fixed-length response header
        // needs.
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        // The headers and length must be sent before the body is written; closing the stream
        // completes the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(bytes); }
    }
}
