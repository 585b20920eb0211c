/*
 * Builds the platform sentinel with its reporter, auto-tuner and predictor, and turns approval
 * requests into reporter alerts. It also registers console commands for the health report and the
 * local model cache. start() launches the health loop and, if a model variant is configured,
 * resolves and configures that model on a separate daemon thread, so node startup does not wait on
 * it. A failure there is only logged. close() stops only the platform sentinel.
 */
package com.cydato.core;

import com.cydato.common.config.StreamFlowConfig;
import com.cydato.core.admin.NodeConsole;
import com.cydato.core.engine.ai.ApprovalGate;
import com.cydato.core.engine.ai.GemmaLlmService;
import com.cydato.core.engine.ai.GemmaSentinel;
import com.cydato.core.engine.ai.ModelDownloader;
import com.cydato.core.engine.ai.PlatformSentinel;
import com.cydato.core.engine.ai.SentinelAutoTuner;
import com.cydato.core.engine.ai.SentinelPredictor;
import com.cydato.core.engine.ai.SentinelReporter;
import com.cydato.core.engine.ai.SentinelToolkit;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node's platform sentinel: the health loop with its reporter ({@code ai.sentinel.notify.*}),
 * auto-tuner and predictor, the toolkit's approval alerts, the console's report and model
 * commands, and the local model that {@code ai.sentinel.model.variant} asks for.
 */
final class NodeSentinel implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(NodeSentinel.class);

    /** Shapes of the Gemma 2 2B model family, handed to the model service with the model file. */
    private static final GemmaSentinel.GemmaConfig GEMMA_2B = new GemmaSentinel.GemmaConfig(256_000, 1, 2304, 26);

    final PlatformSentinel platform;
    private final StreamFlowConfig config;
    private final Path modelCache;

    NodeSentinel(StreamFlowConfig config, Path dataDir, SentinelToolkit toolkit, NodeConsole console) {
        this.config = config;
        platform = new PlatformSentinel(config);
        SentinelReporter reporter = new SentinelReporter(config);
        platform.setReporter(reporter);
        platform.setAutoTuner(new SentinelAutoTuner(config));
        platform.setPredictor(new SentinelPredictor());
        // A CRITICAL risk is alerted as CRITICAL severity; every other risk level is alerted as
        // WARN.
        toolkit.getApprovalGate().setNotificationCallback(r -> reporter.sendAlert("Approval required for '"
                + r.action() + "' (" + r.risk() + ", request " + r.id() + ", expires " + r.expiresAt() + "): "
                + r.description(), r.risk() == ApprovalGate.RiskLevel.CRITICAL
                ? PlatformSentinel.Severity.CRITICAL : PlatformSentinel.Severity.WARN));

        // The cache directory defaults to a models folder under the node's data directory.
        modelCache = Path.of(config.getString("ai.sentinel.model.cache.dir", dataDir.resolve("models").toString()));
        // The hub address is set on ModelDownloader statically, so it applies to every later
        // download in the process.
        ModelDownloader.setHubUrl(config.getString("ai.sentinel.model.hub.url", "https://huggingface.co/"));
        console.add("sentinel-report", a -> SentinelReporter.formatReport(platform.observeNow()));
        // io turns checked I/O failures into unchecked ones for the console.
        console.add("list-models", a -> io(() -> ModelDownloader.listCachedModels(modelCache)));
        // a[0] is the variant argument given to the command.
        console.add("model-size <variant>", a -> ModelDownloader.getModelSize(a[0]));
        console.add("delete-model <variant>", a -> io(() -> ModelDownloader.deleteModel(a[0], modelCache)));
    }

    /** Starts the health loop and, on its own thread, resolves and loads the configured model. */
    void start() {
        platform.start();
        String variant = config.getString("ai.sentinel.model.variant", "");
        // An unset or blank variant starts no model thread; surrounding whitespace is stripped
        // before loading.
        if (!variant.isBlank()) {
            Thread.ofPlatform().daemon().name("sentinel-model").start(() -> loadModel(variant.strip()));
        }
    }

    private void loadModel(String variant) {
        try {
            Path model = ModelDownloader.resolveModel(variant, modelCache,
                    config.getBoolean("ai.sentinel.model.auto-download", false));
            // The model goes to the process-wide service instance, shared by everything that uses
            // it.
            GemmaLlmService.getInstance().configure(model, GEMMA_2B);
        } catch (IOException | RuntimeException e) {
            // Only I/O and runtime failures are caught here; the node keeps running without the
            // model.
            log.warn("Local model '{}' not loaded, the node runs on without it: {}", variant, e.getMessage());
        }
    }

    private static Object io(Callable<Object> call) {
        try {
            return call.call();
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped with their
            // message and cause.
            throw e instanceof RuntimeException r ? r : new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        platform.close();
    }
}
