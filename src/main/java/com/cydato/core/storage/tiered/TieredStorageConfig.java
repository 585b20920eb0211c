package com.cydato.core.storage.tiered;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Configuration for tiered storage.
 *
 * <p>Controls whether tiered storage is enabled, which provider to use,
 * and operational parameters like local retention and cache size.
 *
 * @param enabled             whether tiered storage is enabled
 * @param provider            the object store provider (memory, s3, gcs, azure)
 * @param bucket              target bucket/container name
 * @param clusterPrefix       cluster prefix for key namespacing
 * @param localRetentionMs    how long to keep segments on local disk (milliseconds)
 * @param scanIntervalMs      how often to scan for offload candidates (milliseconds)
 * @param cacheMaxBytes       maximum local segment cache size in bytes
 * @param compressionEnabled  whether segments are compressed before upload
 * @param coldRetentionMs    how long to keep offloaded segments in the object store
 * @param coldRetentionCheckIntervalMs  how often to check for expired cold segments
 * @param s3Endpoint          S3 service URL (null: the region's AWS endpoint)
 * @param gcsEndpoint         GCS JSON API URL (null: storage.googleapis.com)
 * @param azureEndpoint       Azure Blob URL with the account (null: the account's blob.core.windows.net)
 */
public record TieredStorageConfig(
        boolean enabled,
        String provider,
        String bucket,
        String clusterPrefix,
        long localRetentionMs,
        long scanIntervalMs,
        int cacheMaxBytes,
        boolean compressionEnabled,
        // Cold tier retention fields
        long coldRetentionMs,
        long coldRetentionCheckIntervalMs,
        // S3-compatible provider settings
        String s3Endpoint,
        String s3Region,
        String s3AccessKey,
        String s3SecretKey,
        // GCS provider settings
        String gcsToken,
        String gcsEndpoint,
        // Azure provider settings
        String azureAccount,
        String azureKey,
        String azureEndpoint
) {
    /** Default cold retention: 30 days. */
    private static final long DEFAULT_COLD_RETENTION_MS = TimeUnit.DAYS.toMillis(30);

    /** Default cold expiry check interval: 1 hour. */
    private static final long DEFAULT_COLD_CHECK_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);

    /**
     * Creates a disabled tiered storage configuration (default).
     *
     * @return config with all settings disabled
     */
    public static TieredStorageConfig disabled() {
        return new TieredStorageConfig(
                false, "memory", "streamflow-data", "default",
                TimeUnit.HOURS.toMillis(24),  // 24h local retention
                30_000L,   // 30s scan interval
                256 * 1024 * 1024,  // 256 MB cache
                true,      // compression enabled (LZ4)
                DEFAULT_COLD_RETENTION_MS,
                DEFAULT_COLD_CHECK_INTERVAL_MS,
                null, null, null, null, // S3
                null, null, // GCS
                null, null, null  // Azure
        );
    }

    /**
     * Creates a configuration from Java Properties.
     *
     * @param props configuration properties
     * @return parsed tiered storage configuration
     */
    public static TieredStorageConfig fromProperties(Properties props) {
        // parseBoolean returns true only for "true" in any letter case. Any other text silently
        // means false.
        boolean enabled = Boolean.parseBoolean(props.getProperty("tiered.storage.enabled", "false"));
        String provider = props.getProperty("tiered.storage.provider", "memory");
        String bucket = props.getProperty("tiered.storage.bucket", "streamflow-data");
        String clusterPrefix = props.getProperty("tiered.storage.prefix", "default");
        // Long.parseLong throws NumberFormatException on malformed text. No range check is made on
        // any of the numeric settings.
        long localRetentionMs = Long.parseLong(
                props.getProperty("tiered.storage.local.retention.ms",
                        String.valueOf(TimeUnit.HOURS.toMillis(24))));
        long scanIntervalMs = Long.parseLong(
                props.getProperty("tiered.storage.scan.interval.ms", "30000"));
        // An int, so the cache limit must stay below 2,147,483,648 bytes. Larger values throw
        // NumberFormatException.
        int cacheMaxBytes = Integer.parseInt(
                props.getProperty("tiered.storage.cache.max.bytes",
                        String.valueOf(256 * 1024 * 1024)));
        boolean compressionEnabled = Boolean.parseBoolean(
                props.getProperty("tiered.storage.compression.enabled", "true"));

        // Parse cold retention settings
        long coldRetentionMs = Long.parseLong(
                props.getProperty("tiered.storage.cold.retention.ms",
                        String.valueOf(DEFAULT_COLD_RETENTION_MS)));
        long coldRetentionCheckIntervalMs = Long.parseLong(
                props.getProperty("tiered.storage.cold.retention.check.interval.ms",
                        String.valueOf(DEFAULT_COLD_CHECK_INTERVAL_MS)));

        // Only the S3 region gets a default; the other credential and endpoint settings stay null
        // when absent.
        return new TieredStorageConfig(
                enabled, provider, bucket, clusterPrefix,
                localRetentionMs, scanIntervalMs, cacheMaxBytes, compressionEnabled,
                coldRetentionMs, coldRetentionCheckIntervalMs,
                props.getProperty("tiered.storage.s3.endpoint"),
                props.getProperty("tiered.storage.s3.region", "us-east-1"),
                props.getProperty("tiered.storage.s3.access.key"),
                props.getProperty("tiered.storage.s3.secret.key"),
                props.getProperty("tiered.storage.gcs.token"),
                props.getProperty("tiered.storage.gcs.endpoint"),
                props.getProperty("tiered.storage.azure.account"),
                props.getProperty("tiered.storage.azure.key"),
                props.getProperty("tiered.storage.azure.endpoint")
        );
    }

    /**
     * Creates the appropriate object store client based on provider.
     *
     * @return configured object store client
     */
    public ObjectStoreClient createObjectStoreClient() {
        // Names are matched case-sensitively, so "S3" or any unknown name gets the in-memory
        // client. A null provider makes the switch throw NullPointerException.
        return switch (provider) {
            case "s3" -> new S3ObjectStoreClient(s3Endpoint, s3Region, s3AccessKey, s3SecretKey);
            case "gcs" -> gcsEndpoint == null ? new GcsObjectStoreClient(gcsToken)
                    : new GcsObjectStoreClient(gcsToken, gcsEndpoint);
            case "azure" -> azureEndpoint == null ? new AzureBlobObjectStoreClient(azureAccount, azureKey)
                    : new AzureBlobObjectStoreClient(azureAccount, azureKey, azureEndpoint);
            default -> new InMemoryObjectStoreClient();
        };
    }
}
