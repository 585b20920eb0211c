package com.cydato.core.replication;

import java.util.Properties;

/**
 * All Raft election and heartbeat timeout parameters in one place.
 *
 * @param electionTimeoutMinMs minimum election timeout in milliseconds
 * @param electionTimeoutMaxMs maximum election timeout in milliseconds
 * @param heartbeatIntervalMs  heartbeat send interval in milliseconds
 * @param preVoteEnabled       whether to run a pre-vote round before real elections
 * @param maxElectionRounds    maximum election rounds
 */
public record RaftElectionConfig(
        long electionTimeoutMinMs,
        long electionTimeoutMaxMs,
        long heartbeatIntervalMs,
        boolean preVoteEnabled,
        int maxElectionRounds
) {

    public static final String PROP_HEARTBEAT_INTERVAL_MS = "controller.heartbeat.interval.ms";
    public static final String PROP_ELECTION_TIMEOUT_MIN_MS = "controller.election.timeout.min.ms";
    public static final String PROP_ELECTION_TIMEOUT_MAX_MS = "controller.election.timeout.max.ms";

    /**
     * @throws IllegalArgumentException if any validation fails
     */
    public RaftElectionConfig {
        // The constructor does not compare the heartbeat with the election timeout; only
        // fromProperties enforces heartbeat < min.
        if (electionTimeoutMinMs <= 0) {
            throw new IllegalArgumentException("electionTimeoutMinMs must be > 0");
        }
        if (electionTimeoutMaxMs < electionTimeoutMinMs) {
            throw new IllegalArgumentException("electionTimeoutMaxMs must be >= electionTimeoutMinMs");
        }
        if (heartbeatIntervalMs <= 0) {
            throw new IllegalArgumentException("heartbeatIntervalMs must be > 0");
        }
        if (maxElectionRounds <= 0) {
            throw new IllegalArgumentException("maxElectionRounds must be > 0");
        }
    }

    /** Standard defaults. */
    public static RaftElectionConfig defaults() {
        // The defaults give a 150–300 ms election window and a 50 ms heartbeat, so three
        // heartbeats fit in the minimum timeout.
        return new RaftElectionConfig(150, 300, 50, true, 10);
    }

    /** Faster timeouts for tests. */
    public static RaftElectionConfig forTesting() {
        return new RaftElectionConfig(50, 100, 20, true, 10);
    }

    /** Factory using the default of 10 max election rounds. */
    public static RaftElectionConfig of(long min, long max, long heartbeat, boolean preVote) {
        return new RaftElectionConfig(min, max, heartbeat, preVote, 10);
    }

    /**
     * Build an election config from operator-supplied {@link Properties},
     * falling back to {@link #defaults()} for any property that is absent or blank.
     */
    public static RaftElectionConfig fromProperties(Properties props) {
        RaftElectionConfig def = defaults();
        long heartbeat = parseLongProp(props, PROP_HEARTBEAT_INTERVAL_MS, def.heartbeatIntervalMs());
        long min = parseLongProp(props, PROP_ELECTION_TIMEOUT_MIN_MS, def.electionTimeoutMinMs());
        long max = parseLongProp(props, PROP_ELECTION_TIMEOUT_MAX_MS, def.electionTimeoutMaxMs());
        // This is checked before construction, with defaults filling absent keys. Setting only the
        // min to 40 fails against the default heartbeat of 50. Setting only the min to 400 passes
        // here but fails in the constructor against the default max of 300.
        if (heartbeat >= min) {
            throw new IllegalArgumentException(
                    PROP_HEARTBEAT_INTERVAL_MS + " (" + heartbeat + ") must be < "
                            + PROP_ELECTION_TIMEOUT_MIN_MS + " (" + min + ")"
                            + " — otherwise an election fires before a heartbeat round (Raft §5.2)");
        }
        // Pre-vote and maxElectionRounds always come from the defaults, since no property sets
        // them.
        return new RaftElectionConfig(min, max, heartbeat, def.preVoteEnabled(), def.maxElectionRounds());
    }

    private static long parseLongProp(Properties props, String key, long fallback) {
        // A null Properties yields the default for every key.
        String raw = props == null ? null : props.getProperty(key);
        if (raw == null || raw.isBlank()) return fallback;
        try {
            // Surrounding whitespace is trimmed. Zero or negative values parse here and are
            // rejected later by the heartbeat check or the constructor.
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(key + " must be a positive long (got '" + raw + "')", e);
        }
    }
}
