package com.siemens.polarion.example.llmprovider;

import static com.polarion.platform.ai.llm.ResponseFormat.Type.JSON;
import static com.polarion.platform.ai.llm.ResponseFormat.Type.JSON_SCHEMA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.polarion.platform.ai.llm.ChatMessage;
import com.polarion.platform.ai.llm.CompletionOptions;
import com.polarion.platform.ai.llm.ILlm;
import com.polarion.platform.ai.llm.ILlmProvider;
import com.polarion.platform.ai.llm.LlmConfigurationException;
import com.polarion.platform.ai.llm.LlmInputException;
import com.polarion.platform.ai.llm.MapLlmContext;
import com.polarion.platform.ai.llm.ResponseFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.ollama.OllamaStandIn;

/** The provider as the host uses it: taken from the injector's set binding, against the Ollama stand-in. */
class OllamaProviderTest {

  /**
   * Shared by every test, so lastRequest always reflects the most recent call; the tests read it
   * right after the call they check.
   */
  private static OllamaStandIn ollama;
  private static ILlmProvider provider;

  @BeforeAll
  static void start() throws IOException {
    ollama = OllamaStandIn.start(0);
    // The set may hold other providers, so the one with id "ollama" is picked; orElseThrow fails
    // the whole class at setup if it is not bound.
    provider = Guice.createInjector(new OllamaProviderModule())
        .getInstance(Key.get(new TypeLiteral<Set<ILlmProvider>>() {}))
        .stream().filter(p -> p.getId().equals("ollama")).findFirst().orElseThrow();
  }

  @AfterAll
  static void stop() {
    ollama.close();
  }

  /**
   * Copied into a HashMap because Map.of is immutable and the tests put() overrides into the
   * result.
   */
  private static Map<String, String> config() {
    return new HashMap<>(Map.of("serviceUrl", ollama.url(), "model", "llama3.2", "temperature", "0.2"));
  }

  private static ILlm llm(Map<String, String> config) {
    return provider.getLlm(new MapLlmContext(config));
  }

  private static CompletionOptions options(ResponseFormat.Type type, String details, OptionalDouble temperature) {
    return new CompletionOptions(new ResponseFormat(type, details), temperature);
  }

  /**
   * Two messages, which is what the request check for "messages" expects.
   */
  private static final List<ChatMessage> MESSAGES =
      List.of(new ChatMessage("system", "Answer briefly."), new ChatMessage("user", "Name a big city"));

  @Test
  void chatCompletion() {
    var llm = llm(config());
    var schema = "{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"},\"words\":{\"type\":\"integer\"}}}";

    // The per-call temperature 0.7 must win over the configured 0.2, as the "options" assertion
    // below shows.
    var completion = llm.generateChatCompletion(MESSAGES, options(JSON_SCHEMA, schema, OptionalDouble.of(0.7)));
    assertEquals(new ChatMessage("assistant", "{\"city\":\"Name a big city\",\"words\":4}"), completion.message());
    assertEquals(OptionalLong.of(6), completion.usage().promptTokens());
    assertEquals(OptionalLong.of(4), completion.usage().completionTokens());
    var sent = ollama.lastRequest();
    assertEquals("llama3.2", sent.get("model"));
    // The provider asks for one whole answer, not a streamed one.
    assertEquals(false, sent.get("stream"));
    assertEquals(2, ((List<?>) sent.get("messages")).size());
    // The schema text is sent parsed, as a JSON object whose "type" is "object", not as a string.
    assertEquals("object", ((Map<?, ?>) sent.get("format")).get("type"));
    assertEquals(Map.of("temperature", 0.7), sent.get("options"));

    // Without a per-call temperature the configured one is sent.
    completion = llm.generateChatCompletion(MESSAGES, options(JSON, "", OptionalDouble.empty()));
    assertEquals("{\"reply\":\"You said: Name a big city\"}", completion.message().content());
    assertEquals(Map.of("temperature", 0.2), ollama.lastRequest().get("options"));
    // With JSON and no schema, "format" is the plain string "json".
    assertEquals("json", ollama.lastRequest().get("format"));
  }

  /**
   * A URL with a space and a non-numeric temperature must both fail inside getLlm, before any
   * completion, with a message naming the property.
   */
  @ParameterizedTest
  @CsvSource({"serviceUrl, 'http://local host:11434'", "temperature, abc"})
  void invalidConfigurationFailsAtCreation(String property, String value) {
    var config = config();
    config.put(property, value);
    var e = assertThrows(LlmConfigurationException.class, () -> llm(config));
    assertTrue(e.getMessage().contains(property), e.getMessage());
  }

  @Test
  void inputErrors() {
    // A schema that is not JSON fails before any call: nothing listens at this URL.
    var config = config();
    // Port 1 has no listener, so getting LlmInputException rather than a connection error proves
    // the schema was rejected before any request.
    config.put("serviceUrl", "http://127.0.0.1:1");
    assertThrows(LlmInputException.class,
        () -> llm(config).generateChatCompletion(MESSAGES, options(JSON_SCHEMA, "{type: object", OptionalDouble.empty())));

    // Ollama's answer to a schema without a type.
    var noType = options(JSON_SCHEMA, "{\"properties\":{\"city\":{\"type\":\"string\"}}}", OptionalDouble.empty());
    assertThrows(LlmInputException.class, () -> llm(config()).generateChatCompletion(MESSAGES, noType));

    // Any other error answer gives its status: Ollama refuses a format that is neither "json" nor a schema object.
    var notASchema = options(JSON_SCHEMA, "[1, 2]", OptionalDouble.empty());
    var e = assertThrows(RuntimeException.class, () -> llm(config()).generateChatCompletion(MESSAGES, notASchema));
    // Needed because assertThrows also accepts subclasses such as LlmInputException; this pins the
    // plain RuntimeException used for other error answers.
    assertEquals(RuntimeException.class, e.getClass());
    assertTrue(e.getMessage().contains("Status 400"), e.getMessage());
  }
}
