package com.cydato.core.engine.ai;

import com.cydato.common.tenant.ActivePlan;
import com.cydato.common.tenant.FeatureGate;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton facade over {@link GemmaSentinel} for use by other engine components.
 *
 * <p>Provides high-level methods:</p>
 * <ul>
 *   <li>{@link #generate(String, int)} - text generation</li>
 *   <li>{@link #classify(String, List)} - label classification</li>
 *   <li>{@link #summarize(String, int)} - summaries</li>
 *   <li>{@link #binaryDecision(String)} - single-step decision</li>
 * </ul>
 *
 * <p>The model is loaded via {@link #configure(Path, GemmaSentinel.GemmaConfig)} and
 * shared across all callers.</p>
 */
public class GemmaLlmService {

    private static final Logger log = LoggerFactory.getLogger(GemmaLlmService.class);

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile GemmaLlmService instance;

    private volatile GemmaSentinel sentinel;
    private volatile GemmaSentinel.GemmaConfig config;

    private final AtomicLong inferenceCount = new AtomicLong();
    private final AtomicLong tokensGenerated = new AtomicLong();
    private final AtomicLong totalLatencyNs = new AtomicLong();

    private GemmaLlmService() {}

    /** Returns the singleton instance. */
    public static GemmaLlmService getInstance() {
        var local = instance;
        if (local == null) {
            synchronized (GemmaLlmService.class) {
                local = instance;
                if (local == null) {
                    local = new GemmaLlmService();
                    instance = local;
                }
            }
        }
        return local;
    }

    /**
     * Configures the service with a model file and sentinel config.
     *
     * <p>Must be called before any inference method. Calling again replaces the sentinel
     * (e.g., to load a different model).</p>
     *
     * @param modelPath path to the model file
     * @param config    inference configuration
     * @throws IOException if model loading fails
     */
    public synchronized void configure(Path modelPath, GemmaSentinel.GemmaConfig config) throws IOException {
        // The plan check runs before the old sentinel is closed, so a failed check leaves the
        // loaded model in place.
        ActivePlan.check(FeatureGate.Feature.GEMMA4_LOCAL);

        if (sentinel != null) {
            log.info("Closing previous GemmaSentinel before reloading");
            // The old sentinel is closed before the new one loads.
            sentinel.close();
            this.sentinel = null;
            this.config = null;
        }

        this.sentinel = GemmaSentinel.load(modelPath, config);
        this.config = config;
        log.info("GemmaLlmService configured: model={}, dim={}, layers={}, vocab={}",
                modelPath.getFileName(), config.dim(), config.nLayers(), config.vocabSize());
    }

    /** Returns true if a model has been loaded and is ready for inference. */
    public boolean isLoaded() {
        return sentinel != null;
    }

    /** Returns the current configuration, or null if not loaded. */
    public GemmaSentinel.GemmaConfig getConfig() {
        return config;
    }

    /** Returns the raw GemmaSentinel, or null if not loaded. */
    public GemmaSentinel getSentinel() {
        return sentinel;
    }

    // ---- High-level API ----

    /**
     * Generates text.
     *
     * <p>Drives the sentinel autoregressively for up to {@code maxTokens} tokens,
     * stopping at the EOS token, and decodes each token to a printable ASCII character.</p>
     *
     * @param prompt    input prompt text
     * @param maxTokens maximum number of tokens to generate
     * @return generated text
     */
    public synchronized String generate(String prompt, int maxTokens) {
        requireLoaded();
        var startNs = System.nanoTime();
        // The reset clears state from the previous call. The method is synchronized because all
        // callers share one sentinel.
        sentinel.reset();

        // The prompt is reduced to a single starting token by hashing
        int token = tokenizePromptHash(prompt);
        int generated = 0;

        // A negative maxTokens makes this capacity negative and throws. Zero returns an empty
        // string.
        var result = new StringBuilder(maxTokens * 4);
        for (int pos = 0; pos < maxTokens; pos++) {
            token = sentinel.nextToken(token, pos);
            // The count includes the EOS token, which is not appended to the result.
            generated++;
            if (token == config.eosToken()) break;
            // Decode token -> printable ASCII char
            result.append(decodeToken(token));
        }

        long elapsedNs = System.nanoTime() - startNs;
        inferenceCount.incrementAndGet();
        tokensGenerated.addAndGet(generated);
        totalLatencyNs.addAndGet(elapsedNs);

        log.debug("generate: {} tokens in {}ms", generated, elapsedNs / 1_000_000.0);
        return result.toString();
    }

    /**
     * Classifies text into one of the provided labels.
     *
     * <p>Constructs a classification prompt and returns the first label found in the
     * generated response.</p>
     *
     * @param text   input text to classify
     * @param labels list of candidate labels
     * @return the predicted label
     */
    public String classify(String text, List<String> labels) {
        requireLoaded();
        // Build classification prompt
        var labelStr = String.join(", ", labels);
        var prompt = "Classify: " + text + "\nLabels: " + labelStr + "\nAnswer:";

        // Run for up to 32 tokens to find label match
        var response = generate(prompt, 32);
        var responseLower = response.toLowerCase();

        // Return the first label contained in the generated response
        for (var label : labels) {
            if (responseLower.contains(label.toLowerCase())) {
                return label;
            }
        }
        // Fallback: first label, or the raw response if there are no labels
        return labels.isEmpty() ? response : labels.getFirst();
    }

    /**
     * Generates a summary of the given text.
     *
     * @param text     text to summarize
     * @param maxWords approximate word count for the summary
     * @return summary text
     */
    public String summarize(String text, int maxWords) {
        requireLoaded();
        var prompt = "Summarize in " + maxWords + " words: " + text;
        // Allow ~maxWords * 1.5 tokens
        int maxTokens = (int) (maxWords * 1.5);
        return generate(prompt, Math.max(maxTokens, 16));
    }

    /**
     * Makes a single-step decision from the sentinel.
     *
     * @param context decision context as text
     * @return decision value returned by the sentinel
     */
    public synchronized long binaryDecision(String context) {
        requireLoaded();
        long startNs = System.nanoTime();
        sentinel.reset();

        // Hash context to one token and run one step
        int token = tokenizePromptHash(context);
        // The single step runs at position 0 and counts as one token in the stats.
        long decision = sentinel.binaryDecision(token, 0);

        long elapsedNs = System.nanoTime() - startNs;
        inferenceCount.incrementAndGet();
        tokensGenerated.incrementAndGet();
        totalLatencyNs.addAndGet(elapsedNs);

        return decision;
    }

    // ---- Statistics ----

    /** Performance statistics snapshot. */
    public record GemmaStats(
            long inferenceCount,
            long tokensGenerated,
            double avgLatencyMs) {}

    /** Returns a snapshot of performance statistics. */
    public GemmaStats getStats() {
        long count = inferenceCount.get();
        long tokens = tokensGenerated.get();
        long totalNs = totalLatencyNs.get();
        // For example, 3,000,000 ns over 2 inferences gives 1.5 ms. Zero inferences give 0.0
        // instead of a division by zero.
        double avgMs = count > 0 ? (totalNs / 1_000_000.0) / count : 0.0;
        return new GemmaStats(count, tokens, avgMs);
    }

    // ---- Private helpers ----

    private void requireLoaded() {
        if (sentinel == null) {
            throw new IllegalStateException(
                    "GemmaLlmService: no model loaded. Call configure() first.");
        }
    }

    /** DJB2-style hash of the prompt mapped to a single token id. */
    private int tokenizePromptHash(String prompt) {
        long hash = 5381;
        for (int i = 0; i < prompt.length(); i++) {
            // The long arithmetic wraps on overflow, and the result stays deterministic.
            hash = ((hash << 5) + hash) + prompt.charAt(i);
        }
        // Map into [3, vocabSize), skipping the first three token ids
        int vocabSize = config.vocabSize();
        // The mask clears the sign bit, so the remainder is non-negative and ids 0..2 are never
        // produced. For example, vocabSize 8 and a masked hash of 12 give 12 % 5 + 3 = 5. A
        // vocabSize of 3 divides by zero.
        int token = (int) ((hash & 0x7FFFFFFFL) % (vocabSize - 3)) + 3;
        return token;
    }

    /** Decode token -> printable character. */
    private String decodeToken(int token) {
        // Map token to printable ASCII (32..126)
        int ch = 32 + token % 95;
        return String.valueOf((char) ch);
    }
}
