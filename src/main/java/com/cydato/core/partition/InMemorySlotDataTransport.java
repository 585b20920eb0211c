/*
 * Moves a migrating slot's events between nodes in one JVM by appending them directly into the
 * target node's EventLog, found in a registry keyed by node id. A target must be registered before
 * it is used. Otherwise beginTransfer yields false, sendBatch yields 0 and getTargetLatestOffset
 * yields -1. beginTransfer makes sure partition number slot exists on the target, and sendBatch
 * then appends into that partition. Every returned future is already completed, and two counters
 * add up events and batches over all targets.
 */
package com.cydato.core.partition;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.EventLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory transport — sends events directly between
 * EventLog instances within the same JVM.
 */
public final class InMemorySlotDataTransport implements SlotDataTransport {

    private static final Logger log = LoggerFactory.getLogger(InMemorySlotDataTransport.class);

    /**
     * Node id to that node's EventLog, shared by all transfer methods; ConcurrentHashMap lets
     * registration and lookups run on different threads.
     */
    private final Map<String, EventLog> nodeEventLogs = new ConcurrentHashMap<>();
    private final AtomicLong totalEventsTransferred = new AtomicLong(0);
    private final AtomicLong totalBatchesSent = new AtomicLong(0);

    /**
     * Registers an EventLog for a specific node. Must be called before
     * using this transport for a migration targeting that node.
     */
    public void registerNode(String nodeId, EventLog eventLog) {
        nodeEventLogs.put(nodeId, eventLog);
        log.info("Registered node '{}' for slot data transfer", nodeId);
    }

    /**
     * Removes a node registration.
     */
    public void removeNode(String nodeId) {
        nodeEventLogs.remove(nodeId);
    }

    @Override
    public CompletableFuture<Boolean> beginTransfer(
            String targetNode, int slot, String topic, long finalOffset) {
        EventLog target = nodeEventLogs.get(targetNode);
        if (target == null) {
            log.warn("Target node '{}' not registered for slot data transfer", targetNode);
            return CompletableFuture.completedFuture(false);
        }

        // Ensure topic exists on target — expand partitions if needed
        if (!target.topicExists(topic)) {
            // Partitions are indexed from zero, so slot s needs s + 1 partitions. For example,
            // slot 7 creates or expands the topic to 8 partitions.
            target.createTopic(topic, slot + 1);
        } else if (target.getPartitionCount(topic) <= slot) {
            // Topic exists but doesn't have enough partitions for this slot
            target.updateTopic(topic, slot + 1);
            log.debug("Expanded topic '{}' on node '{}' to {} partitions for slot {}",
                topic, targetNode, slot + 1, slot);
        }

        log.debug("Begin transfer: slot {} → node '{}' (topic={}, finalOffset={})",
            slot, targetNode, topic, finalOffset);
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public CompletableFuture<Integer> sendBatch(
            String targetNode, int slot, String topic, List<StreamEvent> events, long fromOffset) {
        EventLog target = nodeEventLogs.get(targetNode);
        if (target == null) {
            log.warn("Target node '{}' not registered, cannot send batch", targetNode);
            return CompletableFuture.completedFuture(0);
        }

        // Appends stop at the first failure, and later events in the batch are not tried. With 10
        // events and the 4th append throwing, written ends at 3 and 3 is returned.
        int written = 0;
        for (StreamEvent event : events) {
            try {
                target.append(topic, slot, event);
                written++;
            } catch (Exception e) {
                log.error("Failed to append event to target '{}' slot {}: {}",
                    targetNode, slot, e.getMessage());
                break;
            }
        }

        // Counted even for a partial or empty batch; an empty list still adds one to the batch
        // count.
        totalEventsTransferred.addAndGet(written);
        totalBatchesSent.incrementAndGet();

        // fromOffset is used only in this log line.
        log.debug("Sent batch: {} events to node '{}' slot {} (fromOffset={})",
            written, targetNode, slot, fromOffset);
        return CompletableFuture.completedFuture(written);
    }

    @Override
    public CompletableFuture<Boolean> completeTransfer(String targetNode, int slot) {
        // Nothing is sent to the target, and true is returned even for an unregistered node.
        log.debug("Transfer complete: slot {} → node '{}'", slot, targetNode);
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public CompletableFuture<Long> getTargetLatestOffset(String targetNode, int slot, String topic) {
        EventLog target = nodeEventLogs.get(targetNode);
        if (target == null) {
            // Same -1 sentinel as the interface default, used for both an unknown node and a
            // missing topic.
            return CompletableFuture.completedFuture(-1L);
        }
        if (!target.topicExists(topic)) {
            return CompletableFuture.completedFuture(-1L);
        }
        // The slot number is used directly as the partition index, matching sendBatch.
        long latest = target.getLatestOffset(topic, slot);
        return CompletableFuture.completedFuture(latest);
    }

    // ── Observability ──────────────────────────────────────────

    public long getTotalEventsTransferred() { return totalEventsTransferred.get(); }
    public long getTotalBatchesSent() { return totalBatchesSent.get(); }
    public int registeredNodeCount() { return nodeEventLogs.size(); }
}
