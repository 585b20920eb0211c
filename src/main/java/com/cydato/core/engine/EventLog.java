package com.cydato.core.engine;

import com.cydato.common.event.StreamEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Abstraction over the append-only event log.
 */
public interface EventLog {

    /**
     * Append an event to the log. Returns the assigned offset.
     */
    CompletableFuture<Long> append(String topic, int partition, StreamEvent event);

    /**
     * Read events starting at the given offset.
     */
    List<StreamEvent> read(String topic, int partition, long fromOffset, int maxEvents);

    /**
     * Get the latest offset in a partition.
     */
    long getLatestOffset(String topic, int partition);

    /**
     * Create a new topic with the given number of partitions.
     */
    void createTopic(String topic, int partitions);

    /**
     * Create a topic with explicit configuration.
     */
    default void createTopic(String topic, int partitions, TopicConfig config) {
        // Default drops the config and creates the topic from name and partition count only.
        createTopic(topic, partitions);
    }

    /**
     * Get the configuration for a topic.
     */
    default TopicConfig getTopicConfig(String topic) {
        // Returns the same defaults for every topic, whether or not it exists.
        return TopicConfig.defaults();
    }

    /**
     * Update the configuration for a topic (online).
     * Unsupported by default.
     */
    default void updateTopicConfig(String topic, TopicConfig config) {
        throw new UnsupportedOperationException("updateTopicConfig not supported by " + getClass().getSimpleName());
    }

    /**
     * Check if a topic exists.
     */
    boolean topicExists(String topic);

    /**
     * Get the number of partitions for a topic.
     */
    int getPartitionCount(String topic);

    /**
     * Get all topic names.
     */
    Set<String> getTopics();

    /**
     * Update a topic to have a new partition count.
     */
    void updateTopic(String topic, int newPartitions);

    /**
     * Ensure a topic-partition exists, creating/expanding as needed.
     */
    default void ensureTopicPartition(String topic, int partition) {
        // partition is a zero-based index, so the topic needs partition + 1 partitions. Example:
        // partition 3 on a missing topic creates 4. A topic is only ever grown here, never shrunk.
        if (!topicExists(topic)) {
            createTopic(topic, partition + 1);
        } else if (getPartitionCount(topic) <= partition) {
            updateTopic(topic, partition + 1);
        }
    }

    /**
     * Delete a topic.
     *
     * @param topic the topic name
     * @param deleteData if true, also delete the persisted data
     */
    void deleteTopic(String topic, boolean deleteData);

    /**
     * Evict all events before the given offset from a partition.
     *
     * @param topic the topic name
     * @param partition partition index
     * @param beforeOffset evict all offsets &lt; this value
     * @return number of events evicted
     */
    int evictBefore(String topic, int partition, long beforeOffset);

    /**
     * Returns the base offset of the given partition (oldest retained).
     */
    long getBaseOffset(String topic, int partition);

    /**
     * Returns the physical size of the partition's storage (in bytes).
     */
    long getPartitionSizeBytes(String topic, int partition);

    /**
     * Batch append events to the log. Returns list of assigned offsets.
     *
     * <p>Implementations may optimize this for high throughput:
     * <ul>
     *   <li>Serialize all events before acquiring locks</li>
     *   <li>Allocate contiguous offsets in one atomic operation</li>
     *   <li>Write all events sequentially to the segment file</li>
     *   <li>Update index/offset pointer once at the end</li>
     * </ul>
     *
     * @param topic      topic name
     * @param partition  partition number
     * @param events     batch of events to append
     * @return list of offsets for each event in the batch (in order)
     */
    default CompletableFuture<List<Long>> appendBatch(String topic, int partition,
                                                      List<StreamEvent> events) {
        // Fallback: append each event individually
        List<Long> offsets = new ArrayList<>(events.size());
        // This fallback is not atomic: events before the one that fails stay appended, later ones
        // are not attempted, and the returned future is failed. Each append is waited on in turn,
        // so the call blocks until all are done.
        for (StreamEvent event : events) {
            try {
                long offset = append(topic, partition, event).join();
                offsets.add(offset);
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        return CompletableFuture.completedFuture(offsets);
    }

    /**
     * Append a FlatEventBatch directly.
     * Returns the base offset assigned to the batch, or -1 if nothing was appended.
     *
     * <p>Default implementation allocates StreamEvent objects (fallback).
     *
     * @param topic       topic name
     * @param partition   partition number
     * @param flatBatch   batch to append
     * @return base offset assigned
     */
    default long appendFlatBatch(String topic, int partition, FlatEventBatch flatBatch) {
        // Fallback: convert to StreamEvents
        int count = flatBatch.size();
        List<StreamEvent> events = new ArrayList<>(count);
        byte[] payloadBuf = flatBatch.payloadBuffer();
        for (int i = 0; i < count; i++) {
            // Each payload is copied out of the shared buffer, so later reuse of the batch cannot
            // change the bytes handed to the builder.
            byte[] payload = new byte[flatBatch.payloadLength(i)];
            System.arraycopy(payloadBuf, flatBatch.payloadOffset(i), payload, 0, payload.length);
            // The ids "flat-0", "flat-1", and so on restart with every batch, so they are not
            // unique across batches.
            events.add(StreamEvent.builder()
                    .id("flat-" + i)
                    .topic(topic)
                    .type("FlatEvent")
                    .payloadDirect(payload)
                    .timestampEpochMillis(flatBatch.timestamp(i))
                    .partition(partition)
                    .build());
        }
        List<Long> offsets = appendBatch(topic, partition, events).join();
        // Set the offsets on the flat batch
        if (!offsets.isEmpty()) {
            // Assumes appendBatch assigned consecutive offsets, since only the first is used. An
            // empty batch leaves its offsets untouched and returns -1.
            flatBatch.setOffsetsSequential(offsets.get(0));
        }
        return offsets.isEmpty() ? -1L : offsets.get(0);
    }

    /**
     * Flush any locally buffered data to storage.
     */
    default void flush() throws IOException {
        // No-op by default
    }

    /**
     * Append a slice of a FlatEventBatch, selected by indices, to a partition.
     *
     * <p>Default implementation constructs a temporary FlatEventBatch containing
     * only the sliced indices and delegates to appendFlatBatch.
     *
     * @param topic    target topic
     * @param partition target partition
     * @param srcBatch the source FlatEventBatch
     * @param indices  array of indices in srcBatch for this slice (each index represents one row)
     * @param indicesOffset starting index in the indices array
     * @param count    number of rows to append
     * @return base offset assigned, or 0 if count is not positive
     */
    default long appendFlatBatchSlice(String topic, int partition,
                                      FlatEventBatch srcBatch,
                                      int[] indices, int indicesOffset, int count) {
        // An empty slice returns 0, unlike appendFlatBatch, which returns -1 when nothing is
        // appended.
        if (count <= 0) return 0L;
        // Compute payload length for this slice to allocate a matching buffer
        int payloadBytes = 0;
        for (int k = 0; k < count; k++) {
            // Lengths are summed first so the temporary buffer is allocated once at the exact
            // size. Example: rows of 10, 0 and 25 bytes give 35.
            payloadBytes += srcBatch.payloadLength(indices[indicesOffset + k]);
        }

        // At least 1 byte, so a slice whose payloads are all empty still gets a positive buffer
        // size.
        FlatEventBatch tmp = new FlatEventBatch(count, Math.max(payloadBytes, 1));
        byte[] src = srcBatch.payloadBuffer();
        for (int k = 0; k < count; k++) {
            int i = indices[indicesOffset + k];
            // Keeps each row's timestamp and key hash but assigns the target partition. Offsets
            // are later set on the copy, not on srcBatch.
            tmp.add(srcBatch.timestamp(i), srcBatch.keyHash(i), partition, src, srcBatch.payloadOffset(i), srcBatch.payloadLength(i));
        }
        return appendFlatBatch(topic, partition, tmp);
    }

    /**
     * Append a FlatEventBatch at a pre-assigned leader base offset.
     *
     * <p>Default falls back to regular appendFlatBatch, ignoring the leader offset.
     *
     * @param topic            topic name
     * @param partition        partition number
     * @param flatBatch        batch to append
     * @param leaderBaseOffset pre-assigned base offset from the leader (unused in default impl)
     * @return base offset assigned locally
     */
    default long appendFlatBatchAtOffset(String topic, int partition,
                                          FlatEventBatch flatBatch,
                                          long leaderBaseOffset) {
        // The leader offset is ignored, so locally assigned offsets can differ from the leader's.
        return appendFlatBatch(topic, partition, flatBatch);
    }
}
