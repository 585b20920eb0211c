/*
 * Turns catalog events into Collibra REST calls that are queued as strings and sent only on flush.
 * Each emit method builds a one-line JSON body from a text block and adds an entry of the form
 * METHOD:PATH:BODY to pendingRequests. flush drains a snapshot of that queue, splits each entry
 * back apart and sends it with Basic auth. It counts each 2xx response as emitted and every other
 * status or exception as failed, and it does not re-queue failed requests. Asset names follow
 * DatasetMetadata.toCollibraAssetName, so a topic orders becomes streamflow.orders.
 */
package com.cydato.core.governance.catalog;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CollibraEmitter — emits StreamFlow metadata to Collibra via its REST API.
 *
 * Authentication: Basic auth with username/password
 */
public final class CollibraEmitter implements CatalogEmitter {

    private static final Logger log = LoggerFactory.getLogger(CollibraEmitter.class);

    private final String baseUrl;
    private final String username;
    private final String password;
    private final String communityId;
    private final String domainId;
    private final HttpClient httpClient;

    /**
     * Entries are METHOD:PATH:BODY strings. The path must contain no colon, since flush splits on
     * the first two colons.
     */
    private final List<String> pendingRequests = new CopyOnWriteArrayList<>();

    /**
     * Records asset names when they are queued, not when Collibra accepts them.
     */
    private final List<String> emittedAssets = new CopyOnWriteArrayList<>();
    /**
     * Counted per request across all flushes; only a 2xx status counts as emitted.
     */
    private long totalEmitted;
    private long totalFailed;
    public CollibraEmitter(String baseUrl, String username, String password,
                            String communityId, String domainId) {
        // Only one trailing slash is removed, so base/ becomes base and paths that start with a
        // slash join cleanly.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.username = username;
        this.password = password;
        this.communityId = communityId;
        this.domainId = domainId;
        // Only the connect timeout is set on the client; each request sets its own overall
        // timeout.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    }

    @Override
    public String catalogName() {
        return "collibra";
    }

    @Override
    public void emitDataset(DatasetMetadata dataset) {
        // Collibra: POST /assets with Data Asset typeId
        String assetJson = """
            {"name": "%s", "displayName": "%s", "domainId": "%s",
             "typeId": "00000000-0000-0000-0000-000000031002",
             "excludedFromAutoHyperlinking": false,
             "description": "%s"}
            """.formatted(dataset.toCollibraAssetName(), dataset.name(),
            domainId, dataset.description() != null
                ? dataset.description().replace("\\", "\\\\").replace("\"", "\\\"")
                : "StreamFlow topic: " + dataset.name())
            .replaceAll("\\n", "");
        // In the description, backslashes are escaped before quotes so that the backslashes added
        // for quotes are not doubled again. A null description becomes StreamFlow topic: followed
        // by the name. replaceAll removes every newline, including any inside the inserted values,
        // so each queued body is a single line.
        pendingRequests.add("POST:/assets:" + assetJson);
        // Recorded at queue time, before flush learns whether the request succeeds.
        emittedAssets.add(dataset.toCollibraAssetName());
        // Tag assignment
        if (dataset.classification() != null && !"PUBLIC".equals(dataset.classification())) {
            // A tag request is queued for every classification other than null and PUBLIC. It is
            // named after the classification and points at the asset by its name.
            String tagJson = """
                {"name": "%s", "assetName": "%s"}
                """.formatted(dataset.classification(), dataset.toCollibraAssetName())
                .replaceAll("\\n", "");
            pendingRequests.add("POST:/tags:" + tagJson);
        }
        log.debug("Collibra: queued dataset {}", dataset.toCollibraAssetName());
    }

    @Override
    public void emitLineage(String upstream, String downstream, String lineageType) {
        // Collibra: POST /relations with source/target asset names
        String relationJson = """
            {"sourceAssetName": "%s", "targetAssetName": "%s",
             "typeId": "00000000-0000-0000-0000-000000007062",
             "lineageType": "%s"}
            """.formatted(upstream, downstream, lineageType != null ? lineageType : "direct")
            .replaceAll("\\n", "");
        // A null lineage type is sent as direct.
        pendingRequests.add("POST:/relations:" + relationJson);
        log.debug("Collibra: queued lineage {} → {}", upstream, downstream);
    }

    @Override
    public void emitSchema(String datasetId, String schemaType, String schema, int version) {
        // Collibra: update attributes for schema
        String attrJson = """
            {"assetName": "%s", "attributeType": "schema",
             "value": "%s", "schemaType": "%s", "version": %d}
            """.formatted(datasetId, schema.replace("\"", "\\\"").replace("\n", " "), schemaType, version)
            .replaceAll("\\n", "");
        // The schema must be non-null. Its quotes are escaped and its newlines turned into spaces,
        // while datasetId and schemaType are inserted as given. The version is written as a JSON
        // number.
        pendingRequests.add("POST:/attributes:" + attrJson);
        log.debug("Collibra: queued schema v{} for {}", version, datasetId);
    }

    @Override
    public void emitPipeline(PipelineMetadata pipeline) {
        String pipelineJson = """
            {"name": "%s", "displayName": "%s", "domainId": "%s",
             "typeId": "00000000-0000-0000-0000-000000031301",
             "description": "%s"}
            """.formatted(pipeline.pipelineId(), pipeline.pipelineId(),
            domainId, pipeline.description() != null
                ? pipeline.description().replace("\\", "\\\\").replace("\"", "\\\"")
                : "Agent graph pipeline")
            .replaceAll("\\n", "");
        // Pipelines go to the same assets path as datasets, with the pipeline id used as both name
        // and display name.
        pendingRequests.add("POST:/assets:" + pipelineJson);
        log.debug("Collibra: queued pipeline {}", pipeline.pipelineId());
    }

    @Override
    public boolean testConnection() {
        try {
            // Probes the configured community. Only status 200 counts as reachable, and any
            // exception, a timeout included, yields false.
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/communities/" + communityId))
                .header("Authorization", basicAuth())
                .GET()
                .timeout(Duration.ofSeconds(10))
                .build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            boolean ok = resp.statusCode() == 200;
            log.info("Collibra connection test: {} (status={})", ok ? "OK" : "FAILED", resp.statusCode());
            return ok;
        } catch (Exception e) {
            log.warn("Collibra connection test failed: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public void flush() {
        if (pendingRequests.isEmpty()) return;
        // Copying before removing lets emit calls on other threads keep adding; anything queued
        // after the copy waits for the next flush.
        List<String> batch = new ArrayList<>(pendingRequests);
        pendingRequests.removeAll(batch);
        for (String request : batch) {
            // Queued entries have the form METHOD:PATH:BODY
            String[] parts = request.split(":", 3);
            // The split limit of 3 keeps colons inside the JSON body, so POST:/assets:{"name":
            // "a"} splits into POST, /assets and {"name": "a"}.
            String method = parts[0];
            String path = parts[1];
            String body = parts.length > 2 ? parts[2] : "";
            try {
                HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + path))
                    .header("Authorization", basicAuth())
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(30));
                // Every entry this class queues is POST; any other method would be sent as PUT.
                if ("POST".equals(method)) {
                    builder.POST(HttpRequest.BodyPublishers.ofString(body));
                } else {
                    builder.PUT(HttpRequest.BodyPublishers.ofString(body));
                }
                HttpResponse<String> resp = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                // Any 2xx status counts as emitted. The request leaves the queue whether it
                // succeeds or not.
                if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
                    totalEmitted++;
                } else {
                    totalFailed++;
                    log.warn("Collibra request failed: {} {} → status={}", method, path, resp.statusCode());
                }
            } catch (Exception e) {
                // Network errors, timeouts and interruptions are counted and logged per request,
                // so one failure does not stop the rest of the batch.
                totalFailed++;
                log.error("Collibra emission error: {}", e.getMessage());
            }
        }
    }

    private String basicAuth() {
        // Rebuilt for each request from username:password, encoded as UTF-8 and then Base64.
        String credentials = username + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    public long getTotalEmitted() {
        return totalEmitted;
    }

    public long getTotalFailed() {
        return totalFailed;
    }

    public List<String> getEmittedAssets() {
        // A read-only view over the live list, which keeps growing and keeps duplicates when a
        // topic is queued again.
        return Collections.unmodifiableList(emittedAssets);
    }

    public int getPendingCount() {
        // Requests queued since the last flush.
        return pendingRequests.size();
    }
}
