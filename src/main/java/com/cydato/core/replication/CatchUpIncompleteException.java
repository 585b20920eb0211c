package com.cydato.core.replication;

/**
 * Thrown when follower catch-up has not reached the leader's base offset for a
 * batch. The batch is deferred as retriable instead of being appended with
 * drifting offsets.
 */
public final class CatchUpIncompleteException extends RuntimeException {

    /**
     * Kept as fields so a handler can read which partition to retry and how far catch-up got.
     */
    private final String topic;
    private final int partition;
    private final long reached;
    private final long leaderBaseOffset;

    public CatchUpIncompleteException(final String topic, final int partition,
                                      final long reached, final long leaderBaseOffset) {
        super("catch-up incomplete for " + topic + "/" + partition
                + ": reached=" + reached + " < leaderBase=" + leaderBaseOffset
                + " (deferring batch retriable to avoid offset drift)");
        this.topic = topic;
        this.partition = partition;
        this.reached = reached;
        this.leaderBaseOffset = leaderBaseOffset;
    }

    public String topic() {
        return topic;
    }

    public int partition() {
        return partition;
    }

    public long reached() {
        return reached;
    }

    public long leaderBaseOffset() {
        return leaderBaseOffset;
    }

    // Skips stack trace capture to keep throwing cheap.
    @Override
    public synchronized Throwable fillInStackTrace() {
        // Because no frames are captured, getStackTrace() on this exception is empty, so logs show
        // only the message with topic, partition and both offsets.
        return this;
    }
}
