/*
 * Defines publishing: publish returns a future that completes with the topic, partition and offset
 * given to the event.
 */
package com.cydato.common.event;

import java.util.concurrent.CompletableFuture;

/**
 * Publishes events; the future completes with where the event was written.
 */
public interface EventPublisher {

    CompletableFuture<EventMetadata> publish(StreamEvent event);

    /** Where a published event was written. */
    record EventMetadata(String topic, int partition, long offset) {
    }
}
