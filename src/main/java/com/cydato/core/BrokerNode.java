/*
 * Assembles one broker from a properties config. The constructor builds the event log, storage
 * upkeep, replication, sharded engine, slot manager, router, controller and the gRPC services and
 * interceptors, and wires callbacks between them. start brings the parts up in a fixed order and
 * reports SERVING last; close tears them down in reverse. Topic creation and deletion from gRPC,
 * the console and the controller all pass through the controller, whose callbacks then change the
 * log. The router's traffic listener and the gRPC interceptors feed per-tenant lineage and cost.
 * main starts the node and waits until a shutdown hook hands control back, so that close runs on
 * the main thread.
 */
package com.cydato.core;

import com.cydato.common.config.GrpcServerConfig;
import com.cydato.common.config.StreamFlowConfig;
import com.cydato.common.config.TlsConfig;
import com.cydato.common.namespace.AclEvaluator;
import com.cydato.common.namespace.CallerContext;
import com.cydato.common.namespace.NamespaceContext;
import com.cydato.core.admin.AdminOperations;
import com.cydato.core.admin.NodeConsole;
import com.cydato.core.api.GraphQLHandler;
import com.cydato.core.api.NodeGraphQL;
import com.cydato.core.cluster.ControllerGroup;
import com.cydato.core.cluster.ControllerNetworkServer;
import com.cydato.core.cluster.ControllerNode;
import com.cydato.core.engine.DlqManager;
import com.cydato.core.engine.EventLog;
import com.cydato.core.engine.ShardLocalEventLog;
import com.cydato.core.engine.ShardRouter;
import com.cydato.core.engine.ShardedEventEngine;
import com.cydato.core.engine.SystemDeadLetterQueue;
import com.cydato.core.engine.ai.SentinelToolkit;
import com.cydato.core.geo.GeoReplicationManager;
import com.cydato.core.geo.GeoReplicationSetup;
import com.cydato.core.governance.LineageTracker;
import com.cydato.core.governance.TenantCostTracker;
import com.cydato.core.governance.catalog.CatalogEmitter;
import com.cydato.core.governance.catalog.CatalogSyncBridge;
import com.cydato.core.governance.catalog.CollibraEmitter;
import com.cydato.core.governance.catalog.DataHubEmitter;
import com.cydato.core.grpc.AuthorizationInterceptor;
import com.cydato.core.grpc.EventStreamService;
import com.cydato.core.grpc.GrpcServer;
import com.cydato.core.grpc.HealthService;
import com.cydato.core.grpc.MetricsInterceptor;
import com.cydato.core.partition.AutoPartitionManager;
import com.cydato.core.partition.AutoScalePolicy;
import com.cydato.core.partition.ConsumerGroupManager;
import com.cydato.core.partition.FileGroupOffsetStore;
import com.cydato.core.partition.HashRing;
import com.cydato.core.partition.PartitionManager;
import com.cydato.core.partition.SlotManager;
import com.cydato.core.partition.SlotMigrationService;
import com.cydato.core.partition.SlotTable;
import com.cydato.core.partition.TopicMetricsCollector;
import com.cydato.core.partition.UniformRebalanceStrategy;
import com.cydato.core.partition.WriteAheadBuffer;
import com.cydato.core.protocol.NativeProtocolServer;
import com.cydato.core.schema.SchemaRegistryApi;
import com.cydato.core.schema.SchemaStore;
import com.cydato.core.storage.DirectIOSegmentedLog;
import com.cydato.core.storage.NativeIOSupport;

import io.grpc.BindableService;
import io.grpc.Contexts;
import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.DoubleConsumer;
import java.util.stream.IntStream;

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
    final StorageUpkeep storageUpkeep;
    final ShardedEventEngine engine;
    final SlotManager slotManager;
    final ShardRouter router;
    final SystemDeadLetterQueue deadLetterQueue;
    final ControllerNode controller;
    final ControllerNetworkServer controllerServer;
    /** The controller group of {@code controller.peers}; null for a single node. */
    final ControllerGroup controllerGroup;
    /** Data replication to the other nodes of {@code controller.peers}; null for a single node. */
    final NodeReplication replication;
    /**
     * Set to SERVING only as the very last step of startParts, and to NOT_SERVING as the first
     * step of close.
     */
    final HealthService health = new HealthService();
    final MetricsInterceptor metricsInterceptor = new MetricsInterceptor();
    /**
     * Filled by the constructor and by startGeo. Both run before startParts builds the gRPC server
     * from this list and before NodeObservability.start registers series for it.
     */
    final List<BindableService> grpcServices = new ArrayList<>();
    /**
     * The order of adds matters: the comments at each add rely on gRPC running the last-registered
     * interceptor first.
     */
    final List<ServerInterceptor> grpcInterceptors = new ArrayList<>();
    /** Metrics scrape, alerts ({@code observability.alerting.getActiveAlerts()}) and OTLP telemetry. */
    final NodeObservability observability;
    /**
     * Null until startParts builds it. close checks for null so it can run after a start that
     * failed early.
     */
    private GrpcServer grpcServer;
    /** Geo replication when {@code geo.mode} turns it on, else null. */
    GeoReplicationManager geo;
    private NativeProtocolServer nativeServer;
    /**
     * Stays null unless autoscale.enabled is true.
     */
    private AutoPartitionManager autoPartitions;
    final ConsumerGroupManager consumerGroups;
    // Operator console, schema registry and GraphQL (startAdmin); trackers fed and synced in startGovernance.
    final LineageTracker lineage = new LineageTracker();
    final TenantCostTracker costs = new TenantCostTracker();
    /** Per tenant: the topics it publishes to, whose stored bytes are its storage, and its serving time. */
    private final Map<String, Set<String>> tenantTopics = new ConcurrentHashMap<>();
    /**
     * Running total of serving time in nanoseconds per tenant. It lets computed charge whole
     * milliseconds while the sub-millisecond remainder carries over to the next call.
     */
    private final Map<String, AtomicLong> servingNanos = new ConcurrentHashMap<>();
    /**
     * The console, schemas, catalog and sentinel fields are set during start, by startAdmin and
     * startGovernance. main reads console only after start has returned.
     */
    NodeConsole console;
    SchemaStore schemas;
    CatalogSyncBridge catalog;
    private SchemaRegistryApi schemaRegistry;
    private GraphQLHandler graphql;
    NodeSentinel sentinel;
    // Tiered storage (tiered.storage.*), null when off.
    NodeTieredStorage tieredStorage;

    public BrokerNode(StreamFlowConfig config) throws Exception {
        this.config = config;
        // By default the node id is node-1 and the data directory is data/<node id>.
        this.nodeId = config.getString("node.id", "node-1");
        this.dataDir = Path.of(config.getString("data.dir", "data/" + nodeId));
        // When the key is unset, the system property is left as it is.
        String backend = config.getString("streamflow.storage.backend", null);
        if (backend != null) {
            // NativeIOSupport reads its backend from this system property.
            System.setProperty("streamflow.storage.backend", backend);
        }

        // Any storage.log value other than memory (compared ignoring case), including the default
        // segmented, selects the on-disk log under <data dir>/log.
        if ("memory".equalsIgnoreCase(config.getString("storage.log", "segmented"))) {
            eventLog = new ShardLocalEventLog();
        } else {
            // By default segments are 64 MiB, indexes are 10 MiB and the index interval is 4096
            // bytes.
            eventLog = new DirectIOSegmentedLog(dataDir.resolve("log"),
                    config.getInt("storage.segment.bytes", 64 * 1024 * 1024),
                    config.getInt("storage.index.bytes", 10 * 1024 * 1024),
                    config.getInt("storage.index.interval.bytes", 4096));
        }
        // Retention, topic configs, compaction and the WAL; a WAL is replayed here, before any write.
        storageUpkeep = new StorageUpkeep(config, eventLog, dataDir);
        // Null when no replication is configured. The engine then gets no replicator, and the slot
        // manager bootstraps with this node as its only member.
        replication = NodeReplication.fromConfig(config, eventLog, dataDir);
        // The shard count defaults to the number of available processors.
        engine = new ShardedEventEngine(eventLog, replication == null ? null : replication.replicator,
                config.getInt("engine.shards", Runtime.getRuntime().availableProcessors()));

        // The same slot table and write-ahead buffer are given to both the slot manager and its
        // migration service, so the two work on one shared slot ownership and one shared buffer.
        SlotTable slotTable = new SlotTable();
        WriteAheadBuffer writeAheadBuffer = new WriteAheadBuffer();
        slotManager = new SlotManager(new HashRing(), slotTable, writeAheadBuffer,
                new UniformRebalanceStrategy(), new SlotMigrationService(eventLog, slotTable, writeAheadBuffer));
        if (replication != null) {
            // The replica count comes from the replicator's own config and is set before the slot
            // table is bootstrapped.
            slotManager.setNumReplicas(replication.replicator.getConfig().numReplicas());
        }
        slotManager.bootstrap(replication == null ? Set.of(nodeId) : replication.members);
        // The default partition count is given to both the partition manager and the router, so
        // the two agree.
        int defaultPartitions = config.getInt("topic.default.partitions", 3);
        router = new ShardRouter(engine, new PartitionManager(defaultPartitions, slotManager), defaultPartitions);
        deadLetterQueue = new SystemDeadLetterQueue(eventLog);
        // Group offsets persist under <data dir>/groups.
        consumerGroups = new ConsumerGroupManager(new FileGroupOffsetStore(dataDir.resolve("groups")),
                config.getLong("groups.expiry.check.ms", ConsumerGroupManager.DEFAULT_EXPIRY_CHECK_INTERVAL_MS),
                ConsumerGroupManager.DEFAULT_AUTO_COMMIT_INTERVAL_MS);
        router.setDeadLetterQueue(deadLetterQueue);

        // The controller keeps its state under <data dir>/controller.
        controller = new ControllerNode(nodeId, dataDir.resolve("controller"));
        controller.setSlotManager(slotManager);
        controller.setTopicCreationCallback((topic, partitions, topicConfig) -> {
            // The topic is created only when the log lacks it, so a repeated callback for the same
            // topic leaves the topic and its applied config untouched.
            if (!eventLog.topicExists(topic)) {
                eventLog.createTopic(topic, partitions, topicConfig);
                storageUpkeep.applyTopicConfig(topic);
            }
        });
        // When the controller deletes a topic, the WAL is committed and the topic is removed from
        // the log.
        controller.setTopicDeletionCallback(this::deleteFromLog);
        // Null for a single node. Otherwise the group's gRPC service is added here, before the
        // gRPC server is built.
        controllerGroup = ControllerGroup.fromConfig(config, nodeId, controller);
        if (controllerGroup != null) {
            grpcServices.add(controllerGroup.service());
        }
        TlsConfig controllerTls = TlsConfig.fromConfig(config, "controller.tls");
        // Listens on port 9093 by default, with TLS settings read from the controller.tls keys.
        controllerServer = new ControllerNetworkServer(controller, config.getInt("controller.port", 9093), controllerTls);

        EventStreamService eventStream = new EventStreamService(eventLog, router, router);
        // A gRPC-created topic goes through the controller, and the call blocks until the
        // controller's future completes. The controller's creation callback above then makes the
        // topic in the log.
        eventStream.setTopicCreator((topic, partitions) -> controller.createTopic(topic, partitions).join());
        grpcServices.add(eventStream);
        grpcServices.add(health);
        // Defaults to default. The same value is used as the fallback tenant in startGovernance.
        String namespace = config.getString("acl.namespace", "default");
        // Runs inside the authorization check: an admitted call is served in the node's namespace.
        grpcInterceptors.add(new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                                                                ServerCallHandler<Q, R> next) {
                ServerCall.Listener<Q> listener = Contexts.interceptCall(NamespaceContext.with(namespace), call,
                        headers, next);
                // Only EventStream calls count as compute. Calls to other services get back the
                // namespace-scoped listener unchanged.
                if (!call.getMethodDescriptor().getServiceName().equals("streamflow.EventStream")) {
                    return listener;
                }
                // The namespace's compute: the time its EventStream calls take to serve.
                return new ForwardingServerCallListener.SimpleForwardingServerCallListener<>(listener) {
                    @Override
                    public void onHalfClose() {
                        // For a unary call, gRPC runs the service handler inside onHalfClose, so
                        // timing this call measures how long the handler takes to serve the
                        // request.
                        long startNs = System.nanoTime();
                        super.onHalfClose();
                        computed(namespace, System.nanoTime() - startNs);
                    }
                };
            }
        });
        // Calls are checked against the rules parsed from acl.rules for the node's namespace.
        grpcInterceptors.add(new AuthorizationInterceptor(AuthorizationInterceptor.aclAuthorizer(
                AclEvaluator.parse(config.getString("acl.rules", "")), namespace)));
        // Registered last so it sees each call first, denied ones included.
        grpcInterceptors.add(metricsInterceptor);

        // Built after the other parts because its constructor reads the router, log, slot manager
        // and engine from this node.
        observability = new NodeObservability(this);
        if (replication != null) {
            // Runs last because it is handed the fully built node.
            replication.wire(this);
        }
    }

    /**
     * Starts every part; the node answers health checks with SERVING once this returns. A part
     * that fails to start closes the node again before the failure is thrown.
     */
    public void start() throws Exception {
        // If any part fails, close runs over whatever was built so far, and then the original
        // exception is rethrown.
        try {
            startParts();
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    private void startParts() throws Exception {
        // The engine starts before storage upkeep and the controller.
        engine.start();
        storageUpkeep.start();
        // Waited on so the controller's state can be read right below.
        controller.start().join();
        // In a group the leader registers the brokers (ControllerGroup).
        if (controllerGroup == null && !controller.getState().getActiveBrokers().contains(nodeId)) {
            controller.addBroker(nodeId).join();
        }
        // A single node seeds the controller's slot table from its own bootstrap ranges. When the
        // table is already initialized, this step is skipped.
        if (controllerGroup == null && !controller.getState().getSlotTable().isInitialized()) {
            controller.initializeSlotTable(slotManager.getSlotTable().getRanges()).join();
        }
        controllerServer.start();
        // Null when tiered storage is off. It works on the same <data dir>/log directory the
        // segmented log uses.
        tieredStorage = NodeTieredStorage.start(config.getProperties(), eventLog, dataDir.resolve("log"), router);
        // Must run before the gRPC server is built, so that the geo service it may add to
        // grpcServices is served.
        startGeo();
        // By default the port is 9090, inbound messages are capped at 16 MiB, and the shutdown
        // timeout is 5 seconds.
        grpcServer = new GrpcServer(new GrpcServerConfig(config.getInt("grpc.port", 9090),
                config.getInt("grpc.max.inbound.bytes", 16 * 1024 * 1024),
                config.getInt("grpc.shutdown.timeout.seconds", 5),
                TlsConfig.fromConfig(config, "grpc.tls")), grpcServices, grpcInterceptors);
        grpcServer.start();
        // Only in a group: the group starts with the controller server's port, and then
        // replication starts. Both come after the gRPC server that carries the group's service is
        // running.
        if (controllerGroup != null) {
            controllerGroup.start(controllerServer.getPort());
            replication.start();
        }
        startAdmin();
        // Comes before startGovernance, which sets a serving-time listener on the native server
        // built here.
        startNativeProtocol();
        observability.start();
        // Must follow startAdmin and startNativeProtocol. It uses the schema store built in
        // startAdmin and the native server built in startNativeProtocol.
        startGovernance();
        // The sentinel is built in startAdmin, so it is not null here.
        sentinel.start();
        health.setStatus(HealthService.HealthStatus.SERVING);
        log.info("Broker node '{}' started (data={}, gRPC port {})", nodeId, dataDir, grpcServer.getPort());
    }

    /** Geo replication (see {@link GeoReplicationSetup}): told of each publish, served on gRPC. */
    private void startGeo() throws IOException {
        // Returns null when geo.mode leaves geo replication off.
        geo = GeoReplicationSetup.start(config, nodeId, eventLog);
        if (geo != null) {
            // The router tells geo about each publish through this hook.
            router.setWriteHook(geo);
            grpcServices.add(GeoReplicationSetup.service(geo));
        }
    }

    /**
     * Builds the console over the node's log, engine and trackers, and starts the schema registry
     * and GraphQL on {@code schema.registry.port} and {@code graphql.port} when those are set.
     * The sentinel ({@link NodeSentinel}) is built here too, over the console and the toolkit.
     */
    private void startAdmin() throws IOException {
        // Consumer groups start here, before the native server that is handed them.
        consumerGroups.start();
        AdminOperations admin = new AdminOperations(eventLog);
        admin.setEngine(engine);
        // Latest offsets come from the router, and offset resets go to the consumer group manager.
        admin.setLatestOffsetProvider(router::getLatestOffset);
        admin.setOffsetResetter(consumerGroups::resetOffset);
        schemas = new SchemaStore(dataDir.resolve("schemas"));
        SentinelToolkit toolkit = new SentinelToolkit(engine, eventLog);
        // The console creates and deletes topics through the controller, as gRPC CreateTopic does.
        toolkit.setTopicCalls((topic, partitions) -> controller.createTopic(topic, partitions).join(),
                this::deleteTopic);
        // Admin deletes follow the same controller-or-log path as console deletes.
        admin.setTopicDeleter(this::deleteTopic);
        console = new NodeConsole(admin, new DlqManager(eventLog), schemas, lineage, costs, toolkit);
        sentinel = new NodeSentinel(config, dataDir, toolkit, console);
        // Port 0 or an unset key leaves the registry off. The same holds for graphql.port below.
        if (config.getInt("schema.registry.port", 0) > 0) {
            schemaRegistry = new SchemaRegistryApi(schemas);
            schemaRegistry.start(config.getInt("schema.registry.port", 0));
        }
        if (config.getInt("graphql.port", 0) > 0) {
            graphql = new GraphQLHandler();
            NodeGraphQL.register(graphql, admin, toolkit);
            graphql.registerResolver("alerts", observability::activeAlerts);
            graphql.registerResolver("sentinelReport", sentinel.platform::getLatestReport);
            // The lambda reads the geo field on each query, so it answers with whatever geo holds
            // then, null included.
            graphql.registerResolver("geo", () -> GeoReplicationSetup.status(geo));
            graphql.start(config.getInt("graphql.port", 0));
        }
    }

    /** Deletes a topic through the controller; one only the log holds (an internal topic) from the log. */
    private void deleteTopic(String topic) {
        // A topic the controller knows is deleted through it, and its deletion callback then calls
        // deleteFromLog. A topic known only to the log is removed directly.
        if (controller.getState().topicExists(topic)) {
            controller.deleteTopic(topic).join();
        } else {
            deleteFromLog(topic);
        }
    }

    /**
     * Deletes a topic from the log, committing the write-ahead log first: a restart after a crash
     * would otherwise append the deleted topic's events again.
     */
    private void deleteFromLog(String topic) {
        // Only the segmented log has a WAL to commit. A failed commit is only logged, and the
        // topic is still deleted.
        try {
            if (eventLog instanceof DirectIOSegmentedLog segmented) {
                segmented.flushWal();
            }
        } catch (IOException e) {
            log.warn("Committing the write-ahead log before deleting topic '{}' failed: {}", topic, e.getMessage());
        }
        eventLog.deleteTopic(topic, true);
    }

    /** Stops every part in reverse order of start. */
    @Override
    public void close() {
        // Health turns NOT_SERVING before anything stops, so health checks stop routing traffic
        // while parts shut down.
        health.setStatus(HealthService.HealthStatus.NOT_SERVING);
        if (sentinel != null) {
            sentinel.close();
        }
        if (grpcServer != null) {
            // The gRPC server stops before the parts its calls reach, such as geo, the controller
            // and the engine.
            grpcServer.stop();
        }
        if (geo != null) {
            geo.shutdown();
        }
        if (catalog != null) {
            catalog.close();
        }
        // Also stops auto-partitioning, before the native server.
        stopNativeProtocol();
        if (graphql != null) {
            graphql.stop();
        }
        if (schemaRegistry != null) {
            schemaRegistry.stop();
        }
        // The calls from here down are not null-checked, and the parts they reach were built by
        // the constructor.
        observability.close();
        consumerGroups.close();
        controllerServer.close();
        controller.stop().join();
        // Replication and the controller group are closed only in group mode, mirroring
        // startParts.
        if (controllerGroup != null) {
            replication.close();
            controllerGroup.close();
        }
        if (tieredStorage != null) {
            tieredStorage.close();
        }
        // Before the engine, which closes the log on its way out.
        storageUpkeep.close();
        engine.close();
        try {
            // Only a log that is AutoCloseable is closed. A failure is logged so that close still
            // finishes.
            if (eventLog instanceof AutoCloseable closeable) {
                closeable.close();
            }
        } catch (Exception e) {
            log.warn("Closing the event log failed: {}", e.getMessage());
        }
        log.info("Broker node '{}' stopped", nodeId);
    }

    // ── governance: lineage and tenant cost from served traffic, catalog sync ──

    /**
     * Records each publish and read the router serves to a caller into {@link #lineage} under the
     * caller's identity and into {@link #costs} under its namespace ({@code acl.namespace} where
     * the server set none), with the stored bytes of the topics it publishes to and the time its
     * calls take to serve (its compute), prices costs from {@code cost.price.*}, and syncs lineage,
     * topic changes and registered schemas to the catalogs whose {@code catalog.*.url} is set.
     */
    private void startGovernance() {
        // The same key and default as the constructor's namespace, used for traffic that carries
        // no namespace.
        String defaultTenant = config.getString("acl.namespace", "default");
        router.setTrafficListener((topic, publish, bytes, events) -> {
            String caller = CallerContext.clientId();
            if (caller == null) {
                return; // the node's own traffic
            }
            // The namespace comes from the gRPC interceptor's context. Traffic without one is
            // charged to the default tenant.
            String tenant = Objects.requireNonNullElse(NamespaceContext.current(), defaultTenant);
            if (publish) {
                // Remembers every topic a tenant has published to, since its storage charge is
                // computed over these topics.
                tenantTopics.computeIfAbsent(tenant, t -> ConcurrentHashMap.newKeySet()).add(topic);
                lineage.recordProduce(caller, topic);
                costs.recordProduce(tenant, bytes, events);
            } else {
                lineage.recordConsume(caller, topic);
                costs.recordConsume(tenant, bytes, events);
            }
            // Network transfer is charged for both publishes and reads.
            costs.recordNetworkTransfer(tenant, bytes);
            // Storage is recomputed on every event as the total size of all partitions of the
            // tenant's topics. For example, two topics with 3 partitions of 10 MB each give 60 MB.
            costs.recordStorage(tenant, tenantTopics.getOrDefault(tenant, Set.of()).stream()
                    .mapToLong(t -> IntStream.range(0, eventLog.getPartitionCount(t))
                            .mapToLong(p -> eventLog.getPartitionSizeBytes(t, p)).sum()).sum());
        });
        // Native-port serving time has no namespace, so it is charged to the default tenant.
        nativeServer.setServingTimeListener(nanos -> computed(defaultTenant, nanos));
        price("cost.price.million.events", costs::setPricePerMillionEvents);
        price("cost.price.gb.stored", costs::setPricePerGbStored);
        price("cost.price.gb.transferred", costs::setPricePerGbTransferred);
        price("cost.price.cpu.second", costs::setPricePerCpuSecond);

        // The bridge is always built, even without emitters, so close always finds it set.
        catalog = new CatalogSyncBridge(lineage);
        String dataHub = config.getString("catalog.datahub.url", null);
        if (dataHub != null) {
            catalog.addEmitter(new DataHubEmitter(dataHub, config.getString("catalog.datahub.token", null)));
        }
        String collibra = config.getString("catalog.collibra.url", null);
        if (collibra != null) {
            catalog.addEmitter(new CollibraEmitter(collibra, config.getString("catalog.collibra.username", null),
                    config.getString("catalog.collibra.password", null),
                    config.getString("catalog.collibra.community", null),
                    config.getString("catalog.collibra.domain", null)));
        }
        // With no catalog URL set, no listeners or periodic sync are installed.
        if (catalog.getEmitters().isEmpty()) {
            return;
        }
        // Each emitter's connection is tested once here, at start.
        catalog.getEmitters().forEach(CatalogEmitter::testConnection);
        // Only topic creation and deletion are reported to the catalogs.
        controller.addListener((type, topic, epoch) -> {
            if (type == ControllerNode.MetadataChangeType.TOPIC_CREATED
                    || type == ControllerNode.MetadataChangeType.TOPIC_DELETED) {
                catalog.onTopicChanged(topic);
            }
        });
        schemas.setRegistrationListener(
                s -> catalog.onSchemaRegistered(s.subject(), s.schemaType().name(), s.schema(), s.version()));
        // The default of 0 leaves periodic sync off.
        long syncIntervalMs = config.getLong("catalog.sync.interval.ms", 0);
        if (syncIntervalMs > 0) {
            catalog.startPeriodicSync(syncIntervalMs);
        }
    }

    /** Adds {@code nanos} of serving time to the tenant's compute, in the whole milliseconds they complete. */
    private void computed(String tenant, long nanos) {
        // getAndAdd returns the previous total, so each call charges only the millisecond
        // boundaries it crosses. For example, with 1.4 ms already counted and 0.7 ms added, 1
        // becomes 2, so 1 ms is charged and the 0.1 ms carries over. Concurrent calls each see a
        // distinct previous total, so a boundary is never charged twice.
        long before = servingNanos.computeIfAbsent(tenant, t -> new AtomicLong()).getAndAdd(nanos);
        costs.recordCompute(tenant, (before + nanos) / 1_000_000 - before / 1_000_000);
    }

    /**
     * An unset key leaves the tracker's price unchanged. A value that is not a number throws
     * NumberFormatException, and start fails.
     */
    private void price(String key, DoubleConsumer setter) {
        String value = config.getString(key, null);
        if (value != null) {
            setter.accept(Double.parseDouble(value));
        }
    }

    // ── native protocol port, consumer groups and auto-partitioning ─────

    private void startNativeProtocol() throws Exception {
        nativeServer = new NativeProtocolServer(nodeId, config.getString("native.host", "127.0.0.1"),
                config.getInt("native.port", 0),
                Set.copyOf(Arrays.stream(config.getString("native.auth.tokens", "").split(","))
                        .map(String::trim).filter(t -> !t.isEmpty()).toList()),
                eventLog, router, consumerGroups, controller);
        nativeServer.start();
        if (controllerGroup != null) {
            // Publishes host:port to the controller group, with the port read back from the server
            // after start.
            controllerGroup.setNativeEndpoint(config.getString("native.host", "127.0.0.1") + ":"
                    + nativeServer.getPort());
        }
        // Auto-partitioning is off by default, and everything below is skipped.
        if (!config.getBoolean("autoscale.enabled", false)) {
            return;
        }
        TopicMetricsCollector metrics = new TopicMetricsCollector(eventLog);
        // The engine feeds topic write counts to the collector that the partition manager reads.
        engine.setTopicMetricsCollector(metrics);
        // The thresholds default to 5000 and 500 and are parsed as doubles.
        autoPartitions = new AutoPartitionManager(eventLog, metrics, AutoScalePolicy.builder()
                .scaleUpThreshold(Double.parseDouble(config.getString("autoscale.scale.up.threshold", "5000")))
                .scaleDownThreshold(Double.parseDouble(config.getString("autoscale.scale.down.threshold", "500")))
                .cooldownMs(config.getLong("autoscale.cooldown.ms", AutoScalePolicy.DEFAULT_COOLDOWN_MS))
                .build());
        autoPartitions.setConsumerGroupManager(consumerGroups);
        autoPartitions.setScaleAction((topic, partitions) -> {
            // The controller is updated and waited on first, and only then is the local log
            // resized.
            controller.updateTopic(topic, partitions).join();
            eventLog.updateTopic(topic, partitions);
        });
        // Internal "__" topics are left alone; the engine counts no writes for them.
        eventLog.getTopics().stream().filter(t -> !t.startsWith("__")).forEach(autoPartitions::enableAutoScale);
        // Topics created later are enabled as they appear. The topics that already existed were
        // enabled just above.
        controller.addListener((type, topic, epoch) -> {
            if (type == ControllerNode.MetadataChangeType.TOPIC_CREATED) {
                autoPartitions.enableAutoScale(topic);
            }
        });
        // Runs every 60 seconds by default.
        autoPartitions.start(config.getLong("autoscale.interval.ms", 60_000));
    }

    private void stopNativeProtocol() {
        // Auto-partitioning stops before the native server it scales topics for.
        if (autoPartitions != null) {
            autoPartitions.stop();
        }
        if (nativeServer != null) {
            nativeServer.close();
        }
    }

    public static void main(String[] args) throws Exception {
        // Without an argument, config/node.properties is used.
        StreamFlowConfig config = StreamFlowConfig.load(Path.of(args.length > 0 ? args[0] : "config/node.properties"));
        BrokerNode node = new BrokerNode(config);
        // Native I/O is closed once, last, after the node's own close below.
        NativeIOSupport.removeShutdownHook();
        // The shards' arenas are confined to this thread, so the shutdown hook hands the close back here.
        CountDownLatch stopping = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        try {
            // If start fails, the node has already closed itself. Native I/O is then shut down and
            // the process exits with status 1, before any hook is registered.
            node.start();
        } catch (Exception e) {
            log.error("Broker node '{}' failed to start: {}", node.nodeId, e.toString());
            NativeIOSupport.shutdown();
            System.exit(1);
        }
        // The hook is registered only after a successful start. It wakes the main thread and
        // blocks until main has closed the node, so the JVM does not finish exiting partway
        // through.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stopping.countDown();
            try {
                stopped.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "broker-shutdown"));
        Thread console = new Thread(() -> node.console.run(new InputStreamReader(System.in), System.out), "node-console");
        // As a daemon thread, the console never keeps the JVM alive.
        console.setDaemon(true);
        console.start();
        // The main thread parks here until the shutdown hook counts down.
        stopping.await();
        node.close();
        NativeIOSupport.shutdown();
        // Releases the hook only after the node and native I/O are closed.
        stopped.countDown();
    }
}
