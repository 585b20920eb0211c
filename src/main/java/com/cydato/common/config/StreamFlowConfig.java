/*
 * Wraps the node's Properties and turns string values into typed settings, falling back to a
 * default that the caller supplies; load builds one from a file. Every getter goes through raw,
 * which trims values and treats blank ones as missing, so all types share the same default and
 * whitespace rules. The instance holds the caller's Properties object itself, so later changes to
 * that object show up in later lookups.
 */
package com.cydato.common.config;

import com.cydato.common.util.Preconditions;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node's configuration: typed lookups with defaults over its {@link Properties}.
 *
 * <p>An absent or blank value yields the given default. Values are trimmed before parsing;
 * a malformed number fails with an {@link IllegalArgumentException} naming the key.
 * Booleans follow {@link Boolean#parseBoolean}: only "true" (any case) is true.
 */
public final class StreamFlowConfig {

    private static final Logger log = LoggerFactory.getLogger(StreamFlowConfig.class);

    private final Properties props;

    /**
     * @param props the node's properties; kept, not copied
     */
    public StreamFlowConfig(Properties props) {
        this.props = Preconditions.requireNonNull(props, "props");
    }

    /**
     * Reads a {@code .properties} file (UTF-8).
     *
     * @throws IOException if the file cannot be read
     */
    public static StreamFlowConfig load(Path file) throws IOException {
        Properties props = new Properties();
        // Files.newBufferedReader decodes the file as UTF-8, unlike Properties.load(InputStream),
        // which reads ISO-8859-1. The try block closes the file even when parsing fails.
        try (Reader reader = Files.newBufferedReader(file)) {
            props.load(reader);
        }
        log.info("Loaded {} properties from {}", props.size(), file);
        return new StreamFlowConfig(props);
    }

    /** The underlying properties, for the components' {@code fromProperties} factories. */
    public Properties getProperties() {
        return props;
    }

    public String getString(String key, String defaultValue) {
        String raw = raw(key);
        return raw == null ? defaultValue : raw;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String raw = raw(key);
        // Any value other than "true" in some case, such as "yes" or "1", gives false, not the
        // default.
        return raw == null ? defaultValue : Boolean.parseBoolean(raw);
    }

    public int getInt(String key, int defaultValue) {
        String raw = raw(key);
        if (raw == null) return defaultValue;
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            // For example, key "a.b" set to " 4.5 " is trimmed to "4.5", fails Integer.parseInt
            // and becomes "a.b must be an int (got '4.5')", with the parse error as the cause.
            throw new IllegalArgumentException(key + " must be an int (got '" + raw + "')", e);
        }
    }

    public long getLong(String key, long defaultValue) {
        String raw = raw(key);
        if (raw == null) return defaultValue;
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(key + " must be a long (got '" + raw + "')", e);
        }
    }

    /** The trimmed value, or null when absent or blank. */
    private String raw(String key) {
        String raw = props.getProperty(key);
        // Blank values collapse to null here, so a line "key=" in a file behaves as if the key
        // were absent.
        return raw == null || raw.isBlank() ? null : raw.trim();
    }
}
