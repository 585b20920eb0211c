package com.cydato.core.governance.catalog;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CatalogEmitter SPI — interface for emitting StreamFlow metadata to catalog systems.
 *
 * Implementations map StreamFlow's internal metadata (topics, schemas,
 * lineage, classifications) to the target catalog's API.
 */
public interface CatalogEmitter {

    /**
     * Returns the catalog system name (e.g., "datahub", "collibra").
     */
    String catalogName();

    /**
     * Emits dataset (topic) metadata to the catalog.
     * Creates or updates the dataset entity.
     */
    void emitDataset(DatasetMetadata dataset);

    /**
     * Emits lineage (edge) between upstream and downstream entities.
     * StreamFlow topics are both source (producers write to them) and
     * sink (consumers read from them).
     */
    void emitLineage(String upstreamUrn, String downstreamUrn, String lineageType);

    /**
     * Emits schema metadata to the catalog, including its version.
     */
    void emitSchema(String datasetUrn, String schemaType, String schema, int version);

    /**
     * Emits pipeline/agent graph metadata.
     * Maps StreamFlow agent graphs to catalog data pipelines.
     */
    void emitPipeline(PipelineMetadata pipeline);

    /**
     * Tests the connectivity to the catalog system.
     */
    boolean testConnection();

    /**
     * Flushes any buffered/batched emissions.
     */
    void flush();

    // ─── Outgoing event DTOs ────────────────────────────────────────────

    record DatasetMetadata(
        String name, String platform, String description, String classification,
        Set<String> tags, Map<String, String> properties, int partitions,
        List<OwnerMetadata> owners) {

        /** Returns the dataset URN in DataHub format. */
        public String toDataHubUrn() {
            // Example: platform "streamflow" and name "orders" give
            // "urn:li:dataset:(urn:li:dataPlatform:streamflow,orders,PROD)". The environment is
            // always PROD, and a null platform or name appears as "null".
            return "urn:li:dataset:(urn:li:dataPlatform:" + platform + "," + name + ",PROD)";
        }

        /** Returns the Collibra asset name. */
        public String toCollibraAssetName() {
            // Example: "streamflow" and "orders" give "streamflow.orders". CollibraEmitter uses
            // this as the asset name and as the target of the classification tag.
            return platform + "." + name;
        }
    }

    record OwnerMetadata(String id, String type) {}

    /**
     * Input and output datasets hold names exactly as the caller passes them, with no URN applied.
     */
    record PipelineMetadata(
        String pipelineId, String description, List<String> stages,
        List<String> inputDatasets, List<String> outputDatasets,
        Map<String, String> properties) {

        /** Returns the DataHub URN for the pipeline's data job. */
        public String toDataHubUrn() {
            // The pipelineId appears twice: once as the flow id under the fixed "streamflow"
            // orchestrator and once as the job id. Example: "g1" gives
            // "urn:li:dataJob:(urn:li:dataFlow:(streamflow,g1,PROD),g1)".
            return "urn:li:dataJob:(urn:li:dataFlow:(streamflow," + pipelineId + ",PROD),"
                   + pipelineId + ")";
        }
    }
}
