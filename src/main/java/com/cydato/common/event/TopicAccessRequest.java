/*
 * Bundles who is asking, about which topic and namespace, and with which roles; publishing is the
 * only action.
 */
package com.cydato.common.event;

import java.util.Set;

/**
 * A caller's request to act on a topic, as a {@link TopicAccessPolicy} sees it.
 */
public record TopicAccessRequest(String clientId, String topic, Action action, String namespace, Set<String> roles) {

    public enum Action {
        PUBLISH
    }
}
