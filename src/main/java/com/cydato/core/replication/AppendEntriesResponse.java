package com.cydato.core.replication;

/**
 * Follower's response to an append request.
 *
 * @param success whether the entries were accepted
 * @param term    the follower's current term (for leader to detect staleness)
 */
public record AppendEntriesResponse(boolean success, long term) {

    public static AppendEntriesResponse accepted(long term) {
        return new AppendEntriesResponse(true, term);
    }

    /**
     * A rejection still carries the follower's term, so the leader can compare it with its own
     * term.
     */
    public static AppendEntriesResponse rejected(long term) {
        return new AppendEntriesResponse(false, term);
    }
}
