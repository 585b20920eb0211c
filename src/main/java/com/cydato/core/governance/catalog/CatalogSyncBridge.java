/*
 * Pushes lineage data from a LineageTracker to every registered CatalogEmitter. A full sync reads
 * the topic graph and the agent graph once. Then, for each emitter in turn, it queues one dataset
 * per topic, a lineage edge from each producer to the topic and from the topic to each consumer,
 * and one pipeline per agent graph, and it flushes that emitter before moving to the next. Topic
 * changes and schema registrations are pushed on demand through onTopicChanged and
 * onSchemaRegistered. Periodic sync runs fullSync on one daemon thread until close.
 */
package com.cydato.core.governance.catalog;

import com.cydato.core.governance.DataClassification;
import com.cydato.core.governance.LineageTracker;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CatalogSyncBridge — synchronizes StreamFlow metadata to external catalogs.
 *
 * Architecture:
 * - Maintains a registry of CatalogEmitter implementations (DataHub, Collibra, etc.)
 * - Periodically reads lineage data from a {@link LineageTracker} and pushes
 *   dataset/lineage/pipeline metadata to each registered catalog.
 * - Supports both event-driven (on topic change) and periodic (interval-based) sync.
 */
public final class CatalogSyncBridge implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(CatalogSyncBridge.class);

    private final LineageTracker lineageTracker;
    /**
     * Copy-on-write, so each for-loop iterates a snapshot and an emitter added during a sync is
     * first used by the next sync.
     */
    private final List<CatalogEmitter> emitters = new CopyOnWriteArrayList<>();
    /**
     * Null until startPeriodicSync. It is never reset, so after close a further startPeriodicSync
     * call returns without scheduling anything.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Counts fullSync calls that found at least one emitter. It is incremented before any
     * emission, so a sync that throws is still counted.
     */
    private long totalFullSyncs;

    /**
     * Counts onTopicChanged calls, including those made while no emitter is registered.
     */
    private long totalIncrementalSyncs;
    public CatalogSyncBridge(LineageTracker lineageTracker) {
        this.lineageTracker = lineageTracker;
    }

    /**
     * Registers a catalog emitter (DataHub, Collibra, etc.).
     */
    public void addEmitter(CatalogEmitter emitter) {
        emitters.add(emitter);
        log.info("Registered catalog emitter: {}", emitter.catalogName());
    }

    /**
     * Starts periodic synchronization.
     *
     * @param intervalMs sync interval in milliseconds
     */
    public void startPeriodicSync(long intervalMs) {
        // A second call is ignored, which keeps a single scheduler and the first interval.
        if (scheduler != null) return;
        // A daemon thread, so an unclosed bridge does not keep the JVM from exiting.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "catalog-sync"); t.setDaemon(true); return t;
        });
        // The initial delay is zero, so the first full sync starts at once. intervalMs must be
        // positive or the executor rejects the schedule.
        scheduler.scheduleAtFixedRate(() -> {
            // Exceptions are caught here because a ScheduledExecutorService does not run a
            // periodic task again after it throws.
            try { fullSync(); } catch (Exception e) { log.error("Catalog sync failed", e); }
        }, 0, intervalMs, TimeUnit.MILLISECONDS);
        log.info("Catalog sync started: interval={}ms, emitters={}", intervalMs, emitters.size());
    }

    /**
     * Performs a full synchronization to all registered catalogs.
     */
    @SuppressWarnings("unchecked")
    public void fullSync() {
        // With no emitters nothing is read from the tracker and the counter stays unchanged.
        if (emitters.isEmpty()) return;
        totalFullSyncs++;

        // Both graphs are read once and reused for every emitter, so all catalogs receive the same
        // view.
        Map<String, Object> graph = lineageTracker.getLineageGraph();
        Map<String, Object> agentGraph = lineageTracker.getAgentLineageGraph();

        // A missing key gives a null list, which skips that whole section instead of failing.
        List<Map<String, Object>> topics = (List<Map<String, Object>>) graph.get("topics");
        List<Map<String, Object>> graphs = (List<Map<String, Object>>) agentGraph.get("graphs");

        for (CatalogEmitter emitter : emitters) {
            // Sync topics as datasets
            if (topics != null) {
                for (Map<String, Object> topic : topics) {
                    String name = (String) topic.get("topic");
                    String classification = (String) topic.get("classification");
                    List<String> tags = (List<String>) topic.get("tags");
                    // Description, platform, properties, partitions (0) and owners are fixed; only
                    // name, classification and tags come from the tracker. Null tags become an
                    // empty set, which DataHubEmitter needs because it calls isEmpty on them.
                    emitter.emitDataset(new CatalogEmitter.DatasetMetadata(
                        name, "streamflow", "StreamFlow topic", classification,
                        new LinkedHashSet<>(tags != null ? tags : List.of()),
                        Map.of("platform", "streamflow"), 0, List.of()));

                    // Sync lineage
                    List<Map<String, String>> producers = (List<Map<String, String>>) topic.get("producers");
                    List<Map<String, String>> consumers = (List<Map<String, String>>) topic.get("consumers");
                    if (producers != null) {
                        for (Map<String, String> p : producers) {
                            // Producer and consumer ids are named the same way as topics, so for
                            // DataHub a producer id p1 becomes a dataset URN on the streamflow
                            // platform. A null lineage type leaves each emitter's own default in
                            // place.
                            emitter.emitLineage(urn(emitter, p.get("id")), urn(emitter, name), null);
                        }
                    }
                    if (consumers != null) {
                        for (Map<String, String> c : consumers) {
                            emitter.emitLineage(urn(emitter, name), urn(emitter, c.get("id")), null);
                        }
                    }
                }
            }

            // Sync agent graphs as pipelines
            if (graphs != null) {
                for (Map<String, Object> g : graphs) {
                    String graphId = (String) g.get("graphId");
                    List<String> pipeline = (List<String>) g.get("pipeline");
                    List<String> graphTopics = (List<String>) g.get("topics");
                    // Only a graph's first topic becomes its input and only its last topic its
                    // output. Topics [a, b, c] give inputs [a] and outputs [c], while [a] gives
                    // inputs [a] and no outputs.
                    emitter.emitPipeline(new CatalogEmitter.PipelineMetadata(
                        graphId, "Agent graph pipeline", pipeline != null ? pipeline : List.of(),
                        graphTopics != null && !graphTopics.isEmpty() ? graphTopics.subList(0, 1) : List.of(),
                        graphTopics != null && graphTopics.size() > 1 ?
                            graphTopics.subList(graphTopics.size() - 1, graphTopics.size()) : List.of(),
                        Map.of()));
                }
            }

            // Each emitter is flushed right after its own batch, so one catalog's requests are
            // sent before the next catalog's are queued.
            emitter.flush();
        }

        log.info("Full catalog sync completed: topics={}, graphs={}, emitters={}",
                topics != null ? topics.size() : 0, graphs != null ? graphs.size() : 0, emitters.size());
    }

    /**
     * Event-driven sync for a specific topic change.
     */
    public void onTopicChanged(String topicName) {
        totalIncrementalSyncs++;
        Set<String> tags = lineageTracker.getTags(topicName);
        // The classification must be non-null because its name is taken below. The tags are passed
        // on exactly as the tracker returns them.
        DataClassification classification = lineageTracker.getClassification(topicName);

        for (CatalogEmitter emitter : emitters) {
            emitter.emitDataset(new CatalogEmitter.DatasetMetadata(
                topicName, "streamflow", "StreamFlow topic", classification.name(),
                tags, Map.of(), 0, List.of()));
            // Flushed per emitter, so the change is sent now rather than on the next periodic
            // sync.
            emitter.flush();
        }
    }

    /**
     * Queues a registered schema with every emitter, on the dataset its subject names; the next
     * sync sends it.
     */
    public void onSchemaRegistered(String subject, String schemaType, String schema, int version) {
        for (CatalogEmitter emitter : emitters) {
            // Not flushed here. The schema stays queued in each emitter until its next flush, from
            // fullSync or onTopicChanged.
            emitter.emitSchema(urn(emitter, subject), schemaType, schema, version);
        }
    }

    /** The name the emitter's catalog knows a topic or client by: a DataHub URN or a Collibra asset name. */
    private static String urn(CatalogEmitter emitter, String name) {
        // A throwaway dataset on the streamflow platform supplies the naming rule. For the name
        // orders, Collibra gets streamflow.orders and any other catalog gets
        // urn:li:dataset:(urn:li:dataPlatform:streamflow,orders,PROD).
        CatalogEmitter.DatasetMetadata dataset = new CatalogEmitter.DatasetMetadata(
            name, "streamflow", null, null, Set.of(), Map.of(), 0, List.of());
        return "collibra".equals(emitter.catalogName()) ? dataset.toCollibraAssetName() : dataset.toDataHubUrn();
    }

    // ─── Statistics ─────────────────────────────────────────────────────

    public long getTotalFullSyncs() {
        return totalFullSyncs;
    }

    public long getTotalIncrementalSyncs() {
        return totalIncrementalSyncs;
    }

    public List<CatalogEmitter> getEmitters() {
        // A read-only view over the live list, so later registrations show through it.
        return Collections.unmodifiableList(emitters);
    }

    @Override
    public void close() {
        // shutdownNow interrupts a sync in progress and does not flush the emitters.
        if (scheduler != null) scheduler.shutdownNow();
    }
}
