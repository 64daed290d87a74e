// Stand-in for the host's LLM input exception (the host ALM server's API is not available here).
package com.polarion.platform.ai.llm;

import org.jetbrains.annotations.NotNull;

/** A completion request that the LLM cannot take as given (for example an invalid response schema). */
public class LlmInputException extends RuntimeException {

  public LlmInputException(@NotNull String message) {
    super(message);
  }

  public LlmInputException(@NotNull String message, Throwable cause) {
    super(message, cause);
  }
}
