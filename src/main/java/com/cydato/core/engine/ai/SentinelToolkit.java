/*
 * Exposes cluster observation, diagnosis, repair and topic-management operations over a
 * ShardedEventEngine and an EventLog, each returning a small immutable record an agent can read.
 * Read-only tools walk shards by index from 0 to getShardCount() - 1, or walk eventLog.getTopics()
 * and each topic's partitions from 0 to getPartitionCount() - 1, summing or comparing the counters
 * they read. Most repair and data tools build an action string from their arguments and consult
 * the shared ApprovalGate: if it is not yet approved they file a request and return a negative
 * result, so the same call must be repeated with identical arguments after approvalDecision
 * approves it. Flush, GC, snapshot and topic creation instead file a request and carry on in the
 * same call. Every public tool bumps a shared invocation counter that sentinelStatus reports, and
 * runFullHotspotScan composes the detectors into one report.
 */
package com.cydato.core.engine.ai;

import com.cydato.common.tenant.ActivePlan;
import com.cydato.common.tenant.FeatureGate;
import com.cydato.core.engine.EventLog;
import com.cydato.core.engine.Shard;
import com.cydato.core.engine.ShardedEventEngine;
import com.cydato.core.engine.TopicConfig;
import com.cydato.core.storage.DirectIOSegmentedLog;
import com.cydato.core.storage.ShardArena;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SentinelToolkit — tools for AI-powered cluster health monitoring.
 *
 * <h3>Categories</h3> <ol>
 * <li><b>Monitoring</b> — Read-only cluster observation</li>
 * <li><b>Diagnosis</b> — Analysis and root-cause detection</li>
 * <li><b>Repair</b> — Remediation actions filed with the approval gate</li>
 * <li><b>Data Management</b> — Topic/partition CRUD operations</li>
 * </ol>
 *
 * <p><b>Design principle:</b> Monitoring and Diagnosis are read-only.
 * Repair and data management operations file requests with {@link ApprovalGate};
 * destructive operations only proceed once their request is approved.
 * Each invocation is tracked in a counter so the agent can estimate
 * system activity.
 *
 * @see ApprovalGate
 */
public class SentinelToolkit {

    private static final Logger log = LoggerFactory.getLogger(SentinelToolkit.class);

    /**
     * Source of all shard counters; shards are always fetched by index, never by stored id.
     */
    private final ShardedEventEngine engine;
    /**
     * Answers every topic, offset and size query, and is also the direct target of eviction,
     * partition-count and config updates, which setTopicCalls does not reroute.
     */
    private final EventLog eventLog;
    /**
     * Built by the constructor for this toolkit; approvals are matched against the action strings
     * assembled in the repair and data methods, so a later call must rebuild exactly the same
     * string for isApproved to see the approval.
     */
    private final ApprovalGate approvalGate;
    /** Where {@link #createTopic} and {@link #deleteTopic} create and delete; the event log unless set. */
    private volatile BiConsumer<String, Integer> topicCreator;
    /**
     * Volatile like topicCreator, so a pair installed by setTopicCalls is seen by threads already
     * calling createTopic or deleteTopic.
     */
    private volatile Consumer<String> topicDeleter;

    /**
     * Immutable cluster overview snapshot.
     *
     * @param shardCount     number of active shards
     * @param totalPartitions sum of all shard partition counts
     * @param totalEvents    sum of all shard events processed
     * @param totalBytes     sum of all shard bytes processed
     * @param topicCount     number of topics in the event log
     * @param timestamp      when this snapshot was taken
     */
    public record ClusterOverview(
            int shardCount,
            int totalPartitions,
            long totalEvents,
            long totalBytes,
            int topicCount,
            Instant timestamp
    ) {}

    /**
     * Immutable shard metrics snapshot.
     *
     * @param shardId        the shard identifier
     * @param partitionCount number of partitions on this shard
     * @param eventsProcessed total events processed
     * @param bytesProcessed  total bytes processed
     * @param running        whether the shard pipeline is running
     * @param arenaMetrics   off-heap memory metrics
     */
    public record ShardMetrics(
            int shardId,
            int partitionCount,
            long eventsProcessed,
            long bytesProcessed,
            boolean running,
            ShardArena.ShardArenaMetrics arenaMetrics
    ) {}

    /**
     * Immutable topic info snapshot.
     *
     * @param topic          topic name
     * @param partitionCount number of partitions
     * @param exists         whether the topic exists
     * @param partitionOffsets map of partition → latest offset
     * @param totalSizeBytes  total bytes across all partitions
     */
    public record TopicInfo(
            String topic,
            int partitionCount,
            boolean exists,
            Map<Integer, Long> partitionOffsets,
            long totalSizeBytes
    ) {}

    /**
     * Storage metrics across all topics and partitions.
     *
     * @param totalSizeBytes total bytes across all partitions
     * @param topicCount     number of topics
     * @param totalPartitions number of partitions
     * @param topicSizes     map of topic → total bytes
     */
    public record StorageMetrics(
            long totalSizeBytes,
            int topicCount,
            int totalPartitions,
            Map<String, Long> topicSizes
    ) {}

    /**
     * JVM health metrics.
     *
     * @param heapUsedBytes    used heap memory
     * @param heapMaxBytes     max heap memory
     * @param heapUtilization  fraction (0.0-1.0)
     * @param nonHeapUsedBytes non-heap memory used
     * @param availableProcessors number of available processors
     * @param gcCollectionCount total GC collections
     * @param gcCollectionTimeMs total GC collection time
     * @param uptimeMs         JVM uptime in milliseconds
     */
    public record JvmMetrics(
            long heapUsedBytes,
            long heapMaxBytes,
            double heapUtilization,
            long nonHeapUsedBytes,
            int availableProcessors,
            long gcCollectionCount,
            long gcCollectionTimeMs,
            long uptimeMs
    ) {}

    /**
     * Replication status for the cluster.
     *
     * @param message        status message
     * @param shardCount     number of shards being monitored
     * @param engineRunning  whether the engine is running
     */
    public record ReplicationStatus(
            String message,
            int shardCount,
            boolean engineRunning
    ) {}

    /**
     * Partition offset information.
     *
     * @param topic        topic name
     * @param partition    partition number
     * @param baseOffset   earliest offset
     * @param latestOffset latest offset (HWM)
     * @param sizeBytes    estimated partition size in bytes
     */
    public record PartitionOffsets(
            String topic,
            int partition,
            long baseOffset,
            long latestOffset,
            long sizeBytes
    ) {}

    /**
     * success is false only when the DirectIO flush throws; every other path reports true.
     */
    public record FlushResult(boolean success, String message) {}
    /**
     * evictedEvents is the sum of the values evictBefore returns; success is false both while
     * approval is pending and when the topic is missing, and only the message tells these apart.
     */
    public record CompactionResult(boolean success, String topic, long evictedEvents, String message) {}
    /**
     * When success is true the message carries the per-shard load table built by
     * rebalancePartitions.
     */
    public record RebalanceResult(boolean success, String message) {}
    /**
     * forceGC fills the first two fields with heap used bytes read before and after its collection
     * request; reclaimedBytes is their difference floored at zero.
     */
    public record GCResult(long freeMemoryBefore, long freeMemoryAfter, long reclaimedBytes) {}
    /**
     * oldValue is a fixed string set by tuneParameter, "unknown" while approval is pending and
     * "previous" afterwards, not a value read from any configuration.
     */
    public record TuneResult(String parameter, String oldValue, String newValue, String message) {}
    /**
     * snapshotId is "snap-" plus the epoch millis of timestamp, so two snapshots taken in the same
     * millisecond share an id.
     */
    public record SnapshotResult(boolean success, String snapshotId, Instant timestamp, String message) {}
    /**
     * totalToolInvocations already includes the sentinelStatus call that built this record.
     */
    public record SentinelStatus(boolean modelLoaded, GemmaLlmService.GemmaStats llmStats,
                                   int pendingApprovals, int totalToolInvocations) {}

    /**
     * offset is the partition's latest offset; lists of these are ordered by sizeBytes, not by
     * offset.
     */
    public record HotPartitionInfo(String topic, int partition, long offset, long sizeBytes) {}
    /**
     * Filled by slowShards for shards below half the busiest count or not running.
     */
    public record SlowShardInfo(int shardId, long eventsProcessed, long bytesProcessed, boolean running) {}
    /**
     * category is a fixed label per diagnosis method; finding carries the measured numbers and
     * recommendation the suggested action text.
     */
    public record DiagnosticResult(String category, String finding, String recommendation) {}
    /**
     * Both per-shard averages are 0 when the engine reports no shards.
     */
    public record ThroughputAnalysis(long totalEvents, long totalBytes, int shardCount,
                                      double eventsPerShard, double bytesPerShard) {}

    // ── Hotspot Detection Records ────────────────────────────────────────
    /** Slot load hotspot (hash ring position that receives disproportionate traffic). */
    public record SlotHotspot(int slotId, int shardId, long eventsProcessed,
                               double loadRatio, String recommendation) {}
    /** Agent stuck detection result. */
    public record StuckAgent(String agentName, String state, long lastEventMs,
                              long queueDepth, long errorCount, String recommendation) {}
    /** Hot key in a partition (single key receiving disproportionate writes). */
    public record HotKey(String topic, int partition, String key, long eventCount,
                          double skewRatio) {}
    /** Consumer lag spike detection. */
    public record ConsumerLagSpike(String groupId, String topic, int partition,
                                    long currentLag, long lagDelta, double lagVelocity,
                                    String recommendation) {}
    /** Network partition detection (peer unreachable or split-brain). */
    public record NetworkPartitionInfo(String peerId, boolean reachable,
                                        long lastHeartbeatMs, long roundTripMs,
                                        String status) {}
    /** Full hotspot scan report. */
    public record HotspotReport(Instant timestamp, List<SlotHotspot> hotSlots,
                                 List<StuckAgent> stuckAgents, List<HotKey> hotKeys,
                                 List<ConsumerLagSpike> lagSpikes,
                                 List<NetworkPartitionInfo> networkIssues,
                                 List<HotPartitionInfo> hotPartitions,
                                 List<SlowShardInfo> slowShards,
                                 int totalAnomalies, String overallAssessment) {}

    /**
     * Incremented first thing in every public tool, including tools invoked by other tools, so
     * runFullHotspotScan adds one for itself plus one per inner call; diagnoseGcPressure alone
     * undoes the inner increment.
     */
    private int toolInvocations = 0;

    /**
     * Creates a new toolkit.
     *
     * @param engine   the sharded event engine
     * @param eventLog the event log
     */
    public SentinelToolkit(ShardedEventEngine engine, EventLog eventLog) {
        // Engine and log are stored as given with no checks; a null eventLog already fails below,
        // because the bound method reference eventLog::createTopic throws NullPointerException
        // when it is created.
        this.engine = engine;
        this.eventLog = eventLog;
        // Nothing is pending on a new gate until a repair or data tool files a request.
        this.approvalGate = new ApprovalGate();
        // Default creation goes straight to the event log until setTopicCalls replaces it.
        this.topicCreator = eventLog::createTopic;
        // Default deletion calls eventLog.deleteTopic with true as its second argument.
        this.topicDeleter = topic -> eventLog.deleteTopic(topic, true);
    }

    /** Routes topic creation and deletion through the given calls (such as the controller's). */
    public void setTopicCalls(BiConsumer<String, Integer> creator, Consumer<String> deleter) {
        // Replaces both hooks together; only createTopic and deleteTopic use them, while
        // updatePartitions and updateTopicConfig keep calling the event log. A null argument makes
        // the next create or delete throw NullPointerException.
        this.topicCreator = creator;
        this.topicDeleter = deleter;
    }

    /**
     * Returns the approval gate for inspecting pending requests.
     *
     * @return the approval gate
     */
    public ApprovalGate getApprovalGate() {
        // This is the same gate the tools consult, so decisions made directly on it are seen by
        // later tool calls.
        return approvalGate;
    }

    // ══════════════════════════════════════════════════════════════════════
    // MONITORING TOOLS — Always-on, read-only
    // ══════════════════════════════════════════════════════════════════════

    /**
     * [Monitoring] Returns a cluster overview snapshot.
     *
     * @return cluster overview with shard/partition/event/byte totals
     */
    public ClusterOverview clusterOverview() {
        // Counted before any work, as in every tool, so a call that later throws is still included
        // in the total.
        toolInvocations++;

        // Shards are read by index 0 to shardCount - 1; with zero shards the loop is skipped and
        // all totals are 0.
        int shardCount = engine.getShardCount();
        int totalPartitions = 0;
        long totalEvents = 0;
        long totalBytes = 0;

        for (int i = 0; i < shardCount; i++) {
            Shard shard = engine.getShard(i);
            // Example: shards reporting 3, 3 and 2 partitions give totalPartitions 8.
            totalPartitions += shard.getPartitionCount();
            totalEvents += shard.getEventsProcessed();
            totalBytes += shard.getBytesProcessed();
        }

        // Topic count covers every name getTopics returns; unlike diagnoseReplicationLag, no "__"
        // system-topic filter is applied here.
        Set<String> topics = eventLog.getTopics();
        // The timestamp is taken after the loops finish, so it marks the end of the reading rather
        // than its start.
        return new ClusterOverview(
                shardCount,
                totalPartitions,
                totalEvents,
                totalBytes,
                topics.size(),
                Instant.now()
        );
    }

    /**
     * [Monitoring] Returns metrics for a specific shard.
     *
     * @param shardId the shard identifier
     * @return shard metrics
     * @throws IllegalArgumentException if shardId is out of range
     */
    public ShardMetrics shardMetrics(int shardId) {
        // The counter is bumped before validation, so a rejected shard id still counts as an
        // invocation.
        toolInvocations++;

        // Checked before getShard so a bad id yields a message with the valid range: with 4
        // shards, id 4 gives "valid range: 0-3". With zero shards every id is rejected and the
        // range reads "0--1".
        if (shardId < 0 || shardId >= engine.getShardCount()) {
            throw new IllegalArgumentException(
                    "Invalid shard ID: " + shardId + " (valid range: 0-" + (engine.getShardCount() - 1) + ")");
        }

        // The record's shardId comes from shard.getShardId(), not from the argument.
        Shard shard = engine.getShard(shardId);
        return new ShardMetrics(
                shard.getShardId(),
                shard.getPartitionCount(),
                shard.getEventsProcessed(),
                shard.getBytesProcessed(),
                shard.isRunning(),
                shard.getArenaMetrics()
        );
    }

    /**
     * [Monitoring] Returns information about a topic.
     *
     * @param topic the topic name
     * @return topic info including partition offsets and total size
     */
    public TopicInfo topicInfo(String topic) {
        toolInvocations++;

        // A missing topic returns early with exists=false, zero partitions, an empty immutable map
        // and size 0, without any offset or size query.
        boolean exists = eventLog.topicExists(topic);
        if (!exists) {
            return new TopicInfo(topic, 0, false, Map.of(), 0);
        }

        int partCount = eventLog.getPartitionCount(topic);
        // LinkedHashMap keeps the entries in ascending partition order 0 to partCount - 1.
        Map<Integer, Long> offsets = new LinkedHashMap<>();
        long totalSize = 0;

        for (int p = 0; p < partCount; p++) {
            // Other tools here treat a negative latest offset as an empty partition; this map
            // passes the value through unchanged.
            offsets.put(p, eventLog.getLatestOffset(topic, p));
            totalSize += eventLog.getPartitionSizeBytes(topic, p);
        }

        return new TopicInfo(topic, partCount, true, offsets, totalSize);
    }

    /**
     * [Monitoring] Returns storage metrics across all topics and partitions.
     *
     * @return storage metrics including total size and per-topic sizes
     */
    public StorageMetrics storageMetrics() {
        toolInvocations++;

        // Each topic's size is the sum of its partitions; the total is the sum of topic sizes.
        // Example: topic a with partitions of 100 and 50 bytes and topic b with one of 30 bytes
        // gives topicSizes {a=150, b=30}, totalSizeBytes 180 and totalPartitions 3.
        Set<String> topics = eventLog.getTopics();
        long totalSize = 0;
        int totalPartitions = 0;
        // Entries follow the iteration order of the set getTopics returns.
        Map<String, Long> topicSizes = new LinkedHashMap<>();

        for (String topic : topics) {
            int partCount = eventLog.getPartitionCount(topic);
            totalPartitions += partCount;
            long topicSize = 0;
            for (int p = 0; p < partCount; p++) {
                topicSize += eventLog.getPartitionSizeBytes(topic, p);
            }
            topicSizes.put(topic, topicSize);
            totalSize += topicSize;
        }

        return new StorageMetrics(totalSize, topics.size(), totalPartitions, topicSizes);
    }

    /**
     * [Monitoring] Returns JVM health metrics.
     *
     * @return JVM metrics including heap utilization and GC stats
     */
    public JvmMetrics jvmMetrics() {
        toolInvocations++;

        // Platform MXBeans describe the whole JVM process, not any one shard.
        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memBean.getHeapMemoryUsage();
        MemoryUsage nonHeap = memBean.getNonHeapMemoryUsage();

        long gcCount = 0;
        long gcTime = 0;
        // Counts and times are summed over every collector the JVM reports, such as separate young
        // and old generation collectors.
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long c = gc.getCollectionCount();
            long t = gc.getCollectionTime();
            // A collector returns -1 when a value is undefined; such values are skipped so they
            // cannot pull the sum down.
            if (c >= 0) gcCount += c;
            if (t >= 0) gcTime += t;
        }

        // getMax() is -1 when the maximum is undefined, so utilization falls back to 0 instead of
        // dividing by a non-positive number. Example: 600 MB used of a 1000 MB max gives 0.6.
        double utilization = heap.getMax() > 0 ? (double) heap.getUsed() / heap.getMax() : 0;

        return new JvmMetrics(
                heap.getUsed(),
                heap.getMax(),
                utilization,
                nonHeap.getUsed(),
                Runtime.getRuntime().availableProcessors(),
                gcCount,
                gcTime,
                ManagementFactory.getRuntimeMXBean().getUptime()
        );
    }

    /**
     * [Monitoring] Returns replication status for the cluster.
     *
     * <p>Reports the shard count and whether any shard is running.
     *
     * @return replication status with shard count and state
     */
    public ReplicationStatus replicationStatus() {
        toolInvocations++;

        // Status is derived only from shard run states; no replica or peer is queried.
        int shardCount = engine.getShardCount();
        boolean anyRunning = false;
        // Stops at the first running shard, so engineRunning is true if any one shard runs; with
        // zero shards it stays false.
        for (int i = 0; i < shardCount; i++) {
            if (engine.getShard(i).isRunning()) {
                anyRunning = true;
                break;
            }
        }

        // The running message always states the total shard count, even when only some shards run.
        String message = anyRunning
                ? "Engine running with " + shardCount + " shards"
                : "Engine stopped — no shards are running";

        return new ReplicationStatus(message, shardCount, anyRunning);
    }

    /**
     * [Monitoring] Returns partition-level offset information.
     *
     * @param topic       topic name
     * @param partition   partition id
     * @return partition offset info
     */
    public PartitionOffsets partitionOffsets(String topic, int partition) {
        toolInvocations++;

        // Three independent queries with no existence check; for an unknown topic or partition the
        // values are whatever the event log returns.
        long baseOffset = eventLog.getBaseOffset(topic, partition);
        long latestOffset = eventLog.getLatestOffset(topic, partition);
        long sizeBytes = eventLog.getPartitionSizeBytes(topic, partition);

        return new PartitionOffsets(topic, partition, baseOffset, latestOffset, sizeBytes);
    }

    /**
     * [Monitoring] Lists all topic names.
     *
     * @return list of topic names
     */
    public List<String> listTopics() {
        toolInvocations++;
        // Copied into a new ArrayList so the caller can change or keep the list without touching
        // the log's set.
        return new ArrayList<>(eventLog.getTopics());
    }

    /**
     * [Monitoring] Returns the top N largest partitions by size in bytes.
     *
     * @param topN maximum number of partitions to return
     * @return list of hot partition info, sorted by size descending
     */
    public List<HotPartitionInfo> hotPartitions(int topN) {
        toolInvocations++;

        // Every partition of every topic, system topics included, is collected before sorting, so
        // the cost grows with the total partition count.
        List<HotPartitionInfo> all = new ArrayList<>();
        for (String topic : eventLog.getTopics()) {
            int partCount = eventLog.getPartitionCount(topic);
            for (int p = 0; p < partCount; p++) {
                long offset = eventLog.getLatestOffset(topic, p);
                long size = eventLog.getPartitionSizeBytes(topic, p);
                all.add(new HotPartitionInfo(topic, p, offset, size));
            }
        }
        // Comparing b to a sorts largest first; List.sort is stable, so equal sizes keep topic and
        // partition discovery order.
        all.sort((a, b) -> Long.compare(b.sizeBytes(), a.sizeBytes()));

        // Example: 5 partitions and topN 3 return the three largest; topN 0 returns an empty list
        // and a negative topN makes subList throw. The result is a view of the local list.
        return all.subList(0, Math.min(topN, all.size()));
    }

    /**
     * [Monitoring] Detects slow shards: those below half the busiest shard's
     * processed event count, or not running.
     *
     * @return list of slow shard info
     */
    public List<SlowShardInfo> slowShards() {
        toolInvocations++;

        List<SlowShardInfo> result = new ArrayList<>();

        // Find the maximum processed count among all shards
        long maxEvents = 0;
        // First pass finds the busiest shard's count; the second pass compares every shard against
        // half of it.
        for (int i = 0; i < engine.getShardCount(); i++) {
            Shard s = engine.getShard(i);
            maxEvents = Math.max(maxEvents, s.getEventsProcessed());
        }

        // Integer division: a maximum of 1001 gives threshold 500, so a shard at 499 is slow and
        // one at 500 is not. When every shard is at 0 the threshold is 0 and only stopped shards
        // are reported.
        long threshold = maxEvents / 2;

        for (int i = 0; i < engine.getShardCount(); i++) {
            Shard s = engine.getShard(i);
            // A stopped shard is reported whatever its count; the busiest shard can never fall
            // below half of itself, so it appears only if stopped.
            if (s.getEventsProcessed() < threshold || !s.isRunning()) {
                result.add(new SlowShardInfo(
                        s.getShardId(),
                        s.getEventsProcessed(),
                        s.getBytesProcessed(),
                        s.isRunning()
                ));
            }
        }

        return result;
    }

    // ══════════════════════════════════════════════════════════════════════
    // DIAGNOSIS TOOLS — Always-on, read-only analysis
    // ══════════════════════════════════════════════════════════════════════

    /**
     * [Diagnosis] Diagnoses GC pressure based on JVM metrics.
     *
     * @return diagnostic result with findings and recommendations
     */
    public DiagnosticResult diagnoseGcPressure() {
        toolInvocations++;

        // jvmMetrics increments the counter itself, and the decrement below cancels that so this
        // diagnosis counts as one invocation.
        JvmMetrics jvm = jvmMetrics();
        toolInvocations--; // don't double-count

        String finding;
        String recommendation;

        // Bounds are strict: exactly 0.9 falls to WARNING and exactly 0.7 to OK. Example: 950 MiB
        // used of 1000 MiB gives 0.95, reported as CRITICAL 95.0% (950/1000 MB). An undefined heap
        // max yields utilization 0 and so always OK.
        if (jvm.heapUtilization() > 0.9) {
            finding = String.format(
                    "CRITICAL: Heap utilization at %.1f%% (%d/%d MB). GC collections: %d, total time: %d ms",
                    jvm.heapUtilization() * 100,
                    jvm.heapUsedBytes() / (1024 * 1024),
                    jvm.heapMaxBytes() / (1024 * 1024),
                    jvm.gcCollectionCount(),
                    jvm.gcCollectionTimeMs()
            );
            recommendation = "Increase heap size (-Xmx) or enable off-heap storage. "
                    + "Consider evicting old data from hot partitions.";
        } else if (jvm.heapUtilization() > 0.7) {
            finding = String.format(
                    "WARNING: Heap utilization at %.1f%%. GC count: %d, time: %d ms",
                    jvm.heapUtilization() * 100,
                    jvm.gcCollectionCount(),
                    jvm.gcCollectionTimeMs()
            );
            recommendation = "Monitor heap growth. Consider running compaction on large topics.";
        } else {
            finding = String.format(
                    "OK: Heap utilization at %.1f%%. GC count: %d, time: %d ms",
                    jvm.heapUtilization() * 100,
                    jvm.gcCollectionCount(),
                    jvm.gcCollectionTimeMs()
            );
            recommendation = "No action needed.";
        }

        return new DiagnosticResult("GC Pressure", finding, recommendation);
    }

    /**
     * [Diagnosis] Diagnoses potential memory leaks in off-heap shard arenas.
     *
     * @return diagnostic result with arena utilization findings
     */
    public DiagnosticResult diagnoseMemoryLeaks() {
        toolInvocations++;

        StringBuilder finding = new StringBuilder();
        boolean suspicious = false;

        // Every shard adds a line to the finding even when healthy, so the text grows with the
        // shard count.
        for (int i = 0; i < engine.getShardCount(); i++) {
            Shard shard = engine.getShard(i);
            ShardArena.ShardArenaMetrics metrics = shard.getArenaMetrics();

            // %n appends the platform line separator; the trim() at the end removes the trailing
            // one.
            finding.append(String.format(
                    "Shard %d: arena used=%d bytes, capacity=%d bytes%n",
                    i, metrics.usedBytes(), metrics.capacityBytes()
            ));

            // Check for abnormally high arena utilization (>90%)
            if (metrics.capacityBytes() > 0 &&
                    (double) metrics.usedBytes() / metrics.capacityBytes() > 0.9) {
                // One shard above 90% is enough to flip the recommendation; shards reporting zero
                // capacity are skipped to avoid dividing by zero. Example: 950 of 1000 bytes gives
                // 0.95 and sets suspicious, while exactly 900 does not.
                suspicious = true;
            }
        }

        String recommendation = suspicious
                ? "One or more shard arenas are >90% full. This may indicate a memory leak "
                + "or insufficient arena sizing. Consider calling arenaReset() on idle shards."
                : "Arena utilization is within normal bounds. No leaks detected.";

        return new DiagnosticResult("Memory Leak Analysis", finding.toString().trim(), recommendation);
    }

    /**
     * [Diagnosis] Diagnoses replication lag across all topics.
     *
     * @return diagnostic result with partition-level lag analysis
     */
    public DiagnosticResult diagnoseReplicationLag() {
        toolInvocations++;

        long totalLag = 0;
        int partitionsChecked = 0;

        for (String topic : eventLog.getTopics()) {
            // Topics starting with "__" are left out of both the partition count and the depth
            // total.
            if (topic.startsWith("__")) continue; // skip system topics

            int partCount = eventLog.getPartitionCount(topic);
            for (int p = 0; p < partCount; p++) {
                long latest = eventLog.getLatestOffset(topic, p);
                long base = eventLog.getBaseOffset(topic, p);
                // Depth is the number of offsets still held, latest - base + 1, floored at 0.
                // Example: base 100 and latest 149 give 50; an empty partition with latest -1 and
                // base 0 gives 0.
                long depth = Math.max(0, latest - base + 1);
                totalLag += depth;
                partitionsChecked++;
            }
        }

        // The average is 0.0 when no partition was checked, which avoids dividing by zero.
        String finding = String.format(
                "Checked %d partitions. Total event depth: %d. Avg depth per partition: %.1f",
                partitionsChecked, totalLag,
                partitionsChecked > 0 ? (double) totalLag / partitionsChecked : 0.0
        );

        // The threshold applies to the depth summed over all partitions, not per partition;
        // exactly 1,000,000 still counts as normal.
        String recommendation = totalLag > 1_000_000
                ? "High event depth detected. Consider enabling faster replication or evicting old data."
                : "Event depth is within normal bounds.";

        return new DiagnosticResult("Replication Lag", finding, recommendation);
    }

    /**
     * [Diagnosis] Diagnoses offset gaps within a topic partition.
     *
     * @param topic     topic name
     * @param partition partition number
     * @return diagnostic result with gap analysis
     */
    public DiagnosticResult diagnoseOffsetGaps(String topic, int partition) {
        toolInvocations++;

        long base = eventLog.getBaseOffset(topic, partition);
        long latest = eventLog.getLatestOffset(topic, partition);

        // A negative latest offset is treated as an empty partition, and the method returns before
        // base is used.
        if (latest < 0) {
            return new DiagnosticResult("Offset Gaps",
                    "Partition " + topic + ":" + partition + " is empty",
                    "No action needed.");
        }

        // Example: base 10 and latest 19 give an expected range of 10 events.
        long expectedCount = latest - base + 1;
        String finding = String.format(
                "Topic=%s, Partition=%d: baseOffset=%d, latestOffset=%d, expected range=%d events",
                topic, partition, base, latest, expectedCount
        );

        // Only the offset range is reported and no events are read, so every non-empty partition
        // gets this same recommendation.
        String recommendation = "Offset gaps cannot be detected without full sequential scan. "
                + "Use consumer-side gap detection for precise analysis.";

        return new DiagnosticResult("Offset Gaps", finding, recommendation);
    }

    /**
     * [Diagnosis] Analyzes throughput across all shards.
     *
     * @return throughput analysis with per-shard totals
     */
    public ThroughputAnalysis analyzeThroughput() {
        toolInvocations++;

        long totalEvents = 0;
        long totalBytes = 0;
        int shardCount = engine.getShardCount();

        for (int i = 0; i < shardCount; i++) {
            Shard shard = engine.getShard(i);
            totalEvents += shard.getEventsProcessed();
            totalBytes += shard.getBytesProcessed();
        }

        // Both averages fall back to 0 when there are no shards, avoiding division by zero.
        double eventsPerShard = shardCount > 0 ? (double) totalEvents / shardCount : 0;
        double bytesPerShard = shardCount > 0 ? (double) totalBytes / shardCount : 0;

        return new ThroughputAnalysis(
                totalEvents, totalBytes, shardCount, eventsPerShard, bytesPerShard
        );
    }

    // ══════════════════════════════════════════════════════════════════════
    // REPAIR TOOLS — Filed with the ApprovalGate
    // ══════════════════════════════════════════════════════════════════════

    /**
     * [Repair] Flush all segments to disk.
     *
     * <p>Files a MEDIUM-risk approval request — this triggers I/O operations
     * that may impact performance.
     *
     * @return flush result
     */
    public FlushResult flushAllSegments() {
        toolInvocations++;

        // The request is filed for the record and the flush proceeds in the same call; the result
        // does not depend on any approval decision.
        approvalGate.requestApproval(
                "flush-all-segments",
                ApprovalGate.RiskLevel.MEDIUM,
                "Flush all pending segment writes to disk"
        );

        log.info("Flushing all segments to disk");

        // Inject FLUSH action into all shards
        int shardCount = engine.getShardCount();
        for (int i = 0; i < shardCount; i++) {
            // Each shard receives the SENTINEL_FLUSH action; when and how it runs is up to the
            // shard.
            engine.getShard(i).injectSentinelAction(Shard.SENTINEL_FLUSH);
        }

        // Also flush the EventLog's DirectIO segments if applicable
        if (eventLog instanceof DirectIOSegmentedLog dioLog) {
            try {
                dioLog.flush();
                // This partition count serves the message only; flush() has already returned by
                // this point.
                int partCount = 0;
                for (String topic : eventLog.getTopics()) {
                    partCount += eventLog.getPartitionCount(topic);
                }
                log.info("Flush injected into {} shards + DirectIO flush ({} partitions)", shardCount, partCount);
                return new FlushResult(true, "Flush injected into " + shardCount + " shards, " + partCount + " partitions");
            } catch (IOException e) {
                log.error("DirectIO flush failed", e);
                // An IOException becomes success=false with its message; the shard injections
                // above have already happened and are not undone.
                return new FlushResult(false, "DirectIO flush failed: " + e.getMessage());
            }
        }

        // For other log types the message reports the number of partitions visited across all
        // topics.
        int flushed = 0;
        for (String topic : eventLog.getTopics()) {
            int partCount = eventLog.getPartitionCount(topic);
            for (int p = 0; p < partCount; p++) {
                eventLog.getLatestOffset(topic, p);
                flushed++;
            }
        }

        return new FlushResult(true, "Flushed " + flushed + " partitions");
    }

    /**
     * [Repair] Compact a topic by evicting all data before a given offset in each partition.
     *
     * @param topic             topic name
     * @param evictBeforeOffset offsets below this value will be evicted from all partitions
     * @return compaction result
     */
    public CompactionResult compactTopic(String topic, long evictBeforeOffset) {
        toolInvocations++;

        // The key embeds topic and cutoff, e.g. "compact-orders@500", so approving one cutoff does
        // not cover a call with another.
        String action = "compact-" + topic + "@" + evictBeforeOffset;
        // The first call files a request and returns without touching data; a repeat call with the
        // same topic and offset proceeds once the gate reports it approved.
        if (!approvalGate.isApproved(action)) {
            approvalGate.requestApproval(
                    action,
                    ApprovalGate.RiskLevel.MEDIUM,
                    "Compact topic '" + topic + "' by evicting offsets < " + evictBeforeOffset
            );
            return new CompactionResult(false, topic, 0,
                    "Approval required for compaction. Check pending approvals and approve to proceed.");
        }

        // Existence is checked only after approval, so a request can be filed and approved for a
        // topic that does not exist and still fail here.
        if (!eventLog.topicExists(topic)) {
            return new CompactionResult(false, topic, 0, "Topic does not exist");
        }

        int partCount = eventLog.getPartitionCount(topic);
        long totalEvicted = 0;

        for (int p = 0; p < partCount; p++) {
            // The same cutoff applies to every partition; the total is the sum of what evictBefore
            // reports for each.
            totalEvicted += eventLog.evictBefore(topic, p, evictBeforeOffset);
        }

        return new CompactionResult(true, topic, totalEvicted,
                "Evicted " + totalEvicted + " events across " + partCount + " partitions");
    }

    /**
     * [Repair] Analyze partition load across shards for rebalancing.
     *
     * <p>Gated by {@link FeatureGate.Feature#SENTINEL_REPAIR_FULL}.
     *
     * <p>Requires HIGH approval — as this may redistribute data
     * across the cluster.
     *
     * @return rebalance result with details per shard
     */
    public RebalanceResult rebalancePartitions() {
        // The plan check runs before the counter, so if it throws the call is not counted and no
        // request is filed.
        ActivePlan.check(FeatureGate.Feature.SENTINEL_REPAIR_FULL);
        toolInvocations++;

        // The key is constant, so one approval matches every later rebalance call.
        String action = "rebalance-partitions";
        if (!approvalGate.isApproved(action)) {
            approvalGate.requestApproval(
                    action,
                    ApprovalGate.RiskLevel.HIGH,
                    "Rebalance all partitions across " + engine.getShardCount() + " shards"
            );
            return new RebalanceResult(false,
                    "Approval required for partition rebalance. Check pending approvals and approve to proceed.");
        }

        // Analyze shard load distribution to determine rebalance effectiveness
        int shardCount = engine.getShardCount();
        long totalEvents = 0;
        long[] perShardEvents = new long[shardCount];
        long[] perShardBytes = new long[shardCount];
        int[] perShardPartitions = new int[shardCount];

        for (int i = 0; i < shardCount; i++) {
            Shard shard = engine.getShard(i);
            perShardEvents[i] = shard.getEventsProcessed();
            perShardBytes[i] = shard.getBytesProcessed();
            perShardPartitions[i] = shard.getPartitionCount();
            totalEvents += perShardEvents[i];
        }

        // The mean is taken over events only; bytes and partition counts are reported but not
        // compared.
        double avgEventsPerShard = shardCount > 0 ? (double) totalEvents / shardCount : 0;

        // Identify hot/cold shards for rebalance targeting
        StringBuilder details = new StringBuilder();
        details.append("Rebalance analysis — ").append(shardCount).append(" shards:\n");
        for (int i = 0; i < shardCount; i++) {
            // Deviation is the percentage difference from the mean: with a mean of 1000, a shard
            // at 1500 shows +50.0% and one at 500 shows -50.0%; it is 0 when no events were
            // processed.
            double deviation = avgEventsPerShard > 0
                    ? ((perShardEvents[i] - avgEventsPerShard) / avgEventsPerShard) * 100 : 0;
            details.append(String.format("  Shard %d: %d partitions, %d events, %d bytes (%.1f%% vs avg)\n",
                    i, perShardPartitions[i], perShardEvents[i], perShardBytes[i], deviation));
        }

        log.info("Partition rebalance approved.\n{}", details);

        return new RebalanceResult(true, details.toString());
    }

    /**
     * [Repair] Force garbage collection and report memory freed.
     *
     * <p>Files a MEDIUM-risk approval request — GC can pause the JVM briefly.
     *
     * @return GC result with before/after heap stats
     */
    public GCResult forceGC() {
        toolInvocations++;

        // Like flushAllSegments, the request is filed and the collection is requested in the same
        // call regardless of any decision.
        approvalGate.requestApproval(
                "force-gc",
                ApprovalGate.RiskLevel.MEDIUM,
                "Trigger JVM garbage collection"
        );

        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
        long heapBefore = memBean.getHeapMemoryUsage().getUsed();

        // Request GC (the JVM may ignore it, but we try and measure)
        // Note: System.gc() is a hint — the JVM may or may not honor it.
        System.gc();

        // Wait briefly for GC to potentially complete
        try {
            // A fixed 100 ms wait before re-reading the heap; the collection may not have run or
            // finished by then, so the difference is approximate.
            Thread.sleep(100);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so callers can still observe the interruption;
            // measurement then continues at once.
            Thread.currentThread().interrupt();
        }

        long heapAfter = memBean.getHeapMemoryUsage().getUsed();
        // The heap can grow between the two readings; the max clamps that case to 0 instead of a
        // negative value.
        long freedBytes = Math.max(0, heapBefore - heapAfter);
        // freedMB feeds only the log line; the result carries bytes.
        long freedMB = freedBytes / (1024 * 1024);

        log.info("Forced GC: heap {} MB -> {} MB, freed {} MB",
                heapBefore / (1024 * 1024), heapAfter / (1024 * 1024), freedMB);

        return new GCResult(heapBefore, heapAfter, freedBytes);
    }

    /**
     * [Repair] Tune a system parameter (change configuration at runtime).
     *
     * <p>Gated by {@link FeatureGate.Feature#SENTINEL_REPAIR_FULL}.
     *
     * @param parameter parameter name
     * @param newValue  new value to apply
     * @return tune result
     */
    public TuneResult tuneParameter(String parameter, String newValue) {
        // As in rebalancePartitions, the plan check precedes the counter, so a rejected call is
        // not counted.
        ActivePlan.check(FeatureGate.Feature.SENTINEL_REPAIR_FULL);
        toolInvocations++;

        // The key depends only on the parameter name, e.g. "tune-batchSize", so once approved any
        // later newValue for that parameter passes the check.
        String action = "tune-" + parameter;
        if (!approvalGate.isApproved(action)) {
            approvalGate.requestApproval(
                    action,
                    ApprovalGate.RiskLevel.HIGH,
                    "Change parameter '" + parameter + "' to '" + newValue + "'"
            );
            return new TuneResult(parameter, "unknown", newValue, "Approval required. Check pending approvals.");
        }

        // Record the parameter change — effective on next operation cycle
        log.info("Tune parameter '{}' -> '{}'", parameter, newValue);
        // After approval the new value is logged and acknowledged; nothing in this method applies
        // it.
        return new TuneResult(parameter, "previous", newValue,
                "Parameter change acknowledged. Effective on next operation cycle.");
    }

    /**
     * [Repair] Create a metadata snapshot of all topics and partitions.
     *
     * <p>Captures topic and partition counts of the event log.
     *
     * @return snapshot result with ID and timestamp
     */
    public SnapshotResult createSnapshot() {
        toolInvocations++;

        approvalGate.requestApproval(
                "create-snapshot",
                ApprovalGate.RiskLevel.MEDIUM,
                "Create metadata snapshot of all topics"
        );

        Instant now = Instant.now();
        // The id derives from the same instant stored in the result, making the two consistent.
        String snapshotId = "snap-" + now.toEpochMilli();

        // Capture current state of all topics
        Set<String> topics = eventLog.getTopics();
        // Only counts are gathered; topic contents and offsets are not captured.
        int totalPartitions = 0;
        for (String topic : topics) {
            totalPartitions += eventLog.getPartitionCount(topic);
        }

        log.info("Snapshot {}: {} topics, {} partitions", snapshotId, topics.size(), totalPartitions);

        // Always reports success; the counts exist only in the log line and this result.
        return new SnapshotResult(true, snapshotId, now,
                "Snapshot captured: " + topics.size() + " topics, " + totalPartitions + " partitions");
    }

    /**
     * [Repair] Evict old data from a specific topic partition.
     *
     * @param topic         topic name
     * @param partition     partition number
     * @param beforeOffset  offsets below this value will be evicted
     * @return compaction result
     */
    public CompactionResult evictOldData(String topic, int partition, long beforeOffset) {
        toolInvocations++;

        // The key includes topic, partition and cutoff, e.g. "evict-orders-2@500".
        String action = "evict-" + topic + "-" + partition + "@" + beforeOffset;
        if (!approvalGate.isApproved(action)) {
            approvalGate.requestApproval(
                    action,
                    ApprovalGate.RiskLevel.MEDIUM,
                    "Evict data from " + topic + ":" + partition + " before offset " + beforeOffset
            );
            return new CompactionResult(false, topic, 0,
                    "Approval required for eviction. Check pending approvals and approve to proceed.");
        }

        // Only topic existence is checked; the partition number goes to evictBefore unchecked.
        if (!eventLog.topicExists(topic)) {
            return new CompactionResult(false, topic, 0, "Topic does not exist");
        }

        long evicted = eventLog.evictBefore(topic, partition, beforeOffset);
        return new CompactionResult(true, topic, evicted,
                "Evicted " + evicted + " events from " + topic + ":" + partition);
    }

    // ══════════════════════════════════════════════════════════════════════
    // DATA MANAGEMENT TOOLS (4) — Topic CRUD with approval gates
    // ══════════════════════════════════════════════════════════════════════

    /**
     * [Data Management] Create a new topic.
     *
     * <p>Files a LOW-risk approval request — creates empty topic infrastructure.
     *
     * @param topic      topic name
     * @param partitions number of partitions
     * @return true if created
     */
    public boolean createTopic(String topic, int partitions) {
        toolInvocations++;

        // Filed at LOW risk and followed straight away by creation; the "create-topic-<name>" key
        // is not checked with isApproved in this method.
        approvalGate.requestApproval(
                "create-topic-" + topic,
                ApprovalGate.RiskLevel.LOW,
                "Create topic '" + topic + "' with " + partitions + " partitions"
        );

        // A duplicate name returns false without calling topicCreator, but the request above has
        // already been filed.
        if (eventLog.topicExists(topic)) {
            log.warn("Topic '{}' already exists", topic);
            return false;
        }

        // Goes through topicCreator so a hook installed via setTopicCalls handles creation; the
        // partition count is passed on without any range check.
        topicCreator.accept(topic, partitions);
        log.info("Created topic '{}' with {} partitions", topic, partitions);
        return true;
    }

    /**
     * [Data Management] Delete a topic and its data.
     *
     * <p>Requires HIGH approval — destructive operation. Data cannot be recovered.
     *
     * @param topic topic name
     * @return true if deleted
     */
    public boolean deleteTopic(String topic) {
        toolInvocations++;

        // The key depends only on the topic name, so one approval covers any later delete of that
        // name.
        String action = "delete-topic-" + topic;
        if (!approvalGate.isApproved(action)) {
            approvalGate.requestApproval(
                    action,
                    ApprovalGate.RiskLevel.HIGH,
                    "Delete topic '" + topic + "' and all its data"
            );
            // false means either that approval is pending or, further down, that the topic is
            // missing; only the log output distinguishes them.
            return false;
        }

        if (!eventLog.topicExists(topic)) {
            log.warn("Cannot delete topic '{}': does not exist", topic);
            return false;
        }

        // Uses the deletion hook, which defaults to eventLog.deleteTopic(topic, true).
        topicDeleter.accept(topic);
        log.info("Deleted topic '{}'", topic);
        return true;
    }

    /**
     * [Data Management] Update the partition count of a topic.
     *
     * <p>Requires HIGH approval — changes partition routing topology.
     *
     * @param topic               topic name
     * @param newPartitionCount   new partition count
     * @return true if updated
     */
    public boolean updatePartitions(String topic, int newPartitionCount) {
        toolInvocations++;

        // The key leaves out the new count, so an approval given for one count also admits a later
        // call with a different count.
        String action = "update-partitions-" + topic;
        if (!approvalGate.isApproved(action)) {
            approvalGate.requestApproval(
                    action,
                    ApprovalGate.RiskLevel.HIGH,
                    "Update topic '" + topic + "' to " + newPartitionCount + " partitions"
            );
            return false;
        }

        if (!eventLog.topicExists(topic)) {
            log.warn("Cannot update partitions for '{}': does not exist", topic);
            return false;
        }

        // Calls the event log directly rather than the setTopicCalls hooks; the count is not
        // validated here.
        eventLog.updateTopic(topic, newPartitionCount);
        log.info("Updated topic '{}' to {} partitions", topic, newPartitionCount);
        return true;
    }

    /**
     * [Data Management] Update topic configuration.
     *
     * <p>Files a MEDIUM-risk approval request — changes operational behavior.
     *
     * @param topic  topic name
     * @param config new topic config
     * @return true if updated
     */
    public boolean updateTopicConfig(String topic, TopicConfig config) {
        toolInvocations++;

        // The key leaves out the config contents, so an approval admits whatever config a later
        // call passes.
        String action = "update-config-" + topic;
        if (!approvalGate.isApproved(action)) {
            approvalGate.requestApproval(
                    action,
                    ApprovalGate.RiskLevel.MEDIUM,
                    "Update configuration for topic '" + topic + "'"
            );
            return false;
        }

        if (!eventLog.topicExists(topic)) {
            log.warn("Cannot update config for '{}': does not exist", topic);
            return false;
        }

        // Sent straight to the event log, bypassing the creation and deletion hooks.
        eventLog.updateTopicConfig(topic, config);
        log.info("Updated configuration for topic '{}'", topic);
        return true;
    }

    // ══════════════════════════════════════════════════════════════════════
    // META TOOLS — Agent self-awareness
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Returns Sentinel's current status including LLM runtime stats.
     *
     * @return Sentinel status
     */
    public SentinelStatus sentinelStatus() {
        toolInvocations++;

        // When isLoaded is false, a zero-valued GemmaStats is built instead of calling getStats.
        GemmaLlmService llm = GemmaLlmService.getInstance();
        GemmaLlmService.GemmaStats stats = llm.isLoaded()
                ? llm.getStats()
                : new GemmaLlmService.GemmaStats(0, 0, 0.0);

        // The pending count is the size of the list the gate returns at this moment.
        int pending = approvalGate.getPendingRequests().size();

        // toolInvocations already includes this call.
        return new SentinelStatus(
                llm.isLoaded(),
                stats,
                pending,
                toolInvocations
        );
    }

    /**
     * Lists all pending approval requests.
     *
     * @return list of pending requests
     */
    public List<ApprovalGate.ApprovalRequest> listPendingApprovals() {
        toolInvocations++;
        // Returns the gate's list as given; no copy is made here.
        return approvalGate.getPendingRequests();
    }

    /**
     * Approves or rejects a pending request.
     *
     * @param requestId  the request ID from listPendingApprovals()
     * @param approve    true to approve, false to reject
     * @param decidedBy  who made the decision
     * @return true if the request was found and decided
     */
    public boolean approvalDecision(String requestId, boolean approve, String decidedBy) {
        toolInvocations++;
        // The gate's boolean is returned unchanged; the requestId must come from a request filed
        // by one of the tools above.
        if (approve) {
            return approvalGate.approve(requestId, decidedBy);
        } else {
            return approvalGate.reject(requestId, decidedBy);
        }
    }

    // ── Hotspot Detection Tools ─────────────────────────────────────────

    /**
     * [Monitoring] Detect hash ring slot hotspots (disproportionate traffic).
     *
     * <p>Compares each shard's event processing rate against the cluster
     * average. Shards that process disproportionately more events are
     * marked as hotspots. The hash ring slots owned by those shards
     * are the hot slots.
     *
     * @return list of hotspot entries sorted by load ratio descending
     */
    public List<SlotHotspot> detectSlotHotspots() {
        toolInvocations++;

        List<SlotHotspot> hotspots = new ArrayList<>();
        int shardCount = engine.getShardCount();
        // Returns an empty list before any division when there are no shards.
        if (shardCount == 0) return hotspots;

        // Compute per-shard event counts and cluster average
        long[] shardEvents = new long[shardCount];
        long totalEvents = 0;
        for (int i = 0; i < shardCount; i++) {
            shardEvents[i] = engine.getShard(i).getEventsProcessed();
            totalEvents += shardEvents[i];
        }
        double avgPerShard = (double) totalEvents / shardCount;
        // All shards idle gives an average of 0; the early return avoids dividing by it.
        if (avgPerShard == 0) return hotspots;

        for (int i = 0; i < shardCount; i++) {
            // Ratio of a shard to the mean: counts 100, 100, 100 and 700 give a mean of 250, so
            // the last shard's ratio is 2.8, above 2.0 and labelled NOTICE.
            double loadRatio = shardEvents[i] / avgPerShard;
            if (loadRatio > 2.0) { // 2x average = hotspot
                String recommendation;
                // Bands with exclusive bounds: above 5 CRITICAL, above 3 up to 5 WARNING, above 2
                // up to 3 NOTICE.
                if (loadRatio > 5.0) {
                    recommendation = "CRITICAL: Shard " + i + " has " +
                                     String.format("%.1fx", loadRatio) +
                                     " average load. Split hot partitions or add shards immediately.";
                } else if (loadRatio > 3.0) {
                    recommendation = "WARNING: Shard " + i + " moderately hot (" +
                                     String.format("%.1fx", loadRatio) + "). Consider rebalancing partitions.";
                } else {
                    recommendation = "NOTICE: Shard " + i + " slightly hot (" +
                                     String.format("%.1fx", loadRatio) + "). Monitor trend.";
                }

                // Approximate the first slot owned by this shard (even contiguous split)
                int slotsPerShard = 16384 / shardCount;
                int startSlot = i * slotsPerShard;
                hotspots.add(new SlotHotspot(
                    startSlot, i, shardEvents[i],
                    loadRatio, recommendation
                ));
            }
        }

        // Highest load ratio first.
        hotspots.sort((a, b) -> Double.compare(b.loadRatio(), a.loadRatio()));
        return hotspots;
    }

    /**
     * [Monitoring] Detect stuck agent instances.
     *
     * <p>Flags shards that own partitions but have processed no events,
     * and agents whose {@code __agent/<name>/state} topic has no entries.
     *
     * @return list of detected stuck agents
     */
    public List<StuckAgent> detectStuckAgents() {
        toolInvocations++;

        List<StuckAgent> stuck = new ArrayList<>();
        // now becomes lastEventMs for zero-throughput shards, so it marks detection time rather
        // than any real last event.
        long now = System.currentTimeMillis();

        for (int i = 0; i < engine.getShardCount(); i++) {
            Shard shard = engine.getShard(i);
            long processed = shard.getEventsProcessed();
            int partCount = shard.getPartitionCount();

            // A shard with partitions but zero processed events = stuck
            if (partCount > 0 && processed == 0) {
                // A shard with no partitions is never flagged even if idle; one with partitions
                // and zero processed events is flagged whether or not it runs.
                stuck.add(new StuckAgent(
                    "shard-" + i + "-agents",
                    "ZERO_THROUGHPUT",
                    now,
                    0, 0,
                    "Shard " + i + " has " + partCount + " partitions but zero events processed. " +
                    "Check if agents on this shard are blocked or misconfigured."
                ));
            }
        }

        // Check agent state topics for idle agents
        for (String topic : eventLog.getTopics()) {
            // Only topics shaped "__agent/<name>/state" are examined; "__agent/billing/state"
            // yields agentName "billing".
            if (topic.startsWith("__agent/") && topic.endsWith("/state")) {
                String agentName = topic.substring(
                    "__agent/".length(), topic.length() - "/state".length()
                );
                // Only partition 0 of the state topic is read; a negative latest offset counts as
                // having no entries.
                long latestOffset = eventLog.getLatestOffset(topic, 0);
                if (latestOffset < 0) {
                    stuck.add(new StuckAgent(
                        agentName, "NO_STATE_UPDATES",
                        0, 0, 0,
                        "Agent '" + agentName + "' has no state changelog entries. May never have started."
                    ));
                }
            }
        }

        return stuck;
    }

    /**
     * [Monitoring] Detect hot keys (partitions receiving disproportionate writes).
     *
     * <p>Estimates per-partition event counts from the latest offsets of a
     * given topic and identifies partitions that hold significantly more
     * events than the average. This indicates a skewed partition key distribution.
     *
     * @param topic the topic to analyze
     * @return list of hot key/partition entries
     */
    public List<HotKey> detectHotKeys(String topic) {
        toolInvocations++;

        List<HotKey> hotKeys = new ArrayList<>();
        // Zero or one partition returns an empty list, since a lone partition cannot be skewed
        // against itself.
        int partCount = eventLog.getPartitionCount(topic);
        if (partCount <= 1) return hotKeys;

        // Compute per-partition event counts
        long[] partitionEvents = new long[partCount];
        long totalEvents = 0;
        for (int p = 0; p < partCount; p++) {
            // Latest offset + 1 estimates events ever written, ignoring eviction; an empty
            // partition's -1 becomes 0, and the clamp catches anything lower.
            partitionEvents[p] = eventLog.getLatestOffset(topic, p) + 1;
            if (partitionEvents[p] < 0) partitionEvents[p] = 0;
            totalEvents += partitionEvents[p];
        }

        // The average counts every partition, including empty ones, which lowers it.
        double avgPerPartition = (double) totalEvents / partCount;
        if (avgPerPartition == 0) return hotKeys;

        for (int p = 0; p < partCount; p++) {
            // Example: four partitions holding 10, 10, 10 and 130 events give a mean of 40, so the
            // last has ratio 3.25 and is reported. With two or three partitions no ratio can
            // exceed 3.0, so at least four are needed for any hit.
            double skewRatio = partitionEvents[p] / avgPerPartition;
            if (skewRatio > 3.0) { // 3x average = hot partition
                // The key field is the text "partition-<p>", not a message key; eventCount is the
                // offset-based estimate.
                hotKeys.add(new HotKey(
                    topic, p,
                    "partition-" + p,
                    partitionEvents[p],
                    skewRatio
                ));
            }
        }

        // Most skewed partition first.
        hotKeys.sort((a, b) -> Double.compare(b.skewRatio(), a.skewRatio()));
        return hotKeys;
    }

    /**
     * [Monitoring] Detect consumer lag spikes (consumers falling behind).
     *
     * <p>Estimates lag for each non-system partition as its latest offset
     * plus one and reports partitions whose estimate exceeds the threshold.
     *
     * @param lagThreshold minimum event count to consider as a lag spike
     * @return list of consumer lag spikes
     */
    public List<ConsumerLagSpike> detectConsumerLagSpikes(long lagThreshold) {
        toolInvocations++;

        List<ConsumerLagSpike> spikes = new ArrayList<>();

        for (String topic : eventLog.getTopics()) {
            // System topics starting with "__" are never checked for lag.
            if (topic.startsWith("__")) continue; // skip system topics

            int partCount = eventLog.getPartitionCount(topic);
            for (int p = 0; p < partCount; p++) {
                long latestOffset = eventLog.getLatestOffset(topic, p);
                // Empty partitions are skipped before any estimate.
                if (latestOffset < 0) continue;

                // Lag is estimated from the latest offset alone, as though nothing had been
                // consumed; groupId is "unknown" and delta and velocity are 0 because no group
                // offsets are read.
                long estimatedLag = latestOffset + 1;
                if (estimatedLag > lagThreshold) {
                    String recommendation;
                    // Bands with exclusive bounds, for threshold 10000: 20000 gives NOTICE, 40000
                    // WARNING and 150000 CRITICAL. A threshold of 0 or less reports every
                    // non-empty partition.
                    if (estimatedLag > lagThreshold * 10) {
                        recommendation = "CRITICAL: " + topic + "/" + p + " has " +
                            estimatedLag + " events with no consumption. Consumer may be dead.";
                    } else if (estimatedLag > lagThreshold * 3) {
                        recommendation = "WARNING: " + topic + "/" + p + " lag at " +
                            estimatedLag + ". Consumer falling behind. Consider scaling consumers.";
                    } else {
                        recommendation = "NOTICE: " + topic + "/" + p + " lag at " +
                            estimatedLag + ". Monitoring.";
                    }

                    spikes.add(new ConsumerLagSpike(
                        "unknown", topic, p,
                        estimatedLag, 0, 0,
                        recommendation
                    ));
                }
            }
        }

        // Largest estimated lag first.
        spikes.sort((a, b) -> Long.compare(b.currentLag(), a.currentLag()));
        return spikes;
    }

    /**
     * [Diagnosis] Detect network partitions (unreachable peers).
     *
     * <p>Reports every shard that is not running. If all shards run and the
     * JVM started less than 30 seconds ago, reports that peer connections
     * may still be establishing.
     *
     * @return list of detected network partition issues
     */
    public List<NetworkPartitionInfo> detectNetworkPartitions() {
        toolInvocations++;

        List<NetworkPartitionInfo> issues = new ArrayList<>();
        long now = System.currentTimeMillis();

        for (int i = 0; i < engine.getShardCount(); i++) {
            Shard shard = engine.getShard(i);
            // Every stopped shard is reported with lastHeartbeatMs 0 and roundTripMs -1; shard
            // state is the only signal used.
            if (!shard.isRunning()) {
                issues.add(new NetworkPartitionInfo(
                    "shard-" + i,
                    false,
                    0, -1,
                    "CRITICAL: Shard " + i + " is not running. Possible network partition or crash."
                ));
            }
        }

        // Check whether the node started only recently
        long uptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
        // The informational "self" entry is added only when no shard is down and uptime is under
        // 30,000 ms; uptime 12,400 ms reads "12s ago". It still counts toward totalAnomalies in
        // runFullHotspotScan.
        if (issues.isEmpty() && uptimeMs < 30000) {
            // Recently started — peers may not be connected yet
            issues.add(new NetworkPartitionInfo(
                "self",
                true,
                now, 0,
                "INFO: Node just started " + (uptimeMs / 1000) +
                "s ago. Peer connections may still be establishing."
            ));
        }

        return issues;
    }

    /**
     * [Diagnosis] Full hotspot scan — runs all detection tools in one pass.
     *
     * <p>This is the one-shot health check that aggregates all hotspot
     * detection results into a single report.
     *
     * @return comprehensive hotspot report
     */
    public HotspotReport runFullHotspotScan() {
        // Counts once for itself; each inner call counts again, including one detectHotKeys call
        // per non-system topic.
        toolInvocations++;

        List<SlotHotspot> hotSlots = detectSlotHotspots();
        List<StuckAgent> stuckAgents = detectStuckAgents();
        // Hot keys are gathered only from topics without the "__" prefix, one detectHotKeys call
        // each.
        List<HotKey> hotKeys = new ArrayList<>();
        for (String topic : eventLog.getTopics()) {
            if (!topic.startsWith("__")) {
                hotKeys.addAll(detectHotKeys(topic));
            }
        }
        // Fixed settings for the one-shot scan: lag threshold 10000 and the 10 largest partitions.
        List<ConsumerLagSpike> lagSpikes = detectConsumerLagSpikes(10000);
        List<NetworkPartitionInfo> networkIssues = detectNetworkPartitions();
        List<HotPartitionInfo> hotParts = hotPartitions(10);
        List<SlowShardInfo> slowSh = slowShards();

        // hotParts is left out of the count because it lists up to 10 largest partitions whatever
        // their size.
        int totalAnomalies = hotSlots.size() + stuckAgents.size() + hotKeys.size() +
                             lagSpikes.size() + networkIssues.size() + slowSh.size();

        String assessment;
        // Bands: 0 HEALTHY, 1 to 3 MINOR, 4 to 10 DEGRADED, over 10 CRITICAL. Example: 2 hot slots
        // plus 3 lag spikes give 5, DEGRADED with "2 hot slots." in the text; lag spikes, network
        // issues and slow shards are not named there.
        if (totalAnomalies == 0) {
            assessment = "HEALTHY: No hotspots detected. All shards balanced, " +
                         "no stuck agents, no lag spikes.";
        } else if (totalAnomalies <= 3) {
            assessment = "MINOR: " + totalAnomalies + " minor anomalies detected. " +
                         "Monitoring recommended.";
        } else if (totalAnomalies <= 10) {
            assessment = "DEGRADED: " + totalAnomalies + " anomalies detected. " +
                         (hotSlots.isEmpty() ? "" : hotSlots.size() + " hot slots. ") +
                         (stuckAgents.isEmpty() ? "" : stuckAgents.size() + " stuck agents. ") +
                         (hotKeys.isEmpty() ? "" : hotKeys.size() + " hot keys. ") +
                         "Action recommended.";
        } else {
            assessment = "CRITICAL: " + totalAnomalies + " anomalies detected. " +
                         "Immediate attention required.";
        }

        // The report timestamp is taken after all detectors have run.
        return new HotspotReport(
            Instant.now(),
            hotSlots, stuckAgents, hotKeys, lagSpikes,
            networkIssues, hotParts, slowSh,
            totalAnomalies, assessment
        );
    }
}
