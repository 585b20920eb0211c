/*
 * Unit tests of the data replication layer running in one process: BatchRaftReplicator,
 * ShardedWriteEngine, DataRaftFollower, the election and membership classes, DataRaftWal, the
 * async state machine and RaftPeer's circuit breaker. A follower is a DataRaftFollower registered
 * on an InMemoryRaftTransport under a peer id, so the leader's append and snapshot calls reach it
 * directly. The tests then read the follower's or the leader's ShardLocalEventLog to see what was
 * applied. Two tests subclass the transport or the log inline, to hold back acks or appends and
 * exercise the timeout paths.
 */
package com.cydato.core.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.Shard;
import com.cydato.core.engine.ShardLocalEventLog;
import com.cydato.core.engine.ShardedEventEngine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Data replication over {@link InMemoryRaftTransport}: leader and follower in one process. */
class ReplicationTest {

    /** Replication factor 2 with a majority: every commit needs the follower's ack. */
    private static ReplicationConfig config(boolean compression) {
        // The arguments are positional: factor 2 and MAJORITY acks first, then timeouts and
        // limits. The fifth argument, 2000, is the one the short-timeout test lowers to 100, and
        // compression is the sixth.
        return new ReplicationConfig(2, AckPolicy.MAJORITY, false, 1000, 2000, compression,
                0, false, ReplicationConfig.DEFAULT_MAX_INFLIGHT, 1024);
    }

    private static StreamEvent event(String payload) {
        // Every test event is on topic t with type x, and payload strings are read back to check
        // contents and order.
        return StreamEvent.builder().topic("t").type("x").payload(payload.getBytes()).build();
    }

    /** A follower named {@code id} on {@code transport}, answering appends and snapshot chunks. */
    private static DataRaftFollower follower(InMemoryRaftTransport transport, String id, ShardLocalEventLog log) {
        DataRaftFollower f = new DataRaftFollower(log);
        // Registering under the id makes transport calls addressed to that peer land on this
        // follower's append handler and snapshot-chunk handler.
        transport.registerDataEntryHandler(id, f::handleAppendEntries);
        transport.registerStreamingSnapshotHandler(id, f::handleInstallSnapshotChunk);
        return f;
    }

    @Test
    void engineReplicatesSinglesAndBatchesThroughTheRaftLog() throws Exception {
        var transport = new InMemoryRaftTransport();
        var followerLog = new ShardLocalEventLog();
        follower(transport, "n2", followerLog);
        var leaderLog = new ShardLocalEventLog();
        try (var replicator = new BatchRaftReplicator(leaderLog, config(false));
             var engine = new ShardedEventEngine(leaderLog, replicator, 1)) {
            // The order is: peer added, leadership taken at term 1, then replicator and engine
            // started.
            replicator.addPeer("n2", transport);
            replicator.becomeLeader(1);
            replicator.start();
            engine.start();
            Shard shard = engine.assignPartition("t", 0);
            // The single event gets offset 0, and the batch that follows gets offsets 1 and 2 in
            // order.
            assertEquals(0L, shard.process("t", 0, event("a")).get());
            assertEquals(List.of(1L, 2L), shard.processBatch("t", 0, List.of(event("b"), event("c"))).get());
            // Reading the follower's log from offset 0, the third event is c, so batch order
            // survived replication.
            assertEquals("c", new String(followerLog.read("t", 0, 0, 10).get(2).getPayload()));
        }
    }

    @Test
    void shardedWriteEngineReplicatesMixedBuffersAndResolvesOffsets() throws Exception {
        var transport = new InMemoryRaftTransport();
        var followerLog = new ShardLocalEventLog();
        follower(transport, "n2", followerLog);
        try (var engine = new ShardedWriteEngine(new ShardLocalEventLog(), config(false), 1, 100, 5)) {
            engine.addPeer(new RaftPeer("n2", transport));
            engine.becomeLeader(1);
            // Three proposals across two topic-partitions are buffered and then sent together by
            // flush. Offsets count per partition, so a gets 0 and then 1, while b gets 0.
            CompletableFuture<Long> a0 = engine.propose("a", 0, event("a0"));
            CompletableFuture<Long> b1 = engine.propose("b", 1, event("b1"));
            CompletableFuture<Long> a1 = engine.propose("a", 0, event("a1"));
            engine.flush();
            assertEquals(List.of(0L, 0L, 1L), List.of(a0.get(), b1.get(), a1.get()));
            // The follower receives both events for a and the one event for b.
            assertEquals(2, followerLog.read("a", 0, 0, 10).size());
            assertEquals("b1", new String(followerLog.read("b", 1, 0, 10).get(0).getPayload()));
        }
    }

    @Test
    void replicatorSplitsAMixedBufferPerTopicPartition() throws Exception {
        var log = new ShardLocalEventLog();
        try (var replicator = new BatchRaftReplicator(log, ReplicationConfig.none())) {
            // No peers are ever added, so proposals here commit on the leader alone.
            replicator.becomeLeader(1);
            CompletableFuture<Long> a = replicator.propose("a", 0, event("a"));
            CompletableFuture<Long> b = replicator.propose("b", 1, event("b"));
            // Flushing the write buffer directly still splits the mixed contents by
            // topic-partition, so both first events get offset 0.
            replicator.getWriteBuffer().flush();
            assertEquals(List.of(0L, 0L), List.of(a.get(), b.get()));
            assertEquals(1, log.read("b", 1, 0, 10).size());
        }
    }

    @Test
    void multiChunkSnapshotThroughCompressingTransportInstallsEveryPartition() {
        var leaderLog = new ShardLocalEventLog();
        var transport = new InMemoryRaftTransport();
        var followerLog = new ShardLocalEventLog();
        follower(transport, "n2", followerLog);
        try (var replicator = new BatchRaftReplicator(leaderLog, config(true))) {
            // Two partitions get four events each before any peer exists, so the follower can only
            // receive them through the snapshot below.
            for (int p = 0; p < 2; p++) {
                replicator.proposeBatchDirect("t", p, List.of(event("1"), event("2"), event("3"), event("4"))).join();
            }
            replicator.addPeer("n2", transport);
            // The snapshot must come out as two chunks, so the install that follows has to handle
            // more than one chunk through the compressing transport.
            assertEquals(2, replicator.createSnapshotChunks(1, 1, 0).size());
            // The install to the only peer must return true, after which the follower holds all
            // four events in each partition.
            assertTrue(replicator.getPeers().get(0).installSnapshot(1, "n1", 1, 1).join());
            assertEquals(4, followerLog.read("t", 0, 0, 10).size());
            assertEquals(4, followerLog.read("t", 1, 0, 10).size());
        }
    }

    @Test
    void compressingTransportForwardsElectionRpcs() {
        var transport = new InMemoryRaftTransport();
        // n2's election manager has no peers and is registered on the transport, so the wrapped
        // calls reach it.
        try (var em = new RaftElectionManager("n2", RaftElectionConfig.forTesting(), transport, List.of())) {
            transport.registerElectionManager("n2", em);
            var compressing = new CompressingRaftTransport(transport);
            // preRequestVote and sendHeartbeat go through the compressing wrapper, and both must
            // come back true from n2.
            assertTrue(compressing.preRequestVote("n2", "n1", 1, 0, 0).join());
            assertTrue(compressing.sendHeartbeat("n2", 1, "n1").join());
            // A leader handing over in term 3 has the target elected in the next term.
            assertTrue(compressing.sendTimeoutNow("n2", 3).join());
            assertTrue(em.isLeader());
            assertEquals(4, em.getCurrentTerm());
        }
    }

    @Test
    void aJointConfigChangeSwitchesTheNodesThatApplyItToTheNewVoters() {
        var proposer = new RaftGroupMembership("n1");
        // Both membership objects start from the same three voters.
        var other = new RaftGroupMembership("n2");
        proposer.bootstrap(Set.of("n1", "n2", "n3"));
        other.bootstrap(Set.of("n1", "n2", "n3"));
        // The hook hands each change straight to the other object's applyConfigChange and reports
        // success, so the proposer's change reaches both objects without a log in between.
        proposer.setConfigChangeReplicator(change -> {
            other.applyConfigChange(change);
            return CompletableFuture.completedFuture(null);
        });
        // n3 is replaced by n4, and after join both objects must hold the voter set n1, n2 and n4.
        proposer.changeMembers(Set.of("n1", "n2", "n4")).join();
        assertEquals(Set.of("n1", "n2", "n4"), proposer.getVoters());
        assertEquals(Set.of("n1", "n2", "n4"), other.getVoters());
    }

    @Test
    void anEntryShortOfAcksIsAppliedOnTheLeaderWithTheNextCommit() {
        var transport = new InMemoryRaftTransport();
        var followerLog = new ShardLocalEventLog();
        follower(transport, "n2", followerLog);
        var held = new AtomicBoolean(true);
        // The follower stores every append, but while held its answers never come back.
        var slowAcks = new RaftTransport() {
            @Override
            public CompletableFuture<AppendEntriesResponse> appendEntries(String peerId, long term, String leaderId,
                    long prevLogIndex, long prevLogTerm, List<RaftLogEntry> entries, long leaderCommit) {
                var answer = transport.appendEntries(peerId, term, leaderId, prevLogIndex, prevLogTerm,
                        entries, leaderCommit);
                // The append is still sent to the follower, which stores it. Only the answer is
                // replaced, by a future that never completes while held is true.
                return held.get() ? new CompletableFuture<>() : answer;
            }

            @Override
            public CompletableFuture<Boolean> requestVote(String peerId, String candidateId, long term,
                    long lastLogIndex, long lastLogTerm) {
                return transport.requestVote(peerId, candidateId, term, lastLogIndex, lastLogTerm);
            }
        };
        var leaderLog = new ShardLocalEventLog();
        // The fifth argument, 100 here instead of 2000, is the short timeout that makes the first
        // proposal fail quickly.
        var shortTimeout = new ReplicationConfig(2, AckPolicy.MAJORITY, false, 1000, 100, false);
        try (var replicator = new BatchRaftReplicator(leaderLog, shortTimeout)) {
            replicator.addPeer("n2", slowAcks);
            // Entry a is stored on the follower but never acknowledged, so join throws
            // CompletionException.
            assertThrows(CompletionException.class,
                    () -> replicator.proposeBatchDirect("t", 0, List.of(event("a"))).join());
            held.set(false);
            // Once acks flow again, b commits, and that commit also applies a on the leader. The
            // follower and the leader each end up with two events.
            replicator.proposeBatchDirect("t", 0, List.of(event("b"))).join();
            assertEquals(2, followerLog.read("t", 0, 0, 10).size());
            assertEquals(2, leaderLog.read("t", 0, 0, 10).size());
        }
    }

    @Test
    void noOpCommitsOnlyOnceAFollowerAcks() {
        var transport = new InMemoryRaftTransport();
        // With factor 3 and MAJORITY, the leader plus one acking follower make a majority.
        ReplicationConfig majorityOfThree = new ReplicationConfig(3, AckPolicy.MAJORITY, false, 1000, 2000, false);
        try (var replicator = new BatchRaftReplicator(new ShardLocalEventLog(), majorityOfThree)) {
            replicator.addPeer("n2", transport);
            replicator.becomeLeader(1);
            // A commit index of -1 means nothing is committed: no follower is registered for n2
            // yet, so the leader's term-1 entry gets no ack.
            assertEquals(-1, replicator.getDataLog().getCommitIndex());
            follower(transport, "n2", new ShardLocalEventLog());
            replicator.becomeLeader(2);
            // With the follower now answering, becoming leader again at term 2 commits, and the
            // commit index reaches 1.
            assertEquals(1, replicator.getDataLog().getCommitIndex());
        }
    }

    @Test
    void timedOutApplyIsCountedOutOfFlightOnce() throws Exception {
        // The test finishes this append future by hand, so the apply sees a write that stalls.
        var append = new CompletableFuture<List<Long>>();
        var log = new ShardLocalEventLog() {
            @Override
            public CompletableFuture<List<Long>> appendBatch(String topic, int partition, List<StreamEvent> events) {
                return append;
            }
        };
        var sm = new AsyncRaftStateMachine(log, 1, 1);
        CompletableFuture<List<Long>> applied = sm.applyAsync(RaftLogEntry.of(1, 0, "t", 0, List.of(event("a"))));
        // The apply fails while the append is still pending.
        assertThrows(ExecutionException.class, applied::get);
        // The late failure of the append must not count the batch out of flight a second time, so
        // after close the count reads 0.
        append.completeExceptionally(new IOException("disk stalled"));
        sm.close();
        assertEquals(0, sm.getInFlightBatches());
    }

    @Test
    void attachedWalIsRecoveredAndAppendedAfter(@TempDir Path dir) throws Exception {
        // Both runs use the same directory. Each run first recovers the entries earlier runs
        // wrote, so the log size equals run, and then appends one entry.
        for (int run = 0; run < 2; run++) {
            try (var wal = new DataRaftWal(dir);
                 var replicator = new BatchRaftReplicator(new ShardLocalEventLog(), ReplicationConfig.none())) {
                replicator.attachWal(wal);
                assertEquals(run, replicator.getDataLog().size());
                replicator.proposeBatchDirect("t", 0, List.of(event("e" + run))).join();
            }
        }
        try (var wal = new DataRaftWal(dir)) {
            // Indices 0 and 1 show that the second run appended after the recovered entry instead
            // of starting again at 0.
            assertEquals(List.of(0L, 1L), wal.recover().stream().map(RaftLogEntry::index).toList());
        }
    }

    @Test
    void aSnapshotInstallEmptiesTheAttachedWal(@TempDir Path dir) throws Exception {
        try (var wal = new DataRaftWal(dir)) {
            var log = new DataRaftLog();
            log.attachWal(wal);
            log.append(RaftLogEntry.of(1, 0, "t", 0, List.of(event("old"))));
            // After resetToSnapshot(5, 2), the WAL must hold nothing, so reopening the directory
            // recovers no entries.
            log.resetToSnapshot(5, 2);
        }
        try (var wal = new DataRaftWal(dir)) {
            assertTrue(wal.recover().isEmpty());
        }
    }

    @Test
    void aFollowerCommitsItsLeadersEntriesButNoStaleOnePastWhatANewLeaderSent() {
        var log = new ShardLocalEventLog();
        var follower = new DataRaftFollower(log);
        // Term-1 leader n1 sends entries at indices 0 and 1 with leader commit -1, so nothing is
        // applied yet.
        follower.handleAppendEntries(1, "n1", -1, 0, List.of(RaftLogEntry.of(1, 0, "t", 0, List.of(event("a"))),
                RaftLogEntry.of(1, 1, "t", 0, List.of(event("b")))), -1);
        // A commit broadcast from where the leader last knew this follower to be
        follower.handleAppendEntries(1, "n1", 0, 1, List.of(), 0);
        // A leader commit of 0 applies only the first entry.
        assertEquals(1, log.read("t", 0, 0, 10).size());
        // Raising the leader commit to 1 applies the second entry too.
        follower.handleAppendEntries(1, "n1", 0, 1, List.of(), 1);
        assertEquals(2, log.read("t", 0, 0, 10).size());

        var staleLog = new ShardLocalEventLog();
        var stale = new DataRaftFollower(staleLog);
        stale.handleAppendEntries(1, "n1", -1, 0, List.of(RaftLogEntry.of(1, 0, "t", 0, List.of(event("a"))),
                RaftLogEntry.of(1, 1, "t", 0, List.of(event("stale")))), -1);
        // New leader n3 at term 2 vouches only up to index 0 but sends commit 1. The commit is
        // capped at 0, so the term-1 entry stale is never applied and the log holds one event.
        stale.handleAppendEntries(2, "n3", 0, 1, List.of(), 1);
        assertEquals(1, staleLog.read("t", 0, 0, 10).size());
    }

    @Test
    void aSingleNodeRestartedAtARestoredTermLeadsInTheNextTerm() {
        try (var em = new RaftElectionManager("n1", RaftElectionConfig.forTesting(), new InMemoryRaftTransport(),
                List.of())) {
            // The node restores term 5 with no vote. As a lone node with no peers, it elects
            // itself at the next term, 6.
            em.restoreTermAndVote(5, null);
            em.start();
            assertEquals(6, em.getCurrentTerm());
        }
    }

    @Test
    void halfOpenExitWithNothingToSendRecordsSuccess() {
        var peer = new RaftPeer("n2", new InMemoryRaftTransport());
        // Four failures are recorded on the peer's circuit breaker before reset(5).
        for (int i = 0; i < 4; i++) peer.getCircuitBreaker().recordFailure();
        peer.reset(5);
        // replicate against an empty DataRaftLog has nothing to send, yet it returns true and
        // records a success, which brings the consecutive-failure count back to 0.
        assertTrue(peer.replicate(3, 1, "n1", new DataRaftLog()).join());
        assertEquals(0, peer.getCircuitBreaker().getConsecutiveFailures());
    }
}
