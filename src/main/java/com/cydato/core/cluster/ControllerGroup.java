/*
 * Joins this node to the Raft controller group listed in controller.peers and routes the group's
 * RPCs. The constructor registers every other peer on a shared gRPC transport with optional bearer
 * token and TLS, bootstraps membership and joins the ControllerNode to the group. It also installs
 * two listeners: on winning an election the node registers the configured brokers and the slot
 * table, and on each BROKER_ADDED it connects to the member the log names. start then asks peers
 * to admit this node, starts snapshots and builds the broker-side ControllerClient. Incoming
 * heartbeats, votes and controller entries go to the controller, data entries and chunks to the
 * DataRaftFollower, and join requests are answered on the leader.
 */
package com.cydato.core.cluster;

import com.cydato.common.config.StreamFlowConfig;
import com.cydato.common.config.TlsConfig;
import com.cydato.common.util.Preconditions;
import com.cydato.core.grpc.GrpcRaftTransport;
import com.cydato.core.grpc.RaftBinaryGrpcService;
import com.cydato.core.partition.HashRing;
import com.cydato.core.replication.AppendEntriesResponse;
import com.cydato.core.replication.CompressingRaftTransport;
import com.cydato.core.replication.DataRaftFollower;
import com.cydato.core.replication.RaftElectionConfig;
import com.cydato.core.replication.RaftElectionManager;
import com.cydato.core.replication.RaftGroupMembership;
import com.cydato.core.replication.RaftLogEntry;
import com.cydato.core.replication.RaftTransport;
import com.cydato.core.replication.SnapshotChunk;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A node's place in a controller group named by the {@code controller.peers} setting
 * ({@code id@host:port} of each node's gRPC server, this node included).
 *
 * <p>Raft RPCs go out through a {@link GrpcRaftTransport} and come in through the
 * {@link RaftBinaryGrpcService} of {@link #service()}, which this class answers as the
 * {@link RaftBinaryGrpcService.RaftBinaryHandler} of the {@link ControllerNode}. The leader adds
 * the named brokers and initialises the slot table; it admits a node that joins the running group
 * as a learner, then a voter. The broker side follows the metadata through a
 * {@link ControllerClient} over a {@link NetworkControllerTransport}.
 */
public final class ControllerGroup implements RaftBinaryGrpcService.RaftBinaryHandler, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ControllerGroup.class);

    private final StreamFlowConfig config;
    private final String nodeId;
    private final ControllerNode controller;
    /** Every node of the group by id, this node included, in settings order. */
    private final Map<String, GrpcRaftTransport.PeerAddress> nodes = new LinkedHashMap<>();
    /** The controller config key under which the leader's log names a member it admitted ({@code id@host:port}). */
    private static final String MEMBER = "controller.peer.";
    /** The controller config key under which the leader's log names a broker's native endpoint. */
    public static final String NATIVE_ENDPOINT = "native.endpoint.";
    /** Nodes admitted to the running group, by id. */
    private final Map<String, GrpcRaftTransport.PeerAddress> admitted = new ConcurrentHashMap<>();
    private final GrpcRaftTransport transport = new GrpcRaftTransport();
    private final RaftGroupMembership membership;
    private final RaftBinaryGrpcService service = new RaftBinaryGrpcService(this);
    private NetworkControllerTransport clientTransport;
    private ControllerClient client;
    /** The follower side of the data log, once the node replicates data; null before. */
    private volatile DataRaftFollower dataFollower;
    /** Unpacks data entries a leader sent compressed ({@code replication.compression}). */
    private final CompressingRaftTransport unpacker = new CompressingRaftTransport(transport);
    /** This node's native protocol endpoint ({@code host:port}), once its server listens. */
    private volatile String nativeEndpoint;

    /** Returns the group of {@code controller.peers}, or null when the setting is absent (single node). */
    public static ControllerGroup fromConfig(StreamFlowConfig config, String nodeId, ControllerNode controller) {
        Map<String, GrpcRaftTransport.PeerAddress> peers = peers(config);
        return peers.isEmpty() ? null : new ControllerGroup(config, nodeId, controller, peers);
    }

    /** The nodes {@code controller.peers} names, by id in settings order; empty when it is absent. */
    public static Map<String, GrpcRaftTransport.PeerAddress> peers(StreamFlowConfig config) {
        Map<String, GrpcRaftTransport.PeerAddress> peers = new LinkedHashMap<>();
        String setting = config.getString("controller.peers", "");
        if (!setting.isBlank()) {
            // Each comma-separated entry is trimmed and keyed by the text before '@', so
            // n1@h1:7000 maps n1 to host h1, port 7000. A repeated id keeps its first position but
            // takes the later address, and an entry without '@' fails in parse.
            for (String peer : setting.split(",")) {
                String entry = peer.trim();
                peers.put(entry.substring(0, Math.max(0, entry.indexOf('@'))), parse(entry));
            }
        }
        return peers;
    }

    private ControllerGroup(StreamFlowConfig config, String nodeId, ControllerNode controller,
                            Map<String, GrpcRaftTransport.PeerAddress> peers) {
        this.config = config;
        this.nodeId = nodeId;
        this.controller = controller;
        nodes.putAll(peers);
        // This node must be one of the peers; otherwise construction fails before any peer is
        // registered.
        Preconditions.requireState(nodes.containsKey(nodeId), "controller.peers must name node.id " + nodeId);
        // Outgoing RPCs need an address for every other node; this node is never registered as its
        // own peer.
        nodes.forEach((id, address) -> {
            if (!id.equals(nodeId)) transport.registerPeer(id, address.host(), address.port());
        });
        String token = config.getString("controller.raft.token", null);
        if (token != null) {
            transport.setBearerToken(token);
        }
        TlsConfig tls = TlsConfig.fromConfig(config, "grpc.tls");
        // Mutual TLS takes this node's certificate and key plus the trust certificate; one-way TLS
        // passes only the trust certificate, or null when none is set.
        if (tls.enabled() && tls.mutualTls()) {
            transport.setMutualTlsCredentials(tls.certPath().toString(), tls.keyPath().toString(),
                    tls.trustCertPath().toString());
        } else if (tls.enabled()) {
            transport.setTlsCredentials(tls.trustCertPath() != null ? tls.trustCertPath().toString() : null);
        }
        membership = new RaftGroupMembership(nodeId);
        // Membership starts from every configured id, this node included, and the controller then
        // joins the group with the same ids in settings order.
        membership.bootstrap(nodes.keySet());
        controller.joinGroup(RaftElectionConfig.fromProperties(config.getProperties()), transport,
                List.copyOf(nodes.keySet()));
        // Each time this node wins an election it registers the configured brokers again;
        // registerBrokers skips whatever is already there.
        controller.getElectionManager().addListener(new RaftElectionManager.RaftLeaderChangeListener() {
            @Override
            public void onBecomeLeader(long term) {
                // Off the election thread: the proposals wait for the followers.
                CompletableFuture.runAsync(ControllerGroup.this::registerBrokers);
            }

            @Override
            public void onStepDown(long term) {
            }
        });
        // Every node learns a member the leader admitted from its log, when the broker is added.
        controller.addListener((type, id, epoch) -> {
            // Only BROKER_ADDED matters here: the leader writes a new member's address to the log
            // before adding it as a broker, so learnMember can look the address up by the broker
            // id.
            if (type == ControllerNode.MetadataChangeType.BROKER_ADDED) {
                learnMember(id);
            }
        });
    }

    /** {@code id@host:port}. */
    private static GrpcRaftTransport.PeerAddress parse(String peer) {
        int at = peer.indexOf('@');
        int colon = peer.lastIndexOf(':');
        // at <= 0 rejects a missing id or '@', and colon < at rejects an address with no ':' after
        // the '@'. The host is everything between '@' and the last ':', and a non-numeric port
        // throws NumberFormatException.
        if (at <= 0 || colon < at) {
            throw new IllegalArgumentException("controller.peers entry '" + peer + "' is not id@host:port");
        }
        return new GrpcRaftTransport.PeerAddress(peer.substring(at + 1, colon),
                Integer.parseInt(peer.substring(colon + 1)));
    }

    /** The Raft service to host on the node's gRPC server. */
    public RaftBinaryGrpcService service() {
        return service;
    }

    /** The Raft transport to every other node, which the data path shares. */
    public GrpcRaftTransport transport() {
        return transport;
    }

    /** Every node of the group by id, this one and the ones admitted since included. */
    public Map<String, GrpcRaftTransport.PeerAddress> nodes() {
        // Each call returns a fresh copy with configured nodes first, then admitted ones, so
        // callers cannot change the group through it.
        Map<String, GrpcRaftTransport.PeerAddress> all = new LinkedHashMap<>(nodes);
        all.putAll(admitted);
        return all;
    }

    /** Hands data-path AppendEntries (all but heartbeats) and snapshot chunks to {@code follower}. */
    public void setDataFollower(DataRaftFollower follower) {
        // The field is volatile and each RPC reads it once into a local, so one call always sees
        // the same follower.
        this.dataFollower = follower;
    }

    /** The broker side's view of the metadata, or null before {@link #start}. */
    public ControllerClient client() {
        return client;
    }

    /**
     * Asks the group to admit this node, starts periodic snapshots when set, and connects the
     * broker side to the controller server at {@code controller.address} (by default this node's
     * own, on {@code localControllerPort}).
     */
    public void start(int localControllerPort) {
        // Members the state already lists as active brokers are connected now, because the
        // listener sees only brokers added after it was installed.
        controller.getState().getActiveBrokers().forEach(this::learnMember);
        // The node asks each other configured node in turn and stops at the first non-empty
        // snapshot. Only a leader that does not count this node among its nodes() answers with
        // one, so a node that every peer's settings already name gets null everywhere and keeps
        // its bootstrap membership.
        for (String id : nodes.keySet()) {
            if (id.equals(nodeId)) continue;
            GrpcRaftTransport.PeerAddress self = nodes.get(nodeId);
            byte[] snapshot = transport.requestControllerJoin(id, nodeId + "@" + self.host() + ":" + self.port());
            if (snapshot != null && snapshot.length > 0) {
                controller.applyMembershipSnapshot(snapshot, nodeId);
                log.info("Controller '{}' joined the running group through '{}'", nodeId, id);
                break;
            }
        }
        long interval = config.getLong("controller.snapshot.interval.ms", 0);
        if (interval > 0) {
            controller.startPeriodicSnapshots(interval, TimeUnit.MILLISECONDS);
        }
        String address = config.getString("controller.address", "localhost:" + localControllerPort);
        // The address is split at the last ':', so localhost:9000 gives host localhost and port
        // 9000; an address without ':' throws.
        int colon = address.lastIndexOf(':');
        clientTransport = new NetworkControllerTransport(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1)), TlsConfig.fromConfig(config, "controller.tls"));
        client = new ControllerClient(clientTransport, nodeId);
    }

    /** Sets this node's native protocol endpoint, which {@link #rejoin} has the leader record. */
    public void setNativeEndpoint(String endpoint) {
        this.nativeEndpoint = endpoint;
    }

    /**
     * Asks the leader (this node included) to add this node again when it was removed as a broker,
     * and to record its native endpoint in the log, from which every node's METADATA names it.
     */
    public void rejoin() {
        String leader = controller.getLeaderId();
        ControllerState state = controller.getState();
        String endpoint = nativeEndpoint;
        // && binds tighter than ||. Nothing happens when no leader is known, or when this node is
        // an active broker and either has no endpoint or the log already records the same one.
        if (leader == null || state.getActiveBrokers().contains(nodeId)
                && (endpoint == null || endpoint.equals(state.getConfig(NATIVE_ENDPOINT + nodeId)))) {
            return;
        }
        GrpcRaftTransport.PeerAddress self = nodes.get(nodeId);
        // The join line is id@host:port, followed by a space and the native endpoint when one is
        // set, for example n2@h2:7000 h2:9000.
        String joiner = nodeId + "@" + self.host() + ":" + self.port() + (endpoint == null ? "" : " " + endpoint);
        // On the leader the request is handled in place instead of being sent over the transport.
        if (leader.equals(nodeId)) {
            handleRequestControllerJoin(joiner);
        } else {
            transport.requestControllerJoin(leader, joiner);
        }
    }

    /** Connects to and admits a member that the controller's log names and this node does not know yet. */
    private void learnMember(String id) {
        String member = controller.getState().getConfig(MEMBER + id);
        // Ids already known, configured or admitted, are skipped, as are brokers with no recorded
        // member address.
        if (member != null && !nodes().containsKey(id)) {
            GrpcRaftTransport.PeerAddress address = parse(member);
            transport.registerPeer(id, address.host(), address.port());
            admitted.put(id, address);
            // join blocks the calling thread, whether start or the metadata listener, until the
            // controller has admitted the peer.
            controller.admitPeer(id, membership).join();
        }
    }

    /** On the leader: adds the brokers the settings name and initialises an empty slot table. */
    private void registerBrokers() {
        try {
            for (String id : nodes.keySet()) {
                // Each missing broker is added and waited for in turn; a broker that is already
                // active is skipped.
                if (!controller.getState().getActiveBrokers().contains(id)) {
                    controller.addBroker(id).join();
                }
            }
            // The slot table is built only when uninitialised, so a later leader keeps the
            // existing one; the ring holds only the configured nodes, not admitted ones.
            if (!controller.getState().getSlotTable().isInitialized()) {
                HashRing ring = new HashRing();
                nodes.keySet().forEach(ring::addNode);
                controller.initializeSlotTable(ring.computeSlotRanges()).join();
            }
        } catch (RuntimeException e) {
            // A failure ends this attempt, leaving the remaining brokers and the slot table for
            // the next time this node becomes leader.
            log.warn("Leader '{}' could not register the brokers: {}", nodeId, e.getMessage());
        }
    }

    @Override
    public void close() {
        if (clientTransport != null) {
            clientTransport.close();
        }
        transport.close();
    }

    // ── RaftBinaryHandler: Raft RPCs to this node's controller ──────────

    /**
     * Heartbeats carry {@link RaftTransport#HEARTBEAT_PREV_LOG_INDEX} (the controller's entries come
     * as AppendControllerEntry); any other AppendEntries belongs to the data log, which the one
     * leader of the group also leads.
     */
    @Override
    public AppendEntriesResponse handleAppendEntries(long term, String leaderId, long prevLogIndex,
                                                     long prevLogTerm, List<RaftLogEntry> entries, long leaderCommit) {
        RaftElectionManager em = controller.getElectionManager();
        DataRaftFollower data = dataFollower;
        // A heartbeat succeeds only when it has no entries and the election manager accepts the
        // leader and term. Any other call needs a data follower, an accepted heartbeat, and the
        // follower's acceptance of the decompressed entries; without a follower it fails before
        // the election manager is consulted.
        boolean ok = prevLogIndex == RaftTransport.HEARTBEAT_PREV_LOG_INDEX
                ? entries.isEmpty() && em.handleHeartbeat(leaderId, term)
                : data != null && em.handleHeartbeat(leaderId, term)
                        && data.handleAppendEntries(term, leaderId, prevLogIndex, prevLogTerm,
                                entries.stream().map(unpacker::decompressEntry).toList(), leaderCommit);
        // The reply carries this node's current term as it stands after the handling above.
        return new AppendEntriesResponse(ok, em.getCurrentTerm());
    }

    /** Only the data log streams its snapshots in chunks; the controller's come whole. */
    @Override
    public boolean handleInstallSnapshotChunk(SnapshotChunk chunk) {
        DataRaftFollower data = dataFollower;
        // Without a data follower a chunk is refused; otherwise the sender must pass as a
        // heartbeat before the follower takes the chunk.
        return data != null && controller.getElectionManager().handleHeartbeat(chunk.leaderId(), chunk.term())
                && data.handleInstallSnapshotChunk(chunk);
    }

    @Override
    public boolean handleRequestVote(long term, String candidateId, long lastLogIndex, long lastLogTerm) {
        return controller.getElectionManager().handleVoteRequest(candidateId, term, lastLogIndex, lastLogTerm);
    }

    @Override
    public boolean handlePreVoteRequest(long term, String candidateId, long lastLogIndex, long lastLogTerm) {
        return controller.getElectionManager().handlePreVoteRequest(candidateId, term, lastLogIndex, lastLogTerm);
    }

    @Override
    public boolean handleInstallSnapshot(long term, String leaderId, long lastIncludedIndex,
                                         long lastIncludedTerm, byte[] data) {
        return controller.handleInstallSnapshot(term, leaderId, lastIncludedIndex, lastIncludedTerm, data);
    }

    @Override
    public boolean handleAppendControllerEntry(long term, String leaderId, long prevLogIndex,
                                               long prevLogTerm, byte[] entryData, long leaderCommit) {
        return controller.handleAppendControllerEntry(term, leaderId, prevLogIndex, prevLogTerm, entryData,
                leaderCommit);
    }

    /**
     * On the leader, admits a node unknown to the group ({@code id@host:port}, then its native
     * endpoint when it has one) through the log, so every node learns it, and answers with the
     * metadata for it to start from; for a member it records the native endpoint and adds it again
     * when it was removed as a broker. Members catch up through the log; other nodes answer null.
     */
    @Override
    public byte[] handleRequestControllerJoin(String joiner) {
        // The first word is id@host:port, and the optional second word is the native endpoint.
        String[] line = joiner.split(" ");
        String id = line[0].substring(0, Math.max(0, line[0].indexOf('@')));
        if (!controller.isLeader() || id.isEmpty()) {
            return null;
        }
        // The endpoint is written only when it differs from the recorded one, and this happens
        // before the membership checks, for members and new nodes alike.
        if (line.length > 1 && !line[1].equals(controller.getState().getConfig(NATIVE_ENDPOINT + id))) {
            controller.setConfig(NATIVE_ENDPOINT + id, line[1]);
        }
        // A known node gets no snapshot: it is added again as a broker when inactive, and
        // otherwise left as it is.
        if (nodes().containsKey(id)) {
            if (!controller.getState().getActiveBrokers().contains(id)) {
                controller.addBroker(id).join();
            }
            return null;
        }
        // A malformed address is refused before it reaches the log.
        parse(line[0]);
        // The member address goes into the log before addBroker, so each node's BROKER_ADDED
        // listener can find it when learnMember looks it up; the join waits for the broker entry.
        controller.setConfig(MEMBER + id, line[0]);
        controller.addBroker(id).join();
        // start applies this snapshot, so the new node begins from the current metadata.
        return controller.membershipSnapshotBytes();
    }
}
