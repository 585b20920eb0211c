/*
 * Holds one topic's immutable settings: validation mode, required fields, free-form properties,
 * cleanup policy and tombstone retention. Instances come from the builder, from topic-prefixed
 * Properties keys, or from the binary layout that toBytes writes and fromBytes reads back. All
 * three paths end in the private constructor, which copies the collections so later changes to a
 * caller's list or map cannot reach a built config. Topics with no configured validation mode
 * share the single DEFAULTS instance.
 */
package com.cydato.core.engine;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Per-topic configuration.
 *
 * <p>Topics without validation use {@link #defaults()}.</p>
 *
 * <p>Binary format:
 * <pre>
 * validationMode : byte (0=NONE, 1=SCHEMA_ID_VALIDATION, 2=JSON, 3=JSON_SCHEMA)
 * cleanupPolicy  : byte (0=DELETE, 1=COMPACT, 2=DELETE_AND_COMPACT)
 * tombstoneRetentionMs : long (8 bytes)
 * fieldCount     : short (2 bytes)
 * for each field: shortLen(2) + bytes
 * propCount      : short (2 bytes)
 * for each prop: keyLen(2) + key + valLen(2) + val
 * </pre></p>
 */
public final class TopicConfig {

    /**
     * The constant order is part of the binary format, because toBytes writes ordinal() and
     * fromBytes indexes values() with the stored byte, so reordering or inserting constants
     * changes how stored bytes decode.
     */
    public enum CleanupPolicy {
        /** Delete old segments (default) */
        DELETE,
        /** Keep only latest value per key */
        COMPACT,
        /** Compact and delete */
        DELETE_AND_COMPACT
    }

    /**
     * As with CleanupPolicy, the ordinal is what gets serialized, so the declaration order must
     * stay fixed.
     */
    public enum ValidationMode {
        /** No validation */
        NONE,
        /** Validate embedded schema-registry ID only */
        SCHEMA_ID_VALIDATION,
        /** Validate JSON structure only */
        JSON,
        /** Validate JSON + required top-level fields */
        JSON_SCHEMA
    }

    public static final long DEFAULT_TOMBSTONE_RETENTION_MS = 86_400_000L; // 24 hours

    /**
     * Shared instance returned by defaults() and by fromProperties when no validation mode is set;
     * its collections are empty and immutable.
     */
    private static final TopicConfig DEFAULTS = new TopicConfig(
            ValidationMode.NONE, List.of(), Map.of(),
            CleanupPolicy.DELETE, DEFAULT_TOMBSTONE_RETENTION_MS);

    private final ValidationMode validationMode;
    private final List<String> requiredFields;
    private final Map<String, String> properties;
    private final CleanupPolicy cleanupPolicy;
    private final long tombstoneRetentionMs;

    private TopicConfig(ValidationMode validationMode, List<String> requiredFields,
            Map<String, String> properties, CleanupPolicy cleanupPolicy,
            long tombstoneRetentionMs) {
        this.validationMode = Objects.requireNonNull(validationMode);
        // List.copyOf and Map.copyOf give unmodifiable copies and reject null elements, keys or
        // values with NullPointerException; a null collection becomes an empty one.
        this.requiredFields = requiredFields != null ? List.copyOf(requiredFields) : List.of();
        this.properties = properties != null ? Map.copyOf(properties) : Map.of();
        this.cleanupPolicy = Objects.requireNonNull(cleanupPolicy);
        // Retention is stored as given, with no range check, so zero or negative values are kept.
        this.tombstoneRetentionMs = tombstoneRetentionMs;
    }

    public static TopicConfig defaults() {
        return DEFAULTS;
    }

    public ValidationMode validationMode() {
        return validationMode;
    }

    public List<String> requiredFields() {
        return requiredFields;
    }

    public Map<String, String> properties() {
        return properties;
    }

    /**
     * Does this topic have any active validation?
     * If false, records can skip validation entirely.
     */
    public boolean hasValidation() {
        return validationMode != ValidationMode.NONE;
    }

    public CleanupPolicy cleanupPolicy() {
        return cleanupPolicy;
    }

    public boolean isCompactable() {
        return cleanupPolicy == CleanupPolicy.COMPACT
                || cleanupPolicy == CleanupPolicy.DELETE_AND_COMPACT;
    }

    public long tombstoneRetentionMs() {
        return tombstoneRetentionMs;
    }

    // ---- Builder ----

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ValidationMode validationMode = ValidationMode.NONE;
        private List<String> requiredFields = List.of();
        /**
         * A later put for the same key replaces the earlier value; a null key or value only fails
         * at build(), when Map.copyOf copies this map.
         */
        private final Map<String, String> properties = new LinkedHashMap<>();
        private CleanupPolicy cleanupPolicy = CleanupPolicy.DELETE;
        private long tombstoneRetentionMs = DEFAULT_TOMBSTONE_RETENTION_MS;

        public Builder validation(ValidationMode mode) {
            this.validationMode = Objects.requireNonNull(mode);
            return this;
        }

        /**
         * Required fields switch the mode to JSON_SCHEMA only while it is still NONE, so call
         * order matters: requiredFields("id") alone gives JSON_SCHEMA, validation(JSON) then
         * requiredFields("id") keeps JSON, and a later validation(NONE) resets the mode.
         */
        public Builder requiredFields(String... fields) {
            this.requiredFields = List.of(fields);
            if (validationMode == ValidationMode.NONE && fields.length > 0) {
                validationMode = ValidationMode.JSON_SCHEMA;
            }
            return this;
        }

        /**
         * A null list is treated as empty and leaves the mode unchanged.
         */
        public Builder requiredFields(List<String> fields) {
            this.requiredFields = fields != null ? List.copyOf(fields) : List.of();
            if (validationMode == ValidationMode.NONE && !this.requiredFields.isEmpty()) {
                validationMode = ValidationMode.JSON_SCHEMA;
            }
            return this;
        }

        public Builder property(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public Builder cleanupPolicy(CleanupPolicy policy) {
            this.cleanupPolicy = Objects.requireNonNull(policy);
            return this;
        }

        public Builder tombstoneRetentionMs(long ms) {
            this.tombstoneRetentionMs = ms;
            return this;
        }

        /**
         * Each call copies the builder's current state, so the builder can be reused or changed
         * afterwards without affecting configs already built.
         */
        public TopicConfig build() {
            return new TopicConfig(validationMode, requiredFields, properties,
                    cleanupPolicy, tombstoneRetentionMs);
        }
    }

    // ---- Properties parsing ----

    /**
     * Parse topic config from properties with format:
     *
     * <pre>
     * topic.&lt;name&gt;.validation = JSON_SCHEMA
     * topic.&lt;name&gt;.required.fields = field1,field2,field3
     * topic.&lt;name&gt;.cleanup.policy = COMPACT
     * topic.&lt;name&gt;.tombstone.retention.ms = 86400000
     * </pre>
     *
     * Returns DEFAULTS (NONE) if no validation mode is set for the topic.
     */
    public static TopicConfig fromProperties(String topicName, Properties props) {
        // Required fields are read from "topic.<name>.required.fields".
        String prefix = "topic." + topicName + ".validation";
        // The validation key gates the whole topic: if it is absent or blank, the cleanup and
        // retention keys are not read, so a topic with only cleanup.policy=COMPACT still gets
        // DELETE defaults.
        String modeStr = props.getProperty(prefix);
        if (modeStr == null || modeStr.isBlank()) {
            return DEFAULTS;
        }

        ValidationMode mode;
        try {
            // Trimming and upper-casing make " json " parse as JSON; an unknown name is rethrown
            // with the list of valid modes.
            mode = ValidationMode.valueOf(modeStr.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "Invalid validation mode '%s' for topic '%s'. Valid: %s"
                            .formatted(modeStr, topicName, Arrays.toString(ValidationMode.values())));
        }

        List<String> requiredFields = List.of();
        String fieldsStr = props.getProperty("topic." + topicName + ".required.fields");
        if (fieldsStr != null && !fieldsStr.isBlank()) {
            // Entries are trimmed and empties dropped, so "a, ,b," yields [a, b].
            requiredFields = Arrays.stream(fieldsStr.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .toList();
        }

        // Parse cleanup policy
        CleanupPolicy cleanupPolicy = CleanupPolicy.DELETE;
        String cleanupStr = props.getProperty("topic." + topicName + ".cleanup.policy");
        if (cleanupStr != null && !cleanupStr.isBlank()) {
            try {
                cleanupPolicy = CleanupPolicy.valueOf(cleanupStr.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(
                        "Invalid cleanup policy '%s' for topic '%s'. Valid: %s"
                                .formatted(cleanupStr, topicName, Arrays.toString(CleanupPolicy.values())));
            }
        }

        // Parse tombstone retention
        long tombstoneRetentionMs = DEFAULT_TOMBSTONE_RETENTION_MS;
        String tombstoneStr = props.getProperty("topic." + topicName + ".tombstone.retention.ms");
        if (tombstoneStr != null && !tombstoneStr.isBlank()) {
            // A non-numeric value throws NumberFormatException unwrapped, unlike the enum keys.
            tombstoneRetentionMs = Long.parseLong(tombstoneStr.trim());
        }

        // Configs parsed from Properties always carry an empty properties map.
        return new TopicConfig(mode, requiredFields, Map.of(), cleanupPolicy, tombstoneRetentionMs);
    }

    /**
     * Parse all topic configs from properties.
     * Scans for all "topic.*.validation" keys.
     */
    public static Map<String, TopicConfig> allFromProperties(Properties props) {
        Map<String, TopicConfig> result = new LinkedHashMap<>();
        for (String key : props.stringPropertyNames()) {
            // The topic name is whatever lies between the prefix and suffix and may contain dots,
            // so "topic.a.b.validation" yields topic "a.b".
            if (key.startsWith("topic.") && key.endsWith(".validation")
                    && !key.contains(".validation.")) {
                // Extract topic name: "topic.<name>.validation"
                String topicName = key.substring("topic.".length(),
                        key.length() - ".validation".length());
                TopicConfig config = fromProperties(topicName, props);
                // A topic explicitly set to NONE parses successfully but is left out, so the
                // result holds only topics with active validation.
                if (config.hasValidation()) {
                    result.put(topicName, config);
                }
            }
        }
        return result;
    }

    // ---- Serialization ----
    // Format: [1B validationMode][1B cleanupPolicy][8B tombstoneRetentionMs]
    // [2B fieldCount][fields...]
    // [2B propCount][props...]

    public byte[] toBytes() {
        // Compute size
        int size = 1 + 1 + 8 + 2; // base
        for (String f : requiredFields) {
            size += 2 + f.getBytes(StandardCharsets.UTF_8).length;
        }
        size += 2; // prop count
        for (var e : properties.entrySet()) {
            size += 2 + e.getKey().getBytes(StandardCharsets.UTF_8).length;
            size += 2 + e.getValue().getBytes(StandardCharsets.UTF_8).length;
        }

        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.put((byte) validationMode.ordinal());
        buf.put((byte) cleanupPolicy.ordinal());
        buf.putLong(tombstoneRetentionMs);

        // Counts and lengths are cast to short, and fromBytes reads them back unsigned, so values
        // up to 65535 round-trip.
        buf.putShort((short) requiredFields.size());
        for (String f : requiredFields) {
            writeString(buf, f);
        }

        buf.putShort((short) properties.size());
        for (var e : properties.entrySet()) {
            writeString(buf, e.getKey());
            writeString(buf, e.getValue());
        }

        // The buffer was sized exactly, so the whole backing array is the encoded record with no
        // spare bytes.
        return buf.array();
    }

    public static TopicConfig fromBytes(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        // Masking with 0xFF reads the byte as unsigned; a value past the last constant throws
        // ArrayIndexOutOfBoundsException, and truncated input throws BufferUnderflowException.
        // Bytes after the last property are ignored.
        ValidationMode mode = ValidationMode.values()[buf.get() & 0xFF];
        CleanupPolicy policy = CleanupPolicy.values()[buf.get() & 0xFF];
        long tombstoneMs = buf.getLong();

        int fieldCount = buf.getShort() & 0xFFFF;
        List<String> fields = new ArrayList<>(fieldCount);
        for (int i = 0; i < fieldCount; i++) {
            fields.add(readString(buf));
        }

        int propCount = buf.getShort() & 0xFFFF;
        // Sized so propCount entries fit under the default 0.75 load factor without rehashing, for
        // example 3 entries give capacity 5.
        Map<String, String> props = new LinkedHashMap<>(propCount * 4 / 3 + 1);
        for (int i = 0; i < propCount; i++) {
            // The key is read before its value, the same order toBytes writes them.
            String k = readString(buf);
            props.put(k, readString(buf));
        }

        return new TopicConfig(mode, fields, props, policy, tombstoneMs);
    }

    /**
     * Writes a two-byte big-endian length, ByteBuffer's default order, followed by the UTF-8
     * bytes; readString reverses this.
     */
    private static void writeString(ByteBuffer buf, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        buf.putShort((short) bytes.length);
        buf.put(bytes);
    }

    private static String readString(ByteBuffer buf) {
        int len = buf.getShort() & 0xFFFF;
        byte[] bytes = new byte[len];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        // Only JSON_SCHEMA prints its required fields; cleanup policy, retention and properties
        // never appear in the text.
        return switch (validationMode) {
            case NONE -> "TopicConfig{validation=NONE}";
            case SCHEMA_ID_VALIDATION -> "TopicConfig{validation=SCHEMA_ID_VALIDATION}";
            case JSON -> "TopicConfig{validation=JSON}";
            case JSON_SCHEMA -> "TopicConfig{validation=JSON_SCHEMA, requiredFields=%s}"
                    .formatted(requiredFields);
        };
    }
}
