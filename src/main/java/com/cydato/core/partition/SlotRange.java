package com.cydato.core.partition;

import java.io.Serializable;
import java.util.List;

/**
 * A contiguous range of hash slots [startSlot, endSlot] owned by a single node
 * with replica nodes for redundancy. Immutable once constructed.
 *
 * @param startSlot inclusive start of the range (0..16383)
 * @param endSlot   inclusive end of the range (0..16383)
 * @param owner     the node that currently owns this range
 * @param replicas  list of replica node IDs (for redundancy, may be empty)
 */
public record SlotRange(int startSlot, int endSlot, String owner, List<String> replicas)
    implements Serializable, Comparable<SlotRange> {

    private static final long serialVersionUID = 1L;

    public SlotRange {
        // Slots run from 0 to 16383. A single-slot range such as [7,7] is valid, while [5,4] or an
        // end of 16384 is rejected.
        if (startSlot < 0 || endSlot < startSlot || endSlot >= 16384) {
            throw new IllegalArgumentException(
                "Invalid slot range: [%d, %d]".formatted(startSlot, endSlot));
        }
        if (owner == null || owner.isBlank()) {
            throw new IllegalArgumentException("Owner must not be blank");
        }
        // The copy keeps the record immutable. List.copyOf also rejects null elements with a
        // NullPointerException.
        replicas = (replicas != null) ? List.copyOf(replicas) : List.of();
    }

    public int size() {
        // Both bounds are inclusive, so [10,10] has size 1 and [0,16383] has size 16384.
        return endSlot - startSlot + 1;
    }

    public boolean contains(int slot) {
        return slot >= startSlot && slot <= endSlot;
    }

    public SlotRange[] splitAt(int splitAt) {
        // splitAt becomes the first slot of the upper half and must lie in (startSlot, endSlot],
        // so neither half is empty. [0,99] split at 50 gives [0,49] and [50,99].
        if (splitAt <= startSlot || splitAt > endSlot) {
            throw new IllegalArgumentException(
                "Cannot split [%d,%d] at %d".formatted(startSlot, endSlot, splitAt));
        }
        return new SlotRange[]{
            new SlotRange(startSlot, splitAt - 1, owner, replicas),
            new SlotRange(splitAt, endSlot, owner, replicas)
        };
    }

    /**
     * Creates a new range with a different owner, preserving slot bounds.
     */
    public SlotRange withOwner(String newOwner, List<String> newReplicas) {
        return new SlotRange(startSlot, endSlot, newOwner, newReplicas);
    }

    @Override
    public int compareTo(SlotRange other) {
        // Ordering uses only startSlot, so two ranges with the same start compare as equal even if
        // their ends or owners differ.
        return Integer.compare(this.startSlot, other.startSlot);
    }
}
