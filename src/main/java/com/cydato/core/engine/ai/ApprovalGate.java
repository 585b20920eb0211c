package com.cydato.core.engine.ai;

import com.cydato.common.tenant.ActivePlan;
import com.cydato.common.tenant.FeatureGate;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Governance for AI-initiated actions: actions above a risk threshold
 * require human approval.
 *
 * <p>Risk levels:</p>
 * <ul>
 *   <li>{@link RiskLevel#LOW LOW} - auto-approved immediately</li>
 *   <li>{@link RiskLevel#MEDIUM MEDIUM} - auto-approved immediately</li>
 *   <li>{@link RiskLevel#HIGH HIGH} - requires human approval, 1h TTL</li>
 *   <li>{@link RiskLevel#CRITICAL CRITICAL} - requires human approval, 24h TTL</li>
 * </ul>
 */
public class ApprovalGate {

    private static final Logger log = LoggerFactory.getLogger(ApprovalGate.class);

    // ---- Enums ----

    public enum RiskLevel {
        LOW,
        /** Medium risk: auto-approved */
        MEDIUM,
        /** High risk: requires human approval */
        HIGH,
        /** Critical risk: requires human approval */
        CRITICAL
    }

    /**
     * EXPIRED is set lazily, only by approve, isApproved and expireOldRequests. AUTO_APPROVED is
     * set only by requestApproval.
     */
    public enum Status {
        PENDING,
        APPROVED,
        REJECTED,
        EXPIRED,
        AUTO_APPROVED
    }

    // ---- Data classes ----

    public record ApprovalRequest(
            String id,
            String action,
            RiskLevel risk,
            String description,
            Instant createdAt,
            Instant expiresAt,
            Status status,
            String approvedBy
    ) {
        /**
         * The "by" value goes into approvedBy for both outcomes, so on a REJECTED request that
         * field holds the rejecter.
         */
        ApprovalRequest withStatus(Status newStatus, String by) {
            return new ApprovalRequest(id, action, risk, description, createdAt,
                    expiresAt, newStatus, by);
        }

        /**
         * Keeps the existing approvedBy, which is null for a request that was pending.
         */
        ApprovalRequest withStatus(Status newStatus) {
            return new ApprovalRequest(id, action, risk, description, createdAt,
                    expiresAt, newStatus, approvedBy);
        }
    }

    // ---- TTL for different risk levels ----

    private static final Duration HIGH_TTL = Duration.ofHours(1);
    private static final Duration CRITICAL_TTL = Duration.ofHours(24);

    // ---- State ----

    private final ConcurrentHashMap<String, ApprovalRequest> requestsById = new ConcurrentHashMap<>();
    /** Action string -> most recent request id */
    private final ConcurrentHashMap<String, String> actionIndex = new ConcurrentHashMap<>();
    /**
     * Read once into a local before use, so a concurrent setter cannot swap it out between the
     * null check and the call.
     */
    private volatile Consumer<ApprovalRequest> notificationCallback;

    // ---- Public API ----

    /**
     * Set callback for pending approval notifications.
     *
     * @param callback consumer invoked when a new pending approval request is created
     */
    public void setNotificationCallback(Consumer<ApprovalRequest> callback) {
        this.notificationCallback = callback;
    }

    /**
     * Request approval for an action.
     *
     * @param action      short action identifier
     * @param risk        risk level of the action
     * @param description human-readable description of what the action will do
     * @return request ID (caller can use this to check status later)
     */
    public String requestApproval(String action, RiskLevel risk, String description) {
        // Every call creates a new request, even for the same action. Older requests stay in
        // requestsById and only the index moves to the newest.
        var requestId = UUID.randomUUID().toString();
        var now = Instant.now();

        // Without the APPROVAL_GATE plan feature, HIGH and CRITICAL actions are auto-approved here
        // as well.
        if (!requiresApproval(risk)) {
            // Auto-approve and log
            var request = new ApprovalRequest(
                    requestId, action, risk, description,
                    now, now, Status.AUTO_APPROVED, "system");
            requestsById.put(requestId, request);
            // Overwriting the index means a later auto-approved request makes isApproved true even
            // while an earlier HIGH request for the same action is still pending.
            actionIndex.put(action, requestId);
            log.info("Auto-approved action '{}' (risk={}): {}", action, risk, description);
            return requestId;
        }

        // HIGH/CRITICAL: pending
        var ttl = risk == RiskLevel.CRITICAL ? CRITICAL_TTL : HIGH_TTL;
        var expiresAt = now.plus(ttl);

        var request = new ApprovalRequest(
                requestId, action, risk, description,
                now, expiresAt, Status.PENDING, null);
        requestsById.put(requestId, request);
        // A new pending request hides any earlier approval for the same action until this one is
        // approved.
        actionIndex.put(action, requestId);

        log.warn("Approval required for action '{}' (risk={}, expires={}): {}",
                action, risk, expiresAt, description);

        // Notify
        var cb = notificationCallback;
        if (cb != null) {
            try {
                cb.accept(request);
            } catch (Exception e) {
                log.error("Notification callback failed for request {}", requestId, e);
            }
        }

        return requestId;
    }

    /**
     * Approve a pending request.
     *
     * @param requestId the request ID returned by {@link #requestApproval}
     * @param approvedBy who is approving (e.g., username, service name)
     * @return true if the request was found, pending, and successfully approved
     */
    public boolean approve(String requestId, String approvedBy) {
        var request = requestsById.get(requestId);
        if (request == null) {
            log.warn("Approval request {} not found", requestId);
            return false;
        }
        if (request.status() != Status.PENDING) {
            log.warn("Approval request {} is not pending (status={})", requestId, request.status());
            return false;
        }
        // isAfter is strict, so a request can still be approved at exactly expiresAt.
        if (Instant.now().isAfter(request.expiresAt())) {
            requestsById.replace(requestId, request, request.withStatus(Status.EXPIRED));
            log.warn("Approval request {} has expired", requestId);
            return false;
        }

        var approved = request.withStatus(Status.APPROVED, approvedBy);
        if (!requestsById.replace(requestId, request, approved)) {
            log.warn("Approval request {} is no longer pending", requestId);
            return false;
        }
        log.info("Request {} approved by {}: {}", requestId, approvedBy, request.description());
        return true;
    }

    /**
     * Reject a pending request.
     *
     * @param requestId the request ID
     * @param rejectedBy who is rejecting
     * @return true if the request was found, pending, and successfully rejected
     */
    public boolean reject(String requestId, String rejectedBy) {
        var request = requestsById.get(requestId);
        if (request == null) {
            log.warn("Rejection: request {} not found", requestId);
            return false;
        }
        // No expiry check is made here, so a pending request past expiresAt can still be rejected.
        if (request.status() != Status.PENDING) {
            log.warn("Rejection: request {} is not pending (status={})", requestId, request.status());
            return false;
        }

        var rejected = request.withStatus(Status.REJECTED, rejectedBy);
        if (!requestsById.replace(requestId, request, rejected)) {
            log.warn("Rejection: request {} is no longer pending", requestId);
            return false;
        }
        log.info("Request {} rejected by {}: {}", requestId, rejectedBy, request.description());
        return true;
    }

    /**
     * Check if an action has been approved (by action name, most recent request).
     *
     * @param action the action name
     * @return true if the most recent request for this action is APPROVED or AUTO_APPROVED
     */
    public boolean isApproved(String action) {
        // Only the most recent request for the action is consulted.
        var requestId = actionIndex.get(action);
        if (requestId == null) {
            return false;
        }
        var request = requestsById.get(requestId);
        if (request == null) {
            return false;
        }

        // Check pending expiry
        if (request.status() == Status.PENDING && Instant.now().isAfter(request.expiresAt())) {
            requestsById.replace(requestId, request, request.withStatus(Status.EXPIRED));
            return false;
        }

        return request.status() == Status.APPROVED || request.status() == Status.AUTO_APPROVED;
    }

    /**
     * Check if a risk level requires human approval.
     *
     * <p>If {@link FeatureGate.Feature#APPROVAL_GATE} is not available on the active plan,
     * all actions are auto-approved.</p>
     *
     * @param risk the risk level
     * @return true for HIGH and CRITICAL, false for LOW and MEDIUM,
     *         or if APPROVAL_GATE is not available
     */
    public boolean requiresApproval(RiskLevel risk) {
        // The plan is checked on every call, so a plan change takes effect for the next request.
        if (!ActivePlan.has(FeatureGate.Feature.APPROVAL_GATE)) {
            log.debug("Approval gate disabled: APPROVAL_GATE feature not available on {} plan. "
                    + "Auto-approving {} risk action.", ActivePlan.get(), risk);
            return false;
        }
        return risk == RiskLevel.HIGH || risk == RiskLevel.CRITICAL;
    }

    /**
     * Get all pending approval requests. Automatically expires stale ones first.
     *
     * @return list of requests with status PENDING, ordered by createdAt ascending
     */
    public List<ApprovalRequest> getPendingRequests() {
        // Expiring first keeps stale requests out of the pending list.
        expireOldRequests();
        return requestsById.values().stream()
                .filter(r -> r.status() == Status.PENDING)
                .sorted(Comparator.comparing(ApprovalRequest::createdAt))
                .toList();
    }

    /**
     * Get recent requests (all statuses), most recent first.
     *
     * @param max maximum number of results
     * @return list of requests sorted by createdAt descending
     */
    public List<ApprovalRequest> getRecentRequests(int max) {
        // No expiry pass runs here, so an overdue request can still show as PENDING. A negative
        // max makes limit throw IllegalArgumentException.
        return requestsById.values().stream()
                .sorted(Comparator.comparing(ApprovalRequest::createdAt).reversed())
                .limit(max)
                .toList();
    }

    /**
     * Expire all pending requests whose expiresAt has passed.
     */
    public void expireOldRequests() {
        var now = Instant.now();
        // Replacing values of existing keys while iterating is allowed by ConcurrentHashMap's
        // weakly consistent iterator.
        for (var entry : requestsById.entrySet()) {
            var request = entry.getValue();
            if (request.status() == Status.PENDING && now.isAfter(request.expiresAt())) {
                if (requestsById.replace(entry.getKey(), request, request.withStatus(Status.EXPIRED))) {
                    log.info("Request {} expired: {}", entry.getKey(), request.description());
                }
            }
        }
    }

    /**
     * Total number of requests tracked.
     */
    public int totalRequests() {
        // No method here removes entries, so this count only grows.
        return requestsById.size();
    }
}
