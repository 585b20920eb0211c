package com.cydato.core.engine;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.observability.DistributedTracer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dead Letter Queue (DLQ) manager.
 *
 * <p><b>Overview:</b> The DLQ captures events that failed processing. Each DLQ
 * entry wraps the original event with error metadata (topic, partition, error
 * message, timestamp). Entries are stored in a dedicated internal topic
 * ({@code __dlq}) and can be inspected, replayed, or purged by operators.
 *
 * <h3>Wire format</h3>
 * <p>Each DLQ entry is a {@link StreamEvent} with:
 * <ul>
 *   <li>{@code payload} — original event payload (as-is, no wrapper)</li>
 *   <li>{@code headers["dlq.source.topic"]} — original topic name</li>
 *   <li>{@code headers["dlq.source.partition"]} — original partition number</li>
 *   <li>{@code headers["dlq.error.message"]} — failure error message</li>
 *   <li>{@code headers["dlq.error.class"]} — exception class name</li>
 *   <li>{@code headers["dlq.timestamp"]} — epoch millis when DLQ'd</li>
 * </ul>
 */
public final class DlqManager {

    private static final Logger log = LoggerFactory.getLogger(DlqManager.class);

    /** Internal DLQ topic name */
    private static final String DLQ_TOPIC = "__dlq";

    /** Header keys for DLQ metadata */
    static final String HEADER_SOURCE_TOPIC = "dlq.source.topic";
    static final String HEADER_SOURCE_PARTITION = "dlq.source.partition";
    static final String HEADER_ERROR_MESSAGE = "dlq.error.message";
    static final String HEADER_ERROR_CLASS = "dlq.error.class";
    static final String HEADER_TIMESTAMP = "dlq.timestamp";

    private final EventLog eventLog;

    // ── Metrics ──────────────────────────────────────────────────────
    private final AtomicLong totalInspections = new AtomicLong();
    private final AtomicLong totalReplayed = new AtomicLong();
    private final AtomicLong totalReplayFailed = new AtomicLong();
    private final AtomicLong totalPurged = new AtomicLong();

    public DlqManager(EventLog eventLog) {
        // The DLQ is created with a single partition, and every read, write and eviction below
        // uses partition 0.
        this.eventLog = Objects.requireNonNull(eventLog, "eventLog");

        // Ensure DLQ topic exists
        if (!eventLog.topicExists(DLQ_TOPIC)) {
            eventLog.createTopic(DLQ_TOPIC, 1);
        }
    }

    // ── Inspection ───────────────────────────────────────────────────

    /** Represents a single DLQ entry with parsed metadata. */
    public record DlqEntry(
            long offset,
            String sourceTopic,
            int sourcePartition,
            String errorMessage,
            String errorClass,
            long timestampMs,
            byte[] payload
    ) {
    }

    /**
     * Inspect DLQ entries starting from the given offset.
     *
     * @param fromOffset starting offset in the DLQ
     * @param maxEvents  maximum entries to return
     * @return list of parsed DLQ entries
     */
    public List<DlqEntry> inspect(long fromOffset, int maxEvents) {
        totalInspections.incrementAndGet();

        List<StreamEvent> events = eventLog.read(DLQ_TOPIC, 0, fromOffset, maxEvents);
        List<DlqEntry> entries = new ArrayList<>(events.size());

        for (StreamEvent e : events) {
            entries.add(toDlqEntry(e));
        }

        return entries;
    }

    /**
     * Inspect DLQ entries for a specific source topic.
     *
     * @param sourceTopic filter to this source topic
     * @param fromOffset  start offset
     * @param maxEvents   max entries
     * @return filtered DLQ entries
     */
    public List<DlqEntry> inspectBySourceTopic(String sourceTopic,
                                               long fromOffset, int maxEvents) {
        // Read extra to account for filtering
        List<DlqEntry> all = inspect(fromOffset, maxEvents * 5);
        // The scan window is fixed at maxEvents × 5 entries, so a result shorter than maxEvents
        // does not prove there are no later matches.
        return all.stream()
                .filter(e -> sourceTopic.equals(e.sourceTopic()))
                .limit(maxEvents)
                .toList();
    }

    /**
     * Get the current DLQ depth (retained entries) from the base and latest offsets.
     *
     * @return number of retained DLQ entries
     */
    public long depth() {
        long latest = eventLog.getLatestOffset(DLQ_TOPIC, 0);
        long base = eventLog.getBaseOffset(DLQ_TOPIC, 0);
        // The range is inclusive, so base 10 and latest 14 give 5 entries. The clamp keeps the
        // depth non-negative when latest is below base.
        return Math.max(0, latest - base + 1);
    }

    // ── Replay ───────────────────────────────────────────────────────

    /**
     * Replay a single DLQ entry back to its source topic and partition.
     *
     * @param dlqOffset the DLQ offset to replay
     * @return true if the replay was successful
     */
    public boolean replay(long dlqOffset) {
        // Read the DLQ entry
        List<StreamEvent> events = eventLog.read(DLQ_TOPIC, 0, dlqOffset, 1);
        // A missing offset returns false without counting a replay failure.
        if (events.isEmpty()) {
            log.warn("DLQ replay: no event at offset {}", dlqOffset);
            return false;
        }

        StreamEvent dlqEvent = events.get(0);
        DlqEntry entry = toDlqEntry(dlqEvent);

        // toDlqEntry maps an absent source-topic header to "", so this check rejects entries
        // written without DLQ metadata.
        if (entry.sourceTopic() == null || entry.sourceTopic().isEmpty()) {
            log.error("DLQ replay: event at offset {} has no source topic metadata", dlqOffset);
            totalReplayFailed.incrementAndGet();
            return false;
        }

        // Construct a fresh StreamEvent targeting the original topic
        try {
            // The replay gets an id suffix and the current time. The dlq.* headers are not passed
            // to the builder, so only the payload and type are carried over.
            StreamEvent replayEvent = StreamEvent.builder()
                    .id(dlqEvent.getId() + "-replay")
                    .topic(entry.sourceTopic())
                    .type(dlqEvent.getType())
                    .payload(dlqEvent.getPayload())
                    .timestampEpochMillis(System.currentTimeMillis())
                    .partition(entry.sourcePartition())
                    .build();

            // join blocks until the append completes; a failed append surfaces as an exception and
            // is counted below.
            eventLog.append(entry.sourceTopic(), entry.sourcePartition(), replayEvent).join();
            totalReplayed.incrementAndGet();

            log.info("DLQ replay: offset={} → {}:{}",
                    dlqOffset, entry.sourceTopic(), entry.sourcePartition());
            return true;

        } catch (Exception e) {
            totalReplayFailed.incrementAndGet();
            log.error("DLQ replay failed: offset={}, error={}", dlqOffset, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Replay a range of DLQ entries.
     *
     * @param fromOffset start DLQ offset (inclusive)
     * @param toOffset   end DLQ offset (inclusive)
     * @return number of entries successfully replayed
     */
    public int replayRange(long fromOffset, long toOffset) {
        int replayed = 0;
        // Both ends are inclusive. Each offset is read and replayed on its own, and a missing or
        // failing one does not stop the loop.
        for (long offset = fromOffset; offset <= toOffset; offset++) {
            if (replay(offset)) {
                replayed++;
            }
        }
        log.info("DLQ replay range: [{}, {}] → {} replayed", fromOffset, toOffset, replayed);
        return replayed;
    }

    // ── Purge ────────────────────────────────────────────────────────

    /**
     * Purge DLQ entries older than the given offset.
     * Uses the {@code evictBefore} method on the EventLog.
     *
     * @param beforeOffset purge all entries with offset &lt; this value
     * @return number of entries purged
     */
    public int purge(long beforeOffset) {
        // Counts what the log reports as evicted, not beforeOffset minus the base offset.
        int purged = eventLog.evictBefore(DLQ_TOPIC, 0, beforeOffset);
        totalPurged.addAndGet(purged);
        log.info("DLQ purge: beforeOffset={}, purged={}", beforeOffset, purged);
        return purged;
    }

    /**
     * Purge DLQ entries older than the given age.
     * Scans the DLQ to find the offset boundary, then evicts.
     *
     * @param maxAgeMs maximum age in milliseconds (entries older than this are purged)
     * @return number of entries purged
     */
    public int purgeOlderThan(long maxAgeMs) {
        // Entries stamped before now minus maxAgeMs count as old. Example: maxAgeMs 60000 purges
        // entries older than one minute.
        long cutoffEpoch = System.currentTimeMillis() - maxAgeMs;

        // Scan the leading entries that are too old to find the purge boundary
        List<StreamEvent> events = eventLog.read(DLQ_TOPIC, 0, 0, 10000);
        long purgeBeforeOffset = -1;

        // Stops at the first recent entry, relying on offset order matching timestamp order; route
        // stamps each entry with the time of its append. Only the first 10000 entries read from
        // offset 0 are scanned, and the event timestamp is used rather than the dlq.timestamp
        // header.
        for (StreamEvent e : events) {
            if (e.getTimestampEpochMillis() < cutoffEpoch) {
                // Example: if offsets 0, 1 and 2 are old and offset 3 is recent, the boundary
                // becomes 3 and offsets 0 to 2 are evicted.
                purgeBeforeOffset = e.getOffset() + 1; // purge up to and including this
            } else {
                break; // stop at the first entry that is recent enough
            }
        }

        // Still -1 when nothing was read or the first scanned entry is recent.
        if (purgeBeforeOffset <= 0) {
            return 0;
        }

        return purge(purgeBeforeOffset);
    }

    // ── Route (write to DLQ) ────────────────────────────────────────

    /**
     * Route a failed event to the DLQ.
     *
     * @param originalEvent the failed event
     * @param sourceTopic   topic the event came from
     * @param sourcePartition partition the event was consumed from
     * @param errorMessage  human-readable error description
     * @param errorClass    fully qualified exception class name
     */
    public void route(StreamEvent originalEvent, String sourceTopic, int sourcePartition,
                      String errorMessage, String errorClass) {
        // LinkedHashMap keeps the headers in the order written here.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(HEADER_SOURCE_TOPIC, sourceTopic);
        headers.put(HEADER_SOURCE_PARTITION, String.valueOf(sourcePartition));
        // Null error fields are stored as "unknown"; on read, an absent header becomes "" instead.
        headers.put(HEADER_ERROR_MESSAGE, errorMessage != null ? errorMessage : "unknown");
        headers.put(HEADER_ERROR_CLASS, errorClass != null ? errorClass : "unknown");
        headers.put(HEADER_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        headers.putAll(DistributedTracer.continueTrace(originalEvent.getHeaders(), "dlq"));

        // The original payload is stored unwrapped, and the type records the source topic as
        // "dlq-" followed by its name.
        StreamEvent dlqEvent = StreamEvent.builder()
                .id(originalEvent.getId() + "-dlq")
                .topic(DLQ_TOPIC)
                .type("dlq-" + sourceTopic)
                .payload(originalEvent.getPayload())
                .timestampEpochMillis(System.currentTimeMillis())
                .partition(0)
                .headers(headers)
                .build();

        // Blocks until the DLQ append completes; a failed append reaches the caller as an
        // unchecked exception from join.
        eventLog.append(DLQ_TOPIC, 0, dlqEvent).join();
    }

    // ── Internal ─────────────────────────────────────────────────────

    private DlqEntry toDlqEntry(StreamEvent event) {
        // Events without headers parse as if every DLQ header were absent.
        Map<String, String> headers = event.getHeaders() != null
                ? event.getHeaders() : Map.of();

        // Absent fields get defaults: "" for strings, -1 for the partition, and the event's own
        // timestamp for the DLQ timestamp.
        return new DlqEntry(
                event.getOffset(),
                headers.getOrDefault(HEADER_SOURCE_TOPIC, ""),
                parseIntHeader(headers, HEADER_SOURCE_PARTITION, -1),
                headers.getOrDefault(HEADER_ERROR_MESSAGE, ""),
                headers.getOrDefault(HEADER_ERROR_CLASS, ""),
                parseLongHeader(headers, HEADER_TIMESTAMP, event.getTimestampEpochMillis()),
                event.getPayload()
        );
    }

    private int parseIntHeader(Map<String, String> headers, String key, int defaultVal) {
        String val = headers.get(key);
        if (val == null) return defaultVal;
        // A malformed value falls back to the default instead of throwing, so one bad header does
        // not fail a whole inspect or replay.
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    private long parseLongHeader(Map<String, String> headers, String key, long defaultVal) {
        String val = headers.get(key);
        if (val == null) return defaultVal;
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    // ── Metrics ──────────────────────────────────────────────────────

    public long getTotalInspections() { return totalInspections.get(); }
    public long getTotalReplayed() { return totalReplayed.get(); }
    public long getTotalReplayFailed() { return totalReplayFailed.get(); }
    public long getTotalPurged() { return totalPurged.get(); }
}
