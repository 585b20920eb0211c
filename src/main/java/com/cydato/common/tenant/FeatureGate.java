/*
 * Groups plan-gated capabilities in the nested Feature enum. The holder class has no instances,
 * and whether a plan has a feature is answered by ActivePlan, which grants none.
 */
package com.cydato.common.tenant;

/**
 * The features that a plan may or may not include. {@link ActivePlan} answers whether the
 * running node's plan has one.
 */
public final class FeatureGate {

    /**
     * The constructor is private because the class only holds the nested enum.
     */
    private FeatureGate() {}

    /** Plan-gated features. */
    public enum Feature {
        /** Sentinel repair actions that change the cluster (rebalance, parameter tuning). */
        SENTINEL_REPAIR_FULL,
        /** Sentinel predictive alerts. */
        PREDICTIVE_ALERTS,
        /** The local in-process model. */
        GEMMA4_LOCAL,
        /** Human approval of high-risk sentinel actions. */
        APPROVAL_GATE,
        /** Sentinel auto-tuning. */
        AUTO_TUNING
    }
}
