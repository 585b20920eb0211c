package com.cydato.core.storage.tiered;

import static com.cydato.core.storage.tiered.ObjectStoreStandIn.BUCKET;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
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
            // Pages of two names, so a list of three follows a page token.
            switch (client) {
                case S3ObjectStoreClient c -> c.listPageSize = 2;
                case AzureBlobObjectStoreClient c -> c.listPageSize = 2;
                case GcsObjectStoreClient c -> c.listPageSize = 2;
                default -> throw new IllegalStateException(provider);
            }
            byte[] data = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
            for (String key : List.of("p/0/a.log", "p/0/b.log", "p/1/c.log", "q/d.log")) {
                client.upload(BUCKET, key, data).join();
            }
            assertArrayEquals(data, client.download(BUCKET, "p/0/a.log").join());
            assertArrayEquals(new byte[] {8, 9}, client.downloadRange(BUCKET, "p/0/a.log", 8, 5).join());
            assertEquals(List.of("p/0/a.log", "p/0/b.log", "p/1/c.log"),
                    client.list(BUCKET, "p/").join().stream().sorted().toList());
            assertTrue(client.exists(BUCKET, "p/0/b.log").join());

            client.delete(BUCKET, "p/0/b.log").join();
            client.delete(BUCKET, "p/0/b.log").join();
            assertFalse(client.exists(BUCKET, "p/0/b.log").join());
            CompletionException missing = assertThrows(CompletionException.class,
                    () -> client.download(BUCKET, "p/0/b.log").join());
            assertInstanceOf(InMemoryObjectStoreClient.ObjectNotFoundException.class, missing.getCause());
            ((AutoCloseable) client).close();
        }
    }

    @Test
    void s3SignsLikeTheSigV4GetObjectExample() throws Exception {
        // s3rver does not check V4 signatures, so the documented example stands in for it.
        S3ObjectStoreClient client = new S3ObjectStoreClient(null, "us-east-1", "AKIAIOSFODNN7EXAMPLE",
                "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY");
        String auth = client.authorization("GET", URI.create("https://examplebucket.s3.amazonaws.com/test.txt"),
                "20130524T000000Z", "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", "bytes=0-9");
        assertTrue(auth.endsWith("SignedHeaders=host;range;x-amz-content-sha256;x-amz-date,"
                + " Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41"), auth);
        client.close();
    }
}
