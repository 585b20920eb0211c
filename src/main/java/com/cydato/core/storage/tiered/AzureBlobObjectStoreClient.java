/*
 * Implements object-store operations against Azure Blob Storage's REST interface, where each
 * method's "bucket" is a container and "key" is a blob name. Every operation builds a URI from the
 * endpoint, container and blob, stamps a UTC date, signs the request with sign, and runs a
 * blocking HttpClient send on the shared virtual-thread executor, turning the HTTP status into a
 * result or an exceptional future. Listing follows NextMarker pages and pulls names out of the XML
 * with xmlValues. The account fields, client and executor are fixed at construction, and close
 * shuts the executor down for every later call.
 */
package com.cydato.core.storage.tiered;

import com.cydato.common.util.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Azure Blob Storage client — {@link ObjectStoreClient} adapter
 * using Java 21 {@link HttpClient} with virtual threads.
 *
 * <p>Uses SharedKey authentication (HMAC-SHA256 signed requests) against
 * the Azure Blob REST API v2023-11-03.
 *
 * <p>Supports: upload (PUT), download (GET), range-read, listing,
 * deletion (DELETE), and existence check (HEAD).
 */
public final class AzureBlobObjectStoreClient implements ObjectStoreClient, AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(AzureBlobObjectStoreClient.class);
    /**
     * Locale.US keeps day and month names in English whatever the JVM default is, giving strings
     * like "Mon, 03 Jun 2024 14:05:09 GMT" for the x-ms-date header and the signature.
     */
    private static final DateTimeFormatter RFC1123 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private final String accountName;
    /**
     * Held as the Base64 text passed in; sign decodes it to raw key bytes on every request.
     */
    private final String accountKey;
    /**
     * Request paths are built as endpoint + "/" + container + "/" + blob, so this value is used
     * as-is as the prefix.
     */
    private final String endpoint;
    private final HttpClient httpClient;
    private final ExecutorService executor;

    /**
     * Create an Azure Blob client using the default endpoint
     * ({@code https://<account>.blob.core.windows.net}).
     *
     * @param accountName Azure storage account name
     * @param accountKey  Base64-encoded storage account key
     */
    public AzureBlobObjectStoreClient(String accountName, String accountKey) {
        // The default endpoint is derived from the account name, so the account name must also be
        // a valid host label.
        this.accountName = Preconditions.requireNonBlank(accountName, "accountName");
        this.accountKey = Preconditions.requireNonBlank(accountKey, "accountKey");
        this.endpoint = "https://" + accountName + ".blob.core.windows.net";
        // One executor serves both the HttpClient and every async method here, so each operation's
        // blocking send runs on its own virtual thread.
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
        this.httpClient = ObjectStoreClient.httpClient(executor);
        log.info("Azure Blob client initialized (account={})", accountName);
    }

    /**
     * Create an Azure Blob client using a custom endpoint (e.g., Azurite emulator).
     *
     * @param accountName Azure storage account name
     * @param accountKey  Base64-encoded storage account key
     * @param endpoint    custom endpoint URL (e.g., {@code http://127.0.0.1:10000/devstoreaccount1})
     */
    public AzureBlobObjectStoreClient(String accountName, String accountKey, String endpoint) {
        this.accountName = Preconditions.requireNonBlank(accountName, "accountName");
        this.accountKey = Preconditions.requireNonBlank(accountKey, "accountKey");
        // Taken verbatim; an endpoint whose path already names the account makes the canonical
        // resource name it twice, as sign expects.
        this.endpoint = Preconditions.requireNonBlank(endpoint, "endpoint");
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
        this.httpClient = ObjectStoreClient.httpClient(executor);
        log.info("Azure Blob client initialized (account={}, endpoint={})", accountName, endpoint);
    }

    // =========================================================================
    // ObjectStoreClient implementation
    // =========================================================================

    @Override
    public CompletableFuture<Void> upload(String bucket, String key, byte[] data) {
        return CompletableFuture.runAsync(() -> {
            try {
                // The same date string is sent as x-ms-date and fed to sign, so it is computed
                // once per request and must not be reformatted between the two.
                String date = ZonedDateTime.now(ZoneOffset.UTC).format(RFC1123);
                // The key is concatenated without encoding, so it must already be legal in a URI
                // path; URI.create otherwise throws IllegalArgumentException, which fails the
                // future directly.
                URI uri = URI.create(endpoint + "/" + bucket + "/" + key);
                // The signed Content-Length and Content-Type must equal the headers sent below
                // (HttpClient sets Content-Length itself). sign signs a 0-byte upload with an
                // empty length.
                String auth = sign("PUT", uri, data.length, null, date);

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(uri)
                        .PUT(HttpRequest.BodyPublishers.ofByteArray(data))
                        .header("Content-Type", "application/octet-stream")
                        .header("x-ms-date", date)
                        .header("x-ms-version", "2023-11-03")
                        .header("x-ms-blob-type", "BlockBlob")
                        .header("Authorization", auth)
                        .timeout(Duration.ofMinutes(5))
                        .build();

                HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
                // Any 2xx status, such as 201 Created, counts as success; redirects and errors
                // both fail the upload.
                if (response.statusCode() >= 300) {
                    throw new IOException("Azure PUT failed: HTTP " + response.statusCode()
                            + " for " + bucket + "/" + key);
                }
                log.debug("Uploaded azure://{}/{} ({} bytes)", bucket, key, data.length);
            } catch (IOException | InterruptedException e) {
                // Restoring the interrupt flag lets the executor thread still see the interruption
                // after it is wrapped in an unchecked exception.
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                throw new RuntimeException("Azure upload failed: " + bucket + "/" + key, e);
            }
        }, executor);
    }

    /**
     * Reads a whole blob into memory; a missing blob fails the future with
     * ObjectNotFoundException, other failures with a wrapping RuntimeException.
     */
    @Override
    public CompletableFuture<byte[]> download(String bucket, String key) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String date = ZonedDateTime.now(ZoneOffset.UTC).format(RFC1123);
                URI uri = URI.create(endpoint + "/" + bucket + "/" + key);
                String auth = sign("GET", uri, 0, null, date);

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(uri)
                        .GET()
                        .header("x-ms-date", date)
                        .header("x-ms-version", "2023-11-03")
                        .header("Authorization", auth)
                        .timeout(Duration.ofMinutes(5))
                        .build();

                HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());

                // Checked before the generic status test so a missing blob gets its own exception
                // type instead of a plain HTTP failure.
                if (response.statusCode() == 404) {
                    throw new InMemoryObjectStoreClient.ObjectNotFoundException(bucket, key);
                }
                if (response.statusCode() >= 300) {
                    throw new IOException("Azure GET failed: HTTP " + response.statusCode());
                }
                log.debug("Downloaded azure://{}/{} ({} bytes)", bucket, key, response.body().length);
                return response.body();
            } catch (InMemoryObjectStoreClient.ObjectNotFoundException e) {
                throw e;
            } catch (IOException | InterruptedException e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                throw new RuntimeException("Azure download failed: " + bucket + "/" + key, e);
            }
        }, executor);
    }

    /**
     * Reads length bytes starting at offset using an HTTP Range header, which is also part of the
     * signed string.
     */
    @Override
    public CompletableFuture<byte[]> downloadRange(String bucket, String key, long offset, long length) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String date = ZonedDateTime.now(ZoneOffset.UTC).format(RFC1123);
                URI uri = URI.create(endpoint + "/" + bucket + "/" + key);
                // The range end is inclusive: offset 100 and length 50 give "bytes=100-149",
                // covering bytes 100 through 149.
                String range = "bytes=" + offset + "-" + (offset + length - 1);
                String auth = sign("GET", uri, 0, range, date);

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(uri)
                        .GET()
                        .header("x-ms-date", date)
                        .header("x-ms-version", "2023-11-03")
                        .header("Range", range)
                        .header("Authorization", auth)
                        .timeout(Duration.ofMinutes(5))
                        .build();

                HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());

                if (response.statusCode() == 404) {
                    throw new InMemoryObjectStoreClient.ObjectNotFoundException(bucket, key);
                }
                // Any 2xx status passes. That covers 206 Partial Content for a range, and 200 when
                // the whole blob is returned. A range starting past the end (416) is empty.
                if (response.statusCode() == 416) {
                    return new byte[0];
                }
                if (response.statusCode() >= 300 && response.statusCode() != 206) {
                    throw new IOException("Azure range download failed: HTTP " + response.statusCode());
                }
                return response.body();
            } catch (InMemoryObjectStoreClient.ObjectNotFoundException e) {
                throw e;
            } catch (IOException | InterruptedException e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                throw new RuntimeException("Azure range download failed: " + bucket + "/" + key, e);
            }
        }, executor);
    }

    /**
     * Collects every blob name under a prefix across all result pages and returns them in the
     * order the service lists them.
     */
    @Override
    public CompletableFuture<List<String>> list(String bucket, String prefix) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<String> names = new ArrayList<>();
                // Starts empty so the first request carries no marker; the loop ends once a page
                // has no non-empty NextMarker.
                String marker = "";
                do {
                    String date = ZonedDateTime.now(ZoneOffset.UTC).format(RFC1123);
                    // A container-level request; its query parameters are part of the canonical
                    // resource. An empty marker asks for the first page.
                    URI uri = URI.create(endpoint + "/" + bucket + "?restype=container&comp=list&prefix="
                            + urlEncode(prefix)
                            + (marker.isEmpty() ? "" : "&marker=" + urlEncode(marker)));
                    // The query string is signed as well, so each page, with its own marker, gets
                    // a fresh signature and date.
                    String auth = sign("GET", uri, 0, null, date);

                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(uri)
                            .GET()
                            .header("x-ms-date", date)
                            .header("x-ms-version", "2023-11-03")
                            .header("Authorization", auth)
                            .timeout(Duration.ofSeconds(30))
                            .build();

                    HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                    if (response.statusCode() >= 300) {
                        throw new IOException("Azure list failed: HTTP " + response.statusCode());
                    }

                    // Both lookups scan the same page body; names accumulate across pages, while
                    // the marker is replaced by this page's value.
                    names.addAll(xmlValues(response.body(), "Name"));
                    List<String> next = xmlValues(response.body(), "NextMarker");
                    // An empty <NextMarker></NextMarker> yields "" and a self-closing <NextMarker
                    // /> yields no match, so either ends the loop on the last page.
                    marker = next.isEmpty() ? "" : next.getFirst();
                } while (!marker.isEmpty());
                return names;
            } catch (IOException | InterruptedException e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                throw new RuntimeException("Azure list failed: " + bucket + "/" + prefix, e);
            }
        }, executor);
    }

    /**
     * Deletes one blob and completes normally when it is already gone.
     */
    @Override
    public CompletableFuture<Void> delete(String bucket, String key) {
        return CompletableFuture.runAsync(() -> {
            try {
                String date = ZonedDateTime.now(ZoneOffset.UTC).format(RFC1123);
                URI uri = URI.create(endpoint + "/" + bucket + "/" + key);
                String auth = sign("DELETE", uri, 0, null, date);

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(uri)
                        .DELETE()
                        .header("x-ms-date", date)
                        .header("x-ms-version", "2023-11-03")
                        .header("Authorization", auth)
                        .timeout(Duration.ofSeconds(30))
                        .build();

                HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
                // A 404 is accepted, so deleting a blob that does not exist, or deleting twice,
                // completes without error.
                if (response.statusCode() >= 300 && response.statusCode() != 404) {
                    throw new IOException("Azure delete failed: HTTP " + response.statusCode());
                }
                log.debug("Deleted azure://{}/{}", bucket, key);
            } catch (IOException | InterruptedException e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                throw new RuntimeException("Azure delete failed: " + bucket + "/" + key, e);
            }
        }, executor);
    }

    /**
     * Checks presence with a HEAD request, which carries no body.
     */
    @Override
    public CompletableFuture<Boolean> exists(String bucket, String key) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String date = ZonedDateTime.now(ZoneOffset.UTC).format(RFC1123);
                URI uri = URI.create(endpoint + "/" + bucket + "/" + key);
                String auth = sign("HEAD", uri, 0, null, date);

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(uri)
                        .method("HEAD", HttpRequest.BodyPublishers.noBody())
                        .header("x-ms-date", date)
                        .header("x-ms-version", "2023-11-03")
                        .header("Authorization", auth)
                        .timeout(Duration.ofSeconds(10))
                        .build();

                HttpResponse<Void> response = httpClient.send(request, HttpResponse.BodyHandlers.discarding());
                // Only an exact 200 reports true; 404 and any other status, including
                // authorization errors, report false, while transport failures fail the future.
                return response.statusCode() == 200;
            } catch (IOException | InterruptedException e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                throw new RuntimeException("Azure HEAD failed: " + bucket + "/" + key, e);
            }
        }, executor);
    }

    @Override
    public String providerName() {
        return "azure-blob";
    }

    @Override
    public void close() {
        // shutdown stops new tasks but lets running requests finish; a later call has its task
        // rejected by the executor instead of being sent.
        executor.shutdown();
    }

    // =========================================================================
    // Internal: SharedKey authentication
    // =========================================================================

    /**
     * Compute Azure SharedKey signature.
     *
     * <p>The signature string is built as:
     * <pre>
     * VERB\n
     * Content-Encoding\n
     * Content-Language\n
     * Content-Length\n
     * Content-MD5\n
     * Content-Type\n
     * Date\n
     * If-Modified-Since\n
     * If-Match\n
     * If-None-Match\n
     * If-Unmodified-Since\n
     * Range\n
     * CanonicalizedHeaders\n
     * CanonicalizedResource
     * </pre>
     */
    private String sign(String method, URI uri, int contentLength, String range, String date) {
        // Returns the full Authorization header value; every signed field must match the header
        // actually sent or the service rejects the request.
        try {
            // Canonical resource is /account followed by the request path (an emulator endpoint's
            // path names the account again), then each query parameter as "\nname:value" in name
            // order. For example, /acct/logs/seg/1.bin.
            StringBuilder canonicalResource = new StringBuilder("/" + accountName + uri.getRawPath());
            // TreeMap keeps parameters sorted by name, which the canonical form requires; a
            // repeated name keeps only its last value. A listing request gives
            // "/acct/logs\ncomp:list\nprefix:seg/\nrestype:container".
            TreeMap<String, String> params = new TreeMap<>();
            for (String param : uri.getRawQuery() != null ? uri.getRawQuery().split("&") : new String[0]) {
                String[] kv = param.split("=", 2);
                // The limit of 2 keeps any '=' inside a value; a parameter with no '=' gets an
                // empty value. Values are decoded, so "%20" in the URI is signed as a space.
                params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            params.forEach((k, v) -> canonicalResource.append('\n').append(k).append(':').append(v));

            // A 1024-byte upload signs "1024"; GET, HEAD and DELETE pass 0 and sign an empty
            // length.
            String contentLengthStr = contentLength > 0 ? String.valueOf(contentLength) : "";
            // Content-Type is signed only for PUT because only upload sends that header; the
            // canonical x-ms- headers below must list every x-ms- header sent, sorted by name
            // (blob-type, date, version), so a new header means changing both places.
            String contentType = "PUT".equals(method) ? "application/octet-stream" : "";

            // Build string to sign
            String stringToSign = String.join("\n",
                    method,                         // VERB
                    "",                             // Content-Encoding
                    "",                             // Content-Language
                    contentLengthStr,               // Content-Length
                    "",                             // Content-MD5
                    contentType,                    // Content-Type
                    "",                             // Date (empty, using x-ms-date)
                    "",                             // If-Modified-Since
                    "",                             // If-Match
                    "",                             // If-None-Match
                    "",                             // If-Unmodified-Since
                    range != null ? range : "",     // Range
                    // CanonicalizedHeaders (sorted x-ms-*); only an upload sends x-ms-blob-type
                    ("PUT".equals(method) ? "x-ms-blob-type:BlockBlob\n" : "") + "x-ms-date:" + date,
                    "x-ms-version:2023-11-03",
                    canonicalResource               // CanonicalizedResource
            );

            // Compute HMAC-SHA256
            byte[] keyBytes = Base64.getDecoder().decode(accountKey);
            // The key is decoded here on each call; a key that is not valid Base64 throws inside
            // the catch below and fails that request's future.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
            String signature = Base64.getEncoder().encodeToString(
                    mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));

            // The header takes the form "SharedKey account:signature", with the signature
            // Base64-encoded.
            return "SharedKey " + accountName + ":" + signature;
        } catch (Exception e) {
            // Decoding, algorithm and key errors are all wrapped unchecked; because this runs
            // inside the async task, the operation's future fails with this exception.
            throw new RuntimeException("Failed to sign Azure request", e);
        }
    }

    /**
     * Simple XML extraction of the text of every {@code <tag>} element (blob names from a
     * container listing, keys from an S3 listing).
     */
    static List<String> xmlValues(String xml, String tag) {
        List<String> names = new ArrayList<>();
        // Simple regex-free parsing for <tag>...</tag> elements
        int idx = 0;
        while (true) {
            // For "<Name>a</Name><Name>b</Name>" with tag "Name", the first match is at 0, the
            // text starts at 6 and ends at 7, giving "a".
            int start = xml.indexOf("<" + tag + ">", idx);
            if (start < 0) break;
            // Values are returned exactly as they appear in the XML. A body with no such tags
            // gives an empty list, and an unclosed tag ends parsing.
            start += tag.length() + 2;
            int end = xml.indexOf("</" + tag + ">", start);
            if (end < 0) break;
            names.add(xml.substring(start, end));
            // Moves past the closing tag, which is tag length plus 3 characters ("</" and ">"); in
            // the example idx becomes 14 and the next search finds "b".
            idx = end + tag.length() + 3;
        }
        return names;
    }

    /** Query-parameter encoding with spaces as %20. */
    private static String urlEncode(String value) {
        // URLEncoder writes spaces as '+', while a literal plus is already "%2B", so only spaces
        // change: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
