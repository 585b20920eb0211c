package com.cydato.core.engine;

import java.util.regex.Pattern;

/**
 * Validates topic names against StreamFlow naming rules.
 *
 * <p>Rules:</p>
 * <ul>
 *   <li>Must be 1-255 characters long</li>
 *   <li>Must start with a letter, digit, or underscore</li>
 *   <li>May contain letters, digits, dots, hyphens, and underscores</li>
 * </ul>
 */
public final class TopicNameValidator {

    /**
     * Length is counted in UTF-16 chars and checked before the pattern.
     */
    private static final int MAX_LENGTH = 255;
    /**
     * The first character cannot be a dot or a hyphen, so ".x" and "-x" fail while "_" alone
     * passes.
     */
    private static final Pattern VALID_PATTERN =
            Pattern.compile("^[a-zA-Z0-9_][a-zA-Z0-9._-]*$");

    private TopicNameValidator() {}

    /**
     * Validates the given topic name.
     *
     * @param topic topic name to validate
     * @throws InvalidTopicNameException if the name is invalid
     */
    public static void validate(String topic) {
        // This check runs first so that null never reaches length().
        if (topic == null || topic.isBlank()) {
            throw new InvalidTopicNameException(topic,
                    "must not be null or blank");
        }
        if (topic.length() > MAX_LENGTH) {
            throw new InvalidTopicNameException(topic,
                    "must be at most %d characters, got %d".formatted(MAX_LENGTH, topic.length()));
        }
        if (!VALID_PATTERN.matcher(topic).matches()) {
            throw new InvalidTopicNameException(topic,
                    "must start with a letter, digit, or underscore "
                            + "and contain only [a-zA-Z0-9._-]");
        }
    }
}
