/*
 * Answers plan queries for the node with fixed values: the plan name is always "free" and has
 * returns false for every feature, so check always throws IllegalStateException.
 */
package com.cydato.common.tenant;

/**
 * The plan this node runs under. It is the free plan, which includes none of the
 * {@link FeatureGate.Feature} features; nothing changes it at run time.
 */
public final class ActivePlan {

    private static final String FREE = "free";

    private ActivePlan() {}

    /** Returns the name of the active plan. */
    public static String get() {
        return FREE;
    }

    /** Returns whether the active plan includes the feature; the free plan includes none. */
    public static boolean has(FeatureGate.Feature feature) {
        return false;
    }

    /**
     * Requires the feature.
     *
     * @throws IllegalStateException if the active plan lacks it
     */
    public static void check(FeatureGate.Feature feature) {
        if (!has(feature)) {
            // The message names the feature and the plan, e.g. "Feature AUTO_TUNING is not
            // available on the free plan".
            throw new IllegalStateException(
                    "Feature " + feature + " is not available on the " + get() + " plan");
        }
    }
}
