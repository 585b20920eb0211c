/*
 * Carries the request's namespace through a private gRPC Context key. current reads the context
 * attached to the running thread, and with derives a new context without changing the current one.
 */
package com.cydato.common.namespace;

import io.grpc.Context;

/**
 * The namespace of the request being served, held in the gRPC {@link Context} (which is
 * thread-bound, so it also works on plain threads). Servers set it per request with
 * {@link #with(String)}, e.g. {@code NamespaceContext.with("team-a").run(task)}, or by passing
 * that context to {@code Contexts.interceptCall} in a server interceptor.
 */
public final class NamespaceContext {

    private static final Context.Key<String> NAMESPACE_KEY = Context.key("streamflow-namespace");

    private NamespaceContext() {}

    /** Returns the current namespace, or {@code null} if none is set. */
    public static String current() {
        // This returns null outside any context made by with, so callers must handle the unset
        // case.
        return NAMESPACE_KEY.get();
    }

    /** Returns a copy of the current context carrying the given namespace. */
    public static Context with(String namespace) {
        return Context.current().withValue(NAMESPACE_KEY, namespace);
    }
}
