/*
 * Defines the callback for events pushed to subscribers; a handler may throw any checked
 * exception.
 */
package com.cydato.common.event;

/**
 * Receives events pushed to subscribers of a topic.
 */
public interface EventConsumer {

    /** Called for each event delivered to a subscription. */
    interface EventHandler {
        void onEvent(StreamEvent event) throws Exception;
    }
}
