package com.cydato.core.cluster;

import com.cydato.common.config.TlsConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatic certificate rotation for StreamFlow.
 *
 * <p>Watches certificate files on the filesystem for changes and
 * automatically rebuilds the {@link SSLContext} without requiring a restart.
 * New SSL handshakes that use {@link #currentContext()} pick up the updated certificates.
 *
 * <p>Features:
 * <ul>
 *   <li>File system watcher via {@link java.nio.file.WatchService}</li>
 *   <li>Graceful SSLContext swap via {@link AtomicReference}</li>
 *   <li>Pluggable rotation listeners</li>
 *   <li>Certificate fingerprint tracking to detect actual changes</li>
 * </ul>
 *
 * @see ControllerTlsContext
 * @see TlsConfig
 */
public final class CertificateRotator implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(CertificateRotator.class);

    /**
     * Type of TLS context that this rotator manages.
     */
    public enum Mode {
        /** Server-side TLS context. */
        SERVER,
        /** Client-side TLS context. */
        CLIENT
    }

    private final TlsConfig config;
    private final Mode mode;

    /** Currently active SSLContext. Swapped atomically on rotation. */
    private final AtomicReference<SSLContext> currentContext = new AtomicReference<>();

    /** Listeners notified when certificates are rotated. */
    @FunctionalInterface
    public interface RotationListener {
        /** Called after successful certificate rotation with the new SSLContext. */
        void onRotation(SSLContext newContext);
    }

    private final List<RotationListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private volatile Thread watchThread;
    private volatile String lastFingerprint;

    /**
     * Creates a certificate rotator.
     *
     * @param config the TLS configuration
     * @param mode   server or client mode
     */
    public CertificateRotator(TlsConfig config, Mode mode) {
        if (config == null || !config.enabled()) {
            throw new IllegalArgumentException("TLS must be enabled for certificate rotation");
        }
        this.config = config;
        this.mode = mode;

        // Build initial context
        SSLContext initial = buildContext();
        this.currentContext.set(initial);
        // This is the baseline that reload() compares against, so a reload with unchanged files
        // does nothing.
        this.lastFingerprint = computeFingerprint();
    }

    /**
     * Returns the currently active SSLContext.
     * New TLS handshakes should use this context.
     */
    public SSLContext currentContext() {
        return currentContext.get();
    }

    /**
     * Registers a listener to be notified after certificate rotation.
     */
    public void addListener(RotationListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts the file system watcher that detects certificate changes.
     *
     * <p>The watcher monitors the directories containing the configured
     * certificate files. When any of them changes, the SSLContext is rebuilt
     * and listeners are notified.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        watchThread = Thread.ofVirtual()
                .name("cert-rotator-" + mode.name().toLowerCase())
                .start(this::watchLoop);
        log.info("CertificateRotator started (mode={}, cert={})",
                mode, config.certPath() != null ? config.certPath() : config.trustCertPath());
    }

    @Override
    public void close() {
        // Clearing the flag before the interrupt makes the loop exit, and stops the IOException
        // branch from logging, once take() is woken.
        running = false;
        if (watchThread != null) {
            watchThread.interrupt();
        }
        log.info("CertificateRotator stopped (mode={})", mode);
    }

    /**
     * Manually triggers certificate reload.
     *
     * @return true if certificates were actually reloaded (changed), false if no change detected
     *         or the reload failed
     */
    public boolean reload() {
        String fingerprint = computeFingerprint();
        if (fingerprint.equals(lastFingerprint)) {
            log.debug("Certificate files unchanged (fingerprint={}), skipping reload",
                    fingerprint.substring(0, 12));
            return false;
        }
        return doReload(fingerprint);
    }

    // ── Watch loop ─────────────────────────────────────────────────────────

    private void watchLoop() {
        // WatchService can only register directories, so the parent is watched and events are
        // filtered by file name. The certificate path takes precedence over the trust path.
        Path certDir = config.certPath() != null
                ? config.certPath().toAbsolutePath().getParent()
                : config.trustCertPath().toAbsolutePath().getParent();

        try (WatchService watcher = certDir.getFileSystem().newWatchService()) {
            certDir.register(watcher,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_CREATE);

            // Also watch the trust store directory if different
            Path trustDir = config.trustCertPath() != null
                    ? config.trustCertPath().toAbsolutePath().getParent() : null;
            if (trustDir != null && !trustDir.equals(certDir)) {
                trustDir.register(watcher,
                        StandardWatchEventKinds.ENTRY_MODIFY,
                        StandardWatchEventKinds.ENTRY_CREATE);
            }

            log.debug("Watching certificate directory: {}", certDir);

            while (running && !Thread.currentThread().isInterrupted()) {
                WatchKey key = watcher.take();
                boolean relevant = false;
                for (WatchEvent<?> event : key.pollEvents()) {
                    // Overflow events carry no file name and cannot be matched to a configured
                    // file.
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    Path changed = (Path) event.context();
                    // Matching is by file name only, so a same-named file in either watched
                    // directory counts.
                    if (isRelevantFile(changed)) {
                        relevant = true;
                    }
                }
                // Without reset the key stops delivering events and the loop would block forever.
                key.reset();

                if (relevant) {
                    // Brief delay to let file writes complete (avoid partial reads)
                    Thread.sleep(200);
                    // The fingerprint check inside reload() means rewrites with identical content
                    // do not rotate. Its result is ignored because doReload logs failures and the
                    // loop keeps watching.
                    reload();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            if (running) {
                log.error("Certificate watch failed: {}", e.getMessage());
            }
        }
    }

    private boolean isRelevantFile(Path fileName) {
        String name = fileName.toString();
        if (config.certPath() != null
                && config.certPath().getFileName().toString().equals(name)) {
            return true;
        }
        if (config.keyPath() != null
                && config.keyPath().getFileName().toString().equals(name)) {
            return true;
        }
        if (config.trustCertPath() != null
                && config.trustCertPath().getFileName().toString().equals(name)) {
            return true;
        }
        return false;
    }

    private boolean doReload(String newFingerprint) {
        try {
            SSLContext ctx = buildContext();
            // The context is swapped before listeners run. The fingerprint is recorded only on
            // success, so a failed build is retried on the next change.
            currentContext.set(ctx);
            lastFingerprint = newFingerprint;

            log.info("Certificates rotated successfully (mode={}, fingerprint={})",
                    mode, newFingerprint.substring(0, 12));

            // Notify listeners
            for (RotationListener listener : listeners) {
                try {
                    listener.onRotation(ctx);
                } catch (Exception e) {
                    log.warn("Rotation listener failed: {}", e.getMessage());
                }
            }
            return true;
        } catch (Exception e) {
            log.error("Certificate reload FAILED (keeping previous context): {}", e.getMessage());
            return false;
        }
    }

    // ── SSLContext construction ────────────────────────────────────────────

    private SSLContext buildContext() {
        return switch (mode) {
            case SERVER -> ControllerTlsContext.forServer(config);
            case CLIENT -> ControllerTlsContext.forClient(config);
        };
    }

    /**
     * Computes a fingerprint of all configured certificate files to detect changes.
     * Uses SHA-256 of file contents.
     */
    private String computeFingerprint() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Files are hashed in a fixed order: cert, key, trust. Absent files are skipped, so
            // removing one also changes the fingerprint.
            if (config.certPath() != null && Files.exists(config.certPath())) {
                md.update(Files.readAllBytes(config.certPath()));
            }
            if (config.keyPath() != null && Files.exists(config.keyPath())) {
                md.update(Files.readAllBytes(config.keyPath()));
            }
            if (config.trustCertPath() != null && Files.exists(config.trustCertPath())) {
                md.update(Files.readAllBytes(config.trustCertPath()));
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException | IOException e) {
            // If we can't compute fingerprint, return a unique value to force reload
            return "unknown-" + System.nanoTime();
        }
    }
}
