/*
 * Checks that a controller state snapshot survives a round trip through ControllerWireProtocol.
 * The test fills a state with brokers, a topic, a slot promotion, a migration checkpoint and a
 * group offset, then serializes and deserializes its snapshot. It restores the result into a fresh
 * ControllerState and compares each part with the original.
 */
package com.cydato.core.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydato.core.partition.MigrationCheckpoint;
import com.cydato.core.partition.SlotDirectory;
import com.cydato.core.partition.SlotMigrationPlan;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ControllerWireProtocolTest {

    @Test
    void snapshotKeepsPromotionsMigrationCheckpointAndGroupOffsets() {
        ControllerState state = new ControllerState();
        state.addBroker("b1");
        state.addBroker("b2");
        state.createTopic("orders", 1);
        // The assertions below show that 42 becomes the slot's target high watermark and b1 its
        // source while the slot is in phase PROMOTING.
        state.beginSlotPromotion("orders", 0, "b2", 42, "b1");
        state.saveMigrationCheckpoint(new MigrationCheckpoint(new SlotMigrationPlan(
                List.of(new SlotMigrationPlan.SlotMigration("b1", "b2", Set.of(7))), 3), 0, Set.of(7), Set.of(),
                Map.of(7, Map.of("orders:0", 5L))));
        state.commitGroupOffset("g", "orders", 0, 9);

        ControllerState copy = new ControllerState();
        // Restoring into a new, empty state ensures every value checked below came through the
        // serialized bytes.
        copy.restore(ControllerWireProtocol.deserializeSnapshot(
                ControllerWireProtocol.serializeSnapshot(state.snapshot())));

        SlotDirectory dir = copy.getSlotDirectory();
        assertEquals(SlotDirectory.Phase.PROMOTING, dir.phaseOf("orders", 0));
        assertEquals(42, dir.targetHwOf("orders", 0));
        assertEquals("b1", dir.sourceOf("orders", 0));
        MigrationCheckpoint checkpoint = copy.getMigrationCheckpoint();
        // The remaining migrations are compared with the original's, so the plan and its progress
        // survive as a whole, not only the final offsets.
        assertEquals(state.getMigrationCheckpoint().remainingMigrations(), checkpoint.remainingMigrations());
        assertEquals(Map.of(7, Map.of("orders:0", 5L)), checkpoint.finalOffsets());
        assertEquals(9, copy.getGroupOffset("g", "orders", 0));
    }
}
