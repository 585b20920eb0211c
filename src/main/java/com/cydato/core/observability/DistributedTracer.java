package com.cydato.core.observability;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * W3C TraceContext-compatible distributed tracing for StreamFlow.
 *
 * <p><b>Architecture Role:</b> Provides zero-dependency distributed tracing by
 * propagating {@code traceparent} headers through message headers.
 * Compatible with the W3C TraceContext format without
 * requiring OpenTelemetry SDK dependencies.</p>
 *
 * <p><b>Trace Propagation Model:</b>
 * <pre>
 *   Source ──► Transform ──► Enrichment ──► Agent ──► Sink
 *     │            │             │            │         │
 *     └── same trace-id ────────────────────────────────┘
 *           new span-id per hop
 * </pre>
 * </p>
 *
 * <p><b>Header Format (W3C TraceContext):</b>
 * <ul>
 *   <li>{@code traceparent}: {@code {version}-{traceId}-{spanId}-{traceFlags}}</li>
 *   <li>{@code tracestate}: Vendor-specific key-value pairs</li>
 * </ul>
 * </p>
 */
public final class DistributedTracer {

    /** W3C traceparent header key */
    static final String TRACEPARENT = "traceparent";
    /** W3C tracestate header key */
    static final String TRACESTATE = "tracestate";
    /** StreamFlow-specific span ID header (for fast access) */
    static final String SPAN_ID_HEADER = "x-streamflow-span-id";
    /** StreamFlow-specific trace ID header (for fast access) */
    static final String TRACE_ID_HEADER = "x-streamflow-trace-id";
    /** StreamFlow-specific span name header */
    static final String SPAN_NAME_HEADER = "x-streamflow-span-name";

    /** W3C version field */
    private static final String VERSION = "00";
    /** W3C trace flags — sampled bit set */
    private static final String FLAGS_SAMPLED = "01";

    /**
     * HexFormat.of() gives lowercase hex with no separators. 16 bytes become 32 characters and 8
     * bytes become 16, the lengths parseTraceparent requires.
     */
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Shared across all callers and threads; SecureRandom supports concurrent use.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private DistributedTracer() {
        // Static utility — no instances
    }

    // ── Public API ────────────────────────────────────────────────────

    /**
     * Starts a new trace at a source operation.
     *
     * <p>Generates a fresh 128-bit trace ID and a 64-bit span ID,
     * then wraps them in W3C-compliant headers.</p>
     *
     * @param sourceName the source connector/operation name
     * @return headers map containing all trace context headers
     * @throws IllegalArgumentException if sourceName is null or blank
     */
    public static Map<String, String> startTrace(String sourceName) {
        return startTrace(sourceName, generateTraceId(), generateSpanId());
    }

    /**
     * Starts a new trace at a source operation under the given IDs, such as those of the span
     * exported for it, wrapped in W3C-compliant headers.
     *
     * @throws IllegalArgumentException if sourceName is null or blank
     */
    public static Map<String, String> startTrace(String sourceName, String traceId, String spanId) {
        if (sourceName == null || sourceName.isBlank()) {
            throw new IllegalArgumentException("sourceName must not be null or blank");
        }

        String traceparent = generateTraceparent(traceId, spanId);

        Map<String, String> headers = new HashMap<>();
        headers.put(TRACEPARENT, traceparent);
        // The source name becomes the first streamflow tracestate entry. Each later continueTrace
        // call keeps it behind its own entry.
        headers.put(TRACESTATE, "streamflow=" + sourceName);
        headers.put(TRACE_ID_HEADER, traceId);
        headers.put(SPAN_ID_HEADER, spanId);
        headers.put(SPAN_NAME_HEADER, sourceName);

        // Map.copyOf returns an immutable map, so callers that need extra headers must copy it.
        return Map.copyOf(headers);
    }

    /**
     * Continues an existing trace at an intermediate or terminal operation.
     *
     * <p>Extracts the trace ID from parent headers, generates a new span ID,
     * and returns updated context with parent-child relationship.</p>
     *
     * @param parentHeaders headers from the upstream operation
     * @param spanName      name of the current span
     * @return headers map with updated trace context
     * @throws IllegalArgumentException if parentHeaders is null or spanName is blank
     */
    public static Map<String, String> continueTrace(Map<String, String> parentHeaders,
                                                     String spanName) {
        if (parentHeaders == null) {
            throw new IllegalArgumentException("parentHeaders must not be null");
        }
        if (spanName == null || spanName.isBlank()) {
            throw new IllegalArgumentException("spanName must not be null or blank");
        }

        // Extract trace ID from parent — prefer traceparent, fall back to streamflow header
        String traceId;
        String parentSpanId;

        // A traceparent that parses wins over x-streamflow-trace-id. Only a missing or malformed
        // traceparent falls back to the StreamFlow headers.
        String parentTraceparent = parentHeaders.get(TRACEPARENT);
        if (parentTraceparent != null) {
            TraceContext ctx = parseTraceparent(parentTraceparent);
            if (ctx != null) {
                traceId = ctx.traceId();
                parentSpanId = ctx.spanId();
            } else {
                // Malformed traceparent — use the streamflow header, or a new trace ID
                traceId = parentHeaders.getOrDefault(TRACE_ID_HEADER, generateTraceId());
                parentSpanId = parentHeaders.get(SPAN_ID_HEADER);
            }
        } else {
            // No traceparent — use the streamflow header, or a new trace ID
            traceId = parentHeaders.getOrDefault(TRACE_ID_HEADER, generateTraceId());
            parentSpanId = parentHeaders.get(SPAN_ID_HEADER);
        }

        String newSpanId = generateSpanId();
        // The parent's version and flags are not carried over. The new traceparent is always
        // version 00 with the sampled flag.
        String traceparent = generateTraceparent(traceId, newSpanId);

        // Build tracestate with streamflow vendor entry
        String parentTracestate = parentHeaders.getOrDefault(TRACESTATE, "");
        // The new entry goes first and the parent's entries follow unchanged, so each hop adds one
        // streamflow entry. Example: startTrace("src") followed by continueTrace(..., "enrich")
        // gives "streamflow=enrich,streamflow=src".
        String tracestate = "streamflow=" + spanName;
        if (!parentTracestate.isBlank()) {
            // Append parent tracestate after the new entry
            tracestate = tracestate + "," + parentTracestate;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put(TRACEPARENT, traceparent);
        headers.put(TRACESTATE, tracestate);
        headers.put(TRACE_ID_HEADER, traceId);
        headers.put(SPAN_ID_HEADER, newSpanId);
        headers.put(SPAN_NAME_HEADER, spanName);
        // Set only when a parent span ID was found. A hop with no usable parent carries no
        // parent-span header.
        if (parentSpanId != null) {
            headers.put("x-streamflow-parent-span-id", parentSpanId);
        }

        return Map.copyOf(headers);
    }

    /**
     * Extracts the trace ID from headers.
     *
     * @param headers the headers map (may be null)
     * @return the trace ID, or null if not present
     */
    public static String extractTraceId(Map<String, String> headers) {
        if (headers == null) return null;

        // Prefer StreamFlow-specific header
        String direct = headers.get(TRACE_ID_HEADER);
        // This checks the StreamFlow header before traceparent, which is the reverse of the order
        // continueTrace uses.
        if (direct != null) {
            return direct;
        }

        // Fall back to traceparent (W3C standard)
        String traceparent = headers.get(TRACEPARENT);
        if (traceparent != null) {
            TraceContext ctx = parseTraceparent(traceparent);
            return ctx != null ? ctx.traceId() : null;
        }

        return null;
    }

    /**
     * Extracts the span ID from headers.
     *
     * @param headers the headers map (may be null)
     * @return the span ID, or null if not present
     */
    public static String extractSpanId(Map<String, String> headers) {
        if (headers == null) return null;

        // Prefer StreamFlow-specific header
        String direct = headers.get(SPAN_ID_HEADER);
        // Same lookup order as extractTraceId.
        if (direct != null) {
            return direct;
        }

        // Fall back to traceparent (W3C standard)
        String traceparent = headers.get(TRACEPARENT);
        if (traceparent != null) {
            TraceContext ctx = parseTraceparent(traceparent);
            return ctx != null ? ctx.spanId() : null;
        }

        return null;
    }

    /**
     * Generates a W3C traceparent header string.
     *
     * <p>Format: {@code {version}-{traceId}-{spanId}-{flags}}</p>
     * <p>Example: {@code 00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01}</p>
     *
     * @param traceId 128-bit trace ID as 32-char hex string
     * @param spanId  64-bit span ID as 16-char hex string
     * @return the W3C traceparent string
     */
    public static String generateTraceparent(String traceId, String spanId) {
        // version-traceId-spanId-flags (always marked as sampled)
        return VERSION + "-" + traceId + "-" + spanId + "-" + FLAGS_SAMPLED;
    }

    /**
     * Parses a W3C traceparent header into a TraceContext.
     *
     * <p>Validates the format:
     * <ul>
     *   <li>Version: 2 hex chars</li>
     *   <li>Trace ID: 32 hex chars (128 bits)</li>
     *   <li>Span ID: 16 hex chars (64 bits)</li>
     *   <li>Flags: 2 hex chars</li>
     * </ul>
     * </p>
     *
     * @param traceparent the traceparent header value
     * @return parsed TraceContext or null if malformed
     */
    public static TraceContext parseTraceparent(String traceparent) {
        if (traceparent == null || traceparent.isBlank()) {
            return null;
        }

        String[] parts = traceparent.split("-");
        // Expect exactly 4 parts: version, traceId, spanId, flags
        if (parts.length != 4) {
            return null;
        }

        String version = parts[0];
        String traceId = parts[1];
        String spanId = parts[2];
        String flags = parts[3];

        // Version must be 2 hex chars
        if (version.length() != 2 || !isHex(version)) {
            return null;
        }

        // Trace ID must be 32 hex chars (128 bits)
        if (traceId.length() != 32 || !isHex(traceId)) {
            return null;
        }

        // Span ID must be 16 hex chars (64 bits)
        if (spanId.length() != 16 || !isHex(spanId)) {
            return null;
        }

        // Flags must be 2 hex chars
        if (flags.length() != 2 || !isHex(flags)) {
            return null;
        }

        // Fields are stored as received, including case. isHex accepts uppercase, while generated
        // IDs are lowercase.
        return new TraceContext(version, traceId, spanId, flags);
    }

    // ── Internal Types ────────────────────────────────────────────────

    /**
     * Represents a parsed W3C trace context.
     *
     * @param version  W3C version field (usually "00")
     * @param traceId  128-bit trace identifier (32 hex chars)
     * @param spanId   64-bit span identifier (16 hex chars)
     * @param flags    trace flags (e.g., "01" = sampled)
     */
    public record TraceContext(
            String version,
            String traceId,
            String spanId,
            String flags) {

        /** Returns true if this trace is marked as sampled */
        public boolean isSampled() {
            return FLAGS_SAMPLED.equals(flags);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────

    /** Generates a cryptographically random 128-bit trace ID. */
    static String generateTraceId() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HEX.formatHex(bytes);
    }

    /** Generates a cryptographically random 64-bit span ID. */
    static String generateSpanId() {
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        return HEX.formatHex(bytes);
    }

    /** Checks if a string contains only hex characters (a-f, A-F, 0-9). */
    private static boolean isHex(String s) {
        // An empty string returns true. Every caller checks the length first, so that case never
        // decides a result.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                return false;
            }
        }
        return true;
    }
}
