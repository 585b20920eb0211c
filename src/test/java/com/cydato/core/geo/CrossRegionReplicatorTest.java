/*
 * Tests cross-region replication on one local ShardLocalEventLog, with a RegionRegistry whose own
 * region is us. write appends an event carrying a vc.ap header and returns it stamped with its
 * real partition and offset, so the replicator sees actual log positions. The tests cover
 * reconciling a partition against eu, detecting a conflict on the newest local key, and pruning a
 * departed region from the manager's clock.
 */
package com.cydato.core.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.ShardLocalEventLog;

import org.junit.jupiter.api.Test;

class CrossRegionReplicatorTest {

    private final ShardLocalEventLog log = new ShardLocalEventLog();
    private final RegionRegistry registry = new RegionRegistry("us");

    private StreamEvent write(String topic, String key) {
        StreamEvent event = StreamEvent.builder().topic(topic).key(key).header("vc.ap", "1").build();
        // log.append completes with the assigned offset, and join waits for it.
        return event.withPartitionAndOffset(0, log.append(topic, 0, event).join());
    }

    @Test
    void reconcileReEnqueuesThePartitionsUnacknowledgedEventsAndComparesWhatWasReceived() {
        registry.registerNode("n-us", "us");
        registry.registerNode("n-eu", "eu");
        CrossRegionReplicator replicator = new CrossRegionReplicator(log, registry,
                new LastWriterWinsResolver(), GeoReplicationConfig.activeActiveLWW());
        for (String[] e : new String[][] {{"t", "k1"}, {"t", "k2"}, {"other", "x"}, {"other", "y"}}) {
            replicator.enqueueForReplication(write(e[0], e[1]), GeoReplicationMode.ACTIVE_ACTIVE);
        }
        // flushAll sends the four enqueued events. The k3 written next is never enqueued.
        replicator.flushAll();
        write("t", "k3");
        // Appends directly to the geo topic that geoTopicName derives for t and us.
        log.append(CrossRegionReplicator.geoTopicName("t", "us"), 0, StreamEvent.builder().topic("t").key("k1").build());

        var result = replicator.reconcile("t", 0, "eu", GeoReplicationMode.ACTIVE_ACTIVE);
        // Only topic t, partition 0 is reconciled, so the events of topic other play no part in
        // the counts.
        assertEquals(new CrossRegionReplicator.ReconciliationResult(1, 0, 1), result);
    }

    @Test
    void aRemoteWriteToTheNewestLocalKeyIsAConflictWithAFullDetectionWindow() {
        registry.registerNode("n-us", "us");
        registry.registerNode("n-eu", "eu");
        CrossRegionReplicator replicator = new CrossRegionReplicator(log, registry,
                new LastWriterWinsResolver(), GeoReplicationConfig.activeActiveLWW());
        // Ten thousand other keys precede last, so the conflict is found only if detection reaches
        // the newest local entry.
        for (int i = 0; i < 10_000; i++) {
            write("t", "k" + i);
        }
        write("t", "last");
        // The remote clock has only an eu entry while the local write of last has only ap. Neither
        // dominates, and one conflict is expected.
        replicator.receiveReplicatedEvent(StreamEvent.builder().topic("t").partition(0).key("last")
                .header("vc.eu", "1").build(), GeoReplicationMode.ACTIVE_ACTIVE);
        assertEquals(1, replicator.getTotalConflicts());
    }

    @Test
    void removedRegionIsPrunedFromTheLiveVectorClock() {
        registry.registerNode("n-us", "us");
        GeoReplicationManager manager = new GeoReplicationManager(log, registry, GeoReplicationConfig.activeActiveLWW());
        // ap is registered after the manager is built, so the manager must pick it up while
        // running. The vc.ap header of the written event then sets ap to 1.
        registry.registerNode("n-ap", "ap");
        manager.onReplicatedEventReceived(write("t", "k"));
        assertEquals(1, manager.getLocalVectorClock().get("ap"));
        // Removing the only ap node must drop ap from the live clock, not just leave it stale.
        registry.deregisterNode("n-ap");
        assertFalse(manager.getLocalVectorClock().asMap().containsKey("ap"));
        manager.shutdown();
    }
}
