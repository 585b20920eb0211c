package com.cydato.core.partition;

import com.cydato.common.util.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Resolver that maps {@code (topic, partition)} to
 * {@code (leader, replicas)} given the currently-live cluster membership.
 *
 * <h3>Semantics</h3>
 * <p>The leader and replica set of a partition are derived from the sorted,
 * de-duplicated set of live members plus the replication cap, via
 * {@link PartitionAssignor}. Node joins/leaves change the membership set;
 * this resolver recomputes the assignment on demand.
 *
 * <h3>Caching</h3>
 * Assignments are cached per (topic, partitions, membership). The cache
 * is cleared whenever the observed membership differs from the last one.
 */
public final class TopicAssignmentResolver {

    private final Supplier<List<String>> liveMembersSupplier;
    private final int replicationCap;

    // Keyed by (topic, numPartitions, members).
    private final ConcurrentHashMap<CacheKey, List<PartitionAssignor.Assignment>> cache =
            new ConcurrentHashMap<>();

    private volatile List<String> lastMembers = List.of();

    public TopicAssignmentResolver(Supplier<List<String>> liveMembersSupplier, int replicationCap) {
        this.liveMembersSupplier = Preconditions.requireNonNull(liveMembersSupplier, "liveMembersSupplier");
        // A cap of zero or below is raised to 1.
        this.replicationCap = Math.max(1, replicationCap);
    }

    /**
     * Returns the full assignment for {@code topic}. Empty list if there are
     * no live members or the topic has zero partitions.
     */
    public List<PartitionAssignor.Assignment> assignmentsFor(String topic, int numPartitions) {
        Preconditions.requireNonNull(topic, "topic");
        // Non-positive partition counts return empty without consulting the membership supplier.
        if (numPartitions <= 0) return List.of();

        var members = currentMembers();
        if (members.isEmpty()) return List.of();

        // The key includes the member list, so a changed membership never reuses a plan computed
        // for the old one.
        return cache.computeIfAbsent(
                new CacheKey(topic, numPartitions, members),
                k -> PartitionAssignor.assign(k.topic, k.members, k.numPartitions, replicationCap));
    }

    /** Returns the leader for one partition, or {@code null} if unassignable. */
    public String leaderFor(String topic, int partition, int numPartitions) {
        var plan = assignmentsFor(topic, numPartitions);
        // An out-of-range partition, or an empty plan when no members are live, yields null
        // instead of throwing.
        if (partition < 0 || partition >= plan.size()) return null;
        return plan.get(partition).leader();
    }

    /** Returns the replica list for one partition, or empty if unassignable. */
    public List<String> replicasFor(String topic, int partition, int numPartitions) {
        var plan = assignmentsFor(topic, numPartitions);
        if (partition < 0 || partition >= plan.size()) return List.of();
        return plan.get(partition).replicas();
    }

    /**
     * Reads the live members from the supplier, de-duplicated and sorted.
     * Clears the cache when the membership differs from the last observed one.
     */
    private List<String> currentMembers() {
        var raw = liveMembersSupplier.get();
        // A null supplier result is treated the same as no live members.
        if (raw == null || raw.isEmpty()) return List.of();
        // Dedupe and sort so cache keys don't depend on the caller's input order
        var sorted = raw.stream().distinct().sorted().toList();
        // Entries keyed by older memberships are dropped on any change, so they do not pile up
        // across joins and leaves.
        if (!sorted.equals(lastMembers)) {
            cache.clear();
            lastMembers = sorted;
        }
        return sorted;
    }

    private record CacheKey(String topic, int numPartitions, List<String> members) {
        private CacheKey {
            // The member list is copied, so the key's equality and hash stay fixed even if the
            // caller's list is later changed.
            members = List.copyOf(members);
        }
    }

    /** Visible only for tests that want to assert cache hit behavior. */
    Map<?, ?> cacheView() {
        // Returns a copy, so tests cannot change the live cache.
        return Map.copyOf(cache);
    }
}
