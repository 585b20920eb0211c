package com.cydato.core.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cydato.common.config.TlsConfig;
import com.cydato.core.NodeTestSupport;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControllerTlsContextTest {

    @TempDir
    Path dir;

    @Test
    void mutualTlsAcceptsClientCertificateAndRefusesClientWithout() throws Exception {
        // One self-signed EC pair serves both ends, each trusting the other's (same) certificate.
        Path[] pem = NodeTestSupport.selfSignedPem(dir, "node-1");
        Path cert = pem[0];
        Path key = pem[1];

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
}
