/*
 * Holds an immutable list of ACL rules and decides requests against it. parse builds the list from
 * the settings syntax, and evaluate checks a request against every rule. Each rule's matches
 * checks all five fields, with wildcards, and evaluate combines the results so that one deny
 * overrides any number of allows. Rule order changes only which allowing rule is named in the
 * reason, never the outcome.
 */
package com.cydato.common.namespace;

import com.cydato.common.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates namespace-scoped allow/deny rules for principals on resources and verbs.
 *
 * <p>A request is allowed only if some allow rule matches it and no deny rule does: deny wins
 * over allow, and a request that no rule matches is denied.</p>
 *
 * <p>Rules can be read from a settings string with {@link #parse(String)}: rules are separated
 * by {@code ;}, and each rule has six whitespace-separated fields</p>
 * <pre>{@code effect principal namespace resource resourceName verb}</pre>
 * <p>where effect is {@code allow} or {@code deny}, resource an {@link AclResource} and verb an
 * {@link AclVerb} name; any field but effect may be {@code *} to match anything. Example:
 * {@code acl.rules=allow client:alice * TOPICS * *; deny client:alice * TOPICS payroll DELETE}.
 * Principals are compared as given, e.g. {@code client:<identity>}.</p>
 */
public class AclEvaluator {

    private static final String ANY = "*";

    /**
     * One ACL rule; a {@code "*"} field, or a {@code null} resource or verb, matches anything.
     *
     * @param allow        {@code true} to allow, {@code false} to deny
     * @param principal    the principal, e.g. {@code client:alice}
     * @param namespace    the namespace
     * @param resource     the resource type
     * @param resourceName the resource name, e.g. a topic
     * @param verb         the verb
     */
    public record AclRule(boolean allow, String principal, String namespace,
                          AclResource resource, String resourceName, AclVerb verb) {

        /**
         * Only the string fields are checked here; resource and verb may be null, and null matches
         * any value.
         */
        public AclRule {
            Preconditions.requireNonBlank(principal, "principal");
            Preconditions.requireNonBlank(namespace, "namespace");
            Preconditions.requireNonBlank(resourceName, "resourceName");
        }

        boolean matches(List<String> principals, String namespace, AclResource resource,
                        String resourceName, AclVerb verb) {
            // A rule matches when any one of the caller's principals equals its principal, so a
            // caller with several identities needs only one of them covered. A null namespace or
            // resource name from the caller matches only wildcard rules.
            return (ANY.equals(this.principal) || principals.contains(this.principal))
                    && (ANY.equals(this.namespace) || this.namespace.equals(namespace))
                    && (this.resource == null || this.resource == resource)
                    && (ANY.equals(this.resourceName) || this.resourceName.equals(resourceName))
                    && (this.verb == null || this.verb == verb);
        }
    }

    /**
     * Outcome of an evaluation.
     *
     * @param allowed whether the request is allowed
     * @param reason  the deciding rule, or why none decided
     */
    public record AclDecision(boolean allowed, String reason) {}

    private final List<AclRule> rules;

    public AclEvaluator(List<AclRule> rules) {
        // List.copyOf makes the rules immutable and separate from the caller's list.
        this.rules = List.copyOf(Preconditions.requireNonNull(rules, "rules"));
    }

    /**
     * Parses rules in the settings format described on this class. A blank string gives no
     * rules, so everything is denied.
     *
     * @throws IllegalArgumentException if a rule is malformed
     */
    public static AclEvaluator parse(String settings) {
        List<AclRule> rules = new ArrayList<>();
        if (settings != null) {
            // Empty pieces from a leading, trailing or doubled ';' are skipped rather than
            // reported.
            for (String text : settings.split(";")) {
                if (text.isBlank()) {
                    continue;
                }
                // Trimming first stops leading spaces from producing an empty first field, so "
                // allow a * TOPICS * *" still splits into six fields.
                String[] f = text.trim().split("\\s+");
                if (f.length != 6 || !(f[0].equals("allow") || f[0].equals("deny"))) {
                    throw new IllegalArgumentException("Malformed ACL rule: '" + text.trim()
                            + "' (expected: allow|deny principal namespace resource name verb)");
                }
                // valueOf is case-sensitive and throws IllegalArgumentException for unknown names,
                // so "topics" fails while "TOPICS" parses. A * for resource or verb becomes null,
                // the value that matches anything.
                rules.add(new AclRule(f[0].equals("allow"), f[1], f[2],
                        ANY.equals(f[3]) ? null : AclResource.valueOf(f[3]),
                        f[4], ANY.equals(f[5]) ? null : AclVerb.valueOf(f[5])));
            }
        }
        return new AclEvaluator(rules);
    }

    /**
     * Decides whether any of the principals may apply the verb to the named resource in the
     * namespace.
     */
    public AclDecision evaluate(List<String> principals, String namespace, AclResource resource,
                                String resourceName, AclVerb verb) {
        // Only the first matching allow is kept for the reason, but the loop goes on so that a
        // later deny can still win.
        AclRule allowedBy = null;
        for (AclRule rule : rules) {
            if (rule.matches(principals, namespace, resource, resourceName, verb)) {
                if (!rule.allow()) {
                    // With the class example, alice DELETE on payroll matches the allow first and
                    // the deny second, and ends here as denied; GET on payroll matches only the
                    // allow.
                    return new AclDecision(false, "denied by " + rule);
                }
                if (allowedBy == null) {
                    allowedBy = rule;
                }
            }
        }
        return allowedBy != null
                ? new AclDecision(true, "allowed by " + allowedBy)
                : new AclDecision(false, "no matching rule");
    }
}
