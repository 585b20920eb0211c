/*
 * Defines a single-method access check, so a policy can be written as a lambda, as ALLOW_ALL is.
 */
package com.cydato.common.event;

/**
 * Decides whether a caller may act on a topic.
 */
public interface TopicAccessPolicy {

    /** Allows every request. */
    TopicAccessPolicy ALLOW_ALL = request -> TopicAccessDecision.allow();

    TopicAccessDecision evaluate(TopicAccessRequest request);
}
