package com.cydato.core.partition;

import com.cydato.common.util.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Slot-table-based partition routing.
 * <p>
 * Maintains a volatile array of SlotAssignment for all 16384 slots.
 * Each slot has an owner, replica set, and migration state.
 * <p>
 * Hot path (routing): O(1) read from volatile array.
 * Migration operations: copy-on-write, produce new assignment objects and a new array.
 * Epoch: incremented on every mutation.
 */
public class SlotTable implements Serializable {

    @java.io.Serial
    private static final long serialVersionUID = 1L;

    /** The materialized slot-to-node mapping. Index = slot number (0..16383).
     * Uses volatile array for lock-free reads on the hot path. */
    private volatile SlotAssignment[] assignments;

    /** Monotonically increasing epoch. Incremented on every topology change. */
    private final AtomicLong epoch = new AtomicLong(0);

    /** Slot ranges from the last applied change. */
    private volatile List<SlotRange> ranges;

    /** Per-slot final offsets captured at cutover. */
    private final Map<Integer, Long> slotFinalOffsets = new HashMap<>();

    /** Per-slot owner before {@link #importSlots}, so a rollback returns the slot to it. */
    private final Map<Integer, String> importSources = new HashMap<>();

    /**
     * Creates a slot table with all slots unassigned.
     * Call {@link #initialize(List)} before use.
     */
    public SlotTable() {
        // Every slot starts null. getAssignment throws and isInitialized returns false until
        // initialize replaces this array.
        this.assignments = new SlotAssignment[16384];
        // Slots start as null (unassigned) — not initialized
        this.ranges = List.of();
    }

    // ===== Validation =====

    /**
     * Validates that the given slot ranges form a valid partition of [0, 16383].
     * Checks: no gaps, no overlaps, full coverage.
     *
     * @param slotRanges the ranges to validate
     * @throws IllegalArgumentException if validation fails
     */
    public static void validate(List<SlotRange> slotRanges) {
        Preconditions.requireNonNull(slotRanges, "slotRanges");
        if (slotRanges.isEmpty()) {
            throw new IllegalArgumentException("Slot ranges must not be empty");
        }

        // Sort for validation
        List<SlotRange> sorted = slotRanges.stream().sorted().toList();

        // Sum of range sizes. It is checked against 16384 after the walk as a second coverage
        // check.
        int totalSlots = 0;
        // Next slot that must be covered. Each sorted range must start exactly here, or the walk
        // reports a gap or an overlap.
        int expectedStart = 0;

        for (int i = 0; i < sorted.size(); i++) {
            SlotRange range = sorted.get(i);

            // Check for gap (previous end + 1 != current start)
            if (range.startSlot() > expectedStart) {
                throw new IllegalArgumentException(
                    "Slot gap: slots [%d, %d] not covered by any range"
                        .formatted(expectedStart, range.startSlot() - 1));
            }

            // Check for overlap (this range starts before we've covered from previous)
            if (range.startSlot() < expectedStart) {
                throw new IllegalArgumentException(
                    "Slot overlap: slot %d covered by multiple ranges (range [%d, %d] overlaps with previous)"
                        .formatted(range.startSlot(), range.startSlot(), range.endSlot()));
            }

            // Example: [0, 8191] and [8192, 16383] move expectedStart to 8192 and then 16384,
            // which passes both final checks.
            totalSlots += range.size();
            expectedStart = range.endSlot() + 1;
        }

        // Check full coverage
        if (expectedStart < 16384) {
            throw new IllegalArgumentException(
                "Slot gap: slots [%d, %d] not covered by any range"
                    .formatted(expectedStart, 16383));
        }

        if (totalSlots != 16384) {
            throw new IllegalArgumentException(
                "Slot count mismatch: ranges cover %d slots, expected %d"
                    .formatted(totalSlots, 16384));
        }
    }

    // ===== Initialization =====

    /**
     * Initializes the slot table from a set of slot ranges.
     * Validates ranges cover all 16384 slots exactly once before applying.
     *
     * @param slotRanges the ranges defining slot→node mapping
     * @throws IllegalArgumentException if ranges don't cover all slots
     */
    public void initialize(List<SlotRange> slotRanges) {
        // Validate before applying — prevents corrupt state
        validate(slotRanges);

        // The new array is filled completely before it is published, so routing readers never see
        // a half-built table.
        SlotAssignment[] newAssignments = new SlotAssignment[16384];

        for (SlotRange range : slotRanges) {
            for (int slot = range.startSlot(); slot <= range.endSlot(); slot++) {
                // Each slot gets its own STABLE assignment carrying its range's owner and
                // replicas.
                newAssignments[slot] = SlotAssignment.stable(range.owner(), range.replicas());
            }
        }

        // The new array and ranges are published first and the epoch is bumped last. A reader that
        // sees the new epoch therefore also sees the new mapping.
        this.assignments = newAssignments;
        // A copy is kept, so later changes to the caller's list do not affect getRanges.
        this.ranges = List.copyOf(slotRanges);
        epoch.incrementAndGet();
    }

    // ===== Hot-path read =====

    /**
     * Returns the current assignment for a slot.
     * O(1) volatile array read — no locking, no CAS.
     *
     * @param slot the slot number (0..16383)
     * @return the slot assignment
     */
    public SlotAssignment getAssignment(int slot) {
        // The volatile field is read once, so the null check and the return use the same array
        // even if a mutation swaps it meanwhile.
        SlotAssignment[] current = this.assignments;
        // A null slot means the table was never initialized. A slot outside 0..16383 fails with
        // ArrayIndexOutOfBoundsException instead.
        if (current[slot] == null) {
            throw new IllegalStateException("SlotTable not initialized — slot " + slot + " unassigned");
        }
        return current[slot];
    }

    /**
     * Returns the owner of a slot.
     * Convenience method for routing decisions.
     */
    public String getOwner(int slot) {
        return getAssignment(slot).owner();
    }

    // ===== Migration operations (copy-on-write) =====

    /**
     * Fences the given slots for migration and records final offsets.
     * Creates new assignment objects with MIGRATING state for each slot.
     *
     * @param slots the slots to fence
     * @param finalOffsets per-slot final offsets at cutover
     */
    public void fenceSlots(Set<Integer> slots, Map<Integer, Long> finalOffsets) {
        // Copy-on-write: the clone shares assignment objects, and changed slots get new objects.
        // Readers holding the old array never see partial changes.
        SlotAssignment[] snapshot = assignments.clone();
        for (int slot : slots) {
            // An unassigned (null) slot makes this throw, and the new array is then never
            // published.
            snapshot[slot] = snapshot[slot].migrating();
            // A slot missing from finalOffsets keeps any offset recorded earlier. With none
            // recorded, getFinalOffset returns -1.
            if (finalOffsets.containsKey(slot)) {
                slotFinalOffsets.put(slot, finalOffsets.get(slot));
            }
        }
        this.assignments = snapshot;
        // Ranges are rebuilt from owners only, so fencing changes them only if an owner changed.
        this.ranges = rebuildRanges(snapshot);
        epoch.incrementAndGet();
    }

    /**
     * Unfences slots — returns migrating slots to STABLE state on their source owner (the
     * owner before an import).
     *
     * @param slots the slots to unfence
     */
    public void unfenceSlots(Set<Integer> slots) {
        SlotAssignment[] snapshot = assignments.clone();
        for (int slot : slots) {
            SlotAssignment current = snapshot[slot];
            // Slots that are not MIGRATING are left untouched and keep any recorded final offset.
            if (current.isMigrating()) {
                // Returns the slot to STABLE on its source owner with the same replicas. Only the
                // migration state is dropped.
                String source = importSources.remove(slot);
                snapshot[slot] = current.stableOn(source != null ? source : current.owner(), current.replicas());
                slotFinalOffsets.remove(slot);
            }
        }
        this.assignments = snapshot;
        this.ranges = rebuildRanges(snapshot);
        epoch.incrementAndGet();
    }

    /**
     * Marks slots as importing at the new owner.
     *
     * @param slots the slots being imported
     * @param newOwner the node that will own these slots
     */
    public void importSlots(Set<Integer> slots, String newOwner) {
        SlotAssignment[] snapshot = assignments.clone();
        for (int slot : slots) {
            // Every listed slot is replaced regardless of its current state. An unassigned slot
            // throws before anything is published.
            if (snapshot[slot].state() != SlotState.IMPORTING) {
                importSources.put(slot, snapshot[slot].owner());
            }
            snapshot[slot] = snapshot[slot].importing(newOwner);
        }
        this.assignments = snapshot;
        this.ranges = rebuildRanges(snapshot);
        epoch.incrementAndGet();
    }

    /**
     * Returns slots that are currently in IMPORTING state.
     *
     * @return the importing slot numbers
     */
    public Set<Integer> getImportingSlots() {
        Set<Integer> slots = new HashSet<>();
        SlotAssignment[] current = this.assignments;
        for (int i = 0; i < current.length; i++) {
            // Null slots are skipped, so this works on an uninitialized table.
            if (current[i] != null && current[i].state() == SlotState.IMPORTING) {
                slots.add(i);
            }
        }
        return slots;
    }

    /**
     * Activates slots — transitions them to STABLE on the given owner and replicas.
     *
     * @param slots the slots to activate
     * @param newOwner the owner node
     * @param replicas updated replica set
     */
    public void activateSlots(Set<Integer> slots, String newOwner, List<String> replicas) {
        SlotAssignment[] snapshot = assignments.clone();
        for (int slot : slots) {
            // Applies to any listed slot whatever its state, and clears its final offset.
            // activateSlots is the step that changes the owner.
            snapshot[slot] = snapshot[slot].stableOn(newOwner, replicas);
            slotFinalOffsets.remove(slot);
            importSources.remove(slot);
        }
        this.assignments = snapshot;
        this.ranges = rebuildRanges(snapshot);
        epoch.incrementAndGet();
    }

    /**
     * Applies a full rebalance — creates entirely new slot→node mapping.
     *
     * @param newRanges the new ranges covering all slots
     */
    public void applyRebalance(List<SlotRange> newRanges) {
        // Delegate to initialize which validates before applying
        initialize(newRanges);
    }

    // ===== Query =====

    /**
     * Returns the final offset recorded at cutover for a slot.
     *
     * @param slot the slot number
     * @return the final offset (-1L if none recorded)
     */
    public long getFinalOffset(int slot) {
        // -1 means no cutover offset is recorded, either because the slot was never fenced or
        // because it has since been unfenced or activated.
        return slotFinalOffsets.getOrDefault(slot, -1L);
    }

    /**
     * @return the current epoch (monotonically increasing)
     */
    public long getEpoch() {
        return epoch.get();
    }

    /**
     * Returns the slot ranges from the last initialize/rebuild.
     */
    public List<SlotRange> getRanges() {
        return ranges;
    }

    /**
     * Returns a distribution map: node → count of assigned slots.
     */
    public Map<String, Integer> getDistribution() {
        // Only owners are counted, not replicas. Null slots are skipped, so the counts sum to
        // 16384 only when the table is fully initialized.
        Map<String, Integer> dist = new HashMap<>();
        SlotAssignment[] current = this.assignments;
        for (SlotAssignment assignment : current) {
            if (assignment != null) {
                dist.merge(assignment.owner(), 1, Integer::sum);
            }
        }
        return dist;
    }

    /**
     * Returns slots owned by a specific node.
     */
    public Set<Integer> getSlotsForNode(String nodeId) {
        Set<Integer> slots = new HashSet<>();
        SlotAssignment[] current = this.assignments;
        for (int i = 0; i < current.length; i++) {
            // Matches on owner only, not on replica membership.
            if (current[i] != null && current[i].owner().equals(nodeId)) {
                slots.add(i);
            }
        }
        return slots;
    }

    /**
     * Returns slots that are currently in MIGRATING state.
     */
    public Set<Integer> getMigratingSlots() {
        Set<Integer> slots = new HashSet<>();
        SlotAssignment[] current = this.assignments;
        for (int i = 0; i < current.length; i++) {
            if (current[i] != null && current[i].isMigrating()) {
                slots.add(i);
            }
        }
        return slots;
    }

    /**
     * @return true if the table has been initialized (all slots assigned)
     */
    public boolean isInitialized() {
        // Scans all 16384 entries. A freshly constructed table reports false until initialize
        // runs.
        SlotAssignment[] current = this.assignments;
        for (SlotAssignment a : current) {
            if (a == null) return false;
        }
        return true;
    }

    /**
     * @return true if no slot is in MIGRATING state
     */
    public boolean isStable() {
        // Only MIGRATING counts, so slots in IMPORTING state still leave the table stable.
        return getMigratingSlots().isEmpty();
    }

    // ===== Private helpers =====

    /**
     * Rebuilds the ranges list from the current assignments array.
     * Merges adjacent slots with the same owner; each range takes the replicas
     * of its first slot.
     */
    private List<SlotRange> rebuildRanges(SlotAssignment[] arr) {
        List<SlotRange> result = new ArrayList<>();
        // An unassigned slot 0 yields no ranges at all.
        if (arr[0] == null) return result;

        int rangeStart = 0;
        String currentOwner = arr[0].owner();
        List<String> currentReplicas = arr[0].replicas();

        for (int i = 1; i < arr.length; i++) {
            // A new range starts wherever the owner changes. Replica differences inside a run of
            // one owner do not split it, and the run keeps the replicas of its first slot.
            if (arr[i] == null || !arr[i].owner().equals(currentOwner)) {
                // Example: owner A on 0..99 and B on 100..16383 gives [0, 99] for A, then [100,
                // 16383] for B after the final add.
                result.add(new SlotRange(rangeStart, i - 1, currentOwner, currentReplicas));
                if (arr[i] != null) {
                    rangeStart = i;
                    currentOwner = arr[i].owner();
                    currentReplicas = arr[i].replicas();
                }
            }
        }
        // Final range
        result.add(new SlotRange(rangeStart, arr.length - 1, currentOwner, currentReplicas));
        return List.copyOf(result);
    }
}
