package com.cydato.core.replication;

import com.cydato.common.event.StreamEvent;

import java.util.List;

/**
 * A single entry in the Raft replicated log. Each entry carries a batch of events
 * destined for a specific topic-partition, along with Raft metadata (term and index).
 *
 * <p>Entries are immutable once created.
 *
 * @param term      the leader's term when this entry was created
 * @param index     the position of this entry in the log (non-negative)
 * @param topic     target topic name
 * @param partition target partition number
 * @param events    immutable list of stream events to replicate
 * @param timestamp creation timestamp in epoch milliseconds
 */
public record RaftLogEntry(
        long term,
        long index,
        String topic,
        int partition,
        List<StreamEvent> events,
        long timestamp
) {

    /**
     * A term and index of 0 are accepted. Topic and partition are not checked.
     */
    public RaftLogEntry {
        if (term < 0) throw new IllegalArgumentException("term must be >= 0");
        if (index < 0) throw new IllegalArgumentException("index must be >= 0");
        if (events == null) throw new IllegalArgumentException("events must not be null");
        // Copies the list so later changes to the caller's list don't reach the entry. List.copyOf
        // also rejects null elements with a NullPointerException.
        events = List.copyOf(events);
    }

    /**
     * Returns the number of events in this entry (batch size).
     */
    public int batchSize() {
        return events.size();
    }

    /**
     * Returns true if this is a no-op entry (no events).
     */
    public boolean isNoOp() {
        // Any entry with an empty event list counts, not only entries built by noOp.
        return events.isEmpty();
    }

    /**
     * Creates a log entry with the given parameters and the current timestamp.
     */
    public static RaftLogEntry of(long term, long index, String topic, int partition,
                                   List<StreamEvent> events) {
        return new RaftLogEntry(term, index, topic, partition, events, System.currentTimeMillis());
    }

    /**
     * Creates a no-op log entry with no events and the current timestamp.
     */
    public static RaftLogEntry noOp(long term, long index) {
        // Fixed topic and partition 0. isNoOp relies only on the empty event list, not on this
        // topic.
        return new RaftLogEntry(term, index, "__raft_noop", 0, List.of(), System.currentTimeMillis());
    }
}
