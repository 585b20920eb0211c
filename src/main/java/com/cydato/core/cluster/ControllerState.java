/*
 * Keeps the controller's replicated metadata in concurrent maps and sets, with mutators that apply
 * commands and getters that return read-only views. Most mutators bump one shared epoch counter
 * after a change succeeds. Creating or resizing a topic also fills the slot directory from the
 * sorted active brokers, so brokers must be added before topics for routing entries to exist.
 * snapshot() copies the collections into a ControllerSnapshot tagged with the current epoch, and
 * restore() replaces the live state from one and resets the epoch to that version.
 */
package com.cydato.core.cluster;

import com.cydato.core.engine.TopicConfig;
import com.cydato.core.partition.MigrationCheckpoint;
import com.cydato.core.partition.SlotDirectory;
import com.cydato.core.partition.SlotRange;
import com.cydato.core.partition.SlotTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metadata state machine for the cluster controller.
 * <p>
 * Holds:
 * <ul>
 *   <li>Topic → partition count mapping and per-topic config</li>
 *   <li>Active broker set</li>
 *   <li>Slot table and slot directory</li>
 *   <li>Config key-value store</li>
 *   <li>Migration checkpoint (max 1)</li>
 *   <li>Consumer group offsets and generations</li>
 *   <li>Tenant, user and cluster metadata</li>
 *   <li>Last applied Raft log index and term</li>
 * </ul>
 */
public class ControllerState {

    private static final Logger log = LoggerFactory.getLogger(ControllerState.class);

    /**
     * Metadata version counter. Topic, broker, slot, config, tenant, user and cluster changes
     * increment it. Group offsets, group generations, the migration checkpoint and last-applied
     * position do not. restore() sets it to the snapshot version.
     */
    private final AtomicLong epoch = new AtomicLong(0);
    /**
     * Topic name to partition count; a key here is what makes topicExists, getPartitionCount and
     * updateTopic see the topic.
     */
    private final Map<String, Integer> topics = new ConcurrentHashMap<>();
    /** Per-topic config, stored only when it differs from the defaults instance. */
    private final Map<String, TopicConfig> topicConfigs = new ConcurrentHashMap<>();
    /**
     * Unordered concurrent set; populateDirectory sorts a copy before using it as replica
     * candidates.
     */
    private final Set<String> activeBrokers = ConcurrentHashMap.newKeySet();
    /**
     * Changed only by initializeSlotTable and restore; topic create, update and delete leave it
     * untouched.
     */
    private final SlotTable slotTable = new SlotTable();
    /** Slot→leader routing directory, populated on topic creation and update. */
    private final SlotDirectory slotDirectory = new SlotDirectory();
    private final Map<String, String> config = new ConcurrentHashMap<>();

    /**
     * Single checkpoint reference, null after clearMigrationCheckpoint; volatile so readers see
     * the latest save or clear without locking.
     */
    private volatile MigrationCheckpoint migrationCheckpoint;

    // Tenant metadata, keyed by tenantId (serialized JSON)
    private final Map<String, String> tenants = new ConcurrentHashMap<>();

    // User metadata, keyed by provider key (serialized JSON)
    private final Map<String, String> users = new ConcurrentHashMap<>();

    // Cluster registrations, keyed by clusterId (serialized JSON)
    private final Map<String, String> clusters = new ConcurrentHashMap<>();

    // Consumer group state
    /** Committed offsets: groupId:topic:partition → offset. */
    private final Map<String, Long> groupOffsets = new ConcurrentHashMap<>();
    /** Group metadata: groupId → generationId. */
    private final Map<String, Integer> groupGenerations = new ConcurrentHashMap<>();

    /**
     * Key is the three parts joined by colons, e.g. group "g1", topic "orders", partition 3 gives
     * "g1:orders:3". A later commit overwrites the earlier offset whether it is higher or lower,
     * and the epoch is not bumped.
     */
    public void commitGroupOffset(String groupId, String topic, int partition, long offset) {
        String key = groupId + ":" + topic + ":" + partition;
        groupOffsets.put(key, offset);
    }

    /**
     * Returns -1 when this group has never committed for the partition.
     */
    public long getGroupOffset(String groupId, String topic, int partition) {
        String key = groupId + ":" + topic + ":" + partition;
        return groupOffsets.getOrDefault(key, -1L);
    }

    /**
     * Linear scan over every committed offset. Keys starting with "groupId:" are copied with that
     * prefix stripped, so "g1:orders:3" is returned as "orders:3". The result is a new HashMap the
     * caller may modify.
     */
    public Map<String, Long> getGroupOffsets(String groupId) {
        String prefix = groupId + ":";
        Map<String, Long> result = new HashMap<>();
        for (var entry : groupOffsets.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                result.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Overwrites any earlier generation without comparing values and without bumping the epoch.
     */
    public void updateGroupGeneration(String groupId, int generationId) {
        groupGenerations.put(groupId, generationId);
    }

    /**
     * Returns 0 for a group with no recorded generation.
     */
    public int getGroupGeneration(String groupId) {
        return groupGenerations.getOrDefault(groupId, 0);
    }

    /**
     * Drops the generation and every offset key beginning with "groupId:", using the same prefix
     * rule as getGroupOffsets; the epoch is not changed.
     */
    public void removeGroup(String groupId) {
        groupGenerations.remove(groupId);
        String prefix = groupId + ":";
        groupOffsets.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /**
     * -1 means no log entry applied yet. These positions are set only by updateLastApplied and are
     * neither captured by snapshot() nor reset by restore().
     */
    private final AtomicLong lastAppliedIndex = new AtomicLong(-1);
    private final AtomicLong lastAppliedTerm = new AtomicLong(0);
    /**
     * Records the epoch value at the most recent snapshot() or restore().
     */
    private volatile long snapshotVersion = 0;

    /**
     * Snapshot containing all controller state.
     */
    public record ControllerSnapshot(
            long version,
            Map<String, Integer> topics,
            Set<String> activeBrokers,
            List<SlotRange> slotRanges,
            Map<String, String> config,
            MigrationCheckpoint migrationCheckpoint,
            Map<String, Long> groupOffsets,
            Map<String, Integer> groupGenerations,
            Map<String, String> tenants,
            Map<String, String> users,
            Map<String, String> clusters,
            List<SlotDirectory.SlotEntry> slotDirectory,
            Map<String, TopicConfig> topicConfigs
    ) {
        /** Without topicConfigs (defaults to empty). */
        public ControllerSnapshot(long version, Map<String, Integer> topics, Set<String> activeBrokers,
                                    List<SlotRange> slotRanges, Map<String, String> config,
                                    MigrationCheckpoint migrationCheckpoint, Map<String, Long> groupOffsets,
                                    Map<String, Integer> groupGenerations, Map<String, String> tenants,
                                    Map<String, String> users, Map<String, String> clusters,
                                    List<SlotDirectory.SlotEntry> slotDirectory) {
            // Supplies an empty topicConfigs map, so restoring from this snapshot leaves no
            // per-topic configs.
            this(version, topics, activeBrokers, slotRanges, config, migrationCheckpoint,
                    groupOffsets, groupGenerations, tenants, users, clusters, slotDirectory, Map.of());
        }
        /** Without slotDirectory or topicConfigs (defaults to empty). */
        public ControllerSnapshot(long version, Map<String, Integer> topics, Set<String> activeBrokers,
                                    List<SlotRange> slotRanges, Map<String, String> config,
                                    MigrationCheckpoint migrationCheckpoint, Map<String, Long> groupOffsets,
                                    Map<String, Integer> groupGenerations, Map<String, String> tenants,
                                    Map<String, String> users, Map<String, String> clusters) {
            // Supplies an empty, non-null directory list, so restore() still calls
            // slotDirectory.restore, passing it no entries.
            this(version, topics, activeBrokers, slotRanges, config, migrationCheckpoint,
                    groupOffsets, groupGenerations, tenants, users, clusters, List.of(), Map.of());
        }
        /** Without tenants, users, clusters, slot directory or topic configs. */
        public ControllerSnapshot(long version, Map<String, Integer> topics, Set<String> activeBrokers,
                                    List<SlotRange> slotRanges, Map<String, String> config,
                                    MigrationCheckpoint migrationCheckpoint, Map<String, Long> groupOffsets,
                                    Map<String, Integer> groupGenerations) {
            // Supplies empty tenant, user and cluster maps and chains to the eleven-argument
            // constructor, which adds the empty directory and configs.
            this(version, topics, activeBrokers, slotRanges, config, migrationCheckpoint,
                    groupOffsets, groupGenerations, Map.of(), Map.of(), Map.of());
        }
        /** Without group state and everything after it. */
        public ControllerSnapshot(long version, Map<String, Integer> topics, Set<String> activeBrokers,
                                    List<SlotRange> slotRanges, Map<String, String> config,
                                    MigrationCheckpoint migrationCheckpoint) {
            // Empty group offsets and generations, and empty tenants, users and clusters.
            this(version, topics, activeBrokers, slotRanges, config, migrationCheckpoint,
                    Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
        }
        /** Without migration checkpoint, group state and everything after it. */
        public ControllerSnapshot(long version, Map<String, Integer> topics, Set<String> activeBrokers,
                                    List<SlotRange> slotRanges, Map<String, String> config) {
            // Passes a null checkpoint, so restore() clears any checkpoint currently held.
            this(version, topics, activeBrokers, slotRanges, config, null,
                    Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
        }
    }

    // ── Command application ─────────────────────────────────────────────

    public boolean createTopic(String name, int partitions) {
        // Passing the shared defaults instance means no entry is added to topicConfigs.
        return createTopic(name, partitions, TopicConfig.defaults());
    }

    /**
     * Creates a topic with an optional TopicConfig; the defaults instance is not stored.
     */
    public boolean createTopic(String name, int partitions, TopicConfig tc) {
        // putIfAbsent makes creation succeed once per name; a second call returns false and leaves
        // config, directory and epoch as they were.
        if (topics.putIfAbsent(name, partitions) != null) return false;
        // Reference comparison: only the exact defaults() instance, or null, is skipped; a
        // distinct instance with equal settings is still stored.
        if (tc != null && tc != TopicConfig.defaults()) {
            topicConfigs.put(name, tc);
        }
        // With no active brokers the topic is recorded but gets no directory entries.
        populateDirectory(name, partitions);
        epoch.incrementAndGet();
        return true;
    }

    /** Returns the TopicConfig for {@code topic}, or defaults. */
    public TopicConfig getTopicConfig(String topic) {
        // Unknown topics and topics created with defaults both get the defaults instance.
        return topicConfigs.getOrDefault(topic, TopicConfig.defaults());
    }

    /**
     * Populates the {@link SlotDirectory} for the topic using the sorted
     * {@code activeBrokers} as candidates, with up to three replicas. Does
     * nothing if no broker is active.
     */
    private void populateDirectory(String topic, int partitions) {
        // Sorting gives a candidate order independent of the set's iteration order.
        var brokers = activeBrokers.stream().sorted().toList();
        if (brokers.isEmpty()) return;
        // Caps replicas at three, e.g. two active brokers give a factor of 2 and five give 3.
        int replicationFactor = Math.min(3, brokers.size());
        slotDirectory.createTopic(topic, partitions, brokers, replicationFactor);
    }

    /**
     * Moves the leadership of a partition to {@code newLeader}.
     */
    public void migrateSlotLeader(String topic, int partition, String newLeader) {
        // The epoch is bumped after the directory call returns, whatever that call changed.
        slotDirectory.migrate(topic, partition, newLeader);
        epoch.incrementAndGet();
    }

    /**
     * Begins a two-phase leader promotion towards {@code targetHW}.
     */
    public void beginSlotPromotion(String topic, int partition, String newLeader,
                                   long targetHW, String source) {
        // Epoch is bumped once for the begin phase; completeSlotPromotion bumps it again.
        slotDirectory.beginPromotion(topic, partition, newLeader, targetHW, source);
        epoch.incrementAndGet();
    }

    /** Completes a leader promotion started by {@link #beginSlotPromotion}. */
    public void completeSlotPromotion(String topic, int partition, String newLeader) {
        // Second phase of the promotion; bumps the epoch again.
        slotDirectory.completePromotion(topic, partition, newLeader);
        epoch.incrementAndGet();
    }

    /**
     * Replaces the topic's partition count.
     * Returns the OLD partition count, or -1 if the topic doesn't exist.
     * Does NOT touch the slot table.
     */
    public int updateTopic(String name, int newPartitions) {
        // replace acts only on an existing key, e.g. resizing a 4-partition topic to 8 stores 8
        // and returns 4.
        Integer old = topics.replace(name, newPartitions);
        if (old == null) return -1;
        // Rebuilds directory entries for the new count from the current active brokers.
        populateDirectory(name, newPartitions);
        epoch.incrementAndGet();
        return old;
    }

    /**
     * Removes topic metadata from controller state and bumps epoch.
     */
    public boolean deleteTopic(String name) {
        // Config and directory entries are removed, and the epoch bumped, only when the topic was
        // present.
        boolean removed = topics.remove(name) != null;
        if (removed) {
            topicConfigs.remove(name);
            slotDirectory.deleteTopic(name);
            epoch.incrementAndGet();
        }
        return removed;
    }

    public Map<String, Integer> getTopics() {
        // Read-only live view: callers see later changes but cannot modify through it.
        return Collections.unmodifiableMap(topics);
    }

    public int getPartitionCount(String topic) {
        // Returns -1 for an unknown topic.
        return topics.getOrDefault(topic, -1);
    }

    public boolean topicExists(String topic) {
        return topics.containsKey(topic);
    }

    public void addBroker(String brokerId) {
        // Set.add returns false when the id is already present.
        if (!activeBrokers.add(brokerId)) {
            // Duplicate registration: warn and leave the epoch unchanged.
            log.warn("Broker '{}' is already registered as active, skipping duplicate add", brokerId);
            return;
        }
        epoch.incrementAndGet();
    }

    public void removeBroker(String brokerId) {
        // Epoch is bumped even when the broker was not registered. Existing topics' directory
        // entries are not recomputed.
        activeBrokers.remove(brokerId);
        epoch.incrementAndGet();
    }

    public Set<String> getActiveBrokers() {
        return Collections.unmodifiableSet(activeBrokers);
    }

    public void initializeSlotTable(List<SlotRange> ranges) {
        slotTable.initialize(ranges);
        epoch.incrementAndGet();
    }

    public SlotTable getSlotTable() {
        // Returns the live table, not a copy, so callers can mutate it without bumping the epoch.
        return slotTable;
    }

    /** Live view of the leader routing directory. */
    public SlotDirectory getSlotDirectory() {
        return slotDirectory;
    }

    public void saveMigrationCheckpoint(MigrationCheckpoint checkpoint) {
        // Replaces any earlier checkpoint and does not bump the epoch.
        this.migrationCheckpoint = checkpoint;
    }

    public void clearMigrationCheckpoint() {
        this.migrationCheckpoint = null;
    }

    public MigrationCheckpoint getMigrationCheckpoint() {
        return migrationCheckpoint;
    }

    public void setConfig(String key, String value) {
        config.put(key, value);
        epoch.incrementAndGet();
    }

    public String getConfig(String key) {
        // Returns null for an absent key.
        return config.get(key);
    }

    public String getConfig(String key, String defaultValue) {
        return config.getOrDefault(key, defaultValue);
    }

    // ── Tenant management ───────────────────────────────────────────────

    public boolean createTenant(String tenantId, String json) {
        // Duplicate ids return false with the stored JSON and the epoch unchanged.
        if (tenants.putIfAbsent(tenantId, json) != null) return false;
        epoch.incrementAndGet();
        return true;
    }

    public boolean updateTenant(String tenantId, String json) {
        // replace returns null when the id is absent, so unknown tenants yield false.
        if (tenants.replace(tenantId, json) == null) return false;
        epoch.incrementAndGet();
        return true;
    }

    public boolean deleteTenant(String tenantId) {
        // Epoch moves only when a tenant was actually removed.
        boolean removed = tenants.remove(tenantId) != null;
        if (removed) epoch.incrementAndGet();
        return removed;
    }

    public Map<String, String> getTenants() {
        return Collections.unmodifiableMap(tenants);
    }

    public String getTenant(String tenantId) {
        return tenants.get(tenantId);
    }

    // ── User management ─────────────────────────────────────────────────

    public boolean registerUser(String providerKey, String json) {
        // Same create rule as tenants: duplicate keys return false.
        if (users.putIfAbsent(providerKey, json) != null) return false;
        epoch.incrementAndGet();
        return true;
    }

    public boolean updateUser(String providerKey, String json) {
        // Unknown provider keys return false without bumping the epoch.
        if (users.replace(providerKey, json) == null) return false;
        epoch.incrementAndGet();
        return true;
    }

    public Map<String, String> getUsers() {
        return Collections.unmodifiableMap(users);
    }

    public String getUser(String providerKey) {
        return users.get(providerKey);
    }

    // ── Cluster management ──────────────────────────────────────────────

    public boolean createCluster(String clusterId, String json) {
        // Duplicate cluster ids return false and leave the epoch unchanged.
        if (clusters.putIfAbsent(clusterId, json) != null) return false;
        epoch.incrementAndGet();
        return true;
    }

    public boolean updateCluster(String clusterId, String json) {
        // Only existing clusters are replaced; otherwise false.
        if (clusters.replace(clusterId, json) == null) return false;
        epoch.incrementAndGet();
        return true;
    }

    public Map<String, String> getClusters() {
        return Collections.unmodifiableMap(clusters);
    }

    public String getCluster(String clusterId) {
        return clusters.get(clusterId);
    }

    // ── State queries ───────────────────────────────────────────────────

    public long getEpoch() {
        return epoch.get();
    }

    public long getLastAppliedIndex() {
        return lastAppliedIndex.get();
    }

    public long getLastAppliedTerm() {
        return lastAppliedTerm.get();
    }

    /**
     * Updates the last applied Raft log position.
     */
    public void updateLastApplied(long index, long term) {
        // Two separate atomic writes: the index is set first, then the term.
        lastAppliedIndex.set(index);
        lastAppliedTerm.set(term);
    }

    // ── Snapshot / restore ──────────────────────────────────────────────

    public ControllerSnapshot snapshot() {
        // Captures the current epoch as this snapshot's version.
        snapshotVersion = epoch.get();
        // Topics, brokers, config, group, tenant, user, cluster and topic-config collections are
        // copied into new HashMaps or a HashSet, so later mutations do not show in the snapshot;
        // the checkpoint reference is shared.
        return new ControllerSnapshot(
                snapshotVersion,
                new HashMap<>(topics),
                new HashSet<>(activeBrokers),
                slotTable.getRanges(),
                new HashMap<>(config),
                migrationCheckpoint,
                new HashMap<>(groupOffsets),
                new HashMap<>(groupGenerations),
                new HashMap<>(tenants),
                new HashMap<>(users),
                new HashMap<>(clusters),
                slotDirectory.export(),
                new HashMap<>(topicConfigs));
    }

    public void restore(ControllerSnapshot snapshot) {
        // Each collection is cleared and then refilled, so entries absent from the snapshot do not
        // survive.
        topics.clear();
        topics.putAll(snapshot.topics());
        activeBrokers.clear();
        activeBrokers.addAll(snapshot.activeBrokers());
        // An empty range list leaves the current slot table in place instead of clearing it.
        if (!snapshot.slotRanges().isEmpty()) {
            slotTable.initialize(snapshot.slotRanges());
        }
        config.clear();
        config.putAll(snapshot.config());
        // A null checkpoint in the snapshot clears the current one.
        migrationCheckpoint = snapshot.migrationCheckpoint();
        groupOffsets.clear();
        groupOffsets.putAll(snapshot.groupOffsets());
        groupGenerations.clear();
        groupGenerations.putAll(snapshot.groupGenerations());
        tenants.clear();
        tenants.putAll(snapshot.tenants());
        users.clear();
        users.putAll(snapshot.users());
        clusters.clear();
        clusters.putAll(snapshot.clusters());
        // A null directory list keeps the existing directory; the record's shorter constructors
        // pass an empty list, never null.
        if (snapshot.slotDirectory() != null) {
            slotDirectory.restore(snapshot.slotDirectory());
        }
        // Cleared unconditionally, so a null topicConfigs in the snapshot leaves no per-topic
        // configs.
        topicConfigs.clear();
        if (snapshot.topicConfigs() != null) {
            topicConfigs.putAll(snapshot.topicConfigs());
        }
        // Later mutations continue counting from the snapshot's version; the last-applied index
        // and term are left as they were.
        epoch.set(snapshot.version());
        snapshotVersion = snapshot.version();
    }
}
