/*
 * Builds a slot migration plan by comparing, for each of the 16384 slots, the current owner in the
 * SlotTable with the owner the ring computes. Slots that should move are grouped by (current
 * owner, ideal owner), and each pair becomes one SlotMigration. The plan is stamped with the
 * table's epoch. An empty member set yields an empty plan.
 */
package com.cydato.core.partition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rebalance strategy based on a HashRing.
 * Computes a migration plan by comparing
 * current assignments vs desired hash ring assignments.
 */
public class UniformRebalanceStrategy implements RebalanceStrategy {

    private static final Logger log = LoggerFactory.getLogger(UniformRebalanceStrategy.class);

    @Override
    public SlotMigrationPlan computePlan(SlotTable currentTable, Set<String> members, HashRing ring) {
        if (members.isEmpty()) {
            return new SlotMigrationPlan(List.of(), currentTable.getEpoch());
        }

        Map<Integer, String> idealAssignments = ring.computeSlotAssignments();

        // Group needed transfers by (source → target)
        Map<String, Map<String, Set<Integer>>> migrationMap = new HashMap<>();

        for (int slot = 0; slot < 16384; slot++) {
            // getAssignment throws IllegalStateException for an unassigned slot, so the table must
            // be initialized before planning.
            SlotAssignment current = currentTable.getAssignment(slot);
            String currentOwner = current.owner();
            String idealOwner = idealAssignments.get(slot);

            // A slot whose ideal owner is not in members stays where it is, so no move ever
            // targets a node outside the member set.
            if (!currentOwner.equals(idealOwner) && members.contains(idealOwner)) {
                migrationMap
                    .computeIfAbsent(currentOwner, k -> new HashMap<>())
                    .computeIfAbsent(idealOwner, k -> new HashSet<>())
                    .add(slot);
            }
        }

        // Convert to migration list
        List<SlotMigrationPlan.SlotMigration> migrations = new ArrayList<>();
        // Migrations follow HashMap iteration order, not any sorting of node names.
        for (var sourceEntry : migrationMap.entrySet()) {
            String source = sourceEntry.getKey();
            for (var targetEntry : sourceEntry.getValue().entrySet()) {
                String target = targetEntry.getKey();
                Set<Integer> slots = targetEntry.getValue();
                migrations.add(new SlotMigrationPlan.SlotMigration(source, target, slots));
            }
        }

        // The table's epoch rises on every mutation, so comparing it with this recorded epoch
        // shows whether the table changed after planning.
        var plan = new SlotMigrationPlan(migrations, currentTable.getEpoch());
        log.info("Rebalance plan computed: {} migrations, {} total slots to move, epoch={}",
                migrations.size(), plan.totalSlots(), plan.getPlanEpoch());
        for (var m : migrations) {
            log.debug("  {} → {}: {} slots", m.sourceNode(), m.targetNode(), m.slots().size());
        }

        return plan;
    }
}
