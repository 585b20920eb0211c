package com.cydato.core.observability;

import com.cydato.common.util.Preconditions;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.exporter.otlp.metrics.OtlpGrpcMetricExporter;
import io.opentelemetry.exporter.otlp.trace.OtlpGrpcSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes the OpenTelemetry SDK with an OTLP gRPC exporter pipeline.
 *
 * <h3>Architecture</h3>
 * <pre>
 * ┌────────────────────┐     gRPC      ┌──────────────────────┐
 * │  SdkTracerProvider  │─────────────▶│  OTLP Collector      │
 * │  SdkMeterProvider   │──────────────▶                      │
 * │  OpenTelemetrySdk   │              │                      │
 * └────────────────────┘              └──────────────────────┘
 *         │
 *         ▼  buildAndRegisterGlobal()
 *   GlobalOpenTelemetry
 * </pre>
 *
 * <h3>Singleton strategy</h3>
 * Only one OpenTelemetrySdk is built at a time. Calling
 * {@link #initialize(Config)} a second time is a no-op (the original SDK
 * is returned).
 */
public final class OtlpTelemetryInitializer {

    private static final Logger log = LoggerFactory.getLogger(OtlpTelemetryInitializer.class);

    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static volatile OpenTelemetrySdk sdkInstance;

    private OtlpTelemetryInitializer() {}

    // ── Configuration ───────────────────────────────────────────────

    /**
     * @param endpoint              OTLP gRPC endpoint (e.g. {@code http://localhost:4317})
     * @param serviceName           service.name OTEL resource attribute
     * @param metricExportInterval  how often to push metrics to the collector
     * @param spanExportDelay       how long the BatchSpanProcessor waits before flushing buffered spans
     */
    public record Config(
            String endpoint,
            String serviceName,
            Duration metricExportInterval,
            Duration spanExportDelay
    ) {
        /**
         * Validation runs in the compact constructor, so copies made by withEndpoint and
         * withServiceName go through the same checks. The durations are only checked for null
         * here.
         */
        public Config {
            Preconditions.requireNonBlank(endpoint, "endpoint");
            Preconditions.requireNonBlank(serviceName, "serviceName");
            Preconditions.requireNonNull(metricExportInterval, "metricExportInterval");
            Preconditions.requireNonNull(spanExportDelay, "spanExportDelay");
        }

        /** Factory for a local configuration. */
        public static Config defaults() {
            return new Config(
                    "http://localhost:4317",
                    "streamflow",
                    Duration.ofSeconds(30),
                    Duration.ofSeconds(5)
            );
        }

        /** Override only the endpoint. */
        public Config withEndpoint(String endpoint) {
            return new Config(endpoint, serviceName, metricExportInterval, spanExportDelay);
        }

        /** Override only the service name. */
        public Config withServiceName(String serviceName) {
            return new Config(endpoint, serviceName, metricExportInterval, spanExportDelay);
        }
    }

    // ── Initialization ───────────────────────────────────────────────

    /**
     * Initializes the OpenTelemetry SDK with OTLP gRPC exporters and
     * registers it as the global provider.
     *
     * <p>Subsequent calls return the existing SDK.
     *
     * @param config OTLP configuration
     * @return the configured {@link OpenTelemetrySdk} (or existing one on repeat calls)
     * @throws IllegalStateException if SDK initialization fails
     */
    public static OpenTelemetry initialize(Config config) {
        Preconditions.requireNonNull(config, "config");

        // Only the caller that flips the flag builds the SDK. Every other caller gets whatever
        // sdkInstance holds.
        if (!initialized.compareAndSet(false, true)) {
            log.warn("OtlpTelemetryInitializer already initialized — returning existing instance");
            return sdkInstance;
        }

        try {
            // merge gives the argument's attributes precedence, so this service.name replaces the
            // default resource's value.
            Resource resource = Resource.getDefault().merge(
                    Resource.create(Attributes.builder()
                            .put("service.name", config.serviceName())
                            .build()));

            // ── Trace exporter ─────────────────────────────────────
            OtlpGrpcSpanExporter spanExporter = OtlpGrpcSpanExporter.builder()
                    .setEndpoint(config.endpoint())
                    .build();

            SdkTracerProvider tracerProvider = SdkTracerProvider.builder()
                    .setResource(resource)
                    .addSpanProcessor(BatchSpanProcessor.builder(spanExporter)
                            .setScheduleDelay(config.spanExportDelay())
                            .build())
                    .build();

            // ── Metrics exporter ───────────────────────────────────
            OtlpGrpcMetricExporter metricExporter = OtlpGrpcMetricExporter.builder()
                    .setEndpoint(config.endpoint())
                    .build();

            SdkMeterProvider meterProvider = SdkMeterProvider.builder()
                    .setResource(resource)
                    .registerMetricReader(PeriodicMetricReader.builder(metricExporter)
                            .setInterval(config.metricExportInterval())
                            .build())
                    .build();

            // ── Build SDK and register globally ───────────────────
            OpenTelemetrySdk sdk = OpenTelemetrySdk.builder()
                    .setTracerProvider(tracerProvider)
                    .setMeterProvider(meterProvider)
                    .buildAndRegisterGlobal();

            // Published only after global registration succeeds, so getSdkInstance never returns a
            // half-built SDK.
            sdkInstance = sdk;
            log.info("OpenTelemetry OTLP initialized: endpoint={}, service={}, metricInterval={}, spanDelay={}",
                    config.endpoint(), config.serviceName(),
                    config.metricExportInterval(), config.spanExportDelay());

            return sdk;

        } catch (Exception e) {
            // Clearing the flag lets a later call retry. Exporters and providers built before the
            // failure are not closed here.
            initialized.set(false);
            log.error("Failed to initialize OpenTelemetry OTLP: {}", e.getMessage(), e);
            throw new IllegalStateException("OTLP initialization failed", e);
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────

    /**
     * Flushes pending telemetry and closes the SDK. Call during application shutdown.
     */
    public static void shutdown() {
        // Reading the volatile once means the null check and close act on the same instance.
        // Without an SDK this does nothing, and the flag stays as it is.
        OpenTelemetrySdk sdk = sdkInstance;
        if (sdk != null) {
            sdk.close();
            sdkInstance = null;
            // Clearing the flag lets initialize build a new SDK, though global registration still
            // blocks it outside tests.
            initialized.set(false);
            log.info("OpenTelemetry OTLP shut down");
        }
    }

    // ── Query ────────────────────────────────────────────────────────

    public static boolean isInitialized() { return initialized.get(); }

    /** Returns the initialized SDK, or {@code null} if not yet initialized. */
    public static OpenTelemetrySdk getSdkInstance() { return sdkInstance; }

    // ── Package-private test support ─────────────────────────────────

    /**
     * Resets the singleton state for testing. GlobalOpenTelemetry is also
     * reset to allow re-registration in the same JVM session.
     */
    static void resetForTesting() {
        shutdown();
        // shutdown runs first so exporters flush and close before the global slot is cleared.
        // Clearing it lets buildAndRegisterGlobal succeed again in the same JVM.
        GlobalOpenTelemetry.resetForTest();
    }
}
