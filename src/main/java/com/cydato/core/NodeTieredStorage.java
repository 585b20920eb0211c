/*
 * Runs a node's tiered storage over its segmented log. When tiering is on, start builds the object
 * store client, offloader, segment cache, remote reader, manager and cold-tier enforcer, then
 * starts the manager's scan, the enforcer and a local-retention task, and finally points the
 * router's reads below the local log at the manager. The offloader pulls its work from
 * offloadCandidates, and the retention task evicts local copies through enforceLocalRetention.
 * Both walk the partition directories under logDir with forEachPartition, taking a segment's base
 * offset from its file name and its age from its last-modified time. close stops the retention
 * task before the enforcer, the manager and the client.
 */
package com.cydato.core;

import com.cydato.common.serialization.ProtobufEventSerializer;
import com.cydato.common.util.Preconditions;
import com.cydato.core.engine.EventLog;
import com.cydato.core.engine.ShardRouter;
import com.cydato.core.storage.DirectIOSegmentedLog;
import com.cydato.core.storage.tiered.ColdTierRetentionEnforcer;
import com.cydato.core.storage.tiered.ObjectStoreClient;
import com.cydato.core.storage.tiered.RemoteSegmentReader;
import com.cydato.core.storage.tiered.SegmentCache;
import com.cydato.core.storage.tiered.SegmentOffloader;
import com.cydato.core.storage.tiered.TierLifecyclePolicy;
import com.cydato.core.storage.tiered.TieredStorageConfig;
import com.cydato.core.storage.tiered.TieredStorageManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node's tiered storage, on when {@code tiered.storage.enabled} is true: the configured object
 * store client; a {@link SegmentOffloader} fed with the log's sealed segments that the
 * {@link TierLifecyclePolicy} puts past HOT; a {@link TieredStorageManager} over a {@link RemoteSegmentReader} and a
 * {@link SegmentCache}, which serves the router's reads below the local log; the
 * {@link ColdTierRetentionEnforcer}; and the local retention, which deletes the local copy of
 * offloaded segments last written more than {@code tiered.storage.local.retention.ms} ago.
 */
final class NodeTieredStorage implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(NodeTieredStorage.class);

    private final TieredStorageConfig config;
    private final TierLifecyclePolicy policy;
    private final DirectIOSegmentedLog eventLog;
    private final Path logDir;
    final ObjectStoreClient client;
    final SegmentOffloader offloader;
    final SegmentCache cache;
    final TieredStorageManager manager;
    final ColdTierRetentionEnforcer coldRetention;
    /**
     * One daemon thread runs every local-retention pass, so passes never overlap and the thread
     * does not keep the JVM alive; close shuts it down.
     */
    private final ScheduledExecutorService localRetention = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "tiered-local-retention");
        t.setDaemon(true);
        return t;
    });

    private NodeTieredStorage(TieredStorageConfig config, TierLifecyclePolicy policy,
                              DirectIOSegmentedLog eventLog, Path logDir) {
        this.config = config;
        this.policy = policy;
        this.eventLog = eventLog;
        this.logDir = logDir;
        client = config.createObjectStoreClient();
        offloader = new SegmentOffloader(client, config.bucket(), config.clusterPrefix(), config.compressionEnabled());
        // The offloader asks offloadCandidates for its segments rather than holding a fixed list,
        // so the candidates are recomputed from the directories on each call.
        offloader.setSegmentSource(this::offloadCandidates);
        cache = new SegmentCache(config.cacheMaxBytes());
        // The SegmentCache holds downloaded segments, so the reader keeps only the latest one.
        RemoteSegmentReader reader = new RemoteSegmentReader(client, config.bucket(), config.clusterPrefix(),
                ProtobufEventSerializer.INSTANCE, 1);
        // The cache learns which remote segment follows base from the reader's listing: the first
        // listed base greater than base, or -1 when there is none. join waits for the listing; for
        // a listing 100, 200, 300, base 200 gives 300 and base 300 gives -1.
        cache.setNextSegment((topic, partition, base) -> reader.segmentBases(topic, partition).join()
                .stream().filter(b -> b > base).findFirst().orElse(-1L));
        manager = new TieredStorageManager(eventLog, offloader, reader, config.localRetentionMs(), cache);
        coldRetention = new ColdTierRetentionEnforcer(client, config.bucket(), config.clusterPrefix(),
                config.coldRetentionMs(), config.coldRetentionCheckIntervalMs());
    }

    /**
     * Starts tiered storage when the settings turn it on (it needs the segmented log), and has the
     * router serve reads below the local log from it.
     *
     * @return the running tiered storage, or null when it is off
     */
    static NodeTieredStorage start(Properties settings, EventLog eventLog, Path logDir, ShardRouter router) {
        TieredStorageConfig config = TieredStorageConfig.fromProperties(settings);
        // With tiering off nothing is built or started, and the caller gets null instead of an
        // instance.
        if (!config.enabled()) {
            return null;
        }
        Preconditions.requireState(eventLog instanceof DirectIOSegmentedLog,
                "tiered storage needs storage.log=segmented");
        NodeTieredStorage tiered = new NodeTieredStorage(config, TierLifecyclePolicy.fromProperties(settings),
                (DirectIOSegmentedLog) eventLog, logDir);
        tiered.manager.start(config.scanIntervalMs());
        tiered.coldRetention.start();
        // With a fixed delay, the first pass runs one scan interval after start and each later
        // pass runs an interval after the previous one ends.
        tiered.localRetention.scheduleWithFixedDelay(tiered::enforceLocalRetention,
                config.scanIntervalMs(), config.scanIntervalMs(), TimeUnit.MILLISECONDS);
        router.setColdTierReader(tiered.manager::read);
        log.info("Tiered storage on {} (bucket={}, prefix={}, lifecycle={})", config.provider(),
                config.bucket(), config.clusterPrefix(), tiered.policy);
        return tiered;
    }

    /** Sealed segments (all but each partition's last) whose age puts them past HOT. */
    private List<SegmentOffloader.SegmentRef> offloadCandidates() {
        try {
            // Writes still buffered in the segments reach their files before they are read.
            eventLog.flush();
        } catch (IOException e) {
            // A failed flush skips this round: an empty list offloads nothing rather than files
            // that may lack buffered writes.
            log.warn("Flushing the log before offload failed: {}", e.getMessage());
            return List.of();
        }
        List<SegmentOffloader.SegmentRef> refs = new ArrayList<>();
        forEachPartition((topic, partition, dir, files) -> {
            // The loop stops before the last file, the segment still being written, so only sealed
            // segments are offered.
            for (int i = 0; i < files.size() - 1; i++) {
                // The lifecycle policy maps the age since last write to a tier, and any segment
                // cooler than HOT is offered; the ref carries the directory the offloader reads
                // from.
                if (policy.targetTier(ageMs(files.get(i))).isCoolerThan(TierLifecyclePolicy.Tier.HOT)) {
                    refs.add(new SegmentOffloader.SegmentRef(topic, partition, base(files.get(i)), dir));
                }
            }
        });
        return refs;
    }

    /**
     * Evicts, per partition, the leading run of offloaded segments whose local copy is older
     * than the local retention.
     */
    private void enforceLocalRetention() {
        Set<String> offloaded = offloader.getOffloadedSegments();
        forEachPartition((topic, partition, dir, files) -> {
            // Each qualifying segment moves evictBefore to the next segment's base, and the first
            // segment that is not offloaded or is too recent ends the run, so only a leading
            // prefix goes. With 100.log offloaded and old, 200.log not offloaded and 300.log last,
            // evictBefore becomes 200. The last file is never checked, which also keeps i + 1 in
            // range.
            long evictBefore = -1;
            for (int i = 0; i < files.size() - 1; i++) {
                if (!offloaded.contains(topic + "/" + partition + "/" + base(files.get(i)))
                        || ageMs(files.get(i)) < config.localRetentionMs()) {
                    break;
                }
                evictBefore = base(files.get(i + 1));
            }
            if (evictBefore > 0) {
                eventLog.evictBefore(topic, partition, evictBefore);
            }
        });
    }

    private interface PartitionSegments {
        void accept(String topic, int partition, Path dir, List<Path> logFiles);
    }

    /** Calls back with each partition's segment files ({@code <base>.log}) in offset order. */
    private void forEachPartition(PartitionSegments action) {
        for (String topic : eventLog.getTopics()) {
            for (int p = 0; p < eventLog.getPartitionCount(topic); p++) {
                Path dir = logDir.resolve(topic + "-" + p);
                // The try closes the listing stream; a directory that cannot be listed is logged
                // at debug and that partition is skipped.
                try (Stream<Path> files = Files.list(dir)) {
                    // Only .log files are passed on, sorted by Path's natural order; other files
                    // in the directory are ignored.
                    action.accept(topic, p, dir, files.filter(f -> f.getFileName().toString().endsWith(".log"))
                            .sorted().toList());
                } catch (IOException e) {
                    log.debug("No segments listed for {}/{}: {}", topic, p, e.getMessage());
                }
            }
        }
    }

    private static long base(Path logFile) {
        String name = logFile.getFileName().toString();
        // The method strips .log and parses the rest, so 300.log gives 300; a name that is not a
        // number throws NumberFormatException.
        return Long.parseLong(name.substring(0, name.length() - ".log".length()));
    }

    private static long ageMs(Path file) {
        try {
            // Age is now minus the last-modified time. An unreadable time counts as age 0, so the
            // file looks just written, which ends a local-retention run whenever the retention is
            // positive.
            return System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public void close() {
        localRetention.shutdownNow();
        coldRetention.close();
        manager.close();
        // The client is closed only when it is AutoCloseable, and a failure is logged so close
        // still finishes.
        if (client instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception e) {
                log.warn("Closing the object store client failed: {}", e.getMessage());
            }
        }
        log.info("Tiered storage stopped");
    }
}
