package com.siemens.polarion.example.llmprovider;

import com.polarion.platform.ai.llm.LlmInputException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Utility to extract an error from the response of an Ollama service call.
 */
class OllamaError {

  private final @Nullable String message;

  /** The JSON string must either be an Ollama error response or any other non-JSON error. */
  public OllamaError(@NotNull String responseJsonString) {
    var error = parse(responseJsonString);
    if (error != null) {
      this.message = getString(error, "error");
    } else {
      this.message = null;
    }
  }

  private static @Nullable JSONObject parse(@NotNull String responseJsonString) {
    try {
      var responseObject = new JSONParser().parse(responseJsonString);
      // A body that parses to an array, string or number carries no error object, so the message
      // stays null.
      if (!(responseObject instanceof JSONObject response)) {
        return null;
      }
      return response;
    } catch (ParseException e) {
      return null;
    }
  }

  private static @Nullable String getString(@NotNull JSONObject object, @NotNull String key) {
    var value = object.get(key);
    if (value instanceof String stringValue) {
      return stringValue;
    }
    return null;
  }

  /**
   * A <i>suitable</i> Polarion exception for the Ollama error, if it can be associated with a specific exception, or else {@code null}.
   *
   * @return a Polarion exception for the Ollama error, or {@code null}
   */
  public @Nullable RuntimeException toException() {
    // Only this one message maps to a specific exception. A substring match tolerates surrounding
    // text in the error.
    if (messageContains("invalid JSON schema in format")) {
      return new LlmInputException("Invalid schema for response format");
    }
    return null;
  }

  private boolean messageContains(@NotNull String s) {
    return message != null && message.contains(s);
  }
}
