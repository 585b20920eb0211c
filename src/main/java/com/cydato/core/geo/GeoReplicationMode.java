package com.cydato.core.geo;

/** Replication mode for the geo-replication subsystem. */
public enum GeoReplicationMode {
    /** Geo-replication is disabled — single region only. */
    DISABLED,
    /** One primary region accepts writes; DR replicas tail asynchronously. */
    ACTIVE_PASSIVE,
    /** All regions accept writes; conflict resolution is applied. */
    ACTIVE_ACTIVE
}
