/*
 * Tracks replication progress per topic and partition: the leader's end offset and each follower's
 * highest acknowledged offset, both only rising. A follower is in sync when leader end minus its
 * ack is at most maxLagOffsets, and the committed offset is the smallest ack among in-sync
 * followers. State sits in concurrent maps keyed by topic:partition, so threads can record and
 * query at once, though each query reads entries one by one.
 */
package com.cydato.core.engine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class IsrTracker {

    private final long maxLagOffsets;

    private final ConcurrentHashMap<String, AtomicLong> leaderEnd = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> followerAcked = new ConcurrentHashMap<>();

    public IsrTracker(long maxLagOffsets) {
        if (maxLagOffsets < 0) throw new IllegalArgumentException("maxLagOffsets must be >= 0");
        this.maxLagOffsets = maxLagOffsets;
    }

    /**
     * snapshotForFailover splits at the last colon, so a topic such as a:b with partition 3
     * round-trips.
     */
    private static String key(String topic, int partition) { return topic + ":" + partition; }

    /**
     * Counters start at 0 and keep the max, so a smaller or late end offset never moves it back.
     */
    public void recordLeaderEnd(String topic, int partition, long endOffset) {
        leaderEnd.computeIfAbsent(key(topic, partition), k -> new AtomicLong(0))
                .updateAndGet(cur -> Math.max(cur, endOffset));
    }

    public void recordFollowerAck(String topic, int partition, String follower, long ackedOffset) {
        followerAcked.computeIfAbsent(key(topic, partition), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(follower, f -> new AtomicLong(0))
                .updateAndGet(cur -> Math.max(cur, ackedOffset));
    }

    public long leaderEndOffset(String topic, int partition) {
        AtomicLong le = leaderEnd.get(key(topic, partition));
        return le != null ? le.get() : 0;
    }

public Set<String> inSyncFollowers(String topic, int partition) {
        String k = key(topic, partition);
        // An unrecorded leader end reads as 0, making every follower with a non-negative ack look
        // in sync.
        long le = leaderEndOffset(topic, partition);
        Map<String, AtomicLong> acks = followerAcked.get(k);
        Set<String> isr = new HashSet<>();
        if (acks == null) return isr;
        for (Map.Entry<String, AtomicLong> e : acks.entrySet()) {
            // With maxLag 10, leader end 100 and acks A=95, B=80, the result is {A}; an ack past
            // the leader end gives negative lag and counts.
            if (le - e.getValue().get() <= maxLagOffsets) isr.add(e.getKey());
        }
        return isr;
    }

public boolean isInSync(String topic, int partition, String follower) {
        Map<String, AtomicLong> acks = followerAcked.get(key(topic, partition));
        if (acks == null) return false;
        AtomicLong a = acks.get(follower);
        if (a == null) return false;
        return leaderEndOffset(topic, partition) - a.get() <= maxLagOffsets;
    }

/**
 * Returns -1 when no follower has acked or none is within the lag. With leader end 100 and acks 95
 * and 80, maxLag 20 gives 80, while maxLag 10 gives 95.
 */
public long committedOffset(String topic, int partition) {
        String k = key(topic, partition);
        Map<String, AtomicLong> acks = followerAcked.get(k);
        if (acks == null || acks.isEmpty()) return -1;
        long le = leaderEndOffset(topic, partition);
        long min = Long.MAX_VALUE;
        boolean anyInSync = false;
        for (AtomicLong a : acks.values()) {
            long acked = a.get();
            if (le - acked <= maxLagOffsets) {
                anyInSync = true;
                min = Math.min(min, acked);
            }
        }
        return anyInSync ? min : -1;
    }

/**
 * Copies current ack values into plain maps; partitions without followers are left out.
 */
public Map<String, Map<String, Long>> snapshotFollowerOffsets() {
        Map<String, Map<String, Long>> out = new HashMap<>();
        for (Map.Entry<String, ConcurrentHashMap<String, AtomicLong>> e : followerAcked.entrySet()) {
            Map<String, Long> perFollower = new HashMap<>();
            for (Map.Entry<String, AtomicLong> f : e.getValue().entrySet()) {
                perFollower.put(f.getKey(), f.getValue().get());
            }
            if (!perFollower.isEmpty()) out.put(e.getKey(), perFollower);
        }
        return out;
    }

/**
 * committed is -1 when no follower is in sync.
 */
public record PartitionReplicationState(long committed, long leaderEnd, Map<String, Long> followers) {}

    public Map<String, PartitionReplicationState> snapshotForFailover() {
        Map<String, PartitionReplicationState> out = new HashMap<>();
        for (Map.Entry<String, ConcurrentHashMap<String, AtomicLong>> e : followerAcked.entrySet()) {
            String tp = e.getKey();
            Map<String, Long> perFollower = new HashMap<>();
            for (Map.Entry<String, AtomicLong> f : e.getValue().entrySet()) {
                perFollower.put(f.getKey(), f.getValue().get());
            }
            if (perFollower.isEmpty()) continue;
            int sep = tp.lastIndexOf(':');
            String topic = sep < 0 ? tp : tp.substring(0, sep);
            int partition = sep < 0 ? 0 : Integer.parseInt(tp.substring(sep + 1));
            // Leader end and committed are read after the follower copy, so under concurrent
            // updates the three values need not match one instant.
            long le = leaderEndOffset(topic, partition);
            long committed = committedOffset(topic, partition);
            out.put(tp, new PartitionReplicationState(committed, le, perFollower));
        }
        return out;
    }
}
