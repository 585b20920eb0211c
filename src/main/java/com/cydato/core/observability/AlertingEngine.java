package com.cydato.core.observability;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Threshold-based alerting engine for StreamFlow platform metrics.
 *
 * <p><b>Architecture Role:</b> Evaluates metric values against configurable
 * threshold rules. When a metric breaches a threshold for a sustained period
 * (defined by the rule's window), an alert fires. When the metric returns
 * to normal, the alert is resolved.</p>
 *
 * <p><b>Alert Lifecycle:</b>
 * <ol>
 *   <li>Metric value arrives → check all matching rules</li>
 *   <li>If threshold exceeded for longer than window duration → FIRE alert</li>
 *   <li>If metric returns below threshold → RESOLVE alert</li>
 * </ol>
 * </p>
 *
 * <p><b>Pre-configured rules (excerpt):</b>
 * <ul>
 *   <li>{@code consumer.lag.max > 10_000} — Consumer falling behind (WARNING)</li>
 *   <li>{@code consumer.lag.max > 100_000} — Consumer critically behind (CRITICAL)</li>
 *   <li>{@code connector.error.rate.pct > 1.0} — Elevated error rate (WARNING)</li>
 *   <li>{@code connector.error.rate.pct > 5.0} — Critical error rate (CRITICAL)</li>
 * </ul>
 * </p>
 */
public final class AlertingEngine {

    private static final Logger log = LoggerFactory.getLogger(AlertingEngine.class);

    /**
     * Defines an alert rule — a metric threshold with temporal window.
     *
     * @param id        unique rule identifier
     * @param name      human-readable rule name
     * @param metric    metric name to evaluate (e.g., "consumer.lag.max")
     * @param operator  comparison operator: "gt", "lt", "eq"
     * @param threshold threshold value for comparison
     * @param window    how long the threshold must be breached before firing
     * @param severity  alert severity: "info", "warning", "critical"
     * @param enabled   whether this rule is actively evaluated
     */
    public record AlertRule(
            String id,
            String name,
            String metric,
            String operator,
            double threshold,
            Duration window,
            String severity,
            boolean enabled) {

        /**
         * A null in any of these six fields throws NullPointerException before the operator and
         * severity checks run, so those equals calls never see null. The checks are exact and
         * case-sensitive, so "GT" or "Warning" is rejected. Threshold and window are not
         * range-checked.
         */
        public AlertRule {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(metric, "metric");
            Objects.requireNonNull(operator, "operator");
            Objects.requireNonNull(window, "window");
            Objects.requireNonNull(severity, "severity");
            if (!operator.equals("gt") && !operator.equals("lt") && !operator.equals("eq")) {
                throw new IllegalArgumentException(
                        "operator must be 'gt', 'lt', or 'eq', got: " + operator);
            }
            if (!severity.equals("info") && !severity.equals("warning") && !severity.equals("critical")) {
                throw new IllegalArgumentException(
                        "severity must be 'info', 'warning', or 'critical', got: " + severity);
            }
        }
    }

    /**
     * A fired alert — represents a threshold breach.
     *
     * @param ruleId       the rule that triggered this alert
     * @param ruleName     human-readable rule name
     * @param severity     alert severity level
     * @param currentValue the metric value that triggered the alert
     * @param threshold    the threshold that was breached
     * @param firedAt      when the alert was fired
     * @param resolved     whether the alert has been resolved
     * @param resolvedAt   when the alert was resolved (null if still active)
     */
    public record FiredAlert(
            String ruleId,
            String ruleName,
            String severity,
            double currentValue,
            double threshold,
            Instant firedAt,
            boolean resolved,
            Instant resolvedAt) {

        /**
         * Creates a new fired alert (not yet resolved).
         */
        public static FiredAlert active(String ruleId, String ruleName,
                                        String severity, double currentValue,
                                        double threshold, Instant firedAt) {
            // A new alert starts unresolved with a null resolvedAt. currentValue is the value seen
            // at firing and is not updated by later breaching evaluations while the alert stays
            // active.
            return new FiredAlert(ruleId, ruleName, severity, currentValue,
                    threshold, firedAt, false, null);
        }

        /**
         * Creates a resolved version of this alert.
         */
        public FiredAlert resolve(Instant resolvedAt) {
            // Returns a new record and leaves this one unchanged. firedAt is kept, so newest-first
            // sorting still places a resolved alert by when it fired.
            return new FiredAlert(ruleId, ruleName, severity, currentValue,
                    threshold, firedAt, true, resolvedAt);
        }
    }

    // ── Pre-configured default rules ──────────────────────────────────

    /** Default alert rules. */
    public static final List<AlertRule> DEFAULT_RULES = List.of(
            // Consumer lag alerts — detect when consumers fall behind
            new AlertRule("lag-warning", "Consumer Lag Warning",
                    "consumer.lag.max", "gt", 10_000,
                    Duration.ofMinutes(1), "warning", true),
            new AlertRule("lag-critical", "Consumer Lag Critical",
                    "consumer.lag.max", "gt", 100_000,
                    Duration.ofMinutes(1), "critical", true),

            // Error rate alerts — detect connector failures
            new AlertRule("error-rate", "High Error Rate",
                    "connector.error.rate.pct", "gt", 1.0,
                    Duration.ofMinutes(5), "warning", true),
            new AlertRule("error-critical", "Critical Error Rate",
                    "connector.error.rate.pct", "gt", 5.0,
                    Duration.ofMinutes(1), "critical", true),

            // DLQ depth — detect poison-pill accumulation
            new AlertRule("dlq-depth", "DLQ Growing",
                    "connector.dlq.depth", "gt", 100,
                    Duration.ofMinutes(5), "warning", true),

            // Backpressure — detect throughput bottlenecks
            new AlertRule("backpressure", "Backpressure High",
                    "connector.backpressure.pct", "gt", 80.0,
                    Duration.ofMinutes(1), "warning", true),

            // Disk usage — detect storage pressure
            new AlertRule("disk-usage", "Disk Usage High",
                    "node.disk.usage.pct", "gt", 85.0,
                    Duration.ofMinutes(5), "warning", true),

            // Agent latency — detect slow agent operations
            new AlertRule("agent-latency", "Agent Latency High",
                    "agent.latency.p99.ms", "gt", 5000,
                    Duration.ofMinutes(1), "warning", true),

            // Connector status — detect failed connectors
            new AlertRule("connector-down", "Connector Failed",
                    "connector.status", "lt", 0,
                    Duration.ofSeconds(30), "critical", true),

            // Replication lag — detect replication delays
            new AlertRule("replication-lag", "Replication Lag",
                    "replication.lag.ms", "gt", 5000,
                    Duration.ofMinutes(1), "warning", true));

    // ── State ─────────────────────────────────────────────────────────

    private final CopyOnWriteArrayList<AlertRule> rules;
    /**
     * Keyed by rule id. An entry exists only while the rule's metric was breaching at its last
     * evaluation, and it holds the time that breach was first seen.
     */
    private final ConcurrentHashMap<String, Instant> breachStartTimes;
    /**
     * Keyed by rule id, so each rule has at most one alert. A new firing overwrites a resolved
     * one. Resolved alerts stay here until removeRule or clearAlerts.
     */
    private final ConcurrentHashMap<String, FiredAlert> firedAlerts;

    /**
     * Creates an AlertingEngine loaded with the default rule set.
     */
    public AlertingEngine() {
        this.rules = new CopyOnWriteArrayList<>();
        this.breachStartTimes = new ConcurrentHashMap<>();
        this.firedAlerts = new ConcurrentHashMap<>();

        // Load default pre-configured rules
        this.rules.addAll(DEFAULT_RULES);
        log.info("AlertingEngine initialized with {} default rules", DEFAULT_RULES.size());
    }

    /**
     * Creates an AlertingEngine, optionally loaded with the default rules.
     *
     * @param loadDefaults if true, loads default rules; if false, starts empty
     */
    public AlertingEngine(boolean loadDefaults) {
        this.rules = new CopyOnWriteArrayList<>();
        this.breachStartTimes = new ConcurrentHashMap<>();
        this.firedAlerts = new ConcurrentHashMap<>();

        if (loadDefaults) {
            this.rules.addAll(DEFAULT_RULES);
        }
        log.info("AlertingEngine initialized with {} rules", rules.size());
    }

    // ── Evaluation ────────────────────────────────────────────────────

    /**
     * Evaluates all enabled rules against the current metric values.
     *
     * <p>For each rule whose metric is present in the map:
     * <ol>
     *   <li>Check if the threshold is breached</li>
     *   <li>Track how long it's been breached</li>
     *   <li>If breached for ≥ window → fire alert</li>
     *   <li>If no longer breached → resolve active alert</li>
     * </ol>
     * </p>
     *
     * @param currentMetrics map of metric names to current values
     */
    public void evaluate(Map<String, Double> currentMetrics) {
        Objects.requireNonNull(currentMetrics, "currentMetrics");
        // Taken once per call, so every rule in this pass uses the same instant for breach start,
        // breach duration, firing and resolution.
        Instant now = Instant.now();

        // CopyOnWriteArrayList iterates over a snapshot, so rules added or removed during this
        // loop do not affect the current pass.
        for (AlertRule rule : rules) {
            // A disabled rule is skipped entirely. Its breach timer and any active alert are
            // neither reset nor resolved.
            if (!rule.enabled()) continue;

            Double value = currentMetrics.get(rule.metric());
            // A metric missing from the map does not count as recovery. The breach timer keeps its
            // start time and an active alert stays active.
            if (value == null) continue;

            // A NaN value fails every comparison, so it counts as not breaching. It resets the
            // timer and resolves an active alert.
            boolean breaching = evaluateCondition(value, rule.operator(), rule.threshold());

            if (breaching) {
                // Track when breach started
                Instant breachStart = breachStartTimes.computeIfAbsent(rule.id(), id -> now);
                // computeIfAbsent keeps the first breach time across calls, so the duration grows
                // from the earliest breaching sample. Example: with a one-minute window and the
                // first breach at T, evaluating at T+45s gives 45s and does not fire; evaluating
                // at T+60s fires. A zero window fires on the first breaching evaluation.
                Duration breachDuration = Duration.between(breachStart, now);

                // Check if breach has persisted for the required window
                if (breachDuration.compareTo(rule.window()) >= 0) {
                    FiredAlert existing = firedAlerts.get(rule.id());

                    // Fires once per breach. While the stored alert is unresolved, nothing is
                    // replaced or logged again.
                    if (existing == null || existing.resolved()) {
                        // Fire new alert
                        FiredAlert alert = FiredAlert.active(
                                rule.id(), rule.name(), rule.severity(),
                                value, rule.threshold(), now);
                        firedAlerts.put(rule.id(), alert);
                        log.warn("ALERT FIRED: [{}] {} — {} {} {} (current: {})",
                                rule.severity().toUpperCase(),
                                rule.name(),
                                rule.metric(), rule.operator(), rule.threshold(),
                                value);
                    }
                    // Already alerting, no action needed
                }
            } else {
                // Threshold no longer breached — reset breach timer
                breachStartTimes.remove(rule.id());

                // Resolve existing alert if active
                FiredAlert existing = firedAlerts.get(rule.id());
                // Only an unresolved alert is resolved, so repeated healthy samples neither move
                // resolvedAt nor log again.
                if (existing != null && !existing.resolved()) {
                    FiredAlert resolved = existing.resolve(now);
                    firedAlerts.put(rule.id(), resolved);
                    log.info("ALERT RESOLVED: [{}] {} — metric {} no longer breaching threshold {}",
                            rule.severity().toUpperCase(),
                            rule.name(),
                            rule.metric(), rule.threshold());
                }
            }
        }
    }

    // ── Query ─────────────────────────────────────────────────────────

    /**
     * Returns all fired alerts (both active and resolved).
     *
     * @return list of fired alerts, newest first
     */
    public List<FiredAlert> getFiredAlerts() {
        List<FiredAlert> alerts = new ArrayList<>(firedAlerts.values());
        // Newest firedAt comes first. The list is a snapshot that later evaluations do not change.
        alerts.sort((a, b) -> b.firedAt().compareTo(a.firedAt()));
        return Collections.unmodifiableList(alerts);
    }

    /**
     * Returns only currently active (unresolved) alerts.
     *
     * @return list of active alerts, newest first
     */
    public List<FiredAlert> getActiveAlerts() {
        // Same filter and order as getFiredAlerts. toList returns an unmodifiable list.
        return firedAlerts.values().stream()
                .filter(a -> !a.resolved())
                .sorted((a, b) -> b.firedAt().compareTo(a.firedAt()))
                .toList();
    }

    /**
     * Returns all configured alert rules.
     *
     * @return unmodifiable list of rules
     */
    public List<AlertRule> getRules() {
        // Copied first, so the caller holds a fixed snapshot that later addRule or removeRule
        // calls do not alter.
        return Collections.unmodifiableList(new ArrayList<>(rules));
    }

    // ── Mutation ──────────────────────────────────────────────────────

    /**
     * Adds a new alert rule.
     *
     * @param rule the rule to add
     * @throws NullPointerException if rule is null
     */
    public void addRule(AlertRule rule) {
        Objects.requireNonNull(rule, "rule");
        // Remove existing rule with same ID
        rules.removeIf(r -> r.id().equals(rule.id()));
        // Removing any rule with the same id first keeps ids unique. The replacement goes to the
        // end of the evaluation order. Its breach timer and fired alert, both keyed by id, carry
        // over from the old rule.
        rules.add(rule);
        log.info("Added alert rule: id={}, metric={}, {} {} {}",
                rule.id(), rule.metric(), rule.operator(),
                rule.threshold(), rule.severity());
    }

    /**
     * Removes an alert rule by ID.
     *
     * @param ruleId the rule ID to remove
     * @return true if a rule was removed
     * @throws NullPointerException if ruleId is null
     */
    public boolean removeRule(String ruleId) {
        Objects.requireNonNull(ruleId, "ruleId");
        boolean removed = rules.removeIf(r -> r.id().equals(ruleId));
        if (removed) {
            // State is dropped only when a rule with this id actually existed.
            breachStartTimes.remove(ruleId);
            firedAlerts.remove(ruleId);
            log.info("Removed alert rule: id={}", ruleId);
        }
        return removed;
    }

    /**
     * Clears all fired alerts and breach tracking.
     */
    public void clearAlerts() {
        // Rules are kept. A breach in progress starts its window again from the next breaching
        // evaluation.
        firedAlerts.clear();
        breachStartTimes.clear();
        log.info("Cleared all fired alerts and breach tracking");
    }

    /**
     * Returns the number of configured rules.
     */
    public int ruleCount() {
        return rules.size();
    }

    /**
     * Returns the number of currently active alerts.
     */
    public int activeAlertCount() {
        return (int) firedAlerts.values().stream()
                .filter(a -> !a.resolved())
                .count();
    }

    // ── Internal ──────────────────────────────────────────────────────

    private static boolean evaluateCondition(double value, String operator, double threshold) {
        return switch (operator) {
            case "gt" -> value > threshold;
            case "lt" -> value < threshold;
            // eq uses an absolute tolerance of 0.0001. With threshold 1.0, a value of 1.00005
            // matches and 1.0002 does not.
            case "eq" -> Math.abs(value - threshold) < 0.0001;
            // Not reached for rules built through AlertRule, whose constructor accepts only these
            // three operators.
            default -> false;
        };
    }

    /**
     * Returns the time the current breach of a rule started,
     * or null if the rule is not being tracked as breaching.
     */
    Instant getBreachStartTime(String ruleId) {
        return breachStartTimes.get(ruleId);
    }

    /**
     * Pre-registers a breach start time, so that a sustained breach
     * can be simulated without waiting.
     */
    void setBreachStartTime(String ruleId, Instant time) {
        // Because evaluate uses computeIfAbsent, a time set here is kept while the metric keeps
        // breaching. Set two minutes in the past, it makes a one-minute rule fire on the next
        // breaching evaluation. A non-breaching evaluation removes it.
        breachStartTimes.put(ruleId, time);
    }
}
