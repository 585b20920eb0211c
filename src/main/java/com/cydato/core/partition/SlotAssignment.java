package com.cydato.core.partition;

import java.io.Serializable;
import java.util.List;

/**
 * Assignment for a single hash slot — the unit of routing.
 *
 * <p>Records, for a slot, which node owns it, the ordered replica set, and a {@link SlotState}.
 *
 * @param owner    the node id currently serving reads/writes for this slot.
 * @param replicas the ordered follower nodes replicating this slot (leader excluded).
 * @param state    the migration state of the slot.
 */
public record SlotAssignment(String owner, List<String> replicas, SlotState state) implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A stable (non-migrating) assignment owned by {@code owner}. */
    public static SlotAssignment stable(String owner, List<String> replicas) {
        // These factories copy the replica list. The canonical constructor keeps whatever list it
        // is given, and migrating() and importing() pass it on unchanged.
        return new SlotAssignment(owner, List.copyOf(replicas), SlotState.STABLE);
    }

    /** A stable assignment with no replicas. */
    public static SlotAssignment stable(String owner) {
        return new SlotAssignment(owner, List.of(), SlotState.STABLE);
    }

    /** Returns this slot with the source marked {@link SlotState#MIGRATING} (copying to target). */
    public SlotAssignment migrating() {
        // Keeps the owner and replicas; only the state changes.
        return new SlotAssignment(owner, replicas, SlotState.MIGRATING);
    }

    /** Returns this slot with the target marked {@link SlotState#IMPORTING} (receiving the copy). */
    public SlotAssignment importing(String newOwner) {
        // While importing, the owner field names the target, and the source's replica list is
        // carried over unchanged.
        return new SlotAssignment(newOwner, replicas, SlotState.IMPORTING);
    }

    /** Returns this slot committed to a new {@link SlotState#STABLE} owner. */
    public SlotAssignment stableOn(String newOwner, List<String> newReplicas) {
        return new SlotAssignment(newOwner, List.copyOf(newReplicas), SlotState.STABLE);
    }

    public boolean isStable() {
        return state == SlotState.STABLE;
    }

    public boolean isMigrating() {
        // Both sides of a move count as migrating.
        return state == SlotState.MIGRATING || state == SlotState.IMPORTING;
    }
}
