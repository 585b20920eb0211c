package com.cydato.core.engine;

import com.cydato.common.event.StreamEvent;

import java.util.List;

/**
 * Callback interface for data appended to the event log.
 */
public interface FetchBufferAppender {
    /**
     * Invoked when a batch of flattened events is appended.
     */
    void appendBatch(String topic, int partition, long baseOffset, FlatEventBatch batch);
    
    /**
     * Invoked when a list of events is appended.
     */
    void appendEvents(String topic, int partition, List<Long> offsets, List<StreamEvent> events);
}
