/*
 * Checks ACL authorization for namespace team-a: a principal passes only if some rule allows it in
 * this namespace, and a matching deny rule outweighs a broader allow.
 */
package com.cydato.common.namespace;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.core.grpc.AuthorizationInterceptor;

import org.junit.jupiter.api.Test;

class AclEvaluatorTest {

    private final AuthorizationInterceptor.Authorizer auth = AuthorizationInterceptor.aclAuthorizer(
            AclEvaluator.parse("allow client:alice team-a TOPICS * *;"
                    + " deny client:alice * TOPICS DeleteTopic DELETE; allow client:bob team-b TOPICS * *"),
            "team-a");

    @Test
    void allowsOnlyPrincipalsARuleAllowsInTheNamespace() {
        assertTrue(auth.authorize("alice", "streamflow.EventStream/Publish"));
        assertFalse(auth.authorize("carol", "streamflow.EventStream/Publish"));
        // This principal's only allow rule names team-b, so it grants nothing in team-a.
        assertFalse(auth.authorize("bob", "streamflow.EventStream/Publish"));
    }

    @Test
    void denyRuleBeatsAllow() {
        // The allow rule covers every operation, but the deny on DeleteTopic matches too and wins.
        assertFalse(auth.authorize("alice", "streamflow.Admin/DeleteTopic"));
    }
}
