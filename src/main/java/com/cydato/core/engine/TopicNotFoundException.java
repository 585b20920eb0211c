package com.cydato.core.engine;

/**
 * Thrown when an operation targets a topic that does not exist.
 */
public class TopicNotFoundException extends RuntimeException {

    private final String topic;

    public TopicNotFoundException(String topic) {
        // A null topic shows as "null" in the message.
        super("Topic '%s' does not exist".formatted(topic));
        this.topic = topic;
    }

    /**
     * Returns the name of the topic that was not found.
     *
     * @return topic name
     */
    public String getTopic() {
        return topic;
    }
}
