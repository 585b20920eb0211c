package com.cydato.core.partition;

/**
 * State of a hash slot during cluster rebalance operations.
 *
 * <ul>
 *   <li>{@link #STABLE} — no migration in progress</li>
 *   <li>{@link #MIGRATING} — source node; slot is being drained to a target</li>
 *   <li>{@link #IMPORTING} — target node; slot is receiving data from source</li>
 * </ul>
 */
public enum SlotState {
    STABLE,
    /**
     * A failed migration calls SlotTable.unfenceSlots to take source slots out of this state.
     */
    MIGRATING,
    IMPORTING
}
