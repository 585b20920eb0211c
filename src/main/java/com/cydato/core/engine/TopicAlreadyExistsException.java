/*
 * Unchecked exception carrying the name of a topic a create request found already present; the
 * message embeds the name, and getTopic returns it exactly as passed, including null.
 */
package com.cydato.core.engine;

/**
 * Thrown when a topic creation is attempted for a topic that already exists.
 */
public class TopicAlreadyExistsException extends RuntimeException {

    private final String topic;

    /**
     * Creates the exception for the given duplicate topic name.
     *
     * @param topic the topic name that already exists
     */
    public TopicAlreadyExistsException(String topic) {
        super("Topic '%s' already exists".formatted(topic));
        this.topic = topic;
    }

    /**
     * Returns the topic name that already exists.
     *
     * @return the duplicate topic name
     */
    public String getTopic() {
        return topic;
    }
}
