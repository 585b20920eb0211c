/*
 * Turns catalog events into DataHub metadata change proposals and sends them on flush. Each
 * proposal is a JSON body that holds one aspect as an embedded JSON string, and it is queued in
 * memory until then. A dataset becomes a datasetProperties aspect, plus a globalTags aspect when
 * it has tags. Lineage becomes an upstreamLineage aspect on the downstream, a schema becomes a
 * schemaMetadata aspect, and a pipeline becomes a dataJobInfo aspect on the job's URN. flush
 * drains a snapshot of the queue and posts each proposal separately to the ingest endpoint,
 * counting each 2xx as emitted and every other status or exception as failed, without re-queueing.
 * An optional token is sent as a Bearer header.
 */
package com.cydato.core.governance.catalog;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataHubEmitter — emits StreamFlow metadata to DataHub GMS
 * via the Metadata Change Proposal (MCP) REST API.
 *
 * Authentication: Bearer token in header (optional)
 * Endpoint: POST /entities?action=ingest (Metadata API)
 */
public final class DataHubEmitter implements CatalogEmitter {

    private static final Logger log = LoggerFactory.getLogger(DataHubEmitter.class);

    /**
     * Stored without one trailing slash, so request paths that start with a slash join cleanly.
     */
    private final String gmsUrl;
    /**
     * Null or empty means requests carry no Authorization header.
     */
    private final String token;
    private final HttpClient httpClient;

    /**
     * URNs are recorded when queued, before any send succeeds, and they repeat each time a dataset
     * is emitted again.
     */
    private final List<String> emittedUrns = new CopyOnWriteArrayList<>();

    // Buffered MCPs for batch emission
    private final List<String> pendingMcps = new CopyOnWriteArrayList<>();
    /**
     * Counts per proposal across all flushes, not per flush.
     */
    private long totalEmitted;
    private long totalFailed;
    public DataHubEmitter(String gmsUrl, String token) {
        this.gmsUrl = gmsUrl.endsWith("/") ? gmsUrl.substring(0, gmsUrl.length() - 1) : gmsUrl;
        this.token = token;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    }

    /**
     * Requests made through this constructor are sent with no token.
     */
    public DataHubEmitter(String gmsUrl) {
        this(gmsUrl, null);
    }

    @Override
    public String catalogName() {
        return "datahub";
    }

    @Override
    public void emitDataset(DatasetMetadata dataset) {
        // Built from platform and name with the PROD environment; platform streamflow and name
        // orders give urn:li:dataset:(urn:li:dataPlatform:streamflow,orders,PROD).
        String urn = dataset.toDataHubUrn();
        String mcp = buildDatasetMcp(dataset, urn);
        pendingMcps.add(mcp);
        // tags must be non-null. An empty set sends no globalTags proposal.
        if (!dataset.tags().isEmpty()) {
            pendingMcps.add(buildTagsMcp(dataset, urn));
        }
        emittedUrns.add(urn);
        log.debug("DataHub: queued dataset emission for {}", urn);
    }

    @Override
    public void emitLineage(String upstream, String downstream, String lineageType) {
        // upstream and downstream are inserted as given, so they must already be DataHub dataset
        // URNs.
        String mcp = buildLineageMcp(upstream, downstream, lineageType);
        pendingMcps.add(mcp);
        log.debug("DataHub: queued lineage {} → {}", upstream, downstream);
    }

    @Override
    public void emitSchema(String datasetId, String schemaType, String schema, int version) {
        // datasetId is used as the entity URN and must already be a DataHub URN; schemaType
        // becomes the schema name.
        String mcp = buildSchemaMcp(datasetId, schemaType, schema, version);
        pendingMcps.add(mcp);
        log.debug("DataHub: queued schema v{} for {}", version, datasetId);
    }

    @Override
    public void emitPipeline(PipelineMetadata pipeline) {
        // The proposal targets the job URN from PipelineMetadata.toDataHubUrn, so id g1 gives
        // urn:li:dataJob:(urn:li:dataFlow:(streamflow,g1,PROD),g1).
        String mcp = buildPipelineMcp(pipeline);
        pendingMcps.add(mcp);
        log.debug("DataHub: queued pipeline {}", pipeline.pipelineId());
    }

    @Override
    public boolean testConnection() {
        try {
            // A GET on /config with the same auth and 30-second timeout as ingest calls. Only
            // status 200 counts, and any exception yields false.
            HttpRequest req = buildRequest("/config")
                .GET()
                .build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            boolean ok = resp.statusCode() == 200;
            log.info("DataHub connection test: {} (status={})", ok ? "OK" : "FAILED", resp.statusCode());
            return ok;
        } catch (Exception e) {
            log.warn("DataHub connection test failed: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public void flush() {
        if (pendingMcps.isEmpty()) return;
        // Snapshot first, then remove, so proposals queued by other threads after the copy stay
        // for the next flush.
        List<String> batch = new ArrayList<>(pendingMcps);
        pendingMcps.removeAll(batch);
        // The failures counted during this flush are totalFailed minus this baseline.
        long failedBefore = totalFailed;
        for (String mcp : batch) {
            try {
                // Each proposal is sent as its own request, so one failure does not stop the rest
                // of the batch.
                HttpRequest req = buildRequest("/entities?action=ingest")
                    .POST(HttpRequest.BodyPublishers.ofString(mcp))
                    .header("Content-Type", "application/json")
                    .build();
                HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
                    totalEmitted++;
                } else {
                    totalFailed++;
                    log.warn("DataHub ingest failed: status={}, body={}", resp.statusCode(), resp.body());
                }
            } catch (Exception e) {
                totalFailed++;
                log.error("DataHub emission error: {}", e.getMessage());
            }
        }
        // The emitted figure is this batch minus its failures: 5 proposals with 2 failures log
        // emitted=3. The failed and total figures are running totals.
        log.info("DataHub flush: emitted={}, failed={}, total={}",
                batch.size() - (totalFailed - failedBefore), totalFailed, totalEmitted);
    }

    // ─── MCP builder helpers ────────────────────────────────────────────

    private String buildDatasetMcp(DatasetMetadata ds, String urn) {
        // The aspect value is a JSON string inside the outer JSON, hence the doubled escapes. Name
        // and description go through escapeNested, while classification and platform are inserted
        // as given, and a null classification is written as the text null. Partitions are sent as
        // a quoted string.
        return """
            {"proposal": {"entityUrn": "%s", "entityType": "dataset", "aspectName": "datasetProperties",
            "aspect": {"contentType": "application/json", "value": "{\\"name\\": \\"%s\\", \\"description\\": \\"%s\\",
            \\"customProperties\\": {\\"classification\\": \\"%s\\", \\"partitions\\": \\"%d\\", \\"platform\\": \\"%s\\"}}"},
            "changeType": "UPSERT"}}
            """.formatted(urn, escapeNested(ds.name()),
            ds.description() != null ? escapeNested(ds.description()) : "",
            ds.classification(), ds.partitions(), ds.platform())
            .replaceAll("\\n", "");
    }

    /** The dataset's tags as its globalTags aspect, which the datasetProperties aspect cannot carry. */
    private String buildTagsMcp(DatasetMetadata ds, String urn) {
        // Tags are joined with commas and quoted once, since they sit inside the aspect string;
        // pii and finance give [{\"tag\":\"urn:li:tag:pii\"},{\"tag\":\"urn:li:tag:finance\"}].
        StringBuilder tags = new StringBuilder("[");
        int i = 0;
        for (String tag : ds.tags()) {
            // The counter puts a comma before every tag except the first.
            if (i++ > 0) tags.append(",");
            tags.append("{\\\"tag\\\":\\\"urn:li:tag:").append(tag).append("\\\"}");
        }
        tags.append("]");
        return """
            {"proposal": {"entityUrn": "%s", "entityType": "dataset", "aspectName": "globalTags",
            "aspect": {"contentType": "application/json", "value": "{\\"tags\\": %s}"}, "changeType": "UPSERT"}}
            """.formatted(urn, tags).replaceAll("\\n", "");
    }

    private String buildLineageMcp(String upstream, String downstream, String lineageType) {
        // Lineage is written as the upstreamLineage aspect on the downstream URN, with the
        // upstream listed inside. The type is the lineage type, TRANSFORMED when none is given.
        // The audit time is taken when the edge is queued, not when it is flushed.
        return """
            {"proposal": {"entityUrn": "%s", "entityType": "dataset", "aspectName": "upstreamLineage",
            "aspect": {"contentType": "application/json", "value": "{\\"upstreams\\": [{\\"dataset\\": \\"%s\\",
            \\"type\\": \\"%s\\", \\"auditStamp\\": {\\"time\\": %d, \\"actor\\": \\"urn:li:corpuser:streamflow\\"}}]}"},
            "changeType": "UPSERT"}}
            """.formatted(downstream, upstream, lineageType != null ? lineageType : "TRANSFORMED",
                System.currentTimeMillis())
            .replaceAll("\\n", "");
    }

    /**
     * For example, a newline in the schema becomes \\n here. The outer JSON reads that as \n, and
     * the aspect JSON reads it as a newline.
     */
    private String buildSchemaMcp(String datasetId, String schemaType, String schema, int version) {
        // The schema must be non-null. Backslashes, quotes and newlines are escaped twice, once for
        // the aspect value and once for the string that carries it.
        String escapedSchema = schema.replace("\\", "\\\\\\\\").replace("\"", "\\\\\\\"")
            .replace("\n", "\\\\n");
        return """
            {"proposal": {"entityUrn": "%s", "entityType": "dataset", "aspectName": "schemaMetadata",
            "aspect": {"contentType": "application/json", "value": "{\\"schemaName\\": \\"%s\\",
            \\"platform\\": \\"urn:li:dataPlatform:streamflow\\", \\"version\\": %d,
            \\"platformSchema\\": {\\"com.linkedin.schema.OtherSchema\\": {\\"rawSchema\\": \\"%s\\"}}}"},
            "changeType": "UPSERT"}}
            """.formatted(datasetId, schemaType, version, escapedSchema)
            .replaceAll("\\n", "");
    }

    private String buildPipelineMcp(PipelineMetadata pipeline) {
        // The description goes through escapeNested, while the pipeline id is inserted as given,
        // both in the URN and as the name.
        return """
            {"proposal": {"entityUrn": "%s", "entityType": "dataJob", "aspectName": "dataJobInfo",
            "aspect": {"contentType": "application/json", "value": "{\\"name\\": \\"%s\\",
            \\"description\\": \\"%s\\", \\"type\\": \\"STREAMFLOW_AGENT_GRAPH\\"}"},
            "changeType": "UPSERT"}}
            """.formatted(pipeline.toDataHubUrn(), pipeline.pipelineId(),
            pipeline.description() != null ? escapeNested(pipeline.description()) : "")
            .replaceAll("\\n", "");
    }

    /** Escapes backslashes and quotes twice, for the aspect value and the string that carries it. */
    private static String escapeNested(String s) {
        // Backslashes are replaced first, so the backslashes added for quotes are not doubled
        // again. a"b becomes a\\\"b, which the outer JSON reads as a\"b and the aspect JSON as
        // a"b.
        return s.replace("\\", "\\\\\\\\").replace("\"", "\\\\\\\"");
    }

    private HttpRequest.Builder buildRequest(String path) {
        // Each request has a 30-second overall timeout on top of the client's 10-second connect
        // timeout.
        HttpRequest.Builder builder = HttpRequest.newBuilder()
            .uri(URI.create(gmsUrl + path))
            .timeout(Duration.ofSeconds(30));
        if (token != null && !token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }
        return builder;
    }

    // ─── Statistics ────────────────────────────────────────────────────

    public long getTotalEmitted() {
        return totalEmitted;
    }

    public long getTotalFailed() {
        return totalFailed;
    }

    public List<String> getEmittedUrns() {
        // A read-only view over the live list.
        return Collections.unmodifiableList(emittedUrns);
    }

    public int getPendingCount() {
        // Proposals queued since the last flush.
        return pendingMcps.size();
    }
}
