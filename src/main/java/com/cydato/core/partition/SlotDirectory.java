package com.cydato.core.partition;

import com.cydato.common.util.Preconditions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fixed-slot routing table.
 *
 * <p>The directory assigns every {@code (topic, partition)} a slot and records each slot's
 * current location — leader plus replica set — and a {@link Phase}.
 *
 * <p>Slots are <em>persistent</em>: a {@code (topic, partition)} keeps its slot for its whole
 * life, and when a topic is deleted its slots are freed and reused by new partitions. Migrating a
 * slot (re-addressing the partition) leaves the slot id unchanged.
 *
 * <p>A slot that is <em>phase-shifting</em> exposes its <em>target</em> leader, flags
 * {@link Phase#PROMOTING} and carries the {@code targetHW} and the source node of the promotion.
 *
 * <p><b>Thread-safety:</b> instances are safe for concurrent access (one monitor).
 */
public final class SlotDirectory {

    /** Number of fixed slots in the key space. */
    private final int totalSlots;

    /** A slot's assigned location: the leader to connect to plus the follower replicas. */
    public record Address(String leader, List<String> replicas) {
        public Address {
            Preconditions.requireNonBlank(leader, "leader");
            replicas = List.copyOf(replicas);
        }
    }

    /** Identifies a partition by its owning topic, index and slot. */
    public record PartitionRef(String topic, int partition, int slot) {}

    /**
     * Where a slot is in a migration.
     *
     * <ul>
     *   <li>{@link #SERVING} — the slot is stable on its current leader.</li>
     *   <li>{@link #PROMOTING} — a phase shift is in flight; the leader is already the <em>target</em>
     *       and the slot carries the {@link SlotEntry#targetHW()} of the promotion.</li>
     * </ul>
     */
    public enum Phase { SERVING, PROMOTING }

    /** A serialized slot entry, as produced by {@link #export()} and consumed by {@link #restore}. */
    public record SlotEntry(String topic, int partition, int slot,
                            String leader, List<String> replicas,
                            Phase phase, long targetHW, String source) {
        public SlotEntry {
            replicas = List.copyOf(replicas);
            // A null phase is read as SERVING, so snapshot entries without a phase restore as
            // stable.
            if (phase == null) phase = Phase.SERVING;
        }

        /** A stable (SERVING) entry. */
        public SlotEntry(String topic, int partition, int slot, String leader, List<String> replicas) {
            // -1 and null match the Entry defaults for "no promotion in flight".
            this(topic, partition, slot, leader, replicas, Phase.SERVING, -1L, null);
        }
    }

    /** Topic-relative key for a slot. */
    private record TopicPartition(String topic, int partition) {}

    /** A slot's mutable record; mutated only under the directory monitor. */
    private static final class Entry {
        final String topic;
        final int partition;
        String leader;
        List<String> replicas;
        Phase phase = Phase.SERVING;
        /**
         * -1 means no promotion target; it is set only while PROMOTING.
         */
        long targetHW = -1L;
        String source = null;

        Entry(String topic, int partition) {
            this.topic = topic;
            this.partition = partition;
        }
    }

    /** Next never-used slot to hand out once the free list is exhausted. */
    private int nextFreeSlot = 0;

    /** (topic, partition) → slot. A partition keeps its slot until its topic is deleted. */
    private final Map<TopicPartition, Integer> slotByPartition = new HashMap<>();

    /** slot → current entry (location + phase). */
    private final Map<Integer, Entry> entryBySlot = new HashMap<>();

    /** Slots freed by a deleted topic, reused before carving a fresh slot. */
    private final ArrayDeque<Integer> freeSlots = new ArrayDeque<>();

    public SlotDirectory() {
        // Defaults to 16384 slots.
        this(16384);
    }

    public SlotDirectory(int totalSlots) {
        this.totalSlots = Preconditions.requirePositive(totalSlots, "totalSlots");
    }

    // ── Directory mutations ──────────────────────────────────────────────────────────────

    /**
     * Registers a topic: assigns a slot to each of its partitions and derives the initial
     * placement (leader + followers) from the deterministic {@link PartitionAssignor}.
     *
     * @param liveNodes the live cluster members, in ring order.
     */
    public synchronized void createTopic(String topic, int numPartitions,
                                         List<String> liveNodes, int replicationFactor) {
        Preconditions.requireNonBlank(topic, "topic");
        // A blank topic throws. A non-positive count or an empty or null node list registers
        // nothing and does not throw.
        if (numPartitions <= 0 || liveNodes == null || liveNodes.isEmpty()) {
            return;
        }
        for (PartitionAssignor.Assignment a
                : PartitionAssignor.assign(topic, liveNodes, numPartitions, replicationFactor)) {
            // Creating an existing topic again keeps its slots and only rewrites placement. Extra
            // partitions get new slots, and a smaller count leaves existing higher partitions
            // registered.
            int slot = slotByPartition.computeIfAbsent(new TopicPartition(topic, a.partition()), k -> allocate());
            Entry e = entryBySlot.computeIfAbsent(slot, s -> new Entry(topic, a.partition()));
            // Only the placement is overwritten; an existing entry keeps its phase, targetHW and
            // source.
            e.leader = a.leader();
            e.replicas = List.copyOf(a.replicas());
        }
    }

    /** Allocates a slot for a new partition, reusing a freed slot before carving a fresh one. */
    private int allocate() {
        // Freed slots are reused first-in, first-out, in the order deleteTopic released them.
        Integer reused = freeSlots.pollFirst();
        if (reused != null) {
            return reused;
        }
        // If space runs out partway through createTopic, the partitions allocated before the
        // failure stay registered.
        if (nextFreeSlot >= totalSlots) {
            throw new IllegalStateException("slot space exhausted (" + totalSlots + " slots)");
        }
        // Example with totalSlots 4: fresh slots 0..3 are handed out, and a fifth allocation
        // throws unless some slot was freed.
        return nextFreeSlot++;
    }

    /**
     * Deletes a topic, freeing its slots for reuse.
     *
     * @return the number of partitions (slots) removed.
     */
    public synchronized int deleteTopic(String topic) {
        if (topic == null) return 0;
        // Keys are collected first because removing them during iteration would throw
        // ConcurrentModificationException.
        List<TopicPartition> toRemove = new ArrayList<>();
        for (TopicPartition tp : slotByPartition.keySet()) {
            if (tp.topic().equals(topic)) {
                toRemove.add(tp);
            }
        }
        for (TopicPartition tp : toRemove) {
            int slot = slotByPartition.remove(tp);
            entryBySlot.remove(slot);
            freeSlots.addLast(slot);
        }
        return toRemove.size();
    }

    // ── Reads ────────────────────────────────────────────────────────────────────────────

    /** Returns the slot for {@code (topic, partition)}, or {@code -1} if not registered. */
    public synchronized int slotFor(String topic, int partition) {
        Integer s = slotByPartition.get(new TopicPartition(topic, partition));
        // -1 stands for an unregistered partition.
        return s == null ? -1 : s;
    }

    /** The location a slot currently resolves to, or {@code null} when unregistered. */
    public synchronized Address addressOf(int slot) {
        Entry e = entryBySlot.get(slot);
        // Returns a copy; later directory changes do not show through.
        return e == null ? null : new Address(e.leader, e.replicas);
    }

    /**
     * Whether the given slot is serving. A {@link Phase#PROMOTING} slot returns {@code false};
     * a registered {@link Phase#SERVING} slot — or an unregistered slot — returns {@code true}.
     */
    public synchronized boolean isServingSlot(int slot) {
        Entry e = entryBySlot.get(slot);
        // An unregistered slot counts as serving here, whereas isServing(topic, partition) reports
        // false for an unregistered partition.
        return e == null || e.phase == Phase.SERVING;
    }

    // ── Migration mutations ──────────────────────────────────────────────────────────

    /**
     * Re-addresses a partition to {@code newLeader} as a <em>complete</em>, stable migration: the
     * slot returns to {@link Phase#SERVING} on its new owner. It makes the old leader a follower and
     * drops {@code newLeader} from the replicas. No-op if {@code newLeader} already leads.
     */
    public synchronized void migrate(String topic, int partition, String newLeader) {
        Preconditions.requireNonBlank(newLeader, "newLeader");
        int slot = slotFor(topic, partition);
        if (slot < 0) return;
        // Non-null because slotByPartition and entryBySlot are always updated together under the
        // monitor.
        Entry e = entryBySlot.get(slot);
        // Returning early also leaves the phase untouched. A PROMOTING slot whose target already
        // leads stays PROMOTING.
        if (newLeader.equals(e.leader)) return;
        promoteLeader(e, newLeader);
        e.phase = Phase.SERVING;
        e.targetHW = -1L;
        e.source = null;
    }

    /** Shared placement step — old leader becomes a follower, the new leader is removed from the replicas. */
    private static void promoteLeader(Entry e, String newLeader) {
        List<String> replicas = new ArrayList<>(e.replicas);
        // A String argument resolves to remove(Object), so this drops the first matching element
        // rather than removing by index.
        replicas.remove(newLeader);
        // The old leader is appended last, once. For example, leader A with replicas [B, C]
        // promoted to C becomes leader C with [B, A].
        if (!newLeader.equals(e.leader) && !replicas.contains(e.leader)) {
            replicas.add(e.leader);
        }
        e.leader = newLeader;
        e.replicas = List.copyOf(replicas);
    }

    /**
     * Opens a phase-shift: the leader becomes the <em>target</em>, the slot enters
     * {@link Phase#PROMOTING}, and the target high watermark and source node are recorded.
     */
    public synchronized void beginPromotion(String topic, int partition, String newLeader,
                                            long targetHW, String source) {
        Preconditions.requireNonBlank(newLeader, "newLeader");
        int slot = slotFor(topic, partition);
        if (slot < 0) return;
        Entry e = entryBySlot.get(slot);
        // No early return here: promoting the current leader leaves placement unchanged but still
        // enters PROMOTING.
        promoteLeader(e, newLeader);
        e.phase = Phase.PROMOTING;
        e.targetHW = targetHW;
        e.source = source;
    }

    /**
     * Completes a phase-shift: the slot returns to {@link Phase#SERVING} on the new owner. If the
     * {@link #beginPromotion} step already set {@code newLeader}, only the phase is flipped;
     * otherwise the partition is migrated directly.
     */
    public synchronized void completePromotion(String topic, int partition, String newLeader) {
        Preconditions.requireNonBlank(newLeader, "newLeader");
        int slot = slotFor(topic, partition);
        if (slot < 0) return;
        Entry e = entryBySlot.get(slot);
        // The fast path needs both PROMOTING and the same leader. Otherwise migrate() moves the
        // slot, or does nothing when newLeader already leads.
        if (e.phase == Phase.PROMOTING && newLeader.equals(e.leader)) {
            e.phase = Phase.SERVING;
            e.targetHW = -1L;
            e.source = null;
        } else {
            // Commit directly (a path that skipped PROMOTING).
            migrate(topic, partition, newLeader);
        }
    }

    // ── Phase-shift reads ─────────────────────────────────────────────────────────────

    /** Whether the slot is {@link Phase#SERVING} — i.e. not mid phase-shift. */
    public synchronized boolean isServing(String topic, int partition) {
        int slot = slotFor(topic, partition);
        if (slot < 0) return false;
        Entry e = entryBySlot.get(slot);
        return e != null && e.phase == Phase.SERVING;
    }

    /** The slot's phase, or {@code null} when unregistered. */
    public synchronized Phase phaseOf(String topic, int partition) {
        int slot = slotFor(topic, partition);
        if (slot < 0) return null;
        Entry e = entryBySlot.get(slot);
        return e == null ? null : e.phase;
    }

    /** The target high watermark of the slot, or {@code -1} if unknown/unregistered. */
    public synchronized long targetHwOf(String topic, int partition) {
        int slot = slotFor(topic, partition);
        if (slot < 0) return -1L;
        Entry e = entryBySlot.get(slot);
        return e == null ? -1L : e.targetHW;
    }

    /** The node a phase-shift is promoting from, or {@code null} when none is in flight. */
    public synchronized String sourceOf(String topic, int partition) {
        int slot = slotFor(topic, partition);
        if (slot < 0) return null;
        Entry e = entryBySlot.get(slot);
        return e == null ? null : e.source;
    }

    /** Snapshot of every registered slot. */
    public synchronized List<SlotEntry> export() {
        // Entries come out in HashMap iteration order, not in slot order.
        List<SlotEntry> out = new ArrayList<>(entryBySlot.size());
        for (Map.Entry<Integer, Entry> mapEntry : entryBySlot.entrySet()) {
            Entry e = mapEntry.getValue();
            out.add(new SlotEntry(e.topic, e.partition, mapEntry.getKey(),
                    e.leader, e.replicas, e.phase, e.targetHW, e.source));
        }
        return out;
    }

    /** Replaces the entire directory from a snapshot and recomputes the next-free-slot frontier. */
    public synchronized void restore(List<SlotEntry> entries) {
        // Clearing the free list means slots freed before the snapshot are not reused after a
        // restore.
        slotByPartition.clear();
        entryBySlot.clear();
        freeSlots.clear();
        int maxSlot = -1;
        for (SlotEntry se : entries) {
            Entry e = new Entry(se.topic(), se.partition());
            e.leader = se.leader();
            e.replicas = List.copyOf(se.replicas());
            e.phase = se.phase() == null ? Phase.SERVING : se.phase();
            e.targetHW = se.targetHW();
            e.source = se.source();
            entryBySlot.put(se.slot(), e);
            slotByPartition.put(new TopicPartition(se.topic(), se.partition()), se.slot());
            if (se.slot() > maxSlot) {
                maxSlot = se.slot();
            }
        }
        // Example: slots {0, 3, 7} give a frontier of 8, and 1, 2, 4, 5, 6 stay unused. An empty
        // snapshot gives 0.
        nextFreeSlot = maxSlot + 1;
        // Freed-slot reuse is not reconstructed; new partitions carve fresh slots
        // above the frontier. This may leave gaps but keeps existing slot ids stable.
    }

    // ── Inspection ───────────────────────────────────────────────────────────────────────

    /**
     * Returns every registered partition whose slot lies in {@code [startInclusive, endInclusive]}.
     */
    public synchronized List<PartitionRef> partitionsIn(int startInclusive, int endInclusive) {
        // The result is in no particular order, and an inverted range yields an empty list.
        List<PartitionRef> out = new ArrayList<>();
        for (Map.Entry<Integer, Entry> mapEntry : entryBySlot.entrySet()) {
            int slot = mapEntry.getKey();
            if (slot >= startInclusive && slot <= endInclusive) {
                out.add(new PartitionRef(mapEntry.getValue().topic, mapEntry.getValue().partition, slot));
            }
        }
        return out;
    }
}
