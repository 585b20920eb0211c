package com.cydato.core;

import com.cydato.common.config.GrpcServerConfig;
import com.cydato.common.config.StreamFlowConfig;
import com.cydato.common.config.TlsConfig;
import com.cydato.common.namespace.AclEvaluator;
import com.cydato.core.cluster.ControllerNetworkServer;
import com.cydato.core.cluster.ControllerNode;
import com.cydato.core.engine.EventLog;
import com.cydato.core.engine.ShardLocalEventLog;
import com.cydato.core.engine.ShardRouter;
import com.cydato.core.engine.ShardedEventEngine;
import com.cydato.core.engine.SystemDeadLetterQueue;
import com.cydato.core.geo.GeoReplicationManager;
import com.cydato.core.geo.GeoReplicationSetup;
import com.cydato.core.grpc.AuthorizationInterceptor;
import com.cydato.core.grpc.EventStreamService;
import com.cydato.core.grpc.GrpcServer;
import com.cydato.core.grpc.HealthService;
import com.cydato.core.grpc.MetricsInterceptor;
import com.cydato.core.partition.HashRing;
import com.cydato.core.partition.PartitionManager;
import com.cydato.core.partition.SlotManager;
import com.cydato.core.partition.SlotMigrationService;
import com.cydato.core.partition.SlotTable;
import com.cydato.core.partition.UniformRebalanceStrategy;
import com.cydato.core.partition.WriteAheadBuffer;
import com.cydato.core.storage.DirectIOSegmentedLog;

import io.grpc.BindableService;
import io.grpc.ServerInterceptor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One broker node: builds the event log, engine, router, controller and servers from a
 * properties file, starts them, and stops them in reverse order.
 *
 * <p>Start: {@code java --enable-native-access=ALL-UNNAMED -cp ... com.cydato.core.BrokerNode config/node.properties}
 */
public final class BrokerNode implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(BrokerNode.class);

    final StreamFlowConfig config;
    final String nodeId;
    final Path dataDir;
    final EventLog eventLog;
    final ShardedEventEngine engine;
    final SlotManager slotManager;
    final ShardRouter router;
    final SystemDeadLetterQueue deadLetterQueue;
    final ControllerNode controller;
    final ControllerNetworkServer controllerServer;
    final HealthService health = new HealthService();
    final MetricsInterceptor metricsInterceptor = new MetricsInterceptor();
    final List<BindableService> grpcServices = new ArrayList<>();
    final List<ServerInterceptor> grpcInterceptors = new ArrayList<>();
    private GrpcServer grpcServer;
    /** Geo replication when {@code geo.mode} turns it on, else null. */
    GeoReplicationManager geo;

    public BrokerNode(StreamFlowConfig config) throws Exception {
        this.config = config;
        this.nodeId = config.getString("node.id", "node-1");
        this.dataDir = Path.of(config.getString("data.dir", "data/" + nodeId));
        String backend = config.getString("streamflow.storage.backend", null);
        if (backend != null) {
            // NativeIOSupport reads its backend from this system property.
            System.setProperty("streamflow.storage.backend", backend);
        }

        if ("memory".equalsIgnoreCase(config.getString("storage.log", "segmented"))) {
            eventLog = new ShardLocalEventLog();
        } else {
            eventLog = new DirectIOSegmentedLog(dataDir.resolve("log"),
                    config.getInt("storage.segment.bytes", 64 * 1024 * 1024),
                    config.getInt("storage.index.bytes", 10 * 1024 * 1024),
                    config.getInt("storage.index.interval.bytes", 4096));
        }
        engine = new ShardedEventEngine(eventLog, null,
                config.getInt("engine.shards", Runtime.getRuntime().availableProcessors()));

        SlotTable slotTable = new SlotTable();
        WriteAheadBuffer writeAheadBuffer = new WriteAheadBuffer();
        slotManager = new SlotManager(new HashRing(), slotTable, writeAheadBuffer,
                new UniformRebalanceStrategy(), new SlotMigrationService(eventLog, slotTable, writeAheadBuffer));
        slotManager.bootstrap(Set.of(nodeId));
        int defaultPartitions = config.getInt("topic.default.partitions", 3);
        router = new ShardRouter(engine, new PartitionManager(defaultPartitions, slotManager), defaultPartitions);
        deadLetterQueue = new SystemDeadLetterQueue(eventLog);
        router.setDeadLetterQueue(deadLetterQueue);

        controller = new ControllerNode(nodeId, dataDir.resolve("controller"));
        controller.setSlotManager(slotManager);
        controller.setTopicCreationCallback((topic, partitions, topicConfig) -> {
            if (!eventLog.topicExists(topic)) {
                eventLog.createTopic(topic, partitions, topicConfig);
            }
        });
        controller.setTopicDeletionCallback(topic -> eventLog.deleteTopic(topic, true));
        TlsConfig controllerTls = TlsConfig.fromConfig(config, "controller.tls");
        controllerServer = new ControllerNetworkServer(controller, config.getInt("controller.port", 9093), controllerTls);

        EventStreamService eventStream = new EventStreamService(eventLog, router, router);
        eventStream.setTopicCreator((topic, partitions) -> controller.createTopic(topic, partitions).join());
        grpcServices.add(eventStream);
        grpcServices.add(health);
        grpcInterceptors.add(new AuthorizationInterceptor(AuthorizationInterceptor.aclAuthorizer(
                AclEvaluator.parse(config.getString("acl.rules", "")),
                config.getString("acl.namespace", "default"))));
        // Registered last so it sees each call first, denied ones included.
        grpcInterceptors.add(metricsInterceptor);
    }

    /** Starts every part; the node answers health checks with SERVING once this returns. */
    public void start() throws Exception {
        engine.start();
        controller.start().join();
        if (!controller.getState().getActiveBrokers().contains(nodeId)) {
            controller.addBroker(nodeId).join();
        }
        if (!controller.getState().getSlotTable().isInitialized()) {
            controller.initializeSlotTable(slotManager.getSlotTable().getRanges()).join();
        }
        controllerServer.start();
        startGeo();
        grpcServer = new GrpcServer(new GrpcServerConfig(config.getInt("grpc.port", 9090),
                config.getInt("grpc.max.inbound.bytes", 16 * 1024 * 1024),
                config.getInt("grpc.shutdown.timeout.seconds", 5),
                TlsConfig.fromConfig(config, "grpc.tls")), grpcServices, grpcInterceptors);
        grpcServer.start();
        health.setStatus(HealthService.HealthStatus.SERVING);
        log.info("Broker node '{}' started (data={}, gRPC port {})", nodeId, dataDir, grpcServer.getPort());
    }

    /** Geo replication (see {@link GeoReplicationSetup}): told of each publish, served on gRPC. */
    private void startGeo() throws java.io.IOException {
        geo = GeoReplicationSetup.start(config, nodeId, eventLog);
        if (geo != null) {
            router.setWriteHook(geo);
            grpcServices.add(GeoReplicationSetup.service(geo));
        }
    }

    /** Stops every part in reverse order of start. */
    @Override
    public void close() {
        health.setStatus(HealthService.HealthStatus.NOT_SERVING);
        if (grpcServer != null) {
            grpcServer.stop();
        }
        if (geo != null) {
            geo.shutdown();
        }
        controllerServer.close();
        controller.stop().join();
        engine.close();
        try {
            if (eventLog instanceof AutoCloseable closeable) {
                closeable.close();
            }
        } catch (Exception e) {
            log.warn("Closing the event log failed: {}", e.getMessage());
        }
        log.info("Broker node '{}' stopped", nodeId);
    }

    public static void main(String[] args) throws Exception {
        StreamFlowConfig config = StreamFlowConfig.load(Path.of(args.length > 0 ? args[0] : "config/node.properties"));
        BrokerNode node = new BrokerNode(config);
        Runtime.getRuntime().addShutdownHook(new Thread(node::close, "broker-shutdown"));
        node.start();
        node.grpcServer.awaitTermination();
    }
}
