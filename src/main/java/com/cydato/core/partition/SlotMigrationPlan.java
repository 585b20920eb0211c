package com.cydato.core.partition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A migration plan describing which slots move from which source to which target.
 *
 * <p>The plan is immutable once created.</p>
 */
public final class SlotMigrationPlan implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<SlotMigration> migrations;
    private final long planEpoch;

    public SlotMigrationPlan(List<SlotMigration> migrations, long planEpoch) {
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list are
        // not seen. A null list or null element throws NullPointerException.
        this.migrations = List.copyOf(migrations);
        this.planEpoch = planEpoch;
    }

    public List<SlotMigration> getMigrations() { return migrations; }
    public long getPlanEpoch() { return planEpoch; }

    public boolean isEmpty() { return migrations.isEmpty(); }

    /** Total number of individual slots to migrate. */
    public int totalSlots() {
        // Counts per migration, so a slot listed in two migrations counts twice; {1, 2} and {3}
        // give 3.
        return migrations.stream().mapToInt(m -> m.slots().size()).sum();
    }

    /** Returns migrations grouped by source node. */
    public Map<String, List<SlotMigration>> bySource() {
        // Each call builds a new mutable map. Every list keeps the plan's migration order.
        Map<String, List<SlotMigration>> result = new HashMap<>();
        for (SlotMigration m : migrations) {
            result.computeIfAbsent(m.sourceNode(), k -> new ArrayList<>()).add(m);
        }
        return result;
    }

    /** Returns migrations grouped by target node. */
    public Map<String, List<SlotMigration>> byTarget() {
        Map<String, List<SlotMigration>> result = new HashMap<>();
        for (SlotMigration m : migrations) {
            result.computeIfAbsent(m.targetNode(), k -> new ArrayList<>()).add(m);
        }
        return result;
    }

    // ─── SlotMigration ─────────────────────────────────────────────────────

    /**
     * A single migration operation: a set of slots transferring from source to target.
     *
     * @param sourceNode  current owner node
     * @param targetNode  new owner node
     * @param slots       set of slot indices to migrate
     */
    public record SlotMigration(
            String sourceNode,
            String targetNode,
            Set<Integer> slots
    ) implements Serializable {
        private static final long serialVersionUID = 1L;

        public SlotMigration {
            // Copying makes the slot set unmodifiable and detached from the caller's set. A null
            // set or null slot throws NullPointerException.
            slots = Set.copyOf(slots);
        }
    }
}
