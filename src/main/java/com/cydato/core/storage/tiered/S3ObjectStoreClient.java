/*
 * Adapts the object-store interface to S3-style HTTP. Each public operation runs as a task on a
 * shared virtual-thread executor and hands its request to send. send builds the path-style URI,
 * hashes the body, gets a SigV4 Authorization header from authorization, and turns status codes
 * into results or exceptions. authorization rebuilds the canonical request from that same URI and
 * derives the signing key through a chain of hmac calls, with encode supplying the escaping both
 * rely on. The executor serves every call, so close must only follow the last request.
 */
package com.cydato.core.storage.tiered;

import com.cydato.common.util.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Amazon S3 (and S3-compatible) client — {@link ObjectStoreClient} adapter
 * using the JDK {@link HttpClient} with virtual threads.
 *
 * <p>Requests are path-style ({@code endpoint/bucket/key}) and signed with AWS Signature
 * Version 4 (HMAC-SHA256 over the canonical request, the payload hash included).
 *
 * <p>Supports: upload (PUT), download (GET), range-read, listing (ListObjectsV2, paged),
 * deletion (DELETE), and existence check (HEAD).
 */
public final class S3ObjectStoreClient implements ObjectStoreClient, AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(S3ObjectStoreClient.class);
    /**
     * Basic ISO 8601 UTC timestamp; its first eight characters (yyyyMMdd) double as the date of
     * the credential scope and of the signing-key chain.
     */
    private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");
    /**
     * Lower-case hex for the payload hash and the signature; encode switches to upper-case digits
     * for percent escapes.
     */
    private static final HexFormat HEX = HexFormat.of();

    private final String endpoint;
    private final String region;
    private final String accessKey;
    private final String secretKey;
    private final HttpClient httpClient;
    private final ExecutorService executor;

    /**
     * Create an S3 client.
     *
     * @param endpoint  service URL without a trailing slash (e.g. {@code http://127.0.0.1:4568});
     *                  null for {@code https://s3.<region>.amazonaws.com}
     * @param region    signing region (e.g. {@code us-east-1})
     * @param accessKey access key id
     * @param secretKey secret access key
     */
    public S3ObjectStoreClient(String endpoint, String region, String accessKey, String secretKey) {
        this.region = Preconditions.requireNonBlank(region, "region");
        // region is checked first, so this fallback never builds a host from a null or blank
        // region.
        this.endpoint = endpoint != null ? endpoint : "https://s3." + region + ".amazonaws.com";
        this.accessKey = Preconditions.requireNonBlank(accessKey, "accessKey");
        this.secretKey = Preconditions.requireNonBlank(secretKey, "secretKey");
        // Every async operation below runs on this executor and blocks its own virtual thread
        // inside send, so a slow request occupies no shared pool thread.
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
        this.httpClient = ObjectStoreClient.httpClient(executor);
        log.info("S3 client initialized (endpoint={}, region={})", this.endpoint, region);
    }

    @Override
    public CompletableFuture<Void> upload(String bucket, String key, byte[] data) {
        // allowed is -1, so any status of 300 or more fails the returned future with the
        // RuntimeException thrown by send.
        return CompletableFuture.runAsync(() -> {
            send("PUT", bucket, key, Map.of(), data, null, HttpResponse.BodyHandlers.discarding(), -1);
            log.debug("Uploaded s3://{}/{} ({} bytes)", bucket, key, data.length);
        }, executor);
    }

    @Override
    public CompletableFuture<byte[]> download(String bucket, String key) {
        // A 404 on this GET completes the future exceptionally with ObjectNotFoundException, not
        // with an empty array.
        return CompletableFuture.supplyAsync(() ->
                send("GET", bucket, key, Map.of(), null, null, HttpResponse.BodyHandlers.ofByteArray(), -1).body(),
                executor);
    }

    @Override
    public CompletableFuture<byte[]> downloadRange(String bucket, String key, long offset, long length) {
        // A range past the end is clipped by the server; one starting past the end (416) is empty.
        return CompletableFuture.supplyAsync(() -> {
            // HTTP ranges are inclusive, so offset 100 and length 50 become "bytes=100-149"; 416
            // is passed as allowed so send returns it instead of throwing.
            HttpResponse<byte[]> response = send("GET", bucket, key, Map.of(), null,
                    "bytes=" + offset + "-" + (offset + length - 1), HttpResponse.BodyHandlers.ofByteArray(), 416);
            return response.statusCode() == 416 ? new byte[0] : response.body();
        }, executor);
    }

    @Override
    public CompletableFuture<List<String>> list(String bucket, String prefix) {
        return CompletableFuture.supplyAsync(() -> {
            List<String> keys = new ArrayList<>();
            String token = null;
            do {
                // prefix must not be null, since Map.of rejects null values; the TreeMap keeps the
                // query mutable for the continuation token.
                Map<String, String> query = new TreeMap<>(Map.of("list-type", "2", "prefix", prefix));
                if (token != null) query.put("continuation-token", token);
                // An empty key makes send address "/bucket" itself, the bucket-level listing
                // request.
                String xml = send("GET", bucket, "", query, null, null, HttpResponse.BodyHandlers.ofString(), -1).body();
                // Each Key element of the page is taken in page order and appended, so keys from
                // all pages end up in one list.
                keys.addAll(AzureBlobObjectStoreClient.xmlValues(xml, "Key"));
                List<String> next = AzureBlobObjectStoreClient.xmlValues(xml, "NextContinuationToken");
                // Paging goes on only while the page says it is truncated and also carries a
                // token; if either is missing the loop ends instead of asking for the same page
                // again.
                token = xml.contains("<IsTruncated>true</IsTruncated>") && !next.isEmpty() ? next.getFirst() : null;
            } while (token != null);
            return keys;
        }, executor);
    }

    /**
     * DELETE is not a GET, so send does not turn this allowed 404 into ObjectNotFoundException.
     */
    @Override
    public CompletableFuture<Void> delete(String bucket, String key) {
        // S3 answers 204 whether or not the key existed; a 404 also counts as deleted.
        return CompletableFuture.runAsync(() ->
                send("DELETE", bucket, key, Map.of(), null, null, HttpResponse.BodyHandlers.discarding(), 404), executor);
    }

    @Override
    public CompletableFuture<Boolean> exists(String bucket, String key) {
        // A 404 is allowed and yields false, any 2xx yields true, and other failing statuses
        // surface as an exception.
        return CompletableFuture.supplyAsync(() -> send("HEAD", bucket, key, Map.of(), null, null,
                HttpResponse.BodyHandlers.discarding(), 404).statusCode() != 404, executor);
    }

    @Override
    public String providerName() {
        return "s3";
    }

    @Override
    public void close() {
        // shutdown lets running requests finish; operations started afterwards are rejected by the
        // executor.
        executor.shutdown();
    }

    // =========================================================================
    // Internal: one signed request
    // =========================================================================

    /**
     * Sends one SigV4-signed request. A status of 300 or more fails, except {@code allowed} (-1: none); a
     * 404 on a GET becomes {@link InMemoryObjectStoreClient.ObjectNotFoundException}.
     */
    private <T> HttpResponse<T> send(String method, String bucket, String key, Map<String, String> query,
                                     byte[] body, String range, HttpResponse.BodyHandler<T> handler, int allowed) {
        try {
            // One timestamp per request, used both in the x-amz-date header and in the signed
            // string, so the two always agree.
            String amzDate = ZonedDateTime.now(ZoneOffset.UTC).format(AMZ_DATE);
            // The key keeps its slashes but escapes the rest, so key "a b/c" in bucket "logs"
            // gives "/logs/a%20b/c"; the bucket is inserted unescaped.
            String path = "/" + bucket + (key.isEmpty() ? "" : "/" + encode(key, true));
            StringBuilder queryString = new StringBuilder();
            // Query parameters are sorted by name and escaped with '/' encoded, as the canonical
            // query needs, e.g. "list-type=2&prefix=logs%2F"; because the URI carries exactly this
            // string, authorization can reuse its raw query.
            new TreeMap<>(query).forEach((k, v) -> queryString.append(queryString.isEmpty() ? "" : "&")
                    .append(encode(k, false)).append('=').append(encode(v, false)));
            URI uri = URI.create(endpoint + path + (queryString.isEmpty() ? "" : "?" + queryString));
            // A request without a body hashes an empty array, so GET, HEAD and DELETE all sign the
            // SHA-256 of the empty payload.
            String payloadHash = HEX.formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(body != null ? body : new byte[0]));
            // The signature covers the range as well, so the Range header added below must carry
            // the same string passed here.
            String auth = authorization(method, uri, amzDate, payloadHash, range);

            HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                    .method(method, body != null ? HttpRequest.BodyPublishers.ofByteArray(body)
                            : HttpRequest.BodyPublishers.noBody())
                    .header("x-amz-content-sha256", payloadHash)
                    .header("x-amz-date", amzDate)
                    .header("Authorization", auth)
                    .timeout(Duration.ofMinutes(5));
            if (range != null) request.header("Range", range);

            HttpResponse<T> response = httpClient.send(request.build(), handler);
            // The GET check comes first, so a 404 on a GET never reaches the allowed comparison.
            if (response.statusCode() == 404 && "GET".equals(method)) {
                throw new InMemoryObjectStoreClient.ObjectNotFoundException(bucket, key);
            }
            // Any 3xx, 4xx or 5xx fails unless it equals allowed; with allowed -1 no status
            // matches.
            if (response.statusCode() >= 300 && response.statusCode() != allowed) {
                throw new IOException("S3 " + method + " failed: HTTP " + response.statusCode()
                        + " for " + bucket + "/" + key);
            }
            return response;
        } catch (IOException | InterruptedException e) {
            // The interrupt flag is restored so code running later on this thread can still see
            // the interruption.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // Checked failures become unchecked so the runAsync and supplyAsync lambdas can call
            // send directly.
            throw new RuntimeException("S3 " + method + " failed: " + bucket + "/" + key, e);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to sign S3 request", e);
        }
    }

    /**
     * The SigV4 Authorization header of a request whose URI already carries the encoded path and
     * the sorted, encoded query.
     */
    private String authorization(String method, URI uri, String amzDate, String payloadHash, String range)
            throws GeneralSecurityException {
        // Signed headers in lower-case name order: host, range (when sent), x-amz-*.
        TreeMap<String, String> headers = new TreeMap<>();
        headers.put("host", uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()));
        headers.put("x-amz-content-sha256", payloadHash);
        headers.put("x-amz-date", amzDate);
        if (range != null) headers.put("range", range);
        StringBuilder canonicalHeaders = new StringBuilder();
        // Each header becomes "name:value\n" in TreeMap order, so "range" sorts between "host" and
        // the x-amz headers.
        headers.forEach((k, v) -> canonicalHeaders.append(k).append(':').append(v).append('\n'));
        // For a range read this gives "host;range;x-amz-content-sha256;x-amz-date".
        String signedHeaders = String.join(";", headers.keySet());

        // Raw path and raw query are used so the already encoded forms are signed unchanged;
        // canonicalHeaders ends in a newline, which leaves the blank line the format expects
        // before the signed-header list.
        String canonicalRequest = String.join("\n", method, uri.getRawPath(),
                uri.getRawQuery() != null ? uri.getRawQuery() : "", canonicalHeaders, signedHeaders, payloadHash);
        String scope = amzDate.substring(0, 8) + "/" + region + "/s3/aws4_request";
        String stringToSign = String.join("\n", "AWS4-HMAC-SHA256", amzDate, scope,
                HEX.formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(canonicalRequest.getBytes(StandardCharsets.UTF_8))));
        // Each HMAC output keys the next step: date, then region, then "s3", then "aws4_request",
        // starting from "AWS4" plus the secret key.
        byte[] signingKey = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] {amzDate.substring(0, 8), region, "s3", "aws4_request"}) {
            signingKey = hmac(signingKey, part);
        }
        return "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope
                + ", SignedHeaders=" + signedHeaders + ", Signature=" + HEX.formatHex(hmac(signingKey, stringToSign));
    }

    private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
        // A new Mac per call, because Mac instances hold state and concurrent requests on
        // different virtual threads would otherwise share one.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /** SigV4 URI encoding: every byte but A-Z a-z 0-9 - _ . ~ (and '/' in a path) as %XX. */
    private static String encode(String s, boolean path) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            // Masking gives the unsigned byte value 0–255, so every byte of a multi-byte UTF-8
            // sequence falls through to the escape branch.
            char c = (char) (b & 0xFF);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || (path && c == '/')) {
                out.append(c);
            } else {
                // Upper-case hex per byte, so a space becomes %20 and the two UTF-8 bytes of 'é'
                // become %C3%A9.
                out.append('%').append(HEX.withUpperCase().toHexDigits(b));
            }
        }
        return out.toString();
    }
}
