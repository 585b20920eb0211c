/*
 * Picks the winner between a local and a remote copy of an event by comparing vector clocks
 * carried in the event headers, and writes such clocks into headers. Each clock entry travels as a
 * header named "vc." plus a region id, with a decimal counter as its value. extractVectorClock
 * reads these back, encodeVectorClock produces them, and stampEvent attaches them together with
 * the source region. Clocks that are neither ordered nor equal are passed to a last-writer-wins
 * resolver.
 */
package com.cydato.core.geo;

import com.cydato.common.event.StreamEvent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class VectorClockResolver implements ConflictResolver {

    public static final String VC_HEADER_PREFIX = "vc.";
    public static final String SOURCE_REGION_HEADER = "geo.source-region";
    private final LastWriterWinsResolver lwwFallback = new LastWriterWinsResolver();
    @Override
    public StreamEvent resolve(StreamEvent local, StreamEvent remote) {
        VectorClock localVC = extractVectorClock(local);
        VectorClock remoteVC = extractVectorClock(remote);

        // A local clock BEFORE the remote one means the remote copy saw more, so it wins. An EQUAL
        // clock keeps the local copy. CONCURRENT clocks cannot be ordered and are handed to
        // lwwFallback.
        return switch (localVC.compareTo(remoteVC)) {
            case BEFORE  -> remote;
            case AFTER   -> local;
            case EQUAL   -> local; // Same state, either is fine
            case CONCURRENT -> lwwFallback.resolve(local, remote);
        };
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    public static VectorClock extractVectorClock(StreamEvent event) {
        Map<String, Long> entries = new HashMap<>();
        for (var header : event.getHeaders().entrySet()) {
            if (header.getKey().startsWith(VC_HEADER_PREFIX)) {
                // A header "vc.eu-west" with value "7" becomes the entry eu-west=7. Headers
                // without the prefix are ignored.
                String regionId = header.getKey().substring(VC_HEADER_PREFIX.length());
                try {
                    entries.put(regionId, Long.parseLong(header.getValue()));
                } catch (NumberFormatException e) {
                    LoggerFactory.getLogger(VectorClockResolver.class)
                            .warn("Malformed vector clock header: {}={}", header.getKey(), header.getValue());
                }
            }
        }
        return new VectorClock(entries);
    }

    public static Map<String, String> encodeVectorClock(VectorClock vc) {
        Map<String, String> headers = new HashMap<>();
        for (var entry : vc.asMap().entrySet()) {
            headers.put(VC_HEADER_PREFIX + entry.getKey(), String.valueOf(entry.getValue()));
        }
        return headers;
    }

    public static StreamEvent stampEvent(StreamEvent event, String sourceRegion, VectorClock vc) {
        // Works on a copy of the headers. Only the source-region header and the vc. keys for
        // regions in vc are overwritten; vc. headers for other regions stay as they were.
        Map<String, String> headers = new HashMap<>(event.getHeaders());
        headers.put(SOURCE_REGION_HEADER, sourceRegion);
        headers.putAll(encodeVectorClock(vc));
        // Rebuilds the event with every other field carried over unchanged, because only the
        // headers differ.
        return StreamEvent.builder()
                .id(event.getId())
                .topic(event.getTopic())
                .type(event.getType())
                .key(event.getKey())
                .payload(event.getPayload())
                .headers(headers)
                .timestampEpochMillis(event.getTimestampEpochMillis())
                .partition(event.getPartition())
                .offset(event.getOffset())
                .build();
    }
}
