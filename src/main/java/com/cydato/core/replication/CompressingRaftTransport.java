package com.cydato.core.replication;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.serialization.EventSerializer;
import com.cydato.common.serialization.ProtobufEventSerializer;
import com.cydato.common.util.Preconditions;
import com.cydato.core.storage.BatchCompressor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RaftTransport} decorator that compresses {@link RaftLogEntry} event
 * payloads before transmission and decompresses them on the receive side.
 *
 * <h3>Wire format</h3>
 * {@code appendEntries} events are packed into a flat byte array:
 * a sequence of {@code [4-byte big-endian length][event bytes]} pairs.
 * This byte array is then compressed with {@link BatchCompressor} and
 * wrapped in a single {@link StreamEvent} of type
 * {@code "compressed-batch"} stored in topic {@code __compressed_replication__}.
 *
 * <h3>Compatibility</h3>
 * The receiving side must decompress entries (see {@link #decompressEntry})
 * when compression is enabled; otherwise it will see the compressed marker
 * event instead of the original events.
 *
 * <h3>Metrics</h3>
 * Per-instance {@code AtomicLong} counters track total compressed batches,
 * total decompressed batches, total original bytes, and total compressed bytes.
 */
public final class CompressingRaftTransport implements RaftTransport {

    private static final Logger log = LoggerFactory.getLogger(CompressingRaftTransport.class);

    /** Marker topic used for compressed replication payloads. */
    static final String COMPRESSED_BATCH_TOPIC = "__compressed_replication__";

    /** Marker event type for compressed replication payloads. */
    static final String COMPRESSED_BATCH_TYPE = "compressed-batch";

    private final RaftTransport delegate;
    private final EventSerializer serializer;

    private final AtomicLong totalCompressed = new AtomicLong();
    private final AtomicLong totalDecompressed = new AtomicLong();
    private final AtomicLong totalOriginalBytes = new AtomicLong();
    private final AtomicLong totalCompressedBytes = new AtomicLong();

    public CompressingRaftTransport(final RaftTransport delegate) {
        this(delegate, ProtobufEventSerializer.INSTANCE);
    }

    public CompressingRaftTransport(final RaftTransport delegate, final EventSerializer serializer) {
        this.delegate = Preconditions.requireNonNull(delegate, "delegate");
        this.serializer = Preconditions.requireNonNull(serializer, "serializer");
    }

    // ---- RaftTransport ----

    @Override
    public CompletableFuture<AppendEntriesResponse> appendEntries(final String peerId,
            final long term,
            final String leaderId,
            final long prevLogIndex,
            final long prevLogTerm,
            final List<RaftLogEntry> entries,
            final long leaderCommit) {
        // Compress each entry in the batch, then delegate to the inner transport
        if (!entries.isEmpty()) {
            // Each entry is compressed on its own, so the entry count, indices and terms sent to
            // the peer match the uncompressed batch.
            final List<RaftLogEntry> compressed = new ArrayList<>(entries.size());
            for (final RaftLogEntry entry : entries) {
                compressed.add(compressEntry(entry));
            }
            return delegate.appendEntries(peerId, term, leaderId, prevLogIndex, prevLogTerm,
                    compressed, leaderCommit);
        }
        // No entries (heartbeat) — forward as-is
        return delegate.appendEntries(peerId, term, leaderId, prevLogIndex, prevLogTerm,
                entries, leaderCommit);
    }

    @Override
    public CompletableFuture<Boolean> requestVote(final String peerId,
            final String candidateId,
            final long term,
            final long lastLogIndex,
            final long lastLogTerm) {
        // Votes carry no events, so they pass through unchanged.
        return delegate.requestVote(peerId, candidateId, term, lastLogIndex, lastLogTerm);
    }

    // The RPCs below carry no events, so they pass through unchanged as well.

    @Override
    public CompletableFuture<Boolean> sendHeartbeat(final String peerId, final long term, final String leaderId) {
        return delegate.sendHeartbeat(peerId, term, leaderId);
    }

    @Override
    public CompletableFuture<Boolean> preRequestVote(final String peerId, final String candidateId,
            final long term, final long lastLogIndex, final long lastLogTerm) {
        return delegate.preRequestVote(peerId, candidateId, term, lastLogIndex, lastLogTerm);
    }

    @Override
    public CompletableFuture<Boolean> installSnapshot(final String peerId, final long term,
            final String leaderId, final long lastIncludedIndex, final long lastIncludedTerm,
            final byte[] snapshotData) {
        return delegate.installSnapshot(peerId, term, leaderId, lastIncludedIndex, lastIncludedTerm, snapshotData);
    }

    @Override
    public CompletableFuture<Boolean> installSnapshotChunk(final String peerId, final SnapshotChunk chunk) {
        return delegate.installSnapshotChunk(peerId, chunk);
    }

    @Override
    public CompletableFuture<Boolean> sendTimeoutNow(final String peerId, final long term) {
        return delegate.sendTimeoutNow(peerId, term);
    }

    @Override
    public CompletableFuture<Boolean> appendControllerEntry(final String peerId, final long term,
            final String leaderId, final long prevLogIndex, final long prevLogTerm,
            final byte[] entryData, final long leaderCommit) {
        return delegate.appendControllerEntry(peerId, term, leaderId, prevLogIndex, prevLogTerm,
                entryData, leaderCommit);
    }

    @Override
    public CompletableFuture<Boolean> reportReplicatedOffsets(final String peerId, final byte[] encoded) {
        return delegate.reportReplicatedOffsets(peerId, encoded);
    }

    @Override
    public CompletableFuture<Long> queryLogEnd(final String peerId, final String topic, final int partition) {
        return delegate.queryLogEnd(peerId, topic, partition);
    }

    // ---- Receive-side decompression helpers ----

    /**
     * Decompresses a {@link RaftLogEntry} that was compressed by this transport.
     * If the entry is not compressed, returns it as-is.
     *
     * @param entry the received (possibly compressed) entry
     * @return a decompressed entry, or the original if not compressed
     */
    public RaftLogEntry decompressEntry(final RaftLogEntry entry) {
        // Any entry whose only event has the marker topic and type is decoded, so no other
        // producer may emit events with that topic and type.
        if (!isCompressedEntry(entry)) {
            return entry;
        }
        final StreamEvent compressedEvent = entry.events().get(0);
        final byte[] compressedFrame = compressedEvent.payloadDirect();
        final byte[] batchBytes = BatchCompressor.decompress(compressedFrame);
        // The count from the frame is only a capacity hint; the real event count comes from
        // walking the length prefixes.
        final int eventCount = BatchCompressor.readEventCount(compressedFrame);
        final List<StreamEvent> events = deserializeBatch(batchBytes, eventCount);

        totalDecompressed.incrementAndGet();
        // Term, index, topic and partition come from the marker entry, so the decoded entry keeps
        // its log position.
        return RaftLogEntry.of(entry.term(), entry.index(), entry.topic(), entry.partition(), events);
    }

    /**
     * Returns {@code true} if the given entry is a compressed replication payload.
     */
    public static boolean isCompressedEntry(final RaftLogEntry entry) {
        // compressEntry always emits exactly one event, so an empty or multi-event entry is never
        // a marker.
        if (entry.events().size() != 1) {
            return false;
        }
        final StreamEvent event = entry.events().get(0);
        return COMPRESSED_BATCH_TOPIC.equals(event.getTopic())
                && COMPRESSED_BATCH_TYPE.equals(event.getType());
    }

    // ---- Metrics ----

    public long getTotalCompressed() {
        return totalCompressed.get();
    }

    public long getTotalDecompressed() {
        return totalDecompressed.get();
    }

    public long getTotalOriginalBytes() {
        return totalOriginalBytes.get();
    }

    public long getTotalCompressedBytes() {
        return totalCompressedBytes.get();
    }

    /**
     * Returns the aggregate compression ratio (compressed / original).
     * Returns 1.0 if no batches have been compressed yet.
     */
    public double getCompressionRatio() {
        final long orig = totalOriginalBytes.get();
        // Below 1.0 means payloads shrank; for example, 1000 original and 400 compressed bytes
        // give 0.4.
        return orig > 0 ? (double) totalCompressedBytes.get() / orig : 1.0;
    }

    /**
     * Returns the delegate transport.
     */
    public RaftTransport getDelegate() {
        return delegate;
    }

    // ---- Compression helpers ----

    /**
     * Compresses a {@link RaftLogEntry}'s events into a single
     * {@link StreamEvent} marker and returns a new entry wrapping it.
     */
    public RaftLogEntry compressEntry(final RaftLogEntry entry) {
        // An entry with no events still gets a marker: serializeBatch returns an empty array and
        // the logged ratio is 1.0.
        final List<StreamEvent> events = entry.events();
        final int eventCount = events.size();

        // Serialize the event batch into a flat byte array
        final byte[] batchBytes = serializeBatch(events);
        final int originalSize = batchBytes.length;

        // Compress using BatchCompressor
        final byte[] compressedFrame = BatchCompressor.compress(batchBytes, eventCount);

        // Record metrics
        totalCompressed.incrementAndGet();
        // The three counters are updated separately, so a concurrent reader may see a count and
        // byte totals from different moments.
        totalOriginalBytes.addAndGet(originalSize);
        totalCompressedBytes.addAndGet(compressedFrame.length);

        final double ratio = originalSize > 0
                ? (double) compressedFrame.length / originalSize
                : 1.0;
        log.debug("Replication compression: {} events, {} → {} bytes (ratio {})",
                eventCount, originalSize, compressedFrame.length,
                String.format("%.2f", ratio));

        // Wrap the compressed frame in a StreamEvent marker
        final StreamEvent compressedEvent = StreamEvent.builder()
                .topic(COMPRESSED_BATCH_TOPIC)
                .type(COMPRESSED_BATCH_TYPE)
                .key(entry.topic())
                .payloadDirect(compressedFrame)
                .partition(entry.partition())
                .build();

        return RaftLogEntry.of(entry.term(), entry.index(), entry.topic(),
                entry.partition(), List.of(compressedEvent));
    }

    /**
     * Serializes a list of events into a flat byte array using the configured
     * serializer and a {@code [4-byte length][data]} prefix for each.
     */
    private byte[] serializeBatch(final List<StreamEvent> events) {
        // The first pass serializes every event and sums the sizes, so the buffer can be sized
        // exactly; events of 10 and 20 bytes need 4+10+4+20 = 38 bytes.
        final byte[][] serializedEvents = new byte[events.size()][];
        int totalSize = 0;
        for (int i = 0; i < events.size(); i++) {
            serializedEvents[i] = serializer.serialize(events.get(i));
            totalSize += 4 + serializedEvents[i].length;
        }

        final ByteBuffer buf = ByteBuffer.allocate(totalSize).order(ByteOrder.BIG_ENDIAN);
        for (final byte[] serialized : serializedEvents) {
            buf.putInt(serialized.length);
            buf.put(serialized);
        }
        // The buffer was allocated at exactly totalSize and filled completely, so the backing
        // array is the whole batch with no slack.
        return buf.array();
    }

    /**
     * Deserializes a flat byte array (with 4-byte length prefixes) back into
     * a list of {@link StreamEvent} instances using the configured serializer.
     */
    private List<StreamEvent> deserializeBatch(final byte[] batchBytes, final int eventCount) {
        final ByteBuffer buf = ByteBuffer.wrap(batchBytes).order(ByteOrder.BIG_ENDIAN);
        final List<StreamEvent> events = new ArrayList<>(
                Math.max(0, Math.min(eventCount, batchBytes.length / 4)));
        while (buf.hasRemaining()) {
            // Fewer than 4 trailing bytes cannot hold a length prefix.
            if (buf.remaining() < 4) {
                throw new IllegalArgumentException("Truncated event length in compressed batch");
            }
            final int len = buf.getInt();
            // A negative length or one that runs past the end rejects the whole batch instead of
            // reading beyond the buffer.
            if (len < 0 || len > buf.remaining()) {
                throw new IllegalArgumentException("Invalid event length in compressed batch: " + len);
            }
            final byte[] eventBytes = new byte[len];
            buf.get(eventBytes);
            events.add(serializer.deserialize(eventBytes));
        }
        return events;
    }
}
