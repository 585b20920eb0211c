package com.cydato.core.replication;

/** Bounded helper so a joining follower can catch up to the leader watermark in a limited number of fetch rounds. */
public final class FollowerCatchUp {

    private FollowerCatchUp() {}

    @FunctionalInterface
    public interface RangeFetcher {
        /**
         * Fetches and applies records up to but not including {@code endExclusive} starting at {@code startInclusive}.
         *
         * @return how far the local log actually moved (exclusive end position now applied)
         */
        long fetchApply(long startInclusive, long endExclusive);
    }

    /**
     * Repeatedly fetches the remaining range until {@code leaderBaseOffset} is reached, a round makes no progress,
     * or {@code maxRounds} rounds have been used.
     *
     * @return the new local end offset (may be below leaderBaseOffset if remote apply stalled)
     */
    public static long catchUp(long ownEnd, long leaderBaseOffset, RangeFetcher fetcher, int maxRounds) {
        if (leaderBaseOffset <= ownEnd) {
            return ownEnd;
        }
        if (fetcher == null || maxRounds <= 0) {
            return ownEnd;
        }
        long cursor = ownEnd;
        for (int round = 0; round < maxRounds && cursor < leaderBaseOffset; round++) {
            long newEnd = fetcher.fetchApply(cursor, leaderBaseOffset);
            // A round with no progress ends the loop rather than spending the remaining rounds.
            if (newEnd <= cursor) {
                break;
            }
            // The clamp means a fetcher that reports past the leader still ends at
            // leaderBaseOffset. Example: ownEnd 100, leader 200, fetch returns 250, result 200.
            cursor = Math.min(newEnd, leaderBaseOffset);
        }
        return cursor;
    }
}
