package com.cydato.core.storage.tiered;

import java.time.Duration;
import java.util.Properties;

/**
 * Defines the tiered storage lifecycle policy.
 *
 * <h3>Tier Model</h3>
 * <pre>
 *   HOT  ──(age > hotDuration)──→  WARM  ──(age > hotDuration + warmDuration)──→  COLD
 * </pre>
 *
 * <ul>
 *   <li><b>HOT</b>: recent data on local disk</li>
 *   <li><b>WARM</b>: data backed up to the object store</li>
 *   <li><b>COLD</b>: data only in the object store</li>
 * </ul>
 *
 * @param hotDuration  how long data stays in the HOT tier (e.g. 1 hour)
 * @param warmDuration how long data stays in the WARM tier after leaving HOT (e.g. 1 day)
 * @param coldRetention how long data stays in the COLD tier before purging (e.g. 30 days; zero or negative means never)
 */
public record TierLifecyclePolicy(
        Duration hotDuration,
        Duration warmDuration,
        Duration coldRetention
) {
    /** Default: 1h hot, 1d warm, 30d cold. */
    public static final TierLifecyclePolicy DEFAULT = new TierLifecyclePolicy(
            Duration.ofHours(1),
            Duration.ofDays(1),
            Duration.ofDays(30)
    );

    /** The tier a segment belongs to based on its age. */
    public enum Tier {
        /** Recent data on local disk. */
        HOT,
        /** Data backed up to the object store. */
        WARM,
        /** Data only in the object store. */
        COLD;

        /** Returns true if this tier is "cooler" than the given tier. */
        public boolean isCoolerThan(Tier other) {
            // Relies on declaration order HOT, WARM, COLD, so reordering the constants changes the
            // result.
            return this.ordinal() > other.ordinal();
        }
    }

    /**
     * Determines which tier a segment belongs to based on its age.
     *
     * @param segmentAgeMs the age of the segment in milliseconds
     * @return the appropriate tier
     */
    public Tier targetTier(long segmentAgeMs) {
        // Boundaries are exclusive. With 1h hot and 1d warm, an age of 3,600,000 ms is WARM, and
        // 90,000,000 ms (25h) or more is COLD. Negative ages count as HOT.
        if (segmentAgeMs < hotDuration.toMillis()) {
            return Tier.HOT;
        } else if (segmentAgeMs < hotDuration.toMillis() + warmDuration.toMillis()) {
            return Tier.WARM;
        } else {
            return Tier.COLD;
        }
    }

    /**
     * Returns true if the segment has exceeded its cold retention and should be purged entirely.
     *
     * @param coldAgeMs the age since it entered the COLD tier (ms)
     * @return true if the segment should be permanently deleted
     */
    public boolean isColdExpired(long coldAgeMs) {
        // Expiry needs a strictly greater age. A non-positive retention means the segment never
        // expires.
        return coldRetention.toMillis() > 0 && coldAgeMs > coldRetention.toMillis();
    }

    /** Parses a policy from Java Properties. */
    public static TierLifecyclePolicy fromProperties(Properties props) {
        // Values use ISO-8601 duration text such as PT1H or P30D. Malformed text throws
        // DateTimeParseException instead of falling back to the default.
        Duration hot = parseDuration(
                props.getProperty("tiered.storage.lifecycle.hot.duration"),
                Duration.ofHours(1));
        Duration warm = parseDuration(
                props.getProperty("tiered.storage.lifecycle.warm.duration"),
                Duration.ofDays(1));
        Duration cold = parseDuration(
                props.getProperty("tiered.storage.lifecycle.cold.retention"),
                Duration.ofDays(30));
        return new TierLifecyclePolicy(hot, warm, cold);
    }

    private static Duration parseDuration(String value, Duration defaultValue) {
        // A missing or blank property falls back to the default.
        if (value == null || value.isBlank()) return defaultValue;
        return Duration.parse(value);
    }
}
