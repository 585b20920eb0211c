/*
 * Rejects a topic name with a message built from the name and reason, keeping the name for
 * callers.
 */
package com.cydato.core.engine;

public class InvalidTopicNameException extends IllegalArgumentException {

    private final String topic;

    public InvalidTopicNameException(String topic, String reason) {
        super("Invalid topic name '%s': %s".formatted(topic, reason));
        this.topic = topic;
    }

    public String getTopic() { return topic; }
}
