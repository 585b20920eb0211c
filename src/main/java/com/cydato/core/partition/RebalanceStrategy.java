package com.cydato.core.partition;

import java.util.Set;

/**
 * Strategy interface for computing slot migration plans during rebalancing.
 *
 * <p>Implementations analyze the current slot assignment and live nodes,
 * then produce a {@link SlotMigrationPlan} that redistributes slots.
 */
public interface RebalanceStrategy {

    /**
     * Computes a migration plan to redistribute slots across live nodes.
     *
     * @param currentAssignment current slot assignments
     * @param liveNodes         set of currently live node IDs
     * @param hashRing          current hash ring
     * @return migration plan
     */
    SlotMigrationPlan computePlan(SlotTable currentAssignment,
                                   Set<String> liveNodes,
                                   HashRing hashRing);
}
