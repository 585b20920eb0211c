package com.cydato.core.partition;

import com.cydato.common.util.Preconditions;
import com.cydato.core.engine.EventLog;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatic partition scaler for StreamFlow topics.
 *
 * <p>Periodically evaluates all topics configured for auto-scaling against
 * their {@link AutoScalePolicy} and adjusts partition counts according to the
 * policy's decision. Under-utilization is tracked per topic with a timestamp
 * that is passed to the policy.</p>
 *
 * <h3>Usage</h3>
 * <pre>
 * AutoPartitionManager manager = new AutoPartitionManager(
 *     eventLog, metricsCollector, AutoScalePolicy.defaults());
 *
 * // Opt-in per topic
 * manager.enableAutoScale("my-topic");
 *
 * // Start background evaluation (every 60 seconds)
 * manager.start(60_000);
 *
 * // ... later ...
 * manager.stop();
 * </pre>
 *
 * <p>The background evaluation loop runs on a single-threaded scheduled
 * executor.</p>
 */
public class AutoPartitionManager {

    private static final Logger log = LoggerFactory.getLogger(AutoPartitionManager.class);

    /**
     * Action applied when the auto-scaler decides to change a topic's partition
     * count. When none is set, {@code updateTopic} on the event log is used.
     */
    @FunctionalInterface
    public interface PartitionScaleAction {
        /**
         * A throw from here is caught and logged by executeScale; the topic's last-scale time and
         * scale history are then left untouched.
         */
        void scale(String topic, int newCount) throws Exception;
    }

    /**
     * Counts how many partitions of a topic this node currently owns, so that
     * metrics can be normalized to this node's ownership.
     */
    @FunctionalInterface
    public interface OwnedPartitionCounter {
        /**
         * A result of zero or less, or one at or above totalPartitions, leaves the metrics
         * unscaled.
         */
        int ownedPartitions(String topic, int totalPartitions);
    }

    /**
     * Returns a view of {@code metrics} whose throughput is scaled by
     * {@code partitionCount / owned}. Skips the rescale when ownership is
     * unknown (≤0) or already total (≥ partitionCount), leaving metrics
     * unchanged.
     */
    static TopicMetricsCollector.TopicMetrics normalizeForOwnership(
            TopicMetricsCollector.TopicMetrics m, int owned) {
        // Only throughput changes; counts, empty partitions, average and skew are passed through
        // as they are. Example: 8 partitions, 2 owned, 100/s locally becomes 400/s.
        if (owned <= 0 || owned >= m.partitionCount()) return m;
        double scaled = m.throughputPerSecond() * m.partitionCount() / owned;
        return new TopicMetricsCollector.TopicMetrics(
                m.topic(), m.partitionCount(), scaled, m.totalMessages(),
                m.emptyPartitions(), m.avgMessagesPerPartition(), m.partitionSkew());
    }

    private final EventLog eventLog;
    private final TopicMetricsCollector metricsCollector;
    private final AutoScalePolicy defaultPolicy;
    private final Map<String, AutoScalePolicy> topicPolicies = new ConcurrentHashMap<>();
    private final Set<String> enabledTopics = ConcurrentHashMap.newKeySet();
    /**
     * Written only after a scale action completes without throwing; an absent entry is passed to
     * the policy as 0.
     */
    private final Map<String, Long> lastScaleAction = new ConcurrentHashMap<>();
    /**
     * Holds the first pass that reported UNDER_UTILIZED. It is cleared by a NO_OP pass, a
     * successful scale or disableAutoScale, and an absent entry is passed as 0.
     */
    private final Map<String, Long> underUtilizedSince = new ConcurrentHashMap<>();
    private ScheduledExecutorService scheduler;
    private volatile boolean running;
    private volatile PartitionScaleAction scaleAction;
    /**
     * Defaults to true, so scale-down is allowed until it is turned off.
     */
    private volatile boolean scaleDownEnabled = true;
    private volatile OwnedPartitionCounter ownedPartitionCounter;
    private volatile BooleanSupplier stabilityGate;

    /** Set the action used to apply scale decisions. */
    public void setScaleAction(PartitionScaleAction action) {
        this.scaleAction = action;
    }

    /** Enable or disable scale-down (scale-up is always allowed). */
    public void setScaleDownEnabled(boolean enabled) {
        this.scaleDownEnabled = enabled;
    }

    /** Wire the per-node owned-partition counter. */
    public void setOwnedPartitionCounter(OwnedPartitionCounter counter) {
        this.ownedPartitionCounter = counter;
    }

    /** Last time (ms) the "stability-gate skipped" WARN was emitted (rate-limiter). */
    private final AtomicLong gateSkipLogLastMs =
            new AtomicLong();

    /**
     * Set a gate consulted <em>before each evaluation pass</em>. Return
     * {@code false} to skip the pass entirely, e.g. while the cluster is not
     * yet stable.
     */
    public void setStabilityGate(BooleanSupplier gate) {
        // A null gate means every pass runs. The gate is read once at the start of each pass.
        this.stabilityGate = gate;
    }

    /**
     * Creates a new AutoPartitionManager.
     *
     * @param eventLog         the event log for topic metadata access
     * @param metricsCollector the metrics collector for topic metrics
     */
    public AutoPartitionManager(EventLog eventLog, TopicMetricsCollector metricsCollector) {
        this(eventLog, metricsCollector, AutoScalePolicy.defaults());
    }

    /**
     * Creates a new AutoPartitionManager with a custom default policy.
     *
     * @param eventLog         the event log for topic metadata access
     * @param metricsCollector the metrics collector for topic metrics
     * @param defaultPolicy    the default scaling policy
     */
    public AutoPartitionManager(EventLog eventLog, TopicMetricsCollector metricsCollector,
                                AutoScalePolicy defaultPolicy) {
        this.eventLog = Preconditions.requireNonNull(eventLog, "eventLog");
        this.metricsCollector = Preconditions.requireNonNull(metricsCollector, "metricsCollector");
        this.defaultPolicy = Preconditions.requireNonNull(defaultPolicy, "defaultPolicy");
    }

    /**
     * Enables automatic partition scaling for a topic using the default policy.
     *
     * @param topic the topic name
     */
    public void enableAutoScale(String topic) {
        Preconditions.requireNonBlank(topic, "topic");
        // A custom policy set earlier for this topic stays in topicPolicies and keeps applying.
        enabledTopics.add(topic);
        log.info("Auto-scaling enabled for topic '{}'", topic);
    }

    /**
     * Enables automatic partition scaling for a topic with a custom policy.
     *
     * @param topic  the topic name
     * @param policy the scaling policy
     */
    public void enableAutoScale(String topic, AutoScalePolicy policy) {
        Preconditions.requireNonBlank(topic, "topic");
        Preconditions.requireNonNull(policy, "policy");
        enabledTopics.add(topic);
        topicPolicies.put(topic, policy);
        log.info("Auto-scaling enabled for topic '{}' with custom policy", topic);
    }

    /**
     * Disables automatic partition scaling for a topic.
     *
     * @param topic the topic name
     */
    public void disableAutoScale(String topic) {
        // Last-scale times and paused state are kept, so re-enabling the topic resumes with its
        // previous cooldown timestamp.
        enabledTopics.remove(topic);
        topicPolicies.remove(topic);
        underUtilizedSince.remove(topic);
        log.info("Auto-scaling disabled for topic '{}'", topic);
    }

    /**
     * Returns true if automatic partition scaling is enabled for the given topic.
     *
     * @param topic the topic name
     * @return true if auto-scaling is enabled
     */
    public boolean isAutoScaleEnabled(String topic) {
        return enabledTopics.contains(topic);
    }

    /**
     * Starts the background evaluation loop.
     *
     * @param intervalMs the evaluation interval in milliseconds
     */
    public void start(long intervalMs) {
        // A repeated start while running is ignored, so the interval of the first call stays in
        // effect.
        if (running) {
            log.warn("AutoPartitionManager already running");
            return;
        }

        Preconditions.requireNonNegative(intervalMs, "intervalMs");

        // A daemon thread, so a running evaluator does not keep the JVM alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "auto-partition-manager");
            t.setDaemon(true);
            return t;
        });

        running = true;
        // The first pass runs after one full interval. The single thread means passes never
        // overlap. An exception escaping evaluateAll, such as one thrown by the stability gate,
        // cancels every later run; per-topic errors are caught inside.
        scheduler.scheduleAtFixedRate(this::evaluateAll, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        log.info("AutoPartitionManager started with {}ms evaluation interval", intervalMs);
    }

    /**
     * Stops the background evaluation loop.
     */
    public void stop() {
        // Cleared first, then an in-progress pass gets up to 5 seconds to finish before it is
        // interrupted.
        running = false;
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
        log.info("AutoPartitionManager stopped");
    }

    /**
     * Evaluates all enabled topics and applies scaling decisions as needed.
     * Skips the whole pass while the {@link #setStabilityGate stability gate}
     * reports the cluster as not stable.
     */
    public void evaluateAll() {
        // The gate is read once, so a concurrent setter cannot swap it between the null check and
        // the call.
        BooleanSupplier gate = stabilityGate;
        if (gate != null && !gate.getAsBoolean()) {
            long now = System.currentTimeMillis();
            // The timestamp starts at 0, so the first skipped pass always logs. The
            // compare-and-set lets only one thread log within each 30-second window.
            long last = gateSkipLogLastMs.get();
            // Rate-limit: at most one WARN per 30s
            if (now - last >= 30_000 && gateSkipLogLastMs.compareAndSet(last, now)) {
                log.warn("Auto-scale evaluation SKIPPED: cluster not stable (failover / restart in progress)");
            }
            return;
        }
        // Iteration over a concurrent key set is weakly consistent, so evaluateTopic may remove a
        // topic during the loop without a ConcurrentModificationException.
        for (String topic : enabledTopics) {
            try {
                evaluateTopic(topic);
            } catch (Exception e) {
                log.error("Error evaluating auto-scale for topic '{}': {}", topic, e.getMessage(), e);
            }
        }
    }

    /**
     * Evaluates a single topic for scaling. Exposed for testing and manual triggering.
     *
     * @param topic the topic name
     * @return the scaling decision made
     */
    public AutoScalePolicy.ScaleDecision evaluateTopic(String topic) {
        // Guard against scaling deleted topics
        if (!eventLog.topicExists(topic)) {
            log.debug("Topic '{}' no longer exists, skipping auto-scale", topic);
            // Only the enabled flag is dropped; the topic's policy and timestamps stay in their
            // maps.
            enabledTopics.remove(topic);
            return AutoScalePolicy.ScaleDecision.NO_OP;
        }

        TopicMetricsCollector.TopicMetrics metrics = metricsCollector.snapshot(topic);
        if (metrics == null) {
            // Without a snapshot the pass returns early and the under-utilization timestamp is
            // left untouched.
            return AutoScalePolicy.ScaleDecision.NO_OP;
        }

        // Normalize metrics to this node's share of the topic's partitions.
        OwnedPartitionCounter counter = ownedPartitionCounter;
        if (counter != null) {
            // The counter field is read once, so a concurrent setter cannot change it between the
            // null check and the call.
            metrics = normalizeForOwnership(metrics,
                    counter.ownedPartitions(topic, metrics.partitionCount()));
        }

        AutoScalePolicy policy = topicPolicies.getOrDefault(topic, defaultPolicy);
        // A value of 0 means no scale action has been recorded for this topic.
        long lastAction = lastScaleAction.getOrDefault(topic, 0L);
        long underSince = underUtilizedSince.getOrDefault(topic, 0L);
        long now = System.currentTimeMillis();

        AutoScalePolicy.ScaleDecision decision = policy.evaluate(metrics, lastAction, underSince, now);

        switch (decision.action()) {
            case SCALE_UP -> executeScale(topic, decision);
            case SCALE_DOWN -> executeScale(topic, decision);
            case UNDER_UTILIZED -> {
                // putIfAbsent keeps the earliest time, so the duration grows across passes:
                // flagged at 1000 and again at 61000, the entry still reads 1000.
                underUtilizedSince.putIfAbsent(topic, now);
                log.debug("Topic '{}' under-utilized since {}", topic, underUtilizedSince.get(topic));
            }
            case NO_OP -> {
                // Any NO_OP pass restarts under-utilization tracking from scratch.
                underUtilizedSince.remove(topic);
            }
        }

        // The policy's decision is returned even when executeScale skipped or failed it.
        return decision;
    }

    private void executeScale(String topic, AutoScalePolicy.ScaleDecision decision) {
        // Guards run in the order pause, scale-down, hard cap; the first one that matches returns
        // without recording anything.
        if (pausedTopics.contains(topic)) {
            log.info("Auto-scale PAUSED for topic '{}', skipping {} -> {}",
                topic, decision.fromPartitions(), decision.toPartitions());
            return;
        }

        // Scale-down guard: skip any decrease while scale-down is disabled.
        if (!scaleDownEnabled && decision.toPartitions() < decision.fromPartitions()) {
            // The guard compares partition counts, not the action, so a manual decrease labelled
            // SCALE_UP is also blocked.
            log.debug("Auto-scale SCALE_DOWN skipped for '{}' ({} -> {}): scale-down disabled",
                    topic, decision.fromPartitions(), decision.toPartitions());
            return;
        }

        // Runaway guard: refuse any target above the policy's maxPartitions.
        int hardMax = topicPolicies.getOrDefault(topic, defaultPolicy).getMaxPartitions();
        // The cap comes from the topic's policy or the default and also applies to manualScale.
        if (decision.toPartitions() > hardMax) {
            log.error("Auto-scale REFUSED for '{}' ({} -> {}): target exceeds hard cap {} (runaway guard)",
                    topic, decision.fromPartitions(), decision.toPartitions(), hardMax);
            return;
        }

        log.info("Auto-scaling topic '{}': {} -> {} partitions (reason: {})",
            topic, decision.fromPartitions(), decision.toPartitions(), decision.reason());

        try {
            // Read once, so a concurrent setter cannot change the action mid-call.
            PartitionScaleAction action = scaleAction;
            if (action != null) {
                action.scale(topic, decision.toPartitions());
            } else {
                eventLog.updateTopic(topic, decision.toPartitions());
            }

            // The timestamp, cleared under-utilization and history entry are written only after
            // the scale action returns without throwing.
            lastScaleAction.put(topic, System.currentTimeMillis());
            underUtilizedSince.remove(topic);
            // Record in scale history
            scaleHistory.add(new ScaleEvent(
                topic, decision.fromPartitions(), decision.toPartitions(),
                decision.reason(), System.currentTimeMillis()));
            // Trigger consumer rebalance for the topic so new partitions are assigned
            if (consumerGroupManager != null) {
                // A throw here is caught below, after the timestamp and history entry have already
                // been written.
                consumerGroupManager.registerTopicPartitions(topic, decision.toPartitions());
                // registerTopicPartitions only records the count; each group of the topic is
                // rebalanced here so its members are assigned the new partitions.
                ConsumerGroupManager groups = consumerGroupManager;
                groups.getAllGroups().forEach((groupId, topics) -> {
                    if (topics.contains(topic)) {
                        groups.get(groupId, topic).filter(g -> g.consumerCount() > 0)
                                .ifPresent(g -> g.rebalance(decision.toPartitions()));
                    }
                });
                log.info("Triggered consumer rebalance for topic '{}' (new partitions={})",
                    topic, decision.toPartitions());
            }
            log.info("Auto-scale complete for topic '{}': now at {} partitions",
                topic, decision.toPartitions());
        } catch (Exception e) {
            log.error("Auto-scale failed for topic '{}': {}", topic, e.getMessage(), e);
        }
    }

    private final Set<String> pausedTopics = ConcurrentHashMap.newKeySet();

    /** Pause auto-scaling for a topic (manual intervention period). */
    public void pauseAutoScale(String topic) { pausedTopics.add(topic); }

    /** Resume auto-scaling for a topic. */
    public void resumeAutoScale(String topic) { pausedTopics.remove(topic); }

    /** Manually scale a topic to a specific partition count. */
    public void manualScale(String topic, int partitions) {
        // Always labelled SCALE_UP whatever the direction, using the current count as the starting
        // point. Pause, scale-down and hard-cap guards still apply.
        executeScale(topic, new AutoScalePolicy.ScaleDecision(AutoScalePolicy.ScaleAction.SCALE_UP,
            eventLog.getPartitionCount(topic), partitions, "manual override"));
    }

    // Audit trail: recent scale events
    private final ConcurrentLinkedDeque<ScaleEvent> scaleHistory =
        new ConcurrentLinkedDeque<>();
    /**
     * A null manager means no rebalance is triggered after a scale.
     */
    private volatile ConsumerGroupManager consumerGroupManager;

    /**
     * Returns recent scale events (newest first, capped at maxEntries).
     */
    public List<ScaleEvent> getScaleHistory(int maxEntries) {
        // Works on a sorted copy, newest first. A negative maxEntries makes Stream.limit throw an
        // IllegalArgumentException.
        return scaleHistory.stream()
            .sorted(Comparator.comparingLong(ScaleEvent::timestampMs).reversed())
            .limit(maxEntries)
            .toList();
    }

    /**
     * Record of a single auto-scale action.
     */
    public record ScaleEvent(
        String topic,
        int fromPartitions,
        int toPartitions,
        String reason,
        long timestampMs
    ) {}

    /**
     * Sets the consumer group manager for triggering rebalances on scale events.
     */
    public void setConsumerGroupManager(ConsumerGroupManager mgr) {
        this.consumerGroupManager = mgr;
    }

    /**
     * Returns true if the background loop is running.
     *
     * @return true if running
     */
    public boolean isRunning() {
        // Set to true by start and to false by stop.
        return running;
    }
}
