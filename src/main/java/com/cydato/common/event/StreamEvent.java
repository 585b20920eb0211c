/*
 * Carries one broker event: its identity, routing fields, payload bytes, headers and its place in
 * a partition. Instances are made only by Builder.build, which fills defaults for anything left
 * unset: a random UUID id, an empty type, an empty payload and the current time. The with-methods
 * copy the event through toBuilder and change only the named fields. No code here writes to the
 * payload array after construction, so payloadDirect and toBuilder share it instead of cloning it.
 */
package com.cydato.common.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One event as it travels through the broker. Immutable; built with {@link #builder()}.
 *
 * <p>A partition of {@code -1} means not yet assigned, an offset of {@code -1} means not yet
 * written. Headers are never {@code null}.
 */
public final class StreamEvent {

    private final String id;
    private final String topic;
    private final String type;
    private final String key;
    private final byte[] payload;
    private final Map<String, String> headers;
    private final long timestampEpochMillis;
    private final int partition;
    private final long offset;

    private StreamEvent(Builder b) {
        // Defaults are applied at build time, so two builds from one builder that has no id or
        // timestamp give different ids and timestamps.
        this.id = b.id != null ? b.id : UUID.randomUUID().toString();
        this.topic = b.topic;
        this.type = b.type != null ? b.type : "";
        this.key = b.key;
        this.payload = b.payload != null ? b.payload : new byte[0];
        // The builder's map is copied so that later header calls on the same builder cannot change
        // this event. LinkedHashMap keeps insertion order, and the serializer writes headers in
        // that order.
        this.headers = b.headers.isEmpty() ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(b.headers));
        this.timestampEpochMillis = b.timestampEpochMillis != null ? b.timestampEpochMillis : System.currentTimeMillis();
        this.partition = b.partition;
        this.offset = b.offset;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getTopic() {
        return topic;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    /** A copy of the payload. */
    public byte[] getPayload() {
        // The clone stops callers from changing the stored array through this getter.
        return payload.clone();
    }

    /** The payload array itself, not copied: callers must not change it. */
    public byte[] payloadDirect() {
        return payload;
    }

    public int payloadLength() {
        return payload.length;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public long getTimestampEpochMillis() {
        return timestampEpochMillis;
    }

    public int getPartition() {
        return partition;
    }

    public long getOffset() {
        return offset;
    }

    /** A copy of this event placed at the given partition and offset. */
    public StreamEvent withPartitionAndOffset(int newPartition, long newOffset) {
        // The copy keeps the id, timestamp and headers, so it is the same event placed in a
        // partition, not a new event.
        return toBuilder().partition(newPartition).offset(newOffset).build();
    }

    /** A copy of this event with the given headers added, replacing same-named ones. */
    public StreamEvent withHeaders(Map<String, String> added) {
        // toBuilder loads the current headers first, and putAll then overwrites equal names while
        // keeping their first position: {a=1,b=2} plus {b=3} gives {a=1,b=3}. Passing null adds
        // nothing.
        return toBuilder().headers(added).build();
    }

    private Builder toBuilder() {
        // payloadDirect shares the array with the new event instead of copying it, which relies on
        // no event writing to its payload.
        return new Builder().id(id).topic(topic).type(type).key(key).payloadDirect(payload).headers(headers)
                .timestampEpochMillis(timestampEpochMillis).partition(partition).offset(offset);
    }

    @Override
    public String toString() {
        return "StreamEvent{id=" + id + ", topic=" + topic + ", key=" + key + ", partition=" + partition
                + ", offset=" + offset + ", payloadLength=" + payload.length + "}";
    }

    public static final class Builder {
        private String id;
        private String topic;
        private String type;
        private String key;
        private byte[] payload;
        /**
         * This map is only added to, and build copies it, so the builder can be reused.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * The field is boxed so that null can mean unset and trigger the current-time default in
         * build.
         */
        private Long timestampEpochMillis;
        private int partition = -1;
        private long offset = -1;

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder topic(String topic) {
            this.topic = topic;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        /** Sets a copy of {@code payload}. */
        public Builder payload(byte[] payload) {
            // A null payload stays null here and becomes an empty array when the event is built.
            this.payload = payload != null ? payload.clone() : null;
            return this;
        }

        /** Sets {@code payload} itself, without a copy. */
        public Builder payloadDirect(byte[] payload) {
            this.payload = payload;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            if (headers != null) {
                this.headers.putAll(headers);
            }
            return this;
        }

        public Builder header(String name, String value) {
            this.headers.put(name, value);
            return this;
        }

        public Builder timestampEpochMillis(long timestampEpochMillis) {
            this.timestampEpochMillis = timestampEpochMillis;
            return this;
        }

        public Builder partition(int partition) {
            this.partition = partition;
            return this;
        }

        public Builder offset(long offset) {
            this.offset = offset;
            return this;
        }

        public StreamEvent build() {
            return new StreamEvent(this);
        }
    }
}
