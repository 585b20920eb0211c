package com.cydato.core.engine;

import com.cydato.common.event.EventConsumer;
import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.EventReader;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.event.TopicAccessDecision;
import com.cydato.common.event.TopicAccessPolicy;
import com.cydato.common.event.TopicAccessRequest;
import com.cydato.common.namespace.CallerContext;
import com.cydato.common.namespace.NamespaceContext;
import com.cydato.common.util.Preconditions;
import com.cydato.core.observability.DistributedTracer;
import com.cydato.core.observability.StreamFlowMetrics;
import com.cydato.core.partition.PartitionManager;
import com.cydato.core.partition.SlotManager;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes events to the {@link Shard} that owns their target partition.
 */
public class ShardRouter implements EventPublisher, EventReader {

    private static final Logger log = LoggerFactory.getLogger(ShardRouter.class);

    private final ShardedEventEngine engine;
    private final PartitionManager partitionManager;
    private final int defaultPartitions;
    private volatile TopicAccessPolicy topicAccessPolicy = TopicAccessPolicy.ALLOW_ALL;
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<EventConsumer.EventHandler>> globalTopicHandlers =
            new ConcurrentHashMap<>();

    /**
     * Told of the events {@link #publish} writes: each goes to {@link #beforeWrite}, the event it
     * returns is written, and the stored event then goes to {@link #onEventWritten}. Each event of
     * a flat batch that {@link #publishFlatBatch(FlatEventBatch, String, boolean)} or
     * {@link #publishFlatBatchDurable} writes goes to {@link #onEventWritten} only: flat records
     * carry no headers to stamp.
     */
    public interface WriteHook {
        StreamEvent beforeWrite(StreamEvent event);

        void onEventWritten(StreamEvent event);
    }

    private volatile WriteHook writeHook;

    public ShardRouter(ShardedEventEngine engine, PartitionManager partitionManager, int defaultPartitions) {
        this.engine = Preconditions.requireNonNull(engine, "engine");
        this.partitionManager = Preconditions.requireNonNull(partitionManager, "partitionManager");
        this.defaultPartitions = Preconditions.requirePositive(defaultPartitions, "defaultPartitions");
    }

    /**
     * Replace the topic access policy. Passing {@code null} reverts to allow-all.
     *
     * @param policy new policy, or {@code null}
     */
    public void setTopicAccessPolicy(TopicAccessPolicy policy) {
        this.topicAccessPolicy = (policy != null) ? policy : TopicAccessPolicy.ALLOW_ALL;
    }

    /** Sets the hook told of each published event (geo replication), or {@code null} for none. */
    public void setWriteHook(WriteHook hook) {
        this.writeHook = hook;
    }

    /** Where publish, read and their bytes are recorded; a no-op until set. */
    private volatile StreamFlowMetrics metrics = StreamFlowMetrics.noop();

    public void setMetrics(StreamFlowMetrics metrics) {
        this.metrics = Preconditions.requireNonNull(metrics, "metrics");
    }

    /**
     * Publishes one event; one without a {@code traceparent} header starts a trace here, under the
     * ids of its publish span (random ones when spans are not exported).
     */
    @Override
    public CompletableFuture<EventMetadata> publish(StreamEvent published) {
        Preconditions.requireNonNull(published, "published");
        String topic = published.getTopic();

        TopicAccessDecision decision = topicAccessPolicy.evaluate(new TopicAccessRequest(
                CallerContext.clientId(), topic, TopicAccessRequest.Action.PUBLISH,
                NamespaceContext.current(), CallerContext.roles()));
        if (!decision.allowed()) {
            return CompletableFuture.failedFuture(
                    new SecurityException("Publish denied on topic '" + topic + "': " + decision.reason()));
        }
        final StreamFlowMetrics m = metrics;
        final Span span = m.startSpan("publish", SpanKind.PRODUCER);
        SpanContext spanIds = span.getSpanContext();
        StreamEvent event = DistributedTracer.extractTraceId(published.getHeaders()) != null ? published
                : published.withHeaders(spanIds.isValid() ? DistributedTracer.startTrace(topic, spanIds.getTraceId(),
                        spanIds.getSpanId()) : DistributedTracer.startTrace(topic));
        
        int preAssigned = event.getPartition();
        final int partition;
        if (preAssigned >= 0 && preAssigned < defaultPartitions) {
            partition = preAssigned;
        } else {
            int raw = partitionManager.partitionForKey(event.getKey(), defaultPartitions);
            int topicPartCount = engine.getEventLog() != null
                    ? engine.getEventLog().getPartitionCount(topic) : 0;
            partition = clampToTopic(raw, topicPartCount);
        }
        served(topic, true, event.payloadLength(), 1);
        // A write to a slot fenced for migration waits in the write-ahead buffer (no offset yet);
        // the migration replays it on the slot's new owner.
        SlotManager slots = partitionManager.getSlotManager();
        if (slots != null && slots.isSlotMigrating(partition)
                && slots.getWriteAheadBuffer().buffer(partition, topic, event)) {
            span.end();
            return CompletableFuture.completedFuture(new EventMetadata(topic, partition, -1));
        }

        Shard shard = engine.getShardForPartition(topic, partition);
        if (shard == null) {
            shard = engine.assignPartition(topic, partition);
        }

        final Shard targetShard = shard;
        WriteHook hook = writeHook;
        StreamEvent toWrite = hook != null ? hook.beforeWrite(event) : event;
        final long startNs = System.nanoTime();
        return targetShard.process(topic, partition, toWrite).whenComplete((offset, ex) -> {
            if (ex == null) {
                m.recordPublish(topic, partition, 1, System.nanoTime() - startNs);
                m.recordBytesWritten(event.payloadLength());
                engine.recordWrite(topic, 1);
            } else {
                span.recordException(ex);
            }
            span.end();
        }).thenApply(offset -> {
            log.debug("ShardRouter: event {} → {}/{} at offset {} (shard {})",
                    event.getId(), topic, partition, offset, targetShard.getShardId());
            StreamEvent stored = toWrite.withPartitionAndOffset(partition, offset);
            if (hook != null) {
                hook.onEventWritten(stored);
            }
            dispatchToGlobalHandlers(topic, stored);
            return new EventMetadata(topic, partition, offset);
        });
    }

    /**
     * Publishes a batch of events, routing them to their partition shards and
     * awaiting completion of all shards.
     *
     * <ol>
     *   <li><b>Partition-group routing:</b> Events are grouped by target partition so that
     *       each shard receives a single {@link Shard#processBatch} call per group.</li>
     *   <li><b>Primitive arrays:</b> Resolved partitions are kept in an {@code int[]}.</li>
     *   <li><b>Single access-policy check:</b> Topic access is evaluated once per batch,
     *       using the topic of the first event.</li>
     * </ol>
     * 
     * @param events an ordered sequence of stream events
     * @return a future yielding topic, partition and offset metadata for every event, in input order
     */
    public CompletableFuture<List<EventMetadata>> publishBatch(List<StreamEvent> events) {
        if (events.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }

        String topic = events.getFirst().getTopic();

        // Single access-policy check for the entire batch (same topic)
        TopicAccessDecision decision = topicAccessPolicy.evaluate(new TopicAccessRequest(
                CallerContext.clientId(), topic, TopicAccessRequest.Action.PUBLISH,
                NamespaceContext.current(), CallerContext.roles()));
        if (!decision.allowed()) {
            return CompletableFuture.failedFuture(
                    new SecurityException("Publish denied on topic '" + topic + "': " + decision.reason()));
        }

        final int size = events.size();
        served(topic, true, events.stream().mapToLong(StreamEvent::payloadLength).sum(), size);

        // ── Partition clamp: resolve actual topic partition count once ──
        final int batchTopicPartCount = engine.getEventLog() != null
                ? engine.getEventLog().getPartitionCount(topic) : 0;

        // ── First pass: resolve partitions using cache (primitive array) ──
        final int[] partitions = new int[size];
        for (int i = 0; i < size; i++) {
            StreamEvent event = events.get(i);
            int preAssigned = event.getPartition();
            if (preAssigned >= 0 && preAssigned < defaultPartitions) {
                partitions[i] = preAssigned;
            } else {
                String key = event.getKey();
                int partition = partitionCache.getOrDefault(key, -1);
                if (partition < 0) {
                    partition = partitionManager.partitionForKey(key, defaultPartitions);
                    partitionCache.put(key, partition);
                }
                // The cache holds the key's partition among the default count; each topic clamps it.
                partitions[i] = clampToTopic(partition, batchTopicPartCount);
            }
        }

        // ── Group by partition — single batch call per shard ──
        final java.util.LinkedHashMap<Integer, ShardGroup> groups = new java.util.LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            int partition = partitions[i];
            groups.computeIfAbsent(partition, p -> {
                Shard shard = engine.getShardForPartition(topic, p);
                if (shard == null) shard = engine.assignPartition(topic, p);
                return new ShardGroup(shard, p);
            }).add(events.get(i), i);
        }

        // ── Dispatch: one processBatch call per partition group ──
        final EventMetadata[] results = new EventMetadata[size];
        final List<CompletableFuture<?>> groupFutures = new ArrayList<>(groups.size());

        for (ShardGroup group : groups.values()) {
            final int partition = group.partition;
            final List<StreamEvent> groupEvents = group.events;
            final int[] originalIndices = group.indices();

            CompletableFuture<?> groupFuture = group.shard.processBatch(topic, partition, groupEvents)
                    .thenAccept(offsets -> {
                        for (int j = 0; j < groupEvents.size(); j++) {
                            long offset = offsets.get(j);
                            dispatchToGlobalHandlers(topic, groupEvents.get(j).withPartitionAndOffset(partition, offset));
                            results[originalIndices[j]] = new EventMetadata(topic, partition, offset);
                        }
                    });
            groupFutures.add(groupFuture);
        }

        return CompletableFuture.allOf(groupFutures.toArray(CompletableFuture[]::new))
                .thenApply(v -> List.of(results));
    }

    /** The key's partition within a topic of {@code topicPartitions} partitions (0 when unknown). */
    private static int clampToTopic(int partition, int topicPartitions) {
        return (topicPartitions > 0 && partition >= topicPartitions) ? partition % topicPartitions : partition;
    }

    private static final class ShardGroup {
        final Shard shard;
        final int partition;
        final List<StreamEvent> events = new ArrayList<>();
        private final List<Integer> originalIndices = new ArrayList<>();

        ShardGroup(Shard shard, int partition) {
            this.shard = shard;
            this.partition = partition;
        }

        void add(StreamEvent event, int originalIndex) {
            events.add(event);
            originalIndices.add(originalIndex);
        }

        int[] indices() {
            int[] arr = new int[originalIndices.size()];
            for (int i = 0; i < arr.length; i++) arr[i] = originalIndices.get(i);
            return arr;
        }
    }

    public long publishBatchDirect(List<StreamEvent> events) {
        if (events.isEmpty()) return 0L;

        String topic = events.getFirst().getTopic();
        int topicPartCount = engine.getEventLog() != null ? engine.getEventLog().getPartitionCount(topic) : 0;
        int[] partitions = new int[events.size()];
        for (int i = 0; i < events.size(); i++) {
            String key = events.get(i).getKey();
            int partition = partitionCache.getOrDefault(key, -1);
            if (partition < 0) {
                partition = partitionManager.partitionForKey(key, defaultPartitions);
                partitionCache.put(key, partition);
            }
            partitions[i] = clampToTopic(partition, topicPartCount);
        }
        return engine.routeAndProcessBatch(topic, partitions, events);
    }

    /**
     * LRU partition cache, bounded to {@link #MAX_PARTITION_CACHE_SIZE} entries. Every lookup
     * reorders it, so concurrent publishers go through its lock.
     */
    private final Map<String, Integer> partitionCache = java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<String, Integer> eldest) {
            return size() > MAX_PARTITION_CACHE_SIZE;
        }
    });

    private static final int MAX_PARTITION_CACHE_SIZE = 16_384;

    private List<StreamEvent> cachedBatchRef;
    private int[] cachedPartitions;

    /**
     * Publishes a flat batch whose records already carry their partition.
     *
     * <p>When {@code withGuarantees=false} the access policy check and shard routing are
     * skipped and the whole batch is ingested by the engine on partition 0.
     *
     * @param batch         pre-built flat batch (partition already stamped on each record)
     * @param topic         target topic
     * @param withGuarantees {@code true} → access check and shard routing; {@code false} → direct ingest
     * @return a future with the base offset of the first partition written
     */
    public CompletableFuture<Long> publishFlatBatch(FlatEventBatch batch, String topic,
                                                    boolean withGuarantees) {
        if (batch.size() == 0) {
            return CompletableFuture.completedFuture(0L);
        }

        // ── FAST PATH: no guarantees — direct ingest on partition 0 ──
        if (!withGuarantees) {
            long baseOffset = flatWritten(topic, 0, batch, engine.ingestFlatBatch(topic, 0, batch));
            return CompletableFuture.completedFuture(baseOffset);
        }

        // ── FULL PATH: access policy check, then shard routing ──
        TopicAccessDecision decision = topicAccessPolicy.evaluate(new TopicAccessRequest(
                CallerContext.clientId(), topic, TopicAccessRequest.Action.PUBLISH,
                NamespaceContext.current(), CallerContext.roles()));
        if (!decision.allowed()) {
            return CompletableFuture.failedFuture(
                    new SecurityException("Publish denied on topic '" + topic + "': " + decision.reason()));
        }
        served(topic, true, batch.payloadBytesUsed(), batch.size());

        int batchSize = batch.size();

        // Discover distinct partitions in the batch
        java.util.LinkedHashMap<Integer, List<Integer>> partitionGroups = new java.util.LinkedHashMap<>();
        for (int i = 0; i < batchSize; i++) {
            partitionGroups.computeIfAbsent(batch.partition(i), k -> new ArrayList<>()).add(i);
        }

        // Fast path: single partition
        if (partitionGroups.size() == 1) {
            var entry = partitionGroups.entrySet().iterator().next();
            int partition = entry.getKey();
            Shard shard = engine.getShardForPartition(topic, partition);
            if (shard == null) {
                shard = engine.assignPartition(topic, partition);
            }
            // Shard supports direct writes: write synchronously and return a completed future
            if (shard.canDirectWrite()) {
                long baseOffset = flatWritten(topic, partition, batch,
                        shard.processFlatBatchDirect(topic, partition, batch));
                engine.recordWrite(topic, batchSize);
                return CompletableFuture.completedFuture(baseOffset);
            }
            return shard.processFlatBatch(topic, partition, batch).thenApply(base -> {
                engine.recordWrite(topic, batchSize);
                return flatWritten(topic, partition, batch, base);
            });
        }

        // Multi-partition: ingest each partition group through the engine
        final byte[] payloadBuf = batch.payloadBuffer();
        long firstBaseOffset = 0L;
        boolean first = true;

        for (var entry : partitionGroups.entrySet()) {
            int partition = entry.getKey();
            List<Integer> indices = entry.getValue();

            // Reuse thread-local sub-batch to avoid per-call allocation
            FlatEventBatch subBatch = SUB_BATCH_POOL.get();
            subBatch.reset();
            for (int idx : indices) {
                subBatch.add(
                        batch.timestamp(idx),
                        batch.keyHash(idx),
                        partition,
                        payloadBuf,
                        batch.payloadOffset(idx),
                        batch.payloadLength(idx)
                );
            }

            long baseOffset = flatWritten(topic, partition, subBatch,
                    engine.ingestFlatBatch(topic, partition, subBatch));
            if (first) {
                firstBaseOffset = baseOffset;
                first = false;
            }
        }
        return CompletableFuture.completedFuture(firstBaseOffset);
    }

    // ── DURABLE PATH ────────────────────────────────────────────────────────

    /**
     * Publishes a flat batch through each shard's durable write path.
     *
     * <ol>
     *   <li><b>Single partition:</b> When all events target one partition, the original
     *       {@link FlatEventBatch} is passed directly to the shard — no sub-batch copy.</li>
     *   <li><b>Multiple partitions:</b> Each partition gets its own compact copy of its
     *       records, carrying the producer state of the original batch.</li>
     *   <li><b>Pre-sized output list:</b> {@code partFutures} is sized to
     *       {@code partitionGroups.size()}.</li>
     * </ol>
     *
     * @param batch     flat batch with pre-partitioned events
     * @param topic     target topic
     * @return a future that completes with the <em>first</em> partition's base offset
     *         once every partition has completed
     */
    public CompletableFuture<Long> publishFlatBatchDurable(FlatEventBatch batch, String topic) {
        if (batch.size() == 0) {
            return CompletableFuture.completedFuture(0L);
        }

        // ── Authorization ─────────────────────────────────────────────────
        TopicAccessDecision decision = topicAccessPolicy.evaluate(new TopicAccessRequest(
                CallerContext.clientId(), topic, TopicAccessRequest.Action.PUBLISH,
                NamespaceContext.current(), CallerContext.roles()));
        if (!decision.allowed()) {
            return CompletableFuture.failedFuture(
                    new SecurityException("Publish denied on topic '" + topic + "': " + decision.reason()));
        }
        served(topic, true, batch.payloadBytesUsed(), batch.size());

        final byte[] payloadBuf = batch.payloadBuffer();
        final int batchSize = batch.size();

        // Group by partition
        java.util.LinkedHashMap<Integer, List<Integer>> partitionGroups = new java.util.LinkedHashMap<>();
        for (int i = 0; i < batchSize; i++) {
            partitionGroups.computeIfAbsent(batch.partition(i), k -> new ArrayList<>()).add(i);
        }

        // ── Pre-sized futures list ────────────────────────────────────────
        List<CompletableFuture<Long>> partFutures = new ArrayList<>(partitionGroups.size());
        CompletableFuture<Long> firstFut = null;

        for (var entry : partitionGroups.entrySet()) {
            int partition = entry.getKey();
            List<Integer> indices = entry.getValue();

            Shard shard = engine.getShardForPartition(topic, partition);
            if (shard == null) {
                shard = engine.assignPartition(topic, partition);
            }

            // Single-partition fast path: pass batch directly
            FlatEventBatch durableBatch;
            if (partitionGroups.size() == 1) {
                durableBatch = batch;
            } else {
                // Multi-partition: compact sub-batch. Each shard's processFlatBatchDurable
                // needs its own compact batch; thread-local pooling is unsafe here because
                // publishFlatBatchDurable is called from concurrent virtual threads.
                int payloadBytes = 0;
                for (int idx : indices) {
                    payloadBytes += batch.payloadLength(idx);
                }
                FlatEventBatch snap = new FlatEventBatch(Math.max(1, indices.size()), Math.max(1, payloadBytes));
                for (int idx : indices) {
                    snap.add(
                            batch.timestamp(idx),
                            batch.keyHash(idx),
                            partition,
                            payloadBuf,
                            batch.payloadOffset(idx),
                            batch.payloadLength(idx)
                    );
                }
                // Preserve producer state for idempotency
                if (batch.hasProducerState()) {
                    snap.setProducerState(batch.producerId(), batch.producerEpoch(), batch.baseSequence());
                }
                durableBatch = snap;
            }

            CompletableFuture<Long> f = shard.processFlatBatchDurable(topic, partition, durableBatch).thenApply(base -> {
                engine.recordWrite(topic, durableBatch.size());
                return flatWritten(topic, partition, durableBatch, base);
            });
            if (firstFut == null) firstFut = f;
            partFutures.add(f);
        }

        if (partFutures.size() == 1) {
            return partFutures.get(0);
        }

        // Wait for all partitions, then yield the first partition's offset
        final CompletableFuture<Long> firstRef = firstFut;
        return CompletableFuture.allOf(partFutures.toArray(new CompletableFuture[0]))
                .thenCompose(v -> firstRef);
    }

    /**
     * Tells the write hook, when one is set, of each event of a batch written to one partition:
     * the events run on from {@code baseOffset}, which is returned.
     */
    private long flatWritten(String topic, int partition, FlatEventBatch batch, long baseOffset) {
        WriteHook hook = writeHook;
        if (hook != null) {
            List<StreamEvent> events = batch.toStreamEventList(topic);
            for (int i = 0; i < events.size(); i++) {
                hook.onEventWritten(events.get(i).withPartitionAndOffset(partition, baseOffset + i));
            }
        }
        return baseOffset;
    }

    /** Reusable sub-batch for multi-partition groups — avoids per-call allocation. */
    private static final ThreadLocal<FlatEventBatch> SUB_BATCH_POOL =
            ThreadLocal.withInitial(() -> new FlatEventBatch(16384, 8 * 1024 * 1024));

    // ── DIRECT INGEST (no access policy check) ──────────────────────────────

    /**
     * Ingests a batch of events directly through the engine on partition 0, bypassing
     * access policy checks, CompletableFutures, and partition routing.
     */
    public long ingestDirect(List<StreamEvent> events) {
        return engine.ingestBatchDirect(events.getFirst().getTopic(), 0, events);
    }

    /** ULTRA-FAST PATH: delegates directly to engine. */
    public long ingestFlatBatch(FlatEventBatch batch, String topic, int partition) {
        return engine.ingestFlatBatch(topic, partition, batch);
    }

    public long ingestFlatBatch(FlatEventBatch batch, String topic) {
        return engine.ingestFlatBatch(topic, 0, batch);
    }

    public long publishFlatBatch(FlatEventBatch batch, String topic) {
        return engine.routeAndProcessFlatBatch(topic, batch);
    }

    /** MAX-THROUGHPUT PATH: delegates directly to engine fast methods. */
    public long ingestFlatBatchFastPath(FlatEventBatch batch, String topic, int partition) {
        return engine.ingestFlatBatchFastPath(topic, partition, batch);
    }

    public long publishFlatBatchFastPath(FlatEventBatch batch, String topic) {
        return engine.routeAndProcessFlatBatchFastPath(topic, batch);
    }

    /** ZERO-COPY PATH: delegates directly to engine zero-copy methods. */
    public long ingestFlatBatchZeroCopy(FlatEventBatch batch, String topic, int partition) {
        return engine.ingestFlatBatchZeroCopy(topic, partition, batch);
    }

    public long publishFlatBatchSharedPayload(FlatEventBatch batch, String topic) {
        return engine.routeAndProcessFlatBatchSharedPayload(topic, batch);
    }

    public long publishFlatBatchZeroCopy(FlatEventBatch batch, String topic) {
        return engine.routeAndProcessFlatBatchZeroCopy(topic, batch);
    }

    /** PER-CORE PARALLEL: delegates to engine parallel ingest. */
    public long ingestParallel(FlatEventBatch batch, String topic, int numCores) {
        return engine.ingestParallel(topic, batch, numCores);
    }

    @Override
    public List<StreamEvent> read(String topic, int partition, long offset, int maxEvents) {
        Shard shard = engine.getShardForPartition(topic, partition);
        if (shard == null) {
            return List.of();
        }
        long startNs = System.nanoTime();
        List<StreamEvent> events = coldTierReader != null && offset < shard.getEarliestOffset(topic, partition)
                ? coldTierReader.read(topic, partition, offset, maxEvents)
                : shard.read(topic, partition, offset, maxEvents);
        StreamFlowMetrics m = metrics;
        m.recordConsume(topic, partition, events.size(), System.nanoTime() - startNs);
        long bytes = events.stream().mapToLong(StreamEvent::payloadLength).sum();
        m.recordBytesRead(bytes);
        served(topic, false, bytes, events.size());
        return events;
    }

    /**
     * Returns the latest log offset of the given partition, as reported by its shard.
     *
     * @param topic     the topic name
     * @param partition the partition index
     * @return the latest log offset, or {@code -1} if no shard owns the partition
     */
    public long getLatestOffset(String topic, int partition) {
        Shard shard = engine.getShardForPartition(topic, partition);
        if (shard == null) {
            return -1L;
        }
        return shard.getLatestOffset(topic, partition);
    }

    /**
     * Returns the earliest log offset of the given partition, as reported by its shard.
     *
     * @param topic     the topic name
     * @param partition the partition index
     * @return the earliest log offset, or {@code 0} if no shard owns the partition
     */
    public long getEarliestOffset(String topic, int partition) {
        Shard shard = engine.getShardForPartition(topic, partition);
        if (shard == null) {
            return 0L;
        }
        return shard.getEarliestOffset(topic, partition);
    }

    /**
     * Returns raw bytes from the given offset on the shard owning the partition.
     *
     * @param topic     the topic name
     * @param partition the partition index
     * @param offset    starting log offset
     * @param maxBytes  maximum bytes to return
     * @return the shard's {@link ByteBuffer}, or {@code null} if no shard is assigned
     */
    public ByteBuffer readRaw(String topic, int partition, long offset, int maxBytes) {
        Shard shard = engine.getShardForPartition(topic, partition);
        if (shard == null) {
            return null;
        }
        return shard.readRaw(topic, partition, offset, maxBytes);
    }

    /**
     * Delegates to the shard owning the given partition to look up the log offset
     * for the supplied wall-clock timestamp.
     *
     * @param topic             topic name
     * @param partition         partition index
     * @param targetTimestampMs epoch-millis target
     * @return log offset from the shard, or {@code -1} if no shard owns the partition
     */
    public long findOffsetByTimestamp(String topic, int partition, long targetTimestampMs) {
        Shard shard = engine.getShardForPartition(topic, partition);
        if (shard == null) {
            return -1L;
        }
        return shard.findOffsetByTimestamp(topic, partition, targetTimestampMs);
    }

    public void subscribe(String topic, int partition, EventConsumer.EventHandler handler) {
        Shard shard = engine.getShardForPartition(topic, partition);
        if (shard == null) {
            shard = engine.assignPartition(topic, partition);
        }
        shard.subscribe(topic, handler);
    }

    public void subscribe(String topic, EventConsumer.EventHandler handler) {
        globalTopicHandlers.computeIfAbsent(topic,
                k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public ShardedEventEngine getEngine() {
        return engine;
    }

    public void setFetchBufferAppender(FetchBufferAppender appender) {
        engine.setFetchBufferAppender(appender);
    }

    /**
     * Returns the topic → partition count mapping reported by the engine.
     */
    public Map<String, Integer> getTopicPartitions() {
        return engine.getTopicPartitions();
    }

    /** Dedicated dead-letter queue for poisoned handler events. */
    private volatile SystemDeadLetterQueue deadLetterQueue;

    /** Sets the system dead-letter queue for poisoned-handler routing. */
    public void setDeadLetterQueue(SystemDeadLetterQueue dlq) {
        this.deadLetterQueue = dlq;
    }

    /** Serves reads below a partition's earliest local offset (tiered storage); null when off. */
    private volatile EventReader coldTierReader;

    /** Sets the reader for offsets the local log no longer holds. */
    public void setColdTierReader(EventReader reader) {
        this.coldTierReader = reader;
    }

    /** Told of the node's traffic; {@code null} until set. */
    private volatile TrafficListener trafficListener;

    /**
     * Told of each publish once its access check passes, and of each read a shard answers, on the
     * caller's thread, so {@link CallerContext} and {@link NamespaceContext} still hold.
     */
    public interface TrafficListener {
        void onTraffic(String topic, boolean publish, long payloadBytes, int events);
    }

    /** Sets who is told of the node's traffic; {@code null} for no one. */
    public void setTrafficListener(TrafficListener listener) {
        this.trafficListener = listener;
    }

    private void served(String topic, boolean publish, long payloadBytes, int events) {
        TrafficListener listener = trafficListener;
        if (listener != null) {
            listener.onTraffic(topic, publish, payloadBytes, events);
        }
    }

    private void dispatchToGlobalHandlers(String topic, StreamEvent event) {
        var handlers = globalTopicHandlers.get(topic);
        if (handlers == null || handlers.isEmpty()) return;

        for (var handler : handlers) {
            try {
                handler.onEvent(event);
            } catch (Exception e) {
                log.error("Global handler error on topic '{}': {}", topic, e.getMessage(), e);
                // Route to system DLQ instead of silently dropping
                SystemDeadLetterQueue dlq = this.deadLetterQueue;
                if (dlq != null) {
                    dlq.route(event, topic, event.getPartition(),
                            "Handler error: " + e.getMessage(), e);
                }
            }
        }
    }
}
