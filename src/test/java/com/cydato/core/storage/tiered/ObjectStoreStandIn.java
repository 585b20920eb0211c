/*
 * Starts an object-store emulator as a child process for the given provider, waits until it
 * accepts connections, and fills settings with the tiered.storage properties that
 * TieredStorageConfig turns into a client. start picks the command and skips the test through an
 * assumption when the executable is absent. It then launches the process with output going to a
 * file in dir and finishes provider setup, which for azure means creating the bucket's container.
 * close stops the process tree, so callers hold the object in try-with-resources.
 */
package com.cydato.core.storage.tiered;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.cydato.core.NodeTestSupport;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

/**
 * An object-store stand-in on a free loopback port (s3rver, azurite, or stubs/gcs-emulator.js),
 * with the tiered.storage.* settings that point a client at it; skips the test when the stand-in
 * is not installed (.ci/run installs it).
 */
public final class ObjectStoreStandIn implements AutoCloseable {

    /**
     * Every provider's settings name this bucket, and s3rver is told to create it on startup.
     */
    public static final String BUCKET = "tiered";
    // Azurite's well-known development account.
    private static final String AZ_ACCOUNT = "devstoreaccount1";
    private static final String AZ_KEY =
            "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    /**
     * Filled only by start after the port answers, and read by client.
     */
    public final Properties settings = new Properties();
    private final Process process;

    private ObjectStoreStandIn(Process process) {
        this.process = process;
    }

    public static ObjectStoreStandIn start(String provider, Path dir) throws Exception {
        int port = NodeTestSupport.freePort();
        String url = "http://127.0.0.1:" + port;
        Files.createDirectories(dir);
        List<String> command = switch (provider) {
            case "s3" -> List.of("stubs/node_modules/.bin/s3rver", "-d", dir.toString(), "-a", "127.0.0.1",
                    "-p", String.valueOf(port), "-s", "--configure-bucket", BUCKET);
            case "azure" -> List.of("stubs/node_modules/.bin/azurite-blob", "--blobHost", "127.0.0.1",
                    "--blobPort", String.valueOf(port), "-l", dir.toString(), "--silent", "--disableTelemetry");
            default -> List.of("node", "stubs/gcs-emulator.js", String.valueOf(port), dir.toString(), "gcs-token");
        };
        // node is resolved on the PATH rather than checked as a file, so only the two installed
        // binaries are tested. A missing one skips the test instead of failing it.
        assumeTrue(command.getFirst().equals("node") || Files.isExecutable(Path.of(command.getFirst())),
                command.getFirst() + " is not installed (.ci/run installs it)");
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve("stand-in.out").toFile());
        // s3rver's list continuation tokens use DES, which Node's OpenSSL 3 keeps in the legacy provider.
        builder.environment().put("NODE_OPTIONS", "--openssl-legacy-provider");
        ObjectStoreStandIn standIn = new ObjectStoreStandIn(builder.start());
        // Settings are written only after the port answers. If it never does, awaitPort stops the
        // process and throws.
        standIn.awaitPort(port);
        Properties s = standIn.settings;
        s.setProperty("tiered.storage.provider", provider);
        s.setProperty("tiered.storage.bucket", BUCKET);
        switch (provider) {
            case "s3" -> {
                s.setProperty("tiered.storage.s3.endpoint", url);
                s.setProperty("tiered.storage.s3.access.key", "S3RVER");
                s.setProperty("tiered.storage.s3.secret.key", "S3RVER");
            }
            case "azure" -> {
                // Azure's endpoint carries the account as its first path segment, and the
                // container URL adds the bucket after it.
                s.setProperty("tiered.storage.azure.endpoint", url + "/" + AZ_ACCOUNT);
                s.setProperty("tiered.storage.azure.account", AZ_ACCOUNT);
                s.setProperty("tiered.storage.azure.key", AZ_KEY);
                standIn.createAzureContainer(url + "/" + AZ_ACCOUNT + "/" + BUCKET + "?restype=container");
            }
            default -> {
                // This token matches the one passed on the gcs emulator's command line.
                s.setProperty("tiered.storage.gcs.endpoint", url);
                s.setProperty("tiered.storage.gcs.token", "gcs-token");
            }
        }
        return standIn;
    }

    /** A client for this stand-in, made as the node makes it. */
    public ObjectStoreClient client() {
        return TieredStorageConfig.fromProperties(settings).createObjectStoreClient();
    }

    private void awaitPort(int port) throws InterruptedException {
        // Up to 300 tries 50 ms apart, about 15 seconds, returning on the first connection that
        // opens.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                // A process that has exited will never listen, so the wait ends early.
                if (!process.isAlive()) break;
                Thread.sleep(50);
            }
        }
        close();
        throw new IllegalStateException("stand-in did not listen on " + port);
    }

    /**
     * Azurite starts with no containers and the client creates none, so the test does, with an
     * account SAS signed by the development key (the README's command).
     */
    private void createAzureContainer(String url) throws Exception {
        // A fixed account SAS is appended to a URL that already has ?restype=container, hence the
        // leading &.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + "&sv=2019-12-12&ss=b&srt=c&sp=c"
                + "&se=2099-01-01T00%3A00%3A00Z&sig=gtLKHeoHHaSXKYUU7mB05BvFhjAn49dYycgdR%2BgWtiU%3D"))
                .PUT(HttpRequest.BodyPublishers.noBody()).build();
        int status = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
        // Only 201 Created is accepted, and anything else fails startup.
        if (status != 201) throw new IllegalStateException("azurite refused the container: HTTP " + status);
    }

    @Override
    public void close() throws InterruptedException {
        // Child processes are stopped first, since destroying only the direct process need not
        // stop what it started.
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        // Blocks until the process has exited, so nothing still writes to dir when close returns.
        process.waitFor();
    }
}
