package com.cydato.core.geo;

import com.cydato.common.config.StreamFlowConfig;
import com.cydato.common.config.TlsConfig;
import com.cydato.common.util.Preconditions;
import com.cydato.core.engine.EventLog;

import io.grpc.BindableService;
import io.grpc.TlsChannelCredentials;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds a broker node's geo replication from its settings, serves the batches other regions send
 * it, and reports its status.
 *
 * <p>Settings: {@code geo.mode} (DISABLED, ACTIVE_PASSIVE or ACTIVE_ACTIVE), {@code geo.region}
 * (this node's region), {@code geo.regions} (the other regions' endpoints,
 * {@code region=host:port,...}), {@code geo.primary.region}, {@code geo.conflict.strategy}
 * (LAST_WRITER_WINS or VECTOR_CLOCK), {@code geo.lag.ms} (the lag past which a primary is
 * unhealthy), {@code geo.failover.checks}, {@code geo.health.interval.ms}, {@code geo.batch.size},
 * {@code geo.flush.interval.ms}, {@code geo.persistent.buffers}, {@code geo.token} (the bearer
 * token sent to other regions) and {@code geo.tls.*} (see {@link TlsConfig}).
 */
public final class GeoReplicationSetup {

    private GeoReplicationSetup() {
    }

    /**
     * Builds and starts geo replication over the node's log.
     *
     * @return the manager, or null when {@code geo.mode} is DISABLED
     * @throws IOException if the TLS files cannot be read
     */
    public static GeoReplicationManager start(StreamFlowConfig config, String nodeId, EventLog eventLog)
            throws IOException {
        GeoReplicationMode mode = GeoReplicationMode.valueOf(
                config.getString("geo.mode", "DISABLED").toUpperCase(Locale.ROOT));
        if (mode == GeoReplicationMode.DISABLED) {
            return null;
        }
        String region = Preconditions.requireNonBlank(config.getString("geo.region", null), "geo.region");
        GeoReplicationConfig geoConfig = new GeoReplicationConfig(mode,
                ConflictStrategy.valueOf(config.getString("geo.conflict.strategy", "LAST_WRITER_WINS")),
                config.getLong("geo.lag.ms", 30_000), config.getInt("geo.batch.size", 500),
                config.getLong("geo.flush.interval.ms", 1000), config.getBoolean("geo.persistent.buffers", true));

        RegionRegistry registry = new RegionRegistry(region);
        registry.registerNode(nodeId, region);
        GrpcGeoReplicationTransport transport = new GrpcGeoReplicationTransport(region);
        TlsConfig tls = TlsConfig.fromConfig(config, "geo.tls");
        if (tls.enabled()) {
            // Set before any region registers: only channels built afterwards use them.
            TlsChannelCredentials.Builder credentials = TlsChannelCredentials.newBuilder();
            if (tls.trustCertPath() != null) {
                credentials.trustManager(tls.trustCertPath().toFile());
            }
            if (tls.certPath() != null) {
                credentials.keyManager(tls.certPath().toFile(), tls.keyPath().toFile());
            }
            transport.setTlsCredentials(credentials.build());
        }
        transport.setBearerToken(config.getString("geo.token", null));

        GeoReplicationManager manager = new GeoReplicationManager(eventLog, registry, geoConfig, transport);
        // Regions register after the manager exists, so its listener opens their channels.
        for (String entry : config.getString("geo.regions", "").split(",")) {
            if (entry.isBlank()) {
                continue;
            }
            String[] regionAndEndpoint = entry.trim().split("=", 2);
            String endpoint = regionAndEndpoint[1];
            int colon = endpoint.lastIndexOf(':');
            registry.registerNode(endpoint, regionAndEndpoint[0], endpoint.substring(0, colon),
                    Integer.parseInt(endpoint.substring(colon + 1)));
        }
        String primary = config.getString("geo.primary.region", null);
        if (primary != null) {
            registry.setPrimaryRegion(primary);
        }
        manager.setFailoverLagThresholdMs(geoConfig.replicationLagMs());
        manager.setFailoverUnhealthyThreshold(config.getInt("geo.failover.checks", 3));
        manager.startHealthCheckScheduler(config.getLong("geo.health.interval.ms", 10_000));
        return manager;
    }

    /** The gRPC service receiving other regions' batches: each event goes to the manager. */
    public static BindableService service(GeoReplicationManager manager) {
        return () -> GrpcGeoReplicationTransport.bindService((sourceRegion, events) -> {
            events.forEach(manager::onReplicatedEventReceived);
            return events.size();
        });
    }

    /** Mode, failover epoch, per-region status and lag, pending events and conflicts; null if off. */
    public static Map<String, Object> status(GeoReplicationManager manager) {
        if (manager == null) {
            return null;
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("mode", manager.getMode().name());
        status.put("primaryEpoch", manager.getPrimaryEpoch());
        status.put("regions", manager.getGeoReplicationStatus());
        status.put("lagMs", manager.getPerRegionLagMs());
        status.put("pendingEvents", manager.getTotalPendingEvents());
        status.put("conflicts", manager.getTotalConflicts());
        return status;
    }
}
