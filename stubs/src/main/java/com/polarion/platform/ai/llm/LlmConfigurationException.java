// Stand-in for the host's LLM configuration exception (the host ALM server's API is not available here).
package com.polarion.platform.ai.llm;

import org.jetbrains.annotations.NotNull;

/** A missing or invalid property in an LLM's configuration. */
public class LlmConfigurationException extends RuntimeException {

  public LlmConfigurationException(@NotNull String message) {
    super(message);
  }

  public static @NotNull LlmConfigurationException forInvalidValueOfProperty(@NotNull String property, @NotNull String value) {
    return new LlmConfigurationException("Invalid value of property '" + property + "': '" + value + "'");
  }
}
