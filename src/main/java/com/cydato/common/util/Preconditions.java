/*
 * Static checks that return their argument when it passes, so a caller can validate and assign in
 * one expression. When a check fails, it throws with a message built from the given name.
 * requireNonBlank runs the null check first, so a null string gets a NullPointerException rather
 * than an IllegalArgumentException.
 */
package com.cydato.common.util;

/**
 * Argument and state checks shared by every component.
 *
 * <p>Argument checks throw {@link IllegalArgumentException} (or {@link NullPointerException} for a
 * missing value); {@link #requireState} throws {@link IllegalStateException}.
 */
public final class Preconditions {

    /**
     * Private, so the class is only a holder of static checks and is never instantiated.
     */
    private Preconditions() {
    }

    public static <T> T requireNonNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
        return value;
    }

    public static String requireNonBlank(String value, String name) {
        requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value;
    }

    public static int requirePositive(int value, String name) {
        // Zero fails here, unlike requireNonNegative, which accepts zero.
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive, was " + value);
        }
        return value;
    }

    public static long requireNonNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative, was " + value);
        }
        return value;
    }

    public static void requireState(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
