/*
 * Describes when a topic's partitions drop old events: by age, by total size, or both, with checks
 * at a fixed interval. The query methods let the code that enforces the policy skip limits that
 * are off.
 */
package com.cydato.common.config;

/**
 * Time- and size-based retention limits for a topic's partitions.
 *
 * <p>A limit of zero or less means "no limit" of that kind; a policy with neither limit
 * is disabled and evicts nothing.
 *
 * @param retentionTimeMs    events older than this many milliseconds are evicted; {@code <= 0} = no limit
 * @param retentionSizeBytes oldest events are evicted while a partition is larger than this;
 *                           {@code <= 0} = no limit
 * @param checkIntervalMs    how often the limits are enforced, in milliseconds
 */
public record RetentionPolicy(
        long retentionTimeMs,
        long retentionSizeBytes,
        long checkIntervalMs
) {

    /**
     * @throws IllegalArgumentException if {@code checkIntervalMs} is not positive
     */
    public RetentionPolicy {
        // Only the interval is validated. Zero or negative limits are valid and simply mean that
        // limit is off, so (0, 1_000_000, 5000) limits size only.
        if (checkIntervalMs <= 0) {
            throw new IllegalArgumentException("checkIntervalMs must be positive, was " + checkIntervalMs);
        }
    }

    /** Whether events are evicted by age. */
    public boolean hasTimeLimit() {
        return retentionTimeMs > 0;
    }

    /** Whether events are evicted by partition size. */
    public boolean hasSizeLimit() {
        return retentionSizeBytes > 0;
    }

    /** Whether this policy has any limit to enforce. */
    public boolean isEnabled() {
        // A policy built with both limits at 0 returns false here.
        return hasTimeLimit() || hasSizeLimit();
    }
}
