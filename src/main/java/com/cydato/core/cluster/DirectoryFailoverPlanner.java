package com.cydato.core.cluster;

import com.cydato.core.partition.SlotDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Failover planner: for every directory entry whose leader is no longer live, picks a
 * replica to promote and emits a slot migration. Partitions already led by a live broker
 * are not touched; entries with no eligible replica produce no migration. Every decision
 * is logged together with the branch that produced it. */
public final class DirectoryFailoverPlanner {

    private static final Logger log = LoggerFactory.getLogger(DirectoryFailoverPlanner.class);

    private DirectoryFailoverPlanner() {}

    /** System-property switch for the strict committed-offset gate (default on). */
    private static final boolean STRICT_COMMITTED = !"false"
            .equalsIgnoreCase(System.getProperty("streamflow.failover.strict.committed", "true"));

    /** Plans without an offset view. */
    public static List<ControllerLogEntry.SlotMigration> plan(List<SlotDirectory.SlotEntry> entries,
                                                              Set<String> live) {
        // With no offset view, committed stays -1, so every promotion is logged under the
        // first-live fallback branch.
        return plan(entries, live, tp -> null);
    }

    /** Relocation planner — see class javadoc. */
    public static List<ControllerLogEntry.SlotMigration> plan(List<SlotDirectory.SlotEntry> entries,
                                                              Set<String> live,
                                                              Function<String, ControllerNode.ReplicaOffsets> offsetLookup) {
        List<ControllerLogEntry.SlotMigration> out = new ArrayList<>();
        for (SlotDirectory.SlotEntry e : entries) {
            // Only entries whose leader is absent from live are planned; an empty live set treats
            // every leader as dead.
            if (live.contains(e.leader())) continue;           // still led by a live broker
            long committed = -1L;
            Map<String, Long> replicaOffsets = Map.of();
            if (offsetLookup != null) {
                // Offsets are looked up by the key "topic:partition", for example "orders:3".
                var ro = offsetLookup.apply(e.topic() + ":" + e.partition());
                if (ro != null) { committed = ro.committed(); replicaOffsets = ro.followerOffsets(); }
            }
            String promoted = ReplicaPromotionSelector.choose(
                    e.replicas(), live, committed, replicaOffsets);
            // Tag the branch that decided the promotion for the log line.
            String branch;
            // The branch label is worked out from the inputs after choose returns and is used only
            // in the log; it never changes which replica is promoted.
            if (committed < 0L || replicaOffsets.isEmpty()) {
                branch = "FALLBACK-first-live(no-offset-view)";
            } else if (promoted == null) {
                branch = "UNAVAILABLE(no-live-replica>=committed)";
            } else {
                var po = replicaOffsets.get(promoted);
                // A promoted replica with no recorded offset, or one below committed, is labelled
                // as a fallback choice.
                branch = (po != null && po >= committed)
                        ? "offset-aware(promotedOffset=" + po + ")"
                        : "FALLBACK-first-live(promoted-offset-unknown)";
            }
            // Logged at warn for every entry with a dead leader, including those that yield no
            // migration.
            log.warn("D5-PROMOTE {}:{} deadLeader={} live={} committed={} replicaOffsets={} replicas={} -> promoted={} [{}]",
                    e.topic(), e.partition(), e.leader(), live, committed, replicaOffsets,
                    e.replicas(), promoted, branch);
            // A null choice leaves the partition out of the returned plan.
            if (promoted != null) {
                out.add(new ControllerLogEntry.SlotMigration(e.topic(), e.partition(), promoted));
            }
        }
        return out;
    }

    /** Pull-based planner: pulledLogEnds["topic:partition"][brokerId] = per-replica log-end
     * offset. Promotes via {@code ReplicaPromotionSelector.chooseLongestLog}; a null choice
     * produces no migration. Committed offsets are unknown in this overload. */
    public static List<ControllerLogEntry.SlotMigration> planByPulledLogEnd(List<SlotDirectory.SlotEntry> entries,
                                                                            Set<String> live,
                                                                            Map<String, Map<String, Long>> pulledLogEnds) {
        // There is no offset lookup, so committed stays -1 for every entry.
        return planByPulledLogEnd(entries, live, pulledLogEnds, null);
    }

    /** Variant where {@code offsetLookup} resolves committed(partition). */
    public static List<ControllerLogEntry.SlotMigration> planByPulledLogEnd(List<SlotDirectory.SlotEntry> entries,
                                                                            Set<String> live,
                                                                            Map<String, Map<String, Long>> pulledLogEnds,
                                                                            java.util.function.Function<String, com.cydato.core.cluster.ControllerNode.ReplicaOffsets> offsetLookup) {
        List<ControllerLogEntry.SlotMigration> out = new ArrayList<>();
        for (SlotDirectory.SlotEntry e : entries) {
            if (live.contains(e.leader())) continue;
            String tp = e.topic() + ":" + e.partition();
            // A partition with no pulled log ends gets an empty map rather than null.
            Map<String, Long> logEnds = pulledLogEnds == null ? java.util.Map.of()
                    : pulledLogEnds.getOrDefault(tp, java.util.Map.of());
            long committed = -1L;
            if (offsetLookup != null) {
                var ro = offsetLookup.apply(tp);
                if (ro != null) committed = ro.committed();
            }
            // STRICT_COMMITTED is read once, when the class loads. Only the value "false", in any
            // letter case, turns it off, and changing the property later has no effect.
            String promoted = ReplicaPromotionSelector.chooseLongestLog(
                    e.replicas(), live, logEnds, committed, STRICT_COMMITTED);
            // Reason suffix explaining why no replica was promoted.
            String why = promoted != null ? "" : STRICT_COMMITTED && committed < 0L
                    ? " [UNAVAILABLE: committed unknown + strict \u2192 no unguarded promotion (B-167: no reuse)]"
                    : " [UNAVAILABLE: no live replica >= committed \u2192 no reuse]";
            // The suffix is empty when a replica was promoted. Otherwise it separates an unknown
            // committed offset under the strict gate from no live replica reaching committed.
            log.warn("D5-PROMOTE-PULL {}:{} deadLeader={} live={} committed={} logEnds={} replicas={} -> promoted={}{}",
                    e.topic(), e.partition(), e.leader(), live, committed, logEnds, e.replicas(), promoted, why);
            if (promoted != null) {
                out.add(new ControllerLogEntry.SlotMigration(e.topic(), e.partition(), promoted));
            }
        }
        return out;
    }
}
