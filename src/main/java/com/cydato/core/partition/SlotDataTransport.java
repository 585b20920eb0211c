package com.cydato.core.partition;

import com.cydato.common.event.StreamEvent;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Abstraction for transferring event data between nodes during slot migration.
 *
 * <p>Implementations handle the actual data movement for individual slots
 * between source and target nodes.
 */
public interface SlotDataTransport {

    /**
     * Called during BEGIN phase of migration to ensure the target
     * node has the topic and partition prepared.
     *
     * @param targetNode    target node ID
     * @param slot          the slot being migrated
     * @param topic         the topic name
     * @param finalOffset   the final offset to transfer up to
     * @return a future that completes when the target is ready
     */
    CompletableFuture<Boolean> beginTransfer(String targetNode, int slot, String topic, long finalOffset);

    /**
     * Transfers a batch of events to the target node.
     *
     * @param targetNode  target node ID
     * @param slot        the slot being transferred
     * @param topic       the topic name
     * @param events      the events to transfer
     * @param fromOffset  offset of the first event in the batch
     * @return a future with the number of events successfully transferred
     */
    CompletableFuture<Integer> sendBatch(String targetNode, int slot, String topic,
                                          List<StreamEvent> events, long fromOffset);

    /**
     * Signals completion of transfer for this slot.
     *
     * @param targetNode target node ID
     * @param slot       the slot that was transferred
     * @return a future completing when the target confirms completion
     */
    CompletableFuture<Boolean> completeTransfer(String targetNode, int slot);

    /**
     * Returns the latest offset in the given topic/partition on the target node.
     *
     * @param targetNode target node ID
     * @param slot       the partition/slot
     * @param topic      the topic name
     * @return the latest offset, or -1L if unavailable
     */
    default CompletableFuture<Long> getTargetLatestOffset(String targetNode, int slot, String topic) {
        // The default reports the offset as unavailable (-1). Any caller using it must cope with
        // never learning the target's position.
        return CompletableFuture.completedFuture(-1L);
    }
}
