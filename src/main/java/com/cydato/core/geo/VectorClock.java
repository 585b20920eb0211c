/*
 * Implements a vector clock of per-region logical counters, used to decide whether two versions
 * are causally ordered or concurrent. A region missing from the map counts as 0 throughout. Single
 * updates rely on ConcurrentHashMap's atomic merge. Comparison, copying and pruning iterate the
 * map with weak consistency, so they are not atomic snapshots while other threads are writing.
 */
package com.cydato.core.geo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class VectorClock {

    /**
     * Holds a region ID mapped to a counter. The copy constructors copy the entries, so clocks
     * never share this map.
     */
    private final ConcurrentHashMap<String, Long> clock;

    public VectorClock() {
        this.clock = new ConcurrentHashMap<>();
    }

    public VectorClock(Map<String, Long> initial) {
        this.clock = new ConcurrentHashMap<>(initial);
    }

    public VectorClock(VectorClock other) {
        this.clock = new ConcurrentHashMap<>(other.clock);
    }

    // ========================================================================
    // Mutations (thread-safe)
    // ========================================================================

    /**
     * Increments the logical counter for the given region.
     *
     * @return the new counter value for this region
     */
    public long increment(String regionId) {
        // merge is atomic, so concurrent increments are never lost. The first increment for a
        // region returns 1.
        return clock.merge(regionId, 1L, Long::sum);
    }

    /**
     * Returns the current counter for a region (0 if unknown).
     */
    public long get(String regionId) {
        return clock.getOrDefault(regionId, 0L);
    }

    /**
     * Returns an unmodifiable snapshot of the clock entries.
     */
    public Map<String, Long> asMap() {
        // Copies the entries, so later changes to the clock do not show through the returned map.
        return Collections.unmodifiableMap(new HashMap<>(clock));
    }

    /**
     * Merges another vector clock into this one (element-wise max).
     */
    public void merge(VectorClock other) {
        for (Map.Entry<String, Long> entry : other.clock.entrySet()) {
            // Keeps the larger counter for each region and adds regions it did not have. For
            // example, {A:2,B:1} merged with {A:1,C:3} gives {A:2,B:1,C:3}.
            clock.merge(entry.getKey(), entry.getValue(), Math::max);
        }
    }

    // ========================================================================
    // Comparison & Causality
    // ========================================================================

    public enum Ordering { BEFORE, AFTER, CONCURRENT, EQUAL }

    /**
     * Determines the causal ordering between this clock and another.
     */
    public Ordering compareTo(VectorClock other) {
        // Compares over the union of keys, so a region known to only one side counts as 0 on the
        // other.
        Set<String> allRegions = new HashSet<>(clock.keySet());
        allRegions.addAll(other.clock.keySet());

        boolean thisBeforeOrEqual = true;
        boolean otherBeforeOrEqual = true;

        for (String region : allRegions) {
            long thisVal = get(region);
            long otherVal = other.get(region);

            if (thisVal > otherVal) thisBeforeOrEqual = false;
            if (otherVal > thisVal) otherBeforeOrEqual = false;
        }

        // {A:1} against {A:2} gives BEFORE; {A:1} against {B:1} gives CONCURRENT because each side
        // is ahead in one region; {A:1} against {A:1,B:0} gives EQUAL.
        if (thisBeforeOrEqual && otherBeforeOrEqual) return Ordering.EQUAL;
        if (thisBeforeOrEqual) return Ordering.BEFORE;
        if (otherBeforeOrEqual) return Ordering.AFTER;
        return Ordering.CONCURRENT;
    }

    /**
     * Returns true if this clock is concurrent with the other —
     * meaning neither caused the other and conflict resolution is needed.
     */
    public boolean isConcurrentWith(VectorClock other) {
        return compareTo(other) == Ordering.CONCURRENT;
    }

    /**
     * Returns true if this clock causally precedes (happened-before) the other.
     */
    public boolean happenedBefore(VectorClock other) {
        return compareTo(other) == Ordering.BEFORE;
    }

    // ========================================================================
    // Equality, Hashing
    // ========================================================================

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VectorClock that)) return false;
        // Compares the raw maps, so an explicit zero entry makes two clocks unequal here even when
        // compareTo reports EQUAL.
        return clock.equals(that.clock);
    }

    @Override
    public int hashCode() {
        return clock.hashCode();
    }

    /**
     * Prunes region entries from this clock that are no longer active.
     *
     * @param activeRegionIds the set of currently active region IDs
     * @return number of entries pruned
     */
    public int prune(Set<String> activeRegionIds) {
        int pruned = 0;
        // ConcurrentHashMap iterators support remove and never throw
        // ConcurrentModificationException, so pruning can run alongside increments.
        Iterator<Map.Entry<String, Long>> it = clock.entrySet().iterator();
        while (it.hasNext()) {
            if (!activeRegionIds.contains(it.next().getKey())) {
                it.remove();
                pruned++;
            }
        }
        return pruned;
    }

    /**
     * Returns the number of region entries in this clock.
     */
    public int size() {
        return clock.size();
    }

    @Override
    public String toString() {
        return "VC" + clock;
    }
}
