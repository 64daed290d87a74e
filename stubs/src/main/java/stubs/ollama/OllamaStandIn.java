// Stand-in for an Ollama server (none can be had here): a small HTTP server on a loopback port that answers the
// provider's POST to /api/chat from the request it gets. The reply answers the last user message back (as text, as a
// JSON object for format "json", or as a JSON value built after the schema for a schema format), and the token counts
// are word counts of the request's messages and of the reply. Requests Ollama would refuse get its kind of error answer.
package stubs.ollama;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class OllamaStandIn implements AutoCloseable {

  /** Keeps the order of JSON objects, so a reply lists a schema's properties in the schema's order. */
  private static final ContainerFactory ORDERED = new ContainerFactory() {
    @Override
    public Map<String, Object> createObjectContainer() {
      return new LinkedHashMap<>();
    }

    @Override
    public List<Object> creatArrayContainer() {
      return new ArrayList<>();
    }
  };

  private final HttpServer server;
  private final @Nullable PrintStream log;
  private volatile @Nullable Map<?, ?> lastRequest;

  private OllamaStandIn(HttpServer server, @Nullable PrintStream log) {
    this.server = server;
    this.log = log;
  }

  /** Starts the stand-in on the loopback port (0: a free one); {@link #close()} stops it. */
  public static @NotNull OllamaStandIn start(int port) throws IOException {
    return start(port, null);
  }

  private static @NotNull OllamaStandIn start(int port, @Nullable PrintStream log) throws IOException {
    var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    var standIn = new OllamaStandIn(server, log);
    server.createContext("/", standIn::handle);
    server.start();
    return standIn;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** The base URL of the stand-in, e.g. {@code http://127.0.0.1:41234}. */
  public @NotNull String url() {
    try {
      return new URI("http", null, server.getAddress().getAddress().getHostAddress(), port(), null, null, null).toString();
    } catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The last well-formed JSON request body received on /api/chat, or null. */
  public @Nullable Map<?, ?> lastRequest() {
    return lastRequest;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      int status;
      Map<String, Object> answer;
      // Java's HttpClient may add h2c upgrade headers; they are ignored and the answer is plain HTTP/1.1.
      var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      try {
        answer = chat(body);
        status = 200;
      } catch (BadRequest e) {
        status = 400;
        answer = error(e.getMessage());
      }
      if (log != null) {
        var request = lastRequest;
        log.printf("%s %s -> %d %s%n", exchange.getRequestMethod(), exchange.getRequestURI(), status,
            status == 200 ? summary(request, answer) : JSONValue.toJSONString(answer));
      }
      var bytes = JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
    } finally {
      exchange.close();
    }
  }

  private @NotNull Map<String, Object> chat(@NotNull String body) throws BadRequest {
    lastRequest = null;
    Object parsed;
    try {
      parsed = new JSONParser().parse(body, ORDERED);
    } catch (ParseException e) {
      throw new BadRequest("invalid request body: " + e);
    }
    if (!(parsed instanceof Map<?, ?> request)) {
      throw new BadRequest("invalid request body: not a JSON object");
    }
    lastRequest = request;
    if (!(request.get("model") instanceof String model) || model.isEmpty()) {
      throw new BadRequest("model is required");
    }
    if (!(request.get("messages") instanceof List<?> messages)) {
      throw new BadRequest("messages is required");
    }
    if (request.get("options") instanceof Map<?, ?> options && options.containsKey("temperature")
        && !(options.get("temperature") instanceof Number)) {
      throw new BadRequest("option \"temperature\" must be of type number");
    }
    long promptWords = 0;
    String lastUserText = "";
    for (var item : messages) {
      if (!(item instanceof Map<?, ?> message) || !(message.get("role") instanceof String role)
          || !(message.get("content") instanceof String content)) {
        throw new BadRequest("invalid message: " + JSONValue.toJSONString(item));
      }
      promptWords += words(content);
      if (role.equals("user")) {
        lastUserText = content;
      }
    }
    String reply = replyText(request.get("format"), lastUserText);

    var message = new LinkedHashMap<String, Object>();
    message.put("role", "assistant");
    message.put("content", reply);
    var answer = new LinkedHashMap<String, Object>();
    answer.put("model", model);
    answer.put("created_at", Instant.now().toString());
    answer.put("message", message);
    answer.put("done_reason", "stop");
    answer.put("done", true);
    answer.put("prompt_eval_count", promptWords);
    answer.put("eval_count", (long) words(reply));
    return answer;
  }

  private static @NotNull String replyText(@Nullable Object format, @NotNull String userText) throws BadRequest {
    if (format == null || "".equals(format)) {
      return "You said: " + userText;
    }
    if ("json".equals(format)) {
      var reply = new LinkedHashMap<String, Object>();
      reply.put("reply", "You said: " + userText);
      return JSONValue.toJSONString(reply);
    }
    if (format instanceof Map<?, ?> schema) {
      if (!(schema.get("type") instanceof String) && !(schema.get("type") instanceof List)) {
        throw new BadRequest("invalid JSON schema in format: no \"type\" in " + JSONValue.toJSONString(schema));
      }
      return JSONValue.toJSONString(valueFor(schema, userText));
    }
    throw new BadRequest("invalid format: " + JSONValue.toJSONString(format) + "; expected \"json\" or a JSON schema");
  }

  /** A value that fits the schema, made from the text: strings hold it, numbers count its words, arrays split it. */
  private static @Nullable Object valueFor(@NotNull Map<?, ?> schema, @NotNull String text) {
    if (schema.get("enum") instanceof List<?> values && !values.isEmpty()) {
      return values.get(0);
    }
    var type = schema.get("type");
    if (type instanceof List<?> types) {
      type = types.stream().map(Object.class::cast).filter(t -> !"null".equals(t)).findFirst().orElse("null");
    }
    switch (String.valueOf(type)) {
      case "object" -> {
        var object = new LinkedHashMap<Object, Object>();
        if (schema.get("properties") instanceof Map<?, ?> properties) {
          properties.forEach((name, property) ->
              object.put(name, valueFor(property instanceof Map<?, ?> map ? map : Map.of(), text)));
        }
        return object;
      }
      case "array" -> {
        var items = schema.get("items") instanceof Map<?, ?> map ? map : Map.of();
        var array = new ArrayList<>();
        for (var word : text.isBlank() ? new String[0] : text.trim().split("\\s+")) {
          array.add(valueFor(items, word));
        }
        return array;
      }
      case "integer" -> {
        return (long) words(text);
      }
      case "number" -> {
        return (double) words(text);
      }
      case "boolean" -> {
        return !text.isBlank();
      }
      case "null" -> {
        return null;
      }
      default -> {
        return text;
      }
    }
  }

  private static int words(@NotNull String text) {
    return text.isBlank() ? 0 : text.trim().split("\\s+").length;
  }

  private static @NotNull Map<String, Object> error(@NotNull String message) {
    var error = new LinkedHashMap<String, Object>();
    error.put("error", message);
    return error;
  }

  private static @NotNull String summary(@Nullable Map<?, ?> request, @NotNull Map<String, Object> answer) {
    var options = request != null && request.get("options") instanceof Map<?, ?> map ? map : Map.of();
    var format = request != null ? request.get("format") : null;
    return "model=" + answer.get("model")
        + " temperature=" + (options.containsKey("temperature") ? options.get("temperature") : "default")
        + " format=" + (format == null ? "text" : format instanceof Map ? "schema" : format)
        + " prompt_eval_count=" + answer.get("prompt_eval_count") + " eval_count=" + answer.get("eval_count");
  }

  private static final class BadRequest extends Exception {
    BadRequest(String message) {
      super(message);
    }
  }

  /** Usage: {@code OllamaStandIn <port>}, port 0 for a free one; prints the URL and serves until stopped. */
  public static void main(String[] args) throws IOException {
    if (args.length != 1 || !args[0].matches("\\d+")) {
      System.err.println("usage: java stubs.ollama.OllamaStandIn <port>   (0 = a free port)");
      System.exit(2);
    }
    var standIn = start(Integer.parseInt(args[0]), System.out);
    System.out.println("Ollama stand-in listening on " + standIn.url() + " (port " + standIn.port() + ")");
  }
}
