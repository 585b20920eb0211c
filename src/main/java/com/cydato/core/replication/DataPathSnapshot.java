package com.cydato.core.replication;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.serialization.ProtobufEventSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Snapshot of the data path state for transfer between nodes.
 * <p>
 * Each {@link PartitionSnapshot} carries the event list for one
 * partition.  Two modes are supported:
 * <ul>
 *   <li><b>Full snapshot</b> ({@code incremental=false}): every partition is
 *       included in its entirety.</li>
 *   <li><b>Incremental snapshot</b> ({@code incremental=true}): only
 *       partitions that have new events since a previous snapshot baseline
 *       are included.  Unchanged partitions are omitted.  Each
 *       {@link PartitionSnapshot} records the {@code baselineOffset} so the
 *       receiver knows which events are already present locally.</li>
 * </ul>
 *
 * <p>Serialized with a version-prefixed custom binary format using
 * {@link ProtobufEventSerializer} for the {@link StreamEvent}s.
 *
 * <p>Version bytes:
 * <ul>
 *   <li>{@code 0x01} — full snapshot (all partitions, no baseline field)</li>
 *   <li>{@code 0x02} — incremental snapshot (includes baselineOffset field)</li>
 * </ul>
 *
 * @param lastIndex  last included Raft log index
 * @param lastTerm   last included Raft log term
 * @param partitions per-partition snapshot data
 * @param incremental whether this snapshot carries only deltas (changed
 *                    partitions) rather than the complete data set
 */
public record DataPathSnapshot(
        long lastIndex,
        long lastTerm,
        List<PartitionSnapshot> partitions,
        boolean incremental
) {

    /** Convenience constructor defaulting to a full snapshot. */
    public DataPathSnapshot(final long lastIndex,
                            final long lastTerm,
                            final List<PartitionSnapshot> partitions) {
        // Defaults to full mode, so serialize writes version 0x01 and no baseline fields.
        this(lastIndex, lastTerm, partitions, false);
    }

    /**
     * Data for a single topic-partition.
     *
     * @param topic          the topic name
     * @param partition      the partition id
     * @param events         the event list (offsets embedded in each StreamEvent)
     * @param baseOffset     the partition's base offset at snapshot time
     * @param latestOffset   the partition's latest offset at snapshot time
     * @param baselineOffset the offset of the last event the receiver is
     *                       known to already have (only meaningful for
     *                       incremental snapshots; -1 for full snapshots)
     */
    public record PartitionSnapshot(
            String topic,
            int partition,
            List<StreamEvent> events,
            long baseOffset,
            long latestOffset,
            long baselineOffset
    ) implements Serializable {

        /**
         * Convenience constructor for full-snapshot mode where
         * {@code baselineOffset} is not applicable (defaults to -1).
         */
        public PartitionSnapshot(final String topic, final int partition,
                                 final List<StreamEvent> events,
                                 final long baseOffset, final long latestOffset) {
            // -1 marks "no baseline"; in full mode it is never written and deserialize restores it
            // as -1.
            this(topic, partition, events, baseOffset, latestOffset, -1);
        }
    }

    // ---- Custom binary serialization with protobuf for StreamEvents ----

    private static final ProtobufEventSerializer EVENT_SERIALIZER = ProtobufEventSerializer.INSTANCE;

    /**
     * These byte values are what deserialize matches on; changing them makes previously written
     * snapshots unreadable.
     */
    private static final byte SNAPSHOT_VERSION = 0x01;
    private static final byte INCREMENTAL_VERSION = 0x02;

    /**
     * Serializes this snapshot to a byte array.
     * StreamEvents are serialized via protobuf; all other fields via
     * standard {@link DataOutputStream} primitives.
     *
     * <p>The first byte is a version marker: {@code 0x01} for full,
     * {@code 0x02} for incremental.
     */
    public byte[] serialize() {
        try (final ByteArrayOutputStream baos = new ByteArrayOutputStream();
             final DataOutputStream dos = new DataOutputStream(baos)) {
            // Layout: version, lastIndex, lastTerm, a flag byte if incremental, then the partition
            // count; each partition has topic, partition, baseOffset, latestOffset, baselineOffset
            // if incremental, the event count, then a length and bytes per event.
            dos.writeByte(incremental ? INCREMENTAL_VERSION : SNAPSHOT_VERSION);
            dos.writeLong(lastIndex);
            dos.writeLong(lastTerm);
            // Incremental snapshots carry an extra flag byte after the header
            if (incremental) {
                // Always true; the reader discards it but must still consume it, so this byte has
                // to stay for the fields after it to line up.
                dos.writeBoolean(true);
            }
            dos.writeInt(partitions.size());
            for (final PartitionSnapshot ps : partitions) {
                // writeUTF caps a topic's encoded form at 65535 bytes; a longer one throws and
                // surfaces as UncheckedIOException.
                dos.writeUTF(ps.topic());
                dos.writeInt(ps.partition());
                dos.writeLong(ps.baseOffset());
                dos.writeLong(ps.latestOffset());
                // Only incremental snapshots carry baselineOffset, so a full snapshot loses any
                // value set here.
                if (incremental) {
                    dos.writeLong(ps.baselineOffset());
                }
                dos.writeInt(ps.events().size());
                for (final StreamEvent event : ps.events()) {
                    final byte[] eventBytes = EVENT_SERIALIZER.serialize(event);
                    dos.writeInt(eventBytes.length);
                    dos.write(eventBytes);
                }
            }
            dos.flush();
            return baos.toByteArray();
        } catch (final IOException e) {
            throw new UncheckedIOException("Failed to serialize snapshot", e);
        }
    }

    /**
     * Deserializes a snapshot from a byte array produced by
     * {@link #serialize()}.
     *
     * <p>The first byte determines whether the snapshot is full
     * ({@code 0x01}) or incremental ({@code 0x02}).  Version 1 data
     * is treated as a full snapshot with {@code baselineOffset = -1}.
     */
    public static DataPathSnapshot deserialize(final byte[] data) {
        try (final ByteArrayInputStream bais = new ByteArrayInputStream(data);
             final DataInputStream dis = new DataInputStream(bais)) {
            final byte version = dis.readByte();
            if (version != SNAPSHOT_VERSION && version != INCREMENTAL_VERSION) {
                throw new IOException("Unsupported DataPathSnapshot version: " + version);
            }
            final boolean isIncremental = (version == INCREMENTAL_VERSION);
            final long lastIndex = dis.readLong();
            final long lastTerm = dis.readLong();
            // In v2 the incremental flag is redundant with the version byte;
            // it is read and discarded.
            if (isIncremental) {
                dis.readBoolean();
            }
            // readLength rejects counts larger than the bytes left, so a corrupted count cannot
            // pre-allocate a huge list.
            final int partCount = readLength(dis, bais, "partition count");
            final List<PartitionSnapshot> partitions = new ArrayList<>(partCount);
            for (int p = 0; p < partCount; p++) {
                final String topic = dis.readUTF();
                final int partition = dis.readInt();
                final long baseOffset = dis.readLong();
                final long latestOffset = dis.readLong();
                // Reads must mirror serialize's write order field by field.
                final long baselineOffset = isIncremental ? dis.readLong() : -1;
                final int eventCount = readLength(dis, bais, "event count");
                final List<StreamEvent> events = new ArrayList<>(eventCount);
                for (int e = 0; e < eventCount; e++) {
                    final int eventLen = readLength(dis, bais, "event length");
                    final byte[] eventBytes = new byte[eventLen];
                    dis.readFully(eventBytes);
                    events.add(EVENT_SERIALIZER.deserialize(eventBytes));
                }
                partitions.add(new PartitionSnapshot(
                        topic, partition, events, baseOffset, latestOffset, baselineOffset));
            }
            // Bytes left after the last partition are ignored.
            return new DataPathSnapshot(lastIndex, lastTerm, partitions, isIncremental);
        } catch (final IOException e) {
            throw new UncheckedIOException("Failed to deserialize snapshot", e);
        }
    }

    /**
     * Reads a count or length field and checks it against the bytes that
     * remain in the input.
     */
    private static int readLength(final DataInputStream dis, final ByteArrayInputStream bais,
                                  final String what) throws IOException {
        final int value = dis.readInt();
        // Zero is allowed, and any count exceeding the remaining bytes fails; with 12 bytes left,
        // a count of 13 is rejected.
        if (value < 0 || value > bais.available()) {
            throw new IOException("Invalid " + what + " in DataPathSnapshot: " + value);
        }
        return value;
    }

    // ------------------------------------------------------------------ //
    // Incremental snapshot factory
    // ------------------------------------------------------------------ //

    /**
     * Creates an <em>incremental</em> snapshot containing only the partitions
     * whose latest offset has advanced beyond the given baseline.  Partitions
     * that have not changed are omitted entirely, and for included partitions
     * only the events with offset &gt; {@code baselineOffsets.get(key)} are
     * included.
     *
     * @param fullSnapshot    the complete snapshot to diff against
     * @param baselineOffsets the offsets the receiver is known to already have,
     *                        keyed by {@code "topic:partition"}
     * @return an incremental snapshot with only deltas
     */
    public static DataPathSnapshot incremental(final DataPathSnapshot fullSnapshot,
                                               final Map<String, Long> baselineOffsets) {
        final List<PartitionSnapshot> changed = new ArrayList<>();
        for (final PartitionSnapshot ps : fullSnapshot.partitions()) {
            final String key = ps.topic() + ":" + ps.partition();
            final Long baseline = baselineOffsets.get(key);
            // A partition missing from the baseline map is treated as new and sent in full from
            // its baseOffset; one with latestOffset at or below its baseline is skipped.
            if (baseline != null && ps.latestOffset() <= baseline) {
                // Partition is unchanged — skip entirely
                continue;
            }
            // Compute the starting offset for the delta
            final long fromOffset = baseline != null ? baseline + 1 : ps.baseOffset();
            // Filter events to only those that are new
            final List<StreamEvent> deltaEvents = new ArrayList<>();
            for (final StreamEvent event : ps.events()) {
                if (event.getOffset() >= fromOffset) {
                    deltaEvents.add(event);
                }
            }
            // A partition whose latestOffset advanced but holds no event at or above fromOffset is
            // dropped as well.
            if (!deltaEvents.isEmpty()) {
                changed.add(new PartitionSnapshot(
                        ps.topic(), ps.partition(), deltaEvents,
                        fromOffset, ps.latestOffset(),
                        baseline != null ? baseline : -1));
            }
        }
        // The Raft position comes from the full snapshot, and the result is incremental even when
        // no partition changed and the list is empty.
        return new DataPathSnapshot(
                fullSnapshot.lastIndex(), fullSnapshot.lastTerm(),
                changed, true);
    }

    /**
     * Returns whether this snapshot is incremental (delta-only).
     */
    public boolean isIncremental() {
        return incremental;
    }

    /**
     * Returns the number of partitions included in this snapshot.
     * For an incremental snapshot this may be smaller than the total
     * partition count.
     */
    public int getChangedPartitionCount() {
        // Counts only the partitions included, not every partition of the source.
        return partitions.size();
    }
}
