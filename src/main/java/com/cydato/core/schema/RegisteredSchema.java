package com.cydato.core.schema;

/**
 * Represents a registered schema version in the registry.
 */
public record RegisteredSchema(
  int globalId,
  String subject,
  int version,
  SchemaType schemaType,
  String schema
) {}
