/*
 * Names the three schema formats and parses a type name case-insensitively, falling back to AVRO
 * for null or unknown input.
 */
package com.cydato.core.schema;

public enum SchemaType {
    AVRO, JSON, PROTOBUF;

    public static SchemaType fromString(String type) {
        if (type == null) return AVRO;
        return switch (type.toUpperCase()) {
            case "JSON" -> JSON;
            case "PROTOBUF" -> PROTOBUF;
            default -> AVRO;
        };
    }
}
