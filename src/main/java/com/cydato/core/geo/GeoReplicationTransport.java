package com.cydato.core.geo;

import com.cydato.common.event.StreamEvent;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Transport abstraction for sending replicated events to remote regions.
 */
public interface GeoReplicationTransport {

    /**
     * Send a batch of events to the given remote region.
     *
     * @param targetRegionId the destination region
     * @param events         the events to replicate
     * @return a future that completes with the number of events acknowledged
     */
    CompletableFuture<Integer> sendBatch(String targetRegionId, List<StreamEvent> events);

    /** Returns true if the transport has an active connection to the given region. */
    boolean isConnected(String targetRegionId);

    /** Human-readable name for diagnostics. */
    String transportName();
}
