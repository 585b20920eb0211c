/*
 * Connects the node's engine, controller and group transport to data replication. The constructor
 * builds the batch replicator on its own write-ahead log, plus a follower log that it recovers
 * from a second one. wire() then installs the gRPC handlers, election listeners and controller
 * callbacks, and start() begins the replicator and a fixed-delay report task. A raw batch that
 * arrives past the local log end first pulls the gap over FetchLogRange. One daemon timer thread
 * runs reports, the silent-broker check, broker add/remove handling and promoted catch-up, so
 * these run one at a time in queue order. wire() must precede start(), because the handlers and
 * timer tasks read node and transport.
 */
package com.cydato.core;

import com.cydato.common.config.StreamFlowConfig;
import com.cydato.common.event.StreamEvent;
import com.cydato.core.cluster.ControllerGroup;
import com.cydato.core.cluster.ControllerLogEntry;
import com.cydato.core.cluster.ControllerNode;
import com.cydato.core.cluster.ControllerRaftLog;
import com.cydato.core.cluster.ControllerState;
import com.cydato.core.cluster.DirectoryFailoverPlanner;
import com.cydato.core.engine.EventLog;
import com.cydato.core.engine.FlatEventBatch;
import com.cydato.core.engine.IsrTracker;
import com.cydato.core.grpc.GrpcRaftTransport;
import com.cydato.core.grpc.RaftBinaryGrpcService;
import com.cydato.core.grpc.migration.GrpcSlotDataTransport;
import com.cydato.core.partition.SlotAssignment;
import com.cydato.core.partition.SlotDirectory;
import com.cydato.core.partition.SlotFailoverPlanner;
import com.cydato.core.partition.SlotManager;
import com.cydato.core.partition.SlotMigrationPlan;
import com.cydato.core.partition.SlotMigrationService;
import com.cydato.core.partition.SlotRange;
import com.cydato.core.replication.AckPolicy;
import com.cydato.core.replication.BatchRaftReplicator;
import com.cydato.core.replication.DataRaftFollower;
import com.cydato.core.replication.DataRaftLog;
import com.cydato.core.replication.DataRaftWal;
import com.cydato.core.replication.FollowerCatchUp;
import com.cydato.core.replication.RaftElectionManager;
import com.cydato.core.replication.RaftPeer;
import com.cydato.core.replication.ReplicationConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data replication of a node whose {@code controller.peers} names other nodes.
 *
 * <p>The group's one leader (of the controller and the data log alike) replicates single and batch
 * publishes through a {@link BatchRaftReplicator} over the node's log; each node replicates the
 * flat batches it writes to the live owner and replicas of the partition's slot over
 * ReplicateRawBatch. The follower side is served on the group's {@link RaftBinaryGrpcService}: a
 * follower behind a raw batch catches up over FetchLogRange ({@link FollowerCatchUp}).
 *
 * <p>Slots follow the brokers the controller adds and removes; the leader moves their data over
 * {@link GrpcSlotDataTransport}. The leader removes a broker it has not heard for
 * {@code replication.broker.timeout.ms}: its slots go to a live replica ({@link SlotFailoverPlanner})
 * and its partitions to the live replica with the longest log ({@link DirectoryFailoverPlanner}).
 */
final class NodeReplication implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(NodeReplication.class);
    /** Events per FetchLogRange answer, and fetch rounds per catch-up. */
    private static final int FETCH_EVENTS = 1000;
    private static final int CATCH_UP_ROUNDS = 100;

    final BatchRaftReplicator replicator;
    final IsrTracker isr;
    final DataRaftFollower follower;
    /** The ids {@code controller.peers} names, which the node's slot table starts from. */
    final Set<String> members;
    private final StreamFlowConfig config;
    private final EventLog eventLog;
    private final DataRaftWal wal;
    private final DataRaftWal followerWal;
    private final GrpcSlotDataTransport slotTransport = new GrpcSlotDataTransport();
    /**
     * A single thread, so report rounds, broker changes and catch-ups never overlap. Several of
     * these tasks block on join, so a slow one delays everything queued behind it. Daemon, so it
     * does not hold the JVM open.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "node-replication");
        t.setDaemon(true);
        return t;
    });
    /** On the leader: when each broker was last seen live. */
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    /**
     * Both stay null until wire() runs; every handler and timer task dereferences them.
     */
    private BrokerNode node;
    private GrpcRaftTransport transport;

    /** Returns the node's replication, or null when {@code controller.peers} is absent (single node). */
    static NodeReplication fromConfig(StreamFlowConfig config, EventLog eventLog, Path dataDir) throws IOException {
        // An empty peer map means no group, and the caller gets null instead of a replication
        // object.
        Set<String> members = ControllerGroup.peers(config).keySet();
        return members.isEmpty() ? null : new NodeReplication(config, eventLog, dataDir, members);
    }

    private NodeReplication(StreamFlowConfig config, EventLog eventLog, Path dataDir, Set<String> members)
            throws IOException {
        this.config = config;
        this.eventLog = eventLog;
        this.members = members;
        // The replication factor defaults to the number of named members. The ack policy is parsed
        // by enum name, so an unknown name throws IllegalArgumentException from the constructor.
        replicator = new BatchRaftReplicator(eventLog, new ReplicationConfig(
                config.getInt("replication.factor", members.size()),
                AckPolicy.valueOf(config.getString("replication.ack.policy", "MAJORITY")), true,
                config.getLong("replication.max.lag.ms", 5000), config.getLong("replication.timeout.ms", 2000),
                config.getBoolean("replication.compression", false),
                config.getInt("replication.compaction.threshold", ReplicationConfig.DEFAULT_COMPACTION_THRESHOLD),
                false, ReplicationConfig.DEFAULT_MAX_INFLIGHT, ReplicationConfig.DEFAULT_SNAPSHOT_CHUNK_SIZE));
        // The leader-side data log and the follower log persist to two separate directories under
        // dataDir, so each recovers independently.
        wal = new DataRaftWal(dataDir.resolve("raft-data"));
        replicator.attachWal(wal);
        follower = new DataRaftFollower(eventLog);
        followerWal = new DataRaftWal(dataDir.resolve("raft-follower"));
        DataRaftLog followed = follower.getRaftLog();
        followed.attachWal(followerWal);
        // Recovery must run before markApplied, so the commit index and term read on the next line
        // come from the persisted log.
        followed.recoverFromWal();
        // What was committed before a restart was applied to the event log then, which keeps it
        // across a kill -9 only with storage.wal.enabled (as the cluster settings have it).
        followed.markApplied(followed.getCommitIndex(), followed.getTermAt(followed.getCommitIndex()));
        isr = new IsrTracker(config.getLong("replication.isr.max.lag", 1000));
    }

    /** Wires the replicator, follower side and slots into the node, once its engine, controller and group exist. */
    void wire(BrokerNode node) {
        this.node = node;
        ControllerGroup group = node.controllerGroup;
        transport = group.transport();
        replicator.setLocalNodeId(node.nodeId);
        // Every configured member except this node becomes a data-log peer over the shared group
        // transport; brokers added later join through brokerAdded.
        members.stream().filter(id -> !id.equals(node.nodeId)).forEach(id -> replicator.addPeer(id, transport));
        RaftElectionManager election = node.controller.getElectionManager();
        // Before it takes writes, a new leader's replicator moves past what the node applied as a follower.
        election.addListener(new RaftElectionManager.RaftLeaderChangeListener() {
            @Override
            public void onBecomeLeader(long term) {
                // Continuing from the follower log's last applied index and term keeps the
                // leader's indexes from reusing positions already applied here.
                replicator.continueAfter(follower.getRaftLog().getLastAppliedIndex(),
                        follower.getRaftLog().getLastAppliedTerm());
            }

            @Override
            public void onStepDown(long term) {
            }
        });
        replicator.wireElectionManager(election);
        // The election is the controller's too, so its term and vote go to both logs.
        ControllerRaftLog controllerLog = node.controller.getRaftLog();
        // A failed write to either log is only logged. The callback returns normally and the
        // election goes on.
        election.setTermPersistenceCallback((term, votedFor) -> {
            try {
                controllerLog.persistTermAndVote(term, votedFor);
                wal.persistTermAndVote(term, votedFor);
            } catch (IOException e) {
                log.error("Failed to persist term/vote: {}", e.getMessage());
            }
        });
        replicator.setMetrics(node.observability.metrics);
        // The bridge pulls lag on demand from lagMs; nothing is pushed.
        node.observability.bridge.setReplicationLagMsSupplier(this::lagMs);
        node.engine.setIsrTracker(isr);
        node.engine.setReplicasForSlot(this::replicasForSlot);
        node.engine.setLeaderEpochSupplier(node.controller::getEpoch);

        group.setDataFollower(follower);
        RaftBinaryGrpcService service = group.service();
        service.setRawBatchHandler(this::writeRawBatch);
        service.setOffsetReportHandler(this::recordReport);
        service.setFetchLogRangeHandler(this::readRange);
        service.setLogEndQueryHandler(new RaftBinaryGrpcService.LogEndQueryHandler() {
            @Override
            public long queryLogEnd(String topic, int partition) {
                // The log end is the next offset to write: a latest offset of 41 answers 42.
                return eventLog.getLatestOffset(topic, partition) + 1;
            }

            @Override
            public long queryCommitted(String topic, int partition) {
                return isr.committedOffset(topic, partition);
            }
        });

        // Registered as a supplier, so the slot-data service is bound whenever the node builds its
        // gRPC services.
        node.grpcServices.add(() -> GrpcSlotDataTransport.bindService(eventLog));
        // Without a configured token, slot transfers go out with no bearer token.
        String token = config.getString("controller.raft.token", null);
        if (token != null) {
            slotTransport.setBearerToken(token);
        }
        SlotMigrationService migrations = node.slotManager.getMigrationService();
        ControllerState state = node.controller.getState();
        // A null checkpoint means the migration finished, so it is cleared from controller state;
        // any other value is saved.
        migrations.setCheckpointCallback(c -> {
            if (c == null) {
                state.clearMigrationCheckpoint();
            } else {
                state.saveMigrationCheckpoint(c);
            }
        });
        // Only the leader moves data; the others' migrations only change their slot tables.
        election.addListener(new RaftElectionManager.RaftLeaderChangeListener() {
            @Override
            public void onBecomeLeader(long term) {
                // Clearing lastSeen restarts every broker's silence clock under this leadership.
                // removeSilentBrokers stamps first sightings with the current time, so no broker
                // is removed before a full timeout has passed under this leader.
                lastSeen.clear();
                // This node included: a lost broker's slots may move to the leader itself.
                migrations.configureGrpcTransport(slotTransport, group.nodes().entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey,
                                e -> e.getValue().host() + ":" + e.getValue().port())));
            }

            @Override
            public void onStepDown(long term) {
                // With no transport, a node that stepped down no longer moves data itself.
                migrations.setTransport(null);
            }
        });
        // The handlers block on slot migrations, so they run on the timer thread, in order and off
        // the caller's thread.
        node.controller.addListener((type, broker, epoch) -> {
            if (type == ControllerNode.MetadataChangeType.BROKER_ADDED) {
                timer.execute(() -> brokerAdded(broker));
            } else if (type == ControllerNode.MetadataChangeType.BROKER_REMOVED) {
                timer.execute(() -> brokerRemoved(broker));
            }
        });
        node.controller.setPromotionBeginCallback((topic, partition, newLeader, targetHW, source) -> {
            // Only the node named as the new leader fetches the missing data.
            if (newLeader.equals(node.nodeId)) {
                timer.execute(() -> catchUpFromReplicas(topic, partition, targetHW, source));
            }
        });
    }

    /** Starts the replicator, offset reports to the leader and, on the leader, the broker-loss check. */
    void start() {
        replicator.start();
        // The first round runs one interval after start. Because the delay is fixed, a slow round
        // pushes the next one back.
        long interval = config.getLong("replication.report.interval.ms", 1000);
        timer.scheduleWithFixedDelay(this::reportAndCheck, interval, interval, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        // The timer stops first, interrupting a running task, so no round touches the replicator,
        // transport or WALs as they close.
        timer.shutdownNow();
        replicator.close();
        slotTransport.close();
        try {
            wal.close();
            followerWal.close();
        } catch (IOException e) {
            log.warn("Closing the data WAL failed: {}", e.getMessage());
        }
    }

    // ── write path ──────────────────────────────────────────────────────

    /** The live owner and replicas of {@code slot} in the node's slot table (the engine passes a partition). */
    private List<String> replicasForSlot(int slot) {
        // The owner comes first, then the replicas, and anyone off the hash ring is dropped.
        // Example: owner A, replicas [B, C], ring {A, C} gives [A, C].
        SlotAssignment a = node.slotManager.getSlotAssignment(slot);
        Set<String> live = node.slotManager.getHashRing().getMembers();
        List<String> out = new ArrayList<>();
        out.add(a.owner());
        out.addAll(a.replicas());
        out.removeIf(id -> !live.contains(id));
        return out;
    }

    /** A raw batch from the partition's writer, written at its offset once this log has caught up to it. */
    private long writeRawBatch(String topic, int partition, long leaderEpoch, byte[] payload, int[] offsets,
                               int[] lengths, long[] timestamps, int size, long producerId, short producerEpoch,
                               int baseSequence, long leaderBaseOffset) {
        // The partition is created first, so the latest-offset read below has a partition to read.
        eventLog.ensureTopicPartition(topic, partition);
        // A gap means events are missing before this batch. With leaderBaseOffset 120 and local
        // latest 99 (end 100), offsets 100 to 119 are pulled from the slot's directory leader
        // first. With no slot (-1), the batch is written at its offset without catching up.
        if (leaderBaseOffset > eventLog.getLatestOffset(topic, partition) + 1) {
            SlotDirectory directory = node.controller.getState().getSlotDirectory();
            int slot = directory.slotFor(topic, partition);
            if (slot >= 0) {
                catchUp(directory.addressOf(slot).leader(), topic, partition, leaderBaseOffset);
            }
        }
        return node.engine.ingestFlatBatchAtOffset(topic, partition,
                flat(partition, size, payload, offsets, lengths, timestamps), leaderBaseOffset, false);
    }

    /** Fetches {@code [own end, target)} from {@code peer} over FetchLogRange; returns the new end. */
    private long catchUp(String peer, String topic, int partition, long target) {
        // FollowerCatchUp calls the fetcher with (from, to) and uses the returned end, for at most
        // CATCH_UP_ROUNDS rounds. Each request asks for min(to - from, 1000) events, so 100 to
        // 2600 first asks for 1000. The cast to int cannot overflow because of that cap. join
        // blocks until the peer answers.
        return FollowerCatchUp.catchUp(eventLog.getLatestOffset(topic, partition) + 1, target, (from, to) -> {
            GrpcRaftTransport.BackfillEvents b = GrpcRaftTransport.decodeBackfillEvents(transport.fetchLogRange(
                    peer, topic, partition, from, (int) Math.min(to - from, FETCH_EVENTS)).join());
            // An empty answer ingests nothing and returns the same end.
            if (b.count() > 0) {
                node.engine.ingestFlatBatchAtOffset(topic, partition, flat(partition, b.count(), b.payloadBuffer(),
                        b.payloadOffsets(), b.payloadLengths(), b.timestamps()), from, false);
            }
            // The new end is re-read from the log, not computed from the count received.
            return eventLog.getLatestOffset(topic, partition) + 1;
        }, CATCH_UP_ROUNDS);
    }

    private static FlatEventBatch flat(int partition, int size, byte[] payload, int[] offsets, int[] lengths,
                                       long[] timestamps) {
        // Capacities are at least 1, even for an empty batch or payload.
        FlatEventBatch batch = new FlatEventBatch(Math.max(1, size), Math.max(1, payload.length));
        for (int i = 0; i < size; i++) {
            batch.add(timestamps[i], 0, partition, payload, offsets[i], lengths[i]);
        }
        return batch;
    }

    /** FetchLogRange: up to {@code maxEvents} events from {@code fromOffset}, as backfill events. */
    private byte[] readRange(String topic, int partition, long fromOffset, int maxEvents) {
        // maxEvents is clamped to 1..FETCH_EVENTS: 0 asks for 1 and 5000 asks for 1000.
        List<StreamEvent> events = eventLog.read(topic, partition, fromOffset, Math.max(1, Math.min(maxEvents, FETCH_EVENTS)));
        // Timestamps and payloads are encoded as parallel arrays in event order.
        return GrpcRaftTransport.encodeBackfillEvents(events.stream().mapToLong(StreamEvent::getTimestampEpochMillis)
                .toArray(), events.stream().map(StreamEvent::getPayload).toArray(byte[][]::new), events.size());
    }

    private long lagMs() {
        // Lag is the longest time since last contact among peers behind the last index. Peers with
        // no recorded contact (0) are ignored, and none behind gives 0. Example: last 50, a peer
        // matched to 48 and contacted 300 ms ago gives 300.
        long last = replicator.getDataLog().getLastIndex();
        long now = System.currentTimeMillis();
        return replicator.getPeers().stream().filter(p -> p.getMatchIndex() < last && p.getLastContactMs() > 0)
                .mapToLong(p -> now - p.getLastContactMs()).max().orElse(0);
    }

    // ── offset reports and broker loss ──────────────────────────────────

    /**
     * Sends the node's replication offsets to every node; the leader also broadcasts the data log's
     * commit index and removes brokers gone silent.
     */
    private void reportAndCheck() {
        try {
            if (replicator.isLeader()) {
                // Partitions written through the data log: what the leader applied is committed,
                // and each peer that holds the commit index holds it too.
                long commit = replicator.getDataLog().getCommitIndex();
                for (String topic : eventLog.getTopics()) {
                    for (int p = 0; p < eventLog.getPartitionCount(topic); p++) {
                        // end is the commit offset plus one. The end > 0 test skips partitions
                        // whose commit offset is -1, which gives end 0.
                        long end = replicator.getAsyncStateMachine().getCommitOffset(topic, p) + 1;
                        // A peer is credited with end only when its match index has reached the
                        // data log's commit index. The leader end is recorded once per qualifying
                        // peer, always with the same value.
                        for (RaftPeer peer : replicator.getPeers()) {
                            if (end > 0 && peer.getMatchIndex() >= commit) {
                                isr.recordLeaderEnd(topic, p, end);
                                isr.recordFollowerAck(topic, p, peer.getPeerId(), end);
                            }
                        }
                    }
                }
            }
            // Keys are the topic:partition strings that recordReport passes back to the
            // controller.
            Map<String, IsrTracker.PartitionReplicationState> states = isr.snapshotForFailover();
            if (!states.isEmpty()) {
                Map<String, Map<String, Long>> followers = new HashMap<>();
                Map<String, Long> committed = new HashMap<>();
                Map<String, Long> leaderEnd = new HashMap<>();
                states.forEach((tp, s) -> {
                    followers.put(tp, s.followers());
                    committed.put(tp, s.committed());
                    leaderEnd.put(tp, s.leaderEnd());
                });
                byte[] report = GrpcRaftTransport.encodeOffsetReport(followers, committed, leaderEnd);
                // Every node keeps the reports, so a new controller leader has them when this one is lost.
                recordReport(report);
                // The report goes to every other group node; the returned results are not awaited.
                node.controllerGroup.nodes().keySet().stream().filter(id -> !id.equals(node.nodeId))
                        .forEach(id -> transport.reportReplicatedOffsets(id, report));
            }
            if (replicator.isLeader()) {
                // A follower whose entries arrived after the commit was broadcast learns it here.
                replicator.getPeers().forEach(p -> p.broadcastCommitIndex(replicator.getCurrentTerm(), node.nodeId,
                        replicator.getDataLog()));
            }
            // The controller's leadership is checked separately from the data replicator's.
            if (node.controller.isLeader()) {
                removeSilentBrokers();
            }
            node.controllerGroup.rejoin();
        } catch (RuntimeException e) {
            log.warn("Replication report failed: {}", e.getMessage());
        }
    }

    /** ReportReplicatedOffsets: the controller's view the failover planner reads when this node leads. */
    private void recordReport(byte[] report) {
        // Each decoded entry replaces the controller's offsets for that topic:partition, whichever
        // node sent it.
        for (GrpcRaftTransport.OffsetReportEntry e : GrpcRaftTransport.decodeOffsetReport(report)) {
            node.controller.recordReplicaOffsets(e.topicPartition(), e.committed(), e.leaderEnd(), e.followerOffsets());
        }
    }

    private void removeSilentBrokers() {
        Set<String> live = node.controller.getElectionManager().getLivePeerIds();
        long now = System.currentTimeMillis();
        long timeout = config.getLong("replication.broker.timeout.ms", 10_000);
        for (String broker : node.controller.getState().getActiveBrokers()) {
            // This node and every live peer refresh their timestamp. Any other broker is stamped
            // with the current time on its first silent round and removed once silent longer than
            // the timeout. With the default 10000, a broker last seen at 0 is removed in the first
            // round after 10000. Its entry is removed too, so a re-added broker starts fresh.
            if (live.contains(broker) || broker.equals(node.nodeId)) {
                lastSeen.put(broker, now);
            } else if (now - lastSeen.computeIfAbsent(broker, b -> now) > timeout) {
                log.warn("Broker '{}' silent for {} ms: removing it", broker, now - lastSeen.remove(broker));
                // join holds the timer thread until the controller has removed the broker.
                node.controller.removeBroker(broker).join();
            }
        }
    }

    // ── slots and partitions follow the brokers ─────────────────────────

    private void brokerAdded(String broker) {
        SlotManager slots = node.slotManager;
        // A broker already on the ring is ignored, so a repeated BROKER_ADDED changes nothing.
        if (slots.getHashRing().getMembers().contains(broker)) {
            return;
        }
        GrpcRaftTransport.PeerAddress address = node.controllerGroup.nodes().get(broker);
        // A broker added again after it was removed keeps its data-log peer.
        if (address != null && replicator.getPeers().stream().noneMatch(p -> p.getPeerId().equals(broker))) {
            replicator.addPeer(broker, transport);
            slotTransport.registerNode(broker, address.host(), address.port());
        }
        slots.onNodeJoined(broker).join();
    }

    /** A lost broker's slots go to their first live replica, then the ring rebalances without it. */
    private void brokerRemoved(String broker) {
        SlotManager slots = node.slotManager;
        // A broker not on the ring is ignored, so a repeated removal does nothing.
        if (!slots.getHashRing().getMembers().contains(broker)) {
            return;
        }
        // A LinkedHashSet keeps the ring's order for the planner.
        Set<String> live = new LinkedHashSet<>(slots.getHashRing().getMembers());
        live.remove(broker);
        List<SlotRange> before = slots.getSlotTable().getRanges();
        // after is read index by index against before. Ranges whose owner changed are grouped by
        // (old owner, new owner) into sorted slot sets. Example: 0-3 and 10-11 both moving from A
        // to C give one migration A to C of {0, 1, 2, 3, 10, 11}.
        List<SlotRange> after = SlotFailoverPlanner.reassign(before, live, false);
        Map<List<String>, Set<Integer>> moves = new LinkedHashMap<>();
        for (int i = 0; i < before.size(); i++) {
            SlotRange b = before.get(i);
            if (!b.owner().equals(after.get(i).owner())) {
                IntStream.rangeClosed(b.startSlot(), b.endSlot()).forEach(moves.computeIfAbsent(
                        List.of(b.owner(), after.get(i).owner()), k -> new TreeSet<>())::add);
            }
        }
        // The plan carries the slot manager's current epoch.
        SlotMigrationPlan plan = new SlotMigrationPlan(moves.entrySet().stream().map(e -> new SlotMigrationPlan
                .SlotMigration(e.getKey().get(0), e.getKey().get(1), e.getValue())).toList(), slots.getEpoch());
        // The leader routes the plan through the controller, while other nodes execute it locally.
        // The ring drops the broker only after the plan completes, and join rethrows any failure
        // once the finally block has run.
        boolean leader = node.controller.isLeader();
        try {
            (leader ? node.controller.triggerSlotMigration(plan) : slots.getMigrationService().executePlan(plan))
                    .thenCompose(v -> slots.onNodeLeft(broker)).join();
        } finally {
            // The lost broker's partitions move to a live replica even when moving its slots failed.
            if (leader) {
                promotePartitions(broker);
            }
        }
    }

    /**
     * On the leader: each partition the lost broker led goes to the live replica with the longest
     * log at or past the committed offset, begun (its new leader catches up) and completed.
     */
    private void promotePartitions(String lost) {
        ControllerState state = node.controller.getState();
        Set<String> live = state.getActiveBrokers();
        // Only directory entries the lost broker led are planned.
        List<SlotDirectory.SlotEntry> entries = state.getSlotDirectory().export().stream()
                .filter(e -> e.leader().equals(lost)).toList();
        Map<String, Map<String, Long>> logEnds = new HashMap<>();
        for (SlotDirectory.SlotEntry e : entries) {
            Map<String, Long> ends = new HashMap<>();
            // The local end comes from the local log. A remote end is queried with a 2 second
            // limit and counts as -1 if it times out. Ends are keyed topic:partition, like the
            // controller's offset reports.
            e.replicas().stream().filter(live::contains).forEach(r -> ends.put(r, r.equals(node.nodeId)
                    ? eventLog.getLatestOffset(e.topic(), e.partition()) + 1
                    : transport.queryLogEnd(r, e.topic(), e.partition()).completeOnTimeout(-1L, 2, TimeUnit.SECONDS).join()));
            logEnds.put(e.topic() + ":" + e.partition(), ends);
        }
        List<ControllerLogEntry.SlotMigration> migrations = new ArrayList<>();
        // Each planned migration is preceded by a BEGIN entry that carries the committed offset
        // (-1 when the controller has none) and the lost broker as source. All entries go to the
        // controller in one call, in that order.
        for (ControllerLogEntry.SlotMigration m : DirectoryFailoverPlanner.planByPulledLogEnd(entries, live, logEnds,
                node.controller::replicaOffsetsFor)) {
            ControllerNode.ReplicaOffsets offsets = node.controller.replicaOffsetsFor(m.topic() + ":" + m.partition());
            migrations.add(new ControllerLogEntry.SlotMigration(m.topic(), m.partition(), m.newLeader(),
                    ControllerLogEntry.MigrationPhase.BEGIN, offsets == null ? -1 : offsets.committed(), lost));
            migrations.add(m);
        }
        node.controller.migrateSlots(migrations).join();
    }

    /** The promoted leader fetches what it lacks up to {@code targetHW} from the other live brokers. */
    private void catchUpFromReplicas(String topic, int partition, long targetHW, String source) {
        // Active brokers are tried in turn, skipping this node and the source, until the local end
        // reaches targetHW. Example: target 500, end 450: the first peer is fetched from, and if
        // that brings the end to 500 the loop returns before the next.
        for (String peer : node.controller.getState().getActiveBrokers()) {
            if (eventLog.getLatestOffset(topic, partition) + 1 >= targetHW) {
                return;
            }
            if (!peer.equals(node.nodeId) && !peer.equals(source)) {
                catchUp(peer, topic, partition, targetHW);
            }
        }
    }
}
