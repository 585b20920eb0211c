/*
 * Keeps registered schemas in memory, indexed both by subject (versions in order) and by global
 * id, along with per-subject and global compatibility levels, and rewrites the whole state to
 * schemas.json in the data directory after each change. The constructor loads any existing file,
 * so state survives restarts. Registration, subject deletion and compatibility changes hold the
 * write lock until persisting finishes; the version lookups take the read lock. getByGlobalId,
 * getSubjects and getCompatibility read the concurrent maps without the lock. A listener, if set,
 * is called after each new version is persisted.
 */
package com.cydato.core.schema;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-based schema registry store.
 * Persists to a JSON file on disk. Mutations are guarded by a ReadWriteLock.
 */
public final class SchemaStore {
    private static final Logger log = LoggerFactory.getLogger(SchemaStore.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path storeFile;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    // subject → list of versions (1-indexed, stored 0-indexed)
    private final Map<String, List<RegisteredSchema>> subjectSchemas = new ConcurrentHashMap<>();
    // globalId → schema (lookup by ID)
    private final Map<Integer, RegisteredSchema> globalIndex = new ConcurrentHashMap<>();
    /**
     * Global ids are shared by all subjects and only move forward: the counter is persisted, so
     * ids freed by deleteSubject are not handed out again after a restart.
     */
    private final AtomicInteger nextGlobalId = new AtomicInteger(1);
    /** Told of each new version once it is stored, under the write lock; {@code null} for no one. */
    private volatile Consumer<RegisteredSchema> registrationListener;

    // Compatibility settings
    private final Map<String, CompatibilityLevel> subjectCompatibility = new ConcurrentHashMap<>();
    /**
     * Used for any subject with no entry in subjectCompatibility.
     */
    private volatile CompatibilityLevel globalCompatibility = CompatibilityLevel.BACKWARD;

    public SchemaStore(Path dataDir) throws IOException {
        Files.createDirectories(dataDir);
        this.storeFile = dataDir.resolve("schemas.json");
        // load runs after storeFile is set and fills the maps already created by the field
        // initializers.
        load();
    }

    // ---- Schema registration ----

    /**
     * Register a schema under a subject. Returns the registered schema with its ID.
     * If an identical schema already exists for this subject, returns the existing one.
     */
    public RegisteredSchema register(String subject, String schemaString, SchemaType schemaType) throws IOException {
        lock.writeLock().lock();
        try {
            // The list is never left empty here: either an identical version is returned or a new
            // one is appended below.
            List<RegisteredSchema> versions = subjectSchemas.computeIfAbsent(subject, k -> new ArrayList<>());

            // Check if identical schema already exists
            for (RegisteredSchema existing : versions) {
                // Matching is on the exact schema text and type, so a reformatted but equivalent
                // schema gets a new version; a match returns without persisting or notifying the
                // listener.
                if (existing.schema().equals(schemaString) && existing.schemaType() == schemaType) {
                    return existing;
                }
            }

            // Register new version
            int version = versions.size() + 1;
            // Subject-local versions and global ids diverge: if subject A takes ids 1 and 2,
            // subject B's first schema gets version 1 but globalId 3.
            int globalId = nextGlobalId.getAndIncrement();
            RegisteredSchema registered = new RegisteredSchema(globalId, subject, version, schemaType, schemaString);
            versions.add(registered);
            globalIndex.put(globalId, registered);

            // Persisting happens before the listener call and the return, while still under the
            // write lock, so the file already holds the new version when anyone is told of it.
            persist();
            log.info("Registered schema: subject={}, version={}, globalId={}, type={}",
                    subject, version, globalId, schemaType);
            // The listener runs with the write lock held, so other threads' reads and writes wait
            // until it returns.
            if (registrationListener != null) {
                registrationListener.accept(registered);
            }
            return registered;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Sets who is told of each new schema version; {@code null} for no one. */
    public void setRegistrationListener(Consumer<RegisteredSchema> listener) {
        this.registrationListener = listener;
    }

    // ---- Lookup ----

    public RegisteredSchema getByGlobalId(int globalId) {
        return globalIndex.get(globalId);
    }

    public List<RegisteredSchema> getVersions(String subject) {
        lock.readLock().lock();
        try {
            // A copy is returned so callers neither mutate the stored list nor see later
            // registrations; an unknown subject gives an empty list.
            return new ArrayList<>(subjectSchemas.getOrDefault(subject, List.of()));
        } finally {
            lock.readLock().unlock();
        }
    }

    public RegisteredSchema getVersion(String subject, int version) {
        lock.readLock().lock();
        try {
            List<RegisteredSchema> versions = subjectSchemas.get(subject);
            // Versions are 1-based: version 3 reads index 2; an unknown subject or out-of-range
            // version gives null.
            if (versions == null || version < 1 || version > versions.size()) return null;
            return versions.get(version - 1);
        } finally {
            lock.readLock().unlock();
        }
    }

    public RegisteredSchema getLatest(String subject) {
        lock.readLock().lock();
        try {
            List<RegisteredSchema> versions = subjectSchemas.get(subject);
            if (versions == null || versions.isEmpty()) return null;
            // The last element is the highest version because register appends in order and load
            // sorts by version.
            return versions.get(versions.size() - 1);
        } finally {
            lock.readLock().unlock();
        }
    }

    public Set<String> getSubjects() {
        // This is a live read-only view of the map's keys, not a snapshot, so it reflects later
        // registrations and deletions.
        return Collections.unmodifiableSet(subjectSchemas.keySet());
    }

    /**
     * Delete a subject and all its versions.
     */
    public List<Integer> deleteSubject(String subject) throws IOException {
        lock.writeLock().lock();
        try {
            List<RegisteredSchema> removed = subjectSchemas.remove(subject);
            // An unknown subject returns an empty list without touching the file.
            if (removed == null) return List.of();
            List<Integer> deletedVersions = new ArrayList<>();
            for (RegisteredSchema s : removed) {
                globalIndex.remove(s.globalId());
                deletedVersions.add(s.version());
            }
            // Dropping the override means a subject registered again under the same name falls
            // back to the global level and starts again at version 1.
            subjectCompatibility.remove(subject);
            persist();
            return deletedVersions;
        } finally {
            lock.writeLock().unlock();
        }
    }

    // ---- Compatibility ----

    public CompatibilityLevel getCompatibility(String subject) {
        return subjectCompatibility.getOrDefault(subject, globalCompatibility);
    }

    public void setCompatibility(String subject, CompatibilityLevel level) throws IOException {
        lock.writeLock().lock();
        try {
            subjectCompatibility.put(subject, level);
            persist();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public CompatibilityLevel getGlobalCompatibility() {
        return globalCompatibility;
    }

    public void setGlobalCompatibility(CompatibilityLevel level) throws IOException {
        lock.writeLock().lock();
        try {
            this.globalCompatibility = level;
            persist();
        } finally {
            lock.writeLock().unlock();
        }
    }

    // ---- Persistence ----

    private void persist() throws IOException {
        Map<String, Object> data = new LinkedHashMap<>();
        // The whole state is written each time; storing the counter keeps ids increasing even when
        // the highest-id schemas were deleted.
        data.put("nextGlobalId", nextGlobalId.get());
        data.put("globalCompatibility", globalCompatibility.name());
        data.put("subjectCompatibility", subjectCompatibility);

        List<Map<String, Object>> schemas = new ArrayList<>();
        // Entries come out in hash-map order; load sorts each subject's versions, so file order
        // does not matter.
        for (RegisteredSchema s : globalIndex.values()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("globalId", s.globalId());
            entry.put("subject", s.subject());
            entry.put("version", s.version());
            entry.put("schemaType", s.schemaType().name());
            entry.put("schema", s.schema());
            schemas.add(entry);
        }
        data.put("schemas", schemas);

        // Writing to a sibling .tmp file and then moving it over the target means an interrupted
        // write leaves the previous schemas.json in place; ATOMIC_MOVE makes Files.move throw if
        // the file system cannot replace the file atomically.
        Path tmp = storeFile.resolveSibling(storeFile.getFileName() + ".tmp");
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), data);
        Files.move(tmp, storeFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        // No file means a fresh store that keeps its initial counter and default compatibility.
        if (!Files.exists(storeFile)) return;

        Map<String, Object> data = MAPPER.readValue(storeFile.toFile(),
                new TypeReference<Map<String, Object>>() {});

        // A file without the counter restarts ids at 1.
        nextGlobalId.set(((Number) data.getOrDefault("nextGlobalId", 1)).intValue());
        globalCompatibility = CompatibilityLevel.fromString(
                (String) data.get("globalCompatibility"));

        Map<String, String> compats = (Map<String, String>) data.getOrDefault("subjectCompatibility", Map.of());
        for (var entry : compats.entrySet()) {
            subjectCompatibility.put(entry.getKey(), CompatibilityLevel.fromString(entry.getValue()));
        }

        List<Map<String, Object>> schemas = (List<Map<String, Object>>) data.getOrDefault("schemas", List.of());
        for (Map<String, Object> entry : schemas) {
            int globalId = ((Number) entry.get("globalId")).intValue();
            String subject = (String) entry.get("subject");
            int version = ((Number) entry.get("version")).intValue();
            SchemaType type = SchemaType.fromString((String) entry.get("schemaType"));
            String schema = (String) entry.get("schema");

            RegisteredSchema rs = new RegisteredSchema(globalId, subject, version, type, schema);
            globalIndex.put(globalId, rs);
            // Subject lists are rebuilt from the flat schema entries, in file order until the sort
            // below.
            subjectSchemas.computeIfAbsent(subject, k -> new ArrayList<>()).add(rs);
        }

        // Sort versions
        for (List<RegisteredSchema> versions : subjectSchemas.values()) {
            // Sorting restores the order that getVersion and getLatest rely on, where index i
            // holds version i + 1 for the contiguous versions register produces.
            versions.sort(Comparator.comparingInt(RegisteredSchema::version));
        }

        log.info("Schema store loaded: {} schemas, {} subjects, nextGlobalId={}",
                globalIndex.size(), subjectSchemas.size(), nextGlobalId.get());
    }
}
