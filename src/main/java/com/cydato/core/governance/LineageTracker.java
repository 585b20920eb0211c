/*
 * Keeps an in-memory lineage record of who writes to and reads from each topic, along with topic
 * classifications, tags, agent and graph pipelines, and an append-only audit trail. Record methods
 * fill the producers and consumers maps, keyed by topic. A processor or agent is entered as a
 * consumer of its source topic and as a producer of its target, and the upstream and downstream
 * walks use that pairing to hop from topic to topic. Query methods only read these maps, and the
 * two graph methods render them as nested maps and lists. All state lives in concurrent maps and a
 * copy-on-write list.
 */
package com.cydato.core.governance;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LineageTracker {

    private static final Logger log = LoggerFactory.getLogger(LineageTracker.class);

    /**
     * Topic to the set of nodes writing to it. Nodes are deduplicated by record equality (id and
     * type), so one id can appear twice under different types.
     */
    private final Map<String, Set<LineageNode>> producers = new ConcurrentHashMap<>();
    /**
     * Topic to the set of nodes reading from it, deduplicated the same way as producers.
     */
    private final Map<String, Set<LineageNode>> consumers = new ConcurrentHashMap<>();
    /**
     * Holds only explicitly classified topics; getClassification reports any other topic as
     * PUBLIC.
     */
    private final Map<String, DataClassification> topicClassifications = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> topicTags = new ConcurrentHashMap<>();
    /**
     * Every record method except tagTopic appends here. A graph execution appends one entry per
     * agent plus one GRAPH_EXECUTE entry.
     */
    private final List<LineageEvent> events = new CopyOnWriteArrayList<>();

    public void recordProduce(String producerId, String topic) {
        producers.computeIfAbsent(topic, k -> ConcurrentHashMap.newKeySet())
                .add(new LineageNode(producerId, LineageNodeType.PRODUCER));
        events.add(new LineageEvent(LineageEventType.PRODUCE, producerId, topic, Instant.now()));
    }

    public void recordConsume(String consumerId, String topic) {
        consumers.computeIfAbsent(topic, k -> ConcurrentHashMap.newKeySet())
                .add(new LineageNode(consumerId, LineageNodeType.CONSUMER));
        events.add(new LineageEvent(LineageEventType.CONSUME, consumerId, topic, Instant.now()));
    }

    /**
     * Registers the processor as a PROCESSOR consumer of the source and a PROCESSOR producer of
     * the target. The traversals need both sides to cross from one topic to the next.
     */
    public void recordTransform(String processorId, String sourceTopic, String targetTopic) {
        consumers.computeIfAbsent(sourceTopic, k -> ConcurrentHashMap.newKeySet())
                .add(new LineageNode(processorId, LineageNodeType.PROCESSOR));
        producers.computeIfAbsent(targetTopic, k -> ConcurrentHashMap.newKeySet())
                .add(new LineageNode(processorId, LineageNodeType.PROCESSOR));
        events.add(new LineageEvent(LineageEventType.TRANSFORM, processorId,
                sourceTopic + " → " + targetTopic, Instant.now()));
    }

    /**
     * Replaces any earlier classification. It is logged and audited on every call, even when the
     * value is unchanged.
     */
    public void classifyTopic(String topic, DataClassification classification) {
        topicClassifications.put(topic, classification);
        events.add(new LineageEvent(LineageEventType.CLASSIFY, "system", topic + "=" + classification, Instant.now()));
        log.info("Topic '{}' classified as {}", topic, classification);
    }

    public void tagTopic(String topic, String tag) {
        topicTags.computeIfAbsent(topic, k -> ConcurrentHashMap.newKeySet()).add(tag);
    }

    public Set<LineageNode> getProducers(String topic) {
        // An unknown topic yields an empty set. For a known topic the result is a read-only view
        // of the live set, so later records show through it.
        return Collections.unmodifiableSet(producers.getOrDefault(topic, Set.of()));
    }

    public Set<LineageNode> getConsumers(String topic) {
        return Collections.unmodifiableSet(consumers.getOrDefault(topic, Set.of()));
    }

    public DataClassification getClassification(String topic) {
        return topicClassifications.getOrDefault(topic, DataClassification.PUBLIC);
    }

    public Set<String> getTags(String topic) {
        return Collections.unmodifiableSet(topicTags.getOrDefault(topic, Set.of()));
    }

    /**
     * Example: recordTransform("p", "orders", "enriched") followed by recordConsume("dash",
     * "enriched") makes this return {dash} for "orders".
     */
    public Set<LineageNode> getDownstreamConsumers(String topic) {
        Set<LineageNode> result = new LinkedHashSet<>();
        Set<String> visited = new HashSet<>();
        collectDownstream(topic, result, visited);
        return result;
    }

    private void collectDownstream(String topic, Set<LineageNode> result, Set<String> visited) {
        // Each topic is expanded only once per call. This also ends cycles such as a processor
        // that writes back into its own source topic.
        if (!visited.add(topic)) return;
        Set<LineageNode> directConsumers = consumers.getOrDefault(topic, Set.of());
        for (LineageNode node : directConsumers) {
            // Only CONSUMER nodes are collected and only PROCESSOR nodes are followed; AGENT and
            // AGENT_GRAPH entries here are neither.
            if (node.type() == LineageNodeType.CONSUMER) {
                result.add(node);
            } else if (node.type() == LineageNodeType.PROCESSOR) {
                // Find topics this processor writes to
                for (var entry : producers.entrySet()) {
                    // A match needs the same id and the PROCESSOR type. Every producer entry is
                    // scanned for each processor met.
                    if (entry.getValue().contains(node)) {
                        collectDownstream(entry.getKey(), result, visited);
                    }
                }
            }
        }
    }

    public Set<LineageNode> getUpstreamProducers(String topic) {
        Set<LineageNode> result = new LinkedHashSet<>();
        Set<String> visited = new HashSet<>();
        collectUpstream(topic, result, visited);
        return result;
    }

    private void collectUpstream(String topic, Set<LineageNode> result, Set<String> visited) {
        // Mirrors collectDownstream in reverse, walking from a topic back through processors to
        // the topics they read.
        if (!visited.add(topic)) return;
        Set<LineageNode> directProducers = producers.getOrDefault(topic, Set.of());
        for (LineageNode node : directProducers) {
            // Only PRODUCER nodes are collected, and only PROCESSOR nodes lead further up through
            // the consumers map.
            if (node.type() == LineageNodeType.PRODUCER) {
                result.add(node);
            } else if (node.type() == LineageNodeType.PROCESSOR) {
                for (var entry : consumers.entrySet()) {
                    if (entry.getValue().contains(node)) {
                        collectUpstream(entry.getKey(), result, visited);
                    }
                }
            }
        }
    }

    /**
     * Returns topic names sorted, from explicit classifications only. Unclassified topics are not
     * returned for PUBLIC, even though getClassification reports them as PUBLIC.
     */
    public List<String> getTopicsByClassification(DataClassification classification) {
        return topicClassifications.entrySet().stream()
                .filter(e -> e.getValue() == classification)
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }

    public List<String> getTopicsByTag(String tag) {
        return topicTags.entrySet().stream()
                .filter(e -> e.getValue().contains(tag))
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }

    /**
     * Covers the sorted union of topics that have producers or consumers. A topic that is only
     * classified or tagged is left out.
     */
    public Map<String, Object> getLineageGraph() {
        Map<String, Object> graph = new LinkedHashMap<>();
        Set<String> allTopics = new TreeSet<>();
        allTopics.addAll(producers.keySet());
        allTopics.addAll(consumers.keySet());

        List<Map<String, Object>> nodes = new ArrayList<>();
        for (String topic : allTopics) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("topic", topic);
            node.put("classification", getClassification(topic).name());
            node.put("tags", new ArrayList<>(getTags(topic)));
            // Each node is rendered as an id/type map, in set iteration order.
            node.put("producers", getProducers(topic).stream()
                    .map(n -> Map.of("id", n.id(), "type", n.type().name())).toList());
            node.put("consumers", getConsumers(topic).stream()
                    .map(n -> Map.of("id", n.id(), "type", n.type().name())).toList());
            nodes.add(node);
        }
        graph.put("topics", nodes);
        graph.put("totalTopics", allTopics.size());
        // Counts audit entries, not messages produced.
        graph.put("totalEvents", events.size());
        return graph;
    }

    public List<LineageEvent> getAuditTrail(int maxEvents) {
        // Snapshotting first keeps size and subList on the same contents while other threads
        // append.
        List<LineageEvent> snapshot = new ArrayList<>(events);
        int size = snapshot.size();
        // With 10 events and maxEvents 3, from is 7 and the last three are returned oldest first.
        // Zero gives an empty list. A negative value makes from exceed size, and subList then
        // throws.
        int from = Math.max(0, size - maxEvents);
        // Copy so later appends don't invalidate the returned view
        return List.copyOf(snapshot.subList(from, size));
    }

    /**
     * Counts distinct topic names across both maps. Tags and classifications do not add topics.
     */
    public int getTrackedTopicCount() {
        Set<String> all = new HashSet<>();
        all.addAll(producers.keySet());
        all.addAll(consumers.keySet());
        return all.size();
    }

    /**
     * Sums set sizes per topic, so a node writing to three topics counts three times. Processor,
     * agent and graph nodes are included.
     */
    public int getTotalProducers() {
        return producers.values().stream().mapToInt(Set::size).sum();
    }

    public int getTotalConsumers() {
        return consumers.values().stream().mapToInt(Set::size).sum();
    }

    public int getAuditTrailSize() {
        return events.size();
    }

    public record LineageNode(String id, LineageNodeType type) {}

    public enum LineageNodeType { PRODUCER, CONSUMER, PROCESSOR, AGENT, AGENT_GRAPH }

    public record LineageEvent(LineageEventType type, String actorId, String detail, Instant timestamp) {}

    public enum LineageEventType { PRODUCE, CONSUME, TRANSFORM, CLASSIFY, AGENT_PROCESS, GRAPH_EXECUTE }

    // ===== Agent & Agent Graph Lineage =====

    /** Input topics each agent reads from */
    private final Map<String, Set<String>> agentInputTopics = new ConcurrentHashMap<>();
    /** Output topics each agent writes to */
    private final Map<String, Set<String>> agentOutputTopics = new ConcurrentHashMap<>();
    /** Graph execution pipelines: graphId → ordered agent IDs */
    private final Map<String, List<String>> graphPipelines = new ConcurrentHashMap<>();
    /** Topics used by each graph */
    private final Map<String, Set<String>> graphTopics = new ConcurrentHashMap<>();

    /**
     * Record that an agent has processed an event from the input topic
     * and written to the output topic. Auto-registers the agent as a lineage node.
     */
    public void recordAgentProcess(String agentId, String inputTopic, String outputTopic) {
        // The same node value goes into both maps. A null input or output skips that side, and the
        // audit detail shows "*" in its place.
        LineageNode agentNode = new LineageNode(agentId, LineageNodeType.AGENT);

        // Agent consumes from input topic
        if (inputTopic != null) {
            consumers.computeIfAbsent(inputTopic, k -> ConcurrentHashMap.newKeySet()).add(agentNode);
            agentInputTopics.computeIfAbsent(agentId, k -> ConcurrentHashMap.newKeySet()).add(inputTopic);
        }

        // Agent produces to output topic
        if (outputTopic != null) {
            producers.computeIfAbsent(outputTopic, k -> ConcurrentHashMap.newKeySet()).add(agentNode);
            agentOutputTopics.computeIfAbsent(agentId, k -> ConcurrentHashMap.newKeySet()).add(outputTopic);
        }

        // Example: recordAgentProcess("a1", null, "out") yields the detail "* → a1 → out".
        String detail = (inputTopic != null ? inputTopic : "*") + " → " + agentId + " → " +
                (outputTopic != null ? outputTopic : "*");
        events.add(new LineageEvent(LineageEventType.AGENT_PROCESS, agentId, detail, Instant.now()));
    }

    /**
     * Record an agent graph execution — tracks the full pipeline.
     * Agent i reads from topics[i] and writes to topics[i + 1] where those exist.
     */
    public void recordGraphExecution(String graphId, List<String> agentIds, List<String> topics) {
        // The pipeline for graphId is replaced on each call, while graphTopics keeps accumulating
        // topics across executions.
        graphPipelines.put(graphId, List.copyOf(agentIds));
        graphTopics.computeIfAbsent(graphId, k -> ConcurrentHashMap.newKeySet()).addAll(topics);

        // Auto-link agents to topics
        for (int i = 0; i < agentIds.size(); i++) {
            String agentId = agentIds.get(i);
            String inputTopic = i < topics.size() ? topics.get(i) : null;
            String outputTopic = (i + 1) < topics.size() ? topics.get(i + 1) : null;
            recordAgentProcess(agentId, inputTopic, outputTopic);
        }

        // Register graph node
        LineageNode graphNode = new LineageNode(graphId, LineageNodeType.AGENT_GRAPH);
        // The graph node becomes both producer and consumer of every listed topic. The traversals
        // neither collect nor follow AGENT_GRAPH nodes, so it shows up only in direct lookups,
        // counts and the graph view.
        for (String topic : topics) {
            producers.computeIfAbsent(topic, k -> ConcurrentHashMap.newKeySet()).add(graphNode);
            consumers.computeIfAbsent(topic, k -> ConcurrentHashMap.newKeySet()).add(graphNode);
        }

        events.add(new LineageEvent(LineageEventType.GRAPH_EXECUTE, graphId,
                "agents=" + agentIds + " topics=" + topics, Instant.now()));
    }

    /** Get the ordered pipeline for a graph */
    public List<String> getGraphPipeline(String graphId) {
        // Returns the immutable copy stored by recordGraphExecution, or an empty list for an
        // unknown id.
        return graphPipelines.getOrDefault(graphId, List.of());
    }

    /** Get topics an agent reads from */
    public Set<String> getAgentInputTopics(String agentId) {
        return Collections.unmodifiableSet(agentInputTopics.getOrDefault(agentId, Set.of()));
    }

    /** Get topics an agent writes to */
    public Set<String> getAgentOutputTopics(String agentId) {
        return Collections.unmodifiableSet(agentOutputTopics.getOrDefault(agentId, Set.of()));
    }

    /** Get all graph IDs tracked */
    public Set<String> getGraphIds() {
        return Collections.unmodifiableSet(graphPipelines.keySet());
    }

    /** Build full agent + graph lineage graph */
    public Map<String, Object> getAgentLineageGraph() {
        Map<String, Object> graph = new LinkedHashMap<>();

        List<Map<String, Object>> agents = new ArrayList<>();
        // Agents are the sorted union of both agent maps. Graphs below follow the concurrent map's
        // iteration order and are not sorted.
        Set<String> allAgents = new TreeSet<>();
        allAgents.addAll(agentInputTopics.keySet());
        allAgents.addAll(agentOutputTopics.keySet());

        for (String agentId : allAgents) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("agentId", agentId);
            a.put("inputTopics", new ArrayList<>(getAgentInputTopics(agentId)));
            a.put("outputTopics", new ArrayList<>(getAgentOutputTopics(agentId)));
            agents.add(a);
        }
        graph.put("agents", agents);

        List<Map<String, Object>> graphs = new ArrayList<>();
        for (var entry : graphPipelines.entrySet()) {
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("graphId", entry.getKey());
            g.put("pipeline", entry.getValue());
            g.put("topics", new ArrayList<>(graphTopics.getOrDefault(entry.getKey(), Set.of())));
            graphs.add(g);
        }
        graph.put("graphs", graphs);
        graph.put("totalAgents", allAgents.size());
        graph.put("totalGraphs", graphPipelines.size());
        return graph;
    }
}
