package com.cydato.core.engine.ai;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads and caches LLM model weights on first use. Supports multiple model
 * variants (2b, 9b, 27b) with different quantization levels.
 *
 * <p>Model weights are downloaded from Hugging Face Hub using HTTP range requests,
 * enabling resumable downloads. Partial downloads are preserved across restarts.
 *
 * <p>If a model file already exists in the cache directory, download is skipped.
 * Otherwise the full model is downloaded with resume support and progress logging,
 * and its SHA-256 checksum is verified when one is known.
 *
 * <p>Supported variants:
 * <ul>
 *   <li>{@code 2b} — Gemma 2B base model (F32)</li>
 *   <li>{@code 2b-int8} — Gemma 2B instruction-tuned (INT8 quantized)</li>
 *   <li>{@code 2b-int4} — Gemma 2B instruction-tuned (INT4 quantized, smallest)</li>
 *   <li>{@code 9b} — Gemma 9B base model (F32)</li>
 *   <li>{@code 27b} — Gemma 27B base model (F32, largest)</li>
 * </ul>
 */
public final class ModelDownloader {

    /**
     * This class is a static-only utility: every member is static, and the private constructor
     * below blocks instances.
     */
    private static final Logger log = LoggerFactory.getLogger(ModelDownloader.class);

    /** Global lock preventing concurrent downloads across all threads. */
    private static final ReentrantLock DOWNLOAD_LOCK = new ReentrantLock();

    /** Connection timeout for HTTP requests. */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);

    /** Read/request timeout for HTTP downloads. */
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(30);

    /** Progress logging interval in bytes (50 MB). */
    private static final long PROGRESS_LOG_INTERVAL = 50L * 1024 * 1024;

    /**
     * Metadata for a supported model variant.
     *
     * @param repo              Hugging Face repository ID (e.g., "google/gemma-2-2b")
     * @param filename          model file name in the repository
     * @param localFilename     file name to use in the local cache
     * @param expectedSizeBytes approximate expected file size in bytes
     * @param sha256            SHA-256 hex checksum for verification (all zeros = skip verification)
     */
    private record VariantInfo(String repo, String filename, String localFilename,
                                long expectedSizeBytes, String sha256) {}

    /**
     * Information about a cached model file.
     *
     * @param variant      the model variant identifier
     * @param path         path to the cached file
     * @param sizeBytes    file size in bytes
     * @param downloadedAt file last-modified time (download completion time)
     */
    public record CachedModel(String variant, Path path, long sizeBytes, Instant downloadedAt) {}

    /**
     * Keys are the variant ids accepted by the public methods. localFilename is the only on-disk
     * identity, so each entry needs its own localFilename to get its own cache file and its own
     * .part file. Map.of gives no fixed iteration order, so listings and "Supported variants"
     * messages can show variants in any order.
     */
    private static final Map<String, VariantInfo> VARIANTS = Map.of(
            "2b", new VariantInfo(
                    "google/gemma-2-2b",
                    "model.safetensors",
                    "gemma-2b-f32.bin",
                    5_000_000_000L, // ~5 GB (FP32)
                    "0000000000000000000000000000000000000000000000000000000000000000"
            ),
            "2b-int8", new VariantInfo(
                    "google/gemma-2-2b-it",
                    "model.safetensors",
                    "gemma-2b-int8.bin",
                    2_500_000_000L, // ~2.5 GB (INT8)
                    "0000000000000000000000000000000000000000000000000000000000000000"
            ),
            "2b-int4", new VariantInfo(
                    "google/gemma-2-2b-it",
                    "model.safetensors",
                    "gemma-2b-int4.bin",
                    1_200_000_000L, // ~1.2 GB (INT4)
                    "0000000000000000000000000000000000000000000000000000000000000000"
            ),
            "9b", new VariantInfo(
                    "google/gemma-2-9b",
                    "model.safetensors",
                    "gemma-9b-f32.bin",
                    18_000_000_000L, // ~18 GB (FP32)
                    "0000000000000000000000000000000000000000000000000000000000000000"
            ),
            "27b", new VariantInfo(
                    "google/gemma-2-27b",
                    "model.safetensors",
                    "gemma-27b-f32.bin",
                    54_000_000_000L, // ~54 GB (FP32)
                    "0000000000000000000000000000000000000000000000000000000000000000"
            )
    );

    /** Sentinel value indicating checksum verification should be skipped. */
    private static final String SKIP_CHECKSUM = "0000000000000000000000000000000000000000000000000000000000000000";

    /** Base address of the model hub that downloads resolve against; see {@link #setHubUrl}. */
    private static volatile String hubUrl = "https://huggingface.co/";

    private ModelDownloader() {}

    /**
     * Points downloads at another model hub, e.g. a mirror on this machine.
     *
     * @param url base address; a missing trailing slash is added
     */
    public static void setHubUrl(String url) {
        hubUrl = url.endsWith("/") ? url : url + "/";
    }

    /**
     * Resolves the path to a model file for the given variant. If the file already exists
     * in the cache, it is returned immediately. Otherwise, the model is downloaded if
     * {@code autoDownload} is set.
     *
     * @param variant       model variant identifier ("2b", "2b-int8", "2b-int4", "9b", "27b")
     * @param cacheDir      local directory for caching model files
     * @param autoDownload  whether to download the model if not found in cache
     * @return path to the model file
     * @throws IOException              if the model is missing and not downloaded, or the download fails
     * @throws IllegalArgumentException if the variant is unknown
     */
    public static Path resolveModel(String variant, Path cacheDir, boolean autoDownload) throws IOException {
        Objects.requireNonNull(variant, "variant must not be null");
        Objects.requireNonNull(cacheDir, "cacheDir must not be null");

        VariantInfo info = lookupVariant(variant);
        // Only the final name is checked here. An unfinished download lives under the .part name
        // until it is moved, so it never counts as cached. A file of any size at this path is
        // returned as is.
        Path modelFile = cacheDir.resolve(info.localFilename);

        // If file already exists, return it without verification
        if (Files.isRegularFile(modelFile)) {
            long size = Files.size(modelFile);
            log.info("Model cached: variant={}, path={}, size={}MB",
                    variant, modelFile, size / (1024 * 1024));
            return modelFile;
        }

        // With autoDownload off, nothing is created on disk. A missing file gives an IOException,
        // while an unknown variant has already thrown IllegalArgumentException above.
        if (!autoDownload) {
            throw new IOException("Model file not found: " + modelFile
                    + ". Set ai.sentinel.model.auto-download=true to download automatically, "
                    + "or manually download the '" + variant + "' variant from https://huggingface.co/"
                    + info.repo + " and place it at " + modelFile);
        }

        // downloadModel checks again under its lock, so two callers that both pass the existence
        // check above still download only once.
        return downloadModel(variant, cacheDir);
    }

    /**
     * Downloads a model variant from Hugging Face Hub to the target directory.
     * Supports resumable downloads via HTTP Range headers and progress logging.
     *
     * @param variant   model variant identifier
     * @param targetDir local directory to store the downloaded model
     * @return path to the downloaded model file
     * @throws IOException              if the download or checksum verification fails
     * @throws IllegalArgumentException if the variant is unknown
     */
    public static Path downloadModel(String variant, Path targetDir) throws IOException {
        Objects.requireNonNull(variant, "variant must not be null");
        Objects.requireNonNull(targetDir, "targetDir must not be null");

        VariantInfo info = lookupVariant(variant);
        Path finalPath = targetDir.resolve(info.localFilename);
        // Incomplete bytes stay under the .part name, so finalPath only ever appears through the
        // move below. The .part file sits in the same directory so that ATOMIC_MOVE stays within
        // one file system.
        Path partPath = targetDir.resolve(info.localFilename + ".part");

        // The lock is static. A download of any variant into any directory blocks every other
        // download in this JVM. It does not exclude other processes that share the directory.
        DOWNLOAD_LOCK.lock();
        try {
            // Double-check after acquiring lock
            if (Files.isRegularFile(finalPath)) {
                log.info("Model already downloaded by another thread: {}", finalPath);
                return finalPath;
            }

            // Ensure target directory exists
            Files.createDirectories(targetDir);

            // Build download URL
            String url = buildDownloadUrl(info.repo, info.filename);
            log.info("Downloading model variant '{}' from {}", variant, url);
            log.info("Target: {}", finalPath);

            // Determine resume offset from existing partial file
            long existingBytes = 0;
            // The resume offset is the raw .part length. The bytes already there are taken to be a
            // prefix of the remote file.
            if (Files.isRegularFile(partPath)) {
                existingBytes = Files.size(partPath);
                log.info("Resuming download from {} bytes ({} MB)",
                        existingBytes, existingBytes / (1024 * 1024));
            }

            // Perform download with resume support
            downloadWithResume(url, partPath, existingBytes, info.expectedSizeBytes, variant);

            // Verify checksum if known
            if (!SKIP_CHECKSUM.equals(info.sha256)) {
                log.info("Verifying SHA-256 checksum...");
                // The hash covers the whole .part file, including bytes kept from earlier
                // attempts.
                String actualSha = computeSha256(partPath);
                if (!info.sha256.equalsIgnoreCase(actualSha)) {
                    // Deleting the file makes the next attempt start at offset 0 instead of
                    // appending onto bytes that failed the check.
                    Files.deleteIfExists(partPath);
                    throw new IOException("SHA-256 mismatch for model '" + variant
                            + "': expected=" + info.sha256
                            + ", actual=" + actualSha
                            + ". The partial file has been deleted. Please retry the download.");
                }
                log.info("Checksum verified: {}", actualSha);
            } else {
                log.info("Skipping checksum verification (no known checksum for variant '{}')", variant);
            }

            // Atomic move from .part to final filename
            Files.move(partPath, finalPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // The size is read from the moved file, so it reports what actually landed at
            // finalPath.
            long finalSize = Files.size(finalPath);
            log.info("Model download complete: variant={}, path={}, size={}MB",
                    variant, finalPath, finalSize / (1024 * 1024));

            return finalPath;
        } finally {
            DOWNLOAD_LOCK.unlock();
        }
    }

    /**
     * Checks whether a model variant is already cached. Does not verify checksum.
     *
     * @param variant  model variant identifier
     * @param cacheDir local cache directory
     * @return {@code true} if the model file exists in the cache
     */
    public static boolean isModelCached(String variant, Path cacheDir) {
        // Unlike lookupVariant, an unknown variant returns false here instead of throwing. A null
        // variant still throws NullPointerException, because Map.of maps reject null lookups.
        VariantInfo info = VARIANTS.get(variant);
        if (info == null) {
            return false;
        }
        return Files.isRegularFile(cacheDir.resolve(info.localFilename));
    }

    /**
     * Returns the approximate expected size in bytes for the given model variant.
     *
     * @param variant model variant identifier
     * @return expected file size in bytes
     * @throws IllegalArgumentException if the variant is unknown
     */
    public static long getModelSize(String variant) {
        VariantInfo info = VARIANTS.get(variant);
        if (info == null) {
            throw new IllegalArgumentException("Unknown model variant: '" + variant
                    + "'. Supported variants: " + String.join(", ", VARIANTS.keySet()));
        }
        return info.expectedSizeBytes;
    }

    /**
     * Lists all cached model files in the cache directory.
     *
     * @param cacheDir local cache directory
     * @return list of cached model descriptors
     * @throws IOException if the cache directory cannot be read
     */
    public static List<CachedModel> listCachedModels(Path cacheDir) throws IOException {
        List<CachedModel> result = new ArrayList<>();
        // A missing cache directory, or a path that is not a directory, gives an empty list rather
        // than an IOException.
        if (!Files.isDirectory(cacheDir)) {
            return result;
        }

        // Only the known localFilenames are reported. .part files and any other files in the
        // directory are ignored.
        for (Map.Entry<String, VariantInfo> entry : VARIANTS.entrySet()) {
            String variantName = entry.getKey();
            VariantInfo info = entry.getValue();
            Path modelFile = cacheDir.resolve(info.localFilename);

            if (Files.isRegularFile(modelFile)) {
                BasicFileAttributes attrs = Files.readAttributes(modelFile, BasicFileAttributes.class);
                result.add(new CachedModel(
                        variantName,
                        modelFile,
                        attrs.size(),
                        attrs.lastModifiedTime().toInstant()
                ));
            }
        }

        return result;
    }

    /**
     * Deletes a cached model file for the given variant, along with any partial download.
     *
     * @param variant  model variant identifier
     * @param cacheDir local cache directory
     * @return {@code true} if the model file was deleted
     * @throws IOException if the file cannot be deleted
     */
    public static boolean deleteModel(String variant, Path cacheDir) throws IOException {
        VariantInfo info = VARIANTS.get(variant);
        if (info == null) {
            throw new IllegalArgumentException("Unknown model variant: '" + variant
                    + "'. Supported variants: " + String.join(", ", VARIANTS.keySet()));
        }

        Path modelFile = cacheDir.resolve(info.localFilename);
        Path partFile = cacheDir.resolve(info.localFilename + ".part");

        // The return value reflects only the final model file. Removing just a leftover .part file
        // still returns false.
        boolean deleted = Files.deleteIfExists(modelFile);
        Files.deleteIfExists(partFile);

        if (deleted) {
            log.info("Deleted cached model: variant={}, path={}", variant, modelFile);
        }

        return deleted;
    }

    // ── Internal implementation ──────────────────────────────────────────────

    private static VariantInfo lookupVariant(String variant) {
        VariantInfo info = VARIANTS.get(variant);
        if (info == null) {
            throw new IllegalArgumentException("Unknown model variant: '" + variant
                    + "'. Supported variants: " + String.join(", ", VARIANTS.keySet()));
        }
        return info;
    }

    private static String buildDownloadUrl(String repo, String filename) {
        // Downloads always resolve against the main branch of the repository.
        return hubUrl + repo + "/resolve/main/" + filename;
    }

    /**
     * Downloads a file from the given URL with HTTP Range-based resume support.
     *
     * @param url           download URL
     * @param partPath      path to the partial download file (.part)
     * @param existingBytes bytes already downloaded (0 for fresh download)
     * @param expectedSize  expected total file size for progress display
     * @param variant       variant name for logging
     * @throws IOException if the download fails
     */
    private static void downloadWithResume(String url, Path partPath,
                                            long existingBytes, long expectedSize,
                                            String variant) throws IOException {
        // Closing HttpClient in try-with-resources needs Java 21 or later. A fresh client is built
        // for each download.
        try (HttpClient client = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()) {

            HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(REQUEST_TIMEOUT)
                    .GET();

            // Add Range header for resume
            if (existingBytes > 0) {
                // This is an open-ended range from the current .part length. For example,
                // 1,048,576 bytes on disk sends "bytes=1048576-".
                reqBuilder.header("Range", "bytes=" + existingBytes + "-");
            }

            HttpResponse<InputStream> response;
            try {
                // Redirect.NORMAL follows redirects, except from HTTPS to HTTP.
                response = client.send(reqBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new IOException("Download interrupted for model '" + variant + "'", e);
            }

            int statusCode = response.statusCode();

            // HTTP 404 — model not available at URL
            if (statusCode == 404) {
                throw new IOException("Model not found at " + url
                        + " (HTTP 404). The HuggingFace repo or filename may have changed. "
                        + "Check https://huggingface.co/ for the correct URL.");
            }

            // Accept 200 (fresh) or 206 (partial/resume)
            if (statusCode != 200 && statusCode != 206) {
                throw new IOException("Failed to download model '" + variant
                        + "' from " + url + ": HTTP " + statusCode);
            }

            // Only a 206 keeps the existing bytes. A 200 answer to a Range request carries the
            // whole file from byte 0.
            boolean resumed = (statusCode == 206);
            if (!resumed && existingBytes > 0) {
                // Server doesn't support Range — start fresh
                log.warn("Server does not support Range requests. Restarting download from beginning.");
                // Resetting the offset also switches the stream below to TRUNCATE_EXISTING, so the
                // old .part content is discarded rather than duplicated.
                existingBytes = 0;
            }

            // Progress uses the variant's expected size; Content-Length is not used
            long totalExpected = expectedSize;
            response.headers().firstValueAsLong("Content-Length").ifPresent(cl -> {
            });

            String sizeLabel = formatSize(totalExpected);
            log.info("Downloading {} ({})...", variant, sizeLabel);

            // Counting starts at the resume offset, so progress and percentages cover the whole
            // file, not just this response.
            long totalWritten = existingBytes;
            long lastProgressLog = totalWritten;

            // Stream to file with progress logging
            try (InputStream inputStream = response.body();
                 OutputStream outputStream = Files.newOutputStream(partPath,
                         resumed
                                 ? new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND}
                                 : new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING})) {

                byte[] buffer = new byte[8192];
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalWritten += bytesRead;

                    // Log progress at configured intervals
                    if (totalWritten - lastProgressLog >= PROGRESS_LOG_INTERVAL) {
                        // The expected size is approximate, so percent can pass 100. Example:
                        // 2,600,000,000 written of 5,000,000,000 gives 52. The multiplication by
                        // 100 stays far inside long even for 54 GB (5.4e12).
                        int percent = totalExpected > 0
                                ? (int) (totalWritten * 100 / totalExpected) : -1;
                        if (percent >= 0) {
                            log.info("Downloading {} ({})... {}% ({} / {})",
                                    variant, sizeLabel, percent,
                                    formatSize(totalWritten), sizeLabel);
                        } else {
                            log.info("Downloading {}... {} downloaded",
                                    variant, formatSize(totalWritten));
                        }
                        // The next progress line comes after another 52,428,800 bytes (50 MB).
                        lastProgressLog = totalWritten;
                    }
                }
            }

            log.info("Download complete: {} bytes written to {}", totalWritten, partPath);

        } catch (IOException e) {
            // This also catches the 404 and bad-status IOExceptions thrown above. The .part file
            // is left in place, so the next call resumes from its length.
            log.error("Download failed for model '{}': {}. Partial file preserved at {} for resume on next attempt.",
                    variant, e.getMessage(), partPath);
            throw e;
        }
    }

    /**
     * Computes the SHA-256 hex digest of the given file by streaming through
     * a {@link MessageDigest}. Processes the file in chunks to avoid loading
     * the entire multi-GB file into memory.
     *
     * @param path file to hash
     * @return lowercase hexadecimal SHA-256 digest
     * @throws IOException if the file cannot be read
     */
    private static String computeSha256(Path path) throws IOException {
        MessageDigest digest;
        try {
            // Every Java platform must provide SHA-256, so the AssertionError marks a state that
            // should not occur.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError("SHA-256 not available", e);
        }

        try (InputStream in = Files.newInputStream(path)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }

        // The digest is lowercase hex. The caller compares with equalsIgnoreCase, so expected
        // values in uppercase also match.
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Formats a byte count into a human-readable size string.
     *
     * @param bytes byte count
     * @return formatted string (e.g., "4.2GB", "512.3MB", "1.5KB")
     */
    private static String formatSize(long bytes) {
        // The thresholds are binary: 1024*1024*1024 = 1,073,741,824 still fits in int. Example:
        // 5,000,000,000 gives "4.7GB". String.format uses the default locale, so the decimal mark
        // may be a comma.
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1fMB", bytes / (1024.0 * 1024));
        return String.format("%.1fGB", bytes / (1024.0 * 1024 * 1024));
    }
}
