/*
 * Delivers geo-replication batches inside one JVM by appending each event straight into the event
 * log, under the geo topic derived from the event's topic and the target region, on the event's
 * original partition.
 */
package com.cydato.core.geo;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.EventLog;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class LocalGeoTransport implements GeoReplicationTransport {

    private final EventLog eventLog;

    public LocalGeoTransport(EventLog eventLog) {
        this.eventLog = eventLog;
    }

    @Override
    public CompletableFuture<Integer> sendBatch(String targetRegion, List<StreamEvent> batch) {
        int accepted = 0;
        // Each append is joined before the next one starts, so the returned future is already
        // complete. A failing append makes join throw CompletionException directly out of
        // sendBatch, and events appended before it stay in the log.
        for (StreamEvent event : batch) {
            // Append each event to the geo topic for the target region
            String geoTopic = CrossRegionReplicator.geoTopicName(event.getTopic(), targetRegion);
            // Counted once its append has completed; a failed append fails the send.
            eventLog.append(geoTopic, event.getPartition(), event).join();
            accepted++;
        }
        return CompletableFuture.completedFuture(accepted);
    }

    @Override
    public boolean isConnected(String regionId) {
        return true; // in-JVM transport is always connected
    }

    @Override
    public String transportName() {
        return "local-jvm";
    }
}
