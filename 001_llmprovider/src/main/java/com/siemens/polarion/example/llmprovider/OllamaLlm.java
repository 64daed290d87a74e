/*
 * Sends chat completions to an Ollama service. The constructor reads and checks the service URL,
 * the model and an optional default temperature from the context once. Each generateChatCompletion
 * call then runs a fresh CompletionTask, which builds one JSON payload, POSTs it to /api/chat and
 * turns the reply into a ChatCompletion through OllamaChatCompletion. On a non-200 status it
 * instead throws an exception, using OllamaError where it can.
 */
package com.siemens.polarion.example.llmprovider;

import com.polarion.core.util.logging.Logger;
import com.polarion.platform.ai.llm.ChatCompletion;
import com.polarion.platform.ai.llm.ChatMessage;
import com.polarion.platform.ai.llm.CompletionOptions;
import com.polarion.platform.ai.llm.ILlm;
import com.polarion.platform.ai.llm.ILlmContext;
import com.polarion.platform.ai.llm.LlmConfigurationException;
import com.polarion.platform.ai.llm.LlmInputException;
import com.polarion.platform.ai.llm.ResponseFormat;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.OptionalDouble;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The core logic of the Ollama LLM provider.
 */
class OllamaLlm implements ILlm {

  private static final Logger log = Logger.getLogger(OllamaLlm.class);

  private static final String PROPERTY_SERVICE_URL = "serviceUrl";
  private static final String PROPERTY_MODEL = "model";
  private static final String PROPERTY_TEMPERATURE = "temperature";

  /** Base URL of the Ollama service; the /api/chat endpoint is resolved against it. */
  private final @NotNull URI serviceUrl;
  private final @NotNull String model;
  /**
   * Empty when the temperature property is unset or empty; then no temperature is sent unless the
   * call's options supply one.
   */
  private final @NotNull OptionalDouble defaultTemperature;

  public OllamaLlm(@NotNull ILlmContext context) {
    this.serviceUrl = validateServiceUrl(context);
    this.model = context.getRequiredProperty(PROPERTY_MODEL);
    // Validate the default temperature as it should be valid for all completions.
    this.defaultTemperature = validateTemperature(context);
  }

  private @NotNull URI validateServiceUrl(@NotNull ILlmContext context) {
    var value = context.getRequiredProperty(PROPERTY_SERVICE_URL);
    try {
      // Only URI syntax is checked here, so an unreachable address surfaces only when a call is
      // made; a value containing a space, for example, fails at once as an invalid serviceUrl.
      return new URI(value);
    } catch (URISyntaxException e) {
      throw LlmConfigurationException.forInvalidValueOfProperty(PROPERTY_SERVICE_URL, value);
    }
  }

  private @NotNull OptionalDouble validateTemperature(@NotNull ILlmContext context) {
    var value = context.getProperty(PROPERTY_TEMPERATURE);
    // An empty value counts as unset. "0.7" becomes OptionalDouble.of(0.7), while "warm" throws a
    // configuration exception during construction, before any completion is attempted.
    if (!value.isEmpty()) {
      try {
        return OptionalDouble.of(Double.parseDouble(value));
      } catch (NumberFormatException e) {
        throw LlmConfigurationException.forInvalidValueOfProperty(PROPERTY_TEMPERATURE, value);
      }
    }
    return OptionalDouble.empty();
  }

  @Override
  public @NotNull ChatCompletion generateChatCompletion(@NotNull List<ChatMessage> messages, @NotNull CompletionOptions options) {
    // A new task per call keeps the payload out of shared state, so concurrent calls on one
    // OllamaLlm don't overwrite each other's request.
    return new CompletionTask(messages, options).execute();
  }

  private class CompletionTask {
    private final @NotNull List<ChatMessage> messages;
    private final @NotNull CompletionOptions options;
    /**
     * Filled by preparePayload and read by callOllama, so execute must prepare the payload before
     * calling.
     */
    private final @NotNull JSONObject payload = new JSONObject();

    public CompletionTask(@NotNull List<ChatMessage> messages, @NotNull CompletionOptions options) {
      this.messages = messages;
      this.options = options;
    }

    public @NotNull ChatCompletion execute() {
      preparePayload();
      return processResponse(callOllama());
    }

    private @NotNull JSONObject preparePayload() {
      // A non-streaming request.
      payload.put("stream", false);
      payload.put("model", model);
      addMessagesParameter();
      addResponseFormatParameter();
      addOptionsParameter();
      return payload;
    }

    private void addMessagesParameter() {
      var messagesJson = new JSONArray();
      for (var message : messages) {
        var messageJson = new JSONObject();
        messageJson.put("role", message.role());
        messageJson.put("content", message.content());
        messagesJson.add(messageJson);
      }
      payload.put("messages", messagesJson);
    }

    private void addResponseFormatParameter() {
      var format = options.responseFormat();
      // JSON sends the string "json". JSON_SCHEMA parses the schema text, so it is embedded as a
      // JSON object rather than as a quoted string. Any other type leaves "format" out.
      switch (format.type()) {
        case JSON -> payload.put("format", "json");
        case JSON_SCHEMA -> {
          try {
            payload.put("format", new JSONParser().parse(format.details()));
          } catch (ParseException e) {
            throw new LlmInputException("Invalid JSON schema in response format", e);
          }
        }
        default -> {
        }
      }
    }

    private void addOptionsParameter() {
      var optionsJson = new JSONObject();
      // A per-call temperature overrides the configured default: a default of 0.2 with a call
      // value of 0.9 sends 0.9. With both empty, an empty "options" object is still sent.
      var temperature = defaultTemperature;
      if (options.temperature().isPresent()) {
        temperature = options.temperature();
      }
      temperature.ifPresent(t -> optionsJson.put("temperature", t));
      payload.put("options", optionsJson);
    }

    private @NotNull HttpResponse<String> callOllama() {
      // A new client is created for each call and closed when the try block ends.
      try (var client = HttpClient.newHttpClient()) {
        logRequest(payload);
        var request = HttpRequest.newBuilder()
            .uri(serviceUrl.resolve("/api/chat"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
            .build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
      } catch (LlmConfigurationException | LlmInputException e) {
        throw e;
      } catch (InterruptedException e) {
        // Restores the interrupt flag so that callers can still see the interruption after it is
        // wrapped.
        Thread.currentThread().interrupt();
        throw new RuntimeException("Failed to call Ollama", e);
      } catch (Exception e) {
        throw new RuntimeException("Failed to call Ollama", e);
      }
    }

    private @NotNull ChatCompletion processResponse(@NotNull HttpResponse<String> response) {
      var responseBody = response.body();
      logResponse(responseBody);
      // OllamaError maps a recognised error message, such as an invalid JSON schema, to an
      // LlmInputException. Otherwise the status and body go into a generic exception, e.g. "Status
      // 404: …".
      if (response.statusCode() != 200) {
        var exception = new OllamaError(responseBody).toException();
        if (exception != null) {
          throw exception;
        }
        throw new RuntimeException("Status " + response.statusCode() + ": " + responseBody);
      }
      JSONObject responseJson;
      try {
        // A malformed body is reported with its full text. The parsed object then goes to
        // OllamaChatCompletion, which requires a "message" member.
        responseJson = (JSONObject) new JSONParser().parse(responseBody);
      } catch (ParseException e) {
        throw new RuntimeException("Failed to parse response from Ollama: " + responseBody, e);
      }
      return new OllamaChatCompletion(responseJson).toChatCompletion();
    }

    private void logRequest(@NotNull JSONObject payload) {
      // The guard skips building the payload string when debug logging is off.
      if (log.isDebugEnabled()) {
        log.debug(String.format("Calling Ollama API with payload:%n%s", payload.toString()));
      }
    }

    private void logResponse(@Nullable String responseBody) {
      if (log.isDebugEnabled()) {
        log.debug(String.format("Response from Ollama API:%n%s", responseBody));
      }
    }
  }
}
