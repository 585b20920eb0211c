package com.cydato.core.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cydato.common.config.TlsConfig;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControllerTlsContextTest {

    @TempDir
    Path dir;

    @Test
    void mutualTlsAcceptsClientCertificateAndRefusesClientWithout() throws Exception {
        // One self-signed EC pair serves both ends, each trusting the other's (same) certificate.
        Path p12 = dir.resolve("node.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "EC", "-alias", "node", "-dname", "CN=node-1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "secret")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(p12.toFile())) {
            ks.load(in, "secret".toCharArray());
        }
        Path cert = pem(dir.resolve("node.crt"), "CERTIFICATE", ks.getCertificate("node").getEncoded());
        Path key = pem(dir.resolve("node.key"), "PRIVATE KEY", ks.getKey("node", "secret".toCharArray()).getEncoded());

        ControllerNetworkServer server = new ControllerNetworkServer(new ControllerNode("ctrl-1"), 0,
                new TlsConfig(true, true, cert, key, cert));
        server.start();
        try (var withCert = new NetworkControllerTransport("127.0.0.1", server.getPort(),
                     new TlsConfig(true, true, cert, key, cert));
             var withoutCert = new NetworkControllerTransport("127.0.0.1", server.getPort(),
                     new TlsConfig(true, true, null, null, cert))) {
            assertEquals(0, withCert.fetchEpoch());
            assertThrows(ControllerUnavailableException.class, withoutCert::fetchEpoch);
        } finally {
            server.close();
        }
    }

    private static Path pem(Path file, String type, byte[] der) throws Exception {
        return Files.writeString(file, "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n");
    }
}
