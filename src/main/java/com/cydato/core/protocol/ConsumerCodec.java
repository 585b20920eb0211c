/*
 * Encodes and decodes the consumer-side request and response frames on top of NativeWireProtocol's
 * framing helpers: offset lookup, offset commit and fetch, and group join, sync, heartbeat and
 * leave. Each encoder adds up its body size, gets a buffer from beginFrame, writes the fields in
 * wire order and returns the backing array. Request decoders take a buffer already past the length
 * prefix and check the header first. Response decoders take a whole frame and skip the prefix
 * themselves. Decoded messages come back as records, and no state is shared between calls.
 */
package com.cydato.core.protocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Consumer-side binary-framing codecs: offset resolution, committed-offset
 * storage and consumer-group coordination. Float-free.
 */
public final class ConsumerCodec {

    /** ListOffsets timestamp sentinels. */
    public static final long LATEST   = -1L;
    /**
     * Both sentinels travel as ordinary i64 timestamp values; the codec never looks at them, so
     * how LATEST and EARLIEST are interpreted is up to whoever handles LIST_OFFSETS.
     */
    public static final long EARLIEST = -2L;

    // LIST_OFFSETS [body = topic,partition,timestamp]; LIST_OFFSETS_RESP
    //   = errCode(short), offset(long).
    // OFFSET_COMMIT [body = group,gen,member,topic,partition,offset].
    // OFFSET_FETCH [body = group,topic,partition]; OFFSET_FETCH_RESP =
    //   errCode(short), offset(long).
    // JOIN_GROUP [body = group,member,clientId,sessionMs,topics];
    //   JOIN_GROUP_RESP = errCode(short), generation(int), memberId(str),
    //   leaderId(str).
    // SYNC_GROUP [body = group,generation,member]; SYNC_GROUP_RESP =
    //   errCode(short), n, n×(topic,partition).
    // HEARTBEAT [body = group, generation(int), member].
    // LEAVE_GROUP [body = group, member].

    public static final short ERR_NONE = 0;

    private ConsumerCodec() {}

    /**
     * Decoded LIST_OFFSETS request; timestamp may hold one of the sentinels above instead of a
     * real time.
     */
    public record ListOffsets(String topic, int partition, long timestamp) {}

    // ---- LIST_OFFSETS_REQ -------------------------------------------------

    /** [len][magic][ver][LIST_OFFSETS][str topic][i32 partition][i64 timestamp]. */
    public static byte[] encodeListOffsets(String topic, int partition, long timestamp) {
        // The size given to beginFrame must match the bytes written below: the topic string plus 4
        // for the partition and 8 for the timestamp. When a field is added, the sum and the writes
        // have to change together.
        ByteBuffer b = NativeWireProtocol.beginFrame(NativeWireProtocol.OP_LIST_OFFSETS,
                NativeWireProtocol.stringLen(topic) + 4 + 8);
        NativeWireProtocol.putString(b, topic);
        b.putInt(partition);
        b.putLong(timestamp);
        return b.array();
    }

    /**
     * Expects buf positioned just after the i32 length prefix; requireHeader checks the header for
     * this opcode before any field is read.
     */
    public static ListOffsets decodeListOffsetsBody(ByteBuffer buf) {
        NativeWireProtocol.requireHeader(buf, NativeWireProtocol.OP_LIST_OFFSETS);
        // Java evaluates constructor arguments left to right, so the reads happen in wire order:
        // topic, partition, timestamp. Reordering the arguments would mis-parse the body.
        return new ListOffsets(NativeWireProtocol.getString(buf), buf.getInt(), buf.getLong());
    }

    // ---- LIST_OFFSETS_RESP ------------------------------------------------

    /** [len][magic][ver][LIST_OFFSETS_RESP][i16 errCode][i64 offset]. */
    public static byte[] encodeListOffsetsResp(short errorCode, long offset) {
        // The body is always 10 bytes, 2 for the error code and 8 for the offset, so every
        // LIST_OFFSETS_RESP frame has the same length.
        ByteBuffer b = NativeWireProtocol.beginFrame(NativeWireProtocol.OP_LIST_OFFSETS_RESP, 2 + 8);
        b.putShort(errorCode);
        b.putLong(offset);
        return b.array();
    }

    /** Decoded LIST_OFFSETS_RESP. */
    public record ListOffsetsResp(short errorCode, long offset) {}

    /**
     * Takes a whole frame including the length prefix; the prefix is read and discarded without
     * being compared to frame.length.
     */
    public static ListOffsetsResp decodeListOffsetsResp(byte[] frame) {
        ByteBuffer buf = ByteBuffer.wrap(frame);
        buf.getInt();
        NativeWireProtocol.requireHeader(buf, NativeWireProtocol.OP_LIST_OFFSETS_RESP);
        return new ListOffsetsResp(buf.getShort(), buf.getLong());
    }

    // ---- OFFSET_COMMIT_REQ --------------------------------------------------

    public record OffsetCommit(String group, int generationId, String member,
                               String topic, int partition, long offset) {}

    /** [len][magic][ver][OFFSET_COMMIT][str group][i32 gen][str member][str topic][i32 partition][i64 offset]. */
    public static byte[] encodeOffsetCommit(String group, int generationId, String member,
                                            String topic, int partition, long offset) {
        // Body size is three strings plus 4 + 4 + 8 for generation, partition and offset; the
        // writes below follow the same order as the record components.
        ByteBuffer b = NativeWireProtocol.beginFrame(NativeWireProtocol.OP_OFFSET_COMMIT,
                NativeWireProtocol.stringLen(group) + 4 + NativeWireProtocol.stringLen(member)
                        + NativeWireProtocol.stringLen(topic) + 4 + 8);
        NativeWireProtocol.putString(b, group);
        b.putInt(generationId);
        NativeWireProtocol.putString(b, member);
        NativeWireProtocol.putString(b, topic);
        b.putInt(partition);
        b.putLong(offset);
        return b.array();
    }

    public static OffsetCommit decodeOffsetCommitBody(ByteBuffer buf) {
        NativeWireProtocol.requireHeader(buf, NativeWireProtocol.OP_OFFSET_COMMIT);
        // Arguments are evaluated left to right, matching the wire order: group, generation,
        // member, topic, partition, offset.
        return new OffsetCommit(NativeWireProtocol.getString(buf), buf.getInt(),
                NativeWireProtocol.getString(buf), NativeWireProtocol.getString(buf), buf.getInt(), buf.getLong());
    }

    // ---- single-short error responses ---------------------------------------

    /** [len][magic][ver][opcode][i16 errCode]. */
    public static byte[] encodeErrorResp(byte opcode, short errorCode) {
        // Serves any opcode whose response is only an error code; the caller supplies the opcode,
        // and the body is always the same 2 bytes.
        ByteBuffer b = NativeWireProtocol.beginFrame(opcode, 2);
        b.putShort(errorCode);
        return b.array();
    }

    /**
     * The caller must pass the response opcode it expects; requireHeader checks the frame against
     * it before the error code is read.
     */
    public static short decodeErrorResp(byte[] frame, byte expectedOpcode) {
        ByteBuffer buf = ByteBuffer.wrap(frame);
        buf.getInt();
        NativeWireProtocol.requireHeader(buf, expectedOpcode);
        return buf.getShort();
    }

    // ---- OFFSET_FETCH_REQ ---------------------------------------------------

    public record OffsetFetch(String group, String topic, int partition) {}

    /** [len][magic][ver][OFFSET_FETCH][str group][str topic][i32 partition]. */
    public static byte[] encodeOffsetFetch(String group, String topic, int partition) {
        // Two strings plus 4 bytes for the partition; there are no other fixed-width fields.
        ByteBuffer b = NativeWireProtocol.beginFrame(NativeWireProtocol.OP_OFFSET_FETCH,
                NativeWireProtocol.stringLen(group) + NativeWireProtocol.stringLen(topic) + 4);
        NativeWireProtocol.putString(b, group);
        NativeWireProtocol.putString(b, topic);
        b.putInt(partition);
        return b.array();
    }

    public static OffsetFetch decodeOffsetFetchBody(ByteBuffer buf) {
        NativeWireProtocol.requireHeader(buf, NativeWireProtocol.OP_OFFSET_FETCH);
        // Argument order matches the wire: group, topic, then partition.
        return new OffsetFetch(NativeWireProtocol.getString(buf), NativeWireProtocol.getString(buf), buf.getInt());
    }

    // ---- OFFSET_FETCH_RESP ----------------------------------------------------

    /** [len][magic][ver][OFFSET_FETCH_RESP][i16 errCode][i64 offset]. */
    public static byte[] encodeOffsetFetchResp(short errorCode, long offset) {
        ByteBuffer b = NativeWireProtocol.beginFrame(NativeWireProtocol.OP_OFFSET_FETCH_RESP, 2 + 8);
        b.putShort(errorCode);
        b.putLong(offset);
        return b.array();
    }

    /** Decoded OFFSET_FETCH_RESP. */
    public record OffsetFetchResp(short errorCode, long offset) {}

    /**
     * Same layout as LIST_OFFSETS_RESP; only the opcode that is checked differs.
     */
    public static OffsetFetchResp decodeOffsetFetchResp(byte[] frame) {
        ByteBuffer buf = ByteBuffer.wrap(frame);
        buf.getInt();
        NativeWireProtocol.requireHeader(buf, NativeWireProtocol.OP_OFFSET_FETCH_RESP);
        return new OffsetFetchResp(buf.getShort(), buf.getLong());
    }

    // ---- consumer-group protocol (coordinator) ------------------------------

    public record JoinGroup(String group, String member, String clientId,
                            int sessionMs, List<String> topics) {}

    /** [len][magic][ver][JOIN_GROUP][str group][str member][str clientId][i32 sessionMs][i16 n][n×str topic]. */
    public static byte[] encodeJoinGroup(String group, String member, String clientId,
                                         int sessionMs, List<String> topics) {
        // The fixed 4 + 2 covers sessionMs and the i16 topic count. Each topic string is added in
        // the loop below before the buffer is sized.
        int len = NativeWireProtocol.stringLen(group) + NativeWireProtocol.stringLen(member)
                + NativeWireProtocol.stringLen(clientId) + 4 + 2;
        for (String t : topics) len += NativeWireProtocol.stringLen(t);
        ByteBuffer b = NativeWireProtocol.beginFrame(NativeWireProtocol.OP_JOIN_GROUP, len);
        NativeWireProtocol.putString(b, group);
        NativeWireProtocol.putString(b, member);
        NativeWireProtocol.putString(b, clientId);
        b.putInt(sessionMs);
        // The count is written as 16 bits and read back unsigned, so lists of 0 to 65535 topics
        // round-trip.
        b.putShort((short) topics.size());
        for (String t : topics) NativeWireProtocol.putString(b, t);
        return b.array();
    }

    public static JoinGroup decodeJoinGroupBody(ByteBuffer buf) {
        NativeWireProtocol.requireHeader(buf, NativeWireProtocol.OP_JOIN_GROUP);
        String group = NativeWireProtocol.getString(buf), member = NativeWireProtocol.getString(buf),
               clientId = NativeWireProtocol.getString(buf);
        int sessionMs = buf.getInt();
        // Masking with 0xFFFF reads the count as unsigned: a wire value of 0xFFFF yields 65535,
        // not -1.
        int n = buf.getShort() & 0xFFFF;
        List<String> topics = new ArrayList<>(n);
        for (int i = 0; i < n; i++) topics.add(NativeWireProtocol.getString(buf));
        return new JoinGroup(group, member, clientId, sessionMs, topics);
    }

    /** [len][magic][ver][JOIN_GROUP_RESP][i16 err][i32 generation][str memberId][str leaderId]. */
    public static byte[] encodeJoinGroupResp(short errorCode, int generationId, String memberId, String leaderId) {
        // 2 + 4 covers the error code and the generation, followed by the two id strings.
        ByteBuffer b = NativeWireProtocol.beginFrame(NativeWireProtocol.OP_JOIN_GROUP_RESP,
                2 + 4 + NativeWireProtocol.stringLen(memberId) + NativeWireProtocol.stringLen(leaderId));
        b.putShort(errorCode);
        b.putInt(generationId);
        NativeWireProtocol.putString(b, memberId);
        NativeWireProtocol.putString(b, leaderId);
        return b.array();
    }

    /** Decoded JOIN_GROUP_RESP: this member's {@code generationId|memberId|leaderId} and {@code errorCode}. */
    public record JoinGroupResp(short errorCode, int generationId, String memberId, String leaderId) {}

    public static JoinGroupResp decodeJoinGroupResp(byte[] frame) {
        ByteBuffer buf = ByteBuffer.wrap(frame);
        buf.getInt();
        NativeWireProtocol.requireHeader(buf, NativeWireProtocol.OP_JOIN_GROUP_RESP);
        // Reads in wire order: error code, generation, member id, leader id.
        return new JoinGroupResp(buf.getShort(), buf.getInt(), NativeWireProtocol.getString(buf), NativeWireProtocol.getString(buf));
    }

    /**
     * Decoded SYNC_GROUP request; it has the same fields as Heartbeat but arrives under a
     * different opcode.
     */
    public record SyncGroup(String group, int generationId, String member) {}

    /** [len][magic][ver][SYNC_GROUP][str group][i32 generation][str member]. */
    public static byte[] encodeSyncGroup(String group, int generationId, String member) {
        ByteBuffer b = NativeWireProtocol.beginFrame(NativeWireProtocol.OP_SYNC_GROUP,
                NativeWireProtocol.stringLen(group) + 4 + NativeWireProtocol.stringLen(member));
        NativeWireProtocol.putString(b, group);
        b.putInt(generationId);
        NativeWireProtocol.putString(b, member);
        return b.array();
    }

    public static SyncGroup decodeSyncGroupBody(ByteBuffer buf) {
        NativeWireProtocol.requireHeader(buf, NativeWireProtocol.OP_SYNC_GROUP);
        return new SyncGroup(NativeWireProtocol.getString(buf), buf.getInt(), NativeWireProtocol.getString(buf));
    }

    /**
     * One topic-partition pair, used as the element type of both the encoder's input and
     * SyncGroupResp.
     */
    public record Assignment(String topic, int partition) {}

    /** [len][magic][ver][SYNC_GROUP_RESP][i16 err][i32 n][n×(str topic, i32 partition)]. */
    public static byte[] encodeSyncGroupResp(short errorCode, List<Assignment> assignments) {
        // 2 + 4 is the error code plus the i32 assignment count; each assignment then adds its
        // topic string plus 4 bytes for the partition.
        int len = 2 + 4;
        for (Assignment a : assignments) len += NativeWireProtocol.stringLen(a.topic()) + 4;
        ByteBuffer b = NativeWireProtocol.beginFrame(NativeWireProtocol.OP_SYNC_GROUP_RESP, len);
        b.putShort(errorCode);
        // Unlike JOIN_GROUP's i16 topic count, the assignment count here is a full i32.
        b.putInt(assignments.size());
        for (Assignment a : assignments) {
            NativeWireProtocol.putString(b, a.topic());
            b.putInt(a.partition());
        }
        return b.array();
    }

    /** Decoded SYNC_GROUP_RESP: this member's partition assignment and {@code errorCode}. */
    public record SyncGroupResp(short errorCode, List<Assignment> assignments) {}

    public static SyncGroupResp decodeSyncGroupResp(byte[] frame) {
        ByteBuffer buf = ByteBuffer.wrap(frame);
        buf.getInt();
        NativeWireProtocol.requireHeader(buf, NativeWireProtocol.OP_SYNC_GROUP_RESP);
        short err = buf.getShort();
        int n = buf.getInt();
        // Preallocation is capped at remaining/4 because each assignment holds at least a 4-byte
        // partition. A declared n of 1000000 with 40 bytes left reserves room for only 10. A
        // negative n makes the ArrayList constructor throw IllegalArgumentException.
        List<Assignment> a = new ArrayList<>(Math.min(n, buf.remaining() / 4));
        // The loop still runs n times, so a count larger than the data actually present ends in an
        // exception from the buffer reads.
        for (int i = 0; i < n; i++) a.add(new Assignment(NativeWireProtocol.getString(buf), buf.getInt()));
        return new SyncGroupResp(err, a);
    }

    public record Heartbeat(String group, int generationId, String member) {}

    /** [len][magic][ver][HEARTBEAT][str group][i32 generation][str member]. */
    public static byte[] encodeHeartbeat(String group, int generationId, String member) {
        // Same body layout as SYNC_GROUP; only the opcode differs.
        ByteBuffer b = NativeWireProtocol.beginFrame(NativeWireProtocol.OP_HEARTBEAT,
                NativeWireProtocol.stringLen(group) + 4 + NativeWireProtocol.stringLen(member));
        NativeWireProtocol.putString(b, group);
        b.putInt(generationId);
        NativeWireProtocol.putString(b, member);
        return b.array();
    }

    public static Heartbeat decodeHeartbeatBody(ByteBuffer buf) {
        NativeWireProtocol.requireHeader(buf, NativeWireProtocol.OP_HEARTBEAT);
        return new Heartbeat(NativeWireProtocol.getString(buf), buf.getInt(), NativeWireProtocol.getString(buf));
    }

    public record LeaveGroup(String group, String member) {}

    /** [len][magic][ver][LEAVE_GROUP][str group][str member]. */
    public static byte[] encodeLeaveGroup(String group, String member) {
        // The body is just the group and member strings, with no fixed-width fields.
        ByteBuffer b = NativeWireProtocol.beginFrame(NativeWireProtocol.OP_LEAVE_GROUP,
                NativeWireProtocol.stringLen(group) + NativeWireProtocol.stringLen(member));
        NativeWireProtocol.putString(b, group);
        NativeWireProtocol.putString(b, member);
        return b.array();
    }

    public static LeaveGroup decodeLeaveGroupBody(ByteBuffer buf) {
        NativeWireProtocol.requireHeader(buf, NativeWireProtocol.OP_LEAVE_GROUP);
        // Reads the group first, then the member, matching the encoder.
        return new LeaveGroup(NativeWireProtocol.getString(buf), NativeWireProtocol.getString(buf));
    }
}
