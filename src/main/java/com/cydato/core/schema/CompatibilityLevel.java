/*
 * Defines the compatibility modes a subject can be held to and parses a level from text. The
 * transitive variants differ from the plain ones only by the _TRANSITIVE suffix, which the checker
 * tests for.
 */
package com.cydato.core.schema;

/**
 * Schema Compatibility Levels.
 *
 * - NONE: no compatibility checks
 * - BACKWARD: new schema can read data written by old schema
 * - FORWARD: old schema can read data written by new schema
 * - FULL: both backward and forward compatible
 * - BACKWARD_TRANSITIVE / FORWARD_TRANSITIVE / FULL_TRANSITIVE: compatible with ALL previous versions
 */
public enum CompatibilityLevel
{
  NONE,
  BACKWARD,
  BACKWARD_TRANSITIVE,
  FORWARD,
  FORWARD_TRANSITIVE,
  FULL,
  FULL_TRANSITIVE;

  public static CompatibilityLevel fromString(final String level)
  {
    if (level == null) return BACKWARD;
    
    // Matching ignores case, so "full" gives FULL. Null and any unrecognized text, such as
    // "strict", fall back to BACKWARD instead of throwing.
    return switch (level.toUpperCase())
    {
      case "NONE" -> NONE;
      case "BACKWARD" -> BACKWARD;
      case "BACKWARD_TRANSITIVE" -> BACKWARD_TRANSITIVE;
      case "FORWARD" -> FORWARD;
      case "FORWARD_TRANSITIVE" -> FORWARD_TRANSITIVE;
      case "FULL" -> FULL;
      case "FULL_TRANSITIVE" -> FULL_TRANSITIVE;
      default -> BACKWARD;
    };
  }
}
