package com.cydato.core.cluster;

import com.cydato.common.config.TlsConfig;
import com.cydato.common.util.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP network server that exposes a {@link ControllerNode} to remote clients.
 *
 * <p>The server handles:
 * <ul>
 *   <li>{@code FETCH_METADATA_REQ} &rarr; {@code FETCH_METADATA_RESP}: metadata snapshot</li>
 *   <li>{@code FETCH_EPOCH_REQ} &rarr; {@code FETCH_EPOCH_RESP}: lightweight epoch check</li>
 * </ul>
 * and pushes {@code METADATA_PUSH} frames to all connected clients on metadata changes.
 *
 * <h3>TLS / mTLS Support</h3>
 * <p>When a {@link TlsConfig} is provided, all controller&harr;broker traffic is
 * encrypted with TLS. If {@link TlsConfig#mutualTls()} is also set, the server
 * requires and verifies client certificates (mTLS). Without TLS the server uses
 * plain TCP.
 */
public class ControllerNetworkServer implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(ControllerNetworkServer.class);
    private static final Logger audit = LoggerFactory.getLogger("com.cydato.core.cluster.audit");

    private final ControllerNode controller;
    private final int port;
    private final SSLContext sslContext;
    private final boolean requireClientAuth;
    private final NodeAuthorizer authorizer;

    /** Hot-reloadable certificate manager (null when TLS is disabled). */
    private final CertificateRotator certRotator;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Set<ClientConnection> clients = ConcurrentHashMap.newKeySet();
    private final AtomicInteger connectionCounter = new AtomicInteger(0);

    /** Listener for metadata changes that pushes to all connected clients. */
    private final ControllerNode.MetadataChangeListener pushListener;

    private volatile ServerSocket serverSocket;
    private volatile Thread acceptThread;

    public ControllerNetworkServer(ControllerNode controller, int port) {
        this(controller, port, null, null);
    }

    public ControllerNetworkServer(ControllerNode controller, int port, TlsConfig tlsConfig) {
        this(controller, port, tlsConfig, null);
    }

    public ControllerNetworkServer(ControllerNode controller, int port,
                                    TlsConfig tlsConfig, NodeAuthorizer authorizer) {
        this.controller = Preconditions.requireNonNull(controller, "controller");
        if (port < 0) throw new IllegalArgumentException("port must be >= 0");
        this.port = port;

        if (tlsConfig != null && tlsConfig.enabled()) {
            this.certRotator = new CertificateRotator(tlsConfig, CertificateRotator.Mode.SERVER);
            this.sslContext = certRotator.currentContext();
            this.requireClientAuth = tlsConfig.mutualTls();
        } else {
            this.certRotator = null;
            this.sslContext = null;
            this.requireClientAuth = false;
        }
        this.authorizer = authorizer;
        this.pushListener = this::onMetadataChange;
    }

    /**
     * Returns a NodeAuthorizer that checks against the controller's
     * active broker set.
     */
    public static NodeAuthorizer brokerAuthorizer(ControllerNode controller) {
        // The broker set is read on each check, so it reflects the set at connect time. The
        // identity compared is the certificate CN, or an address string when there is no client
        // certificate.
        return identity -> controller.getState().getActiveBrokers().contains(identity);
    }

    /**
     * Starts the server, accepting broker connections on the configured port.
     *
     * @throws IOException if the server socket cannot be bound to the configured port
     * @throws IllegalStateException if the server has already been started
     */
    public void start() throws IOException {
        // compareAndSet lets only one caller through while the server is running.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("Server already running");
        }

        // Address reuse must be set before bind to take effect. Port 0 binds an ephemeral port,
        // which getPort reports afterwards.
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));

        if (sslContext != null) {
            log.info("TLS enabled for controller network server{}",
                    requireClientAuth ? " (mTLS — client certificates required)" : "");
        }

        // Start certificate rotation watcher
        if (certRotator != null) {
            certRotator.start();
        }

        // Register for metadata push
        controller.addListener(pushListener);

        acceptThread = Thread.ofVirtual()
                .name("ctrl-net-accept-" + port)
                .start(this::acceptLoop);

        log.info("ControllerNetworkServer started on port {} (controller={})",
                port, controller.getNodeId());
    }

    /**
     * Stops the server and closes all active client connections.
     * Safe to call multiple times.
     */
    @Override
    public void close() {
        // Repeat calls, and calls on a server that was never started, return here.
        if (!running.compareAndSet(true, false)) return;

        controller.removeListener(pushListener);
        if (certRotator != null) {
            certRotator.close();
        }

        if (acceptThread != null) {
            acceptThread.interrupt();
        }

        try {
            // Closing the server socket makes a pending accept throw. running is already false, so
            // acceptLoop exits without logging.
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            log.debug("Error closing server socket: {}", e.getMessage());
        }

        // Close all client connections
        for (ClientConnection conn : clients) {
            // Closing each socket makes its handler's blocked read throw. The handler's finally
            // then removes it from clients.
            conn.close();
        }
        clients.clear();

        log.info("ControllerNetworkServer stopped (port={})", port);
    }

    // ── Accept loop ────────────────────────────────────────────────────

    private void acceptLoop() {
        while (running.get()) {
            try {
                Socket plainSocket = serverSocket.accept();
                plainSocket.setTcpNoDelay(true);
                plainSocket.setKeepAlive(true);

                // Upgrade to TLS if configured
                Socket clientSocket;
                if (certRotator != null) {
                    // Use the rotator's current context — may have been hot-reloaded.
                    javax.net.ssl.SSLContext ctx = certRotator.currentContext();
                    javax.net.ssl.SSLSocket sslSocket = (javax.net.ssl.SSLSocket)
                            ctx.getSocketFactory().createSocket(
                                    plainSocket,
                                    plainSocket.getInetAddress().getHostAddress(),
                                    plainSocket.getPort(),
                                    true);
                    sslSocket.setUseClientMode(false);
                    if (requireClientAuth) {
                        // Without this, clients are not asked for a certificate, and
                        // extractIdentity falls back to the remote address.
                        sslSocket.setNeedClientAuth(true);
                    }
                    // The TLS handshake completes on the client's own thread in handleClient
                    clientSocket = sslSocket;
                } else {
                    clientSocket = plainSocket;
                }

                // Connection ids start at 1 and are only used for thread names and logs.
                int connId = connectionCounter.incrementAndGet();
                ClientConnection conn = new ClientConnection(connId, clientSocket);
                clients.add(conn);

                Thread.ofVirtual()
                        .name("ctrl-client-" + connId)
                        .start(() -> handleClient(conn));

                log.debug("Client connected: {} (id={})",
                        clientSocket.getRemoteSocketAddress(), connId);
            } catch (IOException e) {
                // After close(), accept failures are expected and not logged. Otherwise the loop
                // goes on to the next client.
                if (running.get()) {
                    log.warn("Accept failed: {}", e.getMessage());
                }
            }
        }
    }

    // ── Client handler ─────────────────────────────────────────────────

    private void handleClient(ClientConnection conn) {
        try (Socket socket = conn.socket) {
            if (socket instanceof SSLSocket sslSocket) {
                // Complete the TLS handshake before any application traffic
                sslSocket.startHandshake();
            }
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            // ── Extract identity from TLS certificate (if mTLS) ────────
            conn.identity = extractIdentity(socket);
            audit.info("Client connected: id={} identity={} remote={}",
                    conn.id, conn.identity, socket.getRemoteSocketAddress());

            // ── Authorize the client identity ───────────────────────────
            if (authorizer != null && !authorizer.isAuthorized(conn.identity)) {
                audit.warn("Client REJECTED: id={} identity={} — not authorized",
                        conn.id, conn.identity);
                byte[] error = ControllerWireProtocol.encodeError(
                        ControllerWireProtocol.ERR_UNAUTHORIZED,
                        "Node '" + conn.identity + "' is not authorized");
                out.write(error);
                out.flush();
                return;
            }

            // ── Handshake: magic + version + nonce (signed frames) ─────
            // When TLS is active, client and server exchange nonces and
            // build a FrameSigner from them for signed framing.
            boolean tlsActive = (sslContext != null);
            // With TLS the server always tries to read 37 bytes (magic, version and a 32-byte
            // nonce), otherwise 5. readNBytes returns fewer than requested only at end of stream,
            // so a shorter handshake shows up here only once the client stops sending.
            int handshakeSize = tlsActive ? 37 : 5; // magic(4) + version(1) + nonce(32)
            byte[] handshake = in.readNBytes(handshakeSize);
            if (handshake.length < 5) {
                log.debug("Client {} sent incomplete handshake", conn.id);
                return;
            }
            ByteBuffer hsBuf = ByteBuffer.wrap(handshake);
            int magic = hsBuf.getInt();
            byte version = hsBuf.get();

            // A bad magic closes the connection with no error frame, while an unsupported version
            // gets error code 3 first.
            if (magic != ControllerWireProtocol.MAGIC) {
                log.warn("Client {} [{}] sent bad magic: 0x{}",
                        conn.id, conn.identity, Integer.toHexString(magic));
                return;
            }
            if (version != ControllerWireProtocol.PROTOCOL_VERSION) {
                log.warn("Client {} [{}] uses unsupported protocol version: {}",
                        conn.id, conn.identity, version);
                byte[] error = ControllerWireProtocol.encodeError(
                        ControllerWireProtocol.ERR_PROTOCOL,
                        "Unsupported version: " + version);
                out.write(error);
                out.flush();
                return;
            }

            // Extract client nonce and set up frame signing
            if (tlsActive && handshake.length >= 37) {
                // The client nonce occupies bytes 5 to 36, right after magic and version.
                byte[] clientNonce = new byte[FrameSigner.NONCE_SIZE];
                System.arraycopy(handshake, 5, clientNonce, 0, FrameSigner.NONCE_SIZE);

                // Generate server nonce and send handshake response with it
                byte[] serverNonce = FrameSigner.generateNonce();
                ByteBuffer echo = ByteBuffer.allocate(37);
                // The reply repeats the same magic and version 1, followed by the server's own
                // nonce.
                echo.putInt(ControllerWireProtocol.MAGIC);
                echo.put(ControllerWireProtocol.PROTOCOL_VERSION);
                echo.put(serverNonce);
                out.write(echo.array());
                out.flush();

                // The signer is built from both nonces, so each connection gets its own. From here
                // on, every reply and push on this connection goes through
                // signer.encodeSignedFrame.
                conn.signer = FrameSigner.fromNonces(clientNonce, serverNonce);
                // conn.out stays plain — signing is done at the frame level
            } else {
                // No nonce exchange — send 5-byte handshake without nonce
                ByteBuffer echo = ByteBuffer.allocate(5);
                echo.putInt(ControllerWireProtocol.MAGIC);
                echo.put(ControllerWireProtocol.PROTOCOL_VERSION);
                out.write(echo.array());
                out.flush();
                // conn.signer stays null → unsigned frames
            }

            audit.info("Client authenticated: id={} identity={} protocol=v{} signed={}",
                    conn.id, conn.identity, version,
                    conn.signer != null);

            // onMetadataChange skips connections whose out is still null, so a connection becomes
            // a push target only from this point.
            conn.out = out;

            // ── Request-response loop ──────────────────────────────────
            while (running.get() && !socket.isClosed()) {
                byte[] response = handleRequest(in, conn);
                if (response == null) break; // client disconnected
                // Replies and metadata pushes from onMetadataChange both write to conn.out under
                // this same lock, so a reply and a push can never interleave their bytes on the
                // stream.
                synchronized (conn) {
                    conn.out.write(response);
                    conn.out.flush();
                }
            }
        } catch (IOException e) {
            if (running.get()) {
                log.debug("Client {} [{}] disconnected: {}", conn.id, conn.identity, e.getMessage());
            }
        } finally {
            // Runs on every exit path, including rejection and bad handshakes.
            clients.remove(conn);
            audit.info("Client disconnected: id={} identity={} (active connections: {})",
                    conn.id, conn.identity, clients.size());
        }
    }

    private byte[] handleRequest(InputStream in, ClientConnection conn) throws IOException {
        // Read frame length
        byte[] lenBytes = in.readNBytes(4);
        if (lenBytes.length < 4) return null;
        int frameLen = ByteBuffer.wrap(lenBytes).getInt();

        // A frame must hold at least the 1-byte opcode and at most 16 * 1024 * 1024 = 16,777,216
        // bytes. This also rejects negative lengths, which read as a signed int.
        if (frameLen < 1 || frameLen > ControllerWireProtocol.MAX_FRAME_SIZE) {
            return encodeResponse(conn, ControllerWireProtocol.Opcode.ERROR,
                    ControllerWireProtocol.encodeErrorPayload(
                            ControllerWireProtocol.ERR_PROTOCOL,
                            "Invalid frame length: " + frameLen));
        }

        // Read the full frame (signed or unsigned)
        byte[] frameData = in.readNBytes(frameLen);
        // A short read means the peer closed mid-frame. Returning null ends the request loop.
        if (frameData.length < frameLen) return null;

        // If signed, verify integrity before reading the opcode
        ControllerWireProtocol.Opcode opcode;
        // verifyAndExtractPayload throws FrameIntegrityException when the check fails. The client
        // then gets error code 5 and the connection stays open.
        if (conn.signer != null) {
            try {
                conn.signer.verifyAndExtractPayload(frameData);
            } catch (FrameSigner.FrameIntegrityException e) {
                audit.warn("Frame integrity check FAILED: client={} identity={} — {}",
                        conn.id, conn.identity, e.getMessage());
                return encodeResponse(conn, ControllerWireProtocol.Opcode.ERROR,
                        ControllerWireProtocol.encodeErrorPayload(
                                ControllerWireProtocol.ERR_INTEGRITY,
                                e.getMessage()));
            }
            // opcode is the first byte of the frame
            opcode = ControllerWireProtocol.Opcode.fromCode(frameData[0]);
        } else {
            opcode = ControllerWireProtocol.Opcode.fromCode(frameData[0]);
        }

        audit.debug("Request: client={} identity={} opcode={}",
                conn.id, conn.identity, opcode);

        // Any other opcode, including response or push opcodes sent by a client, gets error code
        // 3, and the loop keeps serving.
        return switch (opcode) {
            case FETCH_EPOCH_REQ -> wrapResponse(conn, handleFetchEpoch());
            case FETCH_METADATA_REQ -> wrapResponse(conn, handleFetchMetadata());
            default -> encodeResponse(conn, ControllerWireProtocol.Opcode.ERROR,
                    ControllerWireProtocol.encodeErrorPayload(
                            ControllerWireProtocol.ERR_PROTOCOL,
                            "Unexpected request opcode: " + opcode));
        };
    }

    /** Signs a pre-built frame if the connection is in signed mode. */
    private byte[] wrapResponse(ClientConnection conn, byte[] unsignedFrame) {
        if (conn.signer == null) return unsignedFrame; // unsigned mode
        // Parse the frame to extract opcode + payload, then re-sign
        ByteBuffer buf = ByteBuffer.wrap(unsignedFrame);
        int frameLen = buf.getInt();
        byte opcodeByte = buf.get();
        // A length of 1 means the frame is only an opcode, so the payload is empty.
        byte[] payload = frameLen > 1 ? new byte[frameLen - 1] : new byte[0];
        if (payload.length > 0) buf.get(payload);
        ControllerWireProtocol.Opcode opcode = ControllerWireProtocol.Opcode.fromCode(opcodeByte);
        return conn.signer.encodeSignedFrame(opcode, payload);
    }

    /** Encodes a frame from opcode + payload, signing if needed. */
    private byte[] encodeResponse(ClientConnection conn, ControllerWireProtocol.Opcode opcode, byte[] payload) {
        if (conn.signer != null) {
            return conn.signer.encodeSignedFrame(opcode, payload);
        }
        return ControllerWireProtocol.encodeFrame(opcode, payload);
    }

    // ── Request handlers ───────────────────────────────────────────────

    private byte[] handleFetchEpoch() {
        // Failures become an error frame with code 2 instead of an exception, so one bad request
        // does not end the connection.
        try {
            long epoch = controller.getEpoch();
            return ControllerWireProtocol.encodeFetchEpochResponse(epoch);
        } catch (Exception e) {
            return ControllerWireProtocol.encodeError(
                    ControllerWireProtocol.ERR_UNAVAILABLE, e.getMessage());
        }
    }

    private byte[] handleFetchMetadata() {
        // Same rule as handleFetchEpoch: a failed snapshot yields error code 2 and the connection
        // keeps going.
        try {
            ControllerState.ControllerSnapshot snapshot = controller.getState().snapshot();
            byte[] serialized = ControllerWireProtocol.serializeSnapshot(snapshot);
            return ControllerWireProtocol.encodeFrame(
                    ControllerWireProtocol.Opcode.FETCH_METADATA_RESP, serialized);
        } catch (Exception e) {
            return ControllerWireProtocol.encodeError(
                    ControllerWireProtocol.ERR_UNAVAILABLE, e.getMessage());
        }
    }

    // ── Push notification ──────────────────────────────────────────────

    private void onMetadataChange(
            ControllerNode.MetadataChangeType type, String subject, long epoch) {
        // The listener fires even with no clients connected. This skips building and serializing a
        // snapshot nobody will receive.
        if (!running.get() || clients.isEmpty()) return;

        try {
            // Serialize once, sign per-connection
            ControllerState.ControllerSnapshot snapshot = controller.getState().snapshot();
            byte[] snapshotPayload = ControllerWireProtocol.serializeSnapshot(snapshot);
            byte[] unsignedPushFrame = ControllerWireProtocol.encodeFrame(
                    ControllerWireProtocol.Opcode.METADATA_PUSH, snapshotPayload);

            // The snapshot is serialized once and the unsigned frame is shared. Signed connections
            // get a frame encoded with their own signer.
            for (ClientConnection conn : clients) {
                try {
                    if (conn.out != null) {
                        byte[] frame = conn.signer != null
                                ? conn.signer.encodeSignedFrame(
                                        ControllerWireProtocol.Opcode.METADATA_PUSH, snapshotPayload)
                                : unsignedPushFrame;
                        synchronized (conn) {
                            conn.out.write(frame);
                            conn.out.flush();
                        }
                    }
                } catch (IOException e) {
                    // A failed write to one client is only logged and does not stop the broadcast
                    // to the others.
                    log.debug("Failed to push to client {}: {}", conn.id, e.getMessage());
                }
            }
        } catch (Exception e) {
            log.warn("Failed to broadcast metadata push: {}", e.getMessage());
        }
    }

    // ── Accessors ──────────────────────────────────────────────────────

    /** Returns the number of currently connected clients. */
    public int getConnectedClientCount() {
        return clients.size();
    }

    /** Returns the port the server is listening on. */
    public int getPort() {
        ServerSocket ss = serverSocket;
        // Before binding, this returns the configured port, which may be 0.
        return (ss != null && ss.isBound()) ? ss.getLocalPort() : port;
    }

    /** Returns whether the server is running. */
    public boolean isRunning() {
        return running.get();
    }

    /** Returns whether TLS is enabled. */
    public boolean isTlsEnabled() {
        return sslContext != null;
    }

    /** Returns the certificate rotator (null if TLS disabled). */
    public CertificateRotator getCertificateRotator() {
        return certRotator;
    }

    // ── Mutual TLS helpers ─────────────────────────────────────────────

    /**
     * Extracts the client's CN (Common Name) from its X.509 certificate
     * in an established TLS session. Returns the full DN if it has no CN,
     * and the remote socket address if the socket is not an SSLSocket or
     * has no peer certificates.
     */
    private static String extractIdentity(Socket socket) {
        // Plain sockets, and TLS sessions without a verified peer certificate, fall through to the
        // remote address.
        if (socket instanceof SSLSocket sslSocket) {
            try {
                Certificate[] certs = sslSocket.getSession().getPeerCertificates();
                if (certs.length > 0 && certs[0] instanceof X509Certificate x509) {
                    // RFC 2253 format, e.g. CN=broker-1,O=StreamFlow,OU=Production
                    String dn = x509.getSubjectX500Principal().getName();
                    for (String part : dn.split(",")) {
                        String trimmed = part.trim();
                        if (trimmed.startsWith("CN=")) {
                            return trimmed.substring(3);
                        }
                    }
                    return dn; // fallback to full DN
                }
            } catch (SSLPeerUnverifiedException ignored) {
                // No client cert — expected when mTLS is not enforced
            }
        }
        return socket.getRemoteSocketAddress().toString();
    }

    // ── Inner types ────────────────────────────────────────────────────

    /**
     * Functional interface for authorizing nodes by their identity.
     * Checked after the TLS handshake but before any application traffic.
     */
    @FunctionalInterface
    public interface NodeAuthorizer {
        /** Returns {@code true} if the given identity is allowed to connect. */
        boolean isAuthorized(String identity);
    }

    private static class ClientConnection {
        final int id;
        final Socket socket;
        volatile OutputStream out;
        volatile String identity;   // X.509 CN, or remote address without a client cert
        volatile FrameSigner signer; // frame-level integrity (null = unsigned)

        ClientConnection(int id, Socket socket) {
            this.id = id;
            this.socket = socket;
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }
}
