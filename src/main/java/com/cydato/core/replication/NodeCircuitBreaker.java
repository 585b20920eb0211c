package com.cydato.core.replication;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Circuit breaker state machine for peer node health tracking.
 * <p>
 * Implements the classic circuit breaker pattern (Closed → Open → Half-Open)
 * to suppress repeated requests to a failing peer.
 * </p>
 * <p>
 * <b>State transitions:</b></p>
 * <ul>
 *   <li>{@link State#CLOSED}: Normal operation. Each consecutive failure
 *       increments a counter. When the counter reaches the threshold, the
 *       breaker transitions to {@link State#OPEN}.</li>
 *   <li>{@link State#OPEN}: All requests are rejected immediately
 *       ({@link #allowRequest()} returns false) for the configured
 *       {@code openDurationMs}. After that, the next {@link #allowRequest()}
 *       transitions the breaker to {@link State#HALF_OPEN}.</li>
 *   <li>{@link State#HALF_OPEN}: Exactly one probe request is allowed.
 *       If it succeeds ({@link #recordSuccess()}), the breaker closes.
 *       If it fails ({@link #recordFailure()}), the breaker re-opens
 *       with a fresh {@code openDurationMs} window.</li>
 * </ul>
 * <p>
 * <b>Thread-safety:</b> Mutable state is guarded by the breaker's monitor;
 * the CLOSED fast path and state reads are lock-free.
 * </p>
 * <p>
 * <b>Metrics:</b> Failure/success counters are exposed via
 * {@link #getTotalFailures()} and {@link #getTotalSuccesses()}.
 * </p>
 */
public final class NodeCircuitBreaker {

    private static final Logger log = LoggerFactory.getLogger(NodeCircuitBreaker.class);

    // ======================== Configuration defaults ========================

    /** Consecutive failures before the circuit opens. */
    private static final int DEFAULT_FAILURE_THRESHOLD = 5;

    /** Duration the circuit stays open before transitioning to half-open (ms). */
    private static final long DEFAULT_OPEN_DURATION_MS = 10_000;

    // ======================== State enum ========================

    /**
     * Possible states of the circuit breaker.
     */
    public enum State {
        /** Normal operation — requests flow through. */
        CLOSED,
        /** Failing state — all requests are rejected. */
        OPEN,
        /** Probation state — a single probe request is allowed to test recovery. */
        HALF_OPEN
    }

    // ======================== Instance fields ========================

    /** The node identifier this breaker tracks (for diagnostics). */
    private final String nodeId;

    /** Consecutive failure count (reset on success). */
    private int consecutiveFailures;

    /** Timestamp (epoch ms) when the circuit last opened. */
    private long openedAtMs;

    /** Timestamp (epoch ms) of the last recorded failure. */
    private long lastFailureMs;

    /** Timestamp (epoch ms) of the last recorded success. */
    private long lastSuccessMs;

    /** Timestamp (epoch ms) when the circuit last transitioned states. */
    private long lastStateChangeMs;

    /** Number of times the circuit has transitioned from CLOSED to OPEN. */
    private long tripsCount;

    /** Total failures across the lifetime of this breaker (monotonic counter). */
    private final AtomicLong totalFailures = new AtomicLong();

    /** Total successes across the lifetime of this breaker (monotonic counter). */
    private final AtomicLong totalSuccesses = new AtomicLong();

    /** Duration the circuit stays open before transitioning to half-open (ms). */
    private final long openDurationMs;

    /** Consecutive failures before opening. */
    private final int failureThreshold;

    /** The current state of the circuit. Volatile for read-side lock-free access. */
    private volatile State state;

    /** Flag indicating whether a HALF_OPEN probe is in flight (prevents flooding). */
    private volatile boolean halfOpenProbeInFlight;

    // ======================== Constructor ========================

    /**
     * Creates a circuit breaker for the given node with configurable thresholds.
     * <p>
     * The breaker starts in the {@link State#CLOSED} state.
     * </p>
     *
     * @param nodeId           the node identifier (for logging and diagnostics)
     * @param failureThreshold number of consecutive failures before opening
     *                         (must be &ge; 1)
     * @param openDurationMs   milliseconds to stay in OPEN state before
     *                         transitioning to HALF_OPEN (must be &ge; 0)
     */
    public NodeCircuitBreaker(String nodeId, int failureThreshold, long openDurationMs) {
        if (nodeId == null || nodeId.isEmpty()) {
            throw new IllegalArgumentException("nodeId must not be null or empty");
        }
        if (failureThreshold < 1) {
            throw new IllegalArgumentException(
                    "failureThreshold must be >= 1, got " + failureThreshold);
        }
        if (openDurationMs < 0) {
            throw new IllegalArgumentException(
                    "openDurationMs must be >= 0, got " + openDurationMs);
        }

        this.nodeId = nodeId;
        this.failureThreshold = failureThreshold;
        this.openDurationMs = openDurationMs;
        this.state = State.CLOSED;
        // lastStateChangeMs starts at construction time, while openedAtMs, lastFailureMs and
        // lastSuccessMs start at 0.
        this.lastStateChangeMs = System.currentTimeMillis();
    }

    /**
     * Creates a circuit breaker with default settings (5 failures, 10s open duration).
     *
     * @param nodeId the node identifier
     */
    public static NodeCircuitBreaker withDefaults(String nodeId) {
        return new NodeCircuitBreaker(nodeId, DEFAULT_FAILURE_THRESHOLD, DEFAULT_OPEN_DURATION_MS);
    }

    // ======================== Core logic ========================

    /**
     * Checks whether a request should be allowed through the circuit breaker.
     * <p>
     * Behavior depends on the current state:
     * </p>
     * <ul>
     *   <li>{@link State#CLOSED} — always true.</li>
     *   <li>{@link State#OPEN} — true only if the open duration has elapsed
     *       (auto-transitions to HALF_OPEN); false otherwise.</li>
     *   <li>{@link State#HALF_OPEN} — true for the first probe request;
     *       subsequent requests return false until the probe succeeds or
     *       fails.</li>
     * </ul>
     *
     * @return true if the request should be forwarded downstream
     */
    public boolean allowRequest() {
        // Fast path: if CLOSED, no locking needed.
        State current = state;
        if (current == State.CLOSED) {
            return true;
        }

        // Need to check state + transition atomically.
        if (current == State.OPEN) {
            long now = System.currentTimeMillis();
            // With openDurationMs of 0, the first call after opening moves the breaker to
            // HALF_OPEN.
            if (now - openedAtMs >= openDurationMs) {
                // Duration elapsed: transition to HALF_OPEN.
                synchronized (this) {
                    // State and elapsed time are rechecked under the lock because, since the
                    // unlocked read, another caller may have made the transition or a success may
                    // have closed the breaker.
                    if (state == State.OPEN && (System.currentTimeMillis() - openedAtMs) >= openDurationMs) {
                        transitionTo(State.HALF_OPEN);
                        // The caller that performs the transition takes the probe itself.
                        // Concurrent callers then see HALF_OPEN with a probe in flight and get
                        // false.
                        halfOpenProbeInFlight = true;
                        return true;
                    }
                    // Used when the breaker left OPEN in the meantime: true if closed, true if the
                    // probe is still free, otherwise false.
                    return allowRequestUnderLock();
                }
            }
            return false;
        }

        // HALF_OPEN: allow one probe, reject concurrent additional requests.
        synchronized (this) {
            // The probe flag is cleared only by recordSuccess, recordFailure or reset. A caller
            // granted the probe must report its outcome, or every later request is rejected.
            if (state == State.HALF_OPEN && !halfOpenProbeInFlight) {
                halfOpenProbeInFlight = true;
                return true;
            }
            return false;
        }
    }

    /**
     * Internal helper — must be called while holding the monitor lock.
     */
    private boolean allowRequestUnderLock() {
        return switch (state) {
            case CLOSED -> true;
            case OPEN -> false;
            case HALF_OPEN -> {
                if (!halfOpenProbeInFlight) {
                    halfOpenProbeInFlight = true;
                    yield true;
                }
                yield false;
            }
        };
    }

    /**
     * Records a successful request.
     * <ul>
     *   <li>Resets the consecutive failure counter.</li>
     *   <li>Transitions back to CLOSED if not already closed.</li>
     *   <li>Clears the half-open probe flag.</li>
     * </ul>
     */
    public void recordSuccess() {
        // The lifetime counter is bumped before the lock is taken, so it may briefly run ahead of
        // the state change it leads to.
        totalSuccesses.incrementAndGet();

        synchronized (this) {
            consecutiveFailures = 0;
            lastSuccessMs = System.currentTimeMillis();
            halfOpenProbeInFlight = false;

            if (state != State.CLOSED) {
                transitionTo(State.CLOSED);
            }
        }
    }

    /**
     * Records a failed request.
     * <ul>
     *   <li>Increments the consecutive failure counter.</li>
     *   <li>If in HALF_OPEN, immediately re-opens (resets the open timer).</li>
     *   <li>If in CLOSED and the failure count reaches the threshold,
     *       transitions to OPEN.</li>
     * </ul>
     */
    public void recordFailure() {
        totalFailures.incrementAndGet();

        synchronized (this) {
            // The count keeps growing while OPEN and HALF_OPEN and is cleared only by a success or
            // a reset.
            consecutiveFailures++;
            lastFailureMs = System.currentTimeMillis();
            halfOpenProbeInFlight = false;

            // Re-opening from HALF_OPEN restarts the window but does not increase tripsCount; only
            // a trip from CLOSED counts. A failure while already OPEN leaves openedAtMs alone, so
            // failures during the open window do not extend it.
            if (state == State.HALF_OPEN) {
                // Probe failed — re-open with a fresh window.
                openedAtMs = System.currentTimeMillis();
                transitionTo(State.OPEN);
            } else if (state == State.CLOSED && consecutiveFailures >= failureThreshold) {
                // With threshold 5, the fifth consecutive failure trips the breaker, and a success
                // in between restarts the count.
                openedAtMs = System.currentTimeMillis();
                tripsCount++;
                transitionTo(State.OPEN);
            }
            // If already OPEN, nothing changes — just update counters and timestamps.
        }
    }

    /**
     * Manually resets the circuit breaker to the CLOSED state.
     */
    public void reset() {
        synchronized (this) {
            consecutiveFailures = 0;
            // Reset keeps tripsCount, the lifetime totals and the failure and success timestamps.
            halfOpenProbeInFlight = false;
            if (state != State.CLOSED) {
                transitionTo(State.CLOSED);
                log.info("[CircuitBreaker:{}] Manual reset to CLOSED", nodeId);
            }
        }
    }

    // ======================== State queries ========================

    /** @return the current circuit breaker state (volatile read). */
    public State getState() { return state; }

    /** @return the node identifier this breaker tracks. */
    public String getNodeId() { return nodeId; }

    /** @return the current consecutive failure count. */
    public long getConsecutiveFailures() {
        // Read under the lock because the field is not volatile.
        synchronized (this) {
            return consecutiveFailures;
        }
    }

    /** @return the total number of failures recorded (monotonic). */
    public long getTotalFailures() { return totalFailures.get(); }

    /** @return the total number of successes recorded (monotonic). */
    public long getTotalSuccesses() { return totalSuccesses.get(); }

    /** @return timestamp (epoch ms) of the last recorded failure, or 0 if none. */
    public long getLastFailureMs() {
        synchronized (this) {
            return lastFailureMs;
        }
    }

    /** @return timestamp (epoch ms) of the last recorded success, or 0 if none. */
    public long getLastSuccessMs() {
        synchronized (this) {
            return lastSuccessMs;
        }
    }

    /** @return number of times the circuit has transitioned from CLOSED to OPEN. */
    public long getTripsCount() {
        synchronized (this) {
            return tripsCount;
        }
    }

    /** @return timestamp (epoch ms) of the last state transition. */
    public long getLastStateChangeMs() {
        synchronized (this) {
            return lastStateChangeMs;
        }
    }

    // ======================== State transition helper ========================

    /**
     * Transitions to the given state and records the change timestamp.
     * Must be called while holding the monitor lock.
     *
     * @param newState the target state
     */
    private void transitionTo(State newState) {
        State previousState = state;
        // The state field is volatile, so lock-free readers in allowRequest and getState see the
        // new value. The log call still runs under the caller's lock.
        state = newState;
        lastStateChangeMs = System.currentTimeMillis();

        log.info("[CircuitBreaker:{}] {} -> {}, consecutiveFailures={}, totalFailures={}, tripsCount={}",
                nodeId, previousState, newState, consecutiveFailures,
                totalFailures.get(), tripsCount);
    }

    @Override
    public String toString() {
        return "NodeCircuitBreaker{" +
                "nodeId='" + nodeId + '\'' +
                ", state=" + state +
                ", consecutiveFailures=" + consecutiveFailures +
                ", totalFailures=" + totalFailures.get() +
                ", totalSuccesses=" + totalSuccesses.get() +
                ", tripsCount=" + tripsCount +
                '}';
    }
}
