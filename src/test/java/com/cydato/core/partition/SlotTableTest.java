/*
 * Checks that unfencing a slot that was fenced and then imported to another owner rolls it back.
 * Slot 5 starts owned by a, is imported to b, and after unfencing must belong to a again in a
 * stable assignment.
 */
package com.cydato.core.partition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SlotTableTest {

    @Test
    void rollbackAfterImportReturnsSlotsToTheirSource() {
        SlotTable table = new SlotTable();
        table.initialize(List.of(new SlotRange(0, 16383, "a", List.of())));
        table.fenceSlots(Set.of(5), Map.of(5, 41L));
        table.importSlots(Set.of(5), "b");
        table.unfenceSlots(Set.of(5));
        assertEquals("a", table.getOwner(5));
        assertTrue(table.getAssignment(5).isStable());
    }
}
