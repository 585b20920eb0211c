package com.cydato.core.replication;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.util.Preconditions;
import com.cydato.core.engine.EventLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies committed Raft log entries to the EventLog.
 *
 * <p>This is the bridge between consensus and storage. Once an entry is committed
 * by the Raft cluster (replicated to a quorum), the state machine appends the
 * events to the local EventLog and updates the commit offset.
 *
 * <h3>Guarantees:</h3>
 * <ul>
 *   <li>Entries at or below lastAppliedIndex are skipped, so a re-delivered entry is not applied twice.</li>
 * </ul>
 *
 * <h3>Failure handling:</h3>
 * If apply() fails for an entry, a {@link RaftApplyException} is thrown and the
 * lastAppliedIndex is NOT advanced.
 */
public class RaftStateMachine {

    private static final Logger log = LoggerFactory.getLogger(RaftStateMachine.class);

    private final EventLog eventLog;

    /** Index of the last log entry that was applied to the EventLog */
    private final AtomicLong lastAppliedIndex = new AtomicLong(-1);

    /** Term of the last applied entry */
    private final AtomicLong lastAppliedTerm = new AtomicLong(0);

    /** Per-partition offset mapping: "topic:partition" → latest EventLog offset */
    private final ConcurrentHashMap<String, AtomicLong> commitOffsets = new ConcurrentHashMap<>();

    /** Total events applied */
    private final AtomicLong totalEventsApplied = new AtomicLong(0);

    /** Total batches applied */
    private final AtomicLong totalBatchesApplied = new AtomicLong(0);

    /** Index of an entry whose events were only partly appended, and the offsets appended so far */
    private long partialIndex = -1;
    private List<Long> partialOffsets = List.of();

    public RaftStateMachine(EventLog eventLog) {
        this.eventLog = Preconditions.requireNonNull(eventLog, "eventLog");
    }

    /**
     * Applies a single committed Raft log entry to the EventLog.
     *
     * <p>All events in the batch are appended in order. The returned offsets
     * correspond one-to-one with the events in the entry.
     *
     * @param entry the committed Raft entry
     * @return the assigned EventLog offsets for each event in the batch
     */
    public List<Long> apply(RaftLogEntry entry) {
        Preconditions.requireNonNull(entry, "entry");

        // Idempotency check — skip already-applied entries
        if (entry.index() <= lastAppliedIndex.get()) {
            log.debug("Skipping already-applied entry at index {} (last applied: {})",
                    entry.index(), lastAppliedIndex.get());
            return List.of();
        }

        // No-op entries don't have events
        if (entry.isNoOp()) {
            lastAppliedIndex.set(entry.index());
            lastAppliedTerm.set(entry.term());
            totalBatchesApplied.incrementAndGet();
            return List.of();
        }

        String topic = entry.topic();
        int partition = entry.partition();
        List<StreamEvent> events = entry.events();

        // Append each event to the EventLog
        List<Long> offsets = new ArrayList<>(events.size());
        if (entry.index() == partialIndex) {
            offsets.addAll(partialOffsets);
        }
        for (StreamEvent event : events.subList(offsets.size(), events.size())) {
            try {
                CompletableFuture<Long> future = eventLog.append(topic, partition, event);
                // join blocks until the EventLog assigns the offset, so apply is synchronous and
                // events are appended strictly in order.
                long offset = future.join();
                offsets.add(offset);
            } catch (Exception e) {
                log.error("Failed to apply event {} from Raft entry {} to {}/{}",
                        event.getId(), entry.index(), topic, partition, e);
                partialIndex = entry.index();
                partialOffsets = new ArrayList<>(offsets);
                // Re-throw so the entry is not marked as applied
                throw new RaftApplyException("Failed to apply batch at index " + entry.index(), e);
            }
        }

        // Update tracking state
        lastAppliedIndex.set(entry.index());
        lastAppliedTerm.set(entry.term());
        totalEventsApplied.addAndGet(events.size());
        totalBatchesApplied.incrementAndGet();

        // Track per-partition offsets
        String partKey = topic + ":" + partition;
        // The key has the form "topic:partition", such as "orders:3". The value is overwritten
        // with the last offset of this batch.
        commitOffsets.computeIfAbsent(partKey, k -> new AtomicLong(-1))
                .set(offsets.get(offsets.size() - 1));

        log.debug("Applied Raft entry {} (term={}, batch={} events) to {}/{}. Offsets: [{}, {}]",
                entry.index(), entry.term(), events.size(), topic, partition,
                offsets.get(0), offsets.get(offsets.size() - 1));

        return offsets;
    }

    // ========================================================================
    // Accessors
    // ========================================================================

    public long getLastAppliedIndex() { return lastAppliedIndex.get(); }
    public long getLastAppliedTerm() { return lastAppliedTerm.get(); }
    public long getTotalEventsApplied() { return totalEventsApplied.get(); }
    public long getTotalBatchesApplied() { return totalBatchesApplied.get(); }

    /**
     * Returns the latest committed EventLog offset for a topic/partition,
     * or -1 if none has been applied.
     */
    public long getCommitOffset(String topic, int partition) {
        // Must match the key format built in apply.
        String key = topic + ":" + partition;
        AtomicLong offset = commitOffsets.get(key);
        return offset != null ? offset.get() : -1;
    }

    /**
     * Exception thrown when applying a Raft entry to the EventLog fails.
     */
    public static class RaftApplyException extends RuntimeException {
        public RaftApplyException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
