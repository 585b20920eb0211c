/*
 * Publishes streaming, connector, JVM and disk figures as exporter gauges, and feeds a subset of
 * them to the alerting engine on a timer. Most gauges read through replaceable supplier fields
 * that report zero until a setter installs a real source; the JVM and disk gauges query the
 * platform MXBeans and the file store of the data directory directly. Each evaluation builds a
 * fresh name-to-double snapshot on the caller's or scheduler's thread, passes it to the engine,
 * then updates two counters that are themselves exported as gauges. The constructor registers
 * everything, start begins the schedule, and close ends it.
 */
package com.cydato.core.observability;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observability bridge that wires the {@link MetricsExporter} to the
 * {@link AlertingEngine}, creating a complete observability loop:
 *
 * <ol>
 *   <li>Registers all SLO-relevant metrics as gauges</li>
 *   <li>Periodically evaluates alerting rules against current metric values</li>
 *   <li>Fires alerts on threshold breaches</li>
 * </ol>
 */
public final class ObservabilityBridge implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(ObservabilityBridge.class);

    private final MetricsExporter exporter;
    private final AlertingEngine alertingEngine;
    private final ScheduledExecutorService scheduler;

    // ── Volatile metric suppliers (replaceable at runtime) ───────────
    private volatile LongSupplier consumerMaxLagSupplier = () -> 0L;
    /**
     * The fields are volatile because setters may run on any thread, while the scheduler thread
     * and the exporter's scrape path read them. Each gauge lambda dereferences the field at read
     * time rather than capturing the supplier, so a replacement takes effect on the next read
     * without re-registering.
     */
    private volatile LongSupplier replicationLagMsSupplier = () -> 0L;
    private volatile Supplier<Double> connectorErrorRatePctSupplier = () -> 0.0;
    private volatile LongSupplier connectorDlqDepthSupplier = () -> 0L;
    private volatile Supplier<Double> connectorBackpressurePctSupplier = () -> 0.0;
    private volatile LongSupplier activeConsumersSupplier = () -> 0L;
    private volatile LongSupplier throughputEvtPerSecSupplier = () -> 0L;
    private volatile Supplier<Double> publishLatencyP99Supplier = () -> 0.0;
    private volatile Supplier<Double> consumeLatencyP99Supplier = () -> 0.0;
    private volatile LongSupplier totalEventsProcessedSupplier = () -> 0L;
    private volatile LongSupplier partitionCountSupplier = () -> 0L;
    private volatile LongSupplier topicCountSupplier = () -> 0L;
    private volatile LongSupplier connectorCountSupplier = () -> 0L;
    /**
     * Unlike the other defaults this one is 1.0. It is never registered as a gauge and appears
     * only in the alerting snapshot under connector.status.
     */
    private volatile Supplier<Double> connectorStatusSupplier = () -> 1.0;
    /** The disk figures are those of the file store that holds this directory. */
    private volatile Path dataDir = Path.of(".");

    /**
     * Both counters are exported as gauges and outlive any single evaluation; they are never
     * reset.
     */
    private final AtomicLong evaluationCount = new AtomicLong();
    private final AtomicLong alertsFired = new AtomicLong();

    public ObservabilityBridge(MetricsExporter exporter, AlertingEngine alertingEngine) {
        this.exporter = exporter;
        this.alertingEngine = alertingEngine;
        // A single daemon thread keeps the bridge from holding the JVM open at exit and runs
        // scheduled evaluations one after another, so two periodic runs never overlap.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "observability-bridge");
            t.setDaemon(true);
            return t;
        });
        // Safe to call here because the field initializers, including both counters referenced by
        // method handle, have already run. Suppliers set later are still picked up, since the
        // gauges read the fields lazily.
        registerMetrics();
    }

    // ── Supplier registration ────────────────────────────────────────

    public void setConsumerMaxLagSupplier(LongSupplier s) { this.consumerMaxLagSupplier = s; }
    /**
     * Every setter replaces the source used both by its gauge (if any) and by the next snapshot.
     */
    public void setReplicationLagMsSupplier(LongSupplier s) { this.replicationLagMsSupplier = s; }
    public void setConnectorErrorRatePctSupplier(Supplier<Double> s) { this.connectorErrorRatePctSupplier = s; }
    public void setConnectorDlqDepthSupplier(LongSupplier s) { this.connectorDlqDepthSupplier = s; }
    public void setConnectorBackpressurePctSupplier(Supplier<Double> s) { this.connectorBackpressurePctSupplier = s; }
    public void setActiveConsumersSupplier(LongSupplier s) { this.activeConsumersSupplier = s; }
    public void setThroughputEvtPerSecSupplier(LongSupplier s) { this.throughputEvtPerSecSupplier = s; }
    public void setPublishLatencyP99Supplier(Supplier<Double> s) { this.publishLatencyP99Supplier = s; }
    public void setConsumeLatencyP99Supplier(Supplier<Double> s) { this.consumeLatencyP99Supplier = s; }
    public void setTotalEventsProcessedSupplier(LongSupplier s) { this.totalEventsProcessedSupplier = s; }
    public void setPartitionCountSupplier(LongSupplier s) { this.partitionCountSupplier = s; }
    public void setTopicCountSupplier(LongSupplier s) { this.topicCountSupplier = s; }
    public void setConnectorCountSupplier(LongSupplier s) { this.connectorCountSupplier = s; }
    public void setConnectorStatusSupplier(Supplier<Double> s) { this.connectorStatusSupplier = s; }
    /**
     * Moves both disk gauges and the snapshot's disk entry to the file store holding the new
     * directory.
     */
    public void setDataDir(Path dir) { this.dataDir = dir; }

    // ── Register all metric gauges ──────────────────────────────────

    private void registerMetrics() {
        // ── Consumer metrics ────────────────────────────────────────
        exporter.registerGauge("streamflow_consumer_lag_max",
                "Maximum consumer lag across all groups and partitions",
                () -> consumerMaxLagSupplier.getAsLong());
        exporter.registerGauge("streamflow_consumer_active_count",
                "Number of active consumer connections",
                () -> activeConsumersSupplier.getAsLong());

        // ── Replication metrics ─────────────────────────────────────
        exporter.registerGauge("streamflow_replication_lag_ms",
                "Replication lag in milliseconds",
                () -> replicationLagMsSupplier.getAsLong());

        // ── Connector metrics ───────────────────────────────────────
        exporter.registerDoubleGauge("streamflow_connector_error_rate_pct",
                "Connector error rate as percentage",
                () -> connectorErrorRatePctSupplier.get());
        exporter.registerGauge("streamflow_connector_dlq_depth",
                "Total events in dead letter queues",
                () -> connectorDlqDepthSupplier.getAsLong());
        exporter.registerDoubleGauge("streamflow_connector_backpressure_pct",
                "Connector backpressure as percentage",
                () -> connectorBackpressurePctSupplier.get());
        exporter.registerGauge("streamflow_connector_count",
                "Number of registered connectors",
                () -> connectorCountSupplier.getAsLong());

        // ── JVM / Cluster metrics ───────────────────────────────────
        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
        // The heap figures come from MemoryMXBean, whose max is -1 when the heap has no defined
        // limit.
        exporter.registerGauge("streamflow_jvm_heap_used_bytes",
                "JVM heap memory used in bytes",
                () -> memBean.getHeapMemoryUsage().getUsed());
        exporter.registerGauge("streamflow_jvm_heap_max_bytes",
                "JVM heap memory max in bytes",
                () -> memBean.getHeapMemoryUsage().getMax());
        exporter.registerDoubleGauge("streamflow_jvm_heap_usage_pct",
                "JVM heap usage as percentage",
                () -> {
                    // With no defined max, the percentage falls back to 0.0 instead of dividing by
                    // a non-positive number; e.g. 256 MiB used of 1024 MiB max yields 25.0.
                    long max = memBean.getHeapMemoryUsage().getMax();
                    return max > 0 ? (double) memBean.getHeapMemoryUsage().getUsed() / max * 100.0 : 0.0;
                });
        exporter.registerGauge("streamflow_jvm_nonheap_used_bytes",
                "JVM non-heap memory used in bytes",
                () -> memBean.getNonHeapMemoryUsage().getUsed());
        // Counts and times are summed over every garbage collector bean the JVM exposes, so the
        // result is a process-wide total.
        exporter.registerGauge("streamflow_jvm_gc_collection_count",
                "Total GC collection count",
                () -> ManagementFactory.getGarbageCollectorMXBeans().stream()
                        .mapToLong(GarbageCollectorMXBean::getCollectionCount).sum());
        exporter.registerGauge("streamflow_jvm_gc_collection_time_ms",
                "Total GC collection time in milliseconds",
                () -> ManagementFactory.getGarbageCollectorMXBeans().stream()
                        .mapToLong(GarbageCollectorMXBean::getCollectionTime).sum());
        exporter.registerGauge("streamflow_jvm_thread_count",
                "Current JVM thread count",
                () -> ManagementFactory.getThreadMXBean().getThreadCount());

        // ── Disk metrics ────────────────────────────────────────────
        exporter.registerDoubleGauge("streamflow_node_disk_usage_pct",
                "Node disk usage as percentage",
                () -> {
                    try {
                        // Usage counts space this JVM cannot use, so 500 GB total with 100 GB
                        // usable gives 80.0. Any failure reports 0.
                        FileStore fs = Files.getFileStore(dataDir);
                        long total = fs.getTotalSpace();
                        long usable = fs.getUsableSpace();
                        return total > 0 ? (double) (total - usable) / total * 100.0 : 0.0;
                    } catch (Exception e) {
                        return 0.0;
                    }
                });
        exporter.registerGauge("streamflow_node_disk_free_bytes",
                "Node disk free bytes",
                () -> {
                    try {
                        // Same store as the usage gauge. A failure gives 0.
                        return Files.getFileStore(dataDir).getUsableSpace();
                    } catch (Exception e) {
                        return 0L;
                    }
                });

        // ── Engine metrics ──────────────────────────────────────────
        exporter.registerGauge("streamflow_engine_throughput_evt_per_sec",
                "Engine throughput in events per second",
                () -> throughputEvtPerSecSupplier.getAsLong());
        exporter.registerDoubleGauge("streamflow_publish_latency_p99_ms",
                "Publish latency p99 in milliseconds",
                () -> publishLatencyP99Supplier.get());
        exporter.registerDoubleGauge("streamflow_consume_latency_p99_ms",
                "Consume latency p99 in milliseconds",
                () -> consumeLatencyP99Supplier.get());
        exporter.registerGauge("streamflow_total_events_processed",
                "Total events processed since startup",
                () -> totalEventsProcessedSupplier.getAsLong());

        // ── Partition / Topic metrics ───────────────────────────────
        exporter.registerGauge("streamflow_partition_count",
                "Total partition count across all topics",
                () -> partitionCountSupplier.getAsLong());
        exporter.registerGauge("streamflow_topic_count",
                "Total topic count",
                () -> topicCountSupplier.getAsLong());

        // ── Alerting engine metrics ─────────────────────────────────
        exporter.registerGauge("streamflow_alerting_evaluations_total",
                "Total alerting rule evaluations",
                evaluationCount::get);
        exporter.registerGauge("streamflow_alerting_alerts_fired_total",
                "Total alerts fired",
                alertsFired::get);
        // Reports 0 when the bridge was built without an alerting engine, matching evaluate, which
        // skips the engine in that case.
        exporter.registerGauge("streamflow_alerting_active_alerts",
                "Currently active (unresolved) alerts",
                () -> alertingEngine != null ? alertingEngine.activeAlertCount() : 0L);

        // The count is a literal; it matches the 25 registrations above and has to be kept in step
        // when gauges are added or removed.
        log.info("ObservabilityBridge: registered 25 metrics with MetricsExporter");
    }

    // ── Periodic evaluation ─────────────────────────────────────────

    /**
     * Start the periodic alerting evaluation loop.
     *
     * @param interval evaluation interval (e.g. 10 seconds)
     * @param unit     time unit
     */
    public void start(long interval, TimeUnit unit) {
        // The first run waits one full interval. Each call adds another periodic task to the same
        // thread, and calling after close is rejected by the shut-down executor.
        scheduler.scheduleAtFixedRate(this::evaluate, interval, interval, unit);
        log.info("ObservabilityBridge started: evaluation every {} {}", interval, unit);
    }

    /** Start with default 10-second interval. */
    public void start() {
        start(10, TimeUnit.SECONDS);
    }

    /**
     * Callable directly as well as from the schedule; a direct call runs on the caller's thread
     * and is not serialized with the scheduled one.
     */
    public void evaluate() {
        try {
            Map<String, Double> snapshot = collectMetricsSnapshot();

            if (alertingEngine != null) {
                // Alerts fired are inferred from the change in active count around the engine
                // call, so a rule that resolves while another fires in the same pass nets to zero.
                // For example, 2 active before and 5 after adds 3, while 4 before and 3 after adds
                // nothing.
                int beforeActive = alertingEngine.activeAlertCount();
                alertingEngine.evaluate(snapshot);
                int afterActive = alertingEngine.activeAlertCount();

                if (afterActive > beforeActive) {
                    alertsFired.addAndGet(afterActive - beforeActive);
                }
            }

            // Reached only when the snapshot and the engine call complete, so failed passes are
            // not counted.
            evaluationCount.incrementAndGet();
        } catch (Exception e) {
            // Swallowing the exception keeps the fixed-rate task alive, because a task that throws
            // would otherwise suppress all later runs.
            log.error("ObservabilityBridge evaluation failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Collect a snapshot of all alerting metrics from the registered suppliers.
     */
    public Map<String, Double> collectMetricsSnapshot() {
        // The keys are dotted names separate from the exporter's gauge names, and insertion order
        // is preserved. Several gauged figures, such as throughput and topic count, are left out
        // of the snapshot.
        Map<String, Double> m = new LinkedHashMap<>();

        m.put("consumer.lag.max", (double) consumerMaxLagSupplier.getAsLong());
        m.put("replication.lag.ms", (double) replicationLagMsSupplier.getAsLong());
        m.put("connector.error.rate.pct", connectorErrorRatePctSupplier.get());
        m.put("connector.dlq.depth", (double) connectorDlqDepthSupplier.getAsLong());
        m.put("connector.backpressure.pct", connectorBackpressurePctSupplier.get());
        // Taken only from its supplier, whose default of 1.0 is what the engine sees until a
        // setter replaces it.
        m.put("connector.status", connectorStatusSupplier.get());

        // Disk (the data directory's file store; falls back to 0 when it cannot be read)
        try {
            // Uses the same used-over-total formula as the disk usage gauge, and both branches put
            // the key so it is always present.
            FileStore fs = Files.getFileStore(dataDir);
            long total = fs.getTotalSpace();
            long usable = fs.getUsableSpace();
            m.put("node.disk.usage.pct",
                    total > 0 ? (double) (total - usable) / total * 100.0 : 0.0);
        } catch (Exception e) {
            m.put("node.disk.usage.pct", 0.0);
        }

        // Heap
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        // Same zero fallback as the heap gauge when the JVM reports no maximum.
        long heapMax = mem.getHeapMemoryUsage().getMax();
        m.put("jvm.heap.usage.pct",
                heapMax > 0 ? (double) mem.getHeapMemoryUsage().getUsed() / heapMax * 100.0 : 0.0);
        m.put("jvm.gc.collection.count",
                (double) ManagementFactory.getGarbageCollectorMXBeans().stream()
                        .mapToLong(GarbageCollectorMXBean::getCollectionCount).sum());

        // Latency
        m.put("agent.latency.p99.ms", publishLatencyP99Supplier.get());

        // A new map on each call with ten entries, where the agent latency entry is filled from
        // the publish p99 supplier.
        return m;
    }

    // ── Stats ───────────────────────────────────────────────────────

    public long getEvaluationCount() { return evaluationCount.get(); }
    public long getAlertsFired() { return alertsFired.get(); }

    @Override
    public void close() {
        // Interrupts a running evaluation and drops the schedule. The executor is final and cannot
        // be restarted, so start fails after close, and the gauges stay registered with the
        // exporter.
        scheduler.shutdownNow();
        log.info("ObservabilityBridge stopped: {} evaluations, {} alerts fired",
                evaluationCount.get(), alertsFired.get());
    }
}
