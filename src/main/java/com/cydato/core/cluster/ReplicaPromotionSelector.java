package com.cydato.core.cluster;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure, side-effect-free decision point for "which live replica should
 * become leader when the current leader dies". Kept separate from
 * {@link ControllerNode} so the selection policy is unit-testable in
 * isolation.
 *
 * <h3>Contract</h3>
 * Given:
 * <ul>
 *   <li>{@code replicas} — the ordered replica list (ISR-first).</li>
 *   <li>{@code live} — live broker ids as reported by the health checker.</li>
 *   <li>{@code committed} — the committed offset, or a negative sentinel
 *       when no offsets have been reported yet.</li>
 *   <li>{@code replicaOffsets} — per-broker reported log-end offsets, may
 *       be empty or partial.</li>
 * </ul>
 *
 * Returned:
 * <ul>
 *   <li>The broker id to promote.</li>
 *   <li>{@code null} when no live replica should be promoted (no live
 *       replica, or all live replicas with known offsets are behind
 *       committed). Callers then enter degraded mode for the slot.</li>
 * </ul>
 *
 * <h3>Policy (two tiers)</h3>
 * <ol>
 *   <li><b>Tier 1 — unknown offsets:</b> pick the first live replica from
 *       the ordered list. Preserves ISR preference.</li>
 *   <li><b>Tier 2 — known offsets AND {@code committed >= 0}:</b> pick the
 *       live replica with the highest known offset that covers
 *       {@code committed}. If NO live replica has reported an offset, fall
 *       through to Tier 1. When some live replicas report and all of them are
 *       behind {@code committed}, return {@code null} to force degraded
 *       mode — prevents silent data loss on strict-acks.</li>
 * </ol>
 *
 * <p>Ties are broken by {@code replicas} order (first-wins) so the
 * choice is deterministic for the same inputs.
 */
public final class ReplicaPromotionSelector {

    private ReplicaPromotionSelector() { /* utility */ }

    /**
     * Select a replica for promotion.
     *
     * @param replicas        ordered replica list (ISR-first)
     * @param live            live broker ids from the health checker
     * @param committed       committed offset, or a negative sentinel
     *                        when no data-plane ack has been reported
     * @param replicaOffsets  per-broker log-end offsets; may be partial
     * @return the chosen replica, or {@code null} when no safe election
     *         is possible and the slot must enter degraded mode
     */
    public static String choose(List<String> replicas,
                                Set<String> live,
                                long committed,
                                Map<String, Long> replicaOffsets) {

        // Tier 1: find the first live replica from the ordered list.
        // This is the "unknown offsets" fallback.
        String firstLive = null;
        // List order sets the preference. Replica ids missing from live are never chosen.
        for (String r : replicas) {
            if (live.contains(r)) { firstLive = r; break; }
        }
        // With no live replica the result is null, whatever offsets were reported.
        if (firstLive == null) return null; // no live replica at all

        // If we have no commit ceiling or no per-replica offset data,
        // Tier 1 is all we can do.
        if (committed < 0 || replicaOffsets == null || replicaOffsets.isEmpty()) {
            // A null or empty offset map falls back to the first live replica, even when committed
            // is non-negative.
            return firstLive;
        }

        // Tier 2: pick the live replica with the highest reported offset that
        // also covers `committed`. Ties go to the first-seen from
        // `replicas` — deterministic on same inputs.
        String best = null;
        // Any offset that passes the commit check is at least 0, so it always beats this starting
        // value.
        long bestOffset = Long.MIN_VALUE;
        boolean anyKnownLive = false;
        for (String r : replicas) {
            if (!live.contains(r)) continue;
            Long off = replicaOffsets.get(r);
            if (off == null) continue;
            anyKnownLive = true;
            // An offset equal to committed qualifies. Example: with committed 100 and A=99, B=100,
            // C=120, A is skipped and C wins.
            if (off < committed) continue;          // behind commit — unsafe
            // Strict greater-than keeps the earlier replica on a tie.
            if (off > bestOffset) {
                bestOffset = off;
                best = r;
            }
        }
        // Offsets of non-live replicas never set anyKnownLive. A map holding only dead replicas
        // therefore falls back to firstLive, not null.
        if (best != null) return best;

        // Some replica was known and all were behind commit → strict-acks
        // invariant says we can't elect safely → degraded.
        if (anyKnownLive) return null;

        // No live replica reported an offset: fall back to the first live.
        return firstLive;
    }

    /**
     * Election hook based on per-replica log-end offsets (Raft-style vote
     * criterion): returns the live replica with the longest log, or null
     * when none qualifies — the caller then enters degraded mode.
     *
     * <p>Replicas with no known log-end offset (negative sentinel or map
     * miss) are skipped. Ties broken by the ordered {@code replicas}
     * list so the result is deterministic for a fixed input set.
     *
     * <p>{@link #choose(List, Set, long, Map)} keeps the
     * fall-back-to-first-live semantics used when no offsets have been
     * reported yet.
     */
    public static String chooseLongestLog(List<String> replicas,
                                          Set<String> live,
                                          Map<String, Long> logEnds) {
        // A committed of -1 disables the ceiling. Unlike choose, replicas without offsets are
        // skipped, so an empty map yields null rather than the first live replica.
        return chooseLongestLog(replicas, live, logEnds, /*committed*/ -1L);
    }

    /**
     * Election entrypoint with a commit ceiling. Any candidate whose
     * log-end is below {@code committed} is ineligible — under strict
     * acks a follower behind the high watermark would lose acked data
     * if promoted. When NO eligible candidate exists the method returns
     * null and the caller must enter degraded mode.
     *
     * <p>Pass {@code committed = -1} to opt out of the commit check
     * (no-offsets-reported case).
     *
     * <p>Callers that have no commit signal and want "refuse to elect"
     * rather than "no ceiling" should use
     * {@link #chooseLongestLog(List, Set, Map, long, boolean)} with
     * {@code strictCommitted = true}.
     */
    public static String chooseLongestLog(List<String> replicas,
                                          Set<String> live,
                                          Map<String, Long> logEnds,
                                          long committed) {
        // Non-strict: a negative committed means there is no ceiling.
        return chooseLongestLog(replicas, live, logEnds, committed, false);
    }

    /**
     * Election entrypoint with a commit ceiling and optional strict mode.
     * With {@code strictCommitted = true}, a negative {@code committed}
     * (no commit signal) returns null instead of meaning "no ceiling".
     */
    public static String chooseLongestLog(List<String> replicas,
                                          Set<String> live,
                                          Map<String, Long> logEnds,
                                          long committed,
                                          boolean strictCommitted) {
        // In strict mode a missing commit signal refuses election before any replica is examined.
        if (strictCommitted && committed < 0) return null;
        String best = null;
        // Starting at -1 lets a log-end of 0 still be chosen.
        long bestLen = -1L;
        for (String r : replicas) {
            if (!live.contains(r)) continue;
            Long len = logEnds == null ? null : logEnds.get(r);
            // A negative log-end is treated the same as a missing entry.
            if (len == null || len < 0) continue;
            // A log-end equal to committed is eligible.
            if (committed >= 0 && len < committed) continue;
            // Strict greater-than means the earlier replica in list order wins a tie.
            if (len > bestLen) {
                bestLen = len;
                best = r;
            }
        }
        // Null when no live replica has a known log-end at or above the ceiling.
        return best;
    }
}
