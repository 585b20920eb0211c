package com.cydato.core.engine.ai;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * STAND-IN for the in-process model runtime that {@link GemmaLlmService} loads; it is not a
 * model. It only checks that the model file exists and ends every generation at once
 * ({@link #nextToken} returns the EOS token). The plan check in
 * {@link GemmaLlmService#configure} refuses to load it on the free plan anyway.
 */
public final class GemmaSentinel {

    /**
     * Model configuration.
     *
     * @param vocabSize vocabulary size
     * @param eosToken  end-of-sequence token id
     * @param dim       model dimension
     * @param nLayers   number of layers
     */
    public record GemmaConfig(int vocabSize, int eosToken, int dim, int nLayers) {}

    private final GemmaConfig config;

    private GemmaSentinel(GemmaConfig config) {
        this.config = config;
    }

    /** Checks that the model file is readable and returns the stand-in; reads no weights. */
    public static GemmaSentinel load(Path modelPath, GemmaConfig config) throws IOException {
        Files.size(modelPath);
        return new GemmaSentinel(config);
    }

    public void close() {}

    public void reset() {}

    /** Always the EOS token: the stand-in generates nothing. */
    public int nextToken(int token, int pos) {
        return config.eosToken();
    }

    /** Always 0: the stand-in decides nothing. */
    public long binaryDecision(int token, int pos) {
        return 0L;
    }
}
