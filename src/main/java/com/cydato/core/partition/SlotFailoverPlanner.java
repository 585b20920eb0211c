package com.cydato.core.partition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Pure planner that re-addresses slot ranges owned by dead nodes to a live owner, promoting a
 * live replica. Side-effect-free.
 *
 * <p>Two failover modes:
 * <ul>
 *   <li><b>Clean</b> — only a live replica is promoted; if none survives the range stays put.</li>
 *   <li><b>Unclean</b> — when no replica survives, the first live node in sorted order is elected
 *       anyway, with the other live nodes as replicas. Unclean promotion never picks a dead node.</li>
 * </ul>
 */
public final class SlotFailoverPlanner {

    private SlotFailoverPlanner() {}

    public static List<SlotRange> reassign(List<SlotRange> current, Set<String> live, boolean uncleanEnabled) {
        // The output has one range per input range, in the same order.
        List<SlotRange> out = new ArrayList<>(current.size());
        // Deterministic unclean-fallback order — sorted, so the chosen last-resort owner is
        // stable across calls.
        List<String> liveSorted = new ArrayList<>(live);
        // Natural String order, so the same live set always elects the same unclean owner.
        Collections.sort(liveSorted);
        for (SlotRange r : current) {
            // Ranges with a live owner pass through unchanged, even if some of their replicas are
            // dead.
            if (live.contains(r.owner())) {
                out.add(r);
                continue;
            }
            // Clean failover — elect the first live replica, carry the rest forward as replicas.
            String newOwner = null;
            List<String> newReplicas = new ArrayList<>();
            // Replica order decides the election: the first live replica wins, and dead replicas
            // are dropped.
            for (String rep : r.replicas()) {
                if (live.contains(rep)) {
                    if (newOwner == null) {
                        newOwner = rep;
                    } else {
                        newReplicas.add(rep);
                    }
                }
            }
            // A range with no live replica and unclean mode off (or no live nodes at all) is kept
            // as is.
            if (newOwner != null) {
                out.add(new SlotRange(r.startSlot(), r.endSlot(), newOwner, newReplicas));
                continue;
            }
            // No replica survived.
            if (uncleanEnabled && !liveSorted.isEmpty()) {
                // Unclean election — promote the first live node in sorted order; the remaining
                // live nodes become replicas.
                String uncleanOwner = liveSorted.get(0);
                // Every other live node becomes a replica. For example, live {c, a, b} gives owner
                // a with replicas [b, c].
                List<String> reps = new ArrayList<>();
                for (String n : liveSorted) {
                    if (!n.equals(uncleanOwner)) {
                        reps.add(n);
                    }
                }
                out.add(new SlotRange(r.startSlot(), r.endSlot(), uncleanOwner, reps));
                continue;
            }
            // Keep the range unchanged rather than assigning it to a dead node.
            out.add(r);
        }
        return out;
    }
}
