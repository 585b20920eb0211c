/*
 * Decides whether a candidate schema may follow the versions already stored for a subject, and
 * reports problems as readable error strings instead of throwing. check uses the level to pick
 * which stored versions to compare against, records any version whose type differs from the
 * candidate, and sends the rest to a per-format routine. The JSON and Avro routines parse both
 * texts with one shared Jackson mapper and compare required names, property names, field defaults
 * and declared types. The Protobuf routine compares field numbers found by a regular expression
 * over the raw text. Each routine works out its own backward and forward switches from the level.
 */
package com.cydato.core.schema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates schema compatibility between versions.
 *<p>
 * Supports JSON Schema, Avro and Protobuf compatibility checks.
 */
public final class SchemaCompatibilityChecker {

  private static final Logger log = LoggerFactory.getLogger(SchemaCompatibilityChecker.class);
  /**
   * All calls share one mapper; it is only used for readTree, which Jackson supports from many
   * threads at once.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Check if a new schema is compatible with existing schemas.
   *
   * @return list of compatibility errors (empty = compatible)
   */
  public static List<String> check(String newSchema, SchemaType type,
                                    List<RegisteredSchema> existing, CompatibilityLevel level) {
    // NONE, or a subject with no stored versions, accepts any candidate, even one whose text does
    // not parse.
    if (level == CompatibilityLevel.NONE || existing.isEmpty()) {
      return List.of();
    }

    var errors = new ArrayList<String>();
    boolean transitive = level.name().endsWith("_TRANSITIVE");
    // Transitive levels compare against every stored version; the others compare only against the
    // last list entry, which is taken as the latest. For example, with versions 1, 2, 3 under
    // BACKWARD, only version 3 is checked.
    List<RegisteredSchema> toCheck = transitive ? existing : List.of(existing.get(existing.size() - 1));

    for (var prev : toCheck) {
      // A type mismatch is recorded and that version is skipped. So a JSON candidate against two
      // AVRO versions under FULL_TRANSITIVE gives two mismatch errors and no field checks.
      if (prev.schemaType() != type) {
        errors.add("Schema type mismatch: existing=%s, new=%s".formatted(prev.schemaType(), type));
        continue;
      }

      // As a switch expression over the enum, this must cover every SchemaType constant to
      // compile, so a new format needs a case here.
      List<String> typeErrors = switch (type) {
        case JSON -> checkJsonCompatibility(newSchema, prev.schema(), level);
        case AVRO -> checkAvroCompatibility(newSchema, prev.schema(), level);
        case PROTOBUF -> checkProtobufCompatibility(newSchema, prev.schema(), level);
      };
      // Errors from every compared version are appended without deduplication, so under a
      // transitive level the same field can be reported once per version.
      errors.addAll(typeErrors);
    }

    return errors;
  }

  /**
   * Compares only the top-level required array and properties object of two JSON Schema documents;
   * nested objects are not descended into.
   */
  private static List<String> checkJsonCompatibility(String newSchemaStr, String prevSchemaStr, CompatibilityLevel level) {
    var errors = new ArrayList<String>();

    try {
      JsonNode newSchema = MAPPER.readTree(newSchemaStr);
      JsonNode prevSchema = MAPPER.readTree(prevSchemaStr);

      Set<String> newRequired = extractRequired(newSchema);
      Set<String> prevRequired = extractRequired(prevSchema);
      Set<String> newProperties = extractPropertyNames(newSchema);
      Set<String> prevProperties = extractPropertyNames(prevSchema);

      // Levels are listed one by one here, while the Avro and Protobuf routines test name
      // prefixes; both select the same constants.
      boolean checkBackward = level == CompatibilityLevel.BACKWARD
          || level == CompatibilityLevel.BACKWARD_TRANSITIVE
          || level == CompatibilityLevel.FULL
          || level == CompatibilityLevel.FULL_TRANSITIVE;

      boolean checkForward = level == CompatibilityLevel.FORWARD
          || level == CompatibilityLevel.FORWARD_TRANSITIVE
          || level == CompatibilityLevel.FULL
          || level == CompatibilityLevel.FULL_TRANSITIVE;

      // BACKWARD: new required fields must have been required in old schema
      if (checkBackward)
      {
        // Example: previous required [id] and new required [id, email] gives one error for email,
        // while dropping a requirement gives none.
        for (String field : newRequired)
        {
          if (!prevRequired.contains(field))
          {
            errors.add("BACKWARD: new required field '%s' not required in previous schema".formatted(field));
          }
        }
      }

      // FORWARD: old required fields must still be in new schema
      if (checkForward)
      {
        // The field only has to remain a property, not stay required. Previous required [id] with
        // id gone from the new properties gives an error, but making id optional does not.
        for (String field : prevRequired)
        {
          if (!newProperties.contains(field))
          {
            errors.add("FORWARD: required field '%s' removed in new schema".formatted(field));
          }
        }
      }

      // Check type changes on existing properties
      JsonNode newProps = newSchema.get("properties");
      // Type changes are reported at every level except NONE, because this block sits outside both
      // switches. A property missing on either side, or lacking type, is not compared.
      JsonNode prevProps = prevSchema.get("properties");
      if (newProps != null && prevProps != null)
      {
        var it = prevProps.fields();
        while (it.hasNext())
        {
          var entry = it.next();
          String field = entry.getKey();
          JsonNode prevType = entry.getValue().get("type");
          JsonNode newField = newProps.get(field);

          if (newField != null && prevType != null)
          {
            JsonNode newType = newField.get("type");
            // equals compares whole node trees, so "string" against "integer" counts as a change,
            // and so does "string" against an array of types.
            if (newType != null && !newType.equals(prevType))
            {
              errors.add("Type change for field '%s': %s -> %s"
                  .formatted(field, prevType.asText(), newType.asText()));
            }
          }
        }
      }

    } catch (Exception e) {
      // Any failure, including a malformed document, becomes a single error string, so the caller
      // sees the schema as incompatible rather than getting an exception.
      errors.add("Failed to parse JSON schema: " + e.getMessage());
    }

    return errors;
  }

  private static List<String> checkAvroCompatibility(String newSchemaStr, String prevSchemaStr, CompatibilityLevel level) {
    var errors = new ArrayList<String>();

    // Simplified Avro compatibility check
    try {
      JsonNode newSchema = MAPPER.readTree(newSchemaStr);
      JsonNode prevSchema = MAPPER.readTree(prevSchemaStr);

      JsonNode newFields = newSchema.get("fields");
      JsonNode prevFields = prevSchema.get("fields");

      if (newFields == null || prevFields == null) {
        // When neither side has fields, as with two primitive schemas, they pass unchecked; when
        // only one side has them, that alone is reported.
        if (newFields == null && prevFields == null) return errors;
        errors.add("Fields section missing in one schema");
        return errors;
      }

      Map<String, JsonNode> newFieldMap = new LinkedHashMap<>();
      // Fields are keyed by name, so a repeated name keeps only its last definition. A field
      // object without name makes get return null, and the resulting exception is turned into an
      // error by the catch below.
      for (JsonNode f : newFields) newFieldMap.put(f.get("name").asText(), f);

      Map<String, JsonNode> prevFieldMap = new LinkedHashMap<>();
      for (JsonNode f : prevFields) prevFieldMap.put(f.get("name").asText(), f);

      // Prefix tests also cover the transitive variants, since BACKWARD_TRANSITIVE starts with
      // BACKWARD and FULL_TRANSITIVE starts with FULL.
      boolean checkBackward = level.name().startsWith("BACKWARD") || level.name().startsWith("FULL");
      boolean checkForward = level.name().startsWith("FORWARD") || level.name().startsWith("FULL");

      if (checkBackward)
      {
        // New fields without defaults break backward compatibility
        for (var entry : newFieldMap.entrySet())
        {
          // An added field passes only if it declares default. For example, a new string field
          // named email fails without a default and passes once it has one.
          if (!prevFieldMap.containsKey(entry.getKey()) && !entry.getValue().has("default"))
          {
            errors.add("BACKWARD: new field '%s' has no default value".formatted(entry.getKey()));
          }
        }
      }

      if (checkForward)
      {
        // Removed fields without defaults break forward compatibility
        for (var entry : prevFieldMap.entrySet())
        {
          // A removed field passes only if the previous schema gave it a default; field types are
          // not compared in either direction.
          if (!newFieldMap.containsKey(entry.getKey()) && !entry.getValue().has("default"))
          {
            errors.add("FORWARD: removed field '%s' had no default in previous schema".formatted(entry.getKey()));
          }
        }
      }

    } catch (Exception e) {
      errors.add("Failed to parse Avro schema: " + e.getMessage());
    }

    return errors;
  }

  private static List<String> checkProtobufCompatibility(String newSchemaStr, String prevSchemaStr, CompatibilityLevel level) {
    var errors = new ArrayList<String>();

    // Simplified Protobuf check: field numbers of the previous schema must still be present
    Set<String> prevFieldNumbers = extractProtobufFieldNumbers(prevSchemaStr);
    Set<String> newFieldNumbers = extractProtobufFieldNumbers(newSchemaStr);

    // Only forward and full levels add errors here; under BACKWARD or BACKWARD_TRANSITIVE this
    // routine always returns an empty list.
    boolean checkForward = level.name().startsWith("FORWARD") || level.name().startsWith("FULL");

    if (checkForward)
    {
      // Numbers are compared as a set of strings with no link to field names. So renumbering a
      // field from 1 to 5 is flagged only if no other field still uses 1.
      for (String fn : prevFieldNumbers)
      {
        if (!newFieldNumbers.contains(fn))
        {
          errors.add("FORWARD: field number %s removed in new protobuf schema".formatted(fn));
        }
      }
    }

    return errors;
  }

  private static Set<String> extractRequired(JsonNode schema) {
    Set<String> required = new HashSet<>();
    JsonNode req = schema.get("required");
    // A missing or non-array required gives an empty set, so that schema takes part in no
    // required-field checks.
    if (req != null && req.isArray()) {
      for (JsonNode r : req) required.add(r.asText());
    }
    return required;
  }

  private static Set<String> extractPropertyNames(JsonNode schema) {
    Set<String> names = new HashSet<>();
    JsonNode props = schema.get("properties");
    if (props != null && props.isObject()) {
      props.fieldNames().forEachRemaining(names::add);
    }
    return names;
  }

  private static Set<String> extractProtobufFieldNumbers(String protoSchema) {
    Set<String> numbers = new HashSet<>();
    // The pattern captures the digits between an equals sign and a semicolon, so "int32 id = 3;"
    // yields "3". Every such match in the text is counted.
    Matcher m = Pattern.compile("=\\s*(\\d+)\\s*;").matcher(protoSchema);
    while (m.find()) numbers.add(m.group(1));
    return numbers;
  }
}
