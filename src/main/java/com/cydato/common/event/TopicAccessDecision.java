/*
 * Pairs an allow/deny flag with a reason string. allow() always carries the fixed reason
 * "allowed", so only denials have a specific reason.
 */
package com.cydato.common.event;

/**
 * The answer of a {@link TopicAccessPolicy}, with the reason for a denial.
 */
public record TopicAccessDecision(boolean allowed, String reason) {

    public static TopicAccessDecision allow() {
        return new TopicAccessDecision(true, "allowed");
    }

    public static TopicAccessDecision deny(String reason) {
        return new TopicAccessDecision(false, reason);
    }
}
