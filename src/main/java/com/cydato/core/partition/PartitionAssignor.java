package com.cydato.core.partition;

import com.cydato.common.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Deterministic partition → leader assignment.
 *
 * <p>Every node derives the leader and replica set of each partition of a topic from the same
 * inputs: the topic name and the ordered live-node membership. Replica placement rotates through
 * the ring rather than co-locating every partition leader on one node.
 */
public final class PartitionAssignor {

    private PartitionAssignor() {}

    /** Placement for one partition: its leader and an ordered list of follower replicas. */
    public record Assignment(int partition, String leader, List<String> replicas) {
        public Assignment {
            Preconditions.requireNonBlank(leader, "leader");
            replicas = List.copyOf(replicas);
        }
    }

    /**
     * Assigns {@code numPartitions} partitions of {@code topic} across the ordered live-node ring.
     *
     * @param liveNodes        the live cluster members in ring order; must be non-empty.
     * @param replicationFactor target replica count per partition, clamped to {@code [1, liveNodes]}.
     * @return one {@link Assignment} per partition, in ascending partition order.
     */
    public static List<Assignment> assign(String topic, List<String> liveNodes,
                                          int numPartitions, int replicationFactor) {
        Preconditions.requireNonNull(topic, "topic");
        Preconditions.requireNonNull(liveNodes, "liveNodes");
        // An empty ring would make every floorMod below divide by zero.
        Preconditions.requireState(!liveNodes.isEmpty(), "liveNodes must not be empty");
        Preconditions.requireState(numPartitions >= 0, "numPartitions must be >= 0");

        final int n = liveNodes.size();
        // Clamps the replica count. For example, rf 5 with 3 nodes gives 3, and rf 0 gives 1.
        final int rf = Math.min(Math.max(1, replicationFactor), n);

        // Topic-derived offsets into the ring. The start index staggers which node leads
        // partition 0 per topic; the replica shift rotates so successive partition cycles use
        // different follower offsets, spreading replicas rather than stacking them.
        final int h = HashSlot.murmurHash2(topic);
        final int startIndex = Math.floorMod(h, n);
        // floorMod keeps both offsets non-negative even when the hash is negative.
        int nextReplicaShift = Math.floorMod(h / n, Math.max(1, n));

        final List<Assignment> plan = new ArrayList<>(numPartitions);
        for (int i = 0; i < numPartitions; i++) {
            // After each full pass over the ring (every n partitions), the follower offset
            // advances, so partitions i and i + n get different followers.
            if (i > 0 && i % n == 0) {
                nextReplicaShift++;
            }
            // Example with n = 3 and startIndex 1: partition 0 is led by node 1, partition 1 by
            // node 2, and partition 2 by node 0.
            final int firstReplicaIndex = Math.floorMod(i + startIndex, n);
            final String leader = liveNodes.get(firstReplicaIndex);
            final List<String> replicas = new ArrayList<>(rf - 1);
            for (int j = 0; j < rf - 1; j++) {
                // A non-zero stride in [1, n-1] guarantees distinct replica nodes.
                final int shift = 1 + Math.floorMod(nextReplicaShift + j, n - 1);
                replicas.add(liveNodes.get(Math.floorMod(firstReplicaIndex + shift, n)));
            }
            plan.add(new Assignment(i, leader, replicas));
        }
        return List.copyOf(plan);
    }
}
