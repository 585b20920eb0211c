/*
 * Counts bytes moved to and from the object store, calls per operation kind and a running
 * stored-byte balance, then turns them into cost estimates from prices the caller passes in. Only
 * the record methods change the counters: uploads raise both the transferred and stored totals,
 * deletes lower the stored total, and downloads and lists touch only transfer or call counts. The
 * getters, the two estimate methods and snapshot read the counters without changing them, and
 * reset zeroes all seven.
 */
package com.cydato.core.storage.tiered;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks tiered storage transfer volumes, API call counts and stored bytes,
 * and estimates costs from caller-supplied prices.
 *
 * <p>All counters are atomic and thread-safe.  Counters can be cleared
 * by calling {@link #reset()}.
 */
public final class TieredStorageCostTracker {

    // Cumulative counters
    private final AtomicLong bytesUploaded    = new AtomicLong();
    private final AtomicLong bytesDownloaded  = new AtomicLong();
    private final AtomicLong uploadApiCalls   = new AtomicLong();
    private final AtomicLong downloadApiCalls = new AtomicLong();
    private final AtomicLong listApiCalls     = new AtomicLong();
    private final AtomicLong deleteApiCalls   = new AtomicLong();
    /**
     * Net bytes held remotely: grows on each upload and shrinks by the freed amount on each
     * delete, so it can go below zero if deletes report more bytes than uploads added.
     */
    private final AtomicLong storedBytes      = new AtomicLong();

    // ------------------------------------------------------------------ //
    //  Recording
    // ------------------------------------------------------------------ //

    public void recordUpload(long bytes) {
        // Each upload counts as one API call whatever its size, and its bytes also enter the
        // stored balance.
        bytesUploaded.addAndGet(bytes);
        uploadApiCalls.incrementAndGet();
        storedBytes.addAndGet(bytes);
    }

    public void recordDownload(long bytes) {
        bytesDownloaded.addAndGet(bytes);
        downloadApiCalls.incrementAndGet();
    }

    /**
     * List calls carry no byte count; they only feed the call totals and the get-priced API
     * estimate.
     */
    public void recordList() { listApiCalls.incrementAndGet(); }

    /**
     * bytesFreed is subtracted as given, while bytesUploaded is left as is, so it stays a
     * cumulative transfer total.
     */
    public void recordDelete(long bytesFreed) {
        deleteApiCalls.incrementAndGet();
        storedBytes.addAndGet(-bytesFreed);
    }

    // ------------------------------------------------------------------ //
    //  Snapshot
    // ------------------------------------------------------------------ //

    public long getBytesUploaded()    { return bytesUploaded.get(); }
    public long getBytesDownloaded()  { return bytesDownloaded.get(); }
    public long getUploadApiCalls()   { return uploadApiCalls.get(); }
    public long getDownloadApiCalls() { return downloadApiCalls.get(); }
    public long getListApiCalls()     { return listApiCalls.get(); }
    public long getDeleteApiCalls()   { return deleteApiCalls.get(); }
    public long getStoredBytes()      { return storedBytes.get(); }
    public long getTotalApiCalls() {
        return uploadApiCalls.get() + downloadApiCalls.get()
                + listApiCalls.get() + deleteApiCalls.get();
    }

    // ------------------------------------------------------------------ //
    //  Cost estimation (USD)
    // ------------------------------------------------------------------ //

    /** Estimates monthly storage cost in USD based on stored bytes. */
    public double estimateStorageCostUsd(double pricePerGbMonth) {
        // Bytes are divided by 1024^3, so a GB here is 2^30 bytes: 2147483648 stored bytes at a
        // price of 0.023 gives 2 × 0.023 = 0.046.
        return (double) storedBytes.get() / (1024.0 * 1024.0 * 1024.0) * pricePerGbMonth;
    }

    /** Estimates API cost in USD based on call counts. */
    public double estimateApiCostUsd(double putPricePer1K, double getPricePer1K) {
        // Uploads and deletes are priced at the put rate and downloads and lists at the get rate,
        // each per thousand calls: 1500 uploads plus 500 deletes at 0.005 per 1K give 2 × 0.005 =
        // 0.01.
        double putCost = (uploadApiCalls.get() + deleteApiCalls.get()) / 1_000.0 * putPricePer1K;
        double getCost = (downloadApiCalls.get() + listApiCalls.get()) / 1_000.0 * getPricePer1K;
        return putCost + getCost;
    }

    // ------------------------------------------------------------------ //
    //  Admin snapshot
    // ------------------------------------------------------------------ //

    public Map<String, Object> snapshot() {
        // LinkedHashMap keeps keys in insertion order, so readers see transfer totals, then call
        // counts, then stored_gb; each counter is read on its own, so the values are not all taken
        // at one instant.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("bytes_uploaded",   bytesUploaded.get());
        m.put("bytes_downloaded", bytesDownloaded.get());
        m.put("stored_bytes",     storedBytes.get());
        m.put("upload_api_calls",   uploadApiCalls.get());
        m.put("download_api_calls", downloadApiCalls.get());
        m.put("list_api_calls",     listApiCalls.get());
        m.put("delete_api_calls",   deleteApiCalls.get());
        m.put("total_api_calls",    getTotalApiCalls());
        m.put("stored_gb",  (double) storedBytes.get() / (1024.0 * 1024.0 * 1024.0));
        return m;
    }

    /** Resets all counters. */
    public void reset() {
        bytesUploaded.set(0);
        bytesDownloaded.set(0);
        uploadApiCalls.set(0);
        downloadApiCalls.set(0);
        listApiCalls.set(0);
        deleteApiCalls.set(0);
        storedBytes.set(0);
    }
}
