// Stand-in for the host's chat completion (the host ALM server's API is not available here).
package com.polarion.platform.ai.llm;

import org.jetbrains.annotations.NotNull;

/** The answer of an LLM: the reply message and the tokens used. */
public record ChatCompletion(@NotNull ChatMessage message, @NotNull Usage usage) {
}
