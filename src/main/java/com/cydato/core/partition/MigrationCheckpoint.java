package com.cydato.core.partition;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checkpoint for slot migration progress.
 *
 * @param plan              the original migration plan
 * @param completedMigrations number of completed migrations in the plan
 * @param migratingSlots    slots currently in MIGRATING state
 * @param importingSlots    slots currently in IMPORTING state
 * @param finalOffsets      slot → final offsets for migrating slots
 */
public record MigrationCheckpoint(
        SlotMigrationPlan plan,
        int completedMigrations,
        Set<Integer> migratingSlots,
        Set<Integer> importingSlots,
        Map<Integer, Map<String, Long>> finalOffsets
) implements Serializable {

    private static final long serialVersionUID = 1L;

    public MigrationCheckpoint {
        // Set.copyOf and Map.copyOf make the checkpoint unmodifiable and throw on null elements.
        // Map.copyOf copies only the outer map; the inner offset maps are kept as given.
        migratingSlots = Set.copyOf(migratingSlots);
        importingSlots = Set.copyOf(importingSlots);
        finalOffsets = Map.copyOf(finalOffsets);
    }

    /**
     * Returns the migrations of the plan that are not yet completed.
     */
    public List<SlotMigrationPlan.SlotMigration> remainingMigrations() {
        List<SlotMigrationPlan.SlotMigration> all = plan.getMigrations();
        // A count at or beyond the plan size yields an empty list instead of a subList range
        // error.
        if (completedMigrations >= all.size()) return List.of();
        return all.subList(completedMigrations, all.size());
    }

    /**
     * Returns true if this checkpoint represents an active (uncommitted) migration.
     */
    public boolean hasPendingWork() {
        // Work is pending while plan steps remain, and also while any slot is still mid-migration
        // after every step has been counted.
        return completedMigrations < plan.getMigrations().size()
            || !migratingSlots.isEmpty()
            || !importingSlots.isEmpty();
    }

    /**
     * Creates an empty checkpoint (no active migration).
     */
    public static MigrationCheckpoint empty() {
        // An empty plan with zero completed steps and no slots, so hasPendingWork() is false.
        return new MigrationCheckpoint(
            new SlotMigrationPlan(List.of(), 0L), 0,
            Set.of(), Set.of(), Map.of()
        );
    }
}
