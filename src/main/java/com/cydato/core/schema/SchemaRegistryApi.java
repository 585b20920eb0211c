/*
 * Serves the schema store over HTTP using the JDK's built-in server, with one handler per path
 * prefix. Each handler splits the path itself, reads any JSON body with a shared Jackson mapper,
 * calls the store, and answers through sendJson or sendError. Those two always write a JSON body
 * with the registry media type. Registration runs the compatibility checker and the store write
 * under the store's monitor, while the compatibility endpoint runs the same checker without
 * writing. start must run before any request is served, and stop does nothing until start has
 * created the server.
 */
package com.cydato.core.schema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP API for the Schema Registry.
 * <p>
 * Implements these endpoints:
 * <ul>
 *   <li>POST /subjects/{subject}/versions — Register schema</li>
 *   <li>GET /schemas/ids/{id} — Get schema by ID</li>
 *   <li>GET /subjects/{subject}/versions/{version} — Get schema by version</li>
 *   <li>GET /subjects/{subject}/versions/latest — Get latest version</li>
 *   <li>GET /subjects — List all subjects</li>
 *   <li>POST /compatibility/subjects/{subject}/versions/{version} — Check compatibility</li>
 *   <li>PUT /config/{subject} — Set compatibility level</li>
 * </ul>
 */
public final class SchemaRegistryApi {

  private static final Logger log = LoggerFactory.getLogger(SchemaRegistryApi.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Shared by all handlers, which run on separate virtual threads; only the registration block
   * locks it.
   */
  private final SchemaStore store;
  /**
   * Stays null until start runs, which is why stop checks it.
   */
  private HttpServer server;

  public SchemaRegistryApi(SchemaStore store) {
    this.store = store;
  }

  /**
   * Start the schema registry HTTP server.
   */
  public void start(int port) throws IOException {
    // A backlog of 0 lets the system pick the default queue length for pending connections.
    server = HttpServer.create(new InetSocketAddress(port), 0);

    // Contexts match by longest path prefix, so /subjects also receives /subjects/x/versions and
    // /config also receives /config/x; each handler then parses the rest of the path.
    server.createContext("/schemas/ids/", this::handleGetSchemaById);
    server.createContext("/subjects", this::handleSubjects);
    server.createContext("/compatibility/", this::handleCompatibilityCheck);
    server.createContext("/config", this::handleConfig);

    // Each exchange runs on its own virtual thread, so handlers can run at the same time against
    // the same store.
    server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
    server.start();
    log.info("Schema Registry started on port {}", port);
  }

  public void stop() {
    if (server != null) {
      // A delay of 0 closes the listener without waiting for exchanges still in progress.
      server.stop(0);
      log.info("Schema Registry stopped");
    }
  }

  // --- Handlers ---

  private void handleGetSchemaById(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String idStr = path.substring("/schemas/ids/".length());
      // Everything after the prefix must be a plain integer. /schemas/ids/7 gives 7, while
      // /schemas/ids/abc or /schemas/ids/7/x throws NumberFormatException and gets a 400.
      int id = Integer.parseInt(idStr);

      var schema = store.getByGlobalId(id);
      if (schema == null) {
        sendError(exchange, 404, 40403, "Schema not found; error code: 40403");
        return;
      }

      var response = MAPPER.createObjectNode();
      response.put("schema", schema.schema());
      response.put("schemaType", schema.schemaType().name());
      sendJson(exchange, 200, response);

    } catch (NumberFormatException e) {
      sendError(exchange, 400, 400, "Invalid schema ID");
    } catch (Exception e) {
      sendError(exchange, 500, 50001, e.getMessage());
    }
  }

  private void handleSubjects(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String method = exchange.getRequestMethod();

      // GET /subjects
      if (path.equals("/subjects") && method.equals("GET")) {
        var arr = MAPPER.createArrayNode();
        store.getSubjects().forEach(arr::add);
        sendJson(exchange, 200, arr);
        return;
      }

      // Parse /subjects/{subject}/versions[/{version}]
      if (!path.startsWith("/subjects/")) {
        sendError(exchange, 404, 404, "Not found");
        return;
      }

      String remaining = path.substring("/subjects/".length());
      // The subject is the first segment after /subjects/, and subPath keeps its leading slash.
      // /subjects/orders/versions/2 gives subject orders and subPath /versions/2, while
      // /subjects/orders gives an empty subPath.
      int slashIdx = remaining.indexOf('/');
      String subject;
      String subPath;
      
      if (slashIdx < 0) {
        subject = remaining;
        subPath = "";
      } else {
        subject = remaining.substring(0, slashIdx);
        subPath = remaining.substring(slashIdx);
      }

      // DELETE /subjects/{subject}
      if (method.equals("DELETE") && subPath.isEmpty())
      {
        // Whatever deleteSubject returns is sent back as a JSON array; an empty result is answered
        // as an unknown subject.
        var deleted = store.deleteSubject(subject);
        if (deleted.isEmpty()) {
          sendError(exchange, 404, 40401, "Subject not found; error code: 40401");
          return;
        }
        var arr = MAPPER.createArrayNode();
        deleted.forEach(arr::add);
        sendJson(exchange, 200, arr);
        return;
      }

      // GET /subjects/{subject}/versions
      if (subPath.equals("/versions") && method.equals("GET")) {
        var versions = store.getVersions(subject);
        if (versions.isEmpty()) {
          sendError(exchange, 404, 40401, "Subject not found; error code: 40401");
          return;
        }
        var arr = MAPPER.createArrayNode();
        // Only the version numbers are returned, in the order getVersions supplies them.
        versions.forEach(v -> arr.add(v.version()));
        sendJson(exchange, 200, arr);
        return;
      }

      // POST /subjects/{subject}/versions — Register
      if (subPath.equals("/versions") && method.equals("POST")) {
        JsonNode body = MAPPER.readTree(exchange.getRequestBody());
        // A body without schema makes get return null and asText throw, which the outer catch
        // reports as 500. A missing schemaType is passed to fromString as null.
        String schemaStr = body.get("schema").asText();
        SchemaType schemaType = SchemaType.fromString(
            body.has("schemaType") ? body.get("schemaType").asText() : null);

        // Check compatibility before registering
        RegisteredSchema registered = null;
        String rejection = null;
        // The store's monitor is held from reading the versions until register returns. Two
        // registrations on this path therefore cannot both pass the check against the same latest
        // version and then both write.
        synchronized (store) {
          var existing = store.getVersions(subject);
          var level = store.getCompatibility(subject);
          var errors = SchemaCompatibilityChecker.check(schemaStr, schemaType, existing, level);

          // All errors are joined with "; " into one 409 message, and nothing is stored if there
          // is any error.
          if (!errors.isEmpty()) {
            rejection = "Schema is not compatible: " + String.join("; ", errors);
          } else {
            registered = store.register(subject, schemaStr, schemaType);
          }
        }

        if (rejection != null) {
          sendError(exchange, 409, 409, rejection);
          return;
        }

        var response = MAPPER.createObjectNode();
        // registered is non-null here because rejection stays null only on the branch that
        // assigned it; only the global id is returned.
        response.put("id", registered.globalId());
        sendJson(exchange, 200, response);
        return;
      }

      // GET /subjects/{subject}/versions/{version} or /versions/latest
      if (subPath.startsWith("/versions/") && method.equals("GET"))
      {
        String versionStr = subPath.substring("/versions/".length());
        RegisteredSchema schema;
        
        // latest must match exactly and in lowercase. Any other non-integer text throws
        // NumberFormatException, which this handler answers with 500 because only the generic
        // catch applies here.
        if ("latest".equals(versionStr))
        {
          schema = store.getLatest(subject);
        } else
        {
          schema = store.getVersion(subject, Integer.parseInt(versionStr));
        }

        if (schema == null)
        {
          sendError(exchange, 404, 40402, "Version not found; error code: 40402");
          return;
        }

        var response = MAPPER.createObjectNode();
        response.put("subject", schema.subject());
        response.put("id", schema.globalId());
        response.put("version", schema.version());
        response.put("schemaType", schema.schemaType().name());
        response.put("schema", schema.schema());
        sendJson(exchange, 200, response);
        return;
      }

      // Reached by method and path pairs not matched above, such as PUT on /versions or a subPath
      // that does not start with /versions.
      sendError(exchange, 404, 404, "Not found");

    } catch (Exception e) {
      sendError(exchange, 500, 50001, e.getMessage());
    }
  }

  private void handleCompatibilityCheck(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      // POST /compatibility/subjects/{subject}/versions/{version}
      String[] parts = path.split("/");
      if (parts.length < 5 || !parts[2].equals("subjects") || !parts[4].equals("versions")) {
        sendError(exchange, 400, 400, "Invalid compatibility path");
        return;
      }

      String subject = parts[3];
      JsonNode body = MAPPER.readTree(exchange.getRequestBody());
      String schemaStr = body.get("schema").asText();
      SchemaType schemaType = SchemaType.fromString(
          body.has("schemaType") ? body.get("schemaType").asText() : null);

      var existing = store.getVersions(subject);
      // Without a version segment, the candidate goes against every stored version and check
      // narrows that by level. With a segment, only that one version is compared, even under a
      // transitive level.
      if (parts.length > 5) {
        RegisteredSchema target = "latest".equals(parts[5])
            ? store.getLatest(subject)
            : store.getVersion(subject, Integer.parseInt(parts[5]));
        // A missing numbered version gets a 404. latest on a subject with no versions instead
        // leaves an empty list, which check treats as compatible.
        if (target == null && !"latest".equals(parts[5])) {
          sendError(exchange, 404, 40402, "Version not found; error code: 40402");
          return;
        }
        existing = target == null ? List.of() : List.of(target);
      }
      var level = store.getCompatibility(subject);
      var errors = SchemaCompatibilityChecker.check(schemaStr, schemaType, existing, level);

      var response = MAPPER.createObjectNode();
      // messages is added only when there are errors, so a compatible result carries just
      // is_compatible set to true.
      response.put("is_compatible", errors.isEmpty());
      
      if (!errors.isEmpty()) {
        var msgs = MAPPER.createArrayNode();
        errors.forEach(msgs::add);
        response.set("messages", msgs);
      }
      sendJson(exchange, 200, response);

    } catch (Exception e) {
      sendError(exchange, 500, 50001, e.getMessage());
    }
  }

  private void handleConfig(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String method = exchange.getRequestMethod();
      
      // GET /config — global default compatibility level
      if (path.equals("/config") && method.equals("GET")) {
        // Reads report the level under compatibilityLevel, while the PUT branches below read and
        // echo the key compatibility.
        var response = MAPPER.createObjectNode();
        response.put("compatibilityLevel", store.getGlobalCompatibility().name());
        sendJson(exchange, 200, response);
        return;
      }

      // PUT /config — set global default compatibility level
      if (path.equals("/config") && method.equals("PUT")) {
        JsonNode body = MAPPER.readTree(exchange.getRequestBody());
        String level = body.get("compatibility").asText();
        // fromString stores an unrecognized level as BACKWARD, and the reply echoes the value read
        // back from the store, so a request for "strict" answers BACKWARD. A body without
        // compatibility ends in the 500 catch.
        store.setGlobalCompatibility(CompatibilityLevel.fromString(level));
        var response = MAPPER.createObjectNode();
        response.put("compatibility", store.getGlobalCompatibility().name());
        sendJson(exchange, 200, response);
        return;
      }

      // GET/PUT /config/{subject}
      if (path.startsWith("/config/")) {
        // Everything after /config/ is taken as the subject, including any further slashes.
        String subject = path.substring("/config/".length());

        if (method.equals("GET")) {
          var response = MAPPER.createObjectNode();
          response.put("compatibilityLevel", store.getCompatibility(subject).name());
          sendJson(exchange, 200, response);
          return;
        }

        if (method.equals("PUT")) {
          JsonNode body = MAPPER.readTree(exchange.getRequestBody());
          String level = body.get("compatibility").asText();
          store.setCompatibility(subject, CompatibilityLevel.fromString(level));
          var response = MAPPER.createObjectNode();
          response.put("compatibility", store.getCompatibility(subject).name());
          sendJson(exchange, 200, response);
          return;
        }
      }

      // Also reached by /config with methods other than GET and PUT, and by /config/{subject} with
      // any method besides those two.
      sendError(exchange, 404, 404, "Not found");

    } catch (Exception e) {
      sendError(exchange, 500, 50001, e.getMessage());
    }
  }

  // --- Response Helpers ---

  private void sendJson(HttpExchange exchange, int status, JsonNode body) throws IOException
  {
    // Serializing before the headers gives the exact byte count, so the response is sent with a
    // fixed Content-Length rather than chunked.
    byte[] responseBytes = MAPPER.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/vnd.schemaregistry.v1+json");
    exchange.sendResponseHeaders(status, responseBytes.length);

    // Closing the body stream completes the exchange, and the write is valid only because
    // sendResponseHeaders was called first.
    try (OutputStream os = exchange.getResponseBody())
    {
      os.write(responseBytes);
    }
  }

  private void sendError(HttpExchange exchange, int httpStatus, int errorCode, String message) throws IOException
  {
    // Every error body has the form {error_code, message}. errorCode is set separately from
    // httpStatus, so the two can differ, as in the 404 replies.
    ObjectNode error = MAPPER.createObjectNode();
    error.put("error_code", errorCode);
    error.put("message", message);
    sendJson(exchange, httpStatus, error);
  }
}
