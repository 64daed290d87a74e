package com.siemens.polarion.example.llmprovider;

import com.polarion.platform.ai.llm.ChatCompletion;
import com.polarion.platform.ai.llm.ChatMessage;
import com.polarion.platform.ai.llm.Usage;

import java.util.OptionalLong;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

/**
 * Utility to extract a {@link ChatCompletion} from a response JSON from an /api/chat call.
 */
class OllamaChatCompletion {

  private final @NotNull JSONObject responseJson;

  /** The response JSON must be an object in the format of an /api/chat response. */
  public OllamaChatCompletion(@NotNull JSONObject responseJson) {
    this.responseJson = responseJson;
  }

  public @NotNull ChatCompletion toChatCompletion() {
    return new ChatCompletion(extractChatMessage(), extractUsage());
  }

  private @NotNull ChatMessage extractChatMessage() {
    // The cast throws ClassCastException if "message" is present but is not a JSON object.
    var message = (JSONObject) responseJson.get("message");
    if (message == null) {
      throw new RuntimeException("Missing 'message' member in Ollama response: " + responseJson);
    }
    // String.valueOf turns a missing role or content into the text "null" instead of failing.
    return new ChatMessage(String.valueOf(message.get("role")), String.valueOf(message.get("content")));
  }

  private @NotNull Usage extractUsage() {
    var builder = Usage.builder();
    // Token counts are set only when present as integers. An absent or fractional value leaves
    // that usage field unset.
    getIntegerValue(responseJson, "prompt_eval_count").ifPresent(builder::promptTokens);
    getIntegerValue(responseJson, "eval_count").ifPresent(builder::completionTokens);
    return builder.build();
  }

  private @NotNull OptionalLong getIntegerValue(@NotNull JSONObject jsonObject, @NotNull String key) {
    // JSON does not make type distinction between floating point and integer. The simple-json parser however does. So
    // if we want to deal with an integer value we have to check if it is of type Long.
    var value = jsonObject.get(key);
    if (value instanceof Long number) {
      return OptionalLong.of(number);
    }
    return OptionalLong.empty();
  }
}
