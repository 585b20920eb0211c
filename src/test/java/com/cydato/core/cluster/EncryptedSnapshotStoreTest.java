/*
 * Checks that a controller snapshot stored in EncryptedSnapshotStore still yields its topics,
 * config and epoch once the plaintext cache has been expired.
 */
package com.cydato.core.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EncryptedSnapshotStoreTest {

    @Test
    void snapshotRoundTripsThroughEncryption() {
        EncryptedSnapshotStore store = new EncryptedSnapshotStore(0);
        store.store(new ControllerState.ControllerSnapshot(
                7, Map.of("orders", 3), Set.of("b1"), List.of(), Map.of("k", "v")));
        // Expiring the cache before the getters means the assertions cannot be answered from
        // cached plaintext.
        store.expirePlaintextCache();

        assertEquals(Map.of("orders", 3), store.getTopics());
        assertEquals(Map.of("k", "v"), store.getConfig());
        assertEquals(7, store.getEpoch());
    }
}
