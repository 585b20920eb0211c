/*
 * Implements the object store operations over the Google Cloud Storage JSON API. Each operation
 * wraps one or more HTTP calls in a future that runs on a virtual-thread executor. Every call goes
 * through send, which adds the bearer token and a timeout and turns error statuses into
 * exceptions. Object URIs come from objectUri, and every name or query value passes through
 * encode. The same token is sent for the client's whole life, and close shuts the executor, which
 * then rejects new operations.
 */
package com.cydato.core.storage.tiered;

import com.cydato.common.util.Preconditions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Cloud Storage client — {@link ObjectStoreClient} adapter
 * using the JDK {@link HttpClient} with virtual threads.
 *
 * <p>Speaks the JSON API ({@code /storage/v1} and {@code /upload/storage/v1}) with an OAuth2
 * bearer token.
 *
 * <p>Supports: upload (media upload), download (alt=media), range-read, listing (paged),
 * deletion (DELETE), and existence check (object metadata).
 */
public final class GcsObjectStoreClient implements ObjectStoreClient, AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(GcsObjectStoreClient.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String token;
    private final String endpoint;
    private final HttpClient httpClient;
    private final ExecutorService executor;

    /**
     * Create a GCS client against {@code https://storage.googleapis.com}.
     *
     * @param token OAuth2 access token
     */
    public GcsObjectStoreClient(String token) {
        this(token, "https://storage.googleapis.com");
    }

    /**
     * Create a GCS client against a custom endpoint (e.g. a local emulator).
     *
     * @param token    OAuth2 access token
     * @param endpoint endpoint URL without a trailing slash (e.g. {@code http://127.0.0.1:4443})
     */
    public GcsObjectStoreClient(String token, String endpoint) {
        this.token = Preconditions.requireNonBlank(token, "token");
        this.endpoint = Preconditions.requireNonBlank(endpoint, "endpoint");
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
        // The HTTP client shares the executor that runs the operations.
        this.httpClient = ObjectStoreClient.httpClient(executor);
        log.info("GCS client initialized (endpoint={})", endpoint);
    }

    @Override
    public CompletableFuture<Void> upload(String bucket, String key, byte[] data) {
        return CompletableFuture.runAsync(() -> {
            // A media upload carries the key in the name query parameter rather than in the object
            // path. Any status of 300 or more fails the future.
            send(HttpRequest.newBuilder(URI.create(endpoint + "/upload/storage/v1/b/" + bucket
                            + "/o?uploadType=media&name=" + encode(key)))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(data))
                    .header("Content-Type", "application/octet-stream"),
                    bucket, key, HttpResponse.BodyHandlers.discarding(), -1);
            log.debug("Uploaded gs://{}/{} ({} bytes)", bucket, key, data.length);
        }, executor);
    }

    @Override
    public CompletableFuture<byte[]> download(String bucket, String key) {
        // A missing object fails the future through send's 404 rule for GETs.
        return CompletableFuture.supplyAsync(() -> send(HttpRequest.newBuilder(objectUri(bucket, key, "?alt=media")),
                bucket, key, HttpResponse.BodyHandlers.ofByteArray(), -1).body(), executor);
    }

    @Override
    public CompletableFuture<byte[]> downloadRange(String bucket, String key, long offset, long length) {
        // A range past the end is clipped by the server; one starting past the end (416) is empty.
        return CompletableFuture.supplyAsync(() -> {
            // The Range header is inclusive at both ends: offset 100 with length 50 asks for
            // bytes=100-149.
            HttpResponse<byte[]> response = send(HttpRequest.newBuilder(objectUri(bucket, key, "?alt=media"))
                            .header("Range", "bytes=" + offset + "-" + (offset + length - 1)),
                    bucket, key, HttpResponse.BodyHandlers.ofByteArray(), 416);
            // 416 is let through send only so that it can be turned into an empty array here.
            return response.statusCode() == 416 ? new byte[0] : response.body();
        }, executor);
    }

    @Override
    public CompletableFuture<List<String>> list(String bucket, String prefix) {
        return CompletableFuture.supplyAsync(() -> {
            List<String> names = new ArrayList<>();
            // Pages are fetched until an answer has no nextPageToken; the first request carries no
            // token.
            String pageToken = null;
            do {
                String body = send(HttpRequest.newBuilder(URI.create(endpoint + "/storage/v1/b/" + bucket
                                + "/o?prefix=" + encode(prefix)
                                + (pageToken == null ? "" : "&pageToken=" + encode(pageToken)))),
                        bucket, "", HttpResponse.BodyHandlers.ofString(), -1).body();
                try {
                    JsonNode page = JSON.readTree(body);
                    // A page without items adds nothing, because path returns a missing node that
                    // has no elements to iterate.
                    page.path("items").forEach(item -> names.add(item.path("name").asText()));
                    pageToken = page.hasNonNull("nextPageToken") ? page.get("nextPageToken").asText() : null;
                } catch (IOException e) {
                    // Unreadable JSON fails the whole listing, and the names gathered from earlier
                    // pages are discarded.
                    throw new RuntimeException("GCS list answer unreadable: " + bucket + "/" + prefix, e);
                }
            } while (pageToken != null);
            return names;
        }, executor);
    }

    @Override
    public CompletableFuture<Void> delete(String bucket, String key) {
        // A 404 counts as success, so deleting an object that is already gone does not fail.
        return CompletableFuture.runAsync(() -> send(HttpRequest.newBuilder(objectUri(bucket, key, "")).DELETE(),
                bucket, key, HttpResponse.BodyHandlers.discarding(), 404), executor);
    }

    /**
     * Passing 404 as the allowed status stops send from throwing for a missing object, so the
     * status itself gives the answer. Any other error status still fails the future.
     */
    @Override
    public CompletableFuture<Boolean> exists(String bucket, String key) {
        // The object's metadata (no media), answered 404 when the object is missing.
        return CompletableFuture.supplyAsync(() -> send(HttpRequest.newBuilder(objectUri(bucket, key, "")),
                bucket, key, HttpResponse.BodyHandlers.discarding(), 404).statusCode() != 404, executor);
    }

    @Override
    public String providerName() {
        return "gcs";
    }

    @Override
    public void close() {
        // shutdown lets running requests finish but refuses new submissions.
        executor.shutdown();
    }

    private URI objectUri(String bucket, String key, String query) {
        // The key is encoded as a single path segment, so a '/' in a key becomes %2F. The bucket
        // name is inserted as given.
        return URI.create(endpoint + "/storage/v1/b/" + bucket + "/o/" + encode(key) + query);
    }

    /**
     * Sends one request with the bearer token. A status of 300 or more fails, except
     * {@code allowed} (-1: none); a 404 on a GET becomes
     * {@link InMemoryObjectStoreClient.ObjectNotFoundException}.
     */
    private <T> HttpResponse<T> send(HttpRequest.Builder request, String bucket, String key,
                                     HttpResponse.BodyHandler<T> handler, int allowed) {
        try {
            // Every request gets the token and a five-minute timeout here, so the builders passed
            // in need neither.
            HttpRequest built = request.header("Authorization", "Bearer " + token)
                    .timeout(Duration.ofMinutes(5)).build();
            HttpResponse<T> response = httpClient.send(built, handler);
            // The 404 check runs before the general status check. A GET that allows 404 (exists)
            // returns normally, while download and range reads get a not-found exception instead
            // of a generic I/O failure.
            if (response.statusCode() == 404 && "GET".equals(built.method()) && allowed != 404) {
                throw new InMemoryObjectStoreClient.ObjectNotFoundException(bucket, key);
            }
            // A 3xx status counts as a failure too, unless it equals allowed. With allowed set to
            // -1 no status is exempt, since no status is negative.
            if (response.statusCode() >= 300 && response.statusCode() != allowed) {
                throw new IOException("GCS " + built.method() + " failed: HTTP " + response.statusCode()
                        + " for " + bucket + "/" + key);
            }
            return response;
        } catch (IOException | InterruptedException e) {
            // Restores the interrupt flag before wrapping, so the calling thread still reads as
            // interrupted.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new RuntimeException("GCS request failed: " + bucket + "/" + key, e);
        }
    }

    /** Object names and query values are sent fully encoded ('/' as %2F, spaces as %20). */
    private static String encode(String value) {
        // URLEncoder writes spaces as '+', and the replace turns those into %20. A literal '+' in
        // the value was already encoded as %2B, so the replace leaves it alone. For example, 'a
        // b/c' becomes a%20b%2Fc.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
