package com.cydato.core.replication;

/**
 * Raft node roles.
 */
public enum RaftRole {
    /** Follower — passive, accepts entries from leader */
    FOLLOWER,
    /** Pre-candidate — probing for a possible election win without incrementing term */
    PRE_CANDIDATE,
    /** Candidate — requesting votes for leadership */
    CANDIDATE,
    /** Leader — accepts client requests and replicates to followers */
    LEADER
}
