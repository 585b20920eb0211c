package com.cydato.core.storage;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.serialization.EventSerializer;
import com.cydato.common.serialization.ProtobufEventSerializer;
import com.cydato.common.util.Preconditions;
import com.cydato.core.engine.EventLog;
import com.cydato.core.engine.FlatEventBatch;
import com.cydato.core.engine.TopicAlreadyExistsException;
import com.cydato.core.engine.TopicConfig;
import com.cydato.core.engine.TopicNameValidator;
import com.cydato.core.engine.TopicNotFoundException;
import com.cydato.core.observability.StreamFlowMetrics;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Segmented event log with per-partition segment lists, WAL group commit,
 * a background flusher, group-commit fsync and committed-offset checkpoints.
 *
 * Thread Safety Model:
 * ─────────────────────
 * - {@code topicPartitions} — ConcurrentHashMap
 * - {@code partitionSegments} — ConcurrentHashMap → CopyOnWriteArrayList
 * - Each segment has its own lock for write serialization
 * - WAL group commit lock ensures one flush covers many writers
 * - Background flusher thread drains deferred write queues
 */
public class DirectIOSegmentedLog implements EventLog, Closeable {

    private static final Logger log = LoggerFactory.getLogger(DirectIOSegmentedLog.class);

    private final Path dataDir;
    private final int maxSegmentBytes;
    private final int maxIndexSize;
    private final int indexIntervalBytes;
    private final EventSerializer serializer;
    private final boolean directIO;

    private final Map<String, Integer> topicPartitions = new ConcurrentHashMap<>();
    private final Map<String, TopicConfig> topicConfigs = new ConcurrentHashMap<>();
    /**
     * Per-partition follower-side committed offset, as recorded by
     * {@link #recordFollowerCommitted}. Absent (read as {@code -1}) when no commit watermark
     * has been recorded for the partition.
     */
    private final Map<String, Long> followerCommitted = new ConcurrentHashMap<>();
    private final Map<String, CopyOnWriteArrayList<DirectIOSegment>> partitionSegments = new ConcurrentHashMap<>();

    /**
     * Offset-authority diagnostics: counts outcomes of {@link #appendFlatBatchAtOffset} by
     * reconciliation path. Gap / divergence raise {@link DirectIOSegment.OffsetGapException}.
     */
    private static final boolean DIAG_OFFSETAUTH =
            !"false".equals(System.getProperty("streamflow.diag.offsetauth"));
    /**
     * These counters move only when DIAG_OFFSETAUTH is on. That is every run unless the property
     * is exactly "false", and the match is case-sensitive, unlike the OFFSETMAP switch.
     */
    private final AtomicLong aoAligned = new AtomicLong();
    private final AtomicLong aoNoop = new AtomicLong();
    private final AtomicLong aoGap = new AtomicLong();
    private final AtomicLong aoDivergent = new AtomicLong();
    private final AtomicLong aoCommittedConflict = new AtomicLong();
    private final AtomicLong aoLogLastMs = new AtomicLong();

    public long offsetAuthAlignedCount() { return aoAligned.get(); }

    public long offsetAuthNoopCount() { return aoNoop.get(); }

    public long offsetAuthGapCount() { return aoGap.get(); }

    public long offsetAuthDivergentCount() { return aoDivergent.get(); }

    public long offsetAuthCommittedConflictCount() { return aoCommittedConflict.get(); }

    private final LogCompactor logCompactor = new LogCompactor();

    // OFFSETMAP diagnostics: on only when streamflow.diag.offsetmap is set to something other than "false".
    private static final boolean DIAG_OFFSETMAP =
            !"false".equalsIgnoreCase(System.getProperty("streamflow.diag.offsetmap", "false"));
    // ── LOG-CONTIGUITY DIAG — checks the per-partition contiguity invariant
    // `nextOffset_N == baseOffset_{N+1}` on every leader flat-batch append. Always on
    // (one ConcurrentHashMap op per append).
    private final ConcurrentHashMap<String, Long> contiguityLastEnd = new ConcurrentHashMap<>();
    /**
     * Holds the time of the last warning. Only the thread that wins the CAS logs, so concurrent
     * gaps inside 200 ms produce one line.
     */
    private final AtomicLong contiguityWarnLastMs = new AtomicLong(0);

    /** Total contiguity gaps detected (monotonic). */
    private final AtomicLong contiguityGapCount = new AtomicLong(0);

    /** Test hook: total contiguity gaps detected. */
    long contiguityGapCountForTest() { return contiguityGapCount.get(); }
    private void checkContiguity(String topic, int partition, long baseOffset, int count) {
        final String pk = topic + ":" + partition;
        // The new end is stored before the comparison, so each check runs against the previous
        // batch only. With base 100 and count 5 the stored end is 105. A next base of 105 is
        // contiguous, while 108 reports gap=3. The first append of a partition has no previous end
        // and is never flagged.
        final Long prevEnd = contiguityLastEnd.put(pk, baseOffset + count);
        // A gap is baseOffset > previous nextOffset; an overlap is baseOffset < previous
        // nextOffset. Both are an invariant violation. DIAGNOSTIC ONLY: this warns and counts,
        // it never throws.
        if (prevEnd != null && baseOffset != prevEnd) {
            // With expected 105, a base of 103 gives delta -2 and is reported as overlap=2.
            final long delta = baseOffset - prevEnd;  // >0 = gap, <0 = overlap
            contiguityGapCount.incrementAndGet();
            final long now = System.currentTimeMillis();
            final long last = contiguityWarnLastMs.get();
            // Rate-limit the warning to one line per 200ms via CAS; `contiguityGapCount`
            // keeps the true total, this throttle only bounds log line volume.
            if (now - last >= 200L && contiguityWarnLastMs.compareAndSet(last, now)) {
                log.warn("LOG-CONTIGUITY {} {}={} expected={} ({} of {}) [total gaps {}]",
                        delta > 0 ? "GAP" : "OVERLAP", pk, baseOffset, prevEnd,
                        delta > 0 ? "gap=" + delta : "overlap=" + (-delta), count,
                        contiguityGapCount.get());
            }
        }
    }

    /** Where batch commits and fsyncs are recorded; a no-op until set. */
    private volatile StreamFlowMetrics metrics = StreamFlowMetrics.noop();

    public void setMetrics(StreamFlowMetrics metrics) {
        this.metrics = Preconditions.requireNonNull(metrics, "metrics");
    }

    // WAL + Group Commit
    private volatile WriteAheadLog wal;
    private static final int DEFAULT_GROUP_COMMIT_INTERVAL = 10;
    private int groupCommitInterval = DEFAULT_GROUP_COMMIT_INTERVAL;
    private final ReentrantLock groupCommitLock = new ReentrantLock();
    private final java.util.List<Long> pendingWalSeqs = new java.util.ArrayList<>();
    private int batchesSinceFlush = 0;

    // Dirty segment tracking — only flush what changed
    private final java.util.Set<DirectIOSegment> dirtySegments = new java.util.LinkedHashSet<>();

    // Background flusher — drains deferred write queues asynchronously
    private final ScheduledExecutorService backgroundFlusher = Executors.newSingleThreadScheduledExecutor(r -> {
        // Daemon threads, so these schedulers never keep the JVM alive on their own.
        Thread t = new Thread(r, "streamflow-bg-flusher");
        t.setDaemon(true);
        return t;
    });

    /**
     * Committed-offset checkpoint writer — flushes dirty per-partition committedOffsets to {@code .committed} files
     * (atomic tmp+rename) off the hot path. A failed write is re-queued for the next run.
     */
    private final ScheduledExecutorService committedCheckpointExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "streamflow-committed-checkpoint"); t.setDaemon(true); return t; });

    private final java.util.concurrent.ConcurrentLinkedQueue<DirectIOSegment> pendingFlushSegments = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /**
     * Group-commit fsync cadence (ms). Segments with pending fsync waiters are flushed
     * once per cycle, amortising the fsync across concurrent writers.
     *
     * <p>Configurable via the {@code streamflow.group.commit.fsync.interval.ms}
     * system property (minimum 1 ms). Default 5 ms.
     */
    private static final long DEFAULT_GROUP_FSYNC_INTERVAL_MS = 5L;
    /**
     * Field initializers run before the constructor body, so this value is ready when the fsync
     * task is scheduled.
     */
    private final long groupFsyncIntervalMs = resolveGroupFsyncIntervalMs();
    private final ScheduledExecutorService groupFsyncExecutor =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "streamflow-group-fsync");
                t.setDaemon(true);
                return t;
            });

    /** Committed-offset checkpoint cadence (ms). */
    private static final long DEFAULT_COMMITTED_CHECKPOINT_INTERVAL_MS = 200L;

    private static long resolveGroupFsyncIntervalMs() {
        String value = System.getProperty("streamflow.group.commit.fsync.interval.ms");
        if (value == null || value.isBlank()) return DEFAULT_GROUP_FSYNC_INTERVAL_MS;
        try {
            // Values below 1 become 1 ms because scheduleWithFixedDelay rejects a non-positive
            // delay. Unparsable text falls back to the default.
            return Math.max(1L, Long.parseLong(value.trim()));
        } catch (NumberFormatException ignored) {
            return DEFAULT_GROUP_FSYNC_INTERVAL_MS;
        }
    }
    private final long committedCheckpointIntervalMs = resolveCommittedCheckpointIntervalMs();

    // Engine profiler for the leader flat-batch append path
    private static final AtomicLong engineProfileCount = new AtomicLong();
    private static final AtomicLong engineGetSegNs = new AtomicLong();
    private static final AtomicLong engineAppendNs = new AtomicLong();
    private static final AtomicLong engineFlushNs = new AtomicLong();
    private static final AtomicLong engineSyncWaitNs = new AtomicLong();
    private static final AtomicLong engineTotalNs = new AtomicLong();
    private static final AtomicLong engineRecords = new AtomicLong();
    private static final long ENGINE_PROFILE_INTERVAL = 1_000L;

    private static long resolveCommittedCheckpointIntervalMs() {
        String value = System.getProperty("streamflow.committed.checkpoint.interval.ms");
        if (value == null || value.isBlank()) return DEFAULT_COMMITTED_CHECKPOINT_INTERVAL_MS;
        try {
            // Same rule as the fsync interval: minimum 1 ms, and the default on bad input.
            return Math.max(1L, Long.parseLong(value.trim()));
        } catch (NumberFormatException ignored) {
            return DEFAULT_COMMITTED_CHECKPOINT_INTERVAL_MS;
        }
    }

    public DirectIOSegmentedLog(Path dataDir, int maxSegmentBytes, int maxIndexSize,
                                 int indexIntervalBytes, EventSerializer serializer, boolean directIO) {
        this.dataDir = Preconditions.requireNonNull(dataDir, "dataDir");
        this.maxSegmentBytes = maxSegmentBytes;
        this.maxIndexSize = maxIndexSize;
        this.indexIntervalBytes = indexIntervalBytes;
        this.serializer = Preconditions.requireNonNull(serializer, "serializer");
        this.directIO = directIO;
        try {
            Files.createDirectories(dataDir);
            recoverExistingTopics();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to initialize DirectIO segmented event log at " + dataDir, e);
        }

        // Background flusher: drains the segments' deferred write queues
        backgroundFlusher.scheduleWithFixedDelay(
                this::flushDirtySegments, 50, 50, TimeUnit.MILLISECONDS);

        // Group-commit fsync: one fsync covers every writer waiting on a segment
        // since the last cycle.
        groupFsyncExecutor.scheduleWithFixedDelay(
                this::groupCommitFsync, groupFsyncIntervalMs, groupFsyncIntervalMs, TimeUnit.MILLISECONDS);

        // Committed-offset checkpoint writer — flushes dirty committedOffsets so a restart resumes them.
        committedCheckpointExecutor.scheduleWithFixedDelay(
                this::checkpointCommitted, committedCheckpointIntervalMs, committedCheckpointIntervalMs, TimeUnit.MILLISECONDS);
    }

    public DirectIOSegmentedLog(Path dataDir, int maxSegmentBytes, int maxIndexSize,
                                 int indexIntervalBytes, EventSerializer serializer) {
        this(dataDir, maxSegmentBytes, maxIndexSize, indexIntervalBytes, serializer, false);
    }

    public DirectIOSegmentedLog(Path dataDir, int maxSegmentBytes, int maxIndexSize, int indexIntervalBytes) {
        this(dataDir, maxSegmentBytes, maxIndexSize, indexIntervalBytes, ProtobufEventSerializer.INSTANCE, false);
    }

    public DirectIOSegmentedLog(Path dataDir) {
        // The defaults are 1 GiB segments (1,073,741,824 bytes, within int range), a 10 MiB index
        // and an index entry every 4096 bytes.
        this(dataDir, 1024 * 1024 * 1024, 10 * 1024 * 1024, 4096);
    }

    public boolean isDirectIO() { return directIO; }

    /**
     * Attach a WAL for group commit with specified interval.
     */
    public void attachWal(WriteAheadLog wal, int groupCommitInterval) {
        // The WAL reference is volatile, so appenders pick it up at their next read of the field.
        this.wal = wal;
        this.groupCommitInterval = groupCommitInterval;
        // Enable deferred writes on all existing segments
        for (var segments : partitionSegments.values()) {
            for (var seg : segments) {
                seg.setDeferredWriteEnabled(true);
            }
        }
        log.info("WAL attached to DirectIOSegmentedLog (group commit every {} batches, deferred writes enabled)", groupCommitInterval);
    }

    /** Attach a WAL with default group commit interval. */
    public void attachWal(WriteAheadLog wal) {
        attachWal(wal, DEFAULT_GROUP_COMMIT_INTERVAL);
    }

    /**
     * Applies what {@link WriteAheadLog#recover()} returns, before {@link #attachWal} and before
     * any write: the events of uncommitted entries that a crash kept from the segments (those
     * whose ids are not at their partition's tail) are appended again, the segments are flushed
     * and the WAL is emptied.
     *
     * @return the number of events appended again
     */
    public int replayWal(WriteAheadLog w) throws IOException {
        Map<String, List<StreamEvent>> byPartition = new java.util.LinkedHashMap<>();
        for (WriteAheadLog.WalEntry entry : w.recover()) {
            java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(entry.batchData());
            while (buf.remaining() >= 4) {
                byte[] bytes = new byte[buf.getInt()];
                buf.get(bytes);
                StreamEvent event = serializer.deserialize(bytes);
                byPartition.computeIfAbsent(partitionKey(event.getTopic(), event.getPartition()),
                        k -> new ArrayList<>()).add(event);
            }
        }
        int replayed = 0;
        for (List<StreamEvent> events : byPartition.values()) {
            String topic = events.get(0).getTopic();
            int partition = events.get(0).getPartition();
            Set<String> present = new java.util.HashSet<>();
            long tail = Math.max(0, getLatestOffset(topic, partition) + 1 - events.size());
            read(topic, partition, tail, events.size()).forEach(e -> present.add(e.getId()));
            List<StreamEvent> lost = events.stream().filter(e -> !present.contains(e.getId())).toList();
            if (!lost.isEmpty()) {
                appendBatch(topic, partition, lost).join();
                replayed += lost.size();
            }
        }
        flush();
        w.truncate();
        log.info("WAL replay: {} events appended again", replayed);
        return replayed;
    }

    /** Returns the attached write-ahead log, or {@code null} if WAL is disabled. */
    public WriteAheadLog getWal() { return wal; }

    /**
     * Force flush of all dirty segments and WAL fsync.
     */
    public void flushWal() throws IOException {
        // Reads the volatile field once so the whole flush uses the same WAL.
        WriteAheadLog w = wal;
        if (w == null) return;
        groupCommitLock.lock();
        try {
            // pendingWalSeqs, dirtySegments and batchesSinceFlush are plain collections and
            // fields, and are only touched while groupCommitLock is held.
            for (var seg : dirtySegments) {
                seg.flushDeferredWrites();
            }
            dirtySegments.clear();
            if (!pendingWalSeqs.isEmpty()) {
                w.flush();
                // One WAL flush, then every pending sequence is committed. This is the same order
                // as the interval flush in appendBatch.
                for (long seq : pendingWalSeqs) {
                    w.commit(seq);
                }
                pendingWalSeqs.clear();
                batchesSinceFlush = 0;
            }
        } finally {
            groupCommitLock.unlock();
        }
    }

    @Override
    public CompletableFuture<Long> append(String topic, int partition, StreamEvent event) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonNegative(partition, "partition");
        Preconditions.requireNonNull(event, "event");
        // With a WAL attached a single event takes the batch path, which logs it there first.
        if (wal != null) {
            return appendBatch(topic, partition, List.of(event)).thenApply(offsets -> offsets.get(0));
        }

        try {
            DirectIOSegment active = getActiveSegment(topic, partition);
            active.lock();
            try {
                long offset = active.append(event);
                return CompletableFuture.completedFuture(offset);
            } finally {
                active.unlock();
            }
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public CompletableFuture<List<Long>> appendBatch(String topic, int partition, List<StreamEvent> events) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonNegative(partition, "partition");
        long t0 = System.nanoTime();

        try {
            WriteAheadLog w = wal;
            // Segment selection/creation happens outside the group commit lock.
            DirectIOSegment active = getActiveSegment(topic, partition);

            if (w != null) {
                // Serialize events for WAL (needs event bytes for durability)
                byte[] walPayload = serializeBatchForWal(partition, events);
                // WAL append outside the group commit lock
                long seq = w.append(walPayload, events.size());

                // segment appends under groupCommitLock.
                groupCommitLock.lock();
                try {
                    List<Long> offsets = active.appendBatch(events);

                    // Track dirty segment + pending WAL seq.
                    pendingWalSeqs.add(seq);
                    // Only segments with deferred writes need a later flush.
                    if (active.isDeferredWriteEnabled()) {
                        dirtySegments.add(active);
                    }
                    batchesSinceFlush++;

                    // With the default interval of 10, ten WAL batches share a single WAL flush
                    // and commit pass.
                    if (batchesSinceFlush >= groupCommitInterval) {
                        // Flush dirty segments once + single WAL fsync.
                        for (var seg : dirtySegments) {
                            seg.flushDeferredWrites();
                        }
                        dirtySegments.clear();
                        w.flush();
                        for (long walSeq : pendingWalSeqs) {
                            w.commit(walSeq);
                        }
                        pendingWalSeqs.clear();
                        batchesSinceFlush = 0;
                    }

                    metrics.recordBatchCommit(topic, events.size(), System.nanoTime() - t0);
                    return CompletableFuture.completedFuture(offsets);
                } finally {
                    groupCommitLock.unlock();
                }
            }

            // No WAL path — append straight to the segment.
            List<Long> offsets;
            active.lock();
            try {
                offsets = active.appendBatch(events);
            } finally {
                active.unlock();
            }
            metrics.recordBatchCommit(topic, events.size(), System.nanoTime() - t0);
            return CompletableFuture.completedFuture(offsets);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Append a pre-encoded {@link FlatEventBatch} to the log under the active segment's lock.
     *
     * @return base offset of the first event in the batch
     */
    @Override
    public long appendFlatBatch(String topic, int partition, FlatEventBatch batch) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonNegative(partition, "partition");
        // The recorded partition count only grows: appending to partition 7 raises it to at least
        // 8 and never lowers it.
        topicPartitions.merge(topic, partition + 1, Math::max);

        try {
            long t0 = System.nanoTime();
            DirectIOSegment active = getActiveSegment(topic, partition);
            long tGetSeg = System.nanoTime();

            // Loop to handle segment rolling — if the locked segment filled up meanwhile,
            // release it and re-check for the new active segment.
            active.lock();
            // Checked again after locking because another writer may have filled this segment
            // between getActiveSegment and lock. Each retry releases the full segment before it
            // locks the successor.
            while (active.isFull()) {
                active.unlock();
                active = getActiveSegment(topic, partition);
                active.lock();
            }
            final long baseOffset;
            final long tSyncAcquired;
            final long tAppendDone;
            final long tFlushDone;
            try {
                tSyncAcquired = System.nanoTime();
                baseOffset = active.appendFlatBatch(topic, partition, batch);
                tAppendDone = System.nanoTime();
                // tFlushDone is taken right after tAppendDone, so the logged flush share covers
                // only the gap between the two clock reads.
                tFlushDone = System.nanoTime();
            } finally {
                active.unlock();
            }

            // LOG-CONTIGUITY check runs after the segment lock is released so it adds no hold time.
            checkContiguity(topic, partition, baseOffset, batch.size());

            // Engine profiler
            engineGetSegNs.addAndGet(tGetSeg - t0);
            engineSyncWaitNs.addAndGet(tSyncAcquired - tGetSeg);
            engineAppendNs.addAndGet(tAppendDone - tSyncAcquired);
            engineFlushNs.addAndGet(tFlushDone - tAppendDone);
            engineTotalNs.addAndGet(tFlushDone - t0);
            engineRecords.addAndGet(batch.size());
            // Every 1000th call logs per-call averages. The sums are divided by 1000 calls, then
            // by 1000 to turn ns into µs, so 5,000,000,000 ns in total logs 5000 µs. The counters
            // are static and shared by every log instance.
            long c = engineProfileCount.incrementAndGet();
            if (c % ENGINE_PROFILE_INTERVAL == 0) {
                long n = ENGINE_PROFILE_INTERVAL;
                long pGetSeg = engineGetSegNs.getAndSet(0);
                long pSyncWait = engineSyncWaitNs.getAndSet(0);
                long pAppend = engineAppendNs.getAndSet(0);
                long pFlush = engineFlushNs.getAndSet(0);
                long pTotal = engineTotalNs.getAndSet(0);
                long pRecs = engineRecords.getAndSet(0);
                log.info("[ENGINE PROFILE] {}k | {} recs | getSeg={}µs syncWait={}µs append={}µs flush={}µs TOTAL={}µs",
                    c/1000, pRecs,
                    pGetSeg/n/1000, pSyncWait/n/1000, pAppend/n/1000, pFlush/n/1000, pTotal/n/1000);
            }

            metrics.recordBatchCommit(topic, batch.size(), System.nanoTime() - t0);
            return baseOffset;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Follower apply path — writes the batch at the leader's base offset.
     *
     * <ul>
     *   <li><b>Aligned</b> ({@code leaderBaseOffset == localNext}): append at the leader's offset.</li>
     *   <li><b>Already present</b> ({@code leaderBaseOffset + size <= localNext}): acknowledge as a
     *       no-op at the leader's offsets.</li>
     *   <li><b>Gap</b> (leader base ahead of {@code localNext}):
     *       {@link DirectIOSegment.OffsetGapException}.</li>
     *   <li><b>Divergent</b> (leader base below the active segment's base):
     *       {@link DirectIOSegment.OffsetGapException}.</li>
     *   <li>Otherwise (overlap within the active segment): append at the leader's offset.</li>
     * </ul>
     *
     * @return the base offset the batch was written or acknowledged at
     */
    @Override
    public long appendFlatBatchAtOffset(String topic, int partition, FlatEventBatch batch, long leaderBaseOffset) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonNegative(partition, "partition");
        int size = batch.size();
        // An empty batch returns before topicPartitions is touched or a segment is created, so it
        // never registers the partition.
        if (size == 0) return leaderBaseOffset;
        topicPartitions.merge(topic, partition + 1, Math::max);

        try {
            DirectIOSegment active = getActiveSegment(topic, partition);
            active.lock();
            long baseOffset;
            try {
                final long localNext = active.nextOffset();
                // Offset reconciliation under the segment lock, with localNext = 100 and an active
                // segment based at 50. Leader base 100 is aligned and appends. Base 90 with size
                // 10 ends at 100, which is at or below localNext, so it is a no-op. Base 120 is a
                // gap. Base 40 is below the segment base and divergent. Base 95 with size 10
                // overlaps inside the segment and appends at 95.
                if (leaderBaseOffset == localNext) {
                    baseOffset = active.appendFlatBatchAtOffset(topic, partition, batch, leaderBaseOffset);
                    if (DIAG_OFFSETAUTH) aoAligned.incrementAndGet();
                } else if (leaderBaseOffset + size <= localNext) {
                    // Records already present locally: acknowledge at the leader's offsets and skip the rewrite.
                    batch.setOffsetsSequential(leaderBaseOffset);
                    baseOffset = leaderBaseOffset;
                    if (DIAG_OFFSETAUTH) aoNoop.incrementAndGet();
                } else {
                    if (leaderBaseOffset > localNext) {
                        if (DIAG_OFFSETAUTH) aoGap.incrementAndGet();
                        throw new DirectIOSegment.OffsetGapException(topic, partition,
                            leaderBaseOffset, localNext, size);
                    }
                    // Only the active segment's base is compared, so an overlap that reaches back
                    // into an older segment counts as divergent rather than being rewritten.
                    if (leaderBaseOffset < active.baseOffset()) {
                        // Divergent: the leader's base falls before the active segment. Arrest and
                        // let the leader reconcile; count whether it also conflicts with the committed offset.
                        final long committed = getCommittedOffset(topic, partition);
                        if (DIAG_OFFSETAUTH) {
                            aoDivergent.incrementAndGet();
                            // A conflict is counted only when a watermark exists (committed >= 0)
                            // and the leader's base is at or below it.
                            if (committed >= 0 && leaderBaseOffset <= committed) aoCommittedConflict.incrementAndGet();
                        }
                        throw new DirectIOSegment.OffsetGapException(topic, partition,
                            leaderBaseOffset, localNext, size);
                    }
                    baseOffset = active.appendFlatBatchAtOffset(topic, partition, batch, leaderBaseOffset);
                    if (DIAG_OFFSETAUTH) aoAligned.incrementAndGet();
                }
            } finally {
                active.unlock();
            }

            if (DIAG_OFFSETAUTH) maybeLogOffsetAuth(topic, partition);

            return baseOffset;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void maybeLogOffsetAuth(String topic, int partition) {
        long now = System.currentTimeMillis();
        long last = aoLogLastMs.get();
        // The 200 ms throttle is shared by all partitions. The line shows global totals and names
        // only the partition that triggered it.
        if (now - last >= 200 && aoLogLastMs.compareAndSet(last, now)) {
            log.info("OFFSET-AUTH {}/{} aligned={} noop={} gap={} divergent={} committedConflict={}",
                topic, partition, aoAligned.get(), aoNoop.get(), aoGap.get(),
                aoDivergent.get(), aoCommittedConflict.get());
        }
    }

    /**
     * Serialize batch for WAL persistence — outside the main append lock. Each event is stamped
     * with its partition, so {@link #replayWal} knows where it goes.
     */
    private byte[] serializeBatchForWal(int partition, List<StreamEvent> events) {
        byte[][] serialized = new byte[events.size()][];
        int totalSize = 0;
        for (int i = 0; i < events.size(); i++) {
            serialized[i] = serializer.serialize(events.get(i).withPartitionAndOffset(partition, events.get(i).getOffset()));
            totalSize += serialized[i].length + 4;
        }
        byte[] result = new byte[totalSize];
        int pos = 0;
        for (var bytes : serialized) {
            // Each event is framed as a 4-byte big-endian length followed by its bytes. A 3-byte
            // event takes 7 bytes: 00 00 00 03 and then the payload.
            result[pos++] = (byte) (bytes.length >> 24);
            result[pos++] = (byte) (bytes.length >> 16);
            result[pos++] = (byte) (bytes.length >> 8);
            result[pos++] = (byte) bytes.length;
            System.arraycopy(bytes, 0, result, pos, bytes.length);
            pos += bytes.length;
        }
        return result;
    }

    /**
     * Snapshot a partition's current next-write offset. Returns the tail next-offset,
     * or {@code -1} when the partition has no segment.
     */
    public long snapshotOffset(String topic, int partition) {
        String key = partitionKey(topic, partition);
        var segments = partitionSegments.get(key);
        if (segments == null || segments.isEmpty()) return -1;
        // Reads the tail without the segment lock, so the value can already be behind by the time
        // it returns.
        return segments.get(segments.size() - 1).nextOffset();
    }

    @Override
    public List<StreamEvent> read(String topic, int partition, long offset, int maxEvents) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonNegative(partition, "partition");
        Preconditions.requireNonNegative(offset, "offset");
        Preconditions.requirePositive(maxEvents, "maxEvents");

        String key = partitionKey(topic, partition);
        var segments = partitionSegments.get(key);
        if (segments == null || segments.isEmpty()) return List.of();

        // Collect from relevant segments — no write lock needed for reads.
        // Per-segment read gate (see DirectIOSegment.acquireRead) keeps eviction from
        // releasing the segment while we read.
        List<StreamEvent> result = new ArrayList<>();
        long currentOffset = offset;
        int remaining = maxEvents;

        for (var segment : segments) {
            if (remaining <= 0) break;
            if (segment.nextOffset() <= currentOffset) continue;
            // Stop once a segment starts beyond the window still to be filled.
            if (segment.baseOffset() > currentOffset + remaining) break;
            // When acquireRead fails the segment is being evicted; it is skipped and the read
            // continues with the next one.
            if (!segment.acquireRead()) continue; // evicting raced — move to next segment
            try {
                List<StreamEvent> segmentEvents = segment.read(currentOffset, remaining);
                result.addAll(segmentEvents);
                remaining -= segmentEvents.size();
                if (!segmentEvents.isEmpty()) {
                    // Continues after the last returned offset rather than adding the count, so
                    // offsets missing inside a segment do not shift the next read.
                    currentOffset = segmentEvents.get(segmentEvents.size() - 1).getOffset() + 1;
                }
            } catch (IOException e) {
                log.error("Failed to read from DirectIO segment {} of {}/{}",
                        segment.baseOffset(), topic, partition, e);
                // On an I/O error the events collected so far are returned, not an exception.
                break;
            } finally {
                segment.releaseRead();
            }
        }
        return result;
    }

    /**
     * Returns raw wire-format bytes for records from a partition, served by the first
     * segment containing {@code offset}, or {@code null} if none does or the read fails.
     *
     * <p>Reads within the per-segment read gate (see {@link DirectIOSegment#acquireRead}).</p>
     */
    public java.nio.ByteBuffer readRaw(String topic, int partition, long offset, int maxBytes) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonNegative(partition, "partition");
        Preconditions.requireNonNegative(offset, "offset");

        String key = partitionKey(topic, partition);
        var segments = partitionSegments.get(key);
        if (segments == null || segments.isEmpty()) return null;

        // Try the first segment that contains this offset
        for (var segment : segments) {
            if (segment.nextOffset() <= offset) continue;
            // Only the first segment holding the offset is read, so a raw read never spans
            // segments. The method returns null, not an empty buffer, when nothing matches.
            if (segment.baseOffset() > offset) break;
            if (!segment.acquireRead()) continue; // evicting raced — try the next segment
            try {
                return segment.readRaw(offset, maxBytes);
            } catch (IOException e) {
                log.error("Failed to readRaw from segment {} of {}/{}",
                        segment.baseOffset(), topic, partition, e);
                return null;
            } finally {
                segment.releaseRead();
            }
        }
        return null;
    }

    @Override
    public long getLatestOffset(String topic, int partition) {
        String key = partitionKey(topic, partition);
        var segments = partitionSegments.get(key);
        if (segments == null || segments.isEmpty()) return -1;
        return segments.get(segments.size() - 1).latestOffset();
    }

    /**
     * Record a follower's acknowledgement of the leader's committed offset for a partition.
     * Monotonic — only a higher value replaces the watermark, so an out-of-order or duplicate
     * arrival is harmless. No-op for a negative value.
     */
    public void recordFollowerCommitted(String topic, int partition, long committed) {
        if (committed < 0) return;
        String k = partitionKey(topic, partition);
        // Stores the larger of the stored and new value. The key is marked dirty only when the
        // stored value actually rises.
        long prev = followerCommitted.getOrDefault(k, -1L);
        long merged = Math.max(prev, committed);
        followerCommitted.put(k, merged);
        // Mark for the next checkpoint write.
        if (merged != prev) committedDirty.add(k);
    }

    /** Partitions whose committedOffsets changed since the last checkpoint write. */
    private final java.util.Set<String> committedDirty = ConcurrentHashMap.newKeySet();

    /** Write dirty committedOffsets to their {@code .committed} files (atomic tmp+rename). Runs OFF the hot path. */
    private void checkpointCommitted() {
        if (committedDirty.isEmpty()) return;
        // Iterates a copy. Each key is removed before its write, so a recordFollowerCommitted that
        // lands during the write re-adds it for the next run.
        for (String k : new ArrayList<>(committedDirty)) {
            committedDirty.remove(k);
            Long committed = followerCommitted.get(k);
            if (committed == null || committed < 0) continue;
            // The partition is the number after the last colon, so a colon inside the topic name
            // stays in the topic.
            int colon = k.lastIndexOf(':');
            if (colon <= 0) continue;
            String topic = k.substring(0, colon);
            String partition = k.substring(colon + 1);
            // The directory name topic-partition is the same form that recoverExistingTopics
            // parses with lastIndexOf('-').
            Path partDir = dataDir.resolve(topic + "-" + partition);
            try {
                if (!Files.isDirectory(partDir)) continue;   // partition deleted — don't resurrect a dir
                Path tmp = partDir.resolve(".committed.tmp");
                Path dst = partDir.resolve(".committed");
                // 8 bytes in ByteBuffer's default big-endian order. readCommittedCheckpoint reads
                // it back with the same order.
                java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(8).putLong(0, committed);
                Files.write(tmp, buf.array());
                // ATOMIC_MOVE means a reader sees either the old file or the complete new one,
                // never a half-written file.
                Files.move(tmp, dst, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) { committedDirty.add(k); }   // re-queue for the next tick
        }
    }

    /** Read the persisted committedOffset checkpoint for a partition dir, or -1 if absent. */
    private long readCommittedCheckpoint(Path partDir) {
        try {
            Path file = partDir.resolve(".committed");
            if (!Files.isRegularFile(file)) return -1;
            byte[] bytes = Files.readAllBytes(file);
            // A file shorter than 8 bytes, a negative value or any read error is treated as no
            // checkpoint (-1).
            if (bytes.length < 8) return -1;
            long committed = java.nio.ByteBuffer.wrap(bytes).getLong();
            return committed >= 0 ? committed : -1;
        } catch (Exception e) { return -1; }
    }

    /**
     * The follower's last recorded committed offset for {@code (topic, partition)},
     * or {@code -1} if no commit watermark has been recorded yet.
     */
    public long getCommittedOffset(String topic, int partition) {
        Long committed = followerCommitted.get(partitionKey(topic, partition));
        return committed != null ? committed : -1;
    }

    /**
     * Walk a partition's segments in order and replay their records through the
     * producer-state sink (see {@link DirectIOSegment#scanProducerState}).
     * No-op for a {@code null} sink or an unknown partition.
     */
    public void rebuildProducerState(String topic, int partition,
                                     DirectIOSegment.ProducerStateSink sink) throws IOException {
        if (sink == null) return;
        var segments = partitionSegments.get(partitionKey(topic, partition));
        if (segments == null) return;
        for (var seg : segments) {
            seg.scanProducerState(sink);
        }
    }

    @Override
    public void createTopic(String topic, int partitions) {
        TopicNameValidator.validate(topic);
        Preconditions.requirePositive(partitions, "partitions");
        if (partitions > MAX_PARTITIONS) {
            throw new IllegalArgumentException(
                    "Partition count %d exceeds maximum %d for topic '%s'".formatted(partitions, MAX_PARTITIONS, topic));
        }

        // putIfAbsent claims the name before any directory exists, so a concurrent create of the
        // same topic fails immediately.
        Integer prev = topicPartitions.putIfAbsent(topic, partitions);
        if (prev != null) {
            throw new TopicAlreadyExistsException(topic);
        }

        // Roll back on partial failure so half-created topics don't leave orphaned
        // partition dirs on disk and the next retry can succeed.
        int created = 0;
        try {
            for (int p = 0; p < partitions; p++) {
                ensurePartitionDir(topic, p);
                created++;
            }
        } catch (IOException e) {
            // Drop the topicPartitions entry, delete the segments and directory of every
            // partition created so far. Best-effort on each unwind step.
            topicPartitions.remove(topic);
            // Unwinds only partitions 0..created-1, the ones whose ensurePartitionDir returned.
            for (int p = 0; p < created; p++) {
                var segs = partitionSegments.remove(partitionKey(topic, p));
                if (segs != null) {
                    for (var s : segs) {
                        try { s.delete(); } catch (Exception ignored) {}
                    }
                }
                try {
                    // Files.deleteIfExists removes only an empty directory. A non-empty one
                    // throws, and that is ignored here.
                    Files.deleteIfExists(dataDir.resolve(topic + "-" + p));
                } catch (Exception ignored) {}
            }
            log.error("Topic '{}' creation failed after {} of {} partitions — rolled back (closed and deleted)",
                topic, created, partitions);
            throw new UncheckedIOException("Failed to create partition directory for " + topic, e);
        }
        log.info("Created topic '{}' with {} partitions (DirectIO segmented log at {})", topic, partitions, dataDir);
    }

    @Override
    public void createTopic(String topic, int partitions, TopicConfig config) {
        createTopic(topic, partitions);
        if (config != null) {
            topicConfigs.put(topic, config);
            // With a null config, getTopicConfig keeps returning the defaults.
            if (config.hasValidation()) {
                log.info("Topic '{}' validation: {}", topic, config);
            }
        }
    }

    @Override
    public TopicConfig getTopicConfig(String topic) {
        return topicConfigs.getOrDefault(topic, TopicConfig.defaults());
    }

    @Override
    public void updateTopicConfig(String topic, TopicConfig config) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonNull(config, "config");
        if (!topicPartitions.containsKey(topic)) {
            throw new IllegalArgumentException("Topic '" + topic + "' does not exist");
        }
        topicConfigs.put(topic, config);
        log.info("Updated config for topic '{}': cleanupPolicy={}, tombstoneRetentionMs={}",
                topic, config.cleanupPolicy(), config.tombstoneRetentionMs());
    }

    @Override
    public boolean topicExists(String topic) {
        return topicPartitions.containsKey(topic);
    }

    @Override
    public int getPartitionCount(String topic) {
        return topicPartitions.getOrDefault(topic, 0);
    }

    /** Maximum supported partition count per topic. */
    public static final int MAX_PARTITIONS = 10_000;

    @Override
    public void ensureTopicPartition(String topic, int partition) {
        Preconditions.requireNonBlank(topic, "topic");
        if (partition < 0) {
            throw new IllegalArgumentException("partition must be >= 0: " + partition);
        }
        // Bound the partition index before it can grow topicPartitions.
        if (partition >= MAX_PARTITIONS) {
            throw new IllegalArgumentException(
                    "partition %d exceeds maximum %d for topic '%s'"
                            .formatted(partition, MAX_PARTITIONS, topic));
        }
        topicPartitions.merge(topic, partition + 1, Math::max);
        try {
            ensurePartitionDir(topic, partition);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to ensure partition " + topic + ":" + partition, e);
        }
    }

    @Override
    public Set<String> getTopics() {
        // This is the map's live key-set view, so it reflects later creates and deletes.
        return topicPartitions.keySet();
    }

    @Override
    public void updateTopic(String topic, int newPartitions) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requirePositive(newPartitions, "newPartitions");
        if (newPartitions > MAX_PARTITIONS) {
            throw new IllegalArgumentException(
                    "Partition count %d exceeds maximum %d for topic '%s'".formatted(newPartitions, MAX_PARTITIONS, topic));
        }
        Integer current = topicPartitions.get(topic);
        if (current == null) {
            throw new TopicNotFoundException(topic);
        }
        // An unchanged count is rejected rather than treated as a no-op.
        if (newPartitions == current) {
            throw new IllegalArgumentException(
                    "newPartitions (%d) is already the current count".formatted(newPartitions));
        }

        if (newPartitions > current) {
            // Grow: create new partition directories
            for (int p = current; p < newPartitions; p++) {
                try {
                    ensurePartitionDir(topic, p);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        } else {
            // Shrink: migrate events from removed partitions to remaining ones
            int roundRobinCounter = 0;
            for (int removed = newPartitions; removed < current; removed++) {
                String removedKey = partitionKey(topic, removed);
                var segments = partitionSegments.get(removedKey);
                if (segments != null) {
                    for (var segment : segments) {
                        List<StreamEvent> events;
                        try {
                            events = segment.read(segment.baseOffset(), Integer.MAX_VALUE);
                        } catch (IOException e) {
                            // A read failure leaves the topic count unchanged and the removed
                            // partitions in place. Events already moved by this call stay in their
                            // new partitions.
                            throw new UncheckedIOException(
                                    "Partition shrink aborted: failed to read segment %d from partition %d"
                                            .formatted(segment.baseOffset(), removed), e);
                        }
                        for (StreamEvent event : events) {
                            int targetPartition;
                            if (event.getKey() != null) {
                                // The remainder is taken before abs, so the value is always within
                                // (-newPartitions, newPartitions). A hashCode of -7 with 3
                                // partitions gives -1, then 1. This also avoids
                                // abs(Integer.MIN_VALUE).
                                targetPartition = Math.abs(event.getKey().hashCode() % newPartitions);
                            } else {
                                // One counter is shared across all removed partitions, so keyless
                                // events spread round-robin over the whole shrink.
                                targetPartition = roundRobinCounter++ % newPartitions;
                            }
                            // join waits for each event and rethrows an append failure as
                            // CompletionException. Events get fresh offsets in the target
                            // partition.
                            append(topic, targetPartition, event).join();
                        }
                    }
                }
            }

            // Now safe to clean up removed partitions — all events redistributed
            for (int removed = newPartitions; removed < current; removed++) {
                String removedKey = partitionKey(topic, removed);
                var segments = partitionSegments.remove(removedKey);
                if (segments != null) {
                    for (var segment : segments) {
                        try { segment.delete(); }
                        catch (IOException e) {
                            log.warn("Failed to delete segment {} after shrink (data already redistributed)", segment.baseOffset(), e);
                        }
                    }
                    Path partDir = dataDir.resolve(topic + "-" + removed);
                    try { Files.deleteIfExists(partDir); } catch (IOException ignored) {}
                }
            }
        }

        // The count is lowered only after redistribution and cleanup, so appends during the shrink
        // still see the removed partitions.
        topicPartitions.put(topic, newPartitions);
        log.info("Updated topic '{}': partitions {} -> {}", topic, current, newPartitions);
    }

    @Override
    public void deleteTopic(String topic, boolean force) {
        Preconditions.requireNonBlank(topic, "topic");
        if (!topicPartitions.containsKey(topic)) {
            throw new TopicNotFoundException(topic);
        }

        if (!force) {
            long totalMessages = 0;
            int partitions = topicPartitions.get(topic);
            for (int p = 0; p < partitions; p++) {
                // An empty or missing partition has latest -1 and base 0 and adds nothing. Base 0
                // with latest 9 counts 10 messages.
                long latest = getLatestOffset(topic, p);
                long base = getBaseOffset(topic, p);
                if (latest >= base) {
                    totalMessages += (latest - base + 1);
                }
            }
            if (totalMessages > 0) {
                throw new IllegalStateException(
                        "Topic '%s' still contains %d message(s). Use force=true to delete anyway."
                                .formatted(topic, totalMessages));
            }
        }

        int partitions = topicPartitions.remove(topic);
        topicConfigs.remove(topic);
        for (int p = 0; p < partitions; p++) {
            String key = partitionKey(topic, p);
            CopyOnWriteArrayList<DirectIOSegment> segments = partitionSegments.remove(key);
            if (segments != null) {
                for (var segment : segments) {
                    try { segment.delete(); } catch (IOException e) {
                        log.warn("Failed to delete segment: {}", e.getMessage());
                    }
                }
            }
            Path partDir = dataDir.resolve(topic + "-" + p);
            try { Files.deleteIfExists(partDir); } catch (IOException ignored) {}
        }

        log.info("Deleted topic '{}' (force={})", topic, force);
    }

    @Override
    public int evictBefore(String topic, int partition, long beforeOffset) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonNegative(partition, "partition");

        String key = partitionKey(topic, partition);
        CopyOnWriteArrayList<DirectIOSegment> segments = partitionSegments.get(key);
        if (segments == null || segments.isEmpty()) return 0;

        DirectIOSegment active = segments.get(segments.size() - 1);
        if (active.nextOffset() <= beforeOffset) {
            // The active segment goes too: an empty one at its next offset takes over first, so
            // the partition carries on from there instead of starting again at offset 0.
            try {
                synchronized (this) {
                    if (segments.get(segments.size() - 1) == active) {
                        segments.add(rollNewSegment(topic, partition, active.nextOffset()));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        int totalEvicted = 0;
        List<DirectIOSegment> toRemove = new ArrayList<>();
        for (var segment : segments) {
            // Only a leading run of segments that end at or below beforeOffset is evicted, never
            // the last. With segments [0,100), [100,200) and [200,...), a beforeOffset of 150
            // evicts only the first.
            if (segment != segments.get(segments.size() - 1) && segment.nextOffset() <= beforeOffset) {
                // The returned total is a sum of per-segment counts cast to int.
                totalEvicted += (int) segment.count();
                toRemove.add(segment);
            } else break;
        }
        // Phase 1: unlink the segments from the partition's list.
        for (var segment : toRemove) {
            segments.remove(segment);
        }
        // Phase 2: delete their files.
        for (var segment : toRemove) {
            try {
                segment.delete();
            } catch (IOException e) {
                log.error("Failed to delete evicted segment {}: {}", segment.baseOffset(), e.getMessage());
            }
        }

        if (totalEvicted > 0) {
            log.info("Evicted {} events ({} segments) from {}/{}", totalEvicted, toRemove.size(), topic, partition);
        }
        return totalEvicted;
    }

    /**
     * Compact a compaction-enabled topic partition. Retains only the latest value per key.
     *
     * @param topic the topic name
     * @param partition the partition number
     * @return compaction result with statistics
     * @throws IOException if compaction fails
     */
    public LogCompactor.CompactionResult compactPartition(String topic, int partition) throws IOException {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonNegative(partition, "partition");

        TopicConfig config = topicConfigs.getOrDefault(topic, TopicConfig.defaults());
        if (!config.isCompactable()) {
            log.debug("Topic '{}' cleanup.policy={}, skipping compaction", topic, config.cleanupPolicy());
            return LogCompactor.CompactionResult.noop();
        }

        String key = partitionKey(topic, partition);
        CopyOnWriteArrayList<DirectIOSegment> segments = partitionSegments.get(key);
        // With fewer than two segments there is only the active one, so compaction is skipped.
        if (segments == null || segments.size() < 2) {
            return LogCompactor.CompactionResult.noop();
        }

        Path partDir = dataDir.resolve(topic + "-" + partition);
        return logCompactor.compactPartition(segments, partDir, config.tombstoneRetentionMs(),
                serializer, maxSegmentBytes, maxIndexSize, indexIntervalBytes);
    }

    /**
     * Compact all compaction-enabled partitions.
     *
     * @return number of partitions compacted
     */
    public int compactAll() {
        int compactions = 0;
        for (Map.Entry<String, Integer> entry : topicPartitions.entrySet()) {
            String topic = entry.getKey();
            TopicConfig config = topicConfigs.getOrDefault(topic, TopicConfig.defaults());
            if (!config.isCompactable()) continue;

            int partitions = entry.getValue();
            for (int p = 0; p < partitions; p++) {
                try {
                    LogCompactor.CompactionResult result = compactPartition(topic, p);
                    // Only partitions that actually produced a compacted segment are counted.
                    if (result.compactedSegment() != null) {
                        compactions++;
                    }
                } catch (IOException e) {
                    log.error("Compaction failed for {}/{}: {}", topic, p, e.getMessage());
                }
            }
        }
        return compactions;
    }

    /** Returns the log compactor for external access. */
    public LogCompactor getLogCompactor() { return logCompactor; }

    @Override
    public long getBaseOffset(String topic, int partition) {
        String key = partitionKey(topic, partition);
        var segments = partitionSegments.get(key);
        // Returns 0 for a missing partition, while getLatestOffset returns -1, so latest - base +
        // 1 comes to 0 for such a partition.
        if (segments == null || segments.isEmpty()) return 0;
        return segments.get(0).baseOffset();
    }

    @Override
    public long getPartitionSizeBytes(String topic, int partition) {
        String key = partitionKey(topic, partition);
        var segments = partitionSegments.get(key);
        if (segments == null) return 0;
        long total = 0;
        for (var segment : segments) {
            total += segment.sizeBytes();
        }
        return total;
    }

    public long findOffsetByTimestamp(String topic, int partition, long targetTimestampMs) {
        String key = partitionKey(topic, partition);
        var segments = partitionSegments.get(key);
        if (segments == null || segments.isEmpty()) return -1;
        for (var segment : segments) {
            long latestTs = segment.latestTimestamp();
            // Segments whose latest timestamp is before the target are skipped. A negative latest
            // timestamp is still searched.
            if (latestTs < 0 || latestTs >= targetTimestampMs) {
                long offset = segment.findOffsetByTimestamp(targetTimestampMs);
                if (offset >= 0) return offset;
            }
        }
        return -1;
    }

    public int getSegmentCount(String topic, int partition) {
        String key = partitionKey(topic, partition);
        var segments = partitionSegments.get(key);
        return segments != null ? segments.size() : 0;
    }

    /** Background flusher: drains the deferred write queue of every segment. */
    private void flushDirtySegments() {
        for (var segments : partitionSegments.values()) {
            for (var seg : segments) {
                // Failures are caught per segment, so one bad segment does not stop the rest of
                // the pass.
                try { seg.drainFlushQueue(); }
                catch (Exception e) { log.warn("Background flush failed for segment: {}", e.getMessage()); }
            }
        }
    }

    /**
     * Group-commit fsync — flushes, under its lock, every segment that has pending fsync waiters.
     */
    private void groupCommitFsync() {
        for (var segments : partitionSegments.values()) {
            for (var seg : segments) {
                // The waiter check comes before locking, so idle segments are never locked by this
                // task.
                if (!seg.hasPendingFsyncWaiters()) continue;
                seg.lock();
                try {
                    long t0 = System.nanoTime();
                    seg.flushAll();
                    metrics.recordFsync(System.nanoTime() - t0);
                } catch (Exception e) {
                    log.warn("Group-commit fsync failed for segment: {}", e.getMessage());
                } finally {
                    seg.unlock();
                }
            }
        }
    }

    @Override
    public void flush() throws IOException {
        for (var segments : partitionSegments.values()) {
            for (var seg : segments) {
                long t0 = System.nanoTime();
                seg.flushAll();
                metrics.recordFsync(System.nanoTime() - t0);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Graceful shutdown — stop background tasks
        backgroundFlusher.shutdown();
        groupFsyncExecutor.shutdown();
        committedCheckpointExecutor.shutdown();
        try {
            backgroundFlusher.awaitTermination(5, TimeUnit.SECONDS);
            groupFsyncExecutor.awaitTermination(5, TimeUnit.SECONDS);
            committedCheckpointExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Interrupt status is restored and close carries on with the checkpoint and flush.
            Thread.currentThread().interrupt();
        }
        // Checkpoint any dirty committedOffsets so the next start resumes them.
        checkpointCommitted();
        // Final flush before close
        flushDirtySegments();
        for (var segments : partitionSegments.values()) {
            for (var segment : segments) {
                segment.close();
            }
        }
        log.info("Closed DirectIO segmented event log at {}", dataDir);
    }

    /**
     * Returns a future that completes once the record at {@code offset} in
     * {@code (topic, partition)} is fsync'd, as reported by the holding segment's
     * {@link DirectIOSegment#waitForFsync}.
     *
     * <p>Returns an already-completed future if the partition has no segments or
     * no segment starts at or below {@code offset}.</p>
     */
    public CompletableFuture<Void> awaitDurable(String topic, int partition, long offset) {
        String key = partitionKey(topic, partition);
        var segments = partitionSegments.get(key);
        if (segments == null || segments.isEmpty()) return CompletableFuture.completedFuture(null);
        // Locate the last segment whose base ≤ offset — the one we wrote into.
        DirectIOSegment holder = null;
        for (var s : segments) {
            // The holder is the last segment whose base is at or below the offset. An offset below
            // every base gets an already-completed future.
            if (s.baseOffset() > offset) break;
            holder = s;
        }
        if (holder == null) return CompletableFuture.completedFuture(null);
        return holder.waitForFsync(offset);
    }

    /**
     * Get or create the active segment for a topic-partition.
     * Thread safety: fast-path reads use the CoW list directly; slow-path creates
     * are serialized via synchronized to prevent double-creation of the same segment.
     */
    private DirectIOSegment getActiveSegment(String topic, int partition) throws IOException {
        String key = partitionKey(topic, partition);
        CopyOnWriteArrayList<DirectIOSegment> segments = partitionSegments.get(key);

        // Fast path: segment exists and has room
        if (segments != null && !segments.isEmpty()) {
            DirectIOSegment active = segments.get(segments.size() - 1);
            if (!active.isFull()) return active;
        }

        // Slow path: need to create or roll over — serialize creates
        return getActiveSegmentSlow(topic, partition, key, segments);
    }

    /**
     * Synchronized on the log instance, so creates and rolls for all partitions take turns here.
     * The fast path above takes no lock.
     */
    private synchronized DirectIOSegment getActiveSegmentSlow(String topic, int partition,
            String key, CopyOnWriteArrayList<DirectIOSegment> segments) throws IOException {
        // Re-read under lock to catch concurrent creates
        segments = partitionSegments.get(key);
        if (segments == null || segments.isEmpty()) {
            segments = ensurePartitionDir(topic, partition);
        }

        DirectIOSegment active = segments.get(segments.size() - 1);
        if (active.isFull()) {
            // The new segment is based at the full segment's next offset, which keeps nextOffset_N
            // == baseOffset_{N+1}.
            active = rollNewSegment(topic, partition, active.nextOffset());
            segments.add(active);
        }
        return active;
    }

    private String partitionKey(String topic, int partition) {
        return topic + ":" + partition;
    }

    private synchronized CopyOnWriteArrayList<DirectIOSegment> ensurePartitionDir(String topic, int partition) throws IOException {
        String key = partitionKey(topic, partition);
        CopyOnWriteArrayList<DirectIOSegment> existing = partitionSegments.get(key);
        if (existing != null && !existing.isEmpty()) return existing;

        Path partDir = dataDir.resolve(topic + "-" + partition);
        Files.createDirectories(partDir);
        CopyOnWriteArrayList<DirectIOSegment> segments = new CopyOnWriteArrayList<>();
        // A new partition always starts at base offset 0. The diagnostic below reports whatever
        // next offset the segment finds in the directory.
        DirectIOSegment newSeg = new DirectIOSegment(partDir, 0, maxSegmentBytes,
                maxIndexSize, indexIntervalBytes, serializer, NativeIOSupport.create(), false, directIO);
        if (DIAG_OFFSETMAP) {
            // A new partition is anchored at base 0: log its recovered next offset and the
            // number of .log files already on disk in the partition dir.
            String[] logFiles = partDir.toFile().list((d, n) -> n.endsWith(".log"));
            int fileCount = logFiles == null ? 0 : logFiles.length;
            log.warn("OFFSETMAP-CREATE {}/{} anchored baseOffset=0 recoveredNextOffset={} onDiskLogFiles={}"
                            + (newSeg.nextOffset() == 0
                            ? " [FRESH-EMPTY → a mid-stream batch will be written at local offset 0]"
                            : " [recovered existing prefix]"),
                    topic, partition, newSeg.nextOffset(), fileCount);
        }
        // Deferred writes are enabled on every segment created here, in rollNewSegment and in
        // recovery, whether or not a WAL is attached.
        newSeg.setDeferredWriteEnabled(true);
        segments.add(newSeg);
        partitionSegments.put(key, segments);
        return segments;
    }

    private DirectIOSegment rollNewSegment(String topic, int partition, long baseOffset) throws IOException {
        Path partDir = dataDir.resolve(topic + "-" + partition);
        DirectIOSegment segment = new DirectIOSegment(partDir, baseOffset, maxSegmentBytes,
                maxIndexSize, indexIntervalBytes, serializer, NativeIOSupport.create(), false, directIO);
        segment.setDeferredWriteEnabled(true);
        log.info("Rolled new DirectIO segment for {}/{} at offset {}", topic, partition, baseOffset);
        return segment;
    }

    private void recoverExistingTopics() throws IOException {
        // Two-level scan: dataDir/<topic>-<partition>/<offset>.log.
        // Partitions are recovered in parallel on a bounded pool; each partition's segments
        // are independent. Topics are registered serially afterwards.
        if (!Files.isDirectory(dataDir)) return;

        // Collect (topic, partition, partDir) tuples in one walk.
        java.util.List<PartDir> partDirs = new java.util.ArrayList<>();
        // TreeMap and TreeSet keep topics and their partition indexes sorted for the serial rollup
        // below.
        java.util.Map<String, java.util.Set<Integer>> topicPartitionMap = new java.util.TreeMap<>();

        try (var dirs = Files.newDirectoryStream(dataDir)) {
            for (var dir : dirs) {
                if (!Files.isDirectory(dir)) continue;
                String dirName = dir.getFileName().toString();
                // The last dash splits the name, so orders-eu-3 yields topic orders-eu and
                // partition 3. A name with no dash, or one starting with a dash, is skipped.
                int lastDash = dirName.lastIndexOf('-');
                if (lastDash <= 0) continue;
                String topic = dirName.substring(0, lastDash);
                int part;
                try {
                    part = Integer.parseInt(dirName.substring(lastDash + 1));
                } catch (NumberFormatException nfe) {
                    continue;
                }
                topicPartitionMap.computeIfAbsent(topic, k -> new java.util.TreeSet<>()).add(part);
                partDirs.add(new PartDir(topic, part, dir));
            }
        }

        long startNs = System.nanoTime();
        if (!partDirs.isEmpty()) {
            // One thread per partition directory, capped at the processor count and never below 1.
            int threads = Math.max(1, Math.min(partDirs.size(),
                    Runtime.getRuntime().availableProcessors()));
            var pool = java.util.concurrent.Executors.newFixedThreadPool(threads, r -> {
                Thread t = new Thread(r, "log-recovery");
                t.setDaemon(true);
                return t;
            });
            var futures = new java.util.ArrayList<java.util.concurrent.Future<?>>(partDirs.size());
            try {
                for (var pd : partDirs) {
                    futures.add(pool.submit(() -> {
                        var segments = recoverSegments(pd.dir());
                        if (!segments.isEmpty()) {
                            // Partitions with no .log files are not registered here. A later
                            // getActiveSegment creates their base-0 segment.
                            partitionSegments.put(partitionKey(pd.topic(), pd.part()), segments);
                        }
                        // Reseed the committedOffset watermark from its checkpoint file.
                        long ckpt = readCommittedCheckpoint(pd.dir());
                        // Reseeds the watermark without marking it dirty, so an unchanged value is
                        // not rewritten at the next checkpoint.
                        if (ckpt >= 0) followerCommitted.put(partitionKey(pd.topic(), pd.part()), ckpt);
                        // Recovery audit: a recovered next offset at or below the committed
                        // checkpoint means committed data was lost from disk.
                        if (DIAG_OFFSETMAP) {
                            long recoveredEnd = segments.isEmpty() ? 0
                                    : segments.get(segments.size() - 1).nextOffset();
                            // The audit treats a recovered end at or below the checkpoint as loss.
                            // With checkpoint 99 and a recovered next offset of 90, offsets 90..99
                            // are missing, which is 99 - 90 + 1 = 10.
                            if (ckpt >= 0 && recoveredEnd <= ckpt) {
                                log.warn("RECOVER-AUDIT {}/{} recoveredNextOffset={} committedCheckpoint={}"
                                                + " [REGRESSED by {} ← LOST committed data from disk]",
                                        pd.topic(), pd.part(), recoveredEnd, ckpt, ckpt - recoveredEnd + 1);
                            } else {
                                log.warn("RECOVER-AUDIT {}/{} recoveredNextOffset={} committedCheckpoint={} [ok]",
                                        pd.topic(), pd.part(), recoveredEnd, ckpt);
                            }
                        }
                        return null;
                    }));
                }
                // Waits for every partition in submit order and rethrows the first failure found.
                // shutdownNow in the finally interrupts any tasks still running.
                for (var f : futures) f.get();  // propagate any failure
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted during parallel log recovery", ie);
            } catch (java.util.concurrent.ExecutionException ee) {
                Throwable cause = ee.getCause();
                if (cause instanceof IOException io) throw io;
                if (cause instanceof RuntimeException re) throw re;
                throw new IOException("Log recovery failed: " + (cause == null ? ee : cause.getMessage()), cause);
            } finally {
                pool.shutdownNow();
            }
        }

        // Serial rollup — topics are registered in sorted order for deterministic startup logs.
        for (var entry : topicPartitionMap.entrySet()) {
            // The partition count is the highest index plus one, so directories 0 and 5 register 6
            // partitions.
            int partitionCount = entry.getValue().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
            topicPartitions.put(entry.getKey(), partitionCount);
            log.info("Recovered topic '{}' with {} partitions (DirectIO)", entry.getKey(), partitionCount);
        }
        double recoverMs = (System.nanoTime() - startNs) / 1_000_000.0;
        log.info("DirectIO log recovery complete: {} partitions across {} topics in {} ms "
                + "({} threads)",
                partDirs.size(), topicPartitionMap.size(),
                String.format("%.1f", recoverMs),
                Math.max(1, Math.min(partDirs.size(), Runtime.getRuntime().availableProcessors())));
    }

    private CopyOnWriteArrayList<DirectIOSegment> recoverSegments(Path partDir) throws IOException {
        List<Long> baseOffsets = new ArrayList<>();
        try (var files = Files.newDirectoryStream(partDir, "*.log")) {
            for (Path logFile : files) {
                String name = logFile.getFileName().toString();
                // The ".log" suffix is stripped and the rest parsed as the base offset, so
                // 00100.log gives 100.
                String offsetStr = name.replace(".log", "");
                try {
                    baseOffsets.add(Long.parseLong(offsetStr));
                } catch (NumberFormatException e) {
                    log.warn("Skipping invalid segment file: {}", name);
                }
            }
        }

        // Sorted numerically because read, evict, awaitDurable and the tail lookups all assume
        // ascending base offsets.
        Collections.sort(baseOffsets);
        CopyOnWriteArrayList<DirectIOSegment> segments = new CopyOnWriteArrayList<>();
        for (long baseOffset : baseOffsets) {
            DirectIOSegment seg = new DirectIOSegment(partDir, baseOffset, maxSegmentBytes,
                    maxIndexSize, indexIntervalBytes, serializer, NativeIOSupport.create(), false, directIO);
            seg.setDeferredWriteEnabled(true);
            segments.add(seg);
        }
        return segments;
    }
}
