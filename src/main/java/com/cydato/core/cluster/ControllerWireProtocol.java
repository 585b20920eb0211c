package com.cydato.core.cluster;

import com.cydato.core.engine.TopicConfig;
import com.cydato.core.partition.MigrationCheckpoint;
import com.cydato.core.partition.SlotDirectory;
import com.cydato.core.partition.SlotRange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Binary wire protocol for controller ↔ clustered-mode node communication.
 *
 * <p>Frame format:
 * <pre>
 * [frameLength: 4 bytes] [opcode: 1 byte] [payload: N bytes]
 * </pre>
 *
 * <p>Handshake format:
 * <pre>
 * [MAGIC: 4 bytes "SFLO"] [VERSION: 1 byte]
 * </pre>
 */
public final class ControllerWireProtocol {

    private ControllerWireProtocol() {}

    /** Opcodes for controller wire protocol messages. */
    public enum Opcode {
        // Broker → Controller requests
        FETCH_EPOCH_REQ((byte) 0x01),
        FETCH_EPOCH_RESP((byte) 0x02),
        FETCH_METADATA_REQ((byte) 0x03),
        FETCH_METADATA_RESP((byte) 0x04),
        HEARTBEAT((byte) 0x05),

        // Controller → Broker push
        METADATA_PUSH((byte) 0x06),

        // Error response
        ERROR((byte) 0x7F);

        private final byte code;
        private static final Opcode[] BY_CODE = new Opcode[128]; // 0x00-0x7F
        static {
            for (Opcode op : values()) {
                // Indexing by the low seven bits lets every opcode from 0x01 to 0x7F fit the
                // 128-slot table.
                BY_CODE[op.code & 0x7F] = op;
            }
        }

        Opcode(byte code) { this.code = code; }
        public byte code() { return code; }

        public static Opcode fromCode(byte code) {
            int idx = code & 0x7F; // clear bit 7 for index
            if (idx < BY_CODE.length && BY_CODE[idx] != null) {
                return BY_CODE[idx];
            }
            // The message shows the byte as received, as an unsigned value from 0x00 to 0xFF.
            throw new IllegalArgumentException("Unknown opcode: 0x" + Integer.toHexString(code & 0xFF));
        }
    }

    /** Magic bytes: "SFLO" in ASCII. */
    public static final int MAGIC = 0x53464C4F;

    /** Protocol version for compatibility checking. */
    public static final byte PROTOCOL_VERSION = 1;

    /** Maximum frame size (16 MB). */
    public static final int MAX_FRAME_SIZE = 16 * 1024 * 1024;

    // ---- Handshake ----

    /** Encode the protocol handshake frame (5 bytes). */
    public static byte[] encodeHandshake() {
        // Five bytes: MAGIC as four big-endian bytes (the ByteBuffer default), then one version
        // byte.
        ByteBuffer buf = ByteBuffer.allocate(5);
        buf.putInt(MAGIC);
        buf.put(PROTOCOL_VERSION);
        return buf.array();
    }

    /**
     * Validate a received handshake.
     * Throws on a short handshake, magic mismatch or version incompatibility.
     */
    public static void validateHandshake(byte[] data) {
        // Only the first five bytes are read; anything after them is ignored.
        if (data == null || data.length < 5) {
            throw new IllegalArgumentException(
                    "Handshake too short: expected 5 bytes, got " + (data == null ? 0 : data.length));
        }
        ByteBuffer buf = ByteBuffer.wrap(data);
        int magic = buf.getInt();
        if (magic != MAGIC) {
            throw new IllegalArgumentException(
                    "Invalid protocol magic: 0x" + Integer.toHexString(magic)
                    + " (expected 0x" + Integer.toHexString(MAGIC) + ")");
        }
        byte version = buf.get();
        // Compared as a signed byte; any value other than PROTOCOL_VERSION is rejected, whether
        // lower or higher.
        if (version != PROTOCOL_VERSION) {
            throw new IllegalArgumentException(
                    "Unsupported protocol version: " + version
                    + " (supported: " + PROTOCOL_VERSION + "). "
                    + "Cluster nodes must be upgraded together.");
        }
    }

    /** Extract the protocol version from a handshake frame; -1 if too short or the magic mismatches. */
    public static int extractHandshakeVersion(byte[] data) {
        if (data == null || data.length < 5) return -1;
        ByteBuffer buf = ByteBuffer.wrap(data);
        int magic = buf.getInt();
        if (magic != MAGIC) return -1;
        // Masked to 0..255 so a version byte above 0x7F never comes back negative or equal to the
        // -1 failure value.
        return buf.get() & 0xFF;
    }

    // ---- Frame encoding ----

    /**
     * Encode a frame: [4 bytes length][1 byte opcode][payload].
     * Length covers opcode + payload bytes only (not the 4-byte length prefix itself).
     */
    public static byte[] encodeFrame(Opcode opcode, byte[] payload) {
        int payloadLen = payload != null ? payload.length : 0;
        // Example: a 3-byte payload gives frameLen 4 and an 8-byte frame; a null or empty payload
        // gives frameLen 1 and a 5-byte frame.
        int frameLen = 1 + payloadLen; // opcode + payload
        ByteBuffer buf = ByteBuffer.allocate(4 + frameLen);
        buf.putInt(frameLen);
        buf.put(opcode.code());
        // A null payload is encoded exactly like an empty one.
        if (payload != null && payloadLen > 0) {
            buf.put(payload);
        }
        return buf.array();
    }

    // ---- Payload builders ----

    /**
     * Build FETCH_EPOCH_RESP frame with payload: [8 bytes epoch].
     */
    public static byte[] encodeFetchEpochResponse(long epoch) {
        // The epoch is 8 big-endian bytes, making a 13-byte frame in all.
        byte[] payload = new byte[8];
        ByteBuffer.wrap(payload).putLong(epoch);
        return encodeFrame(Opcode.FETCH_EPOCH_RESP, payload);
    }

    /**
     * Build HEARTBEAT frame with payload: [8 bytes epoch].
     */
    public static byte[] encodeHeartbeat(long epoch) {
        byte[] payload = new byte[8];
        ByteBuffer.wrap(payload).putLong(epoch);
        return encodeFrame(Opcode.HEARTBEAT, payload);
    }

    /**
     * Build ERROR frame with payload: [2 bytes errorCode][msgBytes].
     */
    public static byte[] encodeError(short errorCode, String message) {
        byte[] payload = encodeErrorPayload(errorCode, message);
        return encodeFrame(Opcode.ERROR, payload);
    }

    /**
     * Encode just the error payload (without frame wrapper).
     */
    public static byte[] encodeErrorPayload(short errorCode, String message) {
        // The message must not be null. It runs to the end of the payload, so it has no length
        // prefix of its own.
        byte[] msgBytes = message.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[2 + msgBytes.length];
        ByteBuffer.wrap(payload).putShort(errorCode).put(msgBytes);
        return payload;
    }

    // ---- ControllerSnapshot serialization ----

    /**
     * Serialize a ControllerSnapshot to binary format:
     * <pre>
     * [version: 8 bytes]
     * [topicCount: 2 bytes]
     *   { [topicNameLen: 2 bytes] [topicName] [partitionCount: 4 bytes] }*
     * [brokerCount: 2 bytes]
     *   { [brokerAddrLen: 2 bytes] [brokerAddr] }*
     * [rangeCount: 2 bytes]
     *   { [startSlot: 4 bytes] [endSlot: 4 bytes] [ownerLen: 2 bytes] [owner]
     *     [replicaCount: 2 bytes] { [replicaLen: 2 bytes] [replica] }* }*
     * [configCount: 2 bytes]
     *   { [keyLen: 2 bytes] [key] [valueLen: 2 bytes] [value] }*
     * [tenantCount: 2 bytes] { key/value }*
     * [userCount: 2 bytes] { key/value }*
     * [clusterCount: 2 bytes] { key/value }*
     * [directoryCount: 4 bytes]
     *   { [topic] [partition: 4 bytes] [slot: 4 bytes] [leader] [replicaCount: 2 bytes] { [replica] }*
     *     [phase: 1 byte] [targetHW: 8 bytes] [source, empty for none] }*
     * [topicConfigCount: 4 bytes]
     *   { [topic] [blobLen: 4 bytes] [blob] }*
     * [groupStateLen: 4 bytes] [Java serialization of {migration checkpoint, group offsets,
     *   group generations}]
     * </pre>
     */
    public static byte[] serializeSnapshot(ControllerState.ControllerSnapshot snapshot) {
        // Calculate required buffer size
        int size = 8; // version
        // The size pass must count exactly what the write pass below puts, field for field. An
        // undercount makes a put throw BufferOverflowException; an overcount leaves unused zero
        // bytes at the end of the returned array.
        size += 2; // topicCount
        for (var entry : snapshot.topics().entrySet()) {
            // For ASCII names utf8Len equals the char count, so a name like "orders" costs 2 + 6 +
            // 4 = 12 bytes.
            size += 2 + utf8Len(entry.getKey()) + 4; // topicNameLen + name + partitionCount
        }
        size += 2; // brokerCount
        for (var broker : snapshot.activeBrokers()) {
            int blen = utf8Len(broker);
            size += 2 + blen; // brokerAddrLen + addr
        }
        size += 2; // rangeCount
        for (var range : snapshot.slotRanges()) {
            int olen = utf8Len(range.owner());
            // Example: owner "b1" with no replicas costs 4 + 4 + 2 + 2 + 2 = 14 bytes.
            size += 4 + 4 + 2 + olen + 2; // startSlot + endSlot + ownerLen + owner + replicaCount
            for (var replica : range.replicas()) {
                size += 2 + utf8Len(replica); // replicaLen + replica
            }
        }
        size += 2; // extraConfigCount
        for (var entry : snapshot.config().entrySet()) {
            size += 2 + utf8Len(entry.getKey()) + 2 + utf8Len(entry.getValue());
        }

        // Tenants (optional — present if remaining bytes exist)
        size += 2; // tenantCount
        for (var entry : snapshot.tenants().entrySet()) {
            size += 2 + utf8Len(entry.getKey()) + 2 + utf8Len(entry.getValue());
        }

        // Users (optional)
        size += 2; // userCount
        for (var entry : snapshot.users().entrySet()) {
            size += 2 + utf8Len(entry.getKey()) + 2 + utf8Len(entry.getValue());
        }

        // Clusters (optional)
        size += 2; // remote-cluster count
        for (var entry : snapshot.clusters().entrySet()) {
            size += 2 + utf8Len(entry.getKey()) + 2 + utf8Len(entry.getValue());
        }

        // Slot directory (optional tail)
        var dirEntries = snapshot.slotDirectory() == null ? java.util.List.<com.cydato.core.partition.SlotDirectory.SlotEntry>of()
                : snapshot.slotDirectory();
        // The directory and topic-config sections use 4-byte counts, unlike the 2-byte counts
        // above. A null list or map is written as count 0.
        size += 4; // slotDirectory count
        for (var e : dirEntries) {
            // Counted in the same order as written: topic, partition, slot, leader, replica count,
            // then each replica.
            size += 2 + utf8Len(e.topic()) + 4 + 4 + 2 + utf8Len(e.leader()) + 2;
            for (var r : e.replicas()) size += 2 + utf8Len(r);
            size += 1 + 8 + 2 + utf8Len(e.source() == null ? "" : e.source()); // phase + targetHW + source
        }

        // Per-topic config (optional tail)
        var topicConfigs = snapshot.topicConfigs() == null ? java.util.Map.<String, TopicConfig>of() : snapshot.topicConfigs();
        // toBytes() runs once per topic here, and the write pass reuses these blobs, so the bytes
        // counted are the bytes written. configTopics holds each key at the same index as its
        // blob.
        byte[][] configBlobs = new byte[topicConfigs.size()][];
        String[] configTopics = new String[topicConfigs.size()];
        size += 4; // topicConfigs count
        int ci = 0;
        for (var e : topicConfigs.entrySet()) {
            configTopics[ci] = e.getKey();
            configBlobs[ci] = e.getValue().toBytes();
            size += 2 + utf8Len(e.getKey()) + 4 + configBlobs[ci].length; // name + int len + blob
            ci++;
        }
        byte[] groupState = javaSerialize(new Object[] {snapshot.migrationCheckpoint(),
                new HashMap<>(snapshot.groupOffsets()), new HashMap<>(snapshot.groupGenerations())});
        size += 4 + groupState.length;

        // ByteBuffer.allocate gives a zero-filled, big-endian buffer, so every multi-byte field
        // below is big-endian.
        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.putLong(snapshot.version());

        // Topics
        buf.putShort((short) snapshot.topics().size());
        // Counts are cast to 2 bytes and read back masked with 0xFFFF, so up to 65535 entries per
        // section round-trip.
        for (var entry : snapshot.topics().entrySet()) {
            writeString(buf, entry.getKey());
            buf.putInt(entry.getValue());
        }

        // Active brokers
        buf.putShort((short) snapshot.activeBrokers().size());
        for (var broker : snapshot.activeBrokers()) {
            writeString(buf, broker);
        }

        // Slot ranges
        buf.putShort((short) snapshot.slotRanges().size());
        for (var range : snapshot.slotRanges()) {
            buf.putInt(range.startSlot());
            buf.putInt(range.endSlot());
            writeString(buf, range.owner());
            buf.putShort((short) range.replicas().size());
            for (var replica : range.replicas()) {
                writeString(buf, replica);
            }
        }

        // Extra config
        buf.putShort((short) snapshot.config().size());
        for (var entry : snapshot.config().entrySet()) {
            writeString(buf, entry.getKey());
            writeString(buf, entry.getValue());
        }

        // Tenants
        buf.putShort((short) snapshot.tenants().size());
        for (var entry : snapshot.tenants().entrySet()) {
            writeString(buf, entry.getKey());
            writeString(buf, entry.getValue());
        }

        // Users
        buf.putShort((short) snapshot.users().size());
        for (var entry : snapshot.users().entrySet()) {
            writeString(buf, entry.getKey());
            writeString(buf, entry.getValue());
        }

        // Clusters
        buf.putShort((short) snapshot.clusters().size());
        for (var entry : snapshot.clusters().entrySet()) {
            writeString(buf, entry.getKey());
            writeString(buf, entry.getValue());
        }

        // Slot directory
        buf.putInt(dirEntries.size());
        for (var e : dirEntries) {
            writeString(buf, e.topic());
            buf.putInt(e.partition());
            buf.putInt(e.slot());
            writeString(buf, e.leader());
            buf.putShort((short) e.replicas().size());
            for (var r : e.replicas()) writeString(buf, r);
            buf.put((byte) e.phase().ordinal());
            buf.putLong(e.targetHW());
            writeString(buf, e.source() == null ? "" : e.source());
        }
        // Per-topic config
        buf.putInt(configBlobs.length);
        for (int i = 0; i < configBlobs.length; i++) {
            writeString(buf, configTopics[i]);
            buf.putInt(configBlobs[i].length);
            buf.put(configBlobs[i]);
        }
        buf.putInt(groupState.length);
        buf.put(groupState);

        // The whole backing array is returned; its length is exactly the computed size.
        return buf.array();
    }

    /**
     * Deserialize a ControllerSnapshot from binary format.
     *
     * @param data binary data produced by {@link #serializeSnapshot}
     * @return the reconstructed snapshot
     */
    public static ControllerState.ControllerSnapshot deserializeSnapshot(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);

        // Fields are read in exactly the order serializeSnapshot writes them. There are no section
        // markers, so one misread length shifts every later field.
        long version = buf.getLong();

        // Topics
        int topicCount = buf.getShort() & 0xFFFF;
        // A capacity of count*4/3+1 holds count entries under the default 0.75 load factor without
        // a resize; for example, 3 topics give capacity 5.
        Map<String, Integer> topics = new HashMap<>(topicCount * 4 / 3 + 1);
        for (int i = 0; i < topicCount; i++) {
            String name = readString(buf);
            int partitions = buf.getInt();
            // If a name appears twice in the payload, the later partition count wins.
            topics.put(name, partitions);
        }

        // Active brokers
        int brokerCount = buf.getShort() & 0xFFFF;
        Set<String> brokers = new HashSet<>(brokerCount * 4 / 3 + 1);
        for (int i = 0; i < brokerCount; i++) {
            brokers.add(readString(buf));
        }

        // Slot ranges (variable-length: includes replica lists)
        int rangeCount = buf.getShort() & 0xFFFF;
        List<SlotRange> ranges = new ArrayList<>(rangeCount);
        for (int i = 0; i < rangeCount; i++) {
            int startSlot = buf.getInt();
            int endSlot = buf.getInt();
            String owner = readString(buf);
            int replicaCount = buf.getShort() & 0xFFFF;
            List<String> replicas = new ArrayList<>(replicaCount);
            for (int j = 0; j < replicaCount; j++) {
                replicas.add(readString(buf));
            }
            ranges.add(new SlotRange(startSlot, endSlot, owner, replicas));
        }

        // Extra config
        int configCount = buf.getShort() & 0xFFFF;
        Map<String, String> config = new HashMap<>(configCount * 4 / 3 + 1);
        for (int i = 0; i < configCount; i++) {
            String key = readString(buf);
            String value = readString(buf);
            config.put(key, value);
        }

        // Tenants (optional — absent when no bytes remain)
        java.util.Map<String, String> tenants = new java.util.HashMap<>();
        // Each later section is read only if bytes remain. A payload that ends after the config
        // section therefore decodes with empty tenants, users, clusters, directory and topic
        // configs. Once a section has started, a short payload throws BufferUnderflowException.
        if (buf.hasRemaining()) {
            int tenantCount = buf.getShort() & 0xFFFF;
            for (int i = 0; i < tenantCount; i++) {
                String key = readString(buf);
                String value = readString(buf);
                tenants.put(key, value);
            }
        }

        java.util.Map<String, String> users = new java.util.HashMap<>();
        if (buf.hasRemaining()) {
            int userCount = buf.getShort() & 0xFFFF;
            for (int i = 0; i < userCount; i++) {
                String key = readString(buf);
                String value = readString(buf);
                users.put(key, value);
            }
        }

        // Clusters (optional — absent when no bytes remain)
        java.util.Map<String, String> clusters = new java.util.HashMap<>();
        if (buf.hasRemaining()) {
            int clusterCount = buf.getShort() & 0xFFFF;
            for (int i = 0; i < clusterCount; i++) {
                String key = readString(buf);
                String value = readString(buf);
                clusters.put(key, value);
            }
        }

        // Slot directory (optional tail)
        java.util.List<com.cydato.core.partition.SlotDirectory.SlotEntry> directory = new java.util.ArrayList<>();
        if (buf.hasRemaining()) {
            int dirCount = buf.getInt();
            for (int i = 0; i < dirCount; i++) {
                String topic = readString(buf);
                int partition = buf.getInt();
                int slot = buf.getInt();
                String leader = readString(buf);
                int replicaCount = buf.getShort() & 0xFFFF;
                List<String> replicas = new ArrayList<>(replicaCount);
                for (int j = 0; j < replicaCount; j++) replicas.add(readString(buf));
                SlotDirectory.Phase phase = SlotDirectory.Phase.values()[buf.get()];
                long targetHW = buf.getLong();
                String source = readString(buf);
                directory.add(new com.cydato.core.partition.SlotDirectory.SlotEntry(
                        topic, partition, slot, leader, replicas, phase, targetHW, source.isEmpty() ? null : source));
            }
        }

        // Per-topic config (optional tail)
        Map<String, TopicConfig> topicConfigs = new HashMap<>();
        if (buf.hasRemaining()) {
            int topicConfigCount = buf.getInt();
            for (int i = 0; i < topicConfigCount; i++) {
                String topic = readString(buf);
                int blobLen = buf.getInt();
                // Checked before allocating, so a corrupt length can never request more than the
                // bytes left, and a negative one never reaches new byte[].
                if (blobLen < 0 || blobLen > buf.remaining()) {
                    throw new java.nio.BufferUnderflowException();
                }
                byte[] blob = new byte[blobLen];
                buf.get(blob);
                topicConfigs.put(topic, TopicConfig.fromBytes(blob));
            }
        }

        // Migration checkpoint and group state (optional tail)
        Object[] groupState = {null, Map.of(), Map.of()};
        if (buf.hasRemaining()) {
            int len = buf.getInt();
            if (len < 0 || len > buf.remaining()) {
                throw new java.nio.BufferUnderflowException();
            }
            byte[] blob = new byte[len];
            buf.get(blob);
            groupState = (Object[]) javaDeserialize(blob);
        }

        @SuppressWarnings("unchecked")
        var snapshot = new ControllerState.ControllerSnapshot(version, topics, brokers, ranges, config,
                (MigrationCheckpoint) groupState[0], (Map<String, Long>) groupState[1],
                (Map<String, Integer>) groupState[2], tenants, users, clusters, directory, topicConfigs);
        return snapshot;
    }

    /** Only these classes may come out of the group-state blob. */
    private static final ObjectInputFilter GROUP_STATE_CLASSES = ObjectInputFilter.Config.createFilter(
            "com.cydato.core.partition.MigrationCheckpoint;com.cydato.core.partition.SlotMigrationPlan*;"
                    + "java.util.*;java.lang.*;maxdepth=12;!*");

    private static byte[] javaSerialize(Object value) {
        var bytes = new ByteArrayOutputStream();
        try (var out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static Object javaDeserialize(byte[] blob) {
        try (var in = new ObjectInputStream(new ByteArrayInputStream(blob))) {
            in.setObjectInputFilter(GROUP_STATE_CLASSES);
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Bad group state in snapshot: " + e.getMessage(), e);
        }
    }

    // ---- String helpers ----

    private static void writeString(ByteBuffer buf, String s) {
        // The string must be non-null, since both utf8Len and this method call into it. The prefix
        // is the UTF-8 byte count, not the char count.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        buf.putShort((short) bytes.length);
        buf.put(bytes);
    }

    private static String readString(ByteBuffer buf) {
        int len = buf.getShort() & 0xFFFF;
        // Checked before allocating, so a corrupt length fails without creating an oversized
        // array.
        if (len > buf.remaining()) {
            throw new java.nio.BufferUnderflowException();
        }
        byte[] bytes = new byte[len];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Calculate UTF-8 byte length of a string. Fast path for ASCII strings. */
    private static int utf8Len(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            // Any char above 127, including each half of a surrogate pair, falls back to real
            // encoding, so the count always matches what writeString emits. For example, "é" is 1
            // char but 2 bytes.
            if (s.charAt(i) > 127) {
                // Has non-ASCII chars — need actual UTF-8 encoding to get byte length
                return s.getBytes(StandardCharsets.UTF_8).length;
            }
        }
        return len; // All ASCII — byte length == char length
    }

    // ---- Error codes ----

    /** Standard error codes for controller wire protocol. */
    public static final short ERR_NOT_LEADER = 0x0001;
    public static final short ERR_UNAVAILABLE = 0x0002;
    public static final short ERR_PROTOCOL = 0x0003;
    public static final short ERR_UNAUTHORIZED = 0x0004;
    public static final short ERR_INTEGRITY = 0x0005;
}
