package com.cydato.core.geo;

import com.cydato.common.event.StreamEvent;

/**
 * Conflict resolver for active-active geo-replication.
 * <p>
 * When the same partition can be written in multiple regions simultaneously,
 * conflicts must be resolved deterministically so all regions converge
 * to the same state.
 * <p>
 * Implementations determine which event "wins" when two events from different
 * regions conflict on the same key.
 */
public interface ConflictResolver {

    /**
     * Resolve a conflict between two events on the same key.
     *
     * @param localEvent  the event from the local region
     * @param remoteEvent the event from the remote region
     * @return the winning event (one of the two inputs)
     */
    StreamEvent resolve(StreamEvent localEvent, StreamEvent remoteEvent);
}
