/*
 * Reads and attaches the calling client's identity and roles through gRPC Context keys. It shares
 * the identity key with AuthorizationInterceptor, so both see the same value. Reads look at the
 * context attached to the current thread; with builds a derived context that takes effect only
 * once work runs inside it.
 */
package com.cydato.common.namespace;

import com.cydato.core.grpc.AuthorizationInterceptor;

import io.grpc.Context;

import java.util.Set;

/**
 * The identity and roles of the caller whose request is being served, held in the gRPC
 * {@link Context} (which is thread-bound, so it also works on plain threads).
 *
 * <p>The client ID is the identity that {@link AuthorizationInterceptor} resolves and stores
 * under {@link AuthorizationInterceptor#IDENTITY_KEY}, so it is present in every call that
 * interceptor admits. Elsewhere, run the work inside {@link #with(String, Set)}:
 * {@code CallerContext.with("alice", Set.of("admin")).run(task)}.</p>
 */
public final class CallerContext {

    /**
     * The key is private, so roles can be set only through with.
     */
    private static final Context.Key<Set<String>> ROLES_KEY = Context.key("streamflow-roles");

    private CallerContext() {}

    /** Returns the caller's identity, or {@code null} outside an identified request. */
    public static String clientId() {
        return AuthorizationInterceptor.IDENTITY_KEY.get();
    }

    /** Returns the caller's roles; empty if none were set. */
    public static Set<String> roles() {
        Set<String> roles = ROLES_KEY.get();
        // Missing roles read as an empty set, so callers need no null check.
        return roles != null ? roles : Set.of();
    }

    /**
     * Returns a copy of the current context carrying the given caller; run work in it with
     * {@link Context#run(Runnable)} / {@link Context#call}, or pass it to
     * {@code Contexts.interceptCall} in a server interceptor.
     */
    public static Context with(String clientId, Set<String> roles) {
        // Set.copyOf takes an unmodifiable snapshot of the roles, so later changes to the caller's
        // set are not seen; it rejects a null set.
        return Context.current()
                .withValue(AuthorizationInterceptor.IDENTITY_KEY, clientId)
                .withValue(ROLES_KEY, Set.copyOf(roles));
    }
}
