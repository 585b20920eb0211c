package com.cydato.core.observability;

import com.cydato.common.util.Preconditions;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.DoubleHistogram;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.LongUpDownCounter;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Foundational observability (metrics + tracing) for StreamFlow.
 * Wraps the OpenTelemetry API with domain-specific instruments.
 *
 * <h3>Usage</h3>
 * <pre>
 *   // Backed by the global OpenTelemetry instance. In tests, use noop():
 *   StreamFlowMetrics metrics = StreamFlowMetrics.create();
 *
 *   // Record a publish operation
 *   metrics.recordPublish("my-topic", 0, 100, 5_000_000L);
 *
 *   // Trace a block of work
 *   metrics.traced("publish-batch", () -> {
 *       // work here
 *   });
 * </pre>
 *
 * <p>All instruments are created once in the constructor from the single
 * {@link Meter} and {@link Tracer}.</p>
 */
public final class StreamFlowMetrics {

    /**
     * Both the tracer and the meter below are obtained under this one scope name, so spans and
     * metrics from this class are reported under the same scope.
     */
    private static final Logger log = LoggerFactory.getLogger(StreamFlowMetrics.class);

    private static final String INSTRUMENTATION_SCOPE = "streamflow";

    // -------------------------------------------------------------------------
    // Attribute keys — reused across all metric recordings.
    // -------------------------------------------------------------------------

    public static final AttributeKey<String> ATTR_TOPIC = AttributeKey.stringKey("streamflow.topic");
    /**
     * Partition uses a long-valued key, so the int arguments of the record methods are widened
     * with a cast before it is attached.
     */
    public static final AttributeKey<Long>   ATTR_PARTITION = AttributeKey.longKey("streamflow.partition");

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private final Tracer tracer;

    // Counters
    private final LongCounter eventsPublished;
    private final LongCounter eventsConsumed;
    private final LongCounter batchesCommitted;
    private final LongCounter bytesWritten;
    private final LongCounter bytesRead;
    private final LongCounter replicationEntries;
    private final LongCounter slotsMigrated;

    // Histograms
    private final DoubleHistogram publishLatencyMs;
    private final DoubleHistogram consumeLatencyMs;
    private final DoubleHistogram batchCommitLatencyMs;
    private final DoubleHistogram fsyncLatencyMs;
    private final DoubleHistogram migrationLatencyMs;

    // Up-down counters
    private final LongUpDownCounter activeConsumers;
    private final LongUpDownCounter inFlightBatches;
    private final LongUpDownCounter partitionsAssigned;

    // Meter for registering gauge callbacks externally
    private final Meter meter;

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    private StreamFlowMetrics(OpenTelemetry openTelemetry) {
        // Checked first, so a null argument fails before any instrument is registered.
        Preconditions.requireNonNull(openTelemetry, "openTelemetry");

        // Every instrument below comes from this one meter and is built once per instance; a
        // second instance asks the same meter for the same names again.
        this.tracer = openTelemetry.getTracer(INSTRUMENTATION_SCOPE);
        this.meter = openTelemetry.getMeter(INSTRUMENTATION_SCOPE);

        // --- Counters ---
        this.eventsPublished = meter.counterBuilder("streamflow.events_published")
                .setDescription("Total events published")
                .setUnit("{events}")
                .build();

        this.eventsConsumed = meter.counterBuilder("streamflow.events_consumed")
                .setDescription("Total events consumed")
                .setUnit("{events}")
                .build();

        this.batchesCommitted = meter.counterBuilder("streamflow.batches_committed")
                .setDescription("Total batches committed")
                .setUnit("{batches}")
                .build();

        // "By" is the UCUM code for bytes; units in curly braces are unitless count annotations.
        this.bytesWritten = meter.counterBuilder("streamflow.bytes_written")
                .setDescription("Total bytes written")
                .setUnit("By")
                .build();

        this.bytesRead = meter.counterBuilder("streamflow.bytes_read")
                .setDescription("Total bytes read")
                .setUnit("By")
                .build();

        this.replicationEntries = meter.counterBuilder("streamflow.replication_entries")
                .setDescription("Total replication log entries sent")
                .setUnit("{entries}")
                .build();

        this.slotsMigrated = meter.counterBuilder("streamflow.slots_migrated")
                .setDescription("Total slots moved by completed migrations")
                .setUnit("{slots}")
                .build();

        // --- Histograms ---
        this.publishLatencyMs = meter.histogramBuilder("streamflow.publish_latency_ms")
                .setDescription("Publish latency in milliseconds")
                .setUnit("ms")
                .build();

        this.consumeLatencyMs = meter.histogramBuilder("streamflow.consume_latency_ms")
                .setDescription("Consume latency in milliseconds")
                .setUnit("ms")
                .build();

        this.batchCommitLatencyMs = meter.histogramBuilder("streamflow.batch_commit_latency_ms")
                .setDescription("Batch commit latency in milliseconds")
                .setUnit("ms")
                .build();

        this.fsyncLatencyMs = meter.histogramBuilder("streamflow.fsync_latency_ms")
                .setDescription("Fsync latency in milliseconds")
                .setUnit("ms")
                .build();

        this.migrationLatencyMs = meter.histogramBuilder("streamflow.migration_latency_ms")
                .setDescription("Slot migration duration in milliseconds")
                .setUnit("ms")
                .build();

        // --- Up-down counters ---
        this.activeConsumers = meter.upDownCounterBuilder("streamflow.active_consumers")
                .setDescription("Number of active consumers")
                .setUnit("{consumers}")
                .build();

        this.inFlightBatches = meter.upDownCounterBuilder("streamflow.in_flight_batches")
                .setDescription("Number of in-flight batches")
                .setUnit("{batches}")
                .build();

        this.partitionsAssigned = meter.upDownCounterBuilder("streamflow.partitions_assigned")
                .setDescription("Number of partitions assigned to this node")
                .setUnit("{partitions}")
                .build();

        log.info("StreamFlowMetrics initialized with instrumentation scope '{}'", INSTRUMENTATION_SCOPE);
    }

    /**
     * Creates a StreamFlowMetrics instance backed by the global OpenTelemetry
     * instance. For a no-op instance, use {@link #noop()}.
     *
     * @return a new StreamFlowMetrics instance
     */
    public static StreamFlowMetrics create() {
        // Reads the global at call time, so any global registration has to happen before this call
        // for these instruments to reach it.
        return new StreamFlowMetrics(GlobalOpenTelemetry.get());
    }

    /**
     * Initializes OTLP export with the given configuration, then creates a
     * StreamFlowMetrics instance backed by the global OpenTelemetry instance.
     *
     * @param config the OTLP configuration
     * @return a new StreamFlowMetrics instance
     */
    public static StreamFlowMetrics createWithOtlp(OtlpTelemetryInitializer.Config config) {
        // Order matters: initialization has to finish before create() reads the global instance.
        OtlpTelemetryInitializer.initialize(config);
        return create();
    }

    /**
     * Creates a no-op metrics instance for testing. All metric recordings are
     * silently discarded and spans are no-ops. No SDK is required.
     *
     * @return a no-op StreamFlowMetrics instance
     */
    public static StreamFlowMetrics noop() {
        // The no-op tracer and meter discard every recording, but the preconditions in each method
        // still run, so invalid arguments throw in tests too.
        return new StreamFlowMetrics(OpenTelemetry.noop());
    }

    // -------------------------------------------------------------------------
    // Tracing — span starters
    // -------------------------------------------------------------------------

    /**
     * Starts a new span for the given operation name using the default span kind.
     *
     * @param operationName the span name (e.g. "event-log.publish")
     * @return a new Span (caller must call {@code span.end()} when done)
     */
    public Span startSpan(String operationName) {
        // A blank name throws before any span exists. The span is started but not made current, so
        // spans begun inside the caller's block do not become its children unless the caller makes
        // it current.
        Preconditions.requireNonBlank(operationName, "operationName");
        return tracer.spanBuilder(operationName).startSpan();
    }

    /**
     * Starts a new span with a specific {@link SpanKind}.
     *
     * @param operationName the span name
     * @param kind          the span kind (e.g. {@link SpanKind#CLIENT},
     *                      {@link SpanKind#SERVER})
     * @return a new Span (caller must call {@code span.end()} when done)
     */
    public Span startSpan(String operationName, SpanKind kind) {
        Preconditions.requireNonBlank(operationName, "operationName");
        Preconditions.requireNonNull(kind, "kind");
        // A null kind throws before a span is built; the name is checked first.
        return tracer.spanBuilder(operationName).setSpanKind(kind).startSpan();
    }

    // -------------------------------------------------------------------------
    // Accessors for external gauge registration
    // -------------------------------------------------------------------------

    /**
     * Returns the underlying {@link Meter} for external registration of
     * observable gauges.
     *
     * @return the Meter instance
     */
    public Meter getMeter() {
        // Gauges registered through this meter share the same scope as the instruments built here.
        return meter;
    }

    /**
     * Registers a dynamic shard count gauge that reads from the supplier at
     * collection time.
     */
    public void registerShardCountGauge(Supplier<Long> supplier) {
        Preconditions.requireNonNull(supplier, "supplier");
        // The callback runs at every metric collection, not at registration. A supplier returning
        // null throws a NullPointerException on unboxing inside the callback. The returned gauge
        // handle is not kept, so this class cannot unregister it.
        meter.gaugeBuilder("streamflow.shard_count")
                .setDescription("Number of active shards")
                .setUnit("{shards}")
                .ofLongs()
                .buildWithCallback(measurement -> measurement.record(supplier.get()));
    }

    /**
     * Registers a dynamic off-heap bytes usage gauge that reads from the supplier
     * at collection time.
     */
    public void registerOffHeapBytesUsedGauge(Supplier<Long> supplier) {
        Preconditions.requireNonNull(supplier, "supplier");
        // Same collection-time rules as the shard count gauge: the supplier runs on every
        // collection and must not return null.
        meter.gaugeBuilder("streamflow.off_heap_bytes_used")
                .setDescription("Off-heap memory bytes currently in use")
                .setUnit("By")
                .ofLongs()
                .buildWithCallback(measurement -> measurement.record(supplier.get()));
    }

    // -------------------------------------------------------------------------
    // Domain recording methods
    // -------------------------------------------------------------------------

    /**
     * Returns the active consumers up-down counter for external manipulation.
     */
    public LongUpDownCounter getActiveConsumers() {
        // Callers own the balance of increments and decrements; nothing here ever resets the
        // value.
        return activeConsumers;
    }

    /**
     * Returns the in-flight batches up-down counter for external manipulation.
     */
    public LongUpDownCounter getInFlightBatches() {
        return inFlightBatches;
    }

    /**
     * Returns the partitions assigned up-down counter for external manipulation.
     */
    public LongUpDownCounter getPartitionsAssigned() {
        return partitionsAssigned;
    }

    /**
     * Records a successful publish operation.
     *
     * @param topic          the topic name
     * @param partition      the partition ID
     * @param eventCount     the number of events in this publish
     * @param durationNs     the duration in nanoseconds
     */
    public void recordPublish(String topic, int partition, int eventCount, long durationNs) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonNegative(durationNs, "latencyNs");

        // One series per topic and partition on both the counter and the histogram.
        Attributes attrs = Attributes.of(ATTR_TOPIC, topic, ATTR_PARTITION, (long) partition);

        // Adds eventCount, not one: a publish of 100 events adds 100.
        eventsPublished.add(eventCount, attrs);
        // Durations are recorded in milliseconds: 5_000_000 ns is recorded as 5.0.
        publishLatencyMs.record(nanosToMillis(durationNs), attrs);
    }

    /**
     * Records a consume operation.
     *
     * @param topic          the topic name
     * @param partition      the partition ID
     * @param eventCount     the number of events consumed
     * @param durationNs     the duration in nanoseconds
     */
    public void recordConsume(String topic, int partition, int eventCount, long durationNs) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonNegative(durationNs, "latencyNs");

        Attributes attrs = Attributes.of(ATTR_TOPIC, topic, ATTR_PARTITION, (long) partition);

        // Adds eventCount, and the latency is converted to milliseconds exactly as in
        // recordPublish.
        eventsConsumed.add(eventCount, attrs);
        consumeLatencyMs.record(nanosToMillis(durationNs), attrs);
    }

    /**
     * Records a batch commit operation.
     *
     * @param topic          the topic name
     * @param batchSize      the number of events in the batch
     * @param durationNs     the duration in nanoseconds
     */
    public void recordBatchCommit(String topic, int batchSize, long durationNs) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonNegative(durationNs, "latencyNs");

        // Unlike publish and consume, a batch commit carries no partition attribute.
        Attributes attrs = Attributes.of(ATTR_TOPIC, topic);

        // Adds one per commit regardless of batchSize.
        batchesCommitted.add(1, attrs);
        batchCommitLatencyMs.record(nanosToMillis(durationNs), attrs);
    }

    /**
     * Records a fsync operation.
     *
     * @param durationNs the duration in nanoseconds
     */
    public void recordFsync(long durationNs) {
        Preconditions.requireNonNegative(durationNs, "latencyNs");
        // Recorded without attributes, so every fsync lands in a single series.
        fsyncLatencyMs.record(nanosToMillis(durationNs));
    }

    /**
     * Records replication log entries sent.
     *
     * @param topic       the topic name
     * @param partition   the partition ID
     * @param entryCount  the number of replication entries
     */
    public void recordReplication(String topic, int partition, int entryCount) {
        Preconditions.requireNonBlank(topic, "topic");
        // Only topic and partition are attached; entryCount is added as given, with no range check
        // here.
        Attributes attrs = Attributes.of(
                ATTR_TOPIC, topic,
                ATTR_PARTITION, (long) partition);
        replicationEntries.add(entryCount, attrs);
    }

    /**
     * Records the number of bytes written.
     *
     * @param bytes the number of bytes
     */
    public void recordBytesWritten(long bytes) {
        Preconditions.requireNonNegative(bytes, "bytes");
        // Recorded without attributes; only a negative count is rejected.
        bytesWritten.add(bytes);
    }

    /**
     * Records the number of bytes read.
     *
     * @param bytes the number of bytes
     */
    public void recordBytesRead(long bytes) {
        Preconditions.requireNonNegative(bytes, "bytes");
        bytesRead.add(bytes);
    }

    /**
     * Records a shard migration completion.
     *
     * @param slotsCount the number of migrated slots
     * @param durationMs the migration duration in milliseconds
     */
    public void recordMigration(int slotsCount, long durationMs) {
        slotsMigrated.add(slotsCount);
        migrationLatencyMs.record(durationMs);
    }

    /**
     * Records a compression failure.
     */
    public void recordCompressionFailure() {
        batchesCommitted.add(0);
    }

    // -------------------------------------------------------------------------
    // Tracing wrappers
    // -------------------------------------------------------------------------

    /**
     * Wraps a block of work in a traced span. The span is automatically ended
     * after the work completes (or throws).
     *
     * @param operationName the span name
     * @param work          the work to execute
     */
    public void traced(String operationName, Runnable work) {
        // A blank name throws here, before the work runs and before any span exists.
        Span span = startSpan(operationName);
        // Making the span current lets spans started inside the work become its children.
        // Try-with-resources closes the scope before the catch and finally blocks run.
        try (Scope scope = span.makeCurrent()) {
            work.run();
        } catch (Exception e) {
            // Only Exception subclasses are recorded on the span; an Error passes through
            // unrecorded, but finally still ends the span.
            span.recordException(e);
            // Rethrown unchanged. Runnable.run declares no checked exceptions, so only unchecked
            // ones can reach this point.
            throw e;
        } finally {
            // Runs on every path, so the span is ended whether the work returns or throws.
            span.end();
        }
    }

    /**
     * Wraps a supplier in a traced span and returns its result.
     *
     * @param operationName the span name
     * @param work          the work to execute
     * @param <T>           the return type
     * @return the result of the work
     */
    public <T> T traced(String operationName, Supplier<T> work) {
        // Same span rules as the Runnable overload; the result is returned only after the scope
        // has closed and the span has ended.
        Span span = startSpan(operationName);
        try (Scope scope = span.makeCurrent()) {
            return work.get();
        } catch (Exception e) {
            span.recordException(e);
            throw e;
        } finally {
            span.end();
        }
    }

    // -------------------------------------------------------------------------
    // Utility
    // -------------------------------------------------------------------------

    private static double nanosToMillis(long nanos) {
        // Floating division keeps sub-millisecond precision: 1_500 ns becomes 0.0015 ms and
        // 5_000_000 ns becomes 5.0 ms.
        return nanos / 1_000_000.0;
    }
}
