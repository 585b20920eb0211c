package com.cydato.core.engine.ai;

import com.cydato.common.config.StreamFlowConfig;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daemon that periodically observes, diagnoses, reports, predicts issues,
 * auto-tunes and, when needed, repairs the StreamFlow platform. Runs on a
 * configurable interval (default: 30 seconds).
 *
 * <p>The {@code cycle()} method executes these phases in order:
 * <ol>
 *   <li>{@code observe()} — Reads JVM metrics from {@link Runtime}</li>
 *   <li>{@code diagnose(metrics)} — Compares against thresholds</li>
 *   <li>{@code SentinelAutoTuner.tune()} — if an auto-tuner is attached</li>
 *   <li>{@code SentinelPredictor.predict()} — if a predictor is attached</li>
 *   <li>{@code SentinelReporter.sendReport()} — if a reporter is attached</li>
 *   <li>{@code repair(diagnosis)} — for critical diagnoses with high confidence</li>
 * </ol>
 */
public class PlatformSentinel implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(PlatformSentinel.class);

    private final StreamFlowConfig config;
    private final ScheduledExecutorService scheduler;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final CopyOnWriteArrayList<HealthReport> reportHistory = new CopyOnWriteArrayList<>();
    private volatile HealthReport latestReport;
    /** Heap share (0 to 1) above which diagnose reports OOM_RISK; {@code ai.sentinel.heap.threshold}. */
    private final double heapThreshold;

    private volatile SentinelAutoTuner autoTuner;
    private volatile SentinelReporter reporter;
    private volatile SentinelPredictor predictor;

    public PlatformSentinel(StreamFlowConfig config) {
        this.config = config;
        this.heapThreshold = Double.parseDouble(config.getString("ai.sentinel.heap.threshold", "0.95"));
        // A single daemon thread means cycles never overlap, and the loop does not keep the JVM
        // alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sentinel-loop");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Attaches an auto-tuner component.
     */
    public void setAutoTuner(SentinelAutoTuner autoTuner) {
        this.autoTuner = autoTuner;
    }

    /**
     * Attaches a reporter component for health reporting.
     */
    public void setReporter(SentinelReporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Attaches a predictor component for issue forecasting.
     */
    public void setPredictor(SentinelPredictor predictor) {
        this.predictor = predictor;
    }

    /**
     * Starts the sentinel with the configured interval.
     */
    public void start() {
        // compareAndSet ensures repeated start calls schedule the task only once.
        if (running.compareAndSet(false, true)) {
            long intervalMs = config.getLong("ai.sentinel.interval.ms", 30_000L);
            // The first cycle runs immediately. If a cycle outlasts the interval, the next one
            // starts late rather than running alongside it.
            scheduler.scheduleAtFixedRate(this::cycle, 0, intervalMs, TimeUnit.MILLISECONDS);
            log.info("PlatformSentinel started with {}ms interval", intervalMs);
        }
    }

    /**
     * Stops the sentinel.
     */
    public void stop() {
        if (running.compareAndSet(true, false)) {
            // The final executor cannot be restarted. Calling start after stop makes
            // scheduleAtFixedRate throw RejectedExecutionException.
            scheduler.shutdown();
            log.info("PlatformSentinel stopped");
        }
    }

    @Override
    public void close() {
        stop();
    }

    private void cycle() {
        try {
            PlatformMetrics metrics = observe();
            Diagnosis diagnosis = diagnose(metrics);

            // Each volatile field is read once into a local, so a concurrent setter cannot change
            // it between the null check and the call.
            SentinelAutoTuner tuner = autoTuner;
            if (tuner != null) {
                tuner.tune(metrics);
            }

            SentinelPredictor pred = predictor;
            var report = buildReport(metrics, diagnosis, pred != null ? pred.predict(metrics) : List.of());
            latestReport = report;
            // History keeps at most the 100 newest reports. Each remove(0) on a
            // CopyOnWriteArrayList copies the backing array.
            reportHistory.add(report);

            // Trim history
            while (reportHistory.size() > 100) {
                reportHistory.remove(0);
            }

            SentinelReporter rep = reporter;
            if (rep != null) {
                rep.sendReport(report);
            }

            // The threshold is strict (> 0.8). Of the diagnoses built in diagnose, only OOM_RISK,
            // which is CRITICAL at 0.9, reaches repair.
            if (diagnosis.severity() == Severity.CRITICAL && diagnosis.confidence() > 0.8) {
                repair(diagnosis);
            }

        } catch (Exception e) {
            // An exception escaping a scheduleAtFixedRate task cancels every later run, so
            // everything is caught and logged here.
            log.error("Sentinel cycle failed", e);
        }
    }

    /**
     * Triggers an immediate observe + diagnose cycle.
     */
    public HealthReport observeNow() {
        // This runs on the caller's thread and may overlap a scheduled cycle. It skips the tuner,
        // reporter and repair, takes the predictor's standing warnings, and does not trim history.
        PlatformMetrics metrics = observe();
        Diagnosis diagnosis = diagnose(metrics);
        SentinelPredictor pred = predictor;
        var report = buildReport(metrics, diagnosis, pred != null ? pred.getActiveWarnings() : List.of());
        latestReport = report;
        reportHistory.add(report);
        return report;
    }

    /**
     * Reads current JVM metrics.
     */
    public PlatformMetrics observe() {
        var rt = Runtime.getRuntime();
        long heapUsed = rt.totalMemory() - rt.freeMemory();
        long heapMax = rt.maxMemory();
        // This is a fraction from 0 to 1, not a percent. For example, 0.96 means 96% and is
        // compared with the heap threshold (0.95 by default) in diagnose.
        double heapPct = (double) heapUsed / heapMax;
        int threads = Thread.activeCount();

        // Throughput, latency, consumer lag, error rate, replication lag and disk use are always 0
        // here. The error-rate and lag checks in diagnose can only fire for metrics built
        // elsewhere.
        return new PlatformMetrics(Instant.now(), heapUsed, heapMax, heapPct, threads,
            0.0, 0.0, 0L, 0.0, 0L, 0L);
    }

    /**
     * Diagnoses the platform health based on metrics.
     */
    public Diagnosis diagnose(PlatformMetrics metrics) {
        // Check for OOM risk
        if (metrics.heapUsagePercent() > heapThreshold) {
            // Checks run in order and the first match wins, so OOM risk hides any error-rate or
            // lag finding.
            return new Diagnosis("OOM_RISK",
                "Heap usage at " + String.format("%.1f%%", metrics.heapUsagePercent() * 100),
                Severity.CRITICAL, 0.9, "Trigger GC or increase heap");
        }

        // Check for high error rate
        if (metrics.errorRate() > 0.05) {
            return new Diagnosis("HIGH_ERROR_RATE",
                String.format("Error rate %.2f%% exceeds threshold", metrics.errorRate() * 100),
                Severity.WARN, 0.7, "Check logs for root cause");
        }

        // Check replication lag
        if (metrics.replicationLagMs() > 10_000) {
            return new Diagnosis("REPLICATION_LAG",
                String.format("Replication lag %dms", metrics.replicationLagMs()),
                Severity.WARN, 0.8, "Check follower connectivity");
        }

        return new Diagnosis("HEALTHY", "All metrics within normal range",
            Severity.INFO, 1.0, "No action needed");
    }

    /**
     * Repairs a detected issue.
     */
    public void repair(Diagnosis diagnosis) {
        log.warn("Executing repair for {}: {}", diagnosis.issue(), diagnosis.recommendation());
        switch (diagnosis.issue()) {
            case "OOM_RISK" -> {
                System.gc();
                log.info("Triggered GC for OOM risk mitigation");
            }
            case "HIGH_ERROR_RATE" -> {
                log.info("High error rate detected — alerting operators");
            }
            case "REPLICATION_LAG" -> {
                log.info("Replication lag detected — no auto-repair available");
            }
            default -> log.debug("No auto-repair for issue: {}", diagnosis.issue());
        }
    }

    /**
     * Builds a health report, mapping the diagnosis severity to a health status.
     */
    private HealthReport buildReport(PlatformMetrics metrics, Diagnosis diagnosis,
                                     List<SentinelPredictor.Prediction> predictions) {
        // CRITICAL maps to DEGRADED, WARN to WARNING, and anything else to HEALTHY. DOWN is never
        // produced here.
        var status = diagnosis.severity() == Severity.CRITICAL ? HealthStatus.DEGRADED :
                     diagnosis.severity() == Severity.WARN ? HealthStatus.WARNING : HealthStatus.HEALTHY;
        return new HealthReport(Instant.now(), status, metrics, diagnosis, predictions);
    }

    public HealthReport getLatestReport() {
        return latestReport;
    }

    public List<HealthReport> getReportHistory() {
        // Callers get an immutable snapshot that later cycles do not change.
        return List.copyOf(reportHistory);
    }

    public StreamFlowConfig getConfig() {
        return config;
    }

    // Domain types
    public enum Severity { INFO, WARN, CRITICAL }

    public enum HealthStatus { HEALTHY, WARNING, DEGRADED, DOWN }

    public record PlatformMetrics(
        Instant timestamp,
        long heapUsedBytes,
        long heapMaxBytes,
        double heapUsagePercent,
        int activeThreads,
        double throughputEventsPerSec,
        double avgLatencyMs,
        long consumerLag,
        double errorRate,
        long replicationLagMs,
        long diskUsedBytes
    ) {}

    public record Diagnosis(
        String issue,
        String description,
        Severity severity,
        double confidence,
        String recommendation
    ) {}

    public record HealthReport(
        Instant timestamp,
        HealthStatus status,
        PlatformMetrics metrics,
        Diagnosis diagnosis,
        List<SentinelPredictor.Prediction> predictions
    ) {}
}
