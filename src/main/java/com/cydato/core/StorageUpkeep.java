/*
 * Sets up and runs a node's storage maintenance from its settings. The constructor builds the
 * default and per-topic retention, collects per-topic configs by scanning the setting keys, reads
 * the compaction interval and, for a segmented log with the WAL on, replays and attaches the
 * write-ahead log. start applies the collected configs to topics that already exist, starts
 * retention and schedules compaction; applyTopicConfig serves topics created later. close must run
 * before the log closes.
 */
package com.cydato.core;

import com.cydato.common.config.RetentionPolicy;
import com.cydato.common.config.StreamFlowConfig;
import com.cydato.core.engine.EventLog;
import com.cydato.core.engine.TopicConfig;
import com.cydato.core.storage.DirectIOSegmentedLog;
import com.cydato.core.storage.RetentionEnforcer;
import com.cydato.core.storage.WriteAheadLog;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node's storage upkeep, from its settings: retention ({@link RetentionEnforcer} with a
 * {@link RetentionPolicy} and per-topic overrides), per-topic configs
 * ({@link TopicConfig#fromProperties}, applied when a named topic is created or found at start),
 * periodic compaction, and the optional write-ahead log, whose uncommitted entries are applied
 * before the node takes writes.
 *
 * <p>Settings: {@code storage.retention.ms}, {@code storage.retention.bytes} ({@code <= 0}: no
 * limit), {@code storage.retention.check.interval.ms}, {@code storage.compaction.interval.ms}
 * ({@code <= 0}: off), {@code storage.wal.enabled}, {@code storage.wal.dir},
 * {@code storage.wal.group.commit}; per topic {@code topic.<name>.retention.ms},
 * {@code topic.<name>.retention.bytes} and the {@link TopicConfig#fromProperties} keys.
 */
final class StorageUpkeep implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(StorageUpkeep.class);

    /** A {@code topic.<name>.<key>} setting; the name is the shortest that leaves a known key. */
    private static final Pattern TOPIC_SETTING = Pattern.compile(
            "topic\\.(.+?)\\.(validation|cleanup\\.policy|tombstone\\.retention\\.ms|retention\\.ms|retention\\.bytes)");

    private final EventLog eventLog;
    /**
     * The map holds only topics whose config is not the TopicConfig.defaults() instance; it is
     * sorted by name, so start applies them in that order.
     */
    private final Map<String, TopicConfig> topicConfigs = new TreeMap<>();
    private final RetentionEnforcer retention;
    private final long compactionIntervalMs;
    private final WriteAheadLog wal;
    /**
     * This stays null unless start finds a segmented log and a positive interval; close checks for
     * null.
     */
    private ScheduledExecutorService compaction;

    /** Builds the upkeep; with the WAL on, replays it into the log and attaches it. */
    StorageUpkeep(StreamFlowConfig config, EventLog eventLog, Path dataDir) throws IOException {
        this.eventLog = eventLog;
        Properties settings = config.getProperties();
        // A time or size of 0 means no limit; retention is checked every 300000 ms unless the
        // setting says otherwise.
        RetentionPolicy defaults = new RetentionPolicy(config.getLong("storage.retention.ms", 0),
                config.getLong("storage.retention.bytes", 0),
                config.getLong("storage.retention.check.interval.ms", 300_000));
        retention = new RetentionEnforcer(eventLog, defaults);
        // A topic named by several keys is built once, because the set holds each name only once.
        Set<String> namedTopics = new TreeSet<>();
        for (String key : settings.stringPropertyNames()) {
            Matcher m = TOPIC_SETTING.matcher(key);
            // matches() needs the whole key to fit, and the lazy name group takes the shortest
            // name that leaves a known key, so topic.orders.v2.retention.ms gives orders.v2.
            if (m.matches()) {
                namedTopics.add(m.group(1));
            }
        }
        for (String topic : namedTopics) {
            TopicConfig topicConfig = TopicConfig.fromProperties(topic, settings);
            if (topicConfig != TopicConfig.defaults()) {
                topicConfigs.put(topic, topicConfig);
            }
            String prefix = "topic." + topic + ".retention.";
            // An override needs at least one of the two keys. The missing one falls back to the
            // node default and the check interval always does, so topic.logs.retention.ms=3600000
            // alone gives 3600000 ms with the node's size limit.
            if (settings.containsKey(prefix + "ms") || settings.containsKey(prefix + "bytes")) {
                retention.setTopicRetention(topic, new RetentionPolicy(
                        config.getLong(prefix + "ms", defaults.retentionTimeMs()),
                        config.getLong(prefix + "bytes", defaults.retentionSizeBytes()),
                        defaults.checkIntervalMs()));
            }
        }
        // The interval defaults to 60000 ms; start skips compaction when it is 0 or less.
        compactionIntervalMs = config.getLong("storage.compaction.interval.ms", 60_000);
        // With any other log the WAL settings are ignored and wal stays null.
        if (eventLog instanceof DirectIOSegmentedLog segmented && config.getBoolean("storage.wal.enabled", false)) {
            wal = new WriteAheadLog(Path.of(config.getString("storage.wal.dir", dataDir.resolve("wal").toString())), 0);
            // Replay comes before attach, so the log holds the WAL's earlier entries before new
            // writes go through it; group commit defaults to 10.
            segmented.replayWal(wal);
            segmented.attachWal(wal, config.getInt("storage.wal.group.commit", 10));
        } else {
            wal = null;
        }
    }

    /** Applies the settings' config to {@code topic} when they give it one and it exists. */
    void applyTopicConfig(String topic) {
        TopicConfig topicConfig = topicConfigs.get(topic);
        // A topic without a collected config, or one that does not exist yet, is left unchanged.
        if (topicConfig != null && eventLog.topicExists(topic)) {
            eventLog.updateTopicConfig(topic, topicConfig);
        }
    }

    void start() {
        // Only topics present at start are configured here; topics created later need
        // applyTopicConfig.
        topicConfigs.keySet().forEach(this::applyTopicConfig);
        retention.start();
        if (eventLog instanceof DirectIOSegmentedLog segmented && compactionIntervalMs > 0) {
            compaction = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "log-compaction");
                t.setDaemon(true);
                return t;
            });
            // An exception escaping the task would cancel every later run.
            compaction.scheduleWithFixedDelay(() -> {
                try {
                    segmented.compactAll();
                } catch (RuntimeException e) {
                    log.error("Compaction run failed", e);
                }
            }, compactionIntervalMs, compactionIntervalMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops retention and compaction; commits and closes the WAL. Call before the log closes; a
     * write after this fails on the closed WAL.
     */
    @Override
    public void close() {
        retention.stop();
        if (compaction != null) {
            // shutdownNow interrupts a running compaction and cancels later runs; the wait is
            // capped at 30 seconds.
            compaction.shutdownNow();
            try {
                // A compaction in progress finishes before the log is closed under it.
                compaction.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            // wal is non-null only for a DirectIOSegmentedLog, so the cast holds; the log flushes
            // its WAL writes before the WAL is closed.
            if (wal != null) {
                ((DirectIOSegmentedLog) eventLog).flushWal();
                wal.close();
            }
        } catch (IOException e) {
            // A failure is logged rather than thrown, so the caller can still go on to close the
            // log.
            log.warn("Closing the write-ahead log failed: {}", e.getMessage());
        }
    }
}
