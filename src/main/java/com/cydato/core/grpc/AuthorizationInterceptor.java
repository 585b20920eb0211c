/*
 * Gates every incoming gRPC call on a caller identity and an authorization decision before the
 * service handler is reached. interceptCall first takes the CN from the verified mTLS peer
 * certificate, then falls back to the text after "Bearer " in the authorization header, and closes
 * the call UNAUTHENTICATED when neither yields a value. The identity then goes to whichever of the
 * two authorizer shapes was given to the constructor; the resource-aware one also receives a
 * resource type guessed from the method name and a resource name from request metadata. Allowed
 * calls continue with the identity placed in the gRPC Context, and the static factories build
 * ACL-backed authorizers that map method names to verbs.
 */
package com.cydato.core.grpc;

import com.cydato.common.namespace.AclEvaluator;
import com.cydato.common.namespace.AclResource;
import com.cydato.common.namespace.AclVerb;
import com.cydato.common.util.Preconditions;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gRPC server interceptor that enforces authorization by resolving the caller's identity
 * and checking it with an authorizer.
 *
 * <p><b>Identity resolution priority:</b></p>
 * <ol>
 *   <li>mTLS client certificate — the CN (Common Name) from the peer certificate Subject DN
 *       is used as the caller identity when a TLS session is present.</li>
 *   <li>Bearer token fallback — when no identity is found in a client certificate, the identity
 *       is extracted from the gRPC {@code authorization} metadata header (e.g {@code "Bearer <token>"}).</li>
 * </ol>
 *
 * <p><b>Authorization:</b> A {@link Authorizer} or {@link ResourceAuthorizer} determines if the
 * resolved identity is allowed to invoke the requested method. If access is denied, the call is
 * rejected with {@link Status#PERMISSION_DENIED}.</p>
 *
 * <p>The resolved identity is propagated via gRPC {@link Context} so that service implementations
 * can access it through {@link #IDENTITY_KEY}.</p>
 */
public class AuthorizationInterceptor implements ServerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AuthorizationInterceptor.class);
    /**
     * Matched case-sensitively and with its trailing space, so "bearer x" or "Bearerx" yield no
     * identity.
     */
    private static final String BEARER_PREFIX = "Bearer ";

    /** gRPC metadata key for the authorization header. */
    static final Metadata.Key<String> AUTHORIZATION_KEY =
            Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);

    /** Metadata key for the topic name used in resource-based ACL checks. */
    static final Metadata.Key<String> TOPIC_KEY =
            Metadata.Key.of("x-streamflow-topic", Metadata.ASCII_STRING_MARSHALLER);

    /** Metadata key for the consumer group resource name. */
    static final Metadata.Key<String> CONSUMER_GROUP_KEY =
            Metadata.Key.of("x-streamflow-consumer-group", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * gRPC {@link Context.Key} under which the resolved caller identity is stored.
     * Service implementations can retrieve the identity via
     * {@code IDENTITY_KEY.get(Context.current())}.
     */
    public static final Context.Key<String> IDENTITY_KEY =
            Context.key("streamflow-identity");

    /**
     * Functional interface for checking whether an identity is authorized to call
     * a specific gRPC method.
     */
    @FunctionalInterface
    public interface Authorizer {

        /**
         * Determine if the given identity is authorized to invoke the given method.
         *
         * @param identity       the resolved caller identity (e.g CN from cert or bearer token)
         * @param fullMethodName the fully-qualified gRPC method name
         *                       (e.g {@code "streamflow.EventStream/Publish"})
         * @return {@code true} if the call is authorized, {@code false} to deny with PERMISSION_DENIED
         */
        boolean authorize(String identity, String fullMethodName);
    }

    /**
     * Resource-aware authorizer that includes the resource type and name
     * in the authorization decision (used for ACL evaluation).
     */
    @FunctionalInterface
    public interface ResourceAuthorizer {

        /**
         * Determine if the given identity is authorized to invoke the given method
         * on the given resource.
         *
         * @param identity       the resolved caller identity
         * @param fullMethodName the fully-qualified gRPC method name
         * @param resourceType   the ACL resource type (TOPICS or CONSUMER_GROUPS)
         * @param resourceName   the specific resource name (e.g topic name or group ID)
         * @return {@code true} if the call is authorized
         */
        boolean authorize(String identity, String fullMethodName,
                          AclResource resourceType, String resourceName);
    }

    /**
     * Exactly one of this field and resourceAuthorizer is non-null, depending on which constructor
     * ran; interceptCall picks its branch by testing resourceAuthorizer != null, so the null left
     * in the other field is not called.
     */
    private final Authorizer authorizer;
    private final ResourceAuthorizer resourceAuthorizer;

    /**
     * Creates an authorization interceptor with the given authorizer.
     *
     * @param authorizer the authorization delegate; determines if a caller identity
     *                   is allowed to invoke a given method
     */
    public AuthorizationInterceptor(Authorizer authorizer) {
        this.authorizer = Preconditions.requireNonNull(authorizer, "authorizer");
        this.resourceAuthorizer = null;
    }

    /**
     * Creates an authorization interceptor with a resource-aware authorizer.
     * This mode extracts the resource type and name from the method name and gRPC
     * metadata headers and passes them to the authorizer for fine-grained ACL evaluation.
     *
     * @param resourceAuthorizer the resource-aware authorizer function
     */
    public AuthorizationInterceptor(ResourceAuthorizer resourceAuthorizer) {
        this.authorizer = null;
        this.resourceAuthorizer = Preconditions.requireNonNull(resourceAuthorizer, "resourceAuthorizer");
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            ServerCall<ReqT, RespT> call,
            Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {

        // The full name has the form service/method, e.g. "streamflow.EventStream/Publish"; it is
        // the string both authorizers and the name-based resource and verb guesses inspect.
        String fullMethod = call.getMethodDescriptor().getFullMethodName();

        // Resolve identity: prefer mTLS client cert, fall back to bearer token
        String identity = extractIdentityFromCertificate(call);
        // A certificate identity wins whenever one is found; the bearer header is consulted only
        // when the certificate path returns null (no TLS session, unverified peer, non-X.509
        // certificate or no CN).
        if (identity == null) {
            identity = extractIdentityFromBearer(headers);
        }

        if (identity == null) {
            log.warn("Unauthenticated call to {} — no client certificate or bearer token", fullMethod);
            // Closing here and returning an empty listener means next.startCall is never invoked,
            // so the service handler does not run and any request messages that arrive are dropped
            // by the no-op listener.
            call.close(
                    Status.UNAUTHENTICATED.withDescription("No credentials provided"),
                    new Metadata());
            return new ServerCall.Listener<>() { }; // no-op listener — call already closed
        }

        // Authorize
        boolean authorized;
        if (resourceAuthorizer != null) {
            // Both values are recomputed per call from the method name and this call's headers;
            // e.g. a call to .../Publish with header x-streamflow-topic: orders yields TOPICS and
            // "orders", and without that header the name is "*".
            AclResource resourceType = extractResourceType(fullMethod, headers);
            String resourceName = extractResourceName(headers, resourceType);
            authorized = resourceAuthorizer.authorize(identity, fullMethod, resourceType, resourceName);
            if (!authorized) {
                log.warn("Authorization denied for identity '{}' on method '{}' resource {}:'{}'",
                        identity, fullMethod, resourceType, resourceName);
            }
        } else {
            authorized = authorizer.authorize(identity, fullMethod);
            if (!authorized) {
                log.warn("Authorization denied for identity '{}' on method '{}'", identity, fullMethod);
            }
        }

        if (!authorized) {
            // The client sees PERMISSION_DENIED with the identity and method in the description,
            // after the denial was logged in the branch above.
            call.close(
                    Status.PERMISSION_DENIED.withDescription(
                            "Identity '" + identity + "' is not authorized for " + fullMethod),
                    new Metadata());
            return new ServerCall.Listener<>() { }; // no-op listener — call already closed
        }

        // Propagate the resolved identity via gRPC Context
        Context ctx = Context.current().withValue(IDENTITY_KEY, identity);
        // Contexts.interceptCall runs the downstream handler and its listener callbacks with ctx
        // attached, which is what lets service code read IDENTITY_KEY from Context.current().
        return Contexts.interceptCall(ctx, call, headers, next);
    }

    /**
     * Extract the resource type from the gRPC method name.
     * Defaults to {@link AclResource#TOPICS} for all methods except those
     * that reference consumer groups.
     */
    private static AclResource extractResourceType(String fullMethod, Metadata headers) {
        // Methods that deal with consumer group operations
        if (fullMethod.contains("ConsumerGroup")
                || fullMethod.contains("Commit")
                || fullMethod.contains("Heartbeat")) {
            // Matching is a case-sensitive substring test on the whole full name, e.g.
            // "x.Group/CommitOffset" contains "Commit" and becomes CONSUMER_GROUPS; the headers
            // argument is not consulted here.
            return AclResource.CONSUMER_GROUPS;
        }
        return AclResource.TOPICS;
    }

    /**
     * Extract the specific resource name from gRPC metadata headers.
     * Falls back to a wildcard "*" if no specific resource header is present.
     */
    private static String extractResourceName(Metadata headers, AclResource resourceType) {
        // The header read follows the resource type, so a consumer-group call ignores any topic
        // header and a topic call ignores any group header.
        if (resourceType == AclResource.CONSUMER_GROUPS) {
            String groupId = headers.get(CONSUMER_GROUP_KEY);
            // An absent header gives "*", e.g. a Heartbeat call without
            // x-streamflow-consumer-group is checked against "*".
            return groupId != null ? groupId : "*";
        }
        String topic = headers.get(TOPIC_KEY);
        return topic != null ? topic : "*";
    }

    /**
     * Attempts to extract the caller identity from the mTLS client certificate.
     * Returns the CN from the certificate Subject DN, or {@code null} if no
     * TLS session or peer certificate is available.
     *
     * @param call the server call to inspect
     * @return the CN identity, or null if not available
     */
    private <ReqT, RespT> String extractIdentityFromCertificate(ServerCall<ReqT, RespT> call) {
        // The SSL session attribute is only set by a TLS transport; plaintext calls get null here
        // and go straight to the bearer fallback.
        SSLSession sslSession = call.getAttributes().get(Grpc.TRANSPORT_ATTR_SSL_SESSION);
        if (sslSession == null) {
            return null;
        }

        try {
            // getPeerCertificates throws SSLPeerUnverifiedException when the peer was not
            // authenticated, for example when the server does not require client certificates;
            // that is caught below and treated as no identity.
            Certificate[] peerCerts = sslSession.getPeerCertificates();
            if (peerCerts == null || peerCerts.length == 0) {
                return null;
            }

            // Index 0 of the peer chain is the peer's own certificate, the rest being its issuers,
            // so the CN comes from the client itself.
            Certificate peerCert = peerCerts[0];
            if (!(peerCert instanceof X509Certificate x509)) {
                return null;
            }

            // getName() returns the RFC 2253 form, e.g. "CN=alice,OU=eng,O=example", which
            // extractCN splits on commas.
            String dn = x509.getSubjectX500Principal().getName();
            return extractCN(dn);

        } catch (SSLPeerUnverifiedException e) {
            log.debug("No peer certificate available: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Extracts the identity from the gRPC {@code authorization} metadata header
     * by stripping the {@code "Bearer "} prefix. Returns {@code null} if the header
     * is absent or does not start with {@code "Bearer "}.
     *
     * @param headers the gRPC metadata from the incoming call
     * @return the token value after the Bearer prefix, or null
     */
    private String extractIdentityFromBearer(Metadata headers) {
        String authValue = headers.get(AUTHORIZATION_KEY);
        // A missing or whitespace-only header means no bearer identity rather than an error,
        // letting interceptCall report UNAUTHENTICATED.
        if (authValue == null || authValue.isBlank()) {
            return null;
        }
        if (!authValue.startsWith(BEARER_PREFIX)) {
            return null;
        }
        // The whole remaining token text becomes the identity; e.g. "Bearer  abc " trims to "abc",
        // while "Bearer " alone trims to empty and returns null.
        String token = authValue.substring(BEARER_PREFIX.length()).trim();
        return token.isEmpty() ? null : token;
    }

    /**
     * Creates an {@link Authorizer} that delegates to an {@link AclEvaluator}.
     * The ACL evaluator checks if the identity has permission to perform the
     * gRPC method on the resource in the given namespace.
     *
     * <p>Method-to-ACL-verb mapping:</p>
     * <ul>
     *   <li>{@code Publish} / {@code Create*} -> {@link AclVerb#CREATE}</li>
     *   <li>{@code Read} / {@code Subscribe} / {@code Get*} -> {@link AclVerb#GET}</li>
     *   <li>{@code Delete} -> {@link AclVerb#DELETE}</li>
     *   <li>Other methods -> {@link AclVerb#EXECUTE}</li>
     * </ul>
     *
     * @param aclEvaluator the ACL evaluator for checking permissions
     * @param namespace    the namespace to evaluate ACLs within
     * @return an Authorizer that delegates to the ACL evaluator
     */
    public static Authorizer aclAuthorizer(AclEvaluator aclEvaluator, String namespace) {
        // Arguments are checked once when the authorizer is built, not on each call.
        Preconditions.requireNonNull(aclEvaluator, "aclEvaluator");
        Preconditions.requireNonBlank(namespace, "namespace");

        // The lambda captures aclEvaluator and namespace, so every call through this authorizer is
        // evaluated in the same namespace.
        return (identity, fullMethod) -> {
            // Skip ACL checks for health methods
            if (fullMethod.contains("Health/")) {
                // Any method whose full name contains "Health/", e.g.
                // "grpc.health.v1.Health/Check", is allowed for every identity before any ACL
                // lookup.
                return true;
            }

            // This authorizer always checks against topics
            AclResource resource = AclResource.TOPICS;

            // Map method to ACL verb
            AclVerb verb = mapMethodToVerb(fullMethod);

            // Use the method name as the resource name
            String resourceName = extractResourceFromMethod(fullMethod);

            // Build the "client:identity" principal
            java.util.List<String> principals =
                    java.util.List.of("client:" + identity);

            // Example: identity "alice" calling "streamflow.EventStream/Publish" is evaluated as
            // principal "client:alice", resource TOPICS named "Publish", verb CREATE.
            AclEvaluator.AclDecision decision = aclEvaluator.evaluate(
                    principals, namespace, resource, resourceName, verb);

            if (!decision.allowed()) {
                log.debug("ACL denied: identity='{}', method='{}', reason='{}'",
                        identity, fullMethod, decision.reason());
            }

            return decision.allowed();
        };
    }

    /**
     * Creates a {@link ResourceAuthorizer} that delegates to an {@link AclEvaluator}
     * with full resource type and name awareness.
     *
     * @param aclEvaluator the ACL evaluator
     * @param namespace    the namespace to evaluate ACLs within
     * @return a ResourceAuthorizer that uses resource type and name for ACL evaluation
     */
    public static ResourceAuthorizer resourceAclAuthorizer(AclEvaluator aclEvaluator,
                                                            String namespace) {
        Preconditions.requireNonNull(aclEvaluator, "aclEvaluator");
        Preconditions.requireNonBlank(namespace, "namespace");

        // Unlike aclAuthorizer, the resource type and name come from interceptCall (method-name
        // guess plus metadata, "*" when absent) instead of always TOPICS and the method's short
        // name.
        return (identity, fullMethod, resourceType, resourceName) -> {
            if (fullMethod.contains("Health/")) {
                return true;
            }

            // The verb still comes from the method name alone, e.g. .../CommitOffset contains none
            // of the verb keywords and maps to EXECUTE while its resource type is CONSUMER_GROUPS.
            AclVerb verb = mapMethodToVerb(fullMethod);

            java.util.List<String> principals =
                    java.util.List.of("client:" + identity);

            AclEvaluator.AclDecision decision = aclEvaluator.evaluate(
                    principals, namespace, resourceType, resourceName, verb);

            if (!decision.allowed()) {
                log.debug("ACL denied: identity='{}', method='{}', resource={}:'{}', reason='{}'",
                        identity, fullMethod, resourceType, resourceName, decision.reason());
            }

            return decision.allowed();
        };
    }

    /**
     * Maps a gRPC full method name to an {@link AclVerb}.
     */
    private static AclVerb mapMethodToVerb(String fullMethod) {
        // Checks run in this order on the full name, so the first matching keyword group decides:
        // "CreateOrGetX" maps to CREATE, "GetTopics" to GET, "DeleteTopic" to DELETE.
        if (fullMethod.contains("Publish") || fullMethod.contains("Create")) {
            return AclVerb.CREATE;
        }
        if (fullMethod.contains("Read") || fullMethod.contains("Subscribe")
                || fullMethod.contains("Get")) {
            return AclVerb.GET;
        }
        if (fullMethod.contains("Delete")) {
            return AclVerb.DELETE;
        }
        // Anything else, e.g. Heartbeat or Commit, falls to EXECUTE.
        return AclVerb.EXECUTE;
    }

    /**
     * Extracts a resource name from the gRPC method name: the part after the
     * last '/', or the whole name if there is none.
     */
    private static String extractResourceFromMethod(String fullMethod) {
        int slashIdx = fullMethod.lastIndexOf('/');
        // E.g. "streamflow.EventStream/Read" gives "Read"; a name with no slash is returned whole.
        return slashIdx >= 0 ? fullMethod.substring(slashIdx + 1) : fullMethod;
    }

    /**
     * Extracts the Common Name (CN) component from an X.500 Distinguished Name string.
     *
     * <p>For example, given {@code "CN=streamflow-client,OU=eng,O=example,C=US"},
     * this method returns {@code "streamflow-client"}.</p>
     *
     * @param dn the distinguished name string
     * @return the CN value, or null if no CN component is found
     */
    static String extractCN(String dn) {
        if (dn == null || dn.isEmpty()) {
            return null;
        }

        // Components are scanned left to right and the first CN-prefixed one wins; e.g.
        // "OU=eng,CN=svc,O=x" gives "svc".
        String[] parts = dn.split(",");
        for (String part : parts) {
            String trimmed = part.trim();
            // Only the exact upper-case or lower-case prefix matches; a mixed-case "Cn=" or a
            // space before "=" is not recognised.
            if (trimmed.startsWith("CN=") || trimmed.startsWith("cn=")) {
                String cn = trimmed.substring(3).trim();
                // An empty CN value, as in "CN=,O=x", returns null at once rather than looking for
                // a later CN.
                return cn.isEmpty() ? null : cn;
            }
        }
        // With no CN component the certificate yields no identity, so interceptCall then tries the
        // bearer header.
        return null;
    }
}
