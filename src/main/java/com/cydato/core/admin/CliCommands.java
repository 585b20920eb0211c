/*
 * Turns results from the lineage tracker, schema store, DLQ manager, admin operations and tenant
 * cost tracker into printable text. Each static method makes one call, or a few reads, on the
 * object passed in and formats what comes back. The class holds no fields, so calls can come in
 * any order. Empty or missing results give a short message. Failures from the underlying calls,
 * such as an unknown classification name or a bad reset strategy, propagate as exceptions rather
 * than text.
 */
package com.cydato.core.admin;

import com.cydato.core.engine.DlqManager;
import com.cydato.core.governance.DataClassification;
import com.cydato.core.governance.LineageTracker;
import com.cydato.core.governance.TenantCostTracker;
import com.cydato.core.schema.RegisteredSchema;
import com.cydato.core.schema.SchemaStore;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CLI command implementations for all lineage, schema, DLQ, admin, and cost
 * operations.
 *
 * <p>All commands return formatted string output.
 */
public final class CliCommands {

    // ── 1. Lineage CLI ──────────────────────────────────────────────────

    /**
     * Display the complete data lineage graph.
     */
    public static String lineage(LineageTracker tracker) {
        Map<String, Object> graph = tracker.getLineageGraph();
        // The graph is an untyped map, so the topic list is cast unchecked. A missing "topics" key
        // gives null, and then only the header line is printed.
        List<Map<String, Object>> topics = (List<Map<String, Object>>) graph.get("topics");

        StringBuilder sb = new StringBuilder();
        sb.append("=== Data Lineage (" + graph.get("totalTopics") + " topics) ===\n\n");

        if (topics != null) {
            for (var t : topics) {
                sb.append("  ").append(t.get("topic"));
                sb.append(" [").append(t.get("classification")).append("]");

                // Each producer and consumer entry is itself a map, and only its "id" value is
                // printed, with a space after each one.
                List<Map<String, String>> producers =
                        (List<Map<String, String>>) t.get("producers");
                List<Map<String, String>> consumers =
                        (List<Map<String, String>>) t.get("consumers");

                if (producers != null && !producers.isEmpty()) {
                    sb.append("\n    ← producers: ");
                    producers.forEach(p -> sb.append(p.get("id")).append(" "));
                }
                if (consumers != null && !consumers.isEmpty()) {
                    sb.append("\n    → consumers: ");
                    consumers.forEach(c -> sb.append(c.get("id")).append(" "));
                }
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Set the data classification of a topic.
     */
    public static String classifyTopic(LineageTracker tracker, String topic, String level) {
        // Upper-casing makes the level case-insensitive against the enum constant names. A name
        // with no matching constant throws IllegalArgumentException, and a null level throws
        // NullPointerException.
        DataClassification classification = DataClassification.valueOf(level.toUpperCase());
        tracker.classifyTopic(topic, classification);
        return "Topic '" + topic + "' classified as " + classification
                + " (audit=" + classification.requiresAudit()
                + ", encryption=" + classification.requiresEncryption() + ")";
    }

    // ── 2. Schema Registry CLI ──────────────────────────────────────────

    /**
     * List all registered schema subjects.
     */
    public static String schemaList(SchemaStore store) {
        Set<String> subjects = store.getSubjects();
        if (subjects.isEmpty()) return "No schemas registered.";

        StringBuilder sb = new StringBuilder("=== Schema Subjects (" + subjects.size() + ") ===\n");
        for (String s : subjects) {
            // A listed subject can still have no latest schema; it is then printed without the
            // version and type suffix.
            RegisteredSchema latest = store.getLatest(s);
            sb.append("  ").append(s);
            if (latest != null) {
                sb.append(" (v").append(latest.version()).append(", ").append(latest.schemaType()).append(")");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Show the latest schema version of a subject.
     */
    public static String schemaGet(SchemaStore store, String subject) {
        RegisteredSchema latest = store.getLatest(subject);
        if (latest == null) return "Subject '" + subject + "' not found.";

        return "Subject: " + latest.subject() + "\n"
                + "Version: " + latest.version() + "\n"
                + "Type: " + latest.schemaType() + "\n"
                + "Global ID: " + latest.globalId() + "\n"
                + "Schema:\n" + latest.schema();
    }

    // ── 3. DLQ Management CLI ───────────────────────────────────────────

    /**
     * List DLQ events, optionally filtered by source topic.
     */
    public static String dlqInspect(DlqManager dlq, String filterTopic, int maxEvents) {
        List<DlqManager.DlqEntry> entries;
        // Both branches pass 0 and maxEvents; only the filtered branch narrows by source topic.
        if (filterTopic != null) {
            entries = dlq.inspectBySourceTopic(filterTopic, 0, maxEvents);
        } else {
            entries = dlq.inspect(0, maxEvents);
        }

        if (entries.isEmpty()) return "DLQ is empty.";

        // The header count comes from depth(), not from the number of rows listed below it.
        StringBuilder sb = new StringBuilder("=== DLQ (" + dlq.depth() + " events) ===\n");
        sb.append(String.format("  %-8s %-20s %-4s %-30s %s%n",
                "Offset", "Source Topic", "Part", "Error", "Time"));
        sb.append("  " + "-".repeat(90) + "\n");

        for (var e : entries) {
            // The error is cut to 30 characters by truncate so the columns stay aligned. The time
            // column prints the millisecond timestamp through Date.toString in the JVM's default
            // time zone.
            sb.append(String.format("  %-8d %-20s %-4d %-30s %s%n",
                    e.offset(), e.sourceTopic(), e.sourcePartition(),
                    truncate(e.errorMessage(), 30),
                    new Date(e.timestampMs())));
        }
        return sb.toString();
    }

    /**
     * Replay a DLQ event to its original topic.
     */
    public static String dlqReplay(DlqManager dlq, long offset) {
        boolean ok = dlq.replay(offset);
        return ok ? "Replayed DLQ event at offset " + offset + " to original topic."
                   : "Failed to replay DLQ event at offset " + offset;
    }

    /**
     * Purge DLQ events before an offset.
     */
    public static String dlqPurge(DlqManager dlq, long beforeOffset) {
        int purged = dlq.purge(beforeOffset);
        return "Purged " + purged + " DLQ events before offset " + beforeOffset;
    }

    // ── 4. Admin CLI ────────────────────────────────────────────────────

    /**
     * Reset a consumer group's offsets on a topic.
     */
    public static String resetOffsets(AdminOperations admin, String groupId, String topic, String strategy) {
        // Unknown topics, unknown strategies and unparseable to-offset numbers throw from
        // AdminOperations and are not caught here. Rows follow the map's insertion order, which is
        // ascending partition number.
        Map<Integer, Long> result = admin.resetOffsets(groupId, topic, strategy);
        StringBuilder sb = new StringBuilder("Reset offsets for group '" + groupId + "' topic '" + topic + "':\n");
        result.forEach((p, o) -> sb.append("  partition ").append(p).append(" → offset ").append(o).append("\n"));
        return sb.toString();
    }

    /**
     * Show the cluster state.
     */
    public static String describeCluster(AdminOperations admin) {
        Map<String, Object> state = admin.describeCluster();
        StringBuilder sb = new StringBuilder("=== Cluster State ===\n");
        sb.append("  Topics: ").append(state.get("topicCount")).append("\n");
        // The shard count and event total are present only when an engine has been set on
        // AdminOperations, so each line is skipped otherwise. The %,d format groups digits, so
        // 1234567 prints as 1,234,567, and it needs an integral value.
        if (state.get("shardCount") != null) {
            sb.append("  Shards: ").append(state.get("shardCount")).append("\n");
        }
        if (state.get("totalEventsProcessed") != null) {
            sb.append("  Events processed: ").append(String.format("%,d", state.get("totalEventsProcessed"))).append("\n");
        }
        return sb.toString();
    }

    // ── 5. Cost Report CLI ──────────────────────────────────────────────

    /**
     * Tenant usage and cost report.
     */
    public static String costReport(TenantCostTracker tracker) {
        List<TenantCostTracker.TenantUsageSnapshot> tenants = tracker.getAllUsage();
        if (tenants.isEmpty()) return "No tenant usage data.";

        StringBuilder sb = new StringBuilder("=== Cost Report ===\n");
        sb.append(String.format("  %-15s %12s %12s %10s %10s%n",
                "Tenant", "Events", "Storage", "CPU", "Est. Cost"));
        sb.append("  " + "-".repeat(65) + "\n");

        double totalCost = 0;
        for (var t : tenants) {
            // Storage is divided by 1024*1024 and CPU by 1000, and both are printed with %s. With
            // integral fields, 3,000,000 bytes shows as 2MB and 2,500 ms shows as 2s.
            sb.append(String.format("  %-15s %,12d %10sMB %8ss $%.4f%n",
                    t.tenantId(), t.totalEvents(),
                    t.storedBytes() / (1024 * 1024),
                    t.cpuMs() / 1000, t.estimatedCostUsd()));
            // The total adds the unrounded estimates, so it can differ from the sum of the
            // four-decimal figures shown per row.
            totalCost += t.estimatedCostUsd();
        }
        sb.append("  " + "-".repeat(65) + "\n");
        sb.append(String.format("  Total: $%.4f/month%n", totalCost));

        return sb.toString();
    }

    // ── Utilities ────────────────────────────────────────────────────────

    private static String truncate(String s, int max) {
        // A string longer than max becomes its first max-3 characters plus "...", exactly max
        // characters in all: a 40-character message becomes 27 characters plus "..." for 30. Null
        // becomes an empty string so the column still prints. max must be at least 3.
        return s != null && s.length() > max ? s.substring(0, max - 3) + "..." : s != null ? s : "";
    }
}
