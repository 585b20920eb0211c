package com.cydato.core.protocol;

import com.cydato.core.partition.SlotRange;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Encode/decode of the cluster-metadata frames used by the partition-slot routing layer.
 * Unlike a codec that writes into a shared {@link java.nio.ByteBuffer}, this works in
 * complete byte[] frames.
 *
 * <p>Wire layout, after the standard 4-byte length prefix and the shared
 * magic/version/opcode header (see {@link NativeWireProtocol}):
 * <pre>
 * OP_METADATA (0x17) request:  no body. A zero-byte frame body is valid and asks the
 *                              node for its current epoch + slot-range map + endpoints.
 * OP_METADATA_RESP (0x18):     epoch:i64
 *                              rangeCount:i32
 *                               × rangeCount: startSlot:i32, endSlot:i32,
 *                                             ownerLen:u16, owner:bytes[ownerLen]  (UTF-8)
 *                              endpointCount:i32
 *                               × endpointCount: nodeIdLen:u16, nodeId:bytes,
 *                                                endpointLen:u16, endpoint:bytes (UTF-8)
 * </pre>
 *
 * <p>Standalone utility class (private constructor).
 */
public final class MetadataCodec {

    private MetadataCodec() {}

    /** A decoded cluster view: the routing epoch this describes, the slot-range map, and
     *  the nodeId→endpoint lookup. */
    public record ClusterView(long epoch, List<SlotRange> ranges, Map<String, String> endpoints) {}

    /** Build a complete OP_METADATA request frame: just the standard 6-byte header with no
     *  body. */
    public static byte[] encodeRequest() {
        // The request has no body, so the length prefix is just the header: a frameLen of 6 gives
        // a 10-byte array.
        int frameLen = NativeWireProtocol.HEADER_LEN;
        ByteBuffer buf = ByteBuffer.allocate(Integer.BYTES + frameLen);
        buf.putInt(frameLen);
        buf.putInt(NativeWireProtocol.MAGIC);
        buf.put(NativeWireProtocol.VERSION);
        buf.put(NativeWireProtocol.OP_METADATA);
        return buf.array();
    }

    /** Build a complete OP_METADATA_RESP frame from an epoch, a slot-range map, and a
     *  nodeId→endpoint lookup. Endpoints are encoded in the iteration order of the
     *  argument map. */
    public static byte[] encodeResponse(long epoch, List<SlotRange> ranges, Map<String, String> endpoints) {
        // Pre-compute the exact body length so the frame buffer is allocated once.
        int bodyLen = 8 + 4;
        // Each owner is encoded once so that the same bytes size the body and are then written.
        // The UTF-8 byte count can differ from the string length.
        byte[][] owners = new byte[ranges.size()][];
        for (int i = 0; i < ranges.size(); i++) {
            owners[i] = ranges.get(i).owner().getBytes(StandardCharsets.UTF_8);
            // Each range takes 10 fixed bytes plus the owner bytes. For example, an owner of "n1"
            // makes a 12-byte entry.
            bodyLen += 4 + 4 + 2 + owners[i].length;
        }
        // This is the endpointCount i32 that follows the last range.
        bodyLen += 4;
        // ids and eps are parallel lists: index i holds the key and value of the i-th map entry,
        // in the map's iteration order.
        java.util.List<byte[]> ids = new java.util.ArrayList<>();
        java.util.List<byte[]> eps = new java.util.ArrayList<>();
        for (var e : endpoints.entrySet()) {
            byte[] id = e.getKey().getBytes(StandardCharsets.UTF_8);
            byte[] ep = e.getValue().getBytes(StandardCharsets.UTF_8);
            ids.add(id);
            eps.add(ep);
            bodyLen += 2 + id.length + 2 + ep.length;
        }

        int frameLen = NativeWireProtocol.HEADER_LEN + bodyLen;
        ByteBuffer buf = ByteBuffer.allocate(Integer.BYTES + frameLen);
        buf.putInt(frameLen);
        buf.putInt(NativeWireProtocol.MAGIC);
        buf.put(NativeWireProtocol.VERSION);
        buf.put(NativeWireProtocol.OP_METADATA_RESP);
        buf.putLong(epoch);
        buf.putInt(ranges.size());
        for (int i = 0; i < ranges.size(); i++) {
            SlotRange r = ranges.get(i);
            buf.putInt(r.startSlot());
            buf.putInt(r.endSlot());
            // The reader takes this length as unsigned 16 bits, so lengths from 0 to 65535
            // round-trip.
            buf.putShort((short) owners[i].length);
            buf.put(owners[i]);
        }
        buf.putInt(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            buf.putShort((short) ids.get(i).length);
            buf.put(ids.get(i));
            buf.putShort((short) eps.get(i).length);
            buf.put(eps.get(i));
        }
        // The buffer was sized exactly, so the backing array is the whole frame, including the
        // length prefix.
        return buf.array();
    }

    /** Parse a complete OP_METADATA_RESP frame. */
    public static ClusterView decodeResponse(byte[] frame) {
        ByteBuffer buf = ByteBuffer.wrap(frame);
        buf.getInt(); // length prefix — frame boundaries already known to the caller
        int magic = buf.getInt();
        if (magic != NativeWireProtocol.MAGIC) {
            throw new IllegalArgumentException("bad magic");
        }
        // The version byte is read past without comparison.
        buf.get(); // version
        byte op = buf.get();
        if (op != NativeWireProtocol.OP_METADATA_RESP) {
            throw new IllegalArgumentException("expected OP_METADATA_RESP, got " + op);
        }

        long epoch = buf.getLong();
        // Every range needs at least 10 bytes. Bounding the count by remaining/10 rejects a
        // negative or inflated count before the list is pre-sized. For example, 100 bytes
        // remaining allows at most 10 ranges.
        int rangeCount = buf.getInt();
        // Each range occupies at least startSlot:i32 + endSlot:i32 + ownerLen:u16.
        if (rangeCount < 0 || rangeCount > buf.remaining() / (4 + 4 + 2)) {
            throw new IllegalArgumentException("invalid range count " + rangeCount);
        }
        List<SlotRange> ranges = new ArrayList<>(rangeCount);
        for (int i = 0; i < rangeCount; i++) {
            int start = buf.getInt();
            int end = buf.getInt();
            // The mask reads the length as an unsigned u16 (0 to 65535).
            int ownerLen = buf.getShort() & 0xFFFF;
            byte[] owner = new byte[ownerLen];
            buf.get(owner);
            ranges.add(new SlotRange(start, end, new String(owner, StandardCharsets.UTF_8), List.of()));
        }
        int epCount = buf.getInt();
        // This keeps the endpoints in wire order. If a nodeId repeats, the later endpoint replaces
        // the earlier one.
        Map<String, String> endpoints = new LinkedHashMap<>();
        for (int i = 0; i < epCount; i++) {
            int idLen = buf.getShort() & 0xFFFF;
            byte[] id = new byte[idLen];
            buf.get(id);
            int epLen = buf.getShort() & 0xFFFF;
            byte[] ep = new byte[epLen];
            buf.get(ep);
            endpoints.put(new String(id, StandardCharsets.UTF_8), new String(ep, StandardCharsets.UTF_8));
        }
        return new ClusterView(epoch, ranges, endpoints);
    }
}
