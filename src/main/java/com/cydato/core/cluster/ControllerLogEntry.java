package com.cydato.core.cluster;

import com.cydato.core.engine.TopicConfig;
import com.cydato.core.partition.SlotRange;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A single entry in the controller's metadata log.
 *
 * <p>All cluster metadata mutations (topic CRUD, broker membership,
 * slot table changes, tenants, users, clusters) are serialised as
 * {@code ControllerLogEntry} instances.
 *
 * <p>Wire format:
 * <pre>
 * ┌──────────┬──────────┬──────────┬─────────────┬──────────────┐
 * │ term(8B) │ index(8B)│ cmd(1B)  │ payloadLen  │ payload      │
 * │   long   │   long   │   byte   │  int(4B)    │  byte[]      │
 * └──────────┴──────────┴──────────┴─────────────┴──────────────┘
 * </pre>
 */
public record ControllerLogEntry(
    long term,
    long index,
    Command command,
    byte[] payload
) {

    /** Commands that can be replicated through the controller log. */
    public enum Command {
        CREATE_TOPIC((byte) 1),
        UPDATE_TOPIC((byte) 2),
        DELETE_TOPIC((byte) 3),
        ADD_BROKER((byte) 4),
        REMOVE_BROKER((byte) 5),
        INIT_SLOT_TABLE((byte) 6),
        /** Sets a single cluster-wide configuration entry (key/value). */
        SET_CONFIG((byte) 7),
        /** Creates a new tenant record (payload: UTF-8 JSON). */
        CREATE_TENANT((byte) 8),
        /** Replaces an existing tenant record (payload: UTF-8 JSON). */
        UPDATE_TENANT((byte) 9),
        /** Deletes a tenant by id (payload: UTF-8 tenant id). */
        DELETE_TENANT((byte) 10),
        /** Registers a new user record (payload: UTF-8 JSON). */
        REGISTER_USER((byte) 11),
        /** Replaces an existing user record (payload: UTF-8 JSON). */
        UPDATE_USER((byte) 12),
        /** Registers a new cluster record (payload: UTF-8 JSON). */
        CREATE_CLUSTER((byte) 14),
        /** Replaces an existing cluster record (payload: UTF-8 JSON). */
        UPDATE_CLUSTER((byte) 15),
        /** Moves one or more partition leaders to a new leader broker
         *  (payload: encoded migration list — see {@link #migrateSlots}). */
        MIGRATE_SLOTS((byte) 13),
        NOOP((byte) 0);

        private final byte code;
        private static final Command[] BY_CODE = new Command[16];
        static {
            // Entries are keyed by the low four bits of the code, so every code must be distinct
            // and within 0..15. A duplicate silently overwrites the earlier constant in this
            // table. Declaration order does not matter, since only the code is serialised.
            for (Command c : values()) BY_CODE[c.code & 0x0F] = c;
        }

        Command(byte code) { this.code = code; }
        public byte code() { return code; }

        public static Command fromCode(byte code) {
            // Masking means only the low four bits select the command. A byte of 17 looks up the
            // same slot as 1.
            int idx = code & 0x0F;
            if (idx >= BY_CODE.length || BY_CODE[idx] == null) {
                throw new IllegalArgumentException("Unknown command code: " + code);
            }
            return BY_CODE[idx];
        }
    }

    /** Marker in the numeric "count" field of a MIGRATE_SLOTS payload that
     *  switches the decoder to the versioned format below. The legacy
     *  format's first short is the migration count; 0xFFFF is reserved
     *  so a v2 payload is not read as a legacy one. */
    private static final int MIGRATE_V2_MARKER = 0xFFFF;

    /**
     * Phase of a migration, carried in the v2 MIGRATE_SLOTS payload.
     *
     * <p>{@link #COMPLETE} is the default and the only phase the legacy
     * encoding can express. Decoders fall back to {@code COMPLETE} for any
     * unknown ordinal.
     */
    public enum MigrationPhase { COMPLETE, BEGIN }

    /**
     * One leader migration: move {@code partition} of {@code topic}
     * to {@code newLeader}.
     *
     * <p>In the legacy encoding only {@code phase == COMPLETE} with
     * {@code targetHW == -1} and an empty {@code source} can be expressed;
     * the v2 format adds the phase, target high-water mark and source fields.
     *
     * @param topic      topic name
     * @param partition  partition index
     * @param newLeader  broker id that becomes the partition leader
     * @param phase      COMPLETE (default; legacy behaviour) or BEGIN
     * @param targetHW   target high-water mark; {@code -1} when not set
     * @param source     source broker (empty if unknown)
     */
    public record SlotMigration(String topic, int partition, String newLeader,
                                MigrationPhase phase, long targetHW, String source) {
        public SlotMigration {
            // Nulls are normalised here so the encoder can call source().isEmpty() and getBytes
            // without null checks.
            if (phase == null) phase = MigrationPhase.COMPLETE;
            if (source == null) source = "";
        }
        /** Legacy three-field constructor: a COMPLETE migration with no target HW or source. */
        public SlotMigration(String topic, int partition, String newLeader) {
            this(topic, partition, newLeader, MigrationPhase.COMPLETE, -1L, "");
        }
    }

    // ── Factory methods ───────────────────────────────────────────────────────

    public static ControllerLogEntry createTopic(long term, long index,
                                                 String topic, int partitions) {
        return createTopic(term, index, topic, partitions, TopicConfig.defaults());
    }

    /** CREATE_TOPIC carrying a {@link TopicConfig}. */
    public static ControllerLogEntry createTopic(long term, long index,
                                                 String topic, int partitions,
                                                 TopicConfig config) {
        byte[] nameBytes = topic.getBytes(StandardCharsets.UTF_8);
        // A null config writes no trailing bytes, and decodeTopicConfig then returns
        // TopicConfig.defaults().
        byte[] configBytes = config == null ? new byte[0] : config.toBytes();
        ByteBuffer buf = ByteBuffer.allocate(2 + nameBytes.length + 4 + configBytes.length);
        // Lengths are cast to short and read back unsigned, so any string up to 65535 UTF-8 bytes
        // round-trips. Longer names would corrupt the layout.
        buf.putShort((short) nameBytes.length);
        buf.put(nameBytes);
        buf.putInt(partitions);
        // The config carries no length prefix. The decoder takes every remaining byte, so nothing
        // may be appended after it.
        buf.put(configBytes);
        return new ControllerLogEntry(term, index, Command.CREATE_TOPIC, buf.array());
    }

    public static ControllerLogEntry updateTopic(long term, long index,
                                                 String topic, int newPartitions) {
        // This uses the same name-then-int layout as the start of CREATE_TOPIC, so decodeTopic and
        // decodePartitions serve both commands.
        byte[] nameBytes = topic.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(2 + nameBytes.length + 4);
        buf.putShort((short) nameBytes.length);
        buf.put(nameBytes);
        buf.putInt(newPartitions);
        return new ControllerLogEntry(term, index, Command.UPDATE_TOPIC, buf.array());
    }

    public static ControllerLogEntry deleteTopic(long term, long index, String topic) {
        byte[] nameBytes = topic.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(2 + nameBytes.length);
        buf.putShort((short) nameBytes.length);
        buf.put(nameBytes);
        return new ControllerLogEntry(term, index, Command.DELETE_TOPIC, buf.array());
    }

    public static ControllerLogEntry addBroker(long term, long index, String brokerId) {
        byte[] idBytes = brokerId.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(2 + idBytes.length);
        buf.putShort((short) idBytes.length);
        buf.put(idBytes);
        return new ControllerLogEntry(term, index, Command.ADD_BROKER, buf.array());
    }

    public static ControllerLogEntry removeBroker(long term, long index, String brokerId) {
        byte[] idBytes = brokerId.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(2 + idBytes.length);
        buf.putShort((short) idBytes.length);
        buf.put(idBytes);
        return new ControllerLogEntry(term, index, Command.REMOVE_BROKER, buf.array());
    }

    public static ControllerLogEntry initSlotTable(long term, long index,
                                                    List<SlotRange> ranges) {
        // Calculate payload size
        int size = 2; // range count (short)
        // The first pass must add up exactly what the second pass writes. An undercount makes the
        // put calls throw BufferOverflowException. For example, one range owned by "b1" with
        // replicas "b2" and "b3" is 2+8+4+2+4+4 = 24 bytes.
        for (SlotRange r : ranges) {
            size += 4 + 4; // startSlot + endSlot
            byte[] owner = r.owner().getBytes(StandardCharsets.UTF_8);
            size += 2 + owner.length;
            size += 2; // replica count (short)
            for (String rep : r.replicas()) {
                size += 2 + rep.getBytes(StandardCharsets.UTF_8).length;
            }
        }

        ByteBuffer buf = ByteBuffer.allocate(size);
        // Range and replica counts are shorts, decoded unsigned, so each must stay at or below
        // 65535.
        buf.putShort((short) ranges.size());
        for (SlotRange r : ranges) {
            buf.putInt(r.startSlot());
            buf.putInt(r.endSlot());
            byte[] owner = r.owner().getBytes(StandardCharsets.UTF_8);
            buf.putShort((short) owner.length);
            buf.put(owner);
            buf.putShort((short) r.replicas().size());
            for (String rep : r.replicas()) {
                byte[] repBytes = rep.getBytes(StandardCharsets.UTF_8);
                buf.putShort((short) repBytes.length);
                buf.put(repBytes);
            }
        }
        return new ControllerLogEntry(term, index, Command.INIT_SLOT_TABLE, buf.array());
    }

    /** SET_CONFIG: upsert a single cluster-wide configuration entry. */
    public static ControllerLogEntry setConfig(long term, long index, String key, String value) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] valBytes = value.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(2 + keyBytes.length + 2 + valBytes.length);
        buf.putShort((short) keyBytes.length);
        buf.put(keyBytes);
        buf.putShort((short) valBytes.length);
        buf.put(valBytes);
        return new ControllerLogEntry(term, index, Command.SET_CONFIG, buf.array());
    }

    /**
     * MIGRATE_SLOTS: move a set of partition leaders to new brokers.
     *
     * <p>Emits a versioned payload carrying target-HW, source and
     * {@link MigrationPhase} when any migration needs those fields;
     * otherwise it emits the compact legacy form.
     */
    public static ControllerLogEntry migrateSlots(long term, long index,
                                                  List<SlotMigration> migrations) {
        boolean v2 = false;
        for (SlotMigration m : migrations) {
            // One migration that needs a phase, target HW or source switches the whole list to v2.
            // Any negative targetHW counts as unset, so with COMPLETE and an empty source it is
            // dropped and decodes as -1.
            if (m.phase() != MigrationPhase.COMPLETE || m.targetHW() >= 0
                    || !m.source().isEmpty()) { v2 = true; break; }
        }
        if (!v2) {
            int size = 2;
            for (SlotMigration m : migrations) {
                // Per migration: 2 + topic + 4 + 2 + leader bytes. For example, topic "orders"
                // with leader "b1" is 2+6+4+2+2 = 16, plus the 2-byte count gives 18. An empty
                // list encodes as just the 2-byte count 0.
                size += 2 + m.topic().getBytes(StandardCharsets.UTF_8).length
                        + 4 + 2 + m.newLeader().getBytes(StandardCharsets.UTF_8).length;
            }
            ByteBuffer buf = ByteBuffer.allocate(size);
            // The count is written as a short, so legacy lists must hold fewer than 65535 entries.
            // Exactly 65535 would read back as the v2 marker.
            buf.putShort((short) migrations.size());
            for (SlotMigration m : migrations) {
                byte[] topic = m.topic().getBytes(StandardCharsets.UTF_8);
                byte[] leader = m.newLeader().getBytes(StandardCharsets.UTF_8);
                buf.putShort((short) topic.length);
                buf.put(topic);
                buf.putInt(m.partition());
                buf.putShort((short) leader.length);
                buf.put(leader);
            }
            return new ControllerLogEntry(term, index, Command.MIGRATE_SLOTS, buf.array());
        }

        int size = 2 + 2;
        for (SlotMigration m : migrations) {
            // v2 adds a 1-byte phase, an 8-byte HW and a 2-byte source length. The same
            // "orders"/"b1" migration with source "b0" is 16+1+8+2+2 = 29, plus the 4-byte marker
            // and count gives 33.
            size += 2 + m.topic().getBytes(StandardCharsets.UTF_8).length
                    + 4 + 2 + m.newLeader().getBytes(StandardCharsets.UTF_8).length
                    + 1 + 8 + 2 + m.source().getBytes(StandardCharsets.UTF_8).length;
        }
        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.putShort((short) MIGRATE_V2_MARKER);
        buf.putShort((short) migrations.size());
        for (SlotMigration m : migrations) {
            byte[] topic = m.topic().getBytes(StandardCharsets.UTF_8);
            byte[] leader = m.newLeader().getBytes(StandardCharsets.UTF_8);
            byte[] src = m.source().getBytes(StandardCharsets.UTF_8);
            buf.putShort((short) topic.length);
            buf.put(topic);
            buf.putInt(m.partition());
            buf.putShort((short) leader.length);
            buf.put(leader);
            // The phase is written as its ordinal, so COMPLETE must stay 0 and BEGIN 1. Reordering
            // MigrationPhase or inserting a constant before BEGIN changes the meaning of entries
            // already in the log.
            buf.put((byte) m.phase().ordinal());
            buf.putLong(m.targetHW());
            buf.putShort((short) src.length);
            buf.put(src);
        }
        return new ControllerLogEntry(term, index, Command.MIGRATE_SLOTS, buf.array());
    }

    public static ControllerLogEntry noop(long term, long index) {
        return new ControllerLogEntry(term, index, Command.NOOP, new byte[0]);
    }

    // ── Tenant commands ───────────────────────────────────────────────────────

    /** CREATE_TENANT: register a new tenant (payload is the tenant's UTF-8 JSON). */
    public static ControllerLogEntry createTenant(long term, long index, String tenantJson) {
        return new ControllerLogEntry(term, index, Command.CREATE_TENANT,
                tenantJson.getBytes(StandardCharsets.UTF_8));
    }

    /** UPDATE_TENANT: replace an existing tenant record (payload is UTF-8 JSON). */
    public static ControllerLogEntry updateTenant(long term, long index, String tenantJson) {
        return new ControllerLogEntry(term, index, Command.UPDATE_TENANT,
                tenantJson.getBytes(StandardCharsets.UTF_8));
    }

    /** DELETE_TENANT: remove a tenant (payload is the UTF-8 tenant id). */
    public static ControllerLogEntry deleteTenant(long term, long index, String tenantId) {
        return new ControllerLogEntry(term, index, Command.DELETE_TENANT,
                tenantId.getBytes(StandardCharsets.UTF_8));
    }

    // ── User commands ─────────────────────────────────────────────────────────

    /** REGISTER_USER: register a new user record (payload is UTF-8 JSON). */
    public static ControllerLogEntry registerUser(long term, long index, String userJson) {
        return new ControllerLogEntry(term, index, Command.REGISTER_USER,
                userJson.getBytes(StandardCharsets.UTF_8));
    }

    /** UPDATE_USER: replace an existing user record (payload is UTF-8 JSON). */
    public static ControllerLogEntry updateUser(long term, long index, String userJson) {
        return new ControllerLogEntry(term, index, Command.UPDATE_USER,
                userJson.getBytes(StandardCharsets.UTF_8));
    }

    // ── Cluster commands ──────────────────────────────────────────────────────

    /** CREATE_CLUSTER: register a new cluster (payload is UTF-8 JSON). */
    public static ControllerLogEntry createCluster(long term, long index, String clusterJson) {
        return new ControllerLogEntry(term, index, Command.CREATE_CLUSTER,
                clusterJson.getBytes(StandardCharsets.UTF_8));
    }

    /** UPDATE_CLUSTER: replace an existing cluster record (payload is UTF-8 JSON). */
    public static ControllerLogEntry updateCluster(long term, long index, String clusterJson) {
        return new ControllerLogEntry(term, index, Command.UPDATE_CLUSTER,
                clusterJson.getBytes(StandardCharsets.UTF_8));
    }

    // ── Decoding helpers ──────────────────────────────────────────────────────

    public String decodeTopic() {
        ByteBuffer buf = ByteBuffer.wrap(payload);
        return readString(buf);
    }

    public int decodePartitions() {
        ByteBuffer buf = ByteBuffer.wrap(payload);
        // This assumes the CREATE_TOPIC or UPDATE_TOPIC layout. Any other command's payload is
        // misread or underflows.
        readString(buf); // skip topic
        return buf.getInt();
    }

    /** Decodes the {@link TopicConfig} carried by a CREATE_TOPIC entry. An entry
     *  with no trailing config bytes yields {@link TopicConfig#defaults()}. */
    public TopicConfig decodeTopicConfig() {
        ByteBuffer buf = ByteBuffer.wrap(payload);
        readString(buf); // skip topic
        buf.getInt();    // skip partitions
        // An entry with nothing after the partition count yields the defaults.
        if (!buf.hasRemaining()) return TopicConfig.defaults();
        byte[] configBytes = new byte[buf.remaining()];
        buf.get(configBytes);
        return TopicConfig.fromBytes(configBytes);
    }

    public List<SlotMigration> decodeMigrations() {
        ByteBuffer buf = ByteBuffer.wrap(payload);
        // The first short is read unsigned so that 0xFFFF compares equal to MIGRATE_V2_MARKER
        // rather than to -1.
        int first = buf.getShort() & 0xFFFF;
        boolean v2 = first == MIGRATE_V2_MARKER;
        int count = v2 ? (buf.getShort() & 0xFFFF) : first;
        List<SlotMigration> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String topic = readString(buf);
            int partition = buf.getInt();
            String newLeader = readString(buf);
            if (v2) {
                int ord = buf.get() & 0xFF;
                // The byte is masked to 0..255, so only the upper bound matters. Unknown ordinals
                // fall back to COMPLETE instead of failing.
                MigrationPhase phase = (ord >= 0 && ord < MigrationPhase.values().length)
                        ? MigrationPhase.values()[ord] : MigrationPhase.COMPLETE;
                long targetHW = buf.getLong();
                String source = readString(buf);
                out.add(new SlotMigration(topic, partition, newLeader, phase, targetHW, source));
            } else {
                out.add(new SlotMigration(topic, partition, newLeader));
            }
        }
        return out;
    }

    public String decodeBrokerId() {
        // ADD_BROKER and REMOVE_BROKER share this single length-prefixed string layout.
        return readString(ByteBuffer.wrap(payload));
    }

    public List<SlotRange> decodeSlotRanges() {
        ByteBuffer buf = ByteBuffer.wrap(payload);
        int count = buf.getShort() & 0xFFFF;
        List<SlotRange> ranges = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int start = buf.getInt();
            int end = buf.getInt();
            String owner = readString(buf);
            int repCount = buf.getShort() & 0xFFFF;
            List<String> replicas = new ArrayList<>(repCount);
            for (int j = 0; j < repCount; j++) {
                replicas.add(readString(buf));
            }
            ranges.add(new SlotRange(start, end, owner, replicas));
        }
        return ranges;
    }

    public String decodeConfigKey() {
        return readString(ByteBuffer.wrap(payload));
    }

    public String decodeConfigValue() {
        ByteBuffer buf = ByteBuffer.wrap(payload);
        // Skips the key so the buffer is positioned at the value.
        readString(buf);
        return readString(buf);
    }

    /** Decodes the payload as UTF-8 JSON (tenant, user and cluster records). */
    public String decodeJsonPayload() {
        // The whole payload is the string, with no length prefix, unlike the readString-based
        // decoders.
        return new String(payload, StandardCharsets.UTF_8);
    }

    /** Decodes the payload as a single UTF-8 string (tenant id for DELETE_TENANT). */
    public String decodeStringPayload() {
        return new String(payload, StandardCharsets.UTF_8);
    }

    // ── Serialization ─────────────────────────────────────────────────────────

    public byte[] serialize() {
        // The header is 8+8+1+4 = 21 bytes. A NOOP serialises to exactly 21 bytes.
        int size = 8 + 8 + 1 + 4 + payload.length;
        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.putLong(term);
        buf.putLong(index);
        buf.put(command.code());
        buf.putInt(payload.length);
        buf.put(payload);
        return buf.array();
    }

    public static ControllerLogEntry deserialize(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        long term = buf.getLong();
        long index = buf.getLong();
        // An unassigned code throws IllegalArgumentException before the payload is read.
        Command cmd = Command.fromCode(buf.get());
        // A negative length throws NegativeArraySizeException, and a length longer than the
        // remaining data throws BufferUnderflowException. Bytes after the payload are ignored.
        int payloadLen = buf.getInt();
        byte[] payload = new byte[payloadLen];
        buf.get(payload);
        return new ControllerLogEntry(term, index, cmd, payload);
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private static String readString(ByteBuffer buf) {
        // The length is unsigned. A truncated payload throws BufferUnderflowException here rather
        // than returning a partial string.
        int len = buf.getShort() & 0xFFFF;
        byte[] bytes = new byte[len];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
