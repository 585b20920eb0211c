package com.cydato.core.cluster;

import com.cydato.common.config.TlsConfig;
import com.cydato.common.util.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP-based transport for cross-JVM broker-to-controller communication.
 *
 * <p>Features:
 * <ul>
 *   <li><b>Single connection</b> — one persistent connection, lazy reconnect</li>
 *   <li><b>Virtual thread compatible</b> — I/O guarded by a ReentrantLock</li>
 *   <li><b>Circuit breaker</b> — backs off after consecutive failures to avoid hammering</li>
 *   <li><b>Push listener</b> — background virtual thread reads METADATA_PUSH frames</li>
 *   <li><b>Handshake</b> — HELLO handshake with protocol version verification</li>
 * </ul>
 *
 * <h3>Circuit breaker states</h3>
 * <pre>
 * CLOSED  — normal operation, requests pass through
 * OPEN    — controller unreachable, requests fail fast
 * HALF_OPEN — backoff elapsed, allowing a single probe request
 * </pre>
 */
public class NetworkControllerTransport implements ControllerTransport, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(NetworkControllerTransport.class);

    // ── Circuit breaker config ──────────────────────────────────────────
    private static final long INITIAL_BACKOFF_MS = 500;
    private static final long MAX_BACKOFF_MS = 30_000;
    private static final int CONNECT_TIMEOUT_MS = 3_000;
    private static final int READ_TIMEOUT_MS = 5_000;
    private static final int PUSH_POLL_MS = 10;

    private enum CircuitState { CLOSED, OPEN, HALF_OPEN }

    // ── State ───────────────────────────────────────────────────────────
    private final InetSocketAddress controllerAddress;
    /**
     * Both this and certRotator are null in plaintext mode. When certRotator is set, connect()
     * takes a fresh factory from it, and this field is not used.
     */
    private final SSLSocketFactory sslSocketFactory; // null = plaintext
    private final CertificateRotator certRotator;    // null = plaintext
    private final ReentrantLock ioLock = new ReentrantLock();
    private final List<ControllerNode.MetadataChangeListener> listeners = new CopyOnWriteArrayList<>();

    // Circuit breaker
    private final AtomicReference<CircuitState> circuitState = new AtomicReference<>(CircuitState.CLOSED);
    private final AtomicLong lastFailureMs = new AtomicLong(0);
    private final AtomicLong currentBackoffMs = new AtomicLong(INITIAL_BACKOFF_MS);
    private final AtomicLong consecutiveFailures = new AtomicLong(0);
    /**
     * Stays -1 until the first epoch arrives from a response or a push frame.
     */
    private final AtomicLong lastKnownEpoch = new AtomicLong(-1);

    // Connection state (guarded by ioLock)
    private volatile Socket socket;
    private volatile OutputStream out;
    private volatile PushbackInputStream in;
    private volatile boolean closed;

    // Push listener thread
    private volatile Thread pushReaderThread;

    // HMAC frame signing (non-null when TLS is active)
    private volatile FrameSigner signer;

    /**
     * Create a transport pointing at a remote ControllerServer (plaintext).
     *
     * @param host hostname or IP of the controller server
     * @param port port of the controller server
     */
    public NetworkControllerTransport(String host, int port) {
        Preconditions.requireNonBlank(host, "host");
        Preconditions.requirePositive(port, "port");
        this.controllerAddress = new InetSocketAddress(host, port);
        this.sslSocketFactory = null;
        this.certRotator = null;
    }

    /**
     * Create a transport with optional TLS encryption.
     *
     * <p>When {@code tlsConfig} is non-null and {@code enabled()=true},
     * connections use TLS via a {@link CertificateRotator} in client mode.</p>
     *
     * @param host      hostname or IP
     * @param port      port
     * @param tlsConfig TLS configuration (nullable — null = plaintext)
     */
    public NetworkControllerTransport(String host, int port,
                                       TlsConfig tlsConfig) {
        Preconditions.requireNonBlank(host, "host");
        Preconditions.requirePositive(port, "port");
        this.controllerAddress = new InetSocketAddress(host, port);
        if (tlsConfig != null && tlsConfig.enabled()) {
            var rotator = new CertificateRotator(tlsConfig,
                CertificateRotator.Mode.CLIENT);
            this.certRotator = rotator;
            rotator.start();
            // Initial factory; connect() fetches the rotator's current
            // context for every new connection.
            this.sslSocketFactory = rotator.currentContext().getSocketFactory();
        } else {
            this.certRotator = null;
            this.sslSocketFactory = null;
        }
    }

    /**
     * Create a transport pointing at a remote ControllerServer (plaintext).
     */
    public NetworkControllerTransport(InetSocketAddress address) {
        this.controllerAddress = Preconditions.requireNonNull(address, "address");
        this.sslSocketFactory = null;
        this.certRotator = null;
    }

    // ── ControllerTransport interface ────────────────────────────────────

    @Override
    public long fetchEpoch() {
        // The breaker is checked before taking the lock, so a fail-fast call never waits behind an
        // in-flight RPC.
        checkCircuitBreaker();
        ioLock.lock();
        try {
            ensureConnected();
            // Send: [4B length][1B opcode]
            byte[] request = encodeRequest(ControllerWireProtocol.Opcode.FETCH_EPOCH_REQ, null);
            // The write and the response read share one lock hold, so the push reader cannot
            // consume this call's response.
            out.write(request);
            out.flush();

            // Read response
            Frame response = readResponseFrame();
            if (response.opcode() == ControllerWireProtocol.Opcode.ERROR) {
                throw decodeError(response.payload());
            }
            if (response.opcode() != ControllerWireProtocol.Opcode.FETCH_EPOCH_RESP) {
                throw new ControllerUnavailableException(
                        "Unexpected response opcode: " + response.opcode());
            }
            // The payload must hold at least 8 bytes. A shorter one throws
            // BufferUnderflowException, which the generic handler below turns into a failure and a
            // reconnect.
            var epoch = ByteBuffer.wrap(response.payload()).getLong();
            lastKnownEpoch.set(epoch);
            onSuccess();
            return epoch;
        } catch (ControllerUnavailableException e) {
            onFailure();
            throw e;
        } catch (Exception e) {
            // I/O, integrity and decode failures drop the socket. The next call then reconnects
            // and re-handshakes with fresh nonces.
            onFailure();
            closeSocket(); // force reconnect on next call
            throw new ControllerUnavailableException(
                    "Failed to fetch epoch from " + controllerAddress, e);
        } finally {
            ioLock.unlock();
        }
    }

    @Override
    public ControllerState.ControllerSnapshot fetchMetadata() {
        checkCircuitBreaker();
        ioLock.lock();
        try {
            ensureConnected();
            byte[] request = encodeRequest(ControllerWireProtocol.Opcode.FETCH_METADATA_REQ, null);
            out.write(request);
            out.flush();

            Frame response = readResponseFrame();
            if (response.opcode() == ControllerWireProtocol.Opcode.ERROR) {
                throw decodeError(response.payload());
            }
            if (response.opcode() != ControllerWireProtocol.Opcode.FETCH_METADATA_RESP) {
                throw new ControllerUnavailableException(
                        "Unexpected response opcode: " + response.opcode());
            }
            var snapshot = ControllerWireProtocol.deserializeSnapshot(response.payload());
            // The snapshot version doubles as the epoch.
            lastKnownEpoch.set(snapshot.version());
            onSuccess();
            return snapshot;
        } catch (ControllerUnavailableException e) {
            onFailure();
            throw e;
        } catch (Exception e) {
            onFailure();
            closeSocket();
            throw new ControllerUnavailableException(
                    "Failed to fetch metadata from " + controllerAddress, e);
        } finally {
            ioLock.unlock();
        }
    }

    @Override
    public boolean isAvailable() {
        // This only reports; it never changes circuitState. A HALF_OPEN circuit reports false
        // until the probe settles it.
        if (closed) return false;
        var state = circuitState.get();
        if (state == CircuitState.OPEN) {
            // Check if backoff has elapsed (→ HALF_OPEN)
            long elapsed = System.currentTimeMillis() - lastFailureMs.get();
            // An OPEN circuit whose backoff has elapsed counts as available, because
            // checkCircuitBreaker would let the next call through.
            return elapsed >= currentBackoffMs.get();
        }
        return state == CircuitState.CLOSED;
    }

    @Override
    public void addListener(ControllerNode.MetadataChangeListener listener) {
        Preconditions.requireNonNull(listener, "listener");
        listeners.add(listener);
    }

    @Override
    public void removeListener(ControllerNode.MetadataChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void close() {
        // Set first so the push reader loop and checkCircuitBreaker stop. The socket is then
        // closed without taking ioLock.
        closed = true;
        if (certRotator != null) certRotator.close();
        // The interrupt ends the reader's sleep, and its loop condition then exits.
        if (pushReaderThread != null) pushReaderThread.interrupt();
        closeSocket();
        log.info("NetworkControllerTransport closed (target={})", controllerAddress);
    }

    // ── Connection management ────────────────────────────────────────────

    /**
     * Ensure a live connection exists. Performs HELLO handshake on first connect.
     */
    private void ensureConnected() throws IOException {
        // isConnected stays true after the peer goes away. A dead connection shows up on the next
        // read or write, whose failure closes the socket.
        if (socket != null && socket.isConnected() && !socket.isClosed()) {
            return; // already connected
        }
        connect();
    }

    /**
     * Establish TCP connection and perform HELLO handshake.
     *
     * <p>Handshake format differs based on TLS mode:
     * <ul>
     *   <li><b>TLS</b>: sends {@code [4B MAGIC][1B VERSION][32B client nonce]}; the
     *       server replies with its own nonce and both derive the HMAC signing key.</li>
     *   <li><b>Plaintext</b>: sends {@code [4B MAGIC][1B VERSION]} — 5 bytes</li>
     * </ul>
     */
    private void connect() throws IOException {
        // Closing first also clears the previous connection's signer.
        closeSocket(); // clean up any stale socket
        log.debug("Connecting to controller at {}{}", controllerAddress,
                sslSocketFactory != null ? " (TLS)" : "");

        // Create socket — SSL when TLS is configured
        Socket s;
        if (certRotator != null) {
            // Fetch the latest SSLSocketFactory from the rotator — connections
            // established after a rotation use the new context automatically.
            var ctx = certRotator.currentContext();
            s = ctx.getSocketFactory().createSocket();
        } else if (sslSocketFactory != null) {
            s = sslSocketFactory.createSocket();
        } else {
            s = new Socket();
        }
        try {
        s.setTcpNoDelay(true);
        s.setKeepAlive(true);
        // The read timeout bounds every blocking read, including the handshake reply. A timeout
        // surfaces as an IOException and counts as a failure.
        s.setSoTimeout(READ_TIMEOUT_MS);
        s.connect(controllerAddress, CONNECT_TIMEOUT_MS);

        // Triggering the SSL handshake ensures the server's cert has been
        // verified before we proceed to our application-layer handshake.
        boolean tlsActive = s instanceof SSLSocket;
        if (s instanceof SSLSocket sslSocket) {
            sslSocket.startHandshake();
        }

        var os = s.getOutputStream();
        var is = s.getInputStream();

        // Generate client nonce for HMAC key derivation (TLS mode only)
        byte[] clientNonce = null;
        if (tlsActive) {
            clientNonce = FrameSigner.generateNonce();
            // TLS mode: [4B MAGIC][1B VERSION][32B client_nonce]
            var handshake = ByteBuffer.allocate(4 + 1 + FrameSigner.NONCE_SIZE);
            // The same magic is checked on the server's reply below.
            handshake.putInt(ControllerWireProtocol.MAGIC); // HELLO magic
            handshake.put(ControllerWireProtocol.PROTOCOL_VERSION); // protocol version
            handshake.put(clientNonce);
            os.write(handshake.array());
            os.flush();
        } else {
            // Plaintext mode: [4B MAGIC][1B VERSION]
            var handshake = ByteBuffer.allocate(4 + 1);
            handshake.putInt(ControllerWireProtocol.MAGIC); // HELLO magic
            handshake.put(ControllerWireProtocol.PROTOCOL_VERSION); // protocol version
            os.write(handshake.array());
            os.flush();
        }

        // Read handshake ACK (same format)
        int expectedSize = tlsActive ? (4 + 1 + FrameSigner.NONCE_SIZE) : (4 + 1);
        // readNBytes returns fewer than expectedSize bytes only at end of stream.
        var serverHandshake = is.readNBytes(expectedSize);
        // Magic and version take 5 bytes. Anything shorter cannot be parsed.
        if (serverHandshake.length < 5) {
            s.close();
            throw new IOException("Incomplete handshake from controller");
        }
        var hsBuf = ByteBuffer.wrap(serverHandshake);
        int magic = hsBuf.getInt();
        byte version = hsBuf.get();

        if (magic != ControllerWireProtocol.MAGIC) {
            s.close();
            throw new IOException("Bad magic from controller: 0x" + Integer.toHexString(magic));
        }
        if (version != ControllerWireProtocol.PROTOCOL_VERSION) {
            s.close();
            throw new IOException("Unsupported protocol version: " + version);
        }

        // Derive HMAC signing key from nonces (TLS mode only)
        if (tlsActive && serverHandshake.length >= expectedSize) {
            byte[] serverNonce = new byte[FrameSigner.NONCE_SIZE];
            // The server nonce sits right after the 5-byte magic and version, filling bytes 5 to
            // 36.
            System.arraycopy(serverHandshake, 5, serverNonce, 0, serverNonce.length);
            // The signer is installed before the streams are published, so the first RPC frame on
            // this connection is already signed.
            this.signer = FrameSigner.fromNonces(clientNonce, serverNonce);
        } else {
            this.signer = null;
        }

        // The fields are published only after the handshake succeeds. On an earlier failure they
        // stay null from closeSocket().
        this.socket = s;
        this.out = os;
        this.in = new PushbackInputStream(is);
        log.info("Connected to controller at {} (protocol v{})", controllerAddress, version);

        // Start push listener after successful connection
        startPushReader();
        } catch (IOException | RuntimeException e) {
            try {
                s.close();
            } catch (IOException ce) {
                e.addSuppressed(ce);
            }
            throw e;
        }
    }

    // ── Push listener (virtual thread) ───────────────────────────────────

    /**
     * Start a background virtual thread that reads HEARTBEAT and METADATA_PUSH frames.
     */
    private void startPushReader() {
        // The old reader exits at its next loop check. Only one reader is meant to run per
        // connection.
        if (pushReaderThread != null) {
            pushReaderThread.interrupt();
        }
        pushReaderThread = Thread.ofVirtual()
                .name("ctrl-push-reader-" + controllerAddress)
                .start(this::pushReaderLoop);
    }

    private void pushReaderLoop() {
        while (!closed && !Thread.currentThread().isInterrupted()) {
            try {
                // Only read when bytes are available (or, on TLS, arrive within a short poll), so
                // the reader holds the lock only briefly. RPC calls read their responses
                // synchronously under the same lock.
                if (ioLock.tryLock()) {
                    try {
                        // A break ends this reader for good. A new one starts only when the next
                        // RPC reconnects; an interrupted reader belongs to a replaced connection.
                        if (socket == null || socket.isClosed() || in == null
                                || Thread.currentThread().isInterrupted()) break;
                        // available() > 0 may mean only part of a frame has arrived. readFrame
                        // then blocks for the rest while holding the lock, bounded by the read
                        // timeout.
                        if (in.available() > 0 || pollTls()) {
                            var frame = readFrame();
                            handlePushFrame(frame);
                        }
                    } finally {
                        ioLock.unlock();
                    }
                }
                // Sleep briefly to avoid busy-spinning
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // The loop exits without closing the socket. The next RPC hits the broken stream
                // and reconnects.
                if (!closed) {
                    log.debug("Push reader error (will reconnect on next RPC): {}", e.getMessage());
                }
                break;
            }
        }
    }

    /**
     * An SSLSocket reports {@code available() == 0} until something reads it, so wait up to
     * {@link #PUSH_POLL_MS} for one byte and push it back. A timeout leaves the SSLSocket usable.
     *
     * @return true when a pushed byte is waiting in {@link #in}
     */
    private boolean pollTls() throws IOException {
        if (!(socket instanceof SSLSocket s)) return false;
        s.setSoTimeout(PUSH_POLL_MS);
        try {
            int b = in.read();
            if (b < 0) throw new IOException("Connection closed by controller");
            in.unread(b);
            return true;
        } catch (SocketTimeoutException e) {
            return false; // nothing pushed
        } finally {
            s.setSoTimeout(READ_TIMEOUT_MS);
        }
    }

    private void handlePushFrame(Frame frame) {
        switch (frame.opcode()) {
            case HEARTBEAT -> {
                // A heartbeat payload must carry at least an 8-byte epoch.
                long epoch = ByteBuffer.wrap(frame.payload()).getLong();
                lastKnownEpoch.set(epoch);
                log.trace("Heartbeat from controller (epoch={})", epoch);
            }
            case METADATA_PUSH -> {
                var snapshot = ControllerWireProtocol.deserializeSnapshot(frame.payload());
                lastKnownEpoch.set(snapshot.version());
                log.debug("Metadata push from controller (epoch={})", snapshot.version());
                // Only METADATA_PUSH notifies listeners; heartbeats update the epoch silently.
                notifyListeners(snapshot.version());
            }
            default -> log.warn("Unexpected push frame opcode: {}", frame.opcode());
        }
    }

    private void notifyListeners(long epoch) {
        // Spawn virtual thread — never block push reader
        Thread.ofVirtual().name("ctrl-notify-" + epoch).start(() -> {
            // CopyOnWriteArrayList iterates a snapshot, so a listener added mid-notification
            // misses this epoch. Each push gets its own thread, so listeners may see pushes out of
            // order.
            for (var listener : listeners) {
                try {
                    // The change type is always SLOT_TABLE_CHANGED, whatever the snapshot
                    // contains.
                    listener.onMetadataChange(ControllerNode.MetadataChangeType.SLOT_TABLE_CHANGED,
                            "push", epoch);
                } catch (Exception e) {
                    log.warn("Listener notification failed: {}", e.getMessage());
                }
            }
        });
    }

    // ── Wire protocol helpers ────────────────────────────────────────────

    /**
     * Framed message: [4B length][1B opcode][payload bytes].
     */
    private record Frame(ControllerWireProtocol.Opcode opcode, byte[] payload) {}

    /**
     * Read a response frame, skipping interleaved HEARTBEAT and METADATA_PUSH frames.
     */
    private Frame readResponseFrame() throws IOException {
        while (true) {
            Frame frame = readFrame();
            if (frame.opcode() == ControllerWireProtocol.Opcode.HEARTBEAT
                    || frame.opcode() == ControllerWireProtocol.Opcode.METADATA_PUSH) {
                // Push frames that arrive before the response are handled inline, including
                // spawning listener notifications.
                handlePushFrame(frame); // update state but keep looking
                continue;
            }
            return frame;
        }
    }

    /**
     * Read a single frame from the input stream.
     *
     * <p>When HMAC signing is enabled ({@link #signer} is non-null), the frame
     * layout is {@code [4B len][1B opcode][payload][32B HMAC]} and HMAC is verified.
     * Otherwise the standard format {@code [4B len][1B opcode][payload]}.
     */
    private Frame readFrame() throws IOException {
        // Read length
        byte[] lenBytes = in.readNBytes(4);
        if (lenBytes.length < 4) {
            throw new IOException("Connection closed while reading frame length");
        }
        var lenBuf = ByteBuffer.wrap(lenBytes);
        int frameLen = lenBuf.getInt();

        // The lower bound of 1 guarantees an opcode byte. The upper bound is 16 MiB (16,777,216
        // bytes). Signed frames additionally need 33 bytes, which verifyAndExtractPayload
        // enforces.
        if (frameLen < 1 || frameLen > ControllerWireProtocol.MAX_FRAME_SIZE) {
            throw new IOException("Invalid frame length: " + frameLen);
        }

        // Read rest of frame
        byte[] frameData = in.readNBytes(frameLen);
        if (frameData.length < frameLen) {
            throw new IOException("Incomplete frame: expected " + frameLen + " got " + frameData.length);
        }

        // The opcode is read from the raw bytes, but the Frame is returned only after the HMAC
        // check below passes.
        var opcode = ControllerWireProtocol.Opcode.fromCode(frameData[0]);

        // If HMAC signing is active, verify and strip the trailing 32-byte HMAC
        if (signer != null) {
            try {
                byte[] payload = signer.verifyAndExtractPayload(frameData);
                return new Frame(opcode, payload);
            } catch (FrameSigner.FrameIntegrityException e) {
                // Rethrown as IOException so RPC callers close the socket and reconnect.
                throw new IOException("Frame integrity check failed: " + e.getMessage(), e);
            }
        }

        // Unsigned frame path
        byte[] payload = frameLen > 1 ? Arrays.copyOfRange(frameData, 1, frameLen) : new byte[0];
        // An opcode-only frame yields an empty payload, never null.
        return new Frame(opcode, payload);
    }

    /**
     * Encode a request frame, with HMAC signing when TLS is active.
     */
    private byte[] encodeRequest(ControllerWireProtocol.Opcode opcode, byte[] payload) {
        if (signer != null) {
            return signer.encodeSignedFrame(opcode, payload);
        }
        return ControllerWireProtocol.encodeFrame(opcode, payload);
    }

    private ControllerUnavailableException decodeError(byte[] payload) {
        var buf = ByteBuffer.wrap(payload);
        short code = buf.getShort();
        // The payload must hold at least the 2-byte code; the rest is a UTF-8 message that may be
        // empty.
        var msgBytes = new byte[payload.length - 2];
        buf.get(msgBytes);
        var message = new String(msgBytes, StandardCharsets.UTF_8);
        return new ControllerUnavailableException(
                "Controller error (code=" + code + "): " + message);
    }

    // ── Circuit breaker ──────────────────────────────────────────────────

    private void checkCircuitBreaker() {
        // Checked first so a closed transport fails even when the circuit is CLOSED.
        if (closed) {
            throw new ControllerUnavailableException("Transport is closed");
        }

        var state = circuitState.get();
        if (state == CircuitState.OPEN) {
            long elapsed = System.currentTimeMillis() - lastFailureMs.get();
            if (elapsed >= currentBackoffMs.get()) {
                // Every caller that arrives after the backoff passes; the CAS only makes the
                // transition and its log happen once. The calls then serialize on ioLock.
                if (circuitState.compareAndSet(CircuitState.OPEN, CircuitState.HALF_OPEN)) {
                    log.debug("Circuit breaker → HALF_OPEN (probing controller)");
                }
            } else {
                throw new ControllerUnavailableException(
                        "Circuit breaker OPEN — controller at " + controllerAddress +
                        " unreachable (backoff " + currentBackoffMs.get() +
                        "ms, " + (currentBackoffMs.get() - elapsed) + "ms remaining)");
            }
        }
    }

    private void onSuccess() {
        var prev = circuitState.getAndSet(CircuitState.CLOSED);
        if (prev != CircuitState.CLOSED) {
            log.info("Circuit breaker → CLOSED (controller recovered at {})", controllerAddress);
        }
        consecutiveFailures.set(0);
        // Any success resets the next backoff to 500 ms, however many failures came before.
        currentBackoffMs.set(INITIAL_BACKOFF_MS);
    }

    private void onFailure() {
        long failures = consecutiveFailures.incrementAndGet();
        lastFailureMs.set(System.currentTimeMillis());
        // Exponential backoff with cap: 500ms → 1s → 2s → 4s → ... → 30s
        // (shift is bounded so the multiplication cannot overflow)
        long backoff = Math.min(INITIAL_BACKOFF_MS * (1L << (int) Math.min(failures - 1, 30L)), MAX_BACKOFF_MS);
        currentBackoffMs.set(backoff);

        // A failure while HALF_OPEN goes straight back to OPEN with the longer backoff.
        var prev = circuitState.getAndSet(CircuitState.OPEN);
        if (prev != CircuitState.OPEN) {
            log.warn("Circuit breaker → OPEN (controller at {} unreachable, backoff={}ms)",
                    controllerAddress, backoff);
        }
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            log.debug("Error closing socket: {}", e.getMessage());
        }
        // The fields are cleared even when close() threw.
        this.socket = null;
        this.out = null;
        this.in = null;
        this.signer = null; // clear signing key on disconnect
    }

    // ── Observability ────────────────────────────────────────────────────

    /**
     * @return current circuit breaker state name
     */
    public String getCircuitState() { return circuitState.get().name(); }

    /** @return number of consecutive failures since last success */
    public long getConsecutiveFailures() { return consecutiveFailures.get(); }

    /** @return current backoff duration in milliseconds */
    public long getCurrentBackoffMs() { return currentBackoffMs.get(); }

    /** @return last known controller epoch */
    public long getLastKnownEpoch() { return lastKnownEpoch.get(); }

    /** @return the controller address this transport connects to */
    public InetSocketAddress getControllerAddress() { return controllerAddress; }

    /**
     * @return the certificate rotator, or null when TLS is not enabled
     */
    public CertificateRotator getCertificateRotator() { return certRotator; }
}
