/*
 * Accumulates usage counters per tenant and prices them into an estimated cost. Each record call
 * creates the tenant's TenantUsage on first use through getTenant and adds to its atomic counters;
 * storage is the exception and is overwritten with the current size. Cost is computed at read time
 * from the current prices, so a price change affects every later estimate. Snapshots pair the
 * counters with that estimate.
 */
package com.cydato.core.governance;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class TenantCostTracker {

    private final Map<String, TenantUsage> tenants = new ConcurrentHashMap<>();
    /**
     * Prices in USD per unit, read only when an estimate is computed and never stored with the
     * usage.
     */
    private double pricePerMillionEvents = 0.50;
    private double pricePerGbStored = 0.023;
    private double pricePerGbTransferred = 0.09;
    private double pricePerCpuSecond = 0.000012;

    public void recordProduce(String tenantId, long bytes, int eventCount) {
        getTenant(tenantId).recordProduce(bytes, eventCount);
    }

    public void recordConsume(String tenantId, long bytes, int eventCount) {
        getTenant(tenantId).recordConsume(bytes, eventCount);
    }

    public void recordStorage(String tenantId, long bytes) {
        // Storage is a gauge: set replaces the previous size, whereas the other counters add.
        getTenant(tenantId).storedBytes.set(bytes);
    }

    public void recordCompute(String tenantId, long cpuMs) {
        getTenant(tenantId).cpuMs.addAndGet(cpuMs);
    }

    public void recordNetworkTransfer(String tenantId, long bytes) {
        getTenant(tenantId).networkBytes.addAndGet(bytes);
    }

    public TenantUsageSnapshot getUsage(String tenantId) {
        // Because getTenant creates missing entries, asking about an unknown tenant registers an
        // empty one. That tenant then appears in getTenantIds and getAllUsage.
        return getTenant(tenantId).snapshot(tenantId, estimateCost(tenantId));
    }

    public List<TenantUsageSnapshot> getAllUsage() {
        List<TenantUsageSnapshot> result = new ArrayList<>();
        for (var entry : tenants.entrySet()) {
            result.add(entry.getValue().snapshot(entry.getKey(), estimateCost(entry.getKey())));
        }
        // Most expensive tenant first.
        result.sort(Comparator.comparing(TenantUsageSnapshot::estimatedCostUsd).reversed());
        return result;
    }

    public double estimateCost(String tenantId) {
        return getTenant(tenantId).estimateCost(
                pricePerMillionEvents, pricePerGbStored, pricePerGbTransferred, pricePerCpuSecond);
    }

    public Set<String> getTenantIds() {
        return Collections.unmodifiableSet(tenants.keySet());
    }

    public void setPricePerMillionEvents(double price) { this.pricePerMillionEvents = price; }
    public void setPricePerGbStored(double price) { this.pricePerGbStored = price; }
    public void setPricePerGbTransferred(double price) { this.pricePerGbTransferred = price; }
    public void setPricePerCpuSecond(double price) { this.pricePerCpuSecond = price; }

    // ----- Internals -----

    private TenantUsage getTenant(String tenantId) {
        return tenants.computeIfAbsent(tenantId, k -> new TenantUsage());
    }

    private static class TenantUsage {
        final AtomicLong eventsProduced = new AtomicLong();
        final AtomicLong eventsConsumed = new AtomicLong();
        final AtomicLong bytesProduced = new AtomicLong();
        final AtomicLong bytesConsumed = new AtomicLong();
        final AtomicLong storedBytes = new AtomicLong();
        final AtomicLong cpuMs = new AtomicLong();
        final AtomicLong networkBytes = new AtomicLong();
        final Instant createdAt = Instant.now();

        void recordProduce(long bytes, int count) {
            eventsProduced.addAndGet(count);
            bytesProduced.addAndGet(bytes);
        }

        void recordConsume(long bytes, int count) {
            eventsConsumed.addAndGet(count);
            bytesConsumed.addAndGet(bytes);
        }

        double estimateCost(double evtPrice, double storagePrice, double networkPrice, double cpuPrice) {
            // Produced and consumed events are priced together per million: 1,500,000 events at
            // 0.50 cost 0.75. Byte counts for produce and consume do not enter the cost.
            double eventCost = ((double) (eventsProduced.get() + eventsConsumed.get()) / 1_000_000) * evtPrice;
            // Bytes are divided by 2^30 to get GiB, so 2 GiB at 0.023 cost 0.046.
            double storageCost = ((double) storedBytes.get() / (1024.0 * 1024.0 * 1024.0)) * storagePrice;
            double networkCost = ((double) networkBytes.get() / (1024.0 * 1024.0 * 1024.0)) * networkPrice;
            // Milliseconds are turned into seconds, so 5000 ms at 0.000012 cost 0.00006.
            double computeCost = ((double) cpuMs.get() / 1000.0) * cpuPrice;
            return eventCost + storageCost + networkCost + computeCost;
        }

        /**
         * Each counter is read separately, so updates arriving in between can make the fields not
         * match one single moment.
         */
        TenantUsageSnapshot snapshot(String tenantId, double estimatedCostUsd) {
            return new TenantUsageSnapshot(
                    tenantId,
                    eventsProduced.get(),
                    eventsConsumed.get(),
                    bytesProduced.get(),
                    bytesConsumed.get(),
                    storedBytes.get(),
                    cpuMs.get(),
                    networkBytes.get(),
                    estimatedCostUsd,
                    createdAt
            );
        }
    }

    public record TenantUsageSnapshot(
            String tenantId,
            long eventsProduced,
            long eventsConsumed,
            long bytesProduced,
            long bytesConsumed,
            long storedBytes,
            long cpuMs,
            long networkBytes,
            double estimatedCostUsd,
            Instant trackedSince
    ) {
        public long totalEvents() { return eventsProduced + eventsConsumed; }
        /**
         * Sums produce and consume traffic only; stored and network bytes are excluded.
         */
        public long totalBytes() { return bytesProduced + bytesConsumed; }
    }
}
