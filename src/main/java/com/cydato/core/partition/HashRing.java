package com.cydato.core.partition;

import com.cydato.common.util.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consistent hash ring for mapping the 16384 slots to cluster members.
 * 
 * <p>Each member is represented by a configurable number of virtual nodes
 * on the ring to ensure even distribution. The ring is stored as a 
 * {@link ConcurrentSkipListMap} keyed by ring position (integer hash).
 * 
 * <p>Thread-safe: the ring map supports concurrent reads and writes.
 */
public class HashRing implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(HashRing.class);

    /** Default number of virtual nodes per member. */
    public static final int DEFAULT_VIRTUAL_NODES = 128;

    /** Number of virtual nodes per physical member. */
    private final int virtualNodesPerMember;

    /** 
     * The hash ring: maps ring position (virtual node hash) -> member nodeId.
     */
    private final ConcurrentSkipListMap<Integer, String> ring = new ConcurrentSkipListMap<>();

    /** Set of all nodes currently in the ring. */
    private final Set<String> members = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Create a hash ring with the default number of virtual nodes.
     */
    public HashRing() {
        this(DEFAULT_VIRTUAL_NODES);
    }

    /**
     * Create a hash ring with a configurable number of virtual nodes.
     *
     * @param virtualNodesPerMember virtual nodes per physical member
     */
    public HashRing(final int virtualNodesPerMember) {
        this.virtualNodesPerMember = Preconditions.requirePositive(virtualNodesPerMember, "virtualNodesPerMember");
    }

    /**
     * Add a node to the hash ring.
     * Generates virtual nodes and places them at hashed positions.
     *
     * @param nodeId the node ID to add
     */
    public void addNode(final String nodeId) {
        Preconditions.requireNonBlank(nodeId, "nodeId");
        // members is checked first, so adding a node twice places its virtual nodes only once.
        if (!members.add(nodeId)) {
            // Already in ring
            return;
        }
        for (int i = 0; i < virtualNodesPerMember; i++) {
            // Positions depend only on nodeId and index, so removeNode recomputes them instead of
            // storing them; e.g. with 128 virtual nodes "node-a" hashes "0_node-a" through
            // "127_node-a".
            final int hash = hashVirtualNode(nodeId, i);
            ring.put(hash, nodeId);
        }
    }

    /**
     * Remove a node from the hash ring.
     * Removes all virtual nodes belonging to this member.
     *
     * @param nodeId the node ID to remove
     */
    public void removeNode(final String nodeId) {
        Preconditions.requireNonBlank(nodeId, "nodeId");
        if (!members.remove(nodeId)) {
            log.warn("Node '{}' is not a member of the hash ring, removal is a no-op", nodeId);
            return;
        }
        for (int i = 0; i < virtualNodesPerMember; i++) {
            final int hash = hashVirtualNode(nodeId, i);
            ring.remove(hash);
        }
    }

    /**
     * Look up which node owns a given hash slot.
     * Scans clockwise from the slot's position to find the nearest virtual node.
     *
     * @param slot the hash slot (0–16383) to look up
     * @return the nodeId that owns this slot
     * @throws IllegalStateException if the ring is empty
     */
    public String getNodeForSlot(final int slot) {
        // slot is expected in 0..16383 and is scaled onto the ring, e.g. slot 0 maps to 0 and slot
        // 8192 to 1073741823.
        if (ring.isEmpty()) {
            throw new IllegalStateException("HashRing is empty — no nodes registered");
        }
        // Map the slot to a position on the ring by scaling it to Integer range
        final int ringPos = slotToRingPosition(slot);
        // Find the next virtual node at or after this position (clockwise)
        Map.Entry<Integer, String> entry = ring.ceilingEntry(ringPos);
        // With no virtual node at or after the position, the lowest-keyed entry owns the slot,
        // closing the ring.
        if (entry == null) {
            // Wrap around to the beginning of the ring
            entry = ring.firstEntry();
        }
        return entry.getValue();
    }

    /**
     * Compute the full slot -> nodeId assignment map.
     * This is expensive (scans all 16384 slots) — use sparingly, typically
     * during rebalancing.
     *
     * @return map of slot -> nodeId for all 16384 slots
     */
    public Map<Integer, String> computeSlotAssignments() {
        if (ring.isEmpty()) {
            throw new IllegalStateException("HashRing is empty — no nodes registered");
        }
        // Each of the 16384 slots is a skip-list lookup over members × virtual nodes entries, e.g.
        // 3 members × 128 = 384 entries.
        final Map<Integer, String> assignments = new HashMap<>(16384);
        for (int slot = 0; slot < 16384; slot++) {
            assignments.put(slot, getNodeForSlot(slot));
        }
        return assignments;
    }

    /**
     * Get the N distinct replica nodes for a given slot (walking clockwise on the ring).
     * Returns nodes that are <b>not</b> the owner of the slot.
     *
     * @param slot         the hash slot to find replicas for
     * @param numReplicas  number of replicas to find
     * @return list of replica nodeIds (may be fewer if the cluster is small)
     */
    public List<String> getReplicasForSlot(final int slot, final int numReplicas) {
        // A non-positive count returns an empty list, which computeSlotRanges(0) relies on so that
        // ranges split on owner alone.
        if (numReplicas <= 0 || ring.isEmpty()) {
            return List.of();
        }
        final String owner = getNodeForSlot(slot);
        final List<String> replicas = new ArrayList<>(numReplicas);
        final Set<String> seen = new HashSet<>();
        seen.add(owner);

        // Walk clockwise from the slot position
        final int ringPos = slotToRingPosition(slot);
        // Exclusive of ringPos: an entry exactly there is the owner, which is already in seen.
        final NavigableMap<Integer, String> tail = ring.tailMap(ringPos, false);

        // First collect from positions after the slot on the ring
        collectReplicas(tail.values(), replicas, seen, numReplicas);

        // If we still need more, wrap around to the beginning
        if (replicas.size() < numReplicas) {
            // The second pass starts from the lowest position and also revisits the tail; seen
            // keeps each node once, so at most size() - 1 replicas are returned.
            collectReplicas(ring.values(), replicas, seen, numReplicas);
        }

        if (replicas.size() < numReplicas) {
            log.debug("Slot {} requested {} replicas but only {} distinct nodes available (excluding owner '{}')",
                    slot, numReplicas, replicas.size(), owner);
        }

        return List.copyOf(replicas);
    }

    /** Collect distinct nodes from an ordered collection of ring entries. */
    private void collectReplicas(final Collection<String> candidates,
                                     final List<String> replicas,
                                     final Set<String> seen,
                                     final int numReplicas) {
        for (String nodeId : candidates) {
            if (replicas.size() >= numReplicas) {
                break;
            }
            // A member has many virtual nodes; only its first occurrence in walk order is taken.
            if (seen.add(nodeId)) {
                replicas.add(nodeId);
            }
        }
    }

    /**
     * Compute slot ranges (contiguous runs of slots assigned to the same owner)
     * without replicas.
     *
     * @return list of SlotRange covering all 16384 slots
     */
    public List<SlotRange> computeSlotRanges() {
        return computeSlotRanges(0);
    }

    /**
     * Compute slot ranges with replicas. Groups contiguous slots with
     * the same owner + replica set into ranges.
     *
     * @param numReplicas number of replica nodes to include per range (0 = none)
     * @return list of SlotRange covering all 16384 slots
     */
    public List<SlotRange> computeSlotRanges(final int numReplicas) {
        final Map<Integer, String> assignments = computeSlotAssignments();
        final List<SlotRange> ranges = new ArrayList<>();

        int rangeStart = 0;
        String currentOwner = assignments.get(0);
        // Replica lists are compared with List.equals, so the same nodes in a different walk order
        // start a new range.
        List<String> currentReplicas = getReplicasForSlot(0, numReplicas);

        for (int slot = 1; slot < 16384; slot++) {
            final String owner = assignments.get(slot);
            // This walks the ring once for every slot, 16384 times per call.
            final List<String> replicas = getReplicasForSlot(slot, numReplicas);
            if (!owner.equals(currentOwner) || !replicas.equals(currentReplicas)) {
                // Ranges are inclusive at both ends; e.g. owner A for slots 0..99 then B gives [0,
                // 99] and a new range from 100. Slots 0 and 16383 stay in separate ranges even
                // with the same owner.
                ranges.add(new SlotRange(rangeStart, slot - 1, currentOwner, currentReplicas));
                rangeStart = slot;
                currentOwner = owner;
                currentReplicas = replicas;
            }
        }
        // Close last range
        ranges.add(new SlotRange(rangeStart, 16383, currentOwner, currentReplicas));

        return ranges;
    }

    /**
     * Get the distribution of slots per member.
     * Useful for diagnostics and verifying even distribution.
     *
     * @return map of nodeId -> number of slots owned
     */
    public Map<String, Integer> getDistribution() {
        final Map<String, Integer> dist = new HashMap<>();
        // Every member starts at 0 so one owning no slots still appears; on an empty ring
        // getNodeForSlot throws.
        for (String member : members) {
            dist.put(member, 0);
        }
        for (int slot = 0; slot < 16384; slot++) {
            final String node = getNodeForSlot(slot);
            dist.merge(node, 1, Integer::sum);
        }
        return dist;
    }

    /** Get all members currently in the ring. */
    public Set<String> getMembers() {
        // A copy, so later membership changes do not show in the returned set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(members));
    }

    /** Number of physical members in the ring. */
    public int size() {
        return members.size();
    }

    /** True if the ring is empty. */
    public boolean isEmpty() {
        return members.isEmpty();
    }

    /** The configured number of virtual nodes per member. */
    public int getVirtualNodesPerMember() {
        return virtualNodesPerMember;
    }

    // ── Private helpers ─────────────────────────────────────────────

    /**
     * Compute the ring position for a virtual node.
     * Uses MurmurHash2 over "vnIndex_nodeId" to produce a 32-bit position.
     */
    private int hashVirtualNode(final String nodeId, final int vnIndex) {
        return HashSlot.murmurHash2(vnIndex + "_" + nodeId);
    }

    /**
     * Map a slot (0–16383) to a ring position in [0, Integer.MAX_VALUE].
     * Scales the slot into the positive integer range for ring lookups.
     */
    private static int slotToRingPosition(final int slot) {
        // Scale slot (0..16383) to ring position.
        // Use long to avoid overflow in the intermediate multiplication.
        return (int) ((long) slot * Integer.MAX_VALUE / 16384L);
    }
}
