/*
 * Resolves a conflict between a local and a remote version of an event by keeping the one with the
 * later timestamp. When the timestamps are equal, the event IDs decide, so every region picks the
 * same winner whichever version it holds locally.
 */
package com.cydato.core.geo;

import com.cydato.common.event.StreamEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LastWriterWinsResolver implements ConflictResolver {

    private static final Logger log = LoggerFactory.getLogger(LastWriterWinsResolver.class);

    private static final long MAX_CLOCK_SKEW_WARNING_MS = 5_000;

    @Override
    public StreamEvent resolve(StreamEvent local, StreamEvent remote) {
        long localTs = local.getTimestampEpochMillis();
        long remoteTs = remote.getTimestampEpochMillis();

        // Detect potential clock skew - events within a very tight window
        // suggest that the last-writer-wins outcome depends heavily on wallclock accuracy
        long diff = Math.abs(localTs - remoteTs);
        // The warning fires only for gaps of 1 to 9 ms. Equal timestamps do not warn, because the
        // ID tie-break settles them.
        if (diff < 10 && diff > 0) {
            log.warn("LWW conflict with near-identical timestamps (diff={}ms, key={}) — "
                    + "clock skew may cause incorrect resolution", diff, local.getKey());
        }

        // For example, local 1000 against remote 1005 logs a warning and returns remote. With
        // equal timestamps and IDs "a" (local) and "b" (remote), remote wins; if the IDs are
        // equal, local is kept.
        int cmp = Long.compare(localTs, remoteTs);
        if (cmp > 0) return local;
        if (cmp < 0) return remote;

        // Tie-breaker: event ID lexicographic (deterministic across regions)
        return local.getId().compareTo(remote.getId()) >= 0 ? local : remote;
    }
}
