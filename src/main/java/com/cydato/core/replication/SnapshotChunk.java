package com.cydato.core.replication;

/**
 * One chunk of a snapshot sent from the leader, covering the log up to
 * {@code lastIndex}/{@code lastTerm}.
 */
public record SnapshotChunk(
        long term,
        String leaderId,
        long lastIndex,
        long lastTerm,
        long offset,
        byte[] data,
        boolean done,
        int chunkIndex,
        int totalChunks
) {
    /**
     * Create the first chunk of a snapshot.
     */
    public static SnapshotChunk first(long term, String leaderId, long lastIndex,
                                       long lastTerm, byte[] data, int totalChunks) {
        // The first chunk always has offset 0 and chunkIndex 0. It is marked done only when the
        // whole snapshot fits in one chunk.
        return new SnapshotChunk(term, leaderId, lastIndex, lastTerm, 0, data,
                totalChunks == 1, 0, totalChunks);
    }

    /**
     * Create an intermediate or final chunk of a snapshot.
     */
    public static SnapshotChunk of(long term, String leaderId, long lastIndex,
                                    long lastTerm, long offset, byte[] data,
                                    boolean done, int chunkIndex, int totalChunks) {
        return new SnapshotChunk(term, leaderId, lastIndex, lastTerm, offset, data,
                done, chunkIndex, totalChunks);
    }

    /**
     * Get the size of this chunk in bytes.
     */
    public int size() {
        // A chunk with null data reports zero bytes instead of throwing.
        return data != null ? data.length : 0;
    }

    /**
     * Check if this is the first chunk.
     */
    public boolean isFirst() {
        // Decided by chunkIndex alone, not by offset.
        return chunkIndex == 0;
    }
}
