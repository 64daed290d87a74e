// Stand-in for the host's token usage (the host ALM server's API is not available here).
package com.polarion.platform.ai.llm;

import java.util.OptionalLong;

import org.jetbrains.annotations.NotNull;

/** Tokens used by a completion; a count the LLM did not report is empty. */
public record Usage(@NotNull OptionalLong promptTokens, @NotNull OptionalLong completionTokens) {

  public static @NotNull Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private OptionalLong promptTokens = OptionalLong.empty();
    private OptionalLong completionTokens = OptionalLong.empty();

    private Builder() {
    }

    public @NotNull Builder promptTokens(long tokens) {
      promptTokens = OptionalLong.of(tokens);
      return this;
    }

    public @NotNull Builder completionTokens(long tokens) {
      completionTokens = OptionalLong.of(tokens);
      return this;
    }

    public @NotNull Usage build() {
      return new Usage(promptTokens, completionTokens);
    }
  }
}
