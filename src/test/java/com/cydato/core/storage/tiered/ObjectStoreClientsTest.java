package com.cydato.core.storage.tiered;

import static com.cydato.core.storage.tiered.ObjectStoreStandIn.BUCKET;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ObjectStoreClientsTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(strings = {"s3", "azure", "gcs"})
    void clientKeepsObjectsInItsStandIn(String provider) throws Exception {
        try (ObjectStoreStandIn store = ObjectStoreStandIn.start(provider, dir)) {
            ObjectStoreClient client = store.client();
            byte[] data = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
            for (String key : List.of("p/0/a.log", "p/0/b.log", "p/1/c.log", "q/d.log")) {
                client.upload(BUCKET, key, data).join();
            }
            assertArrayEquals(data, client.download(BUCKET, "p/0/a.log").join());
            // Offset 8 with length 5 on a 10-byte object reaches past the end, and only bytes 8
            // and 9 come back.
            assertArrayEquals(new byte[] {8, 9}, client.downloadRange(BUCKET, "p/0/a.log", 8, 5).join());
            // Results are sorted so the providers' listing order does not matter. q/d.log falls
            // outside prefix p/.
            assertEquals(List.of("p/0/a.log", "p/0/b.log", "p/1/c.log"),
                    client.list(BUCKET, "p/").join().stream().sorted().toList());
            assertTrue(client.exists(BUCKET, "p/0/b.log").join());

            client.delete(BUCKET, "p/0/b.log").join();
            // Deleting a key that is already gone must still succeed.
            client.delete(BUCKET, "p/0/b.log").join();
            assertFalse(client.exists(BUCKET, "p/0/b.log").join());
            // join wraps the failure in CompletionException. Its cause must be
            // InMemoryObjectStoreClient's exception type for every provider.
            CompletionException missing = assertThrows(CompletionException.class,
                    () -> client.download(BUCKET, "p/0/b.log").join());
            assertInstanceOf(InMemoryObjectStoreClient.ObjectNotFoundException.class, missing.getCause());
            ((AutoCloseable) client).close();
        }
    }
}
