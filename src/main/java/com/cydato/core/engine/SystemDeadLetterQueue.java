/*
 * Stores events that could not be handled, or bytes that could not be decoded, as new events on
 * partition 0 of a one-partition topic named __dlq, with headers for source topic, source
 * partition, error message, cause class and routing time. Both route methods first make sure the
 * topic exists, creating it once under a lock, then append and wait for the append to finish
 * before returning. Exceptions along the way are counted and logged rather than thrown, and
 * separate counters track successes and failures. read serves the stored entries from a given
 * offset and returns an empty list until the topic exists.
 */
package com.cydato.core.engine;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.observability.DistributedTracer;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System-level dead-letter queue that captures poisoned events, such as events
 * whose handlers threw, or raw payloads that could not be processed.
 *
 * <p>The offending event is routed to this dedicated system partition instead
 * of being dropped silently.</p>
 *
 * <p>The DLQ topic is named {@code "__dlq"} and lives on partition 0 of the
 * {@link EventLog}, making it available for replay or inspection.</p>
 *
 * <p><b>Thread-safety:</b> topic creation is guarded; appends go through the
 * underlying {@link EventLog}.</p>
 *
 * @see EventLog#append(String, int, StreamEvent)
 */
public class SystemDeadLetterQueue {

    private static final Logger log = LoggerFactory.getLogger(SystemDeadLetterQueue.class);

    /** The reserved topic name for system dead-letter events. */
    public static final String DLQ_TOPIC = "__dlq";

    /** Partition used by the DLQ — always partition 0. */
    private static final int DLQ_PARTITION = 0;

    /** Number of partitions for the DLQ topic. */
    private static final int DLQ_PARTITION_COUNT = 1;

    private final EventLog eventLog;
    /**
     * Set once the topic is known to exist, whether found or created; after that, route skips the
     * lock and read skips topicExists.
     */
    private final AtomicBoolean topicInitialized = new AtomicBoolean(false);
    /**
     * Incremented only after an append has completed; every caught exception goes to
     * totalRoutingFailed instead.
     */
    private final AtomicLong totalRouted  = new AtomicLong(0);
    private final AtomicLong totalRoutingFailed = new AtomicLong(0);

    /**
     * Constructs a DLQ backed by the given {@link EventLog}.
     *
     * @param eventLog the event log used for persistence (must not be null)
     */
    public SystemDeadLetterQueue(EventLog eventLog) {
        this.eventLog = Objects.requireNonNull(eventLog, "eventLog must not be null");
    }

    /**
     * Routes a poisoned event to the system DLQ, enriched with diagnostic metadata.
     *
     * <p>Enrichment headers: source topic, source partition, error message,
     * cause class name and routing timestamp, all as strings.</p>
     *
     * @param originalEvent the event that caused the failure (must not be null)
     * @param sourceTopic       the topic the event was consumed from
     * @param sourcePartition   the partition the event was consumed from
     * @param errorMessage      human-readable description of the failure
     * @param cause             the throwable that caused the failure (may be null)
     */
    public void route(StreamEvent originalEvent,
                      String sourceTopic,
                      int sourcePartition,
                      String errorMessage,
                      Throwable cause) {
        try {
            // If topic creation throws, the failure is counted in the catch below and the next
            // call tries again.
            ensureTopicExists();

            // The copy keeps the original key and payload, continues the original's trace under
            // the name dlq, and then adds source and error headers; a null message becomes an
            // empty string and a null cause is recorded as none.
            StreamEvent dlqEvent = StreamEvent.builder()
                    .id("dlq-" + originalEvent.getId())
                    .topic(DLQ_TOPIC)
                    .type("DeadLetterEvent")
                    .key(originalEvent.getKey())
                    .payloadDirect(originalEvent.payloadDirect())
                    .headers(DistributedTracer.continueTrace(originalEvent.getHeaders(), "dlq"))
                    .header(DlqManager.HEADER_SOURCE_TOPIC, sourceTopic)
                    .header(DlqManager.HEADER_SOURCE_PARTITION, String.valueOf(sourcePartition))
                    .header(DlqManager.HEADER_ERROR_MESSAGE, errorMessage != null ? errorMessage : "")
                    .header(DlqManager.HEADER_ERROR_CLASS, cause != null ? cause.getClass().getName() : "none")
                    .header(DlqManager.HEADER_TIMESTAMP, String.valueOf(System.currentTimeMillis()))
                    .timestampEpochMillis(System.currentTimeMillis())
                    .partition(DLQ_PARTITION)
                    .build();

            // join blocks the caller until the append finishes, so a failed append lands in the
            // catch below before totalRouted is incremented.
            eventLog.append(DLQ_TOPIC, DLQ_PARTITION, dlqEvent).join();
            totalRouted.incrementAndGet();
            log.debug("Routed event {} from {}/{} to DLQ: {}",
                    originalEvent.getId(), sourceTopic, sourcePartition, errorMessage);
        } catch (Exception e) {
            // Any Exception, whether from topic creation, building the event or join, is counted
            // and logged and never rethrown, so the caller's handler loop carries on.
            totalRoutingFailed.incrementAndGet();
            log.warn("Failed to route event {} from {}/{} to DLQ: {}",
                    originalEvent.getId(), sourceTopic, sourcePartition, e.getMessage(), e);
        }
    }

    /**
     * Routes a raw-byte payload (without a {@link StreamEvent}) to the DLQ.
     * Useful when the payload cannot be deserialised.
     *
     * @param sourceTopic     topic the payload was consumed from
     * @param sourcePartition partition the payload was consumed from
     * @param payload         raw bytes of the failed payload
     * @param errorMessage    human-readable error description
     * @param cause           throwable (may be null)
     */
    public void route(String sourceTopic,
                      int sourcePartition,
                      byte[] payload,
                      String errorMessage,
                      Throwable cause) {
        try {
            ensureTopicExists();

            // With no source event, the id is random, no key or trace headers are set, and the raw
            // bytes become the payload.
            StreamEvent dlqEvent = StreamEvent.builder()
                    .id("dlq-" + UUID.randomUUID())
                    .topic(DLQ_TOPIC)
                    .type("DeadLetterEvent")
                    .payload(payload)
                    .header(DlqManager.HEADER_SOURCE_TOPIC, sourceTopic)
                    .header(DlqManager.HEADER_SOURCE_PARTITION, String.valueOf(sourcePartition))
                    .header(DlqManager.HEADER_ERROR_MESSAGE, errorMessage != null ? errorMessage : "")
                    .header(DlqManager.HEADER_ERROR_CLASS, cause != null ? cause.getClass().getName() : "none")
                    .header(DlqManager.HEADER_TIMESTAMP, String.valueOf(System.currentTimeMillis()))
                    .timestampEpochMillis(System.currentTimeMillis())
                    .partition(DLQ_PARTITION)
                    .build();

            eventLog.append(DLQ_TOPIC, DLQ_PARTITION, dlqEvent).join();
            totalRouted.incrementAndGet();
            log.debug("Routed raw payload from {}/{} to DLQ: {}",
                    sourceTopic, sourcePartition, errorMessage);
        } catch (Exception e) {
            totalRoutingFailed.incrementAndGet();
            log.warn("Failed to route raw payload from {}/{} to DLQ: {}",
                    sourceTopic, sourcePartition, e.getMessage(), e);
        }
    }

    /**
     * Reads events from the DLQ starting at the given offset.
     *
     * @param offset    the log offset to start reading from
     * @param maxEvents maximum number of events to return
     * @return list of DLQ events (empty if the DLQ topic does not exist)
     */
    public List<StreamEvent> read(long offset, int maxEvents) {
        // Until the flag is set, the log itself is asked whether the topic exists; afterwards that
        // check is skipped.
        if (!topicInitialized.get() && !eventLog.topicExists(DLQ_TOPIC)) {
            return List.of();
        }
        return eventLog.read(DLQ_TOPIC, DLQ_PARTITION, offset, maxEvents);
    }

    /**
     * Returns the total number of events successfully routed to the DLQ.
     */
    public long getTotalRouted() {
        return totalRouted.get();
    }

    /**
     * Returns the total number of DLQ routing failures.
     */
    public long getTotalRoutingFailed() {
        return totalRoutingFailed.get();
    }

    // ── Internal ─────────────────────────────────────────────────────────

    /**
     * Lazily creates the DLQ topic on first use.
     */
    private void ensureTopicExists() {
        // Lock-free fast path once the topic is confirmed.
        if (topicInitialized.get()) {
            return;
        }
        synchronized (this) {
            // Re-checked under the lock so that two first callers create the topic only once.
            if (topicInitialized.get()) {
                return;
            }
            if (!eventLog.topicExists(DLQ_TOPIC)) {
                // If this throws, the flag stays false and the exception reaches route's catch.
                eventLog.createTopic(DLQ_TOPIC, DLQ_PARTITION_COUNT);
                log.info("Created system DLQ topic '{}' with {} partition(s)",
                        DLQ_TOPIC, DLQ_PARTITION_COUNT);
            }
            // Set even when the topic was found rather than created, so later calls skip
            // topicExists.
            topicInitialized.set(true);
        }
    }
}
