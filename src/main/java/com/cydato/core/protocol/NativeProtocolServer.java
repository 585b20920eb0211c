/*
 * Accepts TCP connections and serves length-prefixed frames on each one in turn. serve reads and
 * checks a frame and applies the authentication gate, then handle dispatches by opcode to the
 * produce, fetch, offset and consumer-group handlers, which consult the router, event log, group
 * manager and the controller's slot state. A handler answers either by returning an encoded
 * response or by throwing Refused, which serve turns into an error frame shaped for that opcode.
 * The connection set, batch pool and serving-time listener are shared by all connection threads.
 * No connection is accepted until start runs, and close shuts the listening socket, the open
 * connections and the pool.
 */
package com.cydato.core.protocol;

import static com.cydato.core.protocol.NativeWireProtocol.ERR_ILLEGAL_GENERATION;
import static com.cydato.core.protocol.NativeWireProtocol.ERR_MOVED;
import static com.cydato.core.protocol.NativeWireProtocol.ERR_OFFSET_OUT_OF_RANGE;
import static com.cydato.core.protocol.NativeWireProtocol.ERR_REQUEST_FAILED;
import static com.cydato.core.protocol.NativeWireProtocol.ERR_UNKNOWN_MEMBER;
import static com.cydato.core.protocol.NativeWireProtocol.ERR_UNKNOWN_TOPIC;
import static com.cydato.core.protocol.NativeWireProtocol.HEADER_LEN;
import static com.cydato.core.protocol.NativeWireProtocol.MAGIC;
import static com.cydato.core.protocol.NativeWireProtocol.OP_AUTH;
import static com.cydato.core.protocol.NativeWireProtocol.OP_ERROR;
import static com.cydato.core.protocol.NativeWireProtocol.OP_FETCH;
import static com.cydato.core.protocol.NativeWireProtocol.OP_HEARTBEAT;
import static com.cydato.core.protocol.NativeWireProtocol.OP_HEARTBEAT_RESP;
import static com.cydato.core.protocol.NativeWireProtocol.OP_JOIN_GROUP;
import static com.cydato.core.protocol.NativeWireProtocol.OP_LEAVE_GROUP;
import static com.cydato.core.protocol.NativeWireProtocol.OP_LEAVE_GROUP_RESP;
import static com.cydato.core.protocol.NativeWireProtocol.OP_LIST_OFFSETS;
import static com.cydato.core.protocol.NativeWireProtocol.OP_METADATA;
import static com.cydato.core.protocol.NativeWireProtocol.OP_OFFSET_COMMIT;
import static com.cydato.core.protocol.NativeWireProtocol.OP_OFFSET_COMMIT_RESP;
import static com.cydato.core.protocol.NativeWireProtocol.OP_OFFSET_FETCH;
import static com.cydato.core.protocol.NativeWireProtocol.OP_PRODUCE;
import static com.cydato.core.protocol.NativeWireProtocol.OP_SYNC_GROUP;
import static com.cydato.core.protocol.NativeWireProtocol.VERSION;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.namespace.CallerContext;
import com.cydato.common.util.Preconditions;
import com.cydato.core.cluster.ControllerGroup;
import com.cydato.core.cluster.ControllerNode;
import com.cydato.core.engine.EventLog;
import com.cydato.core.engine.FlatBatchPool;
import com.cydato.core.engine.FlatEventBatch;
import com.cydato.core.engine.ShardRouter;
import com.cydato.core.partition.ConsumerGroup;
import com.cydato.core.partition.ConsumerGroupManager;
import com.cydato.core.partition.SlotDirectory;

import io.grpc.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the native wire protocol ({@link NativeWireProtocol}) on a plain TCP port: one virtual
 * thread per connection, answering frame by frame through the node's router, consumer groups and
 * controller.
 *
 * <p>With tokens configured, a connection must AUTH first; its token then becomes the caller
 * identity ({@link CallerContext}) of every request it sends. A frame with a bad magic or version
 * closes the connection; every other failure answers an error code ({@code ERR_*}).
 *
 * <p>A consumer group spans the topics its members joined: the manager keeps one
 * {@link ConsumerGroup} per group and topic, and the generation a member sees is the sum of the
 * generations of its topics' groups.
 */
public final class NativeProtocolServer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(NativeProtocolServer.class);

    /** Largest frame accepted; a longer length prefix closes the connection. */
    static final int MAX_FRAME_BYTES = 16 * 1024 * 1024;

    private final String nodeId;
    private final String host;
    private final Set<String> tokens;
    private final EventLog eventLog;
    private final ShardRouter router;
    private final ConsumerGroupManager groups;
    private final ControllerNode controller;
    /**
     * Shared by every connection thread. produce checks out one batch per request and releases it
     * on every path, and close closes the pool.
     */
    private final FlatBatchPool batchPool = new FlatBatchPool(4, 16_384, 4 * 1024 * 1024);
    /**
     * Open sockets, tracked so close can shut them. The set is concurrent because the accept
     * thread adds to it while each connection thread removes its own socket.
     */
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final ServerSocket serverSocket;
    /** Told of the nanoseconds each authenticated request took to serve; no one until set. */
    private volatile LongConsumer servingTimeListener = nanos -> { };

    /** Binds {@code host:port} (0 picks a free port); {@link #start()} begins accepting. */
    public NativeProtocolServer(String nodeId, String host, int port, Set<String> tokens, EventLog eventLog,
                                ShardRouter router, ConsumerGroupManager groups, ControllerNode controller)
            throws IOException {
        this.nodeId = Preconditions.requireNonBlank(nodeId, "nodeId");
        this.host = Preconditions.requireNonBlank(host, "host");
        // Set.copyOf freezes the tokens. An empty set turns authentication off for every
        // connection.
        this.tokens = Set.copyOf(tokens);
        this.eventLog = Preconditions.requireNonNull(eventLog, "eventLog");
        this.router = Preconditions.requireNonNull(router, "router");
        this.groups = Preconditions.requireNonNull(groups, "groups");
        this.controller = Preconditions.requireNonNull(controller, "controller");
        // Binding happens here, so a port already in use fails construction; up to 50 pending
        // connections may queue.
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
    }

    /** Sets who is told how long each authenticated request took to serve. */
    public void setServingTimeListener(LongConsumer listener) {
        this.servingTimeListener = listener;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        // The accept loop runs until close closes the server socket. Each accepted socket gets its
        // own virtual thread, so a slow client blocks only its own connection.
        Thread.ofVirtual().name("native-accept-" + getPort()).start(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    connections.add(socket);
                    Thread.ofVirtual().start(() -> serve(socket));
                } catch (IOException e) {
                    // Closing the socket makes accept throw. That case is expected and not logged,
                    // while any other accept failure is logged and the loop goes on.
                    if (!serverSocket.isClosed()) log.warn("Native accept failed: {}", e.getMessage());
                }
            }
        });
        log.info("Native protocol listening on {}:{} (auth {})", host, getPort(),
                tokens.isEmpty() ? "off" : "required");
    }

    /** Stops accepting and closes every open connection. */
    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            log.debug("Closing the native server socket: {}", e.getMessage());
        }
        // Closing a socket makes its thread's blocking read throw, which ends serve. The
        // concurrent set allows this iteration while those threads remove their entries.
        for (Socket s : connections) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
        batchPool.close();
    }

    /** Thrown by a handler to answer the request with an error code. */
    private static final class Refused extends RuntimeException {
        final short code;

        Refused(short code) {
            // No message, no cause, no suppression and no stack trace: Refused is ordinary control
            // flow, so capturing a stack on each refusal would be wasted work.
            super(null, null, false, false);
            this.code = code;
        }
    }

    // ── connection ──────────────────────────────────────────────────────

    private void serve(Socket socket) {
        // Per-connection state. Requests run under Context.ROOT until a successful AUTH replaces
        // it with a context that carries the token.
        Context caller = Context.ROOT;
        // With no tokens configured, every connection counts as authenticated from the start.
        boolean authenticated = tokens.isEmpty();
        try (socket;
             DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
             OutputStream out = new BufferedOutputStream(socket.getOutputStream())) {
            while (true) {
                // Each frame is a big-endian 4-byte length followed by that many bytes, header
                // included. An out-of-range length ends the connection before any allocation, and
                // end of stream makes readInt throw, which leaves through the IOException handler.
                int len = in.readInt();
                if (len < HEADER_LEN || len > MAX_FRAME_BYTES) {
                    log.warn("Native connection {} closed: frame length {}", socket.getRemoteSocketAddress(), len);
                    return;
                }
                byte[] frame = new byte[len];
                in.readFully(frame);
                ByteBuffer buf = ByteBuffer.wrap(frame);
                // The header is read here: magic in bytes 0-3, version at byte 4 and opcode at
                // byte 5. The decoders receive the whole buffer.
                if (buf.getInt(0) != MAGIC || buf.get(4) != VERSION) {
                    log.warn("Native connection {} closed: not an SFD1 v{} frame", socket.getRemoteSocketAddress(), VERSION);
                    return;
                }
                byte op = buf.get(5);
                byte[] answer;
                try {
                    if (op == OP_AUTH) {
                        String token = AuthCodec.decodeAuthBody(buf);
                        // Every configured token is tried through AuthCodec.tokenMatches. A failed
                        // AUTH changes nothing, so a connection that is already authenticated
                        // keeps its earlier identity.
                        boolean ok = tokens.stream().anyMatch(t -> AuthCodec.tokenMatches(t, token));
                        if (ok) {
                            // The group set is empty, so the token alone becomes the caller
                            // identity that handlers see.
                            caller = CallerContext.with(token, Set.of());
                            authenticated = true;
                        }
                        answer = AuthCodec.encodeAuthResp(ok ? AuthCodec.ERR_NONE : AuthCodec.ERR_AUTH_FAILED);
                    } else if (!authenticated) {
                        // Before a successful AUTH, any other opcode gets ERR_AUTH_FAILED in its
                        // own response shape, and the connection stays open.
                        answer = errorFrame(op, AuthCodec.ERR_AUTH_FAILED);
                    } else {
                        long startNs = System.nanoTime();
                        // Context.call runs handle with this connection's context attached, so
                        // code reading CallerContext sees the token. The timer excludes writing
                        // the answer.
                        answer = caller.call(() -> handle(op, buf));
                        // When handle throws, control leaves before this line, so the listener
                        // hears only about requests that succeeded.
                        servingTimeListener.accept(System.nanoTime() - startNs);
                    }
                } catch (Refused r) {
                    // Refusals are expected outcomes and are not logged. Any other exception is
                    // logged and answered with ERR_REQUEST_FAILED, and in both cases the
                    // connection stays open.
                    answer = errorFrame(op, r.code);
                } catch (Exception e) {
                    log.warn("Native request 0x{} failed: {}", Integer.toHexString(op & 0xFF), e.toString());
                    answer = errorFrame(op, ERR_REQUEST_FAILED);
                }
                // One answer per frame, flushed at once, so responses come back in request order.
                out.write(answer);
                out.flush();
            }
        } catch (IOException e) {
            log.debug("Native connection ended: {}", e.toString());
        } finally {
            // Runs on every exit, including the early returns for a bad frame, so close never
            // iterates over a finished connection's socket.
            connections.remove(socket);
        }
    }

    private byte[] handle(byte op, ByteBuffer buf) {
        // Unknown opcodes throw Refused, and errorFrame's default branch answers them with an
        // OP_ERROR frame.
        return switch (op) {
            case OP_PRODUCE -> produce(buf);
            case OP_FETCH -> fetch(FetchCodec.decodeFetchBody(buf));
            case OP_LIST_OFFSETS -> listOffsets(ConsumerCodec.decodeListOffsetsBody(buf));
            case OP_OFFSET_COMMIT -> commit(ConsumerCodec.decodeOffsetCommitBody(buf));
            case OP_OFFSET_FETCH -> {
                ConsumerCodec.OffsetFetch f = ConsumerCodec.decodeOffsetFetchBody(buf);
                // getOrCreate loads the group's persisted offsets on first use after a restart.
                yield ConsumerCodec.encodeOffsetFetchResp(ConsumerCodec.ERR_NONE,
                        groups.getOrCreate(f.group(), f.topic()).getCommittedOffset(f.partition()));
            }
            case OP_JOIN_GROUP -> join(ConsumerCodec.decodeJoinGroupBody(buf));
            case OP_SYNC_GROUP -> sync(ConsumerCodec.decodeSyncGroupBody(buf));
            case OP_HEARTBEAT -> heartbeat(ConsumerCodec.decodeHeartbeatBody(buf));
            case OP_LEAVE_GROUP -> leave(ConsumerCodec.decodeLeaveGroupBody(buf));
            // Metadata answers with the controller's epoch, its slot-range table and the endpoint
            // map, so a client can match slot ranges to node endpoints.
            case OP_METADATA -> MetadataCodec.encodeResponse(controller.getEpoch(),
                    controller.getState().getSlotTable().getRanges(), endpoints());
            default -> throw new Refused(ERR_REQUEST_FAILED);
        };
    }

    /** This node's native endpoint and each other live broker's, as the controller's log names them. */
    private Map<String, String> endpoints() {
        // This node is placed first, using its own bound port, and putIfAbsent keeps that entry
        // even when the controller's config names another endpoint for it. Brokers with no
        // recorded endpoint are left out.
        Map<String, String> endpoints = new LinkedHashMap<>(Map.of(nodeId, host + ":" + getPort()));
        for (String broker : controller.getState().getActiveBrokers()) {
            String endpoint = controller.getState().getConfig(ControllerGroup.NATIVE_ENDPOINT + broker);
            if (endpoint != null) {
                endpoints.putIfAbsent(broker, endpoint);
            }
        }
        return endpoints;
    }

    /** The error answer for a request: its own response frame where that has an error code. */
    static byte[] errorFrame(byte op, short code) {
        // Each response frame carries placeholders (-1 offsets, -1 generation, empty ids) next to
        // the code. Commit, heartbeat and leave compute their response opcode as op + 1, which
        // matches the OP_*_RESP constants used on the success path only while each response opcode
        // directly follows its request opcode.
        return switch (op) {
            case OP_AUTH -> AuthCodec.encodeAuthResp(code);
            case OP_LIST_OFFSETS -> ConsumerCodec.encodeListOffsetsResp(code, -1);
            case OP_OFFSET_FETCH -> ConsumerCodec.encodeOffsetFetchResp(code, -1);
            case OP_JOIN_GROUP -> ConsumerCodec.encodeJoinGroupResp(code, -1, "", "");
            case OP_SYNC_GROUP -> ConsumerCodec.encodeSyncGroupResp(code, List.of());
            case OP_OFFSET_COMMIT, OP_HEARTBEAT, OP_LEAVE_GROUP -> ConsumerCodec.encodeErrorResp((byte) (op + 1), code);
            default -> ConsumerCodec.encodeErrorResp(OP_ERROR, code);
        };
    }

    // ── event plane ─────────────────────────────────────────────────────

    /** acks -1 waits for the durable path; any other value takes the routed write path. */
    private byte[] produce(ByteBuffer buf) {
        FlatEventBatch batch = batchPool.checkout();
        try {
            // The batch is filled in place from the frame. The returned header gives the topic,
            // the acks value and a routing slot.
            FlatBatchCodec.ProduceHeader h = FlatBatchCodec.decodeProduceInto(buf, batch);
            // A non-negative routing slot must be owned by this node in the controller's slot
            // table. A negative slot skips this check and leaves only the per-partition check
            // below.
            if (h.routingSlot() >= 0 && !nodeId.equals(controller.getState().getSlotTable().getOwner(h.routingSlot()))) {
                throw new Refused(ERR_MOVED);
            }
            // Checks each distinct partition among the batch's first size() entries once. All
            // checks run before anything is published, so one foreign partition refuses the whole
            // batch.
            IntStream.of(batch.partitions()).limit(batch.size()).distinct().forEach(p -> requireOwned(h.topic(), p));
            // join blocks only this connection's virtual thread until the write completes. A
            // failed write surfaces as an exception and is answered with ERR_REQUEST_FAILED.
            long baseOffset = (h.acks() < 0 ? router.publishFlatBatchDurable(batch, h.topic())
                    : router.publishFlatBatch(batch, h.topic(), true)).join();
            return FlatBatchCodec.encodeProduceAck(baseOffset, batch.size());
        } finally {
            // Released on every path, including refusals and failures, so rejected requests do not
            // drain the pool.
            batchPool.release(batch);
        }
    }

    private byte[] fetch(FetchCodec.FetchRequest f) {
        requireOwned(f.topic(), f.partition());
        List<StreamEvent> events = router.read(f.topic(), f.partition(), f.fetchOffset(), f.maxRecords());
        // The next offset is one past the last event read, or the requested offset again when
        // nothing came back. For example, fetching from 10 and getting offsets 10..14 answers next
        // = 15.
        long next = events.isEmpty() ? f.fetchOffset() : events.getLast().getOffset() + 1;
        return FetchCodec.encodeFetchResponse(events, next);
    }

    private byte[] listOffsets(ConsumerCodec.ListOffsets l) {
        requireOwned(l.topic(), l.partition());
        // The timestamp field doubles as a selector: the LATEST and EARLIEST values pick the ends
        // of the partition, and any other value is searched by time.
        long offset = l.timestamp() == ConsumerCodec.LATEST ? router.getLatestOffset(l.topic(), l.partition())
                : l.timestamp() == ConsumerCodec.EARLIEST ? router.getEarliestOffset(l.topic(), l.partition())
                : router.findOffsetByTimestamp(l.topic(), l.partition(), l.timestamp());
        return ConsumerCodec.encodeListOffsetsResp(ConsumerCodec.ERR_NONE, offset);
    }

    /** Refuses a partition outside the topic, or one that the controller places on another node. */
    private void requireOwned(String topic, int partition) {
        // A partition count of zero or less makes every partition of the topic unknown.
        if (partition < 0 || partition >= eventLog.getPartitionCount(topic)) {
            throw new Refused(ERR_UNKNOWN_TOPIC);
        }
        SlotDirectory directory = controller.getState().getSlotDirectory();
        int slot = directory.slotFor(topic, partition);
        // A partition with no slot, or a slot with no address, is served locally. Only a known
        // leader that is a different node refuses the request with ERR_MOVED.
        SlotDirectory.Address owner = slot < 0 ? null : directory.addressOf(slot);
        if (owner != null && !owner.leader().equals(nodeId)) {
            throw new Refused(ERR_MOVED);
        }
    }

    // ── consumer groups ─────────────────────────────────────────────────

    private byte[] commit(ConsumerCodec.OffsetCommit c) {
        // A commit without a member (a consumer outside any group) skips the generation check.
        if (!c.member().isEmpty()) {
            // Called only for its refusals: it throws unless the member belongs to the group at
            // exactly this generation.
            memberGroups(c.group(), c.generationId(), c.member());
        }
        // When commitOffset reports false, the answer is ERR_OFFSET_OUT_OF_RANGE.
        if (!groups.commitOffset(c.group(), c.topic(), c.partition(), c.offset())) {
            throw new Refused(ERR_OFFSET_OUT_OF_RANGE);
        }
        return ConsumerCodec.encodeErrorResp(OP_OFFSET_COMMIT_RESP, ConsumerCodec.ERR_NONE);
    }

    /** A known member joining again keeps the generation; a new one triggers a rebalance. */
    private byte[] join(ConsumerCodec.JoinGroup j) {
        if (j.topics().isEmpty()) throw new Refused(ERR_UNKNOWN_TOPIC);
        // An empty member id asks for a new one, made of the client id plus a random UUID. It is
        // returned in the response for the client to use on later requests.
        String member = j.member().isEmpty() ? j.clientId() + "-" + UUID.randomUUID() : j.member();
        for (String topic : j.topics()) {
            int partitions = eventLog.getPartitionCount(topic);
            if (partitions <= 0) throw new Refused(ERR_UNKNOWN_TOPIC);
            // All topics are checked before any group changes, so one unknown topic refuses the
            // whole join. The manager's partition count is brought in line with the event log
            // before the topic's group is joined.
            if (groups.getTopicPartitionCount(topic) != partitions) {
                groups.registerTopicPartitions(topic, partitions);
            }
        }
        for (String topic : j.topics()) {
            ConsumerGroup group = groups.getOrCreate(j.group(), topic);
            // A session time of zero or less keeps the group's current timeout.
            if (j.sessionMs() > 0) group.setSessionTimeoutMs(j.sessionMs());
            // Rejoining as a current member is handled as a heartbeat, so its generation is
            // unchanged. Only a new member goes through joinGroup.
            if (group.getConsumers().contains(member)) {
                groups.heartbeat(j.group(), topic, member);
            } else {
                groups.joinGroup(j.group(), topic, member);
            }
        }
        List<ConsumerGroup> mine = memberGroups(j.group(), member);
        // The leader is the smallest member id in the first group, taking topics in sorted order,
        // so every member computes the same leader. getFirst throws if the member ended up in no
        // group, which is answered with ERR_REQUEST_FAILED.
        String leader = mine.getFirst().getConsumers().stream().sorted().findFirst().orElse(member);
        // The generation sent is the sum over the member's topics. With topic generations 3 and 5
        // the member is told 8, and its later sync, heartbeat and commit requests must send 8.
        return ConsumerCodec.encodeJoinGroupResp(ConsumerCodec.ERR_NONE, generation(mine), member, leader);
    }

    private byte[] sync(ConsumerCodec.SyncGroup s) {
        List<ConsumerCodec.Assignment> assignments = new ArrayList<>();
        // Gathers the member's assigned partitions across all of its topics, each tagged with its
        // group's topic.
        for (ConsumerGroup group : memberGroups(s.group(), s.generationId(), s.member())) {
            group.getAssignedPartitions(s.member())
                    .forEach(p -> assignments.add(new ConsumerCodec.Assignment(group.getTopic(), p)));
        }
        return ConsumerCodec.encodeSyncGroupResp(ConsumerCodec.ERR_NONE, assignments);
    }

    private byte[] heartbeat(ConsumerCodec.Heartbeat h) {
        // A stale generation is refused with ERR_ILLEGAL_GENERATION before any group is touched.
        for (ConsumerGroup group : memberGroups(h.group(), h.generationId(), h.member())) {
            groups.heartbeat(h.group(), group.getTopic(), h.member());
        }
        return ConsumerCodec.encodeErrorResp(OP_HEARTBEAT_RESP, ConsumerCodec.ERR_NONE);
    }

    private byte[] leave(ConsumerCodec.LeaveGroup l) {
        List<ConsumerGroup> mine = memberGroups(l.group(), l.member());
        // Leave requires membership but not a generation, so a member can leave even after a
        // rebalance it has not caught up with.
        if (mine.isEmpty()) throw new Refused(ERR_UNKNOWN_MEMBER);
        mine.forEach(group -> groups.leaveGroup(l.group(), group.getTopic(), l.member()));
        return ConsumerCodec.encodeErrorResp(OP_LEAVE_GROUP_RESP, ConsumerCodec.ERR_NONE);
    }

    /** The member's per-topic groups, refused unless it is a member at {@code generation}. */
    private List<ConsumerGroup> memberGroups(String group, int generation, String member) {
        List<ConsumerGroup> mine = memberGroups(group, member);
        if (mine.isEmpty()) throw new Refused(ERR_UNKNOWN_MEMBER);
        if (generation(mine) != generation) throw new Refused(ERR_ILLEGAL_GENERATION);
        return mine;
    }

    private List<ConsumerGroup> memberGroups(String group, String member) {
        // Walks the group's topics in sorted order, so the list order, and therefore join's choice
        // of leader, is stable. Topics whose group no longer exists, and groups that don't contain
        // the member, are dropped.
        return groups.getAllGroups().getOrDefault(group, List.of()).stream().sorted()
                .map(topic -> groups.get(group, topic)).flatMap(Optional::stream)
                .filter(g -> g.getConsumers().contains(member)).toList();
    }

    private static int generation(List<ConsumerGroup> mine) {
        return mine.stream().mapToInt(ConsumerGroup::getGenerationId).sum();
    }
}
