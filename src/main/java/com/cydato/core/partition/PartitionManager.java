package com.cydato.core.partition;

import com.cydato.common.util.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Partition management supporting two modes:
 *
 * <ul>
 *   <li><b>Static</b> (default) — fixed partition count with hash-then-modulo routing.</li>
 *   <li><b>Elastic</b> — slot-based routing via {@link SlotManager}.
 *       Keys map to stable hash slots.</li>
 * </ul>
 */
public class PartitionManager {

    private static final Logger log = LoggerFactory.getLogger(PartitionManager.class);

    private final int defaultPartitions;
    private final SlotManager slotManager;

    /**
     * Creates a manager in static mode with a fixed partition count.
     */
    public PartitionManager(int defaultPartitions) {
        this.defaultPartitions = Preconditions.requirePositive(defaultPartitions, "defaultPartitions");
        // A null slot manager marks static mode permanently.
        this.slotManager = null;
        log.info("PartitionManager created in static mode with {} default partitions", defaultPartitions);
    }

    /**
     * Creates a manager in elastic mode with slot-based routing.
     *
     * @param defaultPartitions default partition count for non-elastic topics
     * @param slotManager       the slot manager for hash-slot routing
     */
    public PartitionManager(int defaultPartitions, SlotManager slotManager) {
        this.defaultPartitions = Preconditions.requirePositive(defaultPartitions, "defaultPartitions");
        this.slotManager = Preconditions.requireNonNull(slotManager, "slotManager");
        log.info("PartitionManager created in elastic slot mode with {} default partitions", defaultPartitions);
    }

    /**
     * Determines the partition for a given key and total partition count.
     *
     * <p>In elastic mode (slot manager active), the key's hash slot is returned
     * as the partition. In static mode, falls back to hash-modulo routing.
     *
     * @param key           the routing key
     * @param numPartitions the total number of partitions (used in static mode)
     * @return the partition ID (non-negative)
     */
    public int partitionForKey(String key, int numPartitions) {
        // numPartitions is validated in both modes but only used for static routing.
        Preconditions.requirePositive(numPartitions, "numPartitions");

        // A slot manager that exists but is not yet initialized still routes statically.
        if (slotManager != null && slotManager.isInitialized()) {
            int slot = HashSlot.slotForKey(key);
            // The partition is implicitly the slot (partitions are per-slot, not per-partition)
            log.debug("Elastic partition for key '{}': slot {}", key, slot);
            // The slot number is returned as is, without reference to numPartitions.
            return slot;
        }

        // Static mode: hash-modulo routing
        int partition;
        if (key == null || key.isEmpty()) {
            // Keyless events go to a partition chosen by thread id, so one thread always hits the
            // same partition and different threads spread out. Thread ids are non-negative, so the
            // result is in range.
            partition = (int) (Thread.currentThread().threadId() % numPartitions);
        } else {
            // The remainder lies strictly between -numPartitions and numPartitions, so abs is
            // always in range. For example, hash -7 with 4 partitions gives -3, then 3.
            partition = Math.abs(HashSlot.murmurHash2(key) % numPartitions);
        }

        log.debug("Static partition for key '{}': partition {} (of {})", key, partition, numPartitions);
        return partition;
    }

    /**
     * Convenience overload using the default partition count.
     */
    public int partitionForKey(String key) {
        return partitionForKey(key, defaultPartitions);
    }

    /**
     * Returns the owner node for a given key in elastic mode.
     *
     * @param key the routing key
     * @return the node ID that owns the key's hash slot
     * @throws IllegalStateException if elastic mode is not active
     */
    public String ownerForKey(String key) {
        // Fails when the manager was built in static mode or the slot manager is not initialized.
        Preconditions.requireState(slotManager != null && slotManager.isInitialized(),
            "Elastic slot mode not active");
        String owner = slotManager.ownerForKey(key);
        log.debug("Owner for key '{}': {}", key, owner);
        return owner;
    }

    /**
     * Returns true if this manager is in elastic slot mode.
     */
    public boolean isElasticMode() {
        return slotManager != null && slotManager.isInitialized();
    }

    /**
     * Returns the slot manager, or null if not in elastic mode.
     */
    public SlotManager getSlotManager() {
        return slotManager;
    }

    /**
     * Returns the default partition count.
     */
    public int getDefaultPartitions() {
        return defaultPartitions;
    }
}
